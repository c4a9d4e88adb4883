// Stand-in for React Native (see README): a JavaScript object as it reaches a native module.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  ReadableType getType(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  ReadableMap getMap(String name);

  Dynamic getDynamic(String name);

  ReadableMapKeySetIterator keySetIterator();
}
