/*
 * The app's Expo modules and legacy packages, as autolinking generates them.
 */
package expo.modules

import expo.modules.core.Package
import expo.modules.familyosexport.RaldeRenExportModule
import expo.modules.familyosgeofence.RaldeRenGeofenceModule
import expo.modules.familyosrecorder.RaldeRenRecorderModule
import expo.modules.kotlin.modules.Module
import expo.modules.taskManager.TaskManagerPackage

/**
 * Hands the module registry three module classes and one legacy package, each list rebuilt on
 * every call.
 */
class ExpoModulesPackageList : ModulesProvider {
  /**
   * Classes are listed, not instances. AppStartTest expects exactly three registered modules from
   * them.
   */
  override fun getModulesList(): List<Class<out Module>> =
    listOf(RaldeRenExportModule::class.java, RaldeRenGeofenceModule::class.java, RaldeRenRecorderModule::class.java)

  /**
   * TaskManagerPackage is the only legacy package, built anew on every call.
   */
  override fun getPackageList(): List<Package> = listOf(TaskManagerPackage())
}
