/*
 * Captures one recording at a time from the microphone into the EncryptedVault. capture marks the
 * record "recording", publishes its localId as activeId and reads 16-bit mono PCM on its own
 * thread, each read bounded by the vault's captureWindow; a window of 0 ends the capture as a
 * pause, and a failed capture leaves the record "interrupted". However a capture ends, its thread
 * calls ended last. pause stops the capture, waits for its thread and saves the record "paused";
 * interrupt stops a capture without saving, because the record is destroyed next. The vault calls
 * interrupt while it holds its own lock, so no vault call is made while this object's lock is held.
 */
package expo.modules.familyosrecorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import org.json.JSONObject

object RecordingEngine {
  // A quarter second of 16-bit mono audio per read.
  private const val READ_BYTES = EncryptedVault.SAMPLE_RATE / 2

  @Volatile
  var activeId: String? = null
    private set

  private var capture: Capture? = null

  private class Capture(val localId: String, val vault: EncryptedVault, val state: JSONObject, val recorder: AudioRecord, val ended: () -> Unit) : Thread("RecordingEngine") {
    @Volatile
    var running = true

    override fun run() {
      val buffer = ByteArray(READ_BYTES)
      try {
        recorder.startRecording()
        while (running) {
          val window = vault.captureWindow(state)
          if (window == 0) return end(this, "paused")
          val count = recorder.read(buffer, 0, minOf(window, buffer.size))
          check(count >= 0) { "Microphone read failed" }
          if (count > 0) vault.append(state, buffer, count - count % 2)
        }
      } catch (_: Throwable) {
        end(this, "interrupted")
      } finally {
        buffer.fill(0)
        runCatching { recorder.stop() }
        recorder.release()
        ended()
      }
    }
  }

  @Suppress("MissingPermission")
  fun capture(context: Context, localId: String, householdId: String, memberId: String, ended: () -> Unit) {
    check(activeId == null) { "Another microphone capture is already active" }
    val vault = EncryptedVault.get(context)
    val state = vault.read(localId, householdId, memberId)
    val minimum = AudioRecord.getMinBufferSize(EncryptedVault.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, EncryptedVault.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, READ_BYTES * 2))
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      throw IllegalStateException("Microphone unavailable")
    }
    vault.setState(state, "recording")
    synchronized(this) {
      Capture(localId, vault, state, recorder, ended).also { capture = it; activeId = localId }
    }.start()
  }

  fun pause() {
    val ending = detach(null) ?: return
    ending.join()
    runCatching { ending.vault.setState(ending.state, "paused") }
    clear(ending)
  }

  fun interrupt(localId: String) {
    detach(localId)?.let(::clear)
  }

  @Synchronized
  private fun detach(localId: String?): Capture? {
    val current = capture?.takeIf { localId == null || it.localId == localId } ?: return null
    capture = null
    current.running = false
    return current
  }

  @Synchronized
  private fun clear(ending: Capture) {
    if (capture == null && activeId == ending.localId) activeId = null
  }

  private fun end(ending: Capture, value: String) {
    if (synchronized(this) { capture !== ending }) return
    runCatching { ending.vault.setState(ending.state, value) }
    detach(ending.localId)
    clear(ending)
  }
}
