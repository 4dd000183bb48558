/*
 * The app's React Native package list, as autolinking generates it: Expo's package, which carries
 * the app's Expo modules.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoModulesPackageList

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage(ExpoModulesPackageList()))
}
