/*
 * Resolves the promise with a valid flag computed by GeofenceEventContinuity.valid for the app
 * scope and the input map.
 */
package expo.modules.familyosgeofence

import expo.modules.kotlin.Promise

internal class ValidityCheckTask(
  private val module: RaldeRenGeofenceModule,
  private val input: Map<String, Any?>,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val valid = try {
      val scope = module.manager().appScopeKey?.takeIf { it.isNotBlank() }
      // A null or blank scope, or any exception, gives false.
      scope != null && GeofenceEventContinuity.valid(module.context(), scope, input)
    } catch (_: Throwable) { false }
    // An exception from resolve is swallowed, so run never throws.
    try { promise.resolve(mapOf("valid" to valid)) } catch (_: Throwable) { }
  }
}
