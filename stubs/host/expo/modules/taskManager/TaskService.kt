/*
 * Stand-in for expo-task-manager's task service, internal module and package: a small working
 * task service. Tasks are kept per app scope with their options and stored in SharedPreferences;
 * a service that is created restores the stored tasks (a new consumer, then didRegister), as after
 * an app restart. A task execution is handed to the JavaScript side, which here is the executions
 * list that the start prints.
 */
package expo.modules.taskManager

import android.content.Context
import android.os.Bundle
import expo.modules.core.Package
import expo.modules.core.SingletonModule
import expo.modules.interfaces.taskManager.TaskConsumer
import expo.modules.interfaces.taskManager.TaskInterface
import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.interfaces.taskManager.TaskManagerUtilsInterface
import expo.modules.interfaces.taskManager.TaskServiceInterface
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class TaskService(context: Context) : SingletonModule, TaskServiceInterface {
  override val name = "TaskService"
  private val app: Context = context.applicationContext
  private val preferences = app.getSharedPreferences("expo.modules.taskManager.TaskService", Context.MODE_PRIVATE)
  private val tasks = linkedMapOf<String, LinkedHashMap<String, Task>>()
  private val utils = object : TaskManagerUtilsInterface {}

  /** The data of each task execution that JavaScript received, in order. */
  val executions = CopyOnWriteArrayList<Map<String, Any?>>()

  init {
    preferences.all.forEach { (scope, stored) ->
      val scopeTasks = JSONObject(stored as String)
      scopeTasks.keys().forEach { taskName ->
        val task = scopeTasks.getJSONObject(taskName)
        @Suppress("UNCHECKED_CAST")
        create(taskName, scope, Class.forName(task.getString("consumerClass")), plain(task.getJSONObject("options")) as Map<String, Any?>)
      }
    }
  }

  fun registerTask(taskName: String, appScopeKey: String, consumerClass: Class<*>, options: Map<String, Any?>) {
    val existing = tasks[appScopeKey]?.get(taskName)
    if (existing != null && existing.consumer.javaClass == consumerClass) {
      existing.options = options
      existing.consumer.setOptions(options)
    } else {
      if (existing != null) unregisterTask(taskName, appScopeKey, null)
      create(taskName, appScopeKey, consumerClass, options)
    }
    save(appScopeKey)
  }

  private fun create(taskName: String, appScopeKey: String, consumerClass: Class<*>, options: Map<String, Any?>) {
    val consumer = consumerClass.getConstructor(Context::class.java, TaskManagerUtilsInterface::class.java).newInstance(app, utils) as TaskConsumer
    val task = Task(taskName, appScopeKey, options, consumer)
    tasks.getOrPut(appScopeKey) { linkedMapOf() }[taskName] = task
    consumer.didRegister(task)
  }

  override fun unregisterTask(taskName: String, appScopeKey: String, consumerClass: Class<*>?) {
    val task = tasks[appScopeKey]?.get(taskName) ?: return
    if (consumerClass != null && task.consumer.javaClass != consumerClass) return
    tasks[appScopeKey]?.remove(taskName)
    task.consumer.didUnregister()
    save(appScopeKey)
  }

  override fun getTaskConsumers(appScopeKey: String): List<TaskConsumer> = tasks[appScopeKey]?.values?.map { it.consumer } ?: emptyList()

  override fun hasRegisteredTask(taskName: String, appScopeKey: String) = tasks[appScopeKey]?.containsKey(taskName) == true

  override fun taskHasConsumerOfClass(taskName: String, appScopeKey: String, consumerClass: Class<*>) =
    tasks[appScopeKey]?.get(taskName)?.consumer?.javaClass == consumerClass

  private fun save(appScopeKey: String) {
    val stored = JSONObject()
    tasks[appScopeKey]?.values?.forEach { stored.put(it.name, JSONObject().put("consumerClass", it.consumer.javaClass.name).put("options", JSONObject(it.options))) }
    preferences.edit().putString(appScopeKey, stored.toString()).commit()
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  private fun plain(bundle: Bundle): Map<String, Any?> =
    bundle.keySet().associateWith { key -> bundle.get(key).let { if (it is Bundle) plain(it) else it } }

  inner class Task(
    override val name: String,
    override val appScopeKey: String,
    override var options: Map<String, Any?>,
    val consumer: TaskConsumer,
  ) : TaskInterface {
    override fun execute(data: Bundle?, error: Error?) {
      // The error argument is dropped and only the data is recorded, whereas expo-task-manager
      // hands the JavaScript task both the data and the error.
      executions.add(data?.let(::plain) ?: emptyMap())
    }
  }

  companion object {
    @Volatile
    private var shared: TaskService? = null

    /** The application's one task service. */
    @Synchronized
    fun get(context: Context): TaskService =
      shared?.takeIf { it.app === context.applicationContext } ?: TaskService(context).also { shared = it }
  }
}

class TaskManagerInternalModule(context: Context) : TaskManagerInterface {
  private val service = TaskService.get(context)
  override val appScopeKey: String? = context.applicationContext.packageName

  override fun registerTask(taskName: String, consumerClass: Class<*>, options: Map<String, Any?>) =
    service.registerTask(taskName, appScopeKey!!, consumerClass, options)

  override fun unregisterTask(taskName: String, consumerClass: Class<*>?) = service.unregisterTask(taskName, appScopeKey!!, consumerClass)
}

class TaskManagerPackage : Package {
  override fun createInternalModules(context: Context) = listOf(TaskManagerInternalModule(context))
  override fun createSingletonModules(context: Context) = listOf(TaskService.get(context))
}
