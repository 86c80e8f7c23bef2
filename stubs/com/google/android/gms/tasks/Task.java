/* Stand-in for Play services' Task, as the FirebaseMessaging stand-in returns it: already done. */
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { listener.onSuccess(result); return this; }
}
