/*
 * Whichever comes first settles the promise: success, fail, or a 30 000 ms timer posted on the
 * main looper at construction. Success and fail cancel the timer. The timer runs onTimeout before
 * it rejects.
 */
package expo.modules.familyosgeofence

import expo.modules.kotlin.Promise

// Settles the promise once, either with the native outcome or with a timeout rejection.
internal class NativeReply(private val promise: Promise, onTimeout: () -> Unit) {
  private var settled = false

  private val timeout = Runnable {
    if (settled) return@Runnable
    settled = true
    onTimeout()
    // Anything thrown by reject is discarded rather than escaping into the main-looper callback.
    runCatching {
      promise.reject("ERR_GEOFENCE_TIMEOUT", "Native geofence outcome is uncertain; cleanup is required.", null)
    }
  }

  init {
    GeofenceOperations.main.postDelayed(timeout, OPERATION_TIMEOUT_MS)
  }

  fun success(receipt: Map<String, Any?>) {
    if (settled) return
    settled = true
    GeofenceOperations.main.removeCallbacks(timeout)
    runCatching { promise.resolve(receipt) }
  }

  fun fail(code: String, message: String) {
    if (settled) return
    settled = true
    GeofenceOperations.main.removeCallbacks(timeout)
    runCatching { promise.reject(code, message, null) }
  }

  companion object {
    private const val OPERATION_TIMEOUT_MS = 30_000L
  }
}
