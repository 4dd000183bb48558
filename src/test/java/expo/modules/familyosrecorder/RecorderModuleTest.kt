/*
 * Drives the RaldeRenRecorder module as JavaScript would, through AndroidSystem, which launches
 * the app under Robolectric. AndroidSystem returns each call's Answer once the promise settles: a
 * value on resolve, or a code and message on reject. One test takes a record through create,
 * start, pause, stop, segment hand-over, acknowledgement, manifest and wipe. The others check the
 * conditions for starting and what a dead microphone does. Audio comes from the paced microphone
 * that launch installs, so sleeps yield real-time samples.
 */
package expo.modules.familyosrecorder

import android.app.NotificationManager
import android.media.AudioRecord
import android.util.Base64
import com.ralderen.app.standin.AndroidSystem
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecorderModuleTest {
  /**
   * This runs before the property below launches the app, so the launch never sees a vault left
   * from an earlier test.
   */
  init {
    // The vault is one per process; each test runs in a new application.
    ReflectionHelpers.setStaticField(EncryptedVault::class.java, "instance", null)
  }

  private val system = AndroidSystem.launch()

  private fun call(function: String, vararg args: Any?) = system.call("RaldeRenRecorder", function, *args)

  @Test
  fun recordsPausesStopsAndHandsOverAcknowledgedSegments() {
    assertEquals(true, (call("available").value as Map<*, *>)["encryptedStorage"])
    val created = call("create", BINDING).value as Map<*, *>
    val id = created["localId"] as String
    // Creating again with the same binding gives back the same record; without a recordingId,
    // create rejects.
    assertEquals(id, (call("create", BINDING).value as Map<*, *>)["localId"])
    assertEquals("ERR_UNEXPECTED", call("create", BINDING - "recordingId").code)
    assertEquals(listOf(id), (call("list", HOUSEHOLD, MEMBER, APPOINTMENT).value as List<*>).map { (it as Map<*, *>)["localId"] })
    val owner = arrayOf(id, HOUSEHOLD, MEMBER)
    assertEquals("recording", (call("start", *owner).value as Map<*, *>)["state"])
    system.sleep(2_000)
    val paused = call("pause", *owner).value as Map<*, *>
    assertEquals("paused", paused["state"])
    assertTrue(paused["audioSeconds"] as Int >= 1)
    assertNull(RecordingEngine.activeId)
    assertEquals("recording", (call("start", *owner).value as Map<*, *>)["state"])
    system.sleep(500)
    assertEquals("stopped", (call("stop", *owner).value as Map<*, *>)["state"])
    // The index is 0.0 because JavaScript numbers arrive as doubles; the empty hash must be
    // refused.
    assertEquals("ERR_UNEXPECTED", call("acknowledge", id, HOUSEHOLD, MEMBER, 0.0, "").code)
    val segment = call("nextSegment", *owner).value as Map<*, *>
    val wav = ByteBuffer.wrap(Base64.decode(segment["base64"] as String, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN)
    // These are the RIFF header offsets: 22 holds the channel count (1), 24 the sample rate
    // (12,000) and 34 the bits per sample (16). byteSize must equal the whole decoded file, header
    // included.
    assertEquals(listOf(0, 1, 12_000, 16), listOf(segment["segment"], wav.getShort(22).toInt(), wav.getInt(24), wav.getShort(34).toInt()))
    assertEquals(segment["byteSize"], wav.capacity())
    assertNull(call("acknowledge", id, HOUSEHOLD, MEMBER, 0.0, segment["sha256"]).value)
    // Once segment 0 is acknowledged, nothing is left to hand out, and the manifest lists segment
    // 0 as one part with that hash.
    assertNull(call("nextSegment", *owner).value)
    val manifest = call("manifest", *owner).value as Map<*, *>
    assertEquals(listOf(mapOf("segment" to 0, "part_count" to 1, "part_sha256" to listOf(segment["sha256"]))), manifest["segments"])
    assertEquals("audio/wav", manifest["mime_type"])
    assertEquals("ERR_UNEXPECTED", call("inspect", id, HOUSEHOLD, APPOINTMENT).code)
    // Wipe reports the key and the files deleted, after which even the rightful owner's inspect
    // rejects.
    assertEquals(mapOf("keyDeleted" to true, "filesDeleted" to true), call("wipe", *owner).value)
    assertEquals("ERR_UNEXPECTED", call("inspect", *owner).code)
  }

  @Test
  fun startNeedsTheFocusedAppAndAResumableRecord() {
    val id = (call("create", BINDING).value as Map<*, *>)["localId"] as String
    // Focus is given back before stop, so the second refusal comes from the stopped record alone.
    system.activity.windowFocusChanged(false)
    assertEquals("Start recording from the visible app", call("start", id, HOUSEHOLD, MEMBER).message)
    system.activity.windowFocusChanged(true)
    call("stop", id, HOUSEHOLD, MEMBER)
    assertEquals("Recording cannot resume", call("start", id, HOUSEHOLD, MEMBER).message)
  }

  @Test
  fun aFailingMicrophoneInterruptsTheRecordingAndEndsTheService() {
    val id = (call("create", BINDING).value as Map<*, *>)["localId"] as String
    assertEquals("recording", (call("start", id, HOUSEHOLD, MEMBER).value as Map<*, *>)["state"])
    val notifications = shadowOf(system.application.getSystemService(NotificationManager::class.java))
    // While recording, exactly one notification is posted. The dead-object source then fails every
    // read, and within a second the record must be interrupted and the notification gone.
    assertEquals(1, notifications.allNotifications.size)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
    })
    system.sleep(1_000)
    assertEquals("interrupted", (call("inspect", id, HOUSEHOLD, MEMBER).value as Map<*, *>)["state"])
    assertEquals(0, notifications.allNotifications.size)
  }

  companion object {
    const val HOUSEHOLD = "6f1c2a7e-0b5d-4c1e-9a43-1d2e3f4a5b6c"
    const val MEMBER = "7a1c2a7e-0b5d-4c1e-9a43-1d2e3f4a5b6c"
    const val APPOINTMENT = "8b1c2a7e-0b5d-4c1e-9a43-1d2e3f4a5b6c"
    /**
     * These are fixed UUID-shaped ids; tests make distinct records by replacing only recordingId.
     */
    val BINDING = mapOf("householdId" to HOUSEHOLD, "memberId" to MEMBER, "appointmentId" to APPOINTMENT, "recordingId" to "9c1c2a7e-0b5d-4c1e-9a43-1d2e3f4a5b6c")
  }
}
