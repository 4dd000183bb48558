/*
 * Keeps short-lived encrypted audio recordings on the device, each with its own directory and its
 * own Android Keystore AES-GCM key, and hands finished segments out as WAV payloads for upload. A
 * recording is created with create, and its encrypted JSON metadata is loaded through read or list
 * and cached in states. PCM arrives through append, sized by captureWindow. Closed segments are
 * packaged by next, confirmed with acknowledge and finally summed up by manifest. Every public
 * method synchronizes on the vault, and callers change the same cached JSONObject that save writes
 * back. Expiry is enforced both by the key's validity end and by createdAt, and cleanup destroys
 * expired recordings and stray files.
 */
package expo.modules.familyosrecorder

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * retentionMs sets both the key validity end and the createdAt age limit, while get always builds
 * the shared instance with the default TTL_MS.
 */
class EncryptedVault(
  private val context: Context,
  private val retentionMs: Long = TTL_MS
) {
  companion object {
    const val TTL_MS = 48L * 60L * 60L * 1000L
    /**
     * 75 seconds of 16-bit mono audio at SAMPLE_RATE: 12,000 × 2 × 75 = 1,800,000 bytes per
     * segment.
     */
    const val SEGMENT_BYTES = 12_000 * 2 * 75
    /**
     * Two hours of audio is 172,800,000 bytes, which fills 96 full segments, so this cap is
     * reached before the 100-segment limit in append.
     */
    const val MAX_BYTES = 12_000 * 2 * 60 * 60 * 2
    const val SAMPLE_RATE = 12000
    const val FRAGMENT_BYTES = SAMPLE_RATE * 2 * 5
    /**
     * Accepts only hyphenated UUIDs with version digit 1-8 and variant 8, 9, a or b. The allowed
     * characters exclude dots and path separators, so a checked id can be used directly as a
     * directory name or alias suffix.
     */
    private val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")

    /**
     * Returns the input unchanged when it matches and otherwise throws IllegalArgumentException,
     * so it serves both as a check and inline.
     */
    fun identifier(value: String) = value.also {
      require(it.matches(UUID_PATTERN)) { "Invalid recording identifier" }
    }

    @Volatile
    private var instance: EncryptedVault? = null

    /**
     * Keeps the application context rather than the caller's context, so the singleton does not
     * hold on to an Activity.
     */
    @Synchronized
    fun get(context: Context): EncryptedVault =
      instance ?: EncryptedVault(context.applicationContext).also { instance = it }
  }

  init {
    // Retention may be shorter than 48 hours but never longer, and must be at least one
    // millisecond.
    require(retentionMs in 1..TTL_MS) {
      "Local recording retention cannot exceed 48 hours"
    }
  }

  /**
   * noBackupFilesDir keeps the encrypted recordings out of Android auto backup, and each recording
   * gets a subdirectory named by its localId.
   */
  private val root = File(context.noBackupFilesDir, "family-os-encrypted-recordings").apply { mkdirs() }
  private val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  /**
   * Decrypted metadata cached by localId: read returns the cached object, save replaces it and
   * destroy removes it, so callers edit the same instance that is later persisted.
   */
  private val states = mutableMapOf<String, JSONObject>()

  private fun alias(localId: String) = "family-os-recording-${identifier(localId)}"
  private fun dir(localId: String) = File(root, identifier(localId))

  private fun key(localId: String): SecretKey = keys.getKey(alias(localId), null) as? SecretKey
    ?: throw IllegalStateException("Recording key unavailable")

  /**
   * Returns null when no key exists, and callers treat that as not expired, so the later key
   * lookup is what fails.
   */
  private fun keyExpiresAt(localId: String): Long? {
    val raw = keys.getKey(alias(localId), null) as? SecretKey ?: return null
    val info = SecretKeyFactory.getInstance(raw.algorithm, "AndroidKeyStore").getKeySpec(raw, KeyInfo::class.java) as KeyInfo
    return info.keyValidityForConsumptionEnd?.time
  }

  // Layout: version byte 1, 12-byte IV, then ciphertext with GCM tag.
  private fun encrypt(localId: String, purpose: String, plain: ByteArray): ByteArray {
    // The key requires randomized encryption, so the cipher makes the 12-byte IV itself and init
    // gets no IV.
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(localId))
    // The associated data binds each ciphertext to its recording and purpose (the metadata label
    // or a fragment file name), so a file moved to another recording or renamed fails the GCM tag
    // check.
    cipher.updateAAD("$localId:$purpose".toByteArray())
    return byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
  }

  private fun decrypt(localId: String, purpose: String, bytes: ByteArray): ByteArray {
    // Framing takes 1 version byte + 12 IV bytes + 16 tag bytes = 29, so at least one ciphertext
    // byte is required.
    require(bytes.size >= 30 && bytes[0].toInt() == 1) { "Encrypted recording invalid" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(localId), GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
    cipher.updateAAD("$localId:$purpose".toByteArray())
    return cipher.doFinal(bytes, 13, bytes.size - 13)
  }

  @Synchronized
  fun create(binding: Map<String, String>): JSONObject {
    // The binding must supply householdId, memberId, appointmentId and recordingId as UUIDs, and
    // getValue throws if any of them is missing.
    binding.values.forEach(::identifier)
    cleanup()
    // Makes create idempotent: the same recordingId for the same member and appointment returns
    // the existing state with no new key.
    list(binding.getValue("householdId"), binding.getValue("memberId"),
      binding.getValue("appointmentId")).firstOrNull { it.getString("recordingId") == binding.getValue("recordingId") }
      ?.let { return it }
    val localId = UUID.randomUUID().toString()
    val created = System.currentTimeMillis()
    // The key stops being usable at created + retentionMs, so the Keystore refuses it after
    // expiry, apart from any createdAt check.
    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
      init(
        KeyGenParameterSpec.Builder(
          alias(localId),
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256).setRandomizedEncryptionRequired(true)
          .setKeyValidityEnd(Date(created + retentionMs)).build()
      )
      generateKey()
    }
    dir(localId).mkdirs()
    // A new recording starts paused with no segments, and completionKey is a fresh random UUID
    // that manifest returns later.
    val state = JSONObject(binding).put("localId", localId).put("createdAt", created)
      .put("state", "paused").put("audioBytes", 0).put("segments", JSONArray())
      .put("completionKey", UUID.randomUUID().toString())
    save(state)
    return state
  }

  @Synchronized
  fun read(localId: String, householdId: String, memberId: String): JSONObject {
    // Key expiry is checked before decrypting, because after the validity end the key can no
    // longer decrypt the metadata.
    if ((keyExpiresAt(localId) ?: Long.MAX_VALUE) <= System.currentTimeMillis()) {
      destroy(localId)
      throw IllegalStateException("Local recording expired after 48 hours")
    }
    // The first read decrypts state.fosenc and zeroes the decrypted bytes after parsing, and later
    // reads use the cache.
    val state = states.getOrPut(localId) {
      val raw = decrypt(localId, "metadata", AtomicFile(File(dir(localId), "state.fosenc")).readFully())
      try { JSONObject(String(raw, Charsets.UTF_8)) }
      finally { raw.fill(0) }.also { states[localId] = it }
    }
    // Ownership is checked before age, so a caller from another member gets an error and never
    // triggers destroy.
    if (state.getString("householdId") != identifier(householdId) ||
      state.getString("memberId") != identifier(memberId)) {
      throw IllegalArgumentException("Recording belongs to another household member")
    }
    // Second expiry check, on createdAt: with retentionMs of one hour, a recording created
    // 3,600,000 ms ago is destroyed here.
    if (System.currentTimeMillis() - state.getLong("createdAt") >= retentionMs) {
      destroy(localId)
      throw IllegalStateException("Local recording expired after 48 hours")
    }
    return state
  }

  @Synchronized fun save(state: JSONObject) {
    val localId = state.getString("localId")
    val target = File(dir(localId), "state.fosenc")
    val atomic = AtomicFile(target)
    val raw = state.toString().toByteArray()
    val encrypted = try { encrypt(localId, "metadata", raw) } finally { raw.fill(0) }
    // AtomicFile replaces state.fosenc only on finishWrite, and failWrite drops the partial write
    // so the previous metadata stays readable.
    val stream = atomic.startWrite()
    try {
      stream.write(encrypted)
      atomic.finishWrite(stream)
    } catch (error: Throwable) {
      atomic.failWrite(stream)
      throw error
    } finally {
      encrypted.fill(0)
    }
    states[localId] = state
  }

  @Synchronized
  fun list(householdId: String, memberId: String, appointmentId: String): List<JSONObject> {
    identifier(householdId)
    identifier(memberId)
    identifier(appointmentId)
    cleanup()
    // Recordings that belong to someone else, can't be read, have expired or have another
    // appointment throw or return null and are left out.
    return (root.listFiles() ?: emptyArray()).mapNotNull { directory ->
      runCatching {
        read(directory.name, householdId, memberId).also { state ->
          if (state.getString("appointmentId") != appointmentId) return@mapNotNull null
          // A recording still marked recording while RecordingEngine.activeId names another id is
          // saved as interrupted.
          if (state.getString("state") == "recording" && RecordingEngine.activeId != directory.name) {
            state.put("state", "interrupted")
            save(state)
          }
        }
      }.getOrNull()
    }
  }

  @Synchronized fun append(state: JSONObject, pcm: ByteArray, count: Int) {
    // count must be even so that fragments hold whole 16-bit samples, and it may not exceed one
    // FRAGMENT_BYTES chunk.
    require(count > 0 && count <= FRAGMENT_BYTES && count % 2 == 0)
    if (System.currentTimeMillis() - state.getLong("createdAt") >= retentionMs) {
      throw IllegalArgumentException("Local recording expired after 48 hours")
    }
    val segments = state.getJSONArray("segments")
    var current = if (segments.length() == 0) {
      null
    } else {
      segments.getJSONObject(segments.length() - 1)
    }
    // A new segment starts when there is none or when the last one is closed, either by filling up
    // or through closeSegment.
    if (current == null || current.optBoolean("closed")) {
      require(segments.length() < 100) { "Recording segment limit reached" }
      current = JSONObject().put("index", segments.length()).put("bytes", 0)
        .put("closed", false).put("acknowledged", false).put("files", JSONArray())
      segments.put(current)
    }
    // A count that crosses the segment boundary is rejected, not split, so callers size it with
    // captureWindow.
    require(current.getInt("bytes") + count <= SEGMENT_BYTES) { "Recording segment overflow" }
    require(state.getInt("audioBytes") + count <= MAX_BYTES) { "Recording maximum duration reached" }
    val localId = state.getString("localId")
    // The random file name is also the fragment's purpose in the associated data.
    val name = "${UUID.randomUUID()}.fosenc"
    val fragment = pcm.copyOfRange(0, count)
    val encrypted = try { encrypt(localId, name, fragment) } finally { fragment.fill(0) }
    try {
      // The fragment is written and synced before the metadata lists it, so saved metadata never
      // names a missing file. A fragment orphaned by a failure in between appears in no list, and
      // cleanup deletes it.
      FileOutputStream(File(dir(localId), name)).use { stream ->
        stream.write(encrypted)
        stream.fdSyncIfSupported()
      }
    } finally {
      encrypted.fill(0)
    }
    current.getJSONArray("files").put(name)
    current.put("bytes", current.getInt("bytes") + count)
    // A segment that holds exactly SEGMENT_BYTES closes itself, which makes it available to next.
    if (current.getInt("bytes") == SEGMENT_BYTES) {
      current.put("closed", true)
    }
    state.put("audioBytes", state.getInt("audioBytes") + count)
    save(state)
  }

  private fun java.io.OutputStream.fdSyncIfSupported() {
    (this as? FileOutputStream)?.fd?.sync()
  }

  @Synchronized fun closeSegment(state: JSONObject) {
    val segments = state.getJSONArray("segments")
    if (segments.length() > 0) {
      segments.getJSONObject(segments.length() - 1).put("closed", true)
    }
    save(state)
  }

  @Synchronized fun setState(state: JSONObject, value: String, close: Boolean = false) {
    require(value in listOf("paused", "recording", "interrupted", "stopped"))
    state.put("state", value)
    // With close set, the last segment is closed too, so its partial audio can reach next and
    // acknowledge, which manifest requires for every segment.
    if (close) closeSegment(state) else save(state)
  }

  @Synchronized
  fun captureWindow(state: JSONObject): Int {
    if (System.currentTimeMillis() - state.getLong("createdAt") >= retentionMs) {
      throw IllegalArgumentException("Local recording expired after 48 hours")
    }
    val segments = state.getJSONArray("segments")
    val current = if (segments.length() > 0) {
      segments.getJSONObject(segments.length() - 1)
    } else {
      null
    }
    val segmentRemaining = if (current == null || current.optBoolean("closed")) {
      SEGMENT_BYTES
    } else {
      SEGMENT_BYTES - current.getInt("bytes")
    }
    // Gives the largest count append will accept. An open segment holding 1,750,000 bytes leaves
    // 50,000, which is under FRAGMENT_BYTES, so the next append fills and closes it. The result is
    // 0 once MAX_BYTES is reached, and append rejects 0.
    return minOf(
      FRAGMENT_BYTES,
      segmentRemaining,
      MAX_BYTES - state.getInt("audioBytes")
    )
  }

  @Synchronized fun markInterruptedIfInactive(state: JSONObject): JSONObject {
    if (state.getString("state") == "recording" &&
      RecordingEngine.activeId != state.getString("localId")) {
      setState(state, "interrupted")
    }
    return state
  }

  @OptIn(kotlin.ExperimentalStdlibApi::class)
  @Synchronized fun next(state: JSONObject): Map<String, Any>? {
    val segments = state.getJSONArray("segments")
    // Returns the first closed, unacknowledged segment, so segments go out in index order and the
    // same one comes back until acknowledged.
    val segment = (0 until segments.length()).map { segments.getJSONObject(it) }.firstOrNull {
      it.optBoolean("closed") && !it.optBoolean("acknowledged")
    } ?: return null
    val data = segment.getInt("bytes")
    val wav = ByteArray(44 + data)
    // 44-byte PCM WAV header: mono, 16-bit
    val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is 36 + data, and the fmt chunk gives PCM format 1, one channel, SAMPLE_RATE,
    // a byte rate of 24,000, block align 2 and 16 bits.
    header.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE)
      .putInt(SAMPLE_RATE * 2).putShort(2).putShort(16).put("data".toByteArray())
      .putInt(data)
    try {
      var offset = 44
      val files = segment.getJSONArray("files")
      for (index in 0 until files.length()) {
        val name = files.getString(index)
        val localId = state.getString("localId")
        // Names must look like the UUID file names that append produces, so a listed name cannot
        // leave the recording directory.
        require(Regex("^[a-fA-F0-9-]{36}\\.fosenc$").matches(name))
        val decoded = decrypt(localId, name, File(dir(localId), name).readBytes())
        try {
          decoded.copyInto(wav, offset)
          offset += decoded.size
        } finally {
          decoded.fill(0)
        }
      }
      // The decrypted fragments must fill exactly the byte count recorded for the segment.
      require(offset == wav.size) { "Encrypted segment incomplete" }
      val hash = MessageDigest.getInstance("SHA-256").digest(wav).toHexString()
      // The hash is stored so acknowledge can compare the server receipt with the exact payload
      // that was sent.
      segment.put("sha256", hash)
      save(state)
      return mapOf(
        "segment" to segment.getInt("index"), "seq" to 0, "sha256" to hash,
        "base64" to android.util.Base64.encodeToString(
          wav,
          android.util.Base64.NO_WRAP
        ),
        "byteSize" to wav.size
      )
    } finally {
      wav.fill(0)
    }
  }

  @Synchronized fun acknowledge(state: JSONObject, index: Int, hash: String) {
    val segment = state.getJSONArray("segments").getJSONObject(index)
    // Only a closed segment already hashed by next can be acknowledged, and only with that same
    // hash.
    require(segment.optString("sha256", null) == hash && segment.optBoolean("closed")) { "Server receipt hash differs" }
    // The acknowledgement is saved before the parts are deleted, so if a delete fails, cleanup
    // still removes the files later.
    segment.put("acknowledged", true)
    save(state)
    val files = segment.getJSONArray("files")
    repeat(files.length()) { cursor ->
      val file = File(dir(state.getString("localId")), files.getString(cursor))
      require(!file.exists() || file.delete()) { "Acknowledged encrypted part could not be deleted" }
    }
    segment.put("files", JSONArray())
    save(state)
  }

  @Synchronized fun manifest(state: JSONObject): Map<String, Any> {
    require(state.getString("state") == "stopped") { "Stop recording before completing upload" }
    val segments = state.getJSONArray("segments")
    // Requires at least SAMPLE_RATE × 2 = 24,000 bytes, which is one second of audio.
    require(segments.length() > 0 && state.getInt("audioBytes") >= SAMPLE_RATE * 2) {
      "Record at least one second before saving"
    }
    val output = (0 until segments.length()).map {
      val segment = segments.getJSONObject(it)
      require(segment.getBoolean("acknowledged")) { "Encrypted audio is still waiting for server acknowledgement" }
      mapOf(
        "segment" to segment.getInt("index"), "part_count" to 1,
        "part_sha256" to listOf(segment.getString("sha256"))
      )
    }
    return mapOf(
      "segments" to output, "audio_seconds" to state.getInt("audioBytes") / (SAMPLE_RATE * 2),
      "mime_type" to "audio/wav", "completionKey" to state.getString("completionKey")
    )
  }

  @Synchronized fun summary(state: JSONObject): Map<String, Any> {
    val segments = state.getJSONArray("segments")
    // Unacknowledged segments, counted as pending, include the open segment still being filled.
    val acknowledged = (0 until segments.length()).count { segments.getJSONObject(it).optBoolean("acknowledged") }
    return mapOf(
      "localId" to state.getString("localId"), "recordingId" to state.getString("recordingId"),
      "appointmentId" to state.getString("appointmentId"), "state" to state.getString("state"),
      "audioSeconds" to state.getInt("audioBytes") / (SAMPLE_RATE * 2),
      "pendingSegments" to segments.length() - acknowledged,
      "acknowledgedSegments" to acknowledged, "createdAt" to state.getLong("createdAt")
    )
  }

  @Synchronized fun destroy(localId: String): Map<String, Boolean> {
    // The key is deleted first, so any ciphertext left behind can no longer be decrypted even if
    // file deletion fails.
    keys.deleteEntry(alias(localId))
    states.remove(localId)
    val directory = dir(localId)
    if (directory.exists()) directory.deleteRecursively()
    return mapOf("keyDeleted" to !keys.containsAlias(alias(localId)), "filesDeleted" to !directory.exists())
  }

  @Synchronized fun cleanup() {
    (root.listFiles() ?: emptyArray()).forEach { directory ->
      runCatching {
        // runCatching isolates each directory, so one unreadable or non-UUID directory does not
        // stop cleanup of the rest.
        if ((keyExpiresAt(directory.name) ?: Long.MAX_VALUE) <= System.currentTimeMillis()) {
          RecordingEngine.interrupt(directory.name)
          destroy(directory.name)
          return@forEach
        }
        // Reads the metadata straight from disk rather than from the states cache.
        val metadata = decrypt(directory.name, "metadata",
          AtomicFile(File(directory, "state.fosenc")).readFully())
        val state = try {
          JSONObject(String(metadata, Charsets.UTF_8))
        } finally {
          metadata.fill(0)
        }
        if (System.currentTimeMillis() - state.getLong("createdAt") >= retentionMs) {
          RecordingEngine.interrupt(directory.name)
          destroy(directory.name)
          return@forEach
        }
        // Keep metadata and parts of unacknowledged segments; remove everything else.
        val retained = mutableSetOf("state.fosenc", "state.fosenc.bak")
        val segments = state.getJSONArray("segments")
        for (index in 0 until segments.length()) {
          val segment = segments.getJSONObject(index)
          val files = segment.getJSONArray("files")
          // Files of acknowledged segments and files listed nowhere are deleted.
          if (!segment.optBoolean("acknowledged")) {
            repeat(files.length()) { retained.add(files.getString(it)) }
          }
        }
        (directory.listFiles() ?: emptyArray())
          .filterNot { it.name in retained }
          .forEach { it.delete() }
      }
    }
  }
}
