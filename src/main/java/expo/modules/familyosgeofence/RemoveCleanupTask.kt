/*
 * Removal-side cleanup Runnable: when current still reports this epoch for the scope, it asks the
 * module to invalidate the prior scope.
 */
package expo.modules.familyosgeofence

import expo.modules.interfaces.taskManager.TaskServiceInterface

internal class RemoveCleanupTask(
  private val scope: String,
  private val operationEpoch: Long,
  private val module: RaldeRenGeofenceModule,
  private val taskService: TaskServiceInterface,
) : Runnable {
  override fun run() {
    if (!GeofenceOperations.current(scope, operationEpoch)) return
    // Exceptions from the invalidation are discarded.
    runCatching { module.invalidatePriorScope(taskService, scope) }
  }
}
