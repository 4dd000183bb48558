/*
 * Deferred action that registers the fixed geofence task name with RaldeRenGeofenceConsumer as its
 * consumer and the lease's options; ClearedRegisterScopes passes it to GeofenceOperations.manual.
 */
package expo.modules.familyosgeofence

import expo.modules.interfaces.taskManager.TaskManagerInterface

internal class RegisterTaskAction(
  private val taskManager: TaskManagerInterface,
  private val fresh: GeofenceLease,
) : () -> Unit {
  override fun invoke() = taskManager.registerTask(
    RaldeRenGeofenceConsumer.TASK_NAME,
    RaldeRenGeofenceConsumer::class.java,
    fresh.options(),
  )
}
