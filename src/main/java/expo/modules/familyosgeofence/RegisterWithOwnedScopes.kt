/*
 * First step of registration, invoked with a done callback. It rejects a stale epoch, a registered
 * task whose consumer is not RaldeRenGeofenceConsumer, and a lease that reuses the owned
 * consumer's generationUUID. Otherwise it clears the owned scopes and continues in
 * ClearedRegisterScopes. Every path, including a thrown exception, replies once and calls done.
 */
package expo.modules.familyosgeofence

import android.content.Context
import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.interfaces.taskManager.TaskServiceInterface

internal class RegisterWithOwnedScopes(
  private val scope: String,
  private val operationEpoch: Long,
  private val reply: NativeReply,
  private val taskService: TaskServiceInterface,
  private val module: RaldeRenGeofenceModule,
  private val fresh: GeofenceLease,
  private val app: Context,
  private val taskManager: TaskManagerInterface,
) : (() -> Unit) -> Unit {
  override fun invoke(done: () -> Unit) {
    runCatching {
      if (!GeofenceOperations.current(scope, operationEpoch)) {
        reply.fail("ERR_GEOFENCE_SUPERSEDED", "Geofence registration was superseded.")
        done()
        // Because runCatching is inline, this return leaves invoke itself, and onFailure is not
        // reached.
        return
      }
      // A task under this name that is held by another consumer class is refused, not overwritten.
      if (taskService.hasRegisteredTask(RaldeRenGeofenceConsumer.TASK_NAME, scope) &&
        !taskService.taskHasConsumerOfClass(
          RaldeRenGeofenceConsumer.TASK_NAME,
          scope,
          RaldeRenGeofenceConsumer::class.java,
        )
      ) {
        reply.fail(
          "ERR_GEOFENCE_TASK_CONFLICT",
          "The owned geofence task cannot be replaced.",
        )
        done()
        return
      }
      val existingGeneration = module.ownConsumer(taskService, scope)
        ?.lease
        ?.generationUUID
      // Example: if the owned lease has generation X, a request reusing X fails here, while a new
      // generation Y proceeds.
      if (existingGeneration == fresh.generationUUID) {
        reply.fail(
          "ERR_GEOFENCE_GENERATION_REUSED",
          "Use a fresh geofence generation for registration.",
        )
        done()
        return
      }
      module.clearOwnedScopes(
        app,
        taskService,
        scope,
        ClearedRegisterScopes(
          scope,
          operationEpoch,
          fresh,
          reply,
          done,
          app,
          module,
          taskService,
          taskManager,
        ),
      )
    }.onFailure {
      // Any exception, including one from clearOwnedScopes, publishes cleanup-needed for the fresh
      // lease before the failure reply.
      GeofenceOperations.publish(scope, operationEpoch, RaldeRenGeofenceConsumer.metadata("cleanup-needed", fresh))
      reply.fail("ERR_GEOFENCE_REGISTRATION", "Geofence registration could not be confirmed.")
      done()
    }
  }
}
