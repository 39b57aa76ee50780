// Stand-in for React Native's bridge (react-android): the JVM can't load its JNI maps.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
  boolean hasNextKey();

  String nextKey();
}
