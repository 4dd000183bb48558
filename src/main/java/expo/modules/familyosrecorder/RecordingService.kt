/*
 * The foreground service that keeps a microphone capture running: it shows its notification,
 * starts RecordingEngine's capture for the record named in its extras, stops itself when that
 * capture ends, and pauses the engine when it is destroyed.
 */
package expo.modules.familyosrecorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.ralderen.app.R

class RecordingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val manager = getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.recording)
      .setContentTitle(getString(R.string.recording_title)).setOngoing(true).build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    else startForeground(NOTIFICATION_ID, notification)
    try {
      RecordingEngine.capture(this, intent!!.getStringExtra("localId")!!, intent.getStringExtra("householdId")!!, intent.getStringExtra("memberId")!!) { stopSelf(startId) }
    } catch (_: Exception) {
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    RecordingEngine.pause()
    super.onDestroy()
  }

  private companion object {
    const val CHANNEL = "recording"
    const val NOTIFICATION_ID = 1
  }
}
