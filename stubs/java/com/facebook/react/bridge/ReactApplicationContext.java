// Stand-in for React Native's bridge (react-android): the application's context as the host hands
// it to modules, with the JS side the host registers and the activity it resumed.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base.getApplicationContext());
  }

  /** Called by the host for each JS module it serves. */
  public <T> void registerJSModule(Class<T> jsInterface, T module) {
    jsModules.put(jsInterface, module);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(jsModules.get(jsInterface));
  }

  /** Called by the host when an activity comes to the front. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }
}
