// Stand-in for React Native (see README): a JavaScript array as it reaches a native module.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableType getType(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  String getString(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);

  Dynamic getDynamic(int index);
}
