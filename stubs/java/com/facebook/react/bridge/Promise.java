// Stand-in for React Native's bridge (react-android): the host hands a promise to each call.
package com.facebook.react.bridge;

public interface Promise {
  /**
   * Only resolve here; React Native's Promise also declares reject.
   */
  void resolve(Object value);
}
