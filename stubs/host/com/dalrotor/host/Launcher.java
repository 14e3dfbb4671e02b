package com.dalrotor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotor.lib.Cocos2dxActivity;
import com.dalrotor.lva.MyGcmListener;
import com.dalrotor.lva.TiredBirds;
import com.google.android.gms.games.b_2;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (mvn -B -q test-compile exec:exec -Dcommands=FILE): runs the app under
 * Robolectric as a device would, and plays the native game's side from the command file. The
 * device has a Google account whose owner let the game read their email (GET_ACCOUNTS granted, a
 * token for "oauth2:email"), a browser for http and https, the Play Store's billing service (the
 * stand-in) and the stand-in servers. TiredBirds goes through onCreate and onResume; then each line
 * of the file (fields split on spaces) is either one of the host's: {@code pause}, {@code resume},
 * {@code push <title> <body>} (a GCM message to MyGcmListener), {@code tap <id>} (the player's click
 * on the view with that id), or a game command, handed to the activity through the engine as
 * the native game does; the Play Store's purchase screen comes back cancelled. After each line it lets the main looper (its clock
 * running with real time) and the background work run, and prints what came back.
 */
public final class Launcher {
    public static void main(final String[] args) {
        System.setProperty("commands", args[0]);
        final Result result = new JUnitCore().run(Device.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the app on the device. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Device {
        private final Application app = RuntimeEnvironment.getApplication();
        private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
        private TiredBirds activity;
        private ShadowActivity.IntentSenderRequest answered;
        private List<String> onScreen = Collections.emptyList();

        @Test
        public void run() throws Exception {
            final Account account = new Account("player@example.com", "com.google");
            shadowOf(AccountManager.get(app)).addAccount(account);
            AccountManager.get(app).setAuthToken(account, "oauth2:email", UUID.randomUUID().toString());
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            final ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
            final IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addCategory(Intent.CATEGORY_BROWSABLE);
            web.addDataScheme("http");
            web.addDataScheme("https");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
            BillingService.install(app);
            StubServer.start();
            HttpsStubServer.start();
            final ActivityController<TiredBirds> controller = Robolectric.buildActivity(TiredBirds.class).setup();
            activity = controller.get();
            settle();
            for (final String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
                System.out.println("> " + line);
                final String[] fields = line.split(" ", 3);
                if (fields[0].equals("pause")) {
                    controller.pause();
                } else if (fields[0].equals("resume")) {
                    controller.resume();
                } else if (fields[0].equals("push")) {
                    Robolectric.buildService(MyGcmListener.class,
                            new Intent().putExtra("title", fields[1]).putExtra("body", fields[2])).create().startCommand(0, 1);
                } else if (fields[0].equals("tap")) {
                    tap(Integer.parseInt(fields[1]));
                } else {
                    Cocos2dxActivity.blaCommand(line);
                }
                settle();
            }
        }

        /** The player's click on the view with this id in the topmost view on the activity's content that holds one. */
        private void tap(final int id) {
            final ViewGroup content = activity.findViewById(android.R.id.content);
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                final View view = content.getChildAt(i).findViewById(id);
                if (view != null) {
                    // performClick calls the listener even when the view is disabled, hidden or
                    // covered by a later sibling, where a real touch would not reach it.
                    view.performClick();
                    return;
                }
            }
            System.out.println("nothing to tap: " + id);
        }

        /** Runs the main looper and waits for the background work: until 1 s passes quietly, at most 6 s. */
        private void settle() throws InterruptedException {
            final ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int round = 0, quiet = 0; quiet < 10 && round < 60; round++) {
                looper.idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                quiet = report() || !looper.isIdle() ? 0 : quiet + 1;
            }
        }

        /** Prints what came back since the last call; whether anything did. */
        private boolean report() {
            final List<String> lines = new ArrayList<String>();
            int printed = 0;
            for (final String line : StubServer.takeReceived()) {
                lines.add("server: " + line);
            }
            for (final String line : HttpsStubServer.takeReceived()) {
                lines.add("https server: " + line);
            }
            for (final String line : BillingService.takeReceived()) {
                lines.add("billing: " + line);
            }
            for (final String line : b_2.takeReceived()) {
                lines.add("play games: " + line);
            }
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
                lines.add("activity started" + (started.requestCode >= 0 ? " for result " + started.requestCode : "") + ": "
                        + describe(started.intent));
            }
            final ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            if (request != null && request != answered) {
                answered = request;
                final Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
                lines.add("intent sender started for result " + request.requestCode);
                if (BillingService.isPurchaseScreen(screen)) {
                    final ActivityResult result = BillingService.purchaseScreen(screen, false);
                    lines.add("purchase screen: cancelled");
                    printed += print(lines);
                    shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
                }
            }
            for (final Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if (notified.add(notification)) {
                    lines.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            final List<String> views = onScreen();
            if (!views.equals(onScreen)) {
                onScreen = views;
                lines.add("on screen: " + views);
            }
            return printed + print(lines) > 0;
        }

        /** The views on the activity's screen: the game's layout, then any over it (promotions), each with its children. */
        private List<String> onScreen() {
            final ViewGroup content = activity.findViewById(android.R.id.content);
            final List<String> views = new ArrayList<String>();
            for (int i = 0; i < content.getChildCount(); i++) {
                final StringBuilder view = new StringBuilder(content.getChildAt(i).getClass().getSimpleName());
                if (content.getChildAt(i) instanceof ViewGroup) {
                    final ViewGroup group = (ViewGroup) content.getChildAt(i);
                    for (int j = 0; j < group.getChildCount(); j++) {
                        view.append(j == 0 ? " with " : ", ").append(group.getChildAt(j).getClass().getSimpleName());
                    }
                }
                views.add(view.toString());
            }
            return views;
        }

        private static String describe(final Intent intent) {
            return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null ? intent.getDataString() : intent.toUri(0);
        }

        private static int print(final List<String> lines) {
            final int printed = lines.size();
            for (final String line : lines) {
                System.out.println(line);
            }
            lines.clear();
            return printed;
        }
    }
}
