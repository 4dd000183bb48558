/*
 * Describes a lease region and converts it to an options map with a fixed radius of 150.
 */
package expo.modules.familyosgeofence

data class LeaseRegion(
  val identifierUUID: String,
  val latitude: Double,
  val longitude: Double,
) {
  fun options(): Map<String, Any> = mapOf(
    "identifierUUID" to identifierUUID,
    "latitude" to latitude,
    "longitude" to longitude,
    "radius" to 150,
  )
}
