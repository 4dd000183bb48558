/*
 * Finishes removal after the owned scopes are cleared. A failed clear replies
 * ERR_GEOFENCE_REMOVAL. A successful clear unregisters the task if one is registered, publishes
 * off metadata with no lease and replies with an off state. done is called once on every path.
 */
package expo.modules.familyosgeofence

import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.interfaces.taskManager.TaskServiceInterface

internal class RemovedScopesCallback(
  private val reply: NativeReply,
  private val done: () -> Unit,
  private val taskService: TaskServiceInterface,
  private val scope: String,
  private val operationEpoch: Long,
  private val taskManager: TaskManagerInterface,
) : (Boolean) -> Unit {
  override fun invoke(success: Boolean) {
    if (!success) {
      reply.fail("ERR_GEOFENCE_REMOVAL", "Geofence removal could not be confirmed.")
      done()
      return
    }
    runCatching {
      if (taskService.hasRegisteredTask(RaldeRenGeofenceConsumer.TASK_NAME, scope)) {
        GeofenceOperations.manual(scope, UnregisterTaskAction(taskManager))
      }
      GeofenceOperations.publish(
        scope,
        operationEpoch,
        RaldeRenGeofenceConsumer.metadata("off", null),
      )
      reply.success(
        mapOf(
          "state" to "off",
          "registeredCount" to 0,
          "platformRemovalAcknowledged" to true,
          "taskUnregistered" to true,
        ),
      )
      done()
    }.onFailure {
      // This branch runs only after the native clear reported success, so the error names
      // incomplete task cleanup rather than failed removal.
      reply.fail(
        "ERR_GEOFENCE_UNREGISTER",
        "Native removal succeeded but task cleanup remains incomplete.",
      )
      done()
    }
  }
}
