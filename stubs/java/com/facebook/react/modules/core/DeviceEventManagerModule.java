// Stand-in for React Native (react-android): the JS side's event emitter, implemented by the host.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
