/*
 * Stand-in for Google Play services (not the real one): Google Cloud Messaging on the device.
 * register() gives a registration id made from the sender id(s) and a random per-device id
 * ("senderId:deviceId"), kept in SharedPreferences; getMessageType() reads the "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_REG_ID_PREFIX = "registration_id:";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new GoogleCloudMessaging(appContext);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = KEY_REG_ID_PREFIX + senders;
        String registrationId = prefs.getString(key, null);
        if (registrationId == null) {
            String deviceId = prefs.getString(KEY_DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
            }
            // The id is made on the device from the joined sender ids and a stored random UUID, so
            // this stub needs no network and never throws IOException, unlike the real
            // GoogleCloudMessaging, whose register asks Google's servers for the id.
            registrationId = senders + ":" + deviceId;
            prefs.edit().putString(key, registrationId).commit();
        }
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
