// Stand-in for React Native (see README): the Application side that hands the host its packages.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
