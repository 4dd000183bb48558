/*
 * Stand-in for React Native's DefaultReactActivityDelegate: the plain delegate with the new
 * architecture's Fabric flag.
 */
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  private final boolean fabricEnabled;

  public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
    this.fabricEnabled = fabricEnabled;
  }

  public boolean isFabricEnabled() {
    return fabricEnabled;
  }
}
