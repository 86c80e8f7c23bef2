/*
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services and a push server that
 * can't be had here. getToken() hands out a token made on the device, the same one for the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    final String token = "device-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return new Task<>(token); }
}
