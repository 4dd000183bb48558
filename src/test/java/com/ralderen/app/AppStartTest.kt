/*
 * Launches the app with AndroidSystem under Robolectric and checks start-up wiring: the
 * application and activity classes, the theme, the main component name and the three registered
 * modules. It also checks back handling, which moves the task back on API 30 and lower and
 * finishes the activity on later APIs.
 */
package com.ralderen.app

import android.os.Build
import android.view.ContextThemeWrapper
import com.ralderen.app.standin.AndroidSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun launcherStartsTheAppWithItsThreeModules() {
    val system = AndroidSystem.launch()
    val activity = system.activity.get() as MainActivity
    assertTrue(system.application is MainApplication)
    // getThemeResId is reached by reflection so the test can compare the applied theme.
    assertEquals(R.style.AppTheme, ContextThemeWrapper::class.java.getMethod("getThemeResId").invoke(activity))
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertEquals(setOf("RaldeRenExport", "RaldeRenGeofence", "RaldeRenRecorder"), system.host.modules.keys)
    // The export module's OnCreate builds its lease registry.
    assertNotNull(ReflectionHelpers.getField<Any?>(system.host.modules.getValue("RaldeRenExport"), "exportLeases"))
  }

  @Test
  fun backMovesTheTaskBackOnApi30AndLower() {
    val activity = AndroidSystem.launch().activity.get()
    // SDK_INT is forced to 30 and reset to 35 in finally, so a throw from onBackPressed cannot
    // leave the override in place.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // On API 30 and lower, back moves the task back instead of finishing the activity.
    assertFalse(activity.isFinishing)
  }

  @Test
  fun backTakesTheDefaultOnLaterApis() {
    val activity = AndroidSystem.launch().activity.get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
