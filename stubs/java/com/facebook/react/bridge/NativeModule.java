// Stand-in for React Native's bridge (react-android): a module the host exposes to JS by name.
package com.facebook.react.bridge;

public interface NativeModule {
  /**
   * Only getName here; React Native's interface declares more methods.
   */
  String getName();
}
