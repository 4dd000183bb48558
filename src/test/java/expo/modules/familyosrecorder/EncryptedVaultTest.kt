/*
 * Checks EncryptedVault's rules. A record reads only for its own household and member, appends fit
 * within the segment and total caps, and a manifest needs the sent segment acknowledged. Records
 * also expire after creation, and ciphertext moved to another file or record fails to read. The
 * state returned by create is a JSON object that append, setState, next, acknowledge and manifest
 * change in place, so the tests inspect it directly.
 */
package expo.modules.familyosrecorder

import com.ralderen.app.standin.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptedVaultTest {
  /**
   * Kotlin runs this block before the properties below, so the AndroidKeyStore provider exists
   * when EncryptedVault is constructed.
   */
  init {
    AndroidKeyStoreStandIn.install()
  }

  private val context = RuntimeEnvironment.getApplication()
  private val vault = EncryptedVault(context)
  private val binding = RecorderModuleTest.BINDING
  private val household = RecorderModuleTest.HOUSEHOLD
  private val member = RecorderModuleTest.MEMBER

  private fun directory(localId: String) = File(context.noBackupFilesDir, "family-os-encrypted-recordings/$localId")

  @Test
  fun recordsAreBoundToTheirHouseholdMember() {
    // A recordingId holding a path step must be refused before any record is made. The appointment
    // id in the household or the member slot must also fail.
    assertThrows(IllegalArgumentException::class.java) { vault.create(binding + ("recordingId" to "../escape")) }
    val id = vault.create(binding).getString("localId")
    assertThrows(IllegalArgumentException::class.java) { vault.read(id, RecorderModuleTest.APPOINTMENT, member) }
    assertThrows(IllegalArgumentException::class.java) { vault.read(id, household, RecorderModuleTest.APPOINTMENT) }
    assertEquals(id, vault.read(id, household, member).getString("localId"))
  }

  @Test
  fun segmentsCloseWhenFullAndRefuseOverflow() {
    val state = vault.create(binding)
    assertEquals(EncryptedVault.FRAGMENT_BYTES, vault.captureWindow(state))
    val fragment = ByteArray(EncryptedVault.FRAGMENT_BYTES)
    repeat(14) { vault.append(state, fragment, fragment.size) }
    vault.append(state, fragment, 20_000)
    // Worked case: after 14 full fragments and 20,000 bytes, the window is the room left in the
    // open segment, SEGMENT_BYTES minus 14 fragments minus 20,000. That room is below one
    // fragment, so the next full fragment is refused.
    assertEquals(EncryptedVault.SEGMENT_BYTES - 14 * fragment.size - 20_000, vault.captureWindow(state))
    assertThrows(IllegalArgumentException::class.java) { vault.append(state, fragment, fragment.size) }
    // Filling exactly the remaining room closes segment 0, and the next bytes open segment 1.
    vault.append(state, fragment, vault.captureWindow(state))
    assertEquals(true, state.getJSONArray("segments").getJSONObject(0).getBoolean("closed"))
    vault.append(state, fragment, 2)
    assertEquals(2, state.getJSONArray("segments").length())
    assertThrows(IllegalArgumentException::class.java) { vault.append(state, fragment, 3) }
    // Setting audioBytes to MAX_BYTES by hand brings the window to 0 while segment 1 still has
    // room.
    state.put("audioBytes", EncryptedVault.MAX_BYTES)
    assertEquals(0, vault.captureWindow(state))
  }

  @Test
  fun acknowledgeAndManifestNeedTheSentSegments() {
    val state = vault.create(binding)
    // SAMPLE_RATE * 2 bytes is one second of 16-bit samples, which is the 1 that audio_seconds
    // reports below.
    vault.append(state, ByteArray(EncryptedVault.SAMPLE_RATE * 2), EncryptedVault.SAMPLE_RATE * 2)
    assertThrows(IllegalArgumentException::class.java) { vault.manifest(state) }
    vault.setState(state, "stopped", true)
    val segment = vault.next(state)!!
    assertThrows(IllegalArgumentException::class.java) { vault.acknowledge(state, 0, "0".repeat(64)) }
    assertThrows(IllegalArgumentException::class.java) { vault.manifest(state) }
    vault.acknowledge(state, 0, segment["sha256"] as String)
    assertEquals(1, vault.manifest(state)["audio_seconds"])
    // A new recordingId is needed because create with the same binding returns the existing
    // record. 100 bytes is 50 samples, and a stopped record that short gets no manifest.
    val short = vault.create(binding + ("recordingId" to "1c1c2a7e-0b5d-4c1e-9a43-1d2e3f4a5b6c"))
    vault.append(short, ByteArray(100), 100)
    vault.setState(short, "stopped", true)
    assertThrows(IllegalArgumentException::class.java) { vault.manifest(short) }
  }

  @Test
  fun recordsExpireByCreatedAt() {
    // The second argument, 50, is outlived by the 60 ms sleep. The read must then throw
    // IllegalStateException and leave no record folder behind.
    val shortLived = EncryptedVault(context, 50)
    val id = shortLived.create(binding).getString("localId")
    Thread.sleep(60)
    assertThrows(IllegalStateException::class.java) { shortLived.read(id, household, member) }
    assertFalse(directory(id).exists())
  }

  @Test
  fun ciphertextIsBoundToItsRecordingAndPurpose() {
    val first = vault.create(binding)
    val second = vault.create(binding + ("recordingId" to "2c1c2a7e-0b5d-4c1e-9a43-1d2e3f4a5b6c"))
    vault.append(first, ByteArray(100), 100)
    vault.setState(first, "stopped", true)
    val part = first.getJSONArray("segments").getJSONObject(0).getJSONArray("files").getString(0)
    val renamed = "00000000-0000-4000-8000-000000000000.fosenc"
    // The part keeps its bytes and the state follows the new name, so next can fail only because
    // the name changed.
    File(directory(first.getString("localId")), part).renameTo(File(directory(first.getString("localId")), renamed))
    first.getJSONArray("segments").getJSONObject(0).getJSONArray("files").put(0, renamed)
    assertThrows(Exception::class.java) { vault.next(first) }
    val secondId = second.getString("localId")
    // Another record's state file copied over this one must not read, while the first record still
    // reads from its own.
    File(directory(first.getString("localId")), "state.fosenc").copyTo(File(directory(secondId), "state.fosenc"), overwrite = true)
    assertThrows(Exception::class.java) { EncryptedVault(context).read(secondId, household, member) }
    assertNotNull(EncryptedVault(context).read(first.getString("localId"), household, member))
  }
}
