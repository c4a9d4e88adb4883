// Stand-in for React Native (see README): with no JavaScript engine, loading the main component
// only creates the React context; the activity's lifecycle goes on to the ReactInstanceManager.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  protected void onCreate() {
    getReactInstanceManager().createReactContextIfNeeded();
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume();
  }

  protected void onPause() {
    getReactInstanceManager().onHostPause();
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy();
  }
}
