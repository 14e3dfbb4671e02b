/*
 * Drives PushService.register against the local HTTPS server, the instance-ID preferences and
 * PushService's config. setUp drains earlier lines and clears the static config, so no token
 * carries over between tests. register waits for the callback's code while idling the main looper.
 * The tests cover a successful registration and its saved settings, token reuse or renewal, a
 * refused or unreachable server (codes 3 and 2), and a notification from the message listener.
 */
package com.pridalio.android.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalrotor.host.HttpsStubServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Instance-ID preferences holding the token, lastToken and appVersion that the tests read and
     * change.
     */
    private final SharedPreferences iid = app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    /**
     * Null until onRegister runs; register resets it before each call.
     */
    private Integer result;

    @Before
    public void setUp() {
        HttpsStubServer.start();
        HttpsStubServer.takeReceived();
        // config is static, so a token left by an earlier test would otherwise be sent again.
        PushService.config.clear();
    }

    /** TiredBirds' options for toastlogin. */
    private Map<String, Object> options() {
        final Map<String, Object> options = new HashMap<String, Object>();
        // The Application object goes in as the "activity" option.
        options.put("activity", app);
        options.put("senderId", "sender");
        options.put("serverUrl", "https://api-push.cloud.pridalio.com");
        options.put("channel", "default-channel");
        options.put("pushType", "GCM");
        options.put("isNotificationAgreement", true);
        options.put("isAdAgreement", true);
        options.put("isNightAdAgreement", true);
        options.put("country", "KR");
        options.put("language", "ko");
        // A Double, as 30d.
        options.put("timeout", 30d);
        return options;
    }

    /** Registers and returns the code the callback's onRegister got. */
    private int register(final String uid, final Map<String, Object> options) throws InterruptedException {
        result = null;
        // register's own 0 only means the call was accepted; the outcome comes through onRegister.
        assertEquals(0, PushService.register("key", uid, new PushListeners.PushCallback() {
            public void onRegister(final Integer code) {
                result = code;
            }
        }, options));
        // At most 1000 rounds of 10 ms. If onRegister never runs, result stays null and unboxing
        // it for the int return throws NullPointerException.
        for (int i = 0; result == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private String storedToken() {
        // The key joins the sender id "sender" and the push type "GCM".
        return iid.getString("token||sender|GCM", null);
    }

    @Test
    public void registersTokenWithServerAndSavesConfig() throws Exception {
        assertEquals(0, register("user1", options()));
        final String token = storedToken();
        // Exactly one request, carrying the token just saved in the instance-ID preferences.
        assertEquals(Arrays.asList("push token appKey=key uid=user1 token=" + token), HttpsStubServer.takeReceived());
        assertEquals("user1", app.getSharedPreferences("toast.pushsdk", 0).getString("uid", null));
        assertEquals("key", app.getSharedPreferences("toast.pushsdk", 0).getString("appKey", null));
        final SharedPreferences config = PushService.getPreferences(app);
        assertEquals(token, config.getString("token", null));
        assertEquals("sender", config.getString("senderId", null));
        assertEquals("https://api-push.cloud.pridalio.com", config.getString("serverUrl", null));
        assertEquals("KR", config.getString("country", null));
        assertTrue(config.getBoolean("isNotificationAgreement", false));

        // a token already in the config is registered again without a new one
        iid.edit().clear().commit();
        assertEquals(0, register("user2", options()));
        assertEquals(Arrays.asList("push token appKey=key uid=user2 token=" + token), HttpsStubServer.takeReceived());
        assertNull(storedToken());
    }

    @Test
    public void storedTokenIsReusedUntilAWeekOldOrAnotherAppVersion() throws Exception {
        register("user1", options());
        final String token = storedToken();
        // Without a config token the preferences are consulted; the one stored is under a week
        // old, so it is kept.
        PushService.config.remove("token");
        register("user1", options());
        assertEquals(token, PushService.config.get("token"));

        PushService.config.remove("token");
        // 604801 s is 7 × 86400 + 1, one second past a week, so a new token is fetched.
        iid.edit().putString("lastToken", String.valueOf(System.currentTimeMillis() / 1000L - 604801L)).commit();
        register("user1", options());
        final String weekLater = storedToken();
        assertNotEquals(token, weekLater);
        assertEquals(weekLater, PushService.config.get("token"));

        PushService.config.remove("token");
        // A stored appVersion of "0" differs from the app's version, forcing yet another token.
        iid.edit().putString("appVersion", "0").commit();
        register("user1", options());
        assertNotEquals(weekLater, PushService.config.get("token"));
    }

    @Test
    public void refusedGivesThreeAndNoAnswerTwo() throws Exception {
        // With a null uid the server answers isSuccessful false, which gives 3; nothing is saved.
        assertEquals(3, register(null, options()));
        assertEquals(1, HttpsStubServer.takeReceived().size());
        assertNull(PushService.getPreferences(app).getString("token", null));

        final Map<String, Object> options = options();
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // connection is refused and register returns 2.
        final ServerSocket socket = new ServerSocket(0);
        socket.close();
        options.put("serverUrl", "http://127.0.0.1:" + socket.getLocalPort());
        assertEquals(2, register("user1", options));
        assertNull(PushService.getPreferences(app).getString("token", null));
    }

    @Test
    public void messageListenerPostsNotification() {
        Robolectric.buildService(PushListeners.PushMessageListener.class,
                new Intent().putExtra("title", "Hello").putExtra("message", "World")).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The listener posts exactly one notification, with id 1, built from the title and message
        // extras.
        assertEquals(1, shadowOf(manager).size());
        final Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
