package com.lannenia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The package the React Native host registers; it creates the log capture module.
 */
public class RNLanneNiaPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call makes a new module bound to the context passed in.
    return Collections.<NativeModule>singletonList(new RNLanneNiaModule(reactContext));
  }
}
