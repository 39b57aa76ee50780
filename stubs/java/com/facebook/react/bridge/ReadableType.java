// Stand-in for React Native's bridge (react-android): the JVM can't load its JNI maps.
package com.facebook.react.bridge;

/** The kinds of value a bridge map or array holds. */
public enum ReadableType {
  Null,
  Boolean,
  Number,
  String,
  Map,
  Array,
}
