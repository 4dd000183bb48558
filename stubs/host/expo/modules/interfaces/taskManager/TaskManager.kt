/*
 * Stand-in for expo-task-manager's interfaces (expo-modules-core): the task manager a module
 * registers tasks through, the task service that keeps them, the consumers that serve them, and
 * the helper that finds the service from a broadcast receiver.
 */
package expo.modules.interfaces.taskManager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.taskManager.TaskService
import java.lang.ref.WeakReference

interface TaskManagerInterface {
  val appScopeKey: String?
  fun registerTask(taskName: String, consumerClass: Class<*>, options: Map<String, Any?>)
  fun unregisterTask(taskName: String, consumerClass: Class<*>?)
}

interface TaskServiceInterface {
  fun getTaskConsumers(appScopeKey: String): List<TaskConsumer>
  fun hasRegisteredTask(taskName: String, appScopeKey: String): Boolean
  fun taskHasConsumerOfClass(taskName: String, appScopeKey: String, consumerClass: Class<*>): Boolean
  fun unregisterTask(taskName: String, appScopeKey: String, consumerClass: Class<*>?)
}

interface TaskInterface {
  val name: String
  val appScopeKey: String
  val options: Map<String, Any?>
  fun execute(data: Bundle?, error: Error?)
}

interface TaskManagerUtilsInterface

abstract class TaskConsumer(context: Context, taskManagerUtils: TaskManagerUtilsInterface) {
  private val contextReference = WeakReference(context)
  val context: Context?
    get() = contextReference.get()

  abstract fun taskType(): String
  abstract fun didRegister(task: TaskInterface)
  abstract fun didUnregister()
  open fun setOptions(options: Map<String, Any?>) = Unit
  open fun didReceiveBroadcast(intent: Intent) = Unit
}

object TaskServiceProviderHelper {
  @JvmStatic
  fun getTaskServiceImpl(context: Context): TaskServiceInterface? = TaskService.get(context)
}
