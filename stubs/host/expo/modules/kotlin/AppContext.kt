/*
 * Stand-in for expo-modules-core's Promise and AppContext: what a module sees of its host.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.core.ModuleRegistry
import java.io.File

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(private val host: ReactHost, val legacyModuleRegistry: ModuleRegistry) {
  val reactContext: Context?
    get() = host.reactContext
  val currentActivity: Activity?
    get() = host.currentActivity
  val cacheDirectory: File
    get() = host.reactContext.cacheDir
}
