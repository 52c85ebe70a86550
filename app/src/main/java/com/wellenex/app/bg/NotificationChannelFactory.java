/*
 * Wraps the NotificationChannel constructor in a static helper; the class requires API level 26 or
 * newer.
 */
package com.wellenex.app.bg;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
