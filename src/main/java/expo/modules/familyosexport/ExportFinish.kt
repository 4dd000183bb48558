/*
 * Lists the four distinct outcomes an export can finish with.
 */
package expo.modules.familyosexport

enum class ExportFinish {
  COMPLETED,
  REFUSED_OR_FAILED,
  CANCELED,
  CLEANUP_FAILED,
}
