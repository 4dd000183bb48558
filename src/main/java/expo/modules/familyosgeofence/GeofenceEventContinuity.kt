/*
 * Issues short-lived tokens for events and later checks that a token returned with event data
 * matches what was issued. issue stores a binding under a random UUID. valid looks the binding up
 * and requires the same scope, generation, identifier and event type, a live lease clock, a
 * current operation epoch and location access. Both entry points prune stale bindings first, which
 * keeps the shared map small.
 */
package expo.modules.familyosgeofence

import android.content.Context
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object GeofenceEventContinuity {
  private data class Binding(val scope: String, val epoch: Long, val generation: String, val clock: GeofenceClock, val identifier: String, val eventType: Int, val expiresElapsedMs: Long)
  private val pending = ConcurrentHashMap<String, Binding>()

  fun issue(scope: String, epoch: Long, lease: GeofenceLease, identifier: String, eventType: Int): String? {
    val now = SystemClock.elapsedRealtime(); prune(now)
    /**
     * At most 64 tokens are outstanding; beyond that issue returns null instead of evicting.
     */
    if (pending.size >= 64) return null
    /**
     * A token lasts at most 60 s and never past the lease deadline. For example, now 1000 with
     * deadline 30000 gives expires = min(30000, 61000) = 30000.
     */
    val expires = minOf(lease.nativeElapsedDeadlineMs, now + 60_000L)
    if (expires <= now) return null
    val token = UUID.randomUUID().toString()
    pending[token] = Binding(scope, epoch, lease.generationUUID, GeofenceClock(lease.nativeBootCount, lease.nativeCreatedElapsedMs, lease.nativeElapsedDeadlineMs), identifier, eventType, expires)
    return token
  }

  fun valid(context: Context, scope: String, input: Map<String, Any?>): Boolean {
    val keys = setOf("continuityToken", "generationUUID", "identifierUUID", "eventType")
    // The input must carry exactly these four keys; extra or missing keys fail.
    if (input.keys != keys) return false
    val token = input["continuityToken"] as? String ?: return false
    val generation = input["generationUUID"] as? String ?: return false
    val identifier = input["identifierUUID"] as? String ?: return false
    val eventType = input["eventType"] as? Number ?: return false
    // eventType is compared as a double, so an Int or a Double of 1 or 2 both pass.
    if (!GeofenceLease.validUUID(token) || !GeofenceLease.validUUID(generation) || !GeofenceLease.validUUID(identifier) || eventType.toDouble() !in listOf(1.0, 2.0)) return false
    val now = SystemClock.elapsedRealtime(); prune(now)
    val binding = pending[token] ?: return false
    // The lookup does not consume the token, so it keeps passing until it expires or is pruned.
    return binding.scope == scope && binding.generation == generation && binding.identifier == identifier && binding.eventType.toDouble() == eventType.toDouble() && now < binding.expiresElapsedMs && binding.clock.live(GeofenceLease.bootCount(context), now) && GeofenceOperations.current(scope, binding.epoch) && GeofenceAccess.permitted(context) && GeofenceAccess.servicesEnabled(context)
  }

  // Drops tokens that have expired or whose operation epoch is no longer current.
  private fun prune(now: Long) {
    pending.entries.removeIf { now >= it.value.expiresElapsedMs || !GeofenceOperations.current(it.value.scope, it.value.epoch) }
  }
}
