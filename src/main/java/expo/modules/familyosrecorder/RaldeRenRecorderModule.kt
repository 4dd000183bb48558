/*
 * Exposes an encrypted on-device recording store and a microphone capture service to JavaScript as
 * async functions. Every call except available and create first reads the record for the given
 * local id, household and member, then returns a summary or segment data. Capture is coordinated
 * through RecordingEngine.activeId: start launches RecordingService and polls for that id. Pause,
 * stop and wipe check that id and halt the engine and service before returning or changing
 * storage.
 */
package expo.modules.familyosrecorder

import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RaldeRenRecorderModule : Module() {
  /**
   * Every function fails with this error when no React context exists, rather than running without
   * one.
   */
  private fun context() = appContext.reactContext ?: throw IllegalStateException("Recorder context unavailable")
  private fun vault() = EncryptedVault.get(context())

  override fun definition() = ModuleDefinition {
    Name("RaldeRenRecorder")

    AsyncFunction("available") {
      mapOf("mode" to "foreground_service_media_projection", "backgroundCapture" to "system_projection_session_required", "projectionApi" to true, "foregroundService" to true, "encryptedStorage" to true, "durableLocalSync" to true, "reason" to "MediaProjection permission is requested only when recording starts; capture is stopped on Home, Recents, lock, revocation, suspension, or termination.")
    }
    // The key set must match exactly, so a binding with a missing key or an extra key is rejected;
    // values are not checked.
    AsyncFunction("create") { binding: Map<String, String> -> if (binding.keys != setOf("householdId", "memberId", "appointmentId", "recordingId")) throw IllegalArgumentException("Recording binding is incomplete"); vault().let { it.summary(it.create(binding)) } }
    AsyncFunction("list") { householdId: String, memberId: String, appointmentId: String -> vault().let { repository -> repository.list(householdId, memberId, appointmentId).map(repository::summary) } }
    // The read record passes through markInterruptedIfInactive, and the summary is built from what
    // that call returns.
    AsyncFunction("inspect") { localId: String, householdId: String, memberId: String -> vault().let { repository -> val state = repository.markInterruptedIfInactive(repository.read(localId, householdId, memberId)); repository.summary(state) } }
    AsyncFunction("start") { localId: String, householdId: String, memberId: String ->
      val current = appContext.currentActivity ?: throw IllegalStateException("Start recording from the visible app")
      // An activity that exists but lacks window focus is rejected the same way as having no
      // activity.
      if (!current.hasWindowFocus()) throw IllegalStateException("Start recording from the visible app")
      vault().let { repository ->
        val state = repository.read(localId, householdId, memberId)
        // This check comes after the read, so an unknown or mismatched record fails before the
        // busy check does.
        if (RecordingEngine.activeId != null) throw IllegalStateException("Another microphone capture is already active")
        // Only paused or interrupted records can begin capture; a stopped record never can.
        if (!listOf("paused", "interrupted").contains(state.getString("state"))) throw IllegalStateException("Recording cannot resume")
        context().startForegroundService(Intent(context(), RecordingService::class.java).putExtra("localId", localId).putExtra("householdId", householdId).putExtra("memberId", memberId))
        // Wait briefly for the service to report this recording as the active capture
        val deadline = System.currentTimeMillis() + 2_500
        // The loop polls every 25 ms for at most 2,500 ms, about 100 checks, and blocks the
        // calling thread while it waits.
        while (RecordingEngine.activeId != localId && System.currentTimeMillis() < deadline) Thread.sleep(25)
        if (RecordingEngine.activeId != localId) throw IllegalStateException("Microphone could not start. Encrypted recording remains paused.")
        // The record is read again so the summary includes any change made after the first read.
        repository.summary(repository.read(localId, householdId, memberId))
      }
    }
    // If another recording is active, nothing is paused and the current summary is returned.
    AsyncFunction("pause") { localId: String, householdId: String, memberId: String -> vault().let { repository -> repository.read(localId, householdId, memberId); if (RecordingEngine.activeId == localId) { RecordingEngine.pause(); context().stopService(Intent(context(), RecordingService::class.java)) }; repository.summary(repository.read(localId, householdId, memberId)) } }
    // The record is marked stopped even when it was not capturing, and it is read again after the
    // service halts.
    AsyncFunction("stop") { localId: String, householdId: String, memberId: String -> vault().let { repository -> repository.read(localId, householdId, memberId); if (RecordingEngine.activeId == localId) { RecordingEngine.pause(); context().stopService(Intent(context(), RecordingService::class.java)) }; val state = repository.read(localId, householdId, memberId); repository.setState(state, "stopped", true); repository.summary(state) } }
    AsyncFunction("nextSegment") { localId: String, householdId: String, memberId: String -> vault().let { repository -> repository.next(repository.read(localId, householdId, memberId)) } }
    AsyncFunction("acknowledge") { localId: String, householdId: String, memberId: String, sequence: Int, token: String -> vault().let { repository -> repository.acknowledge(repository.read(localId, householdId, memberId), sequence, token) } }
    AsyncFunction("manifest") { localId: String, householdId: String, memberId: String -> vault().let { repository -> repository.manifest(repository.read(localId, householdId, memberId)) } }
    // The engine and service are halted before destroy, so no capture for this id is still running
    // when its record is removed.
    AsyncFunction("wipe") { localId: String, householdId: String, memberId: String -> vault().let { repository -> repository.read(localId, householdId, memberId); if (RecordingEngine.activeId == localId) { RecordingEngine.pause(); context().stopService(Intent(context(), RecordingService::class.java)) }; repository.destroy(localId) } }
  }
}
