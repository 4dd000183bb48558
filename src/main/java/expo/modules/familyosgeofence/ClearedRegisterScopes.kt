/*
 * Continues registration after the module has tried to clear the previously owned scopes. A failed
 * clear publishes cleanup-needed metadata for the fresh lease and fails the reply. A stale epoch
 * or a lease that is no longer live fails as superseded. Otherwise it registers the task through
 * GeofenceOperations.manual and installs the lease on the owned consumer, passing reply and done
 * to InstallReplyCallback.
 */
package expo.modules.familyosgeofence

import android.content.Context
import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.interfaces.taskManager.TaskServiceInterface

internal class ClearedRegisterScopes(
  private val scope: String,
  private val operationEpoch: Long,
  private val fresh: GeofenceLease,
  private val reply: NativeReply,
  private val done: () -> Unit,
  private val app: Context,
  private val module: RaldeRenGeofenceModule,
  private val taskService: TaskServiceInterface,
  private val taskManager: TaskManagerInterface,
) : (Boolean) -> Unit {
  override fun invoke(success: Boolean) {
    if (!success) {
      GeofenceOperations.publish(scope, operationEpoch, RaldeRenGeofenceConsumer.metadata("cleanup-needed", fresh))
      reply.fail("ERR_GEOFENCE_REMOVAL", "Previous geofence removal could not be confirmed.")
      done()
      return
    }
    // Checked again after the clear, because the epoch or the lease's liveness may have changed
    // while the clear ran.
    if (!GeofenceOperations.current(scope, operationEpoch) || !fresh.live(app)) {
      reply.fail(
        "ERR_GEOFENCE_SUPERSEDED",
        "Geofence registration was superseded or expired.",
      )
      done()
      return
    }
    runCatching {
      // If ownConsumer returns null, error throws, and onFailure publishes cleanup-needed and
      // fails the reply.
      GeofenceOperations.manual(scope, RegisterTaskAction(taskManager, fresh))
      (
        module.ownConsumer(taskService, scope)
          ?: error("Owned geofence consumer is unavailable.")
        ).install(fresh, operationEpoch, InstallReplyCallback(reply, fresh, done))
    }.onFailure {
      GeofenceOperations.publish(scope, operationEpoch, RaldeRenGeofenceConsumer.metadata("cleanup-needed", fresh))
      reply.fail("ERR_GEOFENCE_REGISTRATION", "Geofence registration could not be confirmed.")
      done()
    }
  }
}
