// Stand-in for React Native (see README): a ReadableArray backed by a Java list, as JavaScript's
// arrays are handed to native modules. Numbers are read as doubles, as JavaScript sends them.
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
  private final List<Object> mBackingList;

  private JavaOnlyArray(List<Object> backingList) {
    mBackingList = backingList;
  }

  public static JavaOnlyArray of(Object... values) {
    return new JavaOnlyArray(Arrays.asList(values));
  }

  @Override
  public int size() {
    return mBackingList.size();
  }

  @Override
  public ReadableType getType(int index) {
    return ReadableType.of(mBackingList.get(index));
  }

  @Override
  public boolean getBoolean(int index) {
    return (Boolean) mBackingList.get(index);
  }

  @Override
  public double getDouble(int index) {
    return ((Number) mBackingList.get(index)).doubleValue();
  }

  @Override
  public String getString(int index) {
    return (String) mBackingList.get(index);
  }

  @Override
  public ReadableArray getArray(int index) {
    return (ReadableArray) mBackingList.get(index);
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) mBackingList.get(index);
  }

  @Override
  public Dynamic getDynamic(int index) {
    return new Dynamic(mBackingList.get(index));
  }
}
