/*
 * Keeps per-scope epoch counters, per-scope metadata snapshots, a marker for the scope running a
 * manual action, and a serial task queue on the main looper. Callers reserve an epoch, act only
 * while current() holds, and publish only if it is still current. Each queued task holds the queue
 * until it calls its advance callback.
 */
package expo.modules.familyosgeofence

import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object GeofenceOperations {
  val main = Handler(Looper.getMainLooper())
  private val epochs = ConcurrentHashMap<String, AtomicLong>()
  private val queue = ArrayDeque<((() -> Unit) -> Unit)>()
  private var busy = false
  private val metadata = ConcurrentHashMap<String, Map<String, Any?>>()
  private var manualScope: String? = null

  fun reserve(scope: String): Long = epochs.computeIfAbsent(scope) { AtomicLong() }.incrementAndGet()
  fun current(scope: String, epoch: Long): Boolean = epochs[scope]?.get() == epoch

  fun invalidateIfCurrent(scope: String, epoch: Long): Long? {
    val value = epochs[scope] ?: return null
    // This bumps the counter only when the epoch is still the latest, so a stale holder cannot
    // cancel a newer reservation.
    return if (value.compareAndSet(epoch, epoch + 1L)) epoch + 1L else null
  }

  fun isManual(scope: String): Boolean = manualScope == scope

  fun <T> manual(scope: String, action: () -> T): T {
    // manualScope is a plain var, so it may only be written on the main thread. The finally
    // restores the outer scope for nested calls.
    check(Looper.myLooper() == Looper.getMainLooper())
    val previous = manualScope
    manualScope = scope
    return try {
      action()
    } finally {
      manualScope = previous
    }
  }

  fun publish(scope: String, epoch: Long, snapshot: Map<String, Any?>) {
    if (current(scope, epoch)) metadata[scope] = snapshot
  }

  fun snapshot(scope: String): Map<String, Any?>? = metadata[scope]

  fun enqueue(action: (() -> Unit) -> Unit) {
    main.post {
      queue.addLast(action)
      drain()
    }
  }

  private fun drain() {
    if (busy || queue.isEmpty()) return
    busy = true
    val task = queue.removeFirst()
    var completed = false
    val advance = {
      if (!completed) {
        completed = true
        busy = false
        // Posting avoids recursion when a task calls advance synchronously. The completed flag
        // turns repeat calls into no-ops.
        main.post { drain() }
      }
    }

    try {
      task(advance)
    } catch (_: Throwable) {
      // A task that throws still releases the queue.
      advance()
    }
  }
}
