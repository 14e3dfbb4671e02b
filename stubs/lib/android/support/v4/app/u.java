package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification compat: the builder {@link d} and the big-text
 * style {@link c}, built on the platform's {@link Notification.Builder}.
 */
public final class u {

    /** Big-text style. */
    public static final class c {
        /**
         * A platform class from API 16, where the support library's compat style also runs on
         * older devices.
         */
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** The big text. */
        public c a(final CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    /** Notification builder. */
    public static final class d {
        /** The content intent, started when the notification is tapped. */
        public PendingIntent d;

        private final Notification.Builder builder;

        public d(final Context context) {
            builder = new Notification.Builder(context);
        }

        /** The small icon. */
        public d a(final int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The title. */
        public d a(final CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The defaults (sound, vibration, lights): -1 for all. */
        public d b(final int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Dismissed when tapped. */
        public d a() {
            builder.setAutoCancel(true);
            return this;
        }

        public d a(final c style) {
            builder.setStyle(style.style);
            return this;
        }

        /** The text. */
        public d b(final CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.setContentIntent(d).build();
        }
    }
}
