/*
 * Deferred action that unregisters the fixed geofence task name for RaldeRenGeofenceConsumer; it
 * is run through GeofenceOperations.manual.
 */
package expo.modules.familyosgeofence

import expo.modules.interfaces.taskManager.TaskManagerInterface

internal class UnregisterTaskAction(
  private val taskManager: TaskManagerInterface,
) : () -> Unit {
  override fun invoke() = taskManager.unregisterTask(
    RaldeRenGeofenceConsumer.TASK_NAME,
    RaldeRenGeofenceConsumer::class.java,
  )
}
