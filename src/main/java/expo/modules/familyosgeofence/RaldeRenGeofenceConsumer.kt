/*
 * Connects a task-manager task to Play services geofencing. When the named task registers or its
 * options change, the consumer rebuilds a lease from the task options. A queued step then removes
 * the scope's old geofences and installs new ones. Each operation reserves an epoch from
 * GeofenceOperations, and every async step rechecks it, so a newer reserve makes older callbacks
 * give up. State strings and the lease are published as metadata, and geofence broadcasts become
 * task executions carrying continuity tokens.
 */
package expo.modules.familyosgeofence

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import expo.modules.interfaces.taskManager.TaskConsumer
import expo.modules.interfaces.taskManager.TaskInterface
import expo.modules.interfaces.taskManager.TaskManagerUtilsInterface

class RaldeRenGeofenceConsumer(
    context: Context,
    utils: TaskManagerUtilsInterface
) : TaskConsumer(context, utils) {

    /**
     * Current lease, restored or freshly installed. Both metadataSnapshot and didReceiveBroadcast
     * read it, and it is written only inside this class.
     */
    @Volatile
    internal var lease: GeofenceLease? = null
        private set

    /**
     * Set only for a task named TASK_NAME and cleared on unregister. Most methods stop early, or
     * report "unavailable", while it is null.
     */
    @Volatile
    private var ownedTask: TaskInterface? = null

    /**
     * True when the lease came from restore rather than install. It lets didReceiveBroadcast
     * accept events while state is still "registering".
     */
    @Volatile
    private var restored = false

    /**
     * Epoch of the latest restore or install, compared through GeofenceOperations.current. Starts
     * at -1 before any operation.
     */
    @Volatile
    private var epoch: Long = -1

    /**
     * One of unavailable, registering, registered, cleanup-needed, expired or off, published
     * through metadata.
     */
    @Volatile
    private var state: String = "unavailable"

    override fun taskType(): String = "family-os-context-geofencing"

    /**
     * No owned task, a different task name or another scope all give false.
     */
    fun owns(scope: String): Boolean {
        val task = ownedTask
        return task != null &&
            task.name == TASK_NAME &&
            task.appScopeKey == scope
    }

    /**
     * Null when there is no owned task, the name differs, or the scope key is blank.
     */
    internal fun trustedOwnedScope(): String? {
        return ownedTask
            ?.takeIf { task -> task.name == TASK_NAME }
            ?.appScopeKey
            ?.takeIf { scope -> scope.isNotBlank() }
    }

    override fun didRegister(task: TaskInterface) {
        if (task.name != TASK_NAME) return
        ownedTask = task

        // Manual scopes keep ownership but skip the automatic restore.
        if (GeofenceOperations.isManual(task.appScopeKey)) return
        restore(task)
    }

    /**
     * Re-runs restore with the task's current options. It is ignored with no owned task or a
     * manual scope.
     */
    override fun setOptions(options: Map<String, Any?>) {
        val task = ownedTask ?: return
        if (GeofenceOperations.isManual(task.appScopeKey)) return
        restore(task)
    }

    /**
     * Ownership and lease are cleared first, so broadcasts arriving later are dropped. Because
     * publish() would now return early, metadata is published directly under a newly reserved
     * epoch. That reserve also makes any in-flight restore or install non-current.
     */
    override fun didUnregister() {
        val task = ownedTask ?: return
        val previousLease = lease
        ownedTask = null
        lease = null
        state = "cleanup-needed"

        if (GeofenceOperations.isManual(task.appScopeKey)) return

        val reservedEpoch = GeofenceOperations.reserve(task.appScopeKey)
        GeofenceOperations.publish(task.appScopeKey, reservedEpoch, metadata("cleanup-needed", previousLease))
        // Removes only the previous lease's request IDs. "off" is published only when removal
        // succeeds; otherwise "cleanup-needed" stays. Completion runs on every path.
        GeofenceOperations.enqueue { completion ->
            val context = context?.applicationContext
            if (context == null || previousLease == null) {
                completion()
                return@enqueue
            }

            removeExact(context, previousLease.requestIds()) { removed ->
                if (removed) {
                    GeofenceOperations.publish(task.appScopeKey, reservedEpoch, metadata("off", null))
                }
                completion()
            }
        }
    }

    /**
     * Reserves an epoch and parses the lease synchronously, treating a parse failure as a null
     * lease. It publishes at once, then queues work that always removes the scope's geofences
     * before any reinstall.
     */
    private fun restore(task: TaskInterface) {
        val context = context?.applicationContext ?: return
        val reservedEpoch = GeofenceOperations.reserve(task.appScopeKey)
        epoch = reservedEpoch
        restored = true
        lease = try {
            GeofenceLease.restored(task.options, context)
        } catch (_: Throwable) {
            null
        }
        // Local snapshot of the lease, which the queued block uses even if the field changes
        // later.
        val lease = lease
        state = if (lease != null && lease.live(context)) "registering" else "cleanup-needed"
        publish()

        GeofenceOperations.enqueue { completion ->
            if (!GeofenceOperations.current(task.appScopeKey, reservedEpoch)) {
                completion()
                return@enqueue
            }

            if (lease == null || !lease.live(context) || !GeofenceAccess.permitted(context) || !GeofenceAccess.servicesEnabled(context)) {
                removeOwn(context, task.appScopeKey) { removed ->
                    state = if (removed && lease?.expired(context) == true) "expired" else "cleanup-needed"
                    publish()
                    completion()
                }
                return@enqueue
            }

            removeOwn(context, task.appScopeKey) { removed ->
                if (!removed) {
                    state = "cleanup-needed"
                    publish()
                    completion()
                    return@removeOwn
                }
                // removeOwn is async, so another reserve may have happened in the meantime.
                if (!GeofenceOperations.current(task.appScopeKey, reservedEpoch)) {
                    state = "cleanup-needed"
                    publish()
                    completion()
                    return@removeOwn
                }
                // install publishes its own outcome, so its result is ignored here.
                install(lease, reservedEpoch) { _, _ -> completion() }
            }
        }
    }

    /**
     * Needs an owned task and a context, else it reports "unavailable". Setting restored to false
     * means broadcasts are accepted only once the state reaches "registered".
     */
    internal fun install(
        freshLease: GeofenceLease,
        operationEpoch: Long,
        completion: (Boolean, String) -> Unit
    ) {
        val task = ownedTask
        val context = context?.applicationContext
        if (task == null || context == null) {
            completion(false, "unavailable")
            return
        }
        epoch = operationEpoch
        lease = freshLease
        restored = false
        state = "registering"
        publish()

        if (
            !freshLease.live(context) ||
            !GeofenceOperations.current(task.appScopeKey, operationEpoch) ||
            !GeofenceAccess.permitted(context) ||
            !GeofenceAccess.servicesEnabled(context)
        ) {
            state = "cleanup-needed"
            publish()
            completion(false, "unavailable")
            return
        }

        val duration = freshLease.remainingMs()
        // The remaining time must lie in (0, 86,400,000] ms, at most one day. For example,
        // 90,000,000 ms reports "expired" without registering anything.
        if (duration <= 0 || duration > GeofenceClock.MAX_LEASE_MS) {
            state = "expired"
            publish()
            completion(false, "expired")
            return
        }
        // Each region's duration is recomputed minus a 1,000 ms margin; 500 ms remaining gives
        // -500, which reports expired. map is inline, so this return exits install with nothing
        // added.
        val geofences = freshLease.regions.map { region ->
            val durationForRegion = freshLease.remainingMs() - BUILD_MARGIN_MS
            if (durationForRegion <= 0) {
                state = "expired"
                publish()
                completion(false, "expired")
                return
            }
            // Request ID from the lease, a 150-meter circle, and both enter and exit transitions.
            Geofence.Builder()
                .setRequestId(freshLease.requestId(region))
                .setCircularRegion(region.latitude, region.longitude, 150f)
                .setExpirationDuration(durationForRegion)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        }
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofences(geofences)
            .build()

        try {
            LocationServices.getGeofencingClient(context)
                .addGeofences(request, RaldeRenGeofenceReceiver.pendingIntent(context, task.appScopeKey))
                .addOnCompleteListener { result ->
                    GeofenceOperations.main.post {
                        // The epoch may have advanced while Play services worked, so ownership is
                        // checked again when the result arrives.
                        val stillOwner = GeofenceOperations.current(task.appScopeKey, operationEpoch) &&
                            freshLease.live(context) &&
                            GeofenceAccess.permitted(context) &&
                            GeofenceAccess.servicesEnabled(context)
                        if (result.isSuccessful && stillOwner) {
                            state = "registered"
                            publish()
                            completion(true, "registered")
                        } else {
                            state = "cleanup-needed"
                            publish()
                            // Removes exactly this lease's IDs. The completion reason tells a lost
                            // epoch or check ("superseded") apart from a failed add.
                            removeExact(context, freshLease.requestIds()) { removed ->
                                state = if (removed && freshLease.expired(context)) "expired" else "cleanup-needed"
                                publish()
                                completion(false, if (stillOwner) "registration-failed" else "superseded")
                            }
                        }
                    }
                }
        } catch (_: Throwable) {
            // Covers a synchronous throw from the client. "registration-failed" is reported
            // whatever the removal returns.
            state = "cleanup-needed"
            publish()
            removeExact(context, freshLease.requestIds()) { _ ->
                completion(false, "registration-failed")
            }
        }
    }

    /**
     * Derives the reported state from live conditions instead of trusting the stored one. Example:
     * stored "registered" with an expired lease reports "expired". An invalid clock, a stale epoch
     * or lost access reports "cleanup-needed". With no lease, the stored state is returned.
     */
    internal fun metadataSnapshot(): Map<String, Any?> {
        val context = context?.applicationContext
        val current = lease
        val normalized = when {
            current == null -> state
            context == null -> "unavailable"
            !current.clockValid(context) -> "cleanup-needed"
            current.expired(context) -> "expired"
            ownedTask?.appScopeKey.orEmpty().let { scope ->
                !GeofenceOperations.current(scope, epoch) ||
                    !GeofenceAccess.permitted(context) ||
                    !GeofenceAccess.servicesEnabled(context)
            } -> "cleanup-needed"
            else -> state
        }
        return metadata(normalized, current)
    }

    override fun didReceiveBroadcast(intent: Intent) {
        val task = ownedTask ?: return
        val context = context?.applicationContext ?: return
        val currentLease = lease ?: return
        if (!owns(task.appScopeKey) || !currentLease.live(context)) return
        if (!GeofenceOperations.current(task.appScopeKey, epoch)) return
        if (!GeofenceAccess.permitted(context) || !GeofenceAccess.servicesEnabled(context)) return
        // Events pass only when the state is "registered", or while a restored lease is still
        // "registering".
        if (state != "registered" && !(restored && state == "registering")) return
        val event = try {
            GeofencingEvent.fromIntent(intent)
        } catch (_: Throwable) {
            null
        } ?: return
        if (event.hasError()) return
        // Enter maps to 1 and exit to 2; any other transition drops the broadcast.
        val eventType = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> 1
            Geofence.GEOFENCE_TRANSITION_EXIT -> 2
            else -> return
        }
        // Maps request IDs back to regions, so triggering geofences with unknown IDs are skipped.
        val byIdentifier = currentLease.regions.associateBy { region -> currentLease.requestId(region) }

        event.triggeringGeofences
            .orEmpty()
            .mapNotNull { geofence -> byIdentifier[geofence.requestId] }
            .forEach { region ->
                if (!currentLease.live(context) || !GeofenceOperations.current(task.appScopeKey, epoch)) return
                val token = GeofenceEventContinuity.issue(
                    task.appScopeKey,
                    epoch,
                    currentLease,
                    region.identifierUUID,
                    eventType
                ) ?: return@forEach
                // Payload handed to the task with eventType, generation, continuityToken and
                // region identifier.
                val body = Bundle().apply {
                    putInt("eventType", eventType)
                    putString("generation", currentLease.generationUUID)
                    putString("continuityToken", token)
                    putBundle("region", Bundle().apply {
                        putString("identifier", region.identifierUUID)
                    })
                }
                task.execute(body, null)
            }
    }

    /**
     * Does nothing without an owned task. It publishes the normalized snapshot under the current
     * epoch.
     */
    private fun publish() {
        val task = ownedTask ?: return
        GeofenceOperations.publish(task.appScopeKey, epoch, metadataSnapshot())
    }

    companion object {
        const val TASK_NAME = "family-os-context-geofence"
        const val VERSION = 1
        private const val BUILD_MARGIN_MS = 1_000L

        /**
         * registeredCount is 0 for off, expired or a missing lease, otherwise the lease's region
         * count. validUntilEpochMs is sent as a Double.
         */
        internal fun metadata(
            state: String,
            lease: GeofenceLease?
        ): Map<String, Any?> = mapOf(
            "state" to state,
            "generationUUID" to lease?.generationUUID,
            "registeredCount" to if (state == "off" || state == "expired" || lease == null) 0 else lease.regions.size,
            "validUntilEpochMs" to lease?.validUntilEpochMs?.toDouble()
        )

        /**
         * Removes every geofence registered through the scope's pending intent and cancels that
         * intent only on success. The result is posted to GeofenceOperations.main, but a
         * synchronous throw reports false immediately.
         */
        internal fun removeOwn(
            context: Context,
            scope: String,
            complete: (Boolean) -> Unit
        ) {
            try {
                val intent = RaldeRenGeofenceReceiver.pendingIntent(context, scope)
                LocationServices.getGeofencingClient(context)
                    .removeGeofences(intent)
                    .addOnCompleteListener { result ->
                        GeofenceOperations.main.post {
                            if (result.isSuccessful) intent.cancel()
                            complete(result.isSuccessful)
                        }
                    }
            } catch (_: Throwable) {
                complete(false)
            }
        }

        internal fun removeExact(
            context: Context,
            ids: List<String>,
            complete: (Boolean) -> Unit
        ) {
            // An empty ID list counts as success without calling the client.
            if (ids.isEmpty()) {
                complete(true)
                return
            }
            try {
                LocationServices.getGeofencingClient(context)
                    .removeGeofences(ids)
                    .addOnCompleteListener { result ->
                        GeofenceOperations.main.post { complete(result.isSuccessful) }
                    }
            } catch (_: Throwable) {
                complete(false)
            }
        }
    }
}
