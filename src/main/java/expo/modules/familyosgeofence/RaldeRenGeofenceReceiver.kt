package expo.modules.familyosgeofence

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import expo.modules.interfaces.taskManager.TaskServiceProviderHelper

class RaldeRenGeofenceReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION) return
    val uri = intent.data ?: return
    if (uri.scheme != "family-os-context" || uri.authority != "geofence") return
    val scope = uri.getQueryParameter("scope") ?: return
    // Empty or oversized scopes are dropped before they reach the task service.
    if (scope.isBlank() || scope.length > 4096) return
    try {
      val service = TaskServiceProviderHelper.getTaskServiceImpl(context.applicationContext) ?: return
      // Only the first consumer that claims the scope gets the intent. Any failure during lookup
      // or delivery is swallowed, so the receiver never throws.
      service.getTaskConsumers(scope)
        .filterIsInstance<RaldeRenGeofenceConsumer>()
        .firstOrNull { it.owns(scope) }
        ?.didReceiveBroadcast(intent)
    } catch (_: Throwable) {}
  }

  companion object {
    const val ACTION = "expo.modules.familyosgeofence.CONTEXT_EVENT"
    internal fun pendingIntent(context: Context, scope: String): PendingIntent {
      val uri = Uri.Builder().scheme("family-os-context").authority("geofence")
        .appendQueryParameter("scope", scope).build()
      val intent = Intent(context, RaldeRenGeofenceReceiver::class.java)
        .setAction(ACTION).setData(uri)
      // Every scope uses the same request code, so only the data URI keeps the PendingIntents of
      // different scopes apart. FLAG_UPDATE_CURRENT updates the extras of an existing match.
      return PendingIntent.getBroadcast(
        context,
        4319,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      )
    }
  }
}
