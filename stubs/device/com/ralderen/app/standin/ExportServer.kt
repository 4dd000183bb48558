/*
 * Stand-in for the export server at https://family.example, which can't be had here: HTTPS on
 * 127.0.0.1 (port 443 by default) with the certificate in stubs/export-server. It answers
 * GET /api/v1/households/{householdId}/exports/{exportId}/download with <folder>/<householdId>/
 * <exportId>.zip and the headers the app checks, when Authorization is "Bearer <token>"; otherwise
 * it refuses with application/problem+json (401 unauthenticated, 404 not_found).
 * Run: bash stubs/run.sh export-server <folder> <token>
 */
package com.ralderen.app.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Each request goes to answer, which checks the bearer token before the method or path, so a wrong
 * token gets 401 even for a path that does not exist. Only ids of 36 lowercase hex digits and
 * dashes match, and any other path gets 404. A matching GET sends the file with its length as the
 * content length, and use closes every exchange.
 */
class ExportServer(private val folder: File, private val token: String, port: Int = 443) {
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

  init {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12", "SUN").apply { File(KEY_STORE).inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
    server.createContext("/", ::answer)
  }

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)

  private fun answer(exchange: HttpExchange) = exchange.use {
    val match = PATH.matchEntire(exchange.requestURI.rawPath)
    val file = match?.let { File(folder, "${it.groupValues[1]}/${it.groupValues[2]}.zip") }
    when {
      exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> refuse(exchange, 401, "unauthenticated")
      exchange.requestMethod != "GET" || file == null || !file.isFile -> refuse(exchange, 404, "not_found")
      else -> {
        exchange.responseHeaders.add("Content-Type", "application/zip")
        exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"family-os-${match.groupValues[2]}.zip\"")
        exchange.responseHeaders.add("Cache-Control", "private, no-store")
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
      }
    }
  }

  private fun refuse(exchange: HttpExchange, status: Int, code: String) {
    val body = "{\"code\":\"$code\"}".toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/problem+json")
    exchange.sendResponseHeaders(status, body.size.toLong())
    exchange.responseBody.write(body)
  }

  companion object {
    private const val KEY_STORE = "stubs/export-server/server.p12"
    private val PATH = Regex("^/api/v1/households/([0-9a-f-]{36})/exports/([0-9a-f-]{36})/download$")

    @JvmStatic
    fun main(args: Array<String>) {
      require(args.size == 2) { "usage: export-server <folder> <token>" }
      ExportServer(File(args[0]), args[1]).start()
      println("Export server on https://family.example (127.0.0.1:443), serving ${File(args[0]).absolutePath}")
    }
  }
}
