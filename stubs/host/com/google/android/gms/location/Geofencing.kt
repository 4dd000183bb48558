/*
 * Stand-in for Play services location's geofencing (Geofence, GeofencingRequest, GeofencingEvent,
 * GeofencingClient, LocationServices). On a device the Play services app does the geofencing;
 * here one device-wide store keeps the added geofences by request id with their PendingIntent,
 * circle and expiry, removes them by PendingIntent or ids, and, when the device moves (moveTo),
 * sends each affected PendingIntent with a fill-in intent that GeofencingEvent.fromIntent reads as
 * an enter or exit with the triggering geofences.
 */
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.SystemClock
import com.google.android.gms.tasks.Task

class Geofence(
  val requestId: String,
  val latitude: Double = 0.0,
  val longitude: Double = 0.0,
  val radius: Float = 0f,
  val expirationDurationMs: Long = NEVER_EXPIRE,
  val transitionTypes: Int = 0,
) {
  class Builder {
    private var requestId = ""
    private var latitude = 0.0
    private var longitude = 0.0
    private var radius = 0f
    private var expirationDurationMs = NEVER_EXPIRE
    private var transitionTypes = 0

    fun setRequestId(value: String) = apply { requestId = value }
    fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
      this.latitude = latitude
      this.longitude = longitude
      this.radius = radius
    }
    fun setExpirationDuration(value: Long) = apply { expirationDurationMs = value }
    fun setTransitionTypes(value: Int) = apply { transitionTypes = value }
    /**
     * A missing request id, region or transition types passes through here, while Play services'
     * build throws IllegalArgumentException for each.
     */
    fun build() = Geofence(requestId, latitude, longitude, radius, expirationDurationMs, transitionTypes)
  }

  companion object {
    const val GEOFENCE_TRANSITION_ENTER = 1
    const val GEOFENCE_TRANSITION_EXIT = 2
    const val NEVER_EXPIRE = -1L
  }
}

class GeofencingRequest(val geofences: List<Geofence>, val initialTrigger: Int) {
  class Builder {
    private val geofences = mutableListOf<Geofence>()
    private var initialTrigger = 0

    /**
     * The initial trigger is kept but never acted on, so a geofence added while the device is
     * already inside sends no enter; Play services sends one when the trigger includes
     * INITIAL_TRIGGER_ENTER.
     */
    fun setInitialTrigger(value: Int) = apply { initialTrigger = value }
    fun addGeofences(values: List<Geofence>) = apply { geofences += values }
    /**
     * An empty geofence list is accepted here, while Play services' build throws
     * IllegalArgumentException when no geofence was added.
     */
    fun build() = GeofencingRequest(geofences.toList(), initialTrigger)
  }
}

class GeofencingEvent(val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?) {
  /** The stand-in reports no geofencing errors. */
  fun hasError() = false

  companion object {
    internal const val EXTRA_TRANSITION = "com.google.android.gms.location.stand-in.TRANSITION"
    internal const val EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand-in.REQUEST_IDS"

    @JvmStatic
    fun fromIntent(intent: Intent): GeofencingEvent? {
      if (!intent.hasExtra(EXTRA_TRANSITION)) return null
      val ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS).orEmpty()
      return GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), ids.map { Geofence(it) })
    }
  }
}

class GeofencingClient internal constructor(private val context: Context) {
  fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
    val granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // No cap on active geofences here; Play services fails an add that would pass 100 per app.
    if (granted) request.geofences.forEach { LocationServices.add(it, pendingIntent) }
    return Task(granted)
  }

  fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
    LocationServices.remove { it.pendingIntent == pendingIntent }
    return Task(true)
  }

  fun removeGeofences(requestIds: List<String>): Task<Void> {
    LocationServices.remove { it.geofence.requestId in requestIds }
    return Task(true)
  }
}

object LocationServices {
  internal class Entry(val geofence: Geofence, val pendingIntent: PendingIntent, val expiresElapsedMs: Long, var inside: Boolean)

  private val entries = linkedMapOf<String, Entry>()
  private var device: Context? = null
  private var location: Location? = null

  @JvmStatic
  @Synchronized
  fun getGeofencingClient(context: Context): GeofencingClient {
    // A new application process starts with a device store of its own.
    if (device !== context.applicationContext) {
      device = context.applicationContext
      entries.clear()
      location = null
    }
    return GeofencingClient(context.applicationContext)
  }

  @Synchronized
  internal fun add(geofence: Geofence, pendingIntent: PendingIntent) {
    val expires = if (geofence.expirationDurationMs < 0) Long.MAX_VALUE else SystemClock.elapsedRealtime() + geofence.expirationDurationMs
    entries[geofence.requestId] = Entry(geofence, pendingIntent, expires, location?.let { inside(geofence, it) } == true)
  }

  @Synchronized
  internal fun remove(match: (Entry) -> Boolean) {
    entries.values.removeAll(match)
  }

  private fun inside(geofence: Geofence, at: Location) =
    Location("geofence").apply { latitude = geofence.latitude; longitude = geofence.longitude }.distanceTo(at) <= geofence.radius

  /** The device moves: each geofence whose side changes sends its enter or exit, expired ones go. */
  @Synchronized
  fun moveTo(latitude: Double, longitude: Double) {
    val at = Location("device").apply { this.latitude = latitude; this.longitude = longitude }
    location = at
    val now = SystemClock.elapsedRealtime()
    entries.values.removeAll { now >= it.expiresElapsedMs }
    val triggered = linkedMapOf<Pair<PendingIntent, Int>, ArrayList<String>>()
    entries.values.forEach { entry ->
      val nowInside = inside(entry.geofence, at)
      if (nowInside == entry.inside) return@forEach
      entry.inside = nowInside
      val transition = if (nowInside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
      if (entry.geofence.transitionTypes and transition != 0) triggered.getOrPut(entry.pendingIntent to transition) { arrayListOf() } += entry.geofence.requestId
    }
    triggered.forEach { (target, ids) ->
      val fillIn = Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, target.second).putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids)
      runCatching { target.first.send(device, 0, fillIn) }
    }
  }
}
