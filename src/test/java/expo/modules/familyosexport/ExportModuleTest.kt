/*
 * Drives the RaldeRenExport module through AndroidSystem.call against an ExportServer that serves
 * one archive. Each flow first reserves a download id with createExportDownloadAsync, then fetches
 * with downloadExportAsync, and releases the id with deleteExportAsync or cancelExportAsync. The
 * tests cover a full download into the private cache, HTTP refusals, cancelling and sweeping stray
 * files, and the lifecycle gates on reservations.
 */
package expo.modules.familyosexport

import com.ralderen.app.standin.AndroidSystem
import com.ralderen.app.standin.ExportServer
import java.io.File
import java.net.URI
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportModuleTest {
  /**
   * Reading server forces the lazy companion server to start before any call. Being lazy, it
   * starts once and is shared by every test in the class.
   */
  private val system = AndroidSystem.launch().also { server }

  private fun call(function: String, vararg args: Any?) = system.call("RaldeRenExport", function, *args)

  /**
   * The defaults form a request the server accepts. Overriding token or exportId turns it into a
   * refusal.
   */
  private fun input(exportId: String = EXPORT, token: String = TOKEN) = mapOf(
    "origin" to "https://family.example", "householdId" to HOUSEHOLD, "exportId" to exportId,
    "authorization" to "Bearer $token", "requestId" to "11111111-2222-4333-8444-555555555555", "localTest" to false,
  )

  @Test
  fun downloadsAnExportIntoThePrivateCacheAndDeletesIt() {
    val id = call("createExportDownloadAsync").value as String
    val result = call("downloadExportAsync", id, input()).value as Map<*, *>
    assertEquals("downloaded", result["state"])
    assertEquals("family-os-$EXPORT.zip", result["fileName"])
    // byteLength is reported as a Double, so the archive size is converted before comparing.
    assertEquals(ARCHIVE.size.toDouble(), result["byteLength"])
    val file = File(URI(result["uri"] as String))
    // The file sits under the canonical cache directory and is named by download id, while the
    // reported fileName uses the export id.
    assertEquals(File(system.application.cacheDir.canonicalFile, "family-os-exports-v1/family-os-export-$id.zip"), file)
    assertArrayEquals(ARCHIVE, file.readBytes())
    // A completed download keeps blocking new reservations until it is deleted.
    assertEquals("E_EXPORT_UNAVAILABLE", call("createExportDownloadAsync").code)
    assertEquals(mapOf("downloadId" to id, "deleted" to true), call("deleteExportAsync", id).value)
    assertFalse(file.exists())
  }

  @Test
  fun refusalsResolveAsHttpErrorsWithTheirProblemCode() {
    // Refusals resolve with a value rather than an error code: a wrong bearer token gives 401
    // unauthenticated, and an unknown export id gives 404 not_found.
    val wrongToken = call("downloadExportAsync", call("createExportDownloadAsync").value, input(token = "wrong")).value as Map<*, *>
    assertEquals(listOf("http_error", 401, "unauthenticated"), listOf(wrongToken["state"], wrongToken["status"], wrongToken["problemCode"]))
    val unknown = call("downloadExportAsync", call("createExportDownloadAsync").value, input(exportId = "2a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d")).value as Map<*, *>
    assertEquals(listOf("http_error", 404, "not_found"), listOf(unknown["state"], unknown["status"], unknown["problemCode"]))
  }

  @Test
  fun cancelAndSweepRemoveReservationsAndStrayFiles() {
    val id = call("createExportDownloadAsync").value as String
    assertEquals(mapOf("downloadId" to id, "deleted" to true), call("cancelExportAsync", id).value)
    // Once cancelled, the id no longer names a reservation, so downloading it is refused.
    assertEquals("E_EXPORT_UNAVAILABLE", call("downloadExportAsync", id, input()).code)
    // This file matches the module's naming but has no reservation, so the sweep deletes it and
    // reports a count of 1.
    val stray = File(system.application.cacheDir, "family-os-exports-v1/family-os-export-${"3a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"}.zip")
    stray.writeBytes(ARCHIVE)
    assertEquals(mapOf("deletedCount" to 1), call("cleanupInactiveExportsAsync").value)
    assertFalse(stray.exists())
  }

  @Test
  fun lifecycleGuardsReservations() {
    // Losing window focus blocks new reservations. Going to the background and back invalidates a
    // reservation made earlier.
    system.activity.windowFocusChanged(false)
    assertEquals("E_EXPORT_UNAVAILABLE", call("createExportDownloadAsync").code)
    system.activity.windowFocusChanged(true)
    val id = call("createExportDownloadAsync").value as String
    system.background().foreground()
    assertEquals("E_EXPORT_UNAVAILABLE", call("downloadExportAsync", id, input()).code)
    // After OnDestroy the module refuses new reservations.
    val module = system.host.modules.getValue("RaldeRenExport")
    system.activity.pause().stop().destroy()
    val afterDestroy = AndroidSystem.Answer()
    // The function is called straight from the module definition, with an Answer that captures the
    // rejection code.
    module.definition().functions.getValue("createExportDownloadAsync").call(emptyList(), afterDestroy)
    assertEquals("E_EXPORT_UNAVAILABLE", afterDestroy.code)
  }

  companion object {
    const val HOUSEHOLD = "6f1c2a7e-0b5d-4c1e-9a43-1d2e3f4a5b6c"
    const val EXPORT = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"
    const val TOKEN = "export-test-token"
    /**
     * 22 bytes; the file contents and byteLength are checked against them.
     */
    val ARCHIVE = byteArrayOf(0x50, 0x4b, 0x05, 0x06) + ByteArray(18)

    /**
     * Lays out a temp folder as household/export.zip and starts one server that accepts only
     * TOKEN.
     */
    val server: ExportServer by lazy {
      val folder = Files.createTempDirectory("exports").toFile()
      File(folder, "$HOUSEHOLD/$EXPORT.zip").apply { parentFile.mkdirs() }.writeBytes(ARCHIVE)
      ExportServer(folder, TOKEN).start()
    }
  }
}
