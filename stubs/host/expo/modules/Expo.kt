/*
 * Stand-in for Expo's React Native integration (expo-modules-core): the package that carries the
 * autolinked module list, the activity delegate wrapper, the application lifecycle dispatcher and
 * the React host factory.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.core.Package
import expo.modules.kotlin.modules.Module

/** What autolinking generates: the app's Expo modules and the legacy packages beside them. */
interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
  fun getPackageList(): List<Package>
}

class ExpoModulesPackage(val provider: ModulesProvider) : ReactPackage

class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun getMainComponentName(): String? = delegate.mainComponentName
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onDestroy() = delegate.onDestroy()
}

/** Hands application events to the packages' lifecycle listeners; this app's packages have none. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ReactHost(context, packageList)
}
