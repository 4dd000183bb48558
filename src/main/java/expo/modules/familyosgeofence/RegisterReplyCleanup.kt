/*
 * Invalidates the operation if it is still current; when an epoch comes back, publishes
 * cleanup-needed metadata for the lease under that epoch.
 */
package expo.modules.familyosgeofence

internal class RegisterReplyCleanup(
  private val scope: String,
  private val operationEpoch: Long,
  private val fresh: GeofenceLease,
) : () -> Unit {
  override fun invoke() {
    GeofenceOperations.invalidateIfCurrent(scope, operationEpoch)?.let {
      GeofenceOperations.publish(scope, it, RaldeRenGeofenceConsumer.metadata("cleanup-needed", fresh))
    }
  }
}
