/*
 * Singleton supplier that returns the KType of the expo Promise, built with typeOf on each call.
 */
package expo.modules.familyosgeofence

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object RaldeRenGeofencePromiseType : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
