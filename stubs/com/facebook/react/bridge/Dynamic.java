// Stand-in for React Native (see README): a value of a type not known beforehand.
package com.facebook.react.bridge;

public final class Dynamic {
  private final Object mValue;

  Dynamic(Object value) {
    mValue = value;
  }

  @Override
  public String toString() {
    return String.valueOf(mValue);
  }
}
