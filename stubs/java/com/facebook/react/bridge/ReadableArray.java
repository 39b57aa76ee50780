// Stand-in for React Native's bridge (react-android): the JVM can't load its JNI maps.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableType getType(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  String getString(int index);

  ReadableMap getMap(int index);

  ReadableArray getArray(int index);
}
