/*
 * Stand-in for React Native's ReactContext: the application context that the React instance runs
 * in, with the lifecycle state of its activity.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState

class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile
  var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE
}
