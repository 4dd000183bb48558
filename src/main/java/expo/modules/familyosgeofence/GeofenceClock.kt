/*
 * Binds a lease to one boot and to a window on the elapsed-realtime clock, so a lease never
 * outlives a reboot or its deadline. fresh builds a new clock, and restored checks stored values
 * against the current boot.
 */
package expo.modules.familyosgeofence

internal data class GeofenceClock(val bootCount: Int, val createdElapsedMs: Long, val deadlineElapsedMs: Long) {
  /**
   * Live only when both boot counts match and are non-negative, and elapsedNow lies in [created,
   * deadline).
   */
  fun live(currentBoot: Int, elapsedNow: Long): Boolean = currentBoot >= 0 && currentBoot == bootCount && elapsedNow >= createdElapsedMs && elapsedNow < deadlineElapsedMs
  fun remainingMs(elapsedNow: Long): Long = deadlineElapsedMs - elapsedNow
  companion object {
    const val MAX_LEASE_MS = 24 * 60 * 60 * 1000L
    private const val MAX_SAFE_INTEGER = 9007199254740991L
    fun fresh(durationMs: Long, capturedElapsedMs: Long, currentBoot: Int): GeofenceClock {
      // The MAX_SAFE_INTEGER bound keeps the deadline exact as a double. For example, 3600000 ms
      // at elapsed 5000 gives a deadline of 3605000.
      if (durationMs <= 0 || durationMs > MAX_LEASE_MS || capturedElapsedMs < 0 || currentBoot < 0 || capturedElapsedMs > MAX_SAFE_INTEGER - durationMs) {
        throw IllegalArgumentException("Geofence clock binding is unavailable or expired.")
      }
      return GeofenceClock(currentBoot, capturedElapsedMs, capturedElapsedMs + durationMs)
    }
    fun restored(storedBoot: Long, created: Long, deadline: Long, currentBoot: Int, elapsedNow: Long): GeofenceClock {
      if (storedBoot !in 0..Int.MAX_VALUE.toLong() || currentBoot < 0) throw IllegalArgumentException("Geofence restoration requires fresh approval.")
      val clock = GeofenceClock(storedBoot.toInt(), created, deadline)
      // Stored values must match the current boot, span at most a day and not start after
      // elapsedNow. A deadline that has already passed is still accepted, and live then reports it
      // as expired.
      if (storedBoot.toInt() != currentBoot || created < 0 || deadline <= created || deadline > MAX_SAFE_INTEGER || deadline - created > MAX_LEASE_MS || elapsedNow < created) {
        throw IllegalArgumentException("Geofence restoration requires fresh approval.")
      }
      return clock
    }
  }
}
