/*
 * Stateless singleton whose invoke does nothing, usable wherever a () -> Unit cleanup callback is
 * required.
 */
package expo.modules.familyosgeofence

internal object RemoveReplyNoOp : () -> Unit {
  override fun invoke() = Unit
}
