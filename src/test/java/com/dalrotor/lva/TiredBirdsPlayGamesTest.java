/*
 * Exercises the gplogin, gplogout, highscore, achieve, viewranking and viewachieve commands
 * against a shadowed AccountManager holding one Google account. Results reach the game as
 * onGPLoginSuccess with account and token, or as onGPLoginFailed, and Play Games calls appear in
 * Game.out as play games lines. The tests cover a token fetched once and reused, the accounts
 * permission request and each answer to it, a device without the account, a token that needs
 * consent, and scores and screens before and after sign-out.
 */
package com.dalrotor.lva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TiredBirdsPlayGamesTest {
	/**
	 * The single permission gplogin asks for, kept as an array so it can be granted and answered
	 * directly.
	 */
	private static final String[] ACCOUNTS = {Manifest.permission.GET_ACCOUNTS};
	private final Application app = RuntimeEnvironment.getApplication();
	private final Account account = new Account("player@example.com", "com.google");

	/** The device has the Google account (and its token for the game's scope when given one). */
	private TiredBirds startWithAccount(final String token) {
		shadowOf(AccountManager.get(app)).addAccount(account);
		// The token is stored for the oauth2:email scope, the scope the game asks for.
		AccountManager.get(app).setAuthToken(account, "oauth2:email", token);
		return Game.start();
	}

	@Test
	public void gploginFetchesTheTokenOnceAndReusesIt() throws InterruptedException {
		shadowOf(app).grantPermissions(ACCOUNTS);
		startWithAccount("token1");
		Game.command("gplogin");
		Game.await("nativeAddCommand2 onGPLoginSuccess player@example.com token1\n");
		// Changing the stored token after a successful login shows whether the next gplogin asks
		// again or reuses token1.
		AccountManager.get(app).setAuthToken(account, "oauth2:email", "token2");
		Game.out.reset();
		Game.command("gplogin");
		// Checked right after the command without awaiting, since the reused token is reported
		// without any background fetch.
		assertTrue(Game.out.toString().startsWith("nativeAddCommand2 onGPLoginSuccess player@example.com token1\n"));
	}

	@Test
	public void gploginAsksForTheAccountsPermission() throws InterruptedException {
		final TiredBirds activity = startWithAccount("token1");
		Game.command("gplogin");
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request uses code 1, the same code then passed to onRequestPermissionsResult.
		assertEquals(1, request.requestCode);
		assertEquals(ACCOUNTS[0], request.requestedPermissions[0]);
		// A denial is reported as a failed login; a later grant for the same code resumes the
		// login, which then succeeds.
		activity.onRequestPermissionsResult(1, ACCOUNTS, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(Game.out.toString().endsWith("nativeAddCommand1 onGPLoginFailed \n"));
		activity.onRequestPermissionsResult(1, ACCOUNTS, new int[] {PackageManager.PERMISSION_GRANTED});
		Game.await("nativeAddCommand2 onGPLoginSuccess player@example.com token1\n");
		// denied before: no new request, the login fails
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS[0], true);
		Game.out.reset();
		Game.command("gplogin");
		assertTrue(Game.out.toString().startsWith("nativeAddCommand1 onGPLoginFailed \n"));
	}

	@Test
	public void gploginWithoutGoogleAccountFails() {
		// No account is added here, so gplogin fails straight away.
		Game.start();
		Game.out.reset();
		Game.command("gplogin");
		assertTrue(Game.out.toString().startsWith("nativeAddCommand1 onGPLoginFailed \n"));
	}

	@Test
	public void gploginNeedingConsentStartsItsIntentAndFails() throws InterruptedException {
		shadowOf(app).grantPermissions(ACCOUNTS);
		// An authenticator for the account type together with a null token makes the token request
		// need consent.
		shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
		final TiredBirds activity = startWithAccount(null);
		Game.command("gplogin");
		Game.await("nativeAddCommand1 onGPLoginFailed \n");
		// The consent screen is started for result with request code 1.
		assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void playGamesScoresAndScreensWhenSignedInElseSignInBegins() {
		final TiredBirds activity = startWithAccount(null);
		// The score and the achievement go through while signed in; they are checked at the end
		// against the play games lines.
		Game.command("highscore board1 1200");
		Game.command("achieve ach1");
		assertScreen(activity, "viewranking", "com.google.android.gms.games.VIEW_LEADERBOARDS");
		assertScreen(activity, "viewachieve", "com.google.android.gms.games.VIEW_ACHIEVEMENTS");

		Game.command("gplogout");
		// After gplogout this 1300 score is never sent, which is why it is missing from the
		// expected lines below.
		Game.command("highscore board1 1300");
		Game.command("viewranking");
		// While signed out, viewranking starts no screen for result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// viewranking began sign-in
		Game.command("achieve ach2");
		// Every line not starting with play is stripped, leaving the Play Games calls in order:
		// the 1200 score and ach1 from before sign-out, then ach2 after the new sign-in.
		assertEquals("play games: score board1 1200 by player@example.com\nplay games: unlock ach1 by player@example.com\n"
				+ "play games: unlock ach2 by player@example.com\n", Game.out.toString().replaceAll("(?m)^(?!play).*\n", ""));
	}

	private static void assertScreen(final TiredBirds activity, final String command, final String action) {
		Game.command(command);
		final ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// Both Play Games screens are started with request code 5001.
		assertEquals(5001, screen.requestCode);
		assertEquals(action, screen.intent.getAction());
	}
}
