package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN for Google Cloud Messaging (play-services-gcm), which no registry serves. It registers
 * nothing anywhere: register() makes up an id on this device and no push message ever comes
 * through it. getMessageType reads the type a push broadcast carries in its "message_type" extra.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "message";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** A new registration id for the given senders; the real service may fail on the network. */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }

    /** A broadcast without a type is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
