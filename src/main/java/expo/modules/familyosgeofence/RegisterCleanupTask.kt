/*
 * Runs only while GeofenceOperations.current still holds for this scope and epoch, then asks the
 * module to invalidate the prior scope.
 */
package expo.modules.familyosgeofence

import expo.modules.interfaces.taskManager.TaskServiceInterface

internal class RegisterCleanupTask(
  private val scope: String,
  private val operationEpoch: Long,
  private val module: RaldeRenGeofenceModule,
  private val taskService: TaskServiceInterface,
) : Runnable {
  override fun run() {
    if (!GeofenceOperations.current(scope, operationEpoch)) return
    // runCatching discards any exception from the invalidation, so run itself does not throw.
    runCatching { module.invalidatePriorScope(taskService, scope) }
  }
}
