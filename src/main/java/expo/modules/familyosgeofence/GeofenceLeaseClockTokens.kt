/*
 * Issues one-shot tokens that record a scope, boot count and elapsed time, then trades a token
 * back for a GeofenceClock built from that captured moment. All access is synchronized on the
 * instance. Both capture and consume first prune entries from other boots or older than two
 * minutes, so stale tokens never count or validate.
 */
package expo.modules.familyosgeofence

import java.util.UUID

internal class GeofenceLeaseClockTokens {
  fun capture(scope: String, currentBoot: Int, elapsedNow: Long): String = synchronized(this) {
    require(scope.isNotBlank() && currentBoot >= 0 && elapsedNow >= 0L && elapsedNow <= MAX_SAFE_INTEGER) {
      "Geofence clock capture is unavailable."
    }
    prune(currentBoot, elapsedNow)
    // Pruning runs first, so the 64-entry cap counts only recent captures from the current boot.
    require(captures.size < MAX_CAPTURES) { "Geofence clock capture is unavailable." }
    val token = UUID.randomUUID().toString()
    captures[token] = Capture(scope, currentBoot, elapsedNow)
    token
  }

  fun consume(
    token: String,
    scope: String,
    durationMs: Long,
    currentBoot: Int,
    elapsedNow: Long,
  ): GeofenceClock = synchronized(this) {
    // The token is removed before any check, so a consume that fails still spends it.
    val capture = captures.remove(token) ?: consumeInvalid()
    prune(currentBoot, elapsedNow)
    if (
      capture.scope != scope ||
      currentBoot < 0 ||
      currentBoot != capture.bootCount ||
      elapsedNow < capture.elapsedMs ||
      elapsedNow - capture.elapsedMs > MAX_CAPTURE_AGE_MS
    ) consumeInvalid()
    // The clock uses the captured elapsed time and boot, not the consume-time values.
    val clock = GeofenceClock.fresh(durationMs, capture.elapsedMs, capture.bootCount)
    if (!clock.live(currentBoot, elapsedNow)) consumeInvalid()
    clock
  }

  fun invalidateScope(scope: String) {
    synchronized(this) {
      captures.entries.removeAll { it.value.scope == scope }
    }
  }

  private fun prune(currentBoot: Int, elapsedNow: Long) {
    captures.entries.removeAll {
      it.value.bootCount != currentBoot ||
        elapsedNow < it.value.elapsedMs ||
        elapsedNow - it.value.elapsedMs > MAX_CAPTURE_AGE_MS
    }
  }

  private fun consumeInvalid(): Nothing =
    throw IllegalArgumentException("Geofence clock capture is unavailable or expired.")

  private data class Capture(
    val scope: String,
    val bootCount: Int,
    val elapsedMs: Long,
  )

  private val captures = linkedMapOf<String, Capture>()

  companion object {
    // Two minutes, or 120 000 ms.
    const val MAX_CAPTURE_AGE_MS = 2 * 60 * 1000L
    private const val MAX_CAPTURES = 64
    // 2^53 − 1, the largest integer a double holds exactly.
    private const val MAX_SAFE_INTEGER = 9007199254740991L
  }
}
