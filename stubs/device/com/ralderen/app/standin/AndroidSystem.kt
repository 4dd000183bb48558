/*
 * Plays the Android system's and the device's part that Robolectric leaves out, for the start
 * and the tests: it boots the device (boot count, Keystore, microphone), launches the app's
 * launcher activity from the manifest, brings it to the foreground or background, grants
 * permissions, moves the device, lets time pass on the device clock while the main looper runs,
 * creates the services the app starts and destroys those it stops, and carries JavaScript calls
 * to the modules, waiting until each promise settles.
 */
package com.ralderen.app.standin

import android.app.Activity
import android.app.Application
import android.app.Service
import android.os.Looper
import android.provider.Settings
import com.facebook.react.ReactApplication
import com.google.android.gms.location.LocationServices
import expo.modules.kotlin.Promise
import expo.modules.taskManager.TaskService
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

class AndroidSystem private constructor(val activity: ActivityController<out Activity>) {
  val application: Application = RuntimeEnvironment.getApplication()
  val host = (application as ReactApplication).reactHost
  private val services = linkedMapOf<String, ServiceController<out Service>>()

  class Answer : Promise {
    @Volatile
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      if (settled) return
      this.value = value
      settled = true
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      if (settled) return
      this.code = code
      this.message = message
      settled = true
    }
  }

  /** A JavaScript call, such as call("RaldeRenRecorder", "list", h, m, a); returns once it settles. */
  fun call(module: String, function: String, vararg args: Any?): Answer {
    val answer = Answer()
    host.call(module, function, args.toList(), answer)
    runUntil { answer.settled }
    return answer
  }

  fun foreground() = apply { activity.restart().resume().visible().windowFocusChanged(true) }

  fun background() = apply { activity.windowFocusChanged(false).pause().stop() }

  fun grant(vararg permissions: String) = apply { shadowOf(application).grantPermissions(*permissions) }

  fun moveTo(latitude: Double, longitude: Double) = apply {
    LocationServices.moveTo(latitude, longitude)
    runUntil { true }
  }

  /** The task executions that JavaScript received since the last look. */
  fun events(): List<Map<String, Any?>> = TaskService.get(application).executions.let { received -> received.toList().also { received.clear() } }

  fun sleep(milliseconds: Long) {
    val end = System.nanoTime() + milliseconds * 1_000_000
    runUntil { System.nanoTime() >= end }
  }

  /** Runs the main looper, with the device clock following real time, until done holds (a minute at most). */
  fun runUntil(done: () -> Boolean) {
    var last = System.nanoTime()
    val end = last + 60_000_000_000L
    while (true) {
      check(last < end) { "Timed out" }
      serveServices()
      val now = System.nanoTime()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
      last = now
      serveServices()
      if (done()) return
      Thread.sleep(2)
    }
  }

  private fun serveServices() {
    val shadow = shadowOf(application)
    generateSequence { shadow.nextStartedService }.forEach { intent ->
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(intent.component!!.className) as Class<Service>
      services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
    }
    generateSequence { shadow.nextStoppedService }.forEach { intent -> services.remove(intent.component!!.className)?.destroy() }
    services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { services.remove(it.key)?.destroy() }
  }

  /** One line of the start's input: "Module.function [args]" or a "#" line; returns what to print. */
  fun handle(line: String): String? {
    val words = line.trim().split(Regex("\\s+"), limit = 2)
    when (words[0]) {
      "" -> return null
      "#background" -> background()
      "#foreground" -> foreground()
      "#grant" -> grant(words[1])
      "#location" -> words[1].split(Regex("\\s+")).let { moveTo(it[0].toDouble(), it[1].toDouble()) }
      "#events" -> return events().joinToString("\n") { json(it) }
      "#sleep" -> sleep(words[1].toLong())
      else -> {
        val (module, function) = words[0].split('.', limit = 2)
        val args = plain(JSONArray(words.getOrElse(1) { "[]" })) as List<*>
        val answer = call(module, function, *args.toTypedArray())
        return if (answer.code == null) "${words[0]} resolved ${json(answer.value)}" else "${words[0]} rejected ${answer.code} ${answer.message}"
      }
    }
    return "${words[0]} done"
  }

  companion object {
    /** Boots the device and launches the app's launcher activity as the launcher would. */
    fun launch(): AndroidSystem {
      val application = RuntimeEnvironment.getApplication()
      Settings.Global.putInt(application.contentResolver, Settings.Global.BOOT_COUNT, 1)
      AndroidKeyStoreStandIn.install()
      PacedMicrophone.install()
      val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(intent.component!!.className) as Class<Activity>
      return AndroidSystem(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true))
    }

    // Numbers arrive as JavaScript has them: doubles.
    fun plain(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      JSONObject.NULL -> null
      is Number -> value.toDouble()
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null -> "null"
      is Map<*, *> -> JSONObject(value).toString()
      is List<*> -> JSONArray(value).toString()
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }
  }
}
