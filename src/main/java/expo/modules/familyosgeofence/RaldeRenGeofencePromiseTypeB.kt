/*
 * Singleton supplier that returns typeOf<Promise>() as a KType each time it is invoked.
 */
package expo.modules.familyosgeofence

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object RaldeRenGeofencePromiseTypeB : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
