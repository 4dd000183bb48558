/*
 * Lifecycle states of an export lease, from reservation to completion or pending cleanup.
 */
package expo.modules.familyosexport

enum class ExportLeaseState {
  RESERVED,
  RUNNING,
  COMPLETED,
  CLEANUP_REQUIRED,
}
