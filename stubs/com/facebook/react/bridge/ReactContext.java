// Stand-in for React Native (see README): holds the native modules, as JavaScript's NativeModules
// reaches them by name, and tells the lifecycle listeners of the host activity's resume, pause
// and destroy.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
  private final Map<String, NativeModule> mNativeModules = new HashMap<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
  }

  public void onHostResume() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostDestroy();
    }
  }
}
