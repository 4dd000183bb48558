/*
 * Downloads an export archive over HTTP. request builds a GET from exactly six inputs, using
 * ExportPolicy for the URL, authorization and request id. run passes the new Call to attach and
 * calls current before and after each step. A 4xx or 5xx status becomes Refused, with a code read
 * from a bounded problem+json body. Any other response has its headers checked by ExportPolicy and
 * is then copied into openOutput's stream, synced, and reported as Downloaded. ownedClient builds
 * a client with no cookies, cache, redirects, retries, authenticators or proxy.
 */
package expo.modules.familyosexport

import java.io.IOException
import java.io.OutputStream
import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class ExportHttpTransfer(private val calls: Call.Factory) {
  fun request(input: Map<String, Any?>, compiledLocalTest: Boolean): Request {
    // The input must have exactly these six keys, no more and no fewer; otherwise require throws
    // IllegalArgumentException.
    require(input.keys == setOf("origin", "householdId", "exportId", "authorization", "requestId", "localTest"))
    val url =
      ExportPolicy.url(
        input["origin"] as String,
        input["householdId"] as String,
        input["exportId"] as String,
        input["localTest"] as Boolean,
        compiledLocalTest,
      )
    return Request.Builder().url(url).get()
        .header("Accept", "application/zip")
        .header("Accept-Encoding", "identity")
        .header("Cache-Control", "no-store")
        .header("Authorization", ExportPolicy.authorize(input["authorization"] as String))
        .header("X-Request-ID", ExportPolicy.id(input["requestId"] as String))
        .build()
  }

  @Throws(IOException::class)
  fun run(
    request: Request,
    exportId: String,
    current: () -> Unit,
    attach: (Call) -> Unit,
    openOutput: () -> OutputStream,
    sync: (OutputStream) -> Unit,
    decodeProblemCode: (ByteArray, Int) -> String?,
  ): ExportHttpResult {
    current()
    val call =
      calls.newCall(request).also { active ->
        attach(active)
      }
    current()
    return call.execute().use<Response, ExportHttpResult> { response ->
      current()
      // Redirects are refused here: the response must be for the requested URL and must not follow
      // an earlier response.
      require(response.request.url == request.url && response.priorResponse == null)
      // Any 4xx or 5xx status returns Refused early, and use still closes the response.
      if (response.code in 400..599) {
        return ExportHttpResult.Refused(response.code, readProblem(response, decodeProblemCode))
      }
      val body = response.body ?: throw IllegalArgumentException()
      ExportPolicy.validateHeaders(
        response.code,
        response.headers.values("Content-Type"),
        response.headers.values("Content-Disposition"),
        response.headers.values("Cache-Control"),
        response.headers.values("Content-Encoding"),
        exportId,
        body.contentLength(),
      )
      body.byteStream().use { input ->
        current()
        val output = openOutput()
        // The output is opened only after the headers are validated, and it is closed even if the
        // copy or sync throws.
        output.use { target ->
          val written = ExportPolicy.copy(input, target, body.contentLength(), current)
          current()
          sync(target)
          current()
          ExportHttpResult.Downloaded(written)
        }
      }
    }
  }

  private fun readProblem(response: Response, decode: (ByteArray, Int) -> String?): String {
    // One byte beyond the 16 KiB limit, so an oversized body can be detected
    val bytes = ByteArray(ExportPolicy.ERROR_BYTES + 1)
    return try {
      if (response.headers.values("Content-Type").size != 1) return "http_error"
      val type = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
      if (type != "application/problem+json") return "http_error"
      val body = response.body ?: return "http_error"
      var total = 0
      val stream = body.byteStream()
      // Reads until the stream ends or the buffer is full. For example, a 20000-byte body stops at
      // 16385 bytes and is then rejected as oversized.
      while (total < bytes.size) {
        val value = stream.read(bytes, total, bytes.size - total)
        if (value == -1) break
        if (value == 0) return "http_error"
        total += value
      }
      if (total > ExportPolicy.ERROR_BYTES) return "http_error"
      // Only decoded codes listed in ExportPolicy.problemCodes are kept; anything else becomes
      // http_error.
      decode(bytes, total)?.takeIf(ExportPolicy.problemCodes::contains) ?: "http_error"
    } catch (_: Exception) {
      "http_error"
    } finally {
      // The buffer is zeroed on every exit path, including the early returns.
      bytes.fill(0)
    }
  }

  internal companion object {
    fun ownedClient(): OkHttpClient =
      OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
  }
}
