// Stand-in for React Native's bridge (react-android): the base of a module built on the host's context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * The context is dropped here; React Native's base keeps it.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
