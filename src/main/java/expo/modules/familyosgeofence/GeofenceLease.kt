/*
 * One approved geofence lease: a generation, its regions and the clock that binds it to one boot
 * and an elapsed-realtime window. fresh builds it from JavaScript options with a clock captured by
 * captureClockAsync; options() is what the task stores, and restored reads that back after the
 * task service re-registers the task.
 */
package expo.modules.familyosgeofence

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/**
 * The constructor is private, so only fresh and restored build a lease, and every lease has passed
 * their option checks. validUntilEpochMs is a wall-clock figure carried for reporting, while live,
 * expired and clockValid judge only by the boot-bound elapsed clock.
 */
class GeofenceLease private constructor(
  val generationUUID: String,
  val regions: List<LeaseRegion>,
  val validUntilEpochMs: Long,
  private val clock: GeofenceClock,
) {
  /**
   * The three native* values expose the clock so that options() can store it and restored can
   * rebuild and recheck it.
   */
  val nativeBootCount: Int
    get() = clock.bootCount
  val nativeCreatedElapsedMs: Long
    get() = clock.createdElapsedMs
  val nativeElapsedDeadlineMs: Long
    get() = clock.deadlineElapsedMs

  /**
   * Asks the clock with the current boot count and elapsedRealtime. GeofenceRulesTest shows that a
   * lease is live only on its own boot, from the creation time up to but not including the
   * deadline.
   */
  fun live(context: Context): Boolean = clock.live(bootCount(context), SystemClock.elapsedRealtime())

  /**
   * This is not the negation of live. On another boot both live and expired are false, so a lease
   * from an earlier boot counts as neither.
   */
  fun expired(context: Context): Boolean = bootCount(context) == clock.bootCount && SystemClock.elapsedRealtime() >= clock.deadlineElapsedMs

  /**
   * Ignores the deadline: an expired lease on the same boot still has a valid clock, while a
   * different boot, or an elapsed time behind creation, does not.
   */
  fun clockValid(context: Context): Boolean = bootCount(context) == clock.bootCount && SystemClock.elapsedRealtime() >= clock.createdElapsedMs

  /**
   * Uses elapsed time only and does not compare boot counts.
   */
  fun remainingMs(): Long = clock.remainingMs(SystemClock.elapsedRealtime())

  // Both parts are UUIDs, so the pair is unique per generation and region.
  fun requestId(region: LeaseRegion): String = "$generationUUID:${region.identifierUUID}"

  /**
   * Returns one id per region, in region order. The ids are distinct for leases from fresh,
   * because fresh rejects repeated region UUIDs.
   */
  fun requestIds(): List<String> = regions.map(::requestId)

  /**
   * The keys are exactly the set that restored demands, so restored reads back everything this
   * writes. The version lets restored refuse a lease stored under any other version.
   */
  fun options(): Map<String, Any?> = mapOf(
    "version" to RaldeRenGeofenceConsumer.VERSION,
    "generationUUID" to generationUUID,
    "validUntilEpochMs" to validUntilEpochMs,
    "nativeBootCount" to nativeBootCount,
    "nativeCreatedElapsedMs" to nativeCreatedElapsedMs,
    "nativeElapsedDeadlineMs" to nativeElapsedDeadlineMs,
    "regions" to regions.map { it.options() },
  )

  companion object {
    // Accepts hyphenated 8-4-4-4-12 hex in either case, with a version digit from 1 to 8 and a
    // variant digit of 8, 9, a or b.
    private val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
    // A single token store shared by every lease in the process. A token from captureClock can
    // only be consumed here, by fresh.
    private val clockTokens = GeofenceLeaseClockTokens()

    // Demands exactly these four keys, so an extra or missing key fails. Every option check runs
    // before consume, which means malformed options leave the token unspent. validUntilEpochMs is
    // wall time now plus the clock's remaining time. For example, if the clock was captured at
    // elapsed 1000 and is consumed at 2000 with a 5000 ms duration, the deadline is 6000, so the
    // lease is valid for 4000 ms from now.
    fun fresh(options: Map<String, Any?>, context: Context, scope: String): GeofenceLease {
      require(options.keys == setOf("generationUUID", "capturedClock", "durationMs", "regions")) { "Geofence lease options are invalid." }
      val generation = options["generationUUID"] as? String
      val token = options["capturedClock"] as? String
      val duration = whole(options["durationMs"])
      // Fresh regions must carry exactly identifierUUID, latitude and longitude. A radius key
      // makes the key set unequal and is rejected.
      val regions = (options["regions"] as? List<*>)?.map { region(it, setOf("identifierUUID", "latitude", "longitude")) }
      require(generation != null && validUUID(generation) && token != null && validUUID(token) && !regions.isNullOrEmpty()) { "Geofence lease options are invalid." }
      require(regions.map { it.identifierUUID }.toSet().size == regions.size) { "Geofence regions must be distinct." }
      val elapsedNow = SystemClock.elapsedRealtime()
      val clock = clockTokens.consume(token, scope, duration, bootCount(context), elapsedNow)
      return GeofenceLease(generation, regions, System.currentTimeMillis() + clock.remainingMs(elapsedNow), clock)
    }

    // Demands exactly the seven stored keys and the current version. GeofenceClock.restored
    // refuses a stored boot count that differs from the current one. validUntilEpochMs is taken as
    // stored, not recomputed.
    fun restored(options: Map<String, Any?>, context: Context): GeofenceLease {
      require(options.keys == setOf("version", "generationUUID", "validUntilEpochMs", "nativeBootCount", "nativeCreatedElapsedMs", "nativeElapsedDeadlineMs", "regions")) { "Geofence restoration requires fresh approval." }
      require(whole(options["version"]) == RaldeRenGeofenceConsumer.VERSION.toLong()) { "Geofence restoration requires fresh approval." }
      val generation = options["generationUUID"] as? String
      // Restored regions must include the radius key, which region() requires to be null or 150.
      val regions = (options["regions"] as? List<*>)?.map { region(it, setOf("identifierUUID", "latitude", "longitude", "radius")) }
      require(generation != null && validUUID(generation) && !regions.isNullOrEmpty()) { "Geofence restoration requires fresh approval." }
      val clock = GeofenceClock.restored(whole(options["nativeBootCount"]), whole(options["nativeCreatedElapsedMs"]), whole(options["nativeElapsedDeadlineMs"]), bootCount(context), SystemClock.elapsedRealtime())
      return GeofenceLease(generation, regions, whole(options["validUntilEpochMs"]), clock)
    }

    // A number that holds a whole value, whatever Number type it arrived as.
    private fun whole(value: Any?): Long {
      // Any Number is read through Double. Null, a non-number, NaN, an infinity or a fraction such
      // as 1.5 fails, while 3600000.0 gives 3600000.
      val number = (value as? Number)?.toDouble() ?: throw IllegalArgumentException("Geofence lease number is invalid.")
      require(number.isFinite() && number == Math.floor(number)) { "Geofence lease number is invalid." }
      return number.toLong()
    }

    // The caller's key set decides whether radius must appear. The coordinate bounds are
    // inclusive, and the radius is checked but not kept in LeaseRegion.
    private fun region(value: Any?, keys: Set<String>): LeaseRegion {
      val region = value as? Map<*, *> ?: throw IllegalArgumentException("Geofence region is invalid.")
      val identifier = region["identifierUUID"] as? String
      val latitude = (region["latitude"] as? Number)?.toDouble()
      val longitude = (region["longitude"] as? Number)?.toDouble()
      require(region.keys == keys && identifier != null && validUUID(identifier) && latitude != null && latitude in -90.0..90.0 && longitude != null && longitude in -180.0..180.0) { "Geofence region is invalid." }
      require(region["radius"].let { it == null || whole(it) == 150L }) { "Geofence region is invalid." }
      return LeaseRegion(identifier, latitude, longitude)
    }

    // Returns a token bound to the scope, the current boot count and elapsed time. It is spent by
    // the fresh call that consumes it.
    fun captureClock(context: Context, scope: String): String = clockTokens.capture(scope, bootCount(context), SystemClock.elapsedRealtime())

    // Drops every outstanding capture for the scope, so tokens already handed out can no longer be
    // consumed.
    fun invalidateClockCaptures(scope: String) = clockTokens.invalidateScope(scope)

    // Returns -1 when the setting is absent. GeofenceRulesTest shows that GeofenceClock.fresh
    // rejects a boot count of -1.
    fun bootCount(context: Context): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    fun validUUID(value: String): Boolean = UUID_PATTERN.matches(value)
  }
}
