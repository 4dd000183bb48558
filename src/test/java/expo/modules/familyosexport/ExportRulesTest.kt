/*
 * Plain JUnit tests for the export rules. ExportPolicy is checked for URL building, bearer checks,
 * response-header checks and copying bounded by the declared length. ExportLeaseRegistry is
 * checked for one lease at a time, gated by foreground and focus, and for how each finish outcome
 * is published and cleaned up. ExportHttpTransfer is checked for keeping only listed problem
 * codes, using an OkHttp interceptor that answers instead of a network.
 */
package expo.modules.familyosexport

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportRulesTest {
  /**
   * One UUID serves as both household id and export id.
   */
  private val exportId = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"

  @Test
  fun policyAllowsOnlyTheExportOriginAndBearerTokens() {
    // The URL places the household and export ids in the download path. With these flag values a
    // plain-http origin is refused, and so is a host that only begins with the allowed one.
    assertEquals("https://family.example/api/v1/households/$exportId/exports/$exportId/download", ExportPolicy.url("https://family.example", exportId, exportId, false, false))
    assertThrows(IllegalArgumentException::class.java) { ExportPolicy.url("http://10.0.2.2:4319", exportId, exportId, true, false) }
    assertThrows(IllegalArgumentException::class.java) { ExportPolicy.url("https://family.example.evil", exportId, exportId, false, false) }
    // The header is returned unchanged. An empty token, a token containing a space, or a
    // non-Bearer scheme fails.
    assertEquals("Bearer t", ExportPolicy.authorize("Bearer t"))
    listOf("Bearer ", "Bearer a b", "Basic abc").forEach { assertThrows(IllegalArgumentException::class.java) { ExportPolicy.authorize(it) } }
  }

  @Test
  fun policyChecksTheResponseHeaders() {
    val disposition = listOf("attachment; filename=\"family-os-$exportId.zip\"")
    // With the defaults the response passes, and each assertion below changes exactly one header.
    // The cache header must be exactly "no-store, private" (reordered values fail), any
    // Content-Encoding fails, a length of 0 fails, and the filename must name this export.
    fun check(type: String = "application/zip", cache: String = "no-store, private", encoding: List<String> = emptyList(), length: Long = 10, names: List<String> = disposition) =
      runCatching { ExportPolicy.validateHeaders(200, listOf(type), names, listOf(cache), encoding, exportId, length) }.isSuccess
    assertTrue(check())
    assertFalse(check(type = "application/octet-stream"))
    assertFalse(check(cache = "private, no-store, max-age=0"))
    assertFalse(check(encoding = listOf("gzip")))
    assertFalse(check(length = 0))
    assertFalse(check(names = listOf("attachment; filename=\"other.zip\"")))
  }

  @Test
  fun copyKeepsToTheDeclaredLength() {
    // Returns the number of bytes copied. An expected length of -1 accepts any non-zero length but
    // fails on an empty body, while a known length fails on any surplus or shortfall.
    fun copy(bytes: Int, expected: Long) = runCatching { ExportPolicy.copy(ByteArrayInputStream(ByteArray(bytes)), ByteArrayOutputStream(), expected, {}) }
    assertEquals(100L, copy(100, 100).getOrThrow())
    assertEquals(100L, copy(100, -1).getOrThrow())
    assertTrue(copy(120, 100).isFailure)
    assertTrue(copy(90, 100).isFailure)
    assertTrue(copy(0, -1).isFailure)
  }

  /**
   * Files live in a temp folder named by lease id. Deletion succeeds only while deletable is true
   * and the file is absent or removed. The registry starts in the foreground.
   */
  private class Leases(var deletable: Boolean = true) {
    val folder: File = Files.createTempDirectory("leases").toFile()
    val registry = ExportLeaseRegistry({ File(folder, "family-os-export-$it.zip") }, { deletable && (!it.exists() || it.delete()) }).apply { setForeground(true) }
  }

  @Test
  fun registryHoldsOneLeaseAtATimeForTheFocusedForeground() {
    val files = Leases()
    // Reserving needs the true flag, which the test name ties to focus, and only one lease may be
    // held at a time. Going to the background cancels the held lease, and after returning to the
    // foreground a new reservation succeeds.
    assertThrows(IllegalStateException::class.java) { files.registry.reserve(false) }
    val id = files.registry.reserve(true)
    assertThrows(IllegalStateException::class.java) { files.registry.reserve(true) }
    files.registry.setForeground(false)
    assertThrows(ExportCanceledException::class.java) { files.registry.start(id) }
    files.registry.setForeground(true)
    files.registry.reserve(true)
  }

  @Test
  fun registryFinishesEachOutcome() {
    val files = Leases()
    // A completed lease keeps blocking until cancel, whereas a refused lease frees the slot on
    // finish, so the next reserve needs no cancel.
    val completed = files.registry.start(files.registry.reserve(true))
    var published: ExportFinish? = null
    files.registry.finish(completed, true) { published = it }
    assertEquals(ExportFinish.COMPLETED, published)
    files.registry.cancel(completed.id)
    val refused = files.registry.start(files.registry.reserve(true))
    files.registry.finish(refused, false) { published = it }
    assertEquals(ExportFinish.REFUSED_OR_FAILED, published)
    // A cancel while running waits for finish, which deletes the file even after a full download.
    val running = files.registry.start(files.registry.reserve(true))
    running.file.writeText("partial")
    var transportCanceled = false
    files.registry.attachTransport(running) { transportCanceled = true }
    var cleaned: Boolean? = null
    // Cancelling a running lease calls its transport canceller at once but holds the callback.
    // finish then publishes CANCELED even with success true, deletes the file and reports true to
    // the callback.
    files.registry.cancel(running.id) { cleaned = it }
    assertTrue(transportCanceled)
    assertEquals(null, cleaned)
    assertThrows(ExportCanceledException::class.java) { files.registry.current(running) }
    files.registry.finish(running, true) { published = it }
    assertEquals(listOf(ExportFinish.CANCELED, true, false), listOf(published, cleaned, running.file.exists()))
  }

  @Test
  fun registryFailedCleanupKeepsBlocking() {
    // When deletion fails, finish publishes CLEANUP_FAILED and leaves the lease in
    // CLEANUP_REQUIRED, which blocks reserving. Once deletion works, cancel clears the lease.
    val files = Leases(deletable = false)
    val lease = files.registry.start(files.registry.reserve(true))
    var published: ExportFinish? = null
    files.registry.finish(lease, false) { published = it }
    assertEquals(ExportFinish.CLEANUP_FAILED, published)
    assertEquals(ExportLeaseState.CLEANUP_REQUIRED, lease.state)
    assertThrows(IllegalStateException::class.java) { files.registry.reserve(true) }
    files.deletable = true
    files.registry.cancel(lease.id)
    files.registry.reserve(true)
  }

  @Test
  fun transferKeepsOnlyListedProblemCodesFromBoundedProblemBodies() {
    // Every response is a 403 with the given type and body, and the last lambda pulls the "code"
    // value out of the bytes read. The output lambda throws, so a refusal must never open output.
    fun refusal(type: String, body: String): String {
      val client = OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(403).message("Forbidden")
          .header("Content-Type", type).body(body.toResponseBody(type.toMediaType())).build()
      }.build()
      val transfer = ExportHttpTransfer(client)
      val request = transfer.request(mapOf("origin" to "https://family.example", "householdId" to exportId, "exportId" to exportId, "authorization" to "Bearer t", "requestId" to exportId, "localTest" to false), false)
      val result = transfer.run(request, exportId, {}, {}, { error("no output") }, {}) { bytes, length ->
        Regex("\"code\":\"([^\"]*)\"").find(String(bytes, 0, length))?.groupValues?.get(1)
      }
      return (result as ExportHttpResult.Refused).problemCode
    }
    // A code is kept only if it is listed, the body is problem+json and the body fits the read
    // bound; anything else falls back to http_error.
    assertEquals("forbidden", refusal("application/problem+json", "{\"code\":\"forbidden\"}"))
    assertEquals("http_error", refusal("application/problem+json", "{\"code\":\"made_up\"}"))
    assertEquals("http_error", refusal("application/json", "{\"code\":\"forbidden\"}"))
    assertEquals("http_error", refusal("application/problem+json", "{\"code\":\"forbidden\"}" + " ".repeat(20_000)))
  }
}
