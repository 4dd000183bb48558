/*
 * Exposes an Expo native module that arms, disarms, inspects and validates a geofence task
 * registered through the Expo task manager. Start and stop read the app scope key, reserve a
 * generation for that scope, publish interim metadata, and then queue the real register or
 * unregister work through GeofenceOperations.enqueue, so these operations run one at a time.
 * Before the current scope is touched, any consumer still owned under a different scope is
 * removed. A reply succeeds only if a fresh consumer lookup confirms that a consumer is present
 * after start, or absent after stop. Status and continuity queries run on GeofenceOperations.main
 * through SnapshotResolveTask and ValidityCheckTask.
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
    internal fun context(): Context =
        appContext.reactContext?.applicationContext ?: throw IllegalStateException("Geofence native context is unavailable.")

    /**
     * Any exception from the registry lookup becomes null, so a failed lookup and an absent module
     * both end in the same IllegalStateException.
     */
    internal fun manager(): TaskManagerInterface =
        try {
            appContext.legacyModuleRegistry.getModule(TaskManagerInterface::class.java)
        } catch (_: Exception) {
            null
        } ?: throw IllegalStateException("Geofence task service is unavailable.")

    internal fun service(): TaskServiceInterface =
        appContext.legacyModuleRegistry.getSingletonModule("TaskService", TaskServiceInterface::class.java)
            ?: throw IllegalStateException("Geofence task service is unavailable.")

    /**
     * Returns null when no RaldeRenGeofenceConsumer listed under the scope reports owns(scope).
     * Start treats a non-null result as proof of registration, and stop treats a null result as
     * proof of removal.
     */
    internal fun ownConsumer(service: TaskServiceInterface, scope: String): RaldeRenGeofenceConsumer? =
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
            .mapNotNull { it.trustedOwnedScope() }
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
            val unregistered = try {
                GeofenceOperations.manual(priorScope) {
                    service.unregisterTask(
                        RaldeRenGeofenceConsumer.TASK_NAME,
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
            complete(unregistered)
        }
    }

    /**
     * Removes the prior scope first and then the current scope's own registration. If the first
     * step fails, the second is skipped and complete(false) is reported.
     */
    internal fun clearOwnedScopes(app: Context, service: TaskServiceInterface, scope: String, complete: (Boolean) -> Unit) {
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
                val reply = NativeReply(promise, RegisterReplyCleanup(scope, generation, lease))
                GeofenceOperations.main.post(RegisterCleanupTask(scope, generation, this@RaldeRenGeofenceModule, service))
                GeofenceOperations.enqueue(RegisterWithOwnedScopes(scope, generation, reply, service, this@RaldeRenGeofenceModule, lease, app, manager))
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
                val reply = NativeReply(promise, RemoveReplyNoOp)
                GeofenceOperations.main.post(RemoveCleanupTask(scope, generation, this@RaldeRenGeofenceModule, service))
                GeofenceOperations.enqueue(RemoveOwnedScopes(scope, generation, reply, service, this@RaldeRenGeofenceModule, app, manager))
            } catch (_: Throwable) {
                promise.reject("ERR_GEOFENCE_REMOVAL", "Geofence removal could not be confirmed.", null)
            }
        }

        AsyncFunction("getRegistrationAsync") { promise: Promise ->
            GeofenceOperations.main.post(SnapshotResolveTask(this@RaldeRenGeofenceModule, promise))
        }

        AsyncFunction("validateEventContinuityAsync") { options: Map<String, Any?>, promise: Promise ->
            GeofenceOperations.main.post(ValidityCheckTask(this@RaldeRenGeofenceModule, options, promise))
        }
    }
}
