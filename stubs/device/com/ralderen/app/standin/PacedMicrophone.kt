/*
 * Device stand-in for a microphone: Robolectric's AudioRecord returns the requested count at once
 * and leaves the buffer untouched. This source delivers a 440 Hz tone of 16-bit samples in real
 * time, at the sample rate the recorder asked for.
 */
package com.ralderen.app.standin

import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

class PacedMicrophone(private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
  private val started = System.nanoTime()
  private var delivered = 0L

  override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
    val samples = sizeInBytes / 2
    val due = started + (delivered + samples) * 1_000_000_000L / sampleRate
    val wait = due - System.nanoTime()
    if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
    for (index in 0 until samples) {
      val sample = (sin(2 * PI * 440 * (delivered + index) / sampleRate) * 8000).toInt()
      audioData[offsetInBytes + 2 * index] = sample.toByte()
      audioData[offsetInBytes + 2 * index + 1] = (sample shr 8).toByte()
    }
    delivered += samples
    return samples * 2
  }

  companion object {
    fun install() = ShadowAudioRecord.setSourceProvider { record -> PacedMicrophone(record.sampleRate) }
  }
}
