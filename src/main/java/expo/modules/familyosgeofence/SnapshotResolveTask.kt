/*
 * Resolves the promise with geofence metadata. It prefers the owned consumer's snapshot, then
 * GeofenceOperations.snapshot for the scope, then unavailable metadata.
 */
package expo.modules.familyosgeofence

import expo.modules.kotlin.Promise

internal class SnapshotResolveTask(
  private val module: RaldeRenGeofenceModule,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      val taskManager = module.manager()
      val taskService = module.service()
      // A null or blank appScopeKey throws here, so the catch block answers.
      val scope = taskManager.appScopeKey?.takeIf { it.isNotBlank() }
        ?: error("Geofence task scope is unavailable.")
      val metadata = module.ownConsumer(taskService, scope)?.metadataSnapshot()
        ?: GeofenceOperations.snapshot(scope)
        ?: RaldeRenGeofenceConsumer.metadata("unavailable", null)
      promise.resolve(metadata)
    } catch (_: Throwable) {
      promise.resolve(RaldeRenGeofenceConsumer.metadata("unavailable", null))
    }
  }
}
