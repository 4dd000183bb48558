/*
 * Drives RaldeRenGeofence through AndroidSystem. Start with a captured clock, then registration;
 * entering a region must deliver an event whose continuity token validates only for that event and
 * only until stop. Also tested: permission and input errors, a spent clock token, and a restarted
 * TaskService restoring the stored lease.
 */
package expo.modules.familyosgeofence

import android.Manifest
import com.ralderen.app.standin.AndroidSystem
import expo.modules.taskManager.TaskService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeofenceModuleTest {
  private val system = AndroidSystem.launch()

  private fun call(function: String, vararg args: Any?) = system.call("RaldeRenGeofence", function, *args)

  /**
   * Each call captures a fresh clock token, and the duration is one hour, given as a Double.
   */
  private fun options(generation: String = GENERATION) = mapOf(
    "generationUUID" to generation, "capturedClock" to call("captureLeaseClockAsync").value, "durationMs" to 3_600_000.0,
    "regions" to listOf(
      mapOf("identifierUUID" to HOME, "latitude" to 52.37, "longitude" to 4.89),
      mapOf("identifierUUID" to SCHOOL, "latitude" to 48.85, "longitude" to 2.35),
    ),
  )

  private fun started(): Map<*, *> {
    // Both fine and background location must be granted before start succeeds.
    system.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    return call("startGeofencingAsync", options()).value as Map<*, *>
  }

  @Test
  fun leaseRegistersDeliversEventsWithValidTokensAndStops() {
    val receipt = started()
    // registeredCount is 2, one for each region.
    assertEquals(listOf("registered", GENERATION, 2, true), listOf(receipt["state"], receipt["generationUUID"], receipt["registeredCount"], receipt["platformRegistrationAcknowledged"]))
    assertEquals("registered", (call("getRegistrationAsync").value as Map<*, *>)["state"])
    // This point lies beside HOME, so exactly one event arrives, with eventType 1 and region HOME.
    system.moveTo(52.3701, 4.8901)
    val event = system.events().single()
    assertEquals(listOf(1, GENERATION, mapOf("identifier" to HOME)), listOf(event["eventType"], event["generation"], event["region"]))
    // The question mirrors the event. Changing its region makes it invalid, and after stop the
    // same question is invalid too.
    val question = mapOf("continuityToken" to event["continuityToken"], "generationUUID" to GENERATION, "identifierUUID" to HOME, "eventType" to 1.0)
    assertEquals(mapOf("valid" to true), call("validateEventContinuityAsync", question).value)
    assertEquals(mapOf("valid" to false), call("validateEventContinuityAsync", question + ("identifierUUID" to SCHOOL)).value)
    assertEquals("off", (call("stopGeofencingAsync").value as Map<*, *>)["state"])
    assertEquals(mapOf("valid" to false), call("validateEventContinuityAsync", question).value)
    system.moveTo(40.0, 4.0)
    assertEquals(emptyList<Any>(), system.events())
  }

  @Test
  fun startRejectsMissingPermissionAndMalformedOptions() {
    // Without location permission, start fails with the permission code. Once permission is
    // granted, a missing key fails as input.
    assertEquals("ERR_GEOFENCE_PERMISSION", call("startGeofencingAsync", options()).code)
    system.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    assertEquals("ERR_GEOFENCE_INPUT", call("startGeofencingAsync", options() - "durationMs").code)
    // A spent clock capture can't be used twice.
    val once = options()
    // The first start consumes the token, so reusing it, even with another generation, fails as
    // input.
    call("startGeofencingAsync", once)
    assertEquals("ERR_GEOFENCE_INPUT", call("startGeofencingAsync", once + ("generationUUID" to OTHER)).code)
  }

  @Test
  fun aRestartedTaskServiceRestoresTheStoredLease() {
    started()
    // A new TaskService over the same application restores the consumer from the stored lease.
    // runUntil waits for the asynchronous registration to finish.
    val restarted = TaskService(system.application)
    val consumer = restarted.getTaskConsumers(system.application.packageName).single() as RaldeRenGeofenceConsumer
    system.runUntil { consumer.metadataSnapshot()["state"] == "registered" }
    assertEquals(GENERATION, consumer.lease?.generationUUID)
    assertTrue(consumer.owns(system.application.packageName))
  }

  companion object {
    const val GENERATION = "3b6f0d7a-1c2e-4f3a-9b4c-5d6e7f8a9b0c"
    const val OTHER = "4b6f0d7a-1c2e-4f3a-9b4c-5d6e7f8a9b0c"
    const val HOME = "a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d"
    const val SCHOOL = "b1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d"
  }
}
