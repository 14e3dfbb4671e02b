package com.google.android.gms.games;

import android.accounts.Account;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games: the signed-in account's name, leaderboards {@link j} and achievements
 * {@link g}. The client is the signed-in account. Scores and unlocks are kept here instead of
 * reaching Google's servers, and the screens are intents for the Play Games app.
 */
public final class b_2 {
    private static final List<String> RECEIVED = new ArrayList<String>();

    /** The account name of the client. */
    public static String b(final Account client) {
        return client.name;
    }

    /** What Play Games received since the last call, one line each, oldest first. */
    public static synchronized List<String> takeReceived() {
        final List<String> received = new ArrayList<String>(RECEIVED);
        RECEIVED.clear();
        return received;
    }

    private static synchronized void receive(final String line) {
        RECEIVED.add(line);
    }

    private static Intent screen(final String action, final Account client) {
        return new Intent(action).putExtra("account", client.name);
    }

    /** Leaderboards. */
    public static final class j {
        /** The leaderboards screen. */
        public static Intent a(final Account client) {
            return screen("com.google.android.gms.games.VIEW_LEADERBOARDS", client);
        }

        /** Submits a score. */
        public static void a(final Account client, final String leaderboardId, final long score) {
            receive("score " + leaderboardId + " " + score + " by " + client.name);
        }
    }

    /** Achievements. */
    public static final class g {
        /** The achievements screen. */
        public static Intent a(final Account client) {
            return screen("com.google.android.gms.games.VIEW_ACHIEVEMENTS", client);
        }

        /** Unlocks an achievement. */
        public static void a(final Account client, final String achievementId) {
            receive("unlock " + achievementId + " by " + client.name);
        }
    }
}
