/*
 * Stand-in for React Native's application-side host (ReactApplication, ReactPackage, ReactHost and
 * the native-library loader), which no registry serves in a form that runs here. The host does
 * the part this app relies on: when an activity is created it creates the app's Expo modules from
 * the package list, each with its AppContext, and fires their OnCreate; activity resume and pause
 * become OnActivityEntersForeground / OnActivityEntersBackground, and destroying the host fires
 * OnDestroy. JavaScript calls reach the modules through call, which runs async functions off the
 * main thread on one queue, as Expo does.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.ExpoModulesPackage
import expo.modules.core.ModuleRegistry
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.Executors

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage

object ReactNativeApplicationEntryPoint {
  /** React Native's native libraries do not exist here; there is nothing to load. */
  fun loadReactNative(context: Context) = Unit
}

class ReactHost(context: Context, private val packages: List<ReactPackage>) {
  val reactContext = ReactContext(context)
  private val queue = Executors.newSingleThreadExecutor()
  private var definitions = emptyMap<String, ModuleDefinitionData>()
  var modules = emptyMap<String, expo.modules.kotlin.modules.Module>()
    private set

  @Volatile
  var currentActivity: Activity? = null
    private set

  fun onHostCreate(activity: Activity) {
    currentActivity = activity
    reactContext.lifecycleState = LifecycleState.BEFORE_RESUME
    if (modules.isNotEmpty()) return
    val expo = packages.filterIsInstance<ExpoModulesPackage>()
    val registry = ModuleRegistry(reactContext, expo.flatMap { it.provider.getPackageList() })
    val created = expo.flatMap { it.provider.getModulesList() }.map { type ->
      val module = type.getDeclaredConstructor().newInstance().also { it.appContext = AppContext(this, registry) }
      module.definition() to module
    }
    definitions = created.associate { (definition, _) -> definition.name to definition }
    modules = created.associate { (definition, module) -> definition.name to module }
    fire("OnCreate")
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    reactContext.lifecycleState = LifecycleState.RESUMED
    fire("OnActivityEntersForeground")
  }

  fun onHostPause(activity: Activity) {
    reactContext.lifecycleState = LifecycleState.BEFORE_RESUME
    fire("OnActivityEntersBackground")
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
    reactContext.lifecycleState = LifecycleState.BEFORE_CREATE
    fire("OnDestroy")
    definitions = emptyMap()
    modules = emptyMap()
  }

  private fun fire(event: String) = definitions.values.forEach { it.events[event]?.invoke() }

  /** A JavaScript call of module.function with the arguments as JavaScript gives them. */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val target = definitions[module]?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a native function", null)
    queue.execute { target.call(args, promise) }
  }
}
