/*
 * Tests the geofence rule classes directly: clock windows, one-shot clock tokens, exact lease
 * option parsing, continuity tokens and the operation epochs and queue. Before each test,
 * BOOT_COUNT is set to 1 and location is granted. Time moves forward by idling the main looper.
 */
package expo.modules.familyosgeofence

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.ralderen.app.standin.AndroidSystem
import expo.modules.interfaces.taskManager.TaskServiceProviderHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceRulesTest {
  private val context: Application = RuntimeEnvironment.getApplication()
  private val scope = "rules.scope"
  private val region = mapOf("identifierUUID" to GeofenceModuleTest.HOME, "latitude" to 52.37, "longitude" to 4.89)

  @Before
  fun boot() {
    // Without this, bootCount would read -1, which GeofenceClock.fresh rejects.
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
  }

  /**
   * Idling the paused main looper under Robolectric also advances SystemClock, so elapsedRealtime
   * moves forward with it.
   */
  private fun advance(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

  /**
   * Captures a new token in scope on each call for a 60 s single-region lease. Entries in options
   * replace or add keys.
   */
  private fun fresh(options: Map<String, Any?> = emptyMap()) = GeofenceLease.fresh(
    mapOf("generationUUID" to GeofenceModuleTest.GENERATION, "capturedClock" to GeofenceLease.captureClock(context, scope), "durationMs" to 60_000.0, "regions" to listOf(region)) + options,
    context, scope,
  )

  @Test
  fun clockBindsOneBootAndWindow() {
    // The arguments are duration, created elapsed and boot count. A zero duration, one above
    // MAX_LEASE_MS, or boot -1 fails. For fresh(1000, 10, 1) the deadline is 1010, and the clock
    // is live for elapsed 10 through 1009 on boot 1 only.
    assertThrows(IllegalArgumentException::class.java) { GeofenceClock.fresh(0, 10, 1) }
    assertThrows(IllegalArgumentException::class.java) { GeofenceClock.fresh(GeofenceClock.MAX_LEASE_MS + 1, 10, 1) }
    assertThrows(IllegalArgumentException::class.java) { GeofenceClock.fresh(1000, 10, -1) }
    val clock = GeofenceClock.fresh(1000, 10, 1)
    assertEquals(listOf(false, true, true, false, false), listOf(clock.live(1, 9), clock.live(1, 10), clock.live(1, 1009), clock.live(1, 1010), clock.live(2, 500)))
    // A restored clock past its deadline (5000 is beyond 1010) is accepted but not live. A
    // different boot, an elapsed time behind creation (500 is before 600), or a window longer than
    // MAX_LEASE_MS fails.
    assertFalse(GeofenceClock.restored(1, 10, 1010, 1, 5000).live(1, 5000))
    assertThrows(IllegalArgumentException::class.java) { GeofenceClock.restored(1, 10, 1010, 2, 500) }
    assertThrows(IllegalArgumentException::class.java) { GeofenceClock.restored(1, 600, 1010, 1, 500) }
    assertThrows(IllegalArgumentException::class.java) { GeofenceClock.restored(1, 10, 10 + GeofenceClock.MAX_LEASE_MS + 1, 1, 500) }
  }

  @Test
  fun clockTokensAreOneShotPerScopeBootAndTwoMinutes() {
    // A consume in the wrong scope fails and spends the token. The window runs from capture, not
    // from consume: captured at 1000 and consumed at 2000 with 5000 ms, the clock is (1, 1000,
    // 6000). Tokens older than MAX_CAPTURE_AGE_MS, from another boot, or invalidated are refused,
    // and with 64 outstanding captures in the scope the next capture is refused.
    val tokens = GeofenceLeaseClockTokens()
    val token = tokens.capture(scope, 1, 1000)
    assertThrows(IllegalArgumentException::class.java) { tokens.consume(token, "other", 5000, 1, 1000) }
    // The failed consume spent the token.
    assertThrows(IllegalArgumentException::class.java) { tokens.consume(token, scope, 5000, 1, 1000) }
    assertEquals(GeofenceClock(1, 1000, 6000), tokens.consume(tokens.capture(scope, 1, 1000), scope, 5000, 1, 2000))
    val old = tokens.capture(scope, 1, 1000)
    assertThrows(IllegalArgumentException::class.java) { tokens.consume(old, scope, 500_000, 1, 1001 + GeofenceLeaseClockTokens.MAX_CAPTURE_AGE_MS) }
    val otherBoot = tokens.capture(scope, 1, 1000)
    assertThrows(IllegalArgumentException::class.java) { tokens.consume(otherBoot, scope, 5000, 2, 1000) }
    val invalidated = tokens.capture(scope, 1, 1000)
    tokens.invalidateScope(scope)
    assertThrows(IllegalArgumentException::class.java) { tokens.consume(invalidated, scope, 5000, 1, 1000) }
    repeat(64) { tokens.capture(scope, 1, 1000) }
    assertThrows(IllegalArgumentException::class.java) { tokens.capture(scope, 1, 1000) }
  }

  @Test
  fun leaseOptionsAreReadExactly() {
    // A request id is the generation and region UUIDs joined by a colon.
    val lease = fresh()
    assertEquals(listOf("${GeofenceModuleTest.GENERATION}:${GeofenceModuleTest.HOME}"), lease.requestIds())
    // Each map breaks one rule: an extra key, no regions, a fractional duration, a bad UUID, a
    // repeated region, latitude 91, or a radius on a fresh region.
    listOf(
      mapOf("extra" to 1), mapOf("regions" to emptyList<Any>()), mapOf("durationMs" to 1.5), mapOf("generationUUID" to "not-a-uuid"),
      mapOf("regions" to listOf(region, region)), mapOf("regions" to listOf(region + ("latitude" to 91.0))), mapOf("regions" to listOf(region + ("radius" to 150))),
    ).forEach { assertThrows(it.toString(), IllegalArgumentException::class.java) { fresh(it) } }
    // Stored numbers may come back as any Number.
    val stored = lease.options().mapValues { (key, value) -> if (key == "nativeBootCount" || key == "version") (value as Number).toDouble() else value }
    val restored = GeofenceLease.restored(stored, context)
    // The restored lease keeps the generation, regions and deadline. Another version, or a changed
    // boot count, makes restoring fail.
    assertEquals(listOf(lease.generationUUID, lease.regions, lease.nativeElapsedDeadlineMs), listOf(restored.generationUUID, restored.regions, restored.nativeElapsedDeadlineMs))
    assertThrows(IllegalArgumentException::class.java) { GeofenceLease.restored(stored + ("version" to 2), context) }
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 2)
    assertThrows(IllegalArgumentException::class.java) { GeofenceLease.restored(stored, context) }
  }

  @Test
  fun continuityTokensMatchTheirEventWhileCurrent() {
    val lease = fresh()
    // A token matches only its own scope and its exact question keys, and only while the lease is
    // live, which ends after 60 s. A token issued under an epoch stops validating once reserve
    // moves the scope to a newer epoch.
    val epoch = GeofenceOperations.reserve(scope)
    val token = GeofenceEventContinuity.issue(scope, epoch, lease, GeofenceModuleTest.HOME, 1)!!
    val question = mapOf("continuityToken" to token, "generationUUID" to lease.generationUUID, "identifierUUID" to GeofenceModuleTest.HOME, "eventType" to 1.0)
    assertTrue(GeofenceEventContinuity.valid(context, scope, question))
    assertFalse(GeofenceEventContinuity.valid(context, scope, question + ("extra" to 1)))
    assertFalse(GeofenceEventContinuity.valid(context, "other", question))
    advance(60_000)
    assertFalse(GeofenceEventContinuity.valid(context, scope, question))
    val later = GeofenceEventContinuity.issue(scope, epoch, fresh(), GeofenceModuleTest.HOME, 2)!!
    GeofenceOperations.reserve(scope)
    assertFalse(GeofenceEventContinuity.valid(context, scope, question + mapOf("continuityToken" to later, "eventType" to 2)))
  }

  @Test
  fun operationsKeepEpochsAndReleaseTheQueueOnAThrow() {
    // invalidateIfCurrent advances the epoch only when it is passed the current one, and returns
    // null otherwise. A publish under a stale epoch leaves the snapshot unchanged. A throwing
    // operation still releases the queue, so the next one runs.
    val epoch = GeofenceOperations.reserve(scope)
    GeofenceOperations.publish(scope, epoch, mapOf("state" to "a"))
    assertEquals(epoch + 1, GeofenceOperations.invalidateIfCurrent(scope, epoch))
    assertNull(GeofenceOperations.invalidateIfCurrent(scope, epoch))
    GeofenceOperations.publish(scope, epoch, mapOf("state" to "stale"))
    assertEquals(mapOf("state" to "a"), GeofenceOperations.snapshot(scope))
    val ran = mutableListOf<String>()
    GeofenceOperations.enqueue { ran += "throws"; error("failed") }
    GeofenceOperations.enqueue { done -> ran += "next"; done() }
    advance(10)
    assertEquals(listOf("throws", "next"), ran)
  }

  @Test
  fun metadataSnapshotReportsLiveConditions() {
    // The snapshot follows live conditions. Revoking background location reports cleanup-needed.
    // Restoring permission and passing the 60 s deadline reports expired with no registered
    // regions, and validUntilEpochMs appears as a Double.
    val system = AndroidSystem.launch().grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val options = mapOf("generationUUID" to GeofenceModuleTest.GENERATION, "capturedClock" to system.call("RaldeRenGeofence", "captureLeaseClockAsync").value, "durationMs" to 60_000.0, "regions" to listOf(region))
    assertNotNull(system.call("RaldeRenGeofence", "startGeofencingAsync", options).value)
    val consumer = TaskServiceProviderHelper.getTaskServiceImpl(context)!!.getTaskConsumers(context.packageName).single() as RaldeRenGeofenceConsumer
    assertEquals("registered", consumer.metadataSnapshot()["state"])
    shadowOf(context).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    assertEquals("cleanup-needed", consumer.metadataSnapshot()["state"])
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    advance(60_000)
    assertEquals(mapOf("state" to "expired", "generationUUID" to GeofenceModuleTest.GENERATION, "registeredCount" to 0, "validUntilEpochMs" to consumer.lease!!.validUntilEpochMs.toDouble()), consumer.metadataSnapshot())
  }
}
