/* Stand-in for Play services' OnSuccessListener, as the Task stand-in calls it. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
