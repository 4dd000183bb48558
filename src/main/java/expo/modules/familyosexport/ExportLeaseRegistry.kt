/*
 * Tracks at most one export download lease at a time, from reservation through a running transfer
 * to completion or deletion of its target file. A caller reserves an id while in the foreground
 * and focused, starts the lease, attaches a transport cancel hook, calls current() during the
 * copy, and finally calls finish(), which publishes one ExportFinish. All map and state changes
 * happen under one lock. cancel(), setForeground(false) and destroy() mark leases canceled, and a
 * running lease leaves file deletion and waiter callbacks to finish().
 */
package expo.modules.familyosexport

import java.io.File
import java.util.UUID

class ExportLeaseRegistry(
    private val fileFor: (String) -> File,
    private val deleteFile: (File) -> Boolean,
    private val exists: (File) -> Boolean = File::exists,
    private val createId: () -> String = { UUID.randomUUID().toString() },
) {
  class Lease(
      val id: String,
      val file: File,
  ) {
    /**
     * start() moves this from RESERVED to RUNNING, then finish() sets COMPLETED or
     * CLEANUP_REQUIRED; a lease whose file is deleted is removed from the map instead.
     */
    var state: ExportLeaseState = ExportLeaseState.RESERVED
    var cancelTransport: (() -> Unit)? = null
    /**
     * Callbacks queued by cancel() on a running lease; finish() invokes each one once with the
     * delete result.
     */
    val cleanupWaiters: MutableList<(Boolean) -> Unit> = mutableListOf()

    @Volatile
    var canceled: Boolean = false
  }

  private val lock = Any()
  private val leases = linkedMapOf<String, Lease>()
  // Every id ever reserved, so reserve() refuses a repeated id even after its lease was removed.
  private val issuedIds = linkedSetOf<String>()

  @Volatile
  private var foreground = false

  @Volatile
  private var destroyed = false

  fun reserve(focused: Boolean): String {
    synchronized(lock) {
      check(!destroyed && foreground && focused)
      // Any lease still in the map blocks a new reservation, including COMPLETED and
      // CLEANUP_REQUIRED ones.
      check(leases.isEmpty())
      val id = ExportPolicy.downloadId(createId())
      check(issuedIds.add(id))
      val file = fileFor(id)
      // Refuses a target path that already has a file on disk.
      check(!exists(file))
      leases[id] = Lease(id, file)
      return id
    }
  }

  fun start(id: String): Lease {
    synchronized(lock) {
      ExportPolicy.downloadId(id)
      val lease = leases[id] ?: throw ExportCanceledException()
      currentLocked(lease)
      check(lease.state == ExportLeaseState.RESERVED)
      lease.state = ExportLeaseState.RUNNING
      return lease
    }
  }

  // Caller must hold the lock.
  private fun currentLocked(lease: Lease) {
    // The identity check rejects a Lease object that is no longer the one stored under its id.
    if (destroyed || !foreground || lease.canceled || leases[lease.id] !== lease) {
      throw ExportCanceledException()
    }
  }

  fun current(lease: Lease) {
    synchronized(lock) {
      currentLocked(lease)
    }
  }

  fun attachTransport(lease: Lease, cancel: () -> Unit) {
    synchronized(lock) {
      currentLocked(lease)
      check(lease.state == ExportLeaseState.RUNNING)
      lease.cancelTransport = cancel
    }
  }

  fun cancel(id: String, afterCleanup: ((Boolean) -> Unit)? = null) {
    synchronized(lock) {
      ExportPolicy.downloadId(id)
      val lease = leases[id]
      if (lease == null) {
        // With no lease, this reports success only when no file exists for that id.
        afterCleanup?.invoke(!exists(fileFor(id)))
        return
      }
      lease.canceled = true
      // A throwing transport hook must not stop the cancel.
      try {
        lease.cancelTransport?.invoke()
      } catch (_: Exception) {}
      // A running download cleans up in finish(); waiters are notified there.
      if (lease.state == ExportLeaseState.RUNNING) {
        afterCleanup?.let { lease.cleanupWaiters.add(it) }
        return
      }
      // A lease that is not running has its file deleted now; if the delete fails, the lease stays
      // in the map and keeps blocking reserve().
      val cleaned = safelyDelete(lease.file)
      if (cleaned) leases.remove(id) else lease.state = ExportLeaseState.CLEANUP_REQUIRED
      afterCleanup?.invoke(cleaned)
    }
  }

  private fun safelyDelete(file: File): Boolean =
      try {
        deleteFile(file)
      } catch (_: Exception) {
        false
      }

  fun finish(lease: Lease, downloaded: Boolean, publish: (ExportFinish) -> Unit) {
    synchronized(lock) {
      check(leases[lease.id] === lease && lease.state == ExportLeaseState.RUNNING)
      lease.cancelTransport = null
      // A download that completed but raced with cancel, backgrounding or destroy is still treated
      // as canceled, and its file is deleted.
      val canceled = destroyed || !foreground || lease.canceled
      if (downloaded && !canceled) {
        lease.state = ExportLeaseState.COMPLETED
        publish(ExportFinish.COMPLETED)
        return
      }
      val cleaned = safelyDelete(lease.file)
      if (cleaned) leases.remove(lease.id) else lease.state = ExportLeaseState.CLEANUP_REQUIRED
      // Waiters are copied and cleared before they run, and their exceptions are swallowed so
      // publish() still runs.
      lease.cleanupWaiters.toList().also { lease.cleanupWaiters.clear() }.forEach {
        try {
          it(cleaned)
        } catch (_: Exception) {}
      }
      // A cleanup failure outranks cancellation: a canceled lease whose delete fails publishes
      // CLEANUP_FAILED.
      val status =
          when {
            !cleaned -> ExportFinish.CLEANUP_FAILED
            canceled -> ExportFinish.CANCELED
            else -> ExportFinish.REFUSED_OR_FAILED
          }
      publish(status)
    }
  }

  fun setForeground(value: Boolean) {
    synchronized(lock) {
      foreground = value
      // Ids are collected before cancel() can remove entries. The nested synchronized call on the
      // same lock is reentrant on the JVM.
      if (!value) leases.values.filter { it.state == ExportLeaseState.RESERVED || it.state == ExportLeaseState.RUNNING }.map(Lease::id).forEach { cancel(it) }
    }
  }

  fun destroy() {
    synchronized(lock) {
      destroyed = true
      foreground = false
      // Unlike backgrounding, this cancels every lease, so completed and cleanup-required files
      // are deleted too.
      leases.keys.toList().forEach { cancel(it) }
    }
  }

  fun cleanupInactive(files: List<File>): Int {
    synchronized(lock) {
      var removed = 0
      // Deletes matching export files that no lease owns; check throws on the first failed delete
      // and leaves the remaining files untouched.
      files.filter { it.name.matches(ExportPolicy.fileName) && leases.values.none { lease -> lease.file == it } }.forEach {
        check(safelyDelete(it))
        removed++
      }
      return removed
    }
  }
}
