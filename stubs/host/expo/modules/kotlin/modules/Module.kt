/*
 * Stand-in for expo-modules-core's Module and its definition DSL (Name, AsyncFunction, OnCreate,
 * OnDestroy, OnActivityEntersForeground, OnActivityEntersBackground). An async function gets the
 * JavaScript arguments converted to the types it declares (a number to Int where it takes an
 * Int); one that takes a Promise settles it itself, any other resolves with its return value, and
 * a throw rejects with the exception's message.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, AsyncFunctionComponent>, val events: Map<String, () -> Unit>)

class AsyncFunctionComponent(private val types: List<KType>, private val body: (List<Any?>) -> Any?) {
  fun call(args: List<Any?>, promise: Promise) {
    try {
      val input = args.iterator()
      val values = types.map { type ->
        if (type.classifier == Promise::class) promise else convert(if (input.hasNext()) input.next() else null, type)
      }
      require(!input.hasNext()) { "Too many arguments" }
      val result = body(values)
      if (types.none { it.classifier == Promise::class }) promise.resolve(result.takeUnless { it == Unit })
    } catch (error: Throwable) {
      promise.reject("ERR_UNEXPECTED", error.message, error)
    }
  }

  private fun convert(value: Any?, type: KType): Any? = when {
    value == null -> if (type.isMarkedNullable) null else throw IllegalArgumentException("Argument cannot be null")
    type.classifier == Int::class -> (value as Number).toInt()
    type.classifier == Long::class -> (value as Number).toLong()
    // Only Int, Long and Double get a numeric conversion and any other type must already match, so
    // a Float parameter given a JavaScript number rejects and lists get no element conversion,
    // unlike Expo, which converts these.
    type.classifier == Double::class -> (value as Number).toDouble()
    else -> (type.classifier as KClass<*>).javaObjectType.cast(value)
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = linkedMapOf<String, AsyncFunctionComponent>()
  private val events = linkedMapOf<String, () -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) = events.set("OnCreate", body)
  fun OnDestroy(body: () -> Unit) = events.set("OnDestroy", body)
  fun OnActivityEntersForeground(body: () -> Unit) = events.set("OnActivityEntersForeground", body)
  fun OnActivityEntersBackground(body: () -> Unit) = events.set("OnActivityEntersBackground", body)

  fun add(name: String, types: List<KType>, body: (List<Any?>) -> Any?) = functions.set(name, AsyncFunctionComponent(types, body))

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = add(name, emptyList()) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }

  fun build() = ModuleDefinitionData(name, functions, events)
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData = ModuleDefinitionBuilder().apply(block).build()
