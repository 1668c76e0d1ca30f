// Stand-in for Google Play services' Task: no machine here has Play services. It holds a result
// that is already there and hands it to success listeners later on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
  private final TResult result;

  /**
   * Built directly with its result; Play services' Task is abstract.
   */
  public Task(TResult result) {
    this.result = result;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
    return this;
  }
}
