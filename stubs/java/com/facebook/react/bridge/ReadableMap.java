// Stand-in for React Native's bridge (react-android): the JVM can't load its JNI maps.
package com.facebook.react.bridge;

/** A map handed over from the JS side; numbers arrive as doubles. */
public interface ReadableMap {
  /**
   * No hasKey, isNull or getInt here, unlike React Native's ReadableMap.
   */
  ReadableMapKeySetIterator keySetIterator();

  ReadableType getType(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  String getString(String name);

  ReadableMap getMap(String name);

  ReadableArray getArray(String name);
}
