/*
 * Exposes an Expo native module that arms, disarms, inspects and validates a geofence task
 * registered through the Expo task manager. Start and stop read the app scope key, reserve a
 * generation for that scope, publish interim metadata, and then queue the real register or
 * unregister work through GeofenceOperations.enqueue, so these operations run one at a time.
 * Before the current scope is touched, any consumer still owned under a different scope is
 * removed. A reply succeeds only if a fresh consumer lookup confirms that a consumer is present
 * after start, or absent after stop. Status and continuity queries run on GeofenceOperations.main;
 * when GeofenceAccess.grantsVoid returns false, they disable the active generation before
 * answering.
 */
package expo.modules.familyosgeofence

import android.content.Context

import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.interfaces.taskManager.TaskServiceInterface
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RaldeRenGeofenceModule : Module() {

    /**
     * Uses the application context instead of the React context itself. It throws when no React
     * context exists, and every exported function catches that throw and turns it into its own
     * error code.
     */
    private fun context(): Context =
        appContext.reactContext?.applicationContext ?: throw IllegalStateException("Geofence native context is unavailable.")

    /**
     * Any exception from the registry lookup becomes null, so a failed lookup and an absent module
     * both end in the same IllegalStateException.
     */
    private fun manager(): TaskManagerInterface =
        try {
            appContext.legacyModuleRegistry.getModule(TaskManagerInterface::class.java)
        } catch (_: Exception) {
            null
        } ?: throw IllegalStateException("Geofence task service is unavailable.")

    private fun service(): TaskServiceInterface =
        appContext.legacyModuleRegistry.getSingletonModule("TaskService", TaskServiceInterface::class.java)
            ?: throw IllegalStateException("Geofence task service is unavailable.")

    /**
     * Returns null when no RaldeRenGeofenceConsumer listed under the scope reports owns(scope).
     * Start treats a non-null result as proof of registration, and stop treats a null result as
     * proof of removal.
     */
    private fun ownConsumer(service: TaskServiceInterface, scope: String): RaldeRenGeofenceConsumer? =
        service.getTaskConsumers(scope)
            .mapNotNull { it as? RaldeRenGeofenceConsumer }
            .firstOrNull { it.owns(scope) }

    /**
     * Collects the trustedOwnedScope of each consumer listed under the current scope and returns
     * the first one that differs. For example, consumers reporting "a" and "b" with current scope
     * "b" yield "a". Null or matching scopes yield null, which callers read as nothing to clean.
     */
    private fun ownPriorScope(service: TaskServiceInterface, currentScope: String): String? =
        service.getTaskConsumers(currentScope)
            .mapNotNull { it as? RaldeRenGeofenceConsumer }
            .flatMap { listOf(it.trustedOwnedScope()).filterNotNull() }
            .firstOrNull { it != currentScope }

    /**
     * Only publishes cleanup-needed for the prior scope under a newly reserved generation; it
     * removes nothing. Start and stop post it to the main thread before queueing their own work.
     */
    fun invalidatePriorScope(service: TaskServiceInterface, scope: String) {
        val priorScope = ownPriorScope(service, scope) ?: return
        val generation = GeofenceOperations.reserve(priorScope)
        GeofenceOperations.publish(priorScope, generation, RaldeRenGeofenceConsumer.metadata("cleanup-needed", null))
    }

    /**
     * Calls complete once on every shown path: true at once when no prior scope exists, false when
     * removeOwn fails, and otherwise the outcome of unregistering the prior scope.
     */
    private fun removePriorScope(
        app: Context,
        service: TaskServiceInterface,
        scope: String,
        complete: (Boolean) -> Unit,
    ) {
        val priorScope = ownPriorScope(service, scope) ?: return complete(true)
        RaldeRenGeofenceConsumer.removeOwn(app, priorScope) { removed ->
            if (!removed) return@removeOwn complete(false)
            val removedManager = try {
                GeofenceOperations.manual(priorScope) {
                    service.unregisterTask(
                        "family-os-context-geofence",
                        priorScope,
                        RaldeRenGeofenceConsumer::class.java,
                    )
                }
                // Success is re-checked by running ownPriorScope again. A later lookup that still
                // finds any different owned scope therefore counts as failure, even if the
                // unregister call itself returned normally.
                ownPriorScope(service, scope) == null
            } catch (_: Throwable) {
                false
            }
            complete(removedManager)
        }
    }

    /**
     * Removes the prior scope first and then the current scope's own registration. If the first
     * step fails, the second is skipped and complete(false) is reported.
     */
    private fun clearOwnedScopes(app: Context, service: TaskServiceInterface, scope: String, complete: (Boolean) -> Unit) {
        removePriorScope(app, service, scope) { removed ->
            if (!removed) return@removePriorScope complete(false)
            RaldeRenGeofenceConsumer.removeOwn(app, scope, complete)
        }
    }

    override fun definition() = ModuleDefinition {
        Name("RaldeRenGeofence")

        AsyncFunction("captureLeaseClockAsync") { promise: Promise ->
            try {
                // A blank scope key is treated like a missing one, and every failure is rejected
                // with one code and no cause attached.
                val scope = manager().appScopeKey?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("Geofence task scope is unavailable.")
                promise.resolve(GeofenceLease.captureClock(context(), scope))
            } catch (_: Throwable) {
                promise.reject("ERR_GEOFENCE_CLOCK_CAPTURE", "Geofence clock capture is unavailable.", null)
            }
        }

        AsyncFunction("startGeofencingAsync") { options: Map<String, Any?>, promise: Promise ->
            try {
                val app = context()
                val manager = manager()
                val service = service()
                val scope = manager.appScopeKey?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("Geofence task scope is unavailable.")
                // The lease is built from options before the permission check. Malformed options
                // therefore reject through the outer catch as ERR_GEOFENCE_INPUT, even when
                // permission is also missing.
                val lease = GeofenceLease.fresh(options, app, scope)
                // Both checks run before any generation is reserved, so a rejection here publishes
                // no metadata.
                if (!GeofenceAccess.permitted(app) || !GeofenceAccess.servicesEnabled(app)) {
                    promise.reject("ERR_GEOFENCE_PERMISSION", "Precise background location and enabled location services are required.", null)
                    return@AsyncFunction
                }
                // The registering state is published under the new generation before the work is
                // queued. Status stays visible while earlier queued operations finish.
                val generation = GeofenceOperations.reserve(scope)
                GeofenceOperations.publish(scope, generation, RaldeRenGeofenceConsumer.metadata("registering", lease))
                // The queued block settles the promise only through reply. The lambda supplies the
                // armed metadata and is not evaluated here.
                val reply = NativeReply(promise) { RaldeRenGeofenceConsumer.metadata("armed", lease) }
                GeofenceOperations.main.post { invalidatePriorScope(service, scope) }
                // Registration runs serially with other geofence operations; done releases the queue.
                GeofenceOperations.enqueue { done ->
                    removePriorScope(app, service, scope) { removed ->
                        val armed = removed && try {
                            // Reached only when removePriorScope reported true, because &&
                            // short-circuits. A registerTask call that returns without error still
                            // fails unless ownConsumer then finds a consumer owning the scope.
                            GeofenceOperations.manual(scope) {
                                manager.registerTask(
                                    "family-os-context-geofence",
                                    RaldeRenGeofenceConsumer::class.java,
                                    RaldeRenGeofenceConsumer.metadata("registering", lease),
                                )
                            }
                            ownConsumer(service, scope) != null
                        } catch (_: Throwable) {
                            false
                        }
                        if (armed) {
                            GeofenceOperations.publish(scope, generation, RaldeRenGeofenceConsumer.metadata("armed", lease))
                            reply.resolve()
                        } else {
                            // Failure republishes under the same generation with a null lease,
                            // replacing the registering metadata published before queueing.
                            GeofenceOperations.publish(scope, generation, RaldeRenGeofenceConsumer.metadata("cleanup-needed", null))
                            reply.reject("ERR_GEOFENCE_INPUT", "Geofence registration is invalid or unavailable.")
                        }
                        done()
                    }
                }
            } catch (_: Throwable) {
                promise.reject("ERR_GEOFENCE_INPUT", "Geofence registration is invalid or unavailable.", null)
            }
        }

        AsyncFunction("stopGeofencingAsync") { promise: Promise ->
            try {
                val app = context()
                val manager = manager()
                val service = service()
                val scope = manager.appScopeKey?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("Geofence task scope is unavailable.")
                // Clock captures for the scope are invalidated before anything else, and this
                // stands even if the removal below fails.
                GeofenceLease.invalidateClockCaptures(scope)
                val generation = GeofenceOperations.reserve(scope)
                // This cleanup-needed state with a zero count stays published if removal fails.
                // Only the reply carries the disarmed shape; nothing republishes it.
                GeofenceOperations.publish(
                    scope,
                    generation,
                    mapOf("state" to "cleanup-needed", "generationUUID" to null, "registeredCount" to 0, "validUntilEpochMs" to null),
                )
                val reply = NativeReply(promise) {
                    mapOf("state" to "disarmed", "registeredCount" to 0, "activeGenerationUUID" to null, "validUntilEpochMs" to null)
                }
                GeofenceOperations.main.post { invalidatePriorScope(service, scope) }
                GeofenceOperations.enqueue { done ->
                    clearOwnedScopes(app, service, scope) { cleared ->
                        val removed = cleared && try {
                            // Runs only when clearOwnedScopes reported true. Removal is confirmed
                            // only if no owned consumer remains for the scope afterwards.
                            GeofenceOperations.manual(scope) {
                                service.unregisterTask("family-os-context-geofence", scope, RaldeRenGeofenceConsumer::class.java)
                            }
                            ownConsumer(service, scope) == null
                        } catch (_: Throwable) {
                            false
                        }
                        if (removed) reply.resolve()
                        else reply.reject("ERR_GEOFENCE_REMOVAL", "Geofence removal could not be confirmed.")
                        done()
                    }
                }
            } catch (_: Throwable) {
                promise.reject("ERR_GEOFENCE_REMOVAL", "Geofence removal could not be confirmed.", null)
            }
        }

        // Unlike the other functions, the scope key is not checked for blankness here. A null
        // scope simply leads to the disarmed answer.
        AsyncFunction("getRegistrationAsync") { promise: Promise ->
            GeofenceOperations.main.post {
                try {
                    val app = context()
                    val manager = manager()
                    val service = service()
                    val scope = manager.appScopeKey
                    val consumer = scope?.let { ownConsumer(service, it) }
                    // When access checks fail for an owned consumer, the active generation must be
                    // disabled and its refresh marked failed. Each callback has to report true
                    // before anything resolves.
                    if (scope != null && consumer != null && !GeofenceAccess.grantsVoid(consumer, app)) {
                        val activeGeneration = consumer.state { it["activeGenerationUUID"] as? String }
                        if (activeGeneration != null) {
                            consumer.disableForAccessLoss(activeGeneration) { disabled ->
                                if (!disabled) return@disableForAccessLoss promise.reject("ERR_GEOFENCE_ACCESS_REVOCATION", "Geofence access revocation could not be confirmed.", null)
                                consumer.refreshFailed(activeGeneration) { refreshed ->
                                    if (!refreshed) promise.reject("ERR_GEOFENCE_ACCESS_REVOCATION", "Geofence access revocation could not be confirmed.", null)
                                    else promise.resolve(consumer.confirmedRegistration(activeGeneration)?.plus(consumer.diagnostics(activeGeneration))
                                        ?: consumer.state(activeGeneration))
                                }
                            }
                        } else {
                            // An owned consumer with no active generation answers as disarmed
                            // without any disable step.
                            promise.resolve(mapOf("state" to "disarmed", "registeredCount" to 0, "activeGenerationUUID" to null, "validUntilEpochMs" to null))
                        }
                    } else {
                        // Normal path. With active generation "g1" and a confirmed registration,
                        // the answer merges diagnostics and adds startedGenerationUUID "g1". If
                        // there is no consumer or no confirmed registration, the fixed disarmed
                        // map is returned.
                        val activeGeneration = consumer?.state { it["activeGenerationUUID"] as? String }
                        promise.resolve(
                            consumer?.confirmedRegistration(activeGeneration)
                                ?.plus(consumer.diagnostics(activeGeneration))
                                ?.plus(activeGeneration?.let { mapOf("startedGenerationUUID" to it) } ?: emptyMap())
                                ?: mapOf("state" to "disarmed", "registeredCount" to 0, "activeGenerationUUID" to null, "validUntilEpochMs" to null),
                        )
                    }
                } catch (_: Throwable) {
                    promise.reject("ERR_GEOFENCE_STATE", "Geofence status is unavailable.", null)
                }
            }
        }

        AsyncFunction("validateEventContinuityAsync") { options: Map<String, Any?>, promise: Promise ->
            GeofenceOperations.main.post {
                try {
                    val app = context()
                    val manager = manager()
                    val service = service()
                    val scope = manager.appScopeKey?.takeIf { it.isNotBlank() }
                        ?: throw IllegalStateException("Geofence task scope is unavailable.")
                    // A missing owned consumer resolves to result "disarmed" instead of rejecting.
                    val consumer = ownConsumer(service, scope)
                        ?: return@post promise.resolve(mapOf("result" to "disarmed"))
                    if (!GeofenceAccess.grantsVoid(consumer, app)) {
                        val activeGeneration = consumer.state { it["activeGenerationUUID"] as? String }
                        if (activeGeneration != null) consumer.disableForAccessLoss(activeGeneration) { disabled ->
                            if (!disabled) return@disableForAccessLoss promise.reject("ERR_GEOFENCE_ACCESS_REVOCATION", "Geofence access revocation could not be confirmed.", null)
                            consumer.refreshFailed(activeGeneration) { refreshed ->
                                if (refreshed) promise.resolve(mapOf("result" to "disarmed")) else promise.reject("ERR_GEOFENCE_ACCESS_REVOCATION", "Geofence access revocation could not be confirmed.", null)
                            }
                        } else promise.resolve(mapOf("result" to "disarmed"))
                        return@post
                    }
                    // Missing or non-string options become empty strings. The stored epoch is
                    // truncated to Int, and the current clock is captured again so it can be
                    // compared against capturedClock.
                    promise.resolve(mapOf("result" to GeofenceLease.continuity(
                        questionGeneration = options["questionGeneration"] as? String ?: "",
                        hypothesisGeneration = options["hypothesisGeneration"] as? String ?: "",
                        geofenceGeneration = options["geofenceGeneration"] as? String ?: "",
                        capturedClock = options["capturedClock"] as? String ?: "",
                        activeGeneration = consumer.state { it["activeGenerationUUID"] as? String },
                        epoch = consumer.state { it["epoch"] as? Number }?.toInt(),
                        boot = consumer.state { it["bootIdentifier"] as? String },
                        currentClock = GeofenceLease.captureClock(app, scope),
                        validUntilEpochMs = consumer.state { (it["validUntilEpochMs"] as? Number)?.toLong() },
                        currentEpochMs = System.currentTimeMillis(),
                    )))
                } catch (_: Throwable) {
                    // Any throw, including a missing scope or a failed clock capture, resolves to
                    // clockUnverified instead of rejecting, unlike every other exported function.
                    promise.resolve(mapOf("result" to "clockUnverified"))
                }
            }
        }
    }
}
