/*
 * Holds the validation rules for an export download: id formats, the allowed URL, the bearer
 * header shape, the required response headers and a bounded stream copy. Every check uses require,
 * so a bad value throws IllegalArgumentException.
 */
package expo.modules.familyosexport

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

object ExportPolicy {
  const val BUFFER_BYTES = 64 * 1024
  const val ERROR_BYTES = 16 * 1024
  /**
   * 2 GiB is the upper bound for both the declared length and the bytes copied.
   */
  const val MAX_BYTES = 2_147_483_648L

  /**
   * Matches lowercase UUID text with a version digit from 1 to 8; id() lowercases its input before
   * matching.
   */
  private val uuid = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
  /**
   * File names accept only a version-4 UUID, which UUID.randomUUID() in reserve() produces.
   */
  val fileName = Regex("^family-os-export-[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\.zip$")

  val problemCodes = setOf(
    "unauthenticated","forbidden","recent_auth_required","mfa_required","consent_required","not_found","conflict.state","gone","rate_limited","integration_unavailable","household_read_only","entitlement_exceeded","integrity_failure","http_error"
  )

  fun id(value: String) = value.lowercase(Locale.ROOT).also { require(uuid.matches(it)) }
  /**
   * Returns the id unchanged and requires it to form a valid file name, so uppercase ids fail
   * here, unlike in id().
   */
  fun downloadId(value: String) = value.also { require(fileName.matches("family-os-export-$it.zip")) }

  fun url(origin: String, householdId: String, exportId: String, localTest: Boolean, compiledLocalTest: Boolean): String {
    // The local origin is allowed only when both the runtime flag and the compiled flag are set.
    require(origin == "https://family.example" || (localTest && compiledLocalTest && origin == "http://10.0.2.2:4319"))
    return "$origin/api/v1/households/${id(householdId)}/exports/${id(exportId)}/download"
  }

  fun authorize(value: String): String {
    // The minimum length of 8 forces at least one token character after the seven-character
    // prefix; token characters must be printable ASCII without spaces.
    require(value.startsWith("Bearer ") && value.length in 8..16_384 && value.drop(7).all { it.code in 33..126 })
    return value
  }

  fun validateHeaders(status: Int, contentType: List<String>, disposition: List<String>, cacheControl: List<String>, encoding: List<String>, exportId: String, contentLength: Long) {
    // Cache-Control must hold exactly private and no-store in either order, so "no-store, private"
    // passes; a contentLength of -1 means unknown.
    require(status == 200 && contentType.singleOrNull()?.trim()?.lowercase(Locale.ROOT) == "application/zip" && disposition == listOf("attachment; filename=\"family-os-" + id(exportId) + ".zip\"") && cacheControl.singleOrNull()?.split(',')?.map { it.trim().lowercase(Locale.ROOT) }?.let { it.size == 2 && it.toSet() == setOf("private", "no-store") } == true && (encoding.isEmpty() || encoding == listOf("identity")) && (contentLength == -1L || contentLength in 1..MAX_BYTES))
  }

  @Throws(IOException::class)
  fun copy(input: InputStream, output: OutputStream, expectedLength: Long, current: () -> Unit, write: (ByteArray, Int) -> Unit = { b, n -> output.write(b, 0, n) }): Long {
    require(expectedLength == -1L || expectedLength in 1..MAX_BYTES)
    val buffer = ByteArray(BUFFER_BYTES)
    var total = 0L
    try {
      while (true) {
        current()
        val n = input.read(buffer)
        current()
        if (n == -1) break
        // The bounds are written as subtractions so that total plus n cannot overflow. For
        // example, with expectedLength 100 and total 90, a read of 20 fails.
        require(n > 0 && n <= BUFFER_BYTES && total <= MAX_BYTES - n && (expectedLength == -1L || total <= expectedLength - n))
        write(buffer, n)
        total += n
        current()
      }
      // An empty body, or one shorter than the declared length, fails.
      require(total > 0 && (expectedLength == -1L || total == expectedLength))
      return total
    } finally { buffer.fill(0) }
  }
}
