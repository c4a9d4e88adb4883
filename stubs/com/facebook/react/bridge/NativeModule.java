// Stand-in for React Native (see README): a native module, found by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
