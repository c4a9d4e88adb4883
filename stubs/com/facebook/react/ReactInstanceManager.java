// Stand-in for React Native (see README): no JavaScript engine. It creates the React context with
// the native modules of the packages, and passes the activity's lifecycle on to the context.
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = packages;
  }

  void createReactContextIfNeeded() {
    if (mCurrentReactContext != null) {
      return;
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : mPackages) {
      modules.addAll(reactPackage.createNativeModules(reactContext));
    }
    reactContext.initializeWithModules(modules);
    mCurrentReactContext = reactContext;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  void onHostResume() {
    mCurrentReactContext.onHostResume();
  }

  void onHostPause() {
    mCurrentReactContext.onHostPause();
  }

  void onHostDestroy() {
    mCurrentReactContext.onHostDestroy();
  }
}
