/*
 * Stand-in for React Native's ReactActivityDelegate: names the root component and tells the
 * application's React host when the activity is created, resumed, paused and destroyed.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().onHostCreate(activity);
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onPause() {
    getReactHost().onHostPause(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }
}
