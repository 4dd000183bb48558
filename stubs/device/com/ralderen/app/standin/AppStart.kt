/*
 * The start: launches the app under Robolectric (the stand-in for a device) and reads JavaScript
 * calls from standard input, one a line, printing each answer as soon as it settles.
 * Run: bash stubs/run.sh start
 */
package com.ralderen.app.standin

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun run() {
    val system = AndroidSystem.launch()
    println("started ${system.activity.get().javaClass.name}")
    System.`in`.bufferedReader().lineSequence().forEach { line ->
      val answer = try {
        system.handle(line)
      } catch (error: Exception) {
        "error ${error.message}"
      }
      if (answer != null) println(answer)
      System.out.flush()
    }
  }
}

fun main() {
  val result = JUnitCore.runClasses(AppStart::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
