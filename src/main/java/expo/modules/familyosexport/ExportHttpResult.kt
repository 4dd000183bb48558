/*
 * Either a downloaded byte count, or a refusal's HTTP status and problem code.
 */
package expo.modules.familyosexport

internal sealed class ExportHttpResult {
  class Downloaded(val byteLength: Long) : ExportHttpResult()
  class Refused(val status: Int, val problemCode: String) : ExportHttpResult()
}
