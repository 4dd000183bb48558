/*
 * An internal, message-less IllegalStateException subtype that callers can tell apart by type.
 */
package expo.modules.familyosexport

internal class ExportCanceledException : IllegalStateException()
