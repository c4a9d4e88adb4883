// Stand-in for React Native (see README): a ReadableMap backed by a Java map, as JavaScript's
// objects are handed to native modules. Numbers are read as doubles, as JavaScript sends them, and
// reading a key the map lacks throws, as the bridge's maps do.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements ReadableMap {
  private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.mBackingMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Override
  public boolean hasKey(String name) {
    return mBackingMap.containsKey(name);
  }

  @Override
  public ReadableType getType(String name) {
    return ReadableType.of(mBackingMap.get(name));
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) value(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) value(name)).doubleValue();
  }

  @Override
  public String getString(String name) {
    return (String) value(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) value(name);
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) value(name);
  }

  private Object value(String name) {
    if (!mBackingMap.containsKey(name)) throw new IllegalArgumentException("No such key: " + name);
    return mBackingMap.get(name);
  }

  @Override
  public Dynamic getDynamic(String name) {
    return new Dynamic(mBackingMap.get(name));
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = mBackingMap.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }
}
