/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture's switches.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  val fabricEnabled: Boolean
    get() = true
}
