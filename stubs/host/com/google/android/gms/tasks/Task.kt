/*
 * Stand-in for Play services' Task: an outcome that is already known, handed to each completion
 * listener on the main looper.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
  fun onComplete(task: Task<T>)
}

class Task<T>(val isSuccessful: Boolean) {
  fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
    Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
    return this
  }
}
