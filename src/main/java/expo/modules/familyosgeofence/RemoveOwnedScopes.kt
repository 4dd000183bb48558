/*
 * First step of removal, invoked with a done callback. It fails a stale epoch or a task held by
 * another consumer class; otherwise it clears the owned scopes and finishes in
 * RemovedScopesCallback. A thrown exception only fails the reply and publishes no metadata.
 */
package expo.modules.familyosgeofence

import android.content.Context
import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.interfaces.taskManager.TaskServiceInterface

internal class RemoveOwnedScopes(
  private val scope: String,
  private val operationEpoch: Long,
  private val reply: NativeReply,
  private val taskService: TaskServiceInterface,
  private val module: RaldeRenGeofenceModule,
  private val app: Context,
  private val taskManager: TaskManagerInterface,
) : (() -> Unit) -> Unit {
  override fun invoke(done: () -> Unit) {
    runCatching {
      if (!GeofenceOperations.current(scope, operationEpoch)) {
        reply.fail("ERR_GEOFENCE_SUPERSEDED", "Geofence removal was superseded.")
        done()
        // This return leaves invoke itself because runCatching is inline, so onFailure does not
        // run.
        return
      }
      // The same ownership rule as registration: a foreign consumer on the task name blocks
      // removal.
      if (taskService.hasRegisteredTask(RaldeRenGeofenceConsumer.TASK_NAME, scope) &&
        !taskService.taskHasConsumerOfClass(
          RaldeRenGeofenceConsumer.TASK_NAME,
          scope,
          RaldeRenGeofenceConsumer::class.java,
        )
      ) {
        reply.fail(
          "ERR_GEOFENCE_TASK_CONFLICT",
          "The owned geofence task cannot be removed.",
        )
        done()
        return
      }
      module.clearOwnedScopes(
        app,
        taskService,
        scope,
        RemovedScopesCallback(
          reply,
          done,
          taskService,
          scope,
          operationEpoch,
          taskManager,
        ),
      )
    }.onFailure {
      reply.fail("ERR_GEOFENCE_REMOVAL", "Geofence removal could not be confirmed.")
      done()
    }
  }
}
