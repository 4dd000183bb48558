/*
 * Completion callback for installing a lease on the owned consumer: on success it replies with the
 * lease's generation, region count and expiry, otherwise with a registration error.
 */
package expo.modules.familyosgeofence

internal class InstallReplyCallback(
  private val reply: NativeReply,
  private val fresh: GeofenceLease,
  private val done: () -> Unit,
) : (Boolean, String) -> Unit {
  override fun invoke(success: Boolean, reason: String) {
    if (success) {
      reply.success(
        mapOf(
          "state" to "registered",
          "generationUUID" to fresh.generationUUID,
          "registeredCount" to fresh.regions.size,
          "validUntilEpochMs" to fresh.validUntilEpochMs.toDouble(),
          "platformRegistrationAcknowledged" to true,
        ),
      )
    } else {
      reply.fail(
        "ERR_GEOFENCE_REGISTRATION",
        "Geofence registration could not be confirmed.",
      )
    }
    // done runs after either reply, so each invocation calls it exactly once whatever the outcome.
    done()
  }
}
