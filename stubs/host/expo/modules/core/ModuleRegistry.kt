/*
 * Stand-in for expo-modules-core's legacy module registry: the internal modules (looked up by the
 * interface they export) and singleton modules (by name) that the legacy packages create.
 */
package expo.modules.core

import android.content.Context

interface Package {
  fun createInternalModules(context: Context): List<Any> = emptyList()
  fun createSingletonModules(context: Context): List<SingletonModule> = emptyList()
}

interface SingletonModule {
  val name: String
}

class ModuleRegistry(context: Context, packages: List<Package>) {
  private val internalModules = packages.flatMap { it.createInternalModules(context) }
  private val singletonModules = packages.flatMap { it.createSingletonModules(context) }

  fun <T> getModule(type: Class<T>): T? = internalModules.firstOrNull(type::isInstance)?.let(type::cast)

  fun <T> getSingletonModule(name: String, type: Class<T>): T? = singletonModules.firstOrNull { it.name == name }?.let(type::cast)
}
