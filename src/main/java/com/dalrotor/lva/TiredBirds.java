/*
 * Hosts the native game in a GL surface view and connects it to ads, in-app billing, Play Games
 * sign-in, analytics and push registration. Native code sends string arrays into
 * handlerBlaCommand, which dispatches on the first element, and results go back through static
 * Cocos2dxActivity calls such as nativeAddCommand1, nativeBuyItem and nativeBuyItemCancel.
 * productId is shared state: buy, consume and restore store it before an asynchronous inventory
 * query, and the listeners read it when the query returns, so a second command issued meanwhile
 * changes which product the first callback reports. onCreate must run before any command, since it
 * builds the views and the billing helper.
 */
package com.dalrotor.lva;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.a$1;
import android.view.View;
import android.widget.FrameLayout;

import com.a.a.a.a.b$1;
import com.a.a.a.a.b$3;
import com.a.a.a.a.c;
import com.a.a.a.a.d;
import com.a.a.a.a.e;
import com.dalrotor.lib.Cocos2dxActivity;
import com.dalrotor.lib.Cocos2dxGLSurfaceView;
import com.dalrotor.lib.Cocos2dxRenderer;
import com.dalrotor.lib.Cocos2dxTypefaces;
import com.google.android.gms.games.b_2;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.pushsdk.PushService;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiredBirds extends com.google.a.a.a.a {    
	static {
		// Runs once when the class is first loaded, so the game library is present before onCreate
		// reaches nativeSetPaths or any other native call.
		System.loadLibrary("game");
	}
	private Cocos2dxGLSurfaceView glView;
	
	/**
	 * An empty string means no token has been fetched yet; both login paths test for "" to choose
	 * between starting TokenFetchTask and reusing the cached token.
	 */
	String authToken = "";
	
	/**
	 * Product id of the billing request in flight; restore sets it to the empty string, and every
	 * billing listener reads it back rather than taking it as a parameter.
	 */
	String productId = "";
	
	com.a.a.a.a.b billingHelper;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Cocos2dxTypefaces.addFromAsset(this, "font.ttf", "");
		Cocos2dxActivity.hasStatusBar = false;
		
		Cocos2dxActivity.enableMultiTouch = true;
		
		super.onCreate(savedInstanceState);
		
		GameAnalytics.setCampaignListener(toastLoginListener);
		GameAnalytics.initialize(this, "YOUR_TOAST_APP_KEY", "YOUR_TOAST_COMPANY_ID", "1.0");
		
		// With glver set to 11 here, the later check for 20 or more fails and no version-2 EGL
		// context is requested.
		Cocos2dxActivity.glver = 11;
		
		String pkg = getApplication().getPackageName();
		Cocos2dxActivity.packageName = pkg;
		
		ApplicationInfo appInfo = null;
		PackageManager packMgmr = getApplication().getPackageManager();
		// Without the package's ApplicationInfo there is no sourceDir to hand to native code, so
		// startup stops with a RuntimeException.
		try {
			appInfo = packMgmr.getApplicationInfo(pkg, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		String apkFilePath = appInfo.sourceDir;
		
		// Byte offset of bpk.png inside the APK, sent to nativeSetPaths with the APK path; openFd
		// only works for assets stored uncompressed, so any other case leaves it 0.
		long offset = 0;
		
		final AssetManager am = getApplication().getAssets();
		try
	    {
	        final AssetFileDescriptor afd = am.openFd("bpk.png");
	        if (afd != null)
	        {
	            offset = afd.getStartOffset();
	            afd.close();
	        }
	    }
	    catch (final IOException e)
	    {
	        // asset not readable; offset stays 0
	    }
		
		new StringBuilder().append(pkg).append(",").append(apkFilePath).append(",").append(offset);
			
		Cocos2dxActivity.nativeSetPaths(pkg, apkFilePath, offset);
		
		final FrameLayout fl = new FrameLayout(this);
		
		Cocos2dxActivity.screenY = 0;
		// With screenY just set to 0, this sum leaves screenHeight unchanged.
		Cocos2dxActivity.screenHeight = Cocos2dxActivity.screenHeight + Cocos2dxActivity.screenY;
		
		glView = new Cocos2dxGLSurfaceView(this);
		fl.addView(glView);
		
		// overlay layer, kept in the inherited view field
		view = new FrameLayout(this);
		final View v = new View(this);
		view.addView(v);
		
		// Added after glView, so this FrameLayout draws the overlay layer above the game surface.
		fl.addView(view);
		
		if (Cocos2dxActivity.glver >= 20) {
			glView.setEGLContextClientVersion(2);
		}
		
		glView.setCocos2dxRenderer(new Cocos2dxRenderer());
		
		setContentView(fl);
		
		UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", unityAdsListener);
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		billingHelper = new com.a.a.a.a.b(this, base64EncodedPublicKey);
		
		billingHelper.a();
		
		billingHelper.a_4 = false;
		
		// Receives the setup outcome, either from the service connection after binding or directly
		// below when no billing service resolves; a failure only builds a message string.
		final com.a.a.a.a.b.e setupListener = new com.a.a.a.a.b.e() {
			@Override
			public final void a(final c result) {
				if (!result.a()) {
					// Oh noes, there was a problem.
					new StringBuilder("Problem setting up in-app billing: ").append(result);
				}
			}
		};
		
		// bind to the Play Store billing service
		billingHelper.a();
		// Setup may run only once per helper object.
		if (billingHelper.c) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		billingHelper.l = new b$1(billingHelper, setupListener);
		// The intent names the Play Store package because Android 5.0 and later reject binding a
		// service through an implicit intent.
		final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		final List<ResolveInfo> services = billingHelper.j.getPackageManager().queryIntentServices(serviceIntent, 0);
		// When no service answers the intent, as on a device without the Play Store, the listener
		// gets result code 3 at once instead of waiting on a connection.
		if (services != null && !services.isEmpty()) {
			billingHelper.j.bindService(serviceIntent, billingHelper.l, 1);
		} else {
			setupListener.a(new c(3, "Billing service unavailable on device."));
		}
	}
	
	/**
	 * Only the ready and finish callbacks queue a command for native code; start and error are
	 * ignored.
	 */
	IUnityAdsListener unityAdsListener = new IUnityAdsListener() {
		@Override
		public final void onUnityAdsReady(final String zoneId) {
			Cocos2dxActivity.nativeAddCommand1("onAdFetchCompleted", "");
		}
		
		@Override
		public final void onUnityAdsStart(final String zoneId) {
			
		}
		
		@Override
		public final void onUnityAdsFinish(final String zoneId, final UnityAds.FinishState result) {
			// Any finish state other than COMPLETED, such as SKIPPED or ERROR, is reported to
			// native code as onAdSkipped.
			if(result != UnityAds.FinishState.COMPLETED) {
				Cocos2dxActivity.nativeAddCommand1("onAdSkipped", "");
			}else {
				Cocos2dxActivity.nativeAddCommand1("onAdCompleted", "");
			}
		}
		
		@Override
		public final void onUnityAdsError(final UnityAds.UnityAdsError error, final String message) {
			
		}
	};
	
	/**
	 * Handles the buy command's inventory query: when result.b() is true it cancels, when
	 * inventory.b(productId) is true the stored entry is sent to nativeBuyItem with no new
	 * purchase, and otherwise the purchase flow for productId as an "inapp" item starts right
	 * here.
	 */
	com.a.a.a.a.b.f buyInventoryListener = new com.a.a.a.a.b.f() {
		@Override
		public final void a(final c result, final d inventory) {
			if (result.b()) {
				new StringBuilder("Failed to query inventory: ").append(result);
				Cocos2dxActivity.nativeBuyItemCancel(productId);
				return;
			}
			
			if (inventory.b(productId)) {
				final e purchase = inventory.a(productId);
				Cocos2dxActivity.nativeBuyItem(purchase.d, purchase.j, purchase.i);
			}else {
				try {
					// start the purchase flow for the item not owned yet
					final com.a.a.a.a.b helper = billingHelper;
					final String sku = productId;
					final com.a.a.a.a.b.d listener = purchaseFinishedListener;
					helper.a();
					helper.a("launchPurchaseFlow");
					helper.b("launchPurchaseFlow");
					if ("inapp".equals("subs") && !helper.f_3) {
						final c subsResult = new c(-1009, "Subscriptions are not available.");
						helper.b();
						if (listener != null) {
							listener.a(subsResult, null);
						}
					} else {
						try {
							new StringBuilder("Constructing buy intent for ").append(sku).append(", item type: ")
									.append("inapp");
							// A response of 0 goes on to launch the returned BUY_INTENT; any other
							// value reaches purchaseFinishedListener as an error result carrying
							// that code.
							final Bundle buyIntentBundle = helper.k.a(3, helper.j.getPackageName(), sku, "inapp", "");
							final int response = com.a.a.a.a.b.a(buyIntentBundle);
							if (response != 0) {
								new StringBuilder("Unable to buy item, Error response: ").append(com.a.a.a.a.b.a(response));
								helper.b();
								final c errorResult = new c(response, "Unable to buy item");
								if (listener != null) {
									listener.a(errorResult, null);
								}
							} else {
								final PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
								new StringBuilder("Launching buy intent for ").append(sku)
										.append(". Request code: 10001");
								// The request code, listener and item type are stored on the
								// helper before launching, and the same 10001 goes to
								// startIntentSenderForResult, so the result arriving in
								// onActivityResult carries the code the helper holds.
								helper.m = 10001;
								helper.p = listener;
								helper.n = "inapp";
								TiredBirds.this.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001,
										new Intent(), 0, 0, 0);
							}
						} catch (final IntentSender.SendIntentException ex) {
							// Failing to send the intent and failing the remote call yield
							// distinct codes, -1004 and -1001, but both go through the same
							// listener path as a bad response.
							ex.printStackTrace();
							helper.b();
							final c errorResult = new c(-1004, "Failed to send intent.");
							if (listener != null) {
								listener.a(errorResult, null);
							}
						} catch (final RemoteException ex) {
							ex.printStackTrace();
							helper.b();
							final c errorResult = new c(-1001, "Remote exception while starting purchase flow");
							if (listener != null) {
								listener.a(errorResult, null);
							}
						}
					}
				}catch(final com.a.a.a.a.b.a ex) {
					// Helper calls throwing this exception type end the buy with a cancel for
					// productId.
					Cocos2dxActivity.nativeBuyItemCancel(productId);
				}
			}
		}
	};
	
	/**
	 * Handles the query started by consume and restore: when inventory.b(productId) is true that
	 * one entry is consumed on a background thread, otherwise every key of inventory.b is sent to
	 * nativeBuyItem; restore passes productId "".
	 */
	com.a.a.a.a.b.f consumeInventoryListener = new com.a.a.a.a.b.f() {
		@Override
		public final void a(final c result, final d inventory) {
			if (result.b()) {
				Cocos2dxActivity.nativeBuyItemCancel(productId);
				return;
			}
			
			if (inventory.b(productId)) {
				try {
					// consume the owned item on a background thread
					final com.a.a.a.a.b helper = billingHelper;
					final e purchase = inventory.a(productId);
					final com.a.a.a.a.b.b_2 listener = consumeFinishedListener;
					helper.a();
					helper.a("consume");
					final List<e> purchases = new ArrayList<e>();
					purchases.add(purchase);
					// new Handler() binds to the Looper of the thread running this callback and
					// throws if that thread has none; it is handed with the purchase list and
					// listener to the worker thread.
					final Handler handler = new Handler();
					helper.b("consume");
					new Thread(new b$3(helper, purchases, listener, handler)).start();
				}catch(final com.a.a.a.a.b.a ex) {
					Cocos2dxActivity.nativeBuyItemCancel(productId);
				}
			}else {
				// The keys are copied to a list so they can be walked by index while inventory.a
				// looks each one up.
				final List<String> keyList = new ArrayList<String>(inventory.b.keySet());
				
				for(int i = 0; i < keyList.size(); i++) {
					final e purchase = inventory.a(keyList.get(i));
					Cocos2dxActivity.nativeBuyItem(purchase.d, purchase.j, purchase.i);
				}
			}
		}
	};
	
	/**
	 * Reports a completed purchase with the same three fields, d, j and i, that the inventory
	 * paths send; an error result cancels productId instead.
	 */
	com.a.a.a.a.b.d purchaseFinishedListener = new com.a.a.a.a.b.d() {
		@Override
		public final void a(final c result, final e purchase) {
			if (result.b()) {
				new StringBuilder("Error purchasing: ").append(result);
				Cocos2dxActivity.nativeBuyItemCancel(productId);
				return;
			}
			
			Cocos2dxActivity.nativeBuyItem(purchase.d, purchase.j, purchase.i);
		}
	};
	
	/**
	 * Neither outcome sends anything to native code; both only build message strings.
	 */
	com.a.a.a.a.b.b_2 consumeFinishedListener = new com.a.a.a.a.b.b_2() {
		@Override
		public final void a(final e purchase, final c result) {
			new StringBuilder("Consumption finished. Purchase: ").append(purchase).append(", result: ").append(result);
			if(!result.a()) {
				new StringBuilder("Error while consuming: ").append(result);
			}
		}
	};
	
	GameAnalytics.CampaignListener toastLoginListener = new GameAnalytics.CampaignListener() {
		@Override
		public final void onCampaignViewBuilt(final String adspace) {
			// Only the "login" ad space is shown as soon as it is built; other campaigns wait for
			// an explicit toastcampaign command.
			if(adspace.equals("login")) {
				GameAnalytics.showCampaign(adspace, TiredBirds.this);
			}
		}
	};
	
	private void queryPurchases(final String itemName) {
		// Stored before the query because consumeInventoryListener reads productId, not an
		// argument, when the result arrives.
		productId = itemName;

		try {
			billingHelper.a(consumeInventoryListener);
		}catch(final com.a.a.a.a.b.a e) {
			Cocos2dxActivity.nativeBuyItemCancel(productId);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The GL view is paused and resumed together with the activity, and the analytics
		// deactivation here pairs with the activation traced in onResume.
		glView.onPause();
		
		GameAnalytics.traceDeactivation(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		
		GameAnalytics.traceActivation(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// Play Games sign-in failed
	@Override
	public final void a() {
		Cocos2dxActivity.nativeAddCommand1("onGPLoginFailed", "");
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		// Code 1 is the one passed to requestPermissions by the gplogin command; an empty
		// grantResults, as when the request is cancelled, counts as a denial.
		switch (requestCode) {
			case 1: // GET_ACCOUNTS request
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						// A cached token is sent straight back; otherwise TokenFetchTask fetches
						// one off the main thread and reports from onPostExecute.
						if(authToken.equals("")) {
							new TokenFetchTask().execute(b_2.b(c()));
						}else {
							Cocos2dxActivity.nativeAddCommand2("onGPLoginSuccess", b_2.b(c()), authToken);
						}
					} catch (final Exception e) {
						Cocos2dxActivity.nativeAddCommand1("onGPLoginFailed", "");
					}
				}else {
					Cocos2dxActivity.nativeAddCommand1("onGPLoginFailed", "");
				}
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Pass on the activity result to the helper for handling
		if (!billingHelper.a(requestCode, resultCode, data)) {
			// not handled by the billing helper
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected final void handlerBlaCommand(final String[] cmds) {
		// cmds[0] names the command and later elements are its arguments, read by position with no
		// length check and parsed with Integer.parseInt or Float.parseFloat where numeric, so a
		// short or malformed array throws from here.
		if(cmds[0].equals("exit")) {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// finish alone would leave the process and its loaded native library running;
					// System.exit ends the process after the activity is finished.
					finish();
					System.exit(0);
				}
			});
		}else if(cmds[0].equals("viewranking")) {		
			if(d()) {
				startActivityForResult(b_2.j.a(c()), 5001);
			}else {
				e();
			}
		}else if(cmds[0].equals("viewachieve")) {
			if(d()) {
				startActivityForResult(b_2.g.a(c()), 5001);
			}else {
				e();
			}
		}else if(cmds[0].equals("highscore")) {
			final String jid = cmds[1];
			// For example {"highscore", id, "1200"} submits 1200, but only while d() is true;
			// otherwise the score is dropped.
			final int score = Integer.parseInt(cmds[2]);
			
			if(d()) {
				b_2.j.a(c(), jid, score);
			}
		}else if(cmds[0].equals("achieve")) {
			final String ach_id = cmds[1];
			
			if(d()) {
				b_2.g.a(c(), ach_id);
			}
		}else if(cmds[0].equals("gplogin")) {
			if(d()) {
				// Checks GET_ACCOUNTS for this process's own pid and uid; only when granted does
				// the token path run directly.
				if (checkPermission(android.Manifest.permission.GET_ACCOUNTS, android.os.Process.myPid(), android.os.Process.myUid())
						== PackageManager.PERMISSION_GRANTED) {
					try {
						if(authToken.equals("")) {
							new TokenFetchTask().execute(b_2.b(c()));
						}else {
							Cocos2dxActivity.nativeAddCommand2("onGPLoginSuccess", b_2.b(c()), authToken);
						}
					} catch (final Exception e) {
						Cocos2dxActivity.nativeAddCommand1("onGPLoginFailed", "");
					}
				}else {
					// The request is made when below M or when no rationale needs showing;
					// otherwise, after an earlier denial, the login fails.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
							|| !shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS)) {
						final String[] permissions = {android.Manifest.permission.GET_ACCOUNTS};
						
						// request the permission the way the support library does
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (this instanceof android.support.v4.app.b.a) {
								((android.support.v4.app.b.a) this).a();
							}
							requestPermissions(permissions, 1);
						} else if (this instanceof android.support.v4.app.a.a_2) {
							new Handler(Looper.getMainLooper()).post(new a$1(permissions, this));
						}
					} else {
						Cocos2dxActivity.nativeAddCommand1("onGPLoginFailed", "");
					}
				}
			}else {
				// When d() is false the failure is reported to native code first, then e() is
				// called.
				Cocos2dxActivity.nativeAddCommand1("onGPLoginFailed", "");
				e();
			}
		}else if(cmds[0].equals("gplogout")) {
			f();
		}else if(cmds[0].equals("toastlogin")) {
			final String userId = cmds[1];
			
			// The user id is set before activation is traced and before push registration, which
			// uses the same id.
			GameAnalytics.setUserId(userId);
			
			GameAnalytics.traceActivation(this);
			
			final Map<String, Object> options = new HashMap<String, Object>();
			
			options.put("activity", this);
			options.put("senderId", "YOUR_GCM_SENDER_ID");
			options.put("serverUrl", "https://api-push.cloud.pridalio.com");
			options.put("channel", "default-channel");
			options.put("pushType", "GCM");
			options.put("isNotificationAgreement", true);
			options.put("isAdAgreement", true);
			options.put("isNightAdAgreement", true);
			options.put("country", "KR");
			options.put("language", "ko");
			// The timeout is boxed as a Double, so 30d rather than the int 30.
			options.put("timeout", 30d);
			
			PushService.register("YOUR_TOAST_PUSH_APP_KEY", userId, new com.pridalio.android.pushsdk.PushListeners.PushCallback() {}, options);
		}else if(cmds[0].equals("toastcampaign")) {
			GameAnalytics.showCampaign(cmds[1], this);
		}else if(cmds[0].equals("toastlv")) {
			GameAnalytics.traceLevel(Integer.parseInt(cmds[1]));
		}else if(cmds[0].equals("toastfriend")) {
			GameAnalytics.traceFriendCount(Integer.parseInt(cmds[1]));
		}else if(cmds[0].equals("toastpurchase")) {
			GameAnalytics.tracePurchase(cmds[1], Float.parseFloat(cmds[2]), Float.parseFloat(cmds[2]), "KRW", Integer.parseInt(cmds[3]));
		}else if(cmds[0].equals("toastacquisition")) {
			GameAnalytics.traceMoneyAcquisition(cmds[1], cmds[2], Float.parseFloat(cmds[3]), Integer.parseInt(cmds[4]));
		}else if(cmds[0].equals("toastconsumption")) {
			GameAnalytics.traceMoneyConsumption(cmds[1], cmds[2], Float.parseFloat(cmds[3]), Integer.parseInt(cmds[4]));
		}else if(cmds[0].equals("toastevt")) {
			// toastevt needs seven elements: four strings, then a float in cmds[5] and an int in
			// cmds[6].
			GameAnalytics.traceEvent(cmds[1], cmds[2], cmds[3], cmds[4], Float.parseFloat(cmds[5]), Integer.parseInt(cmds[6]));
		}else if(cmds[0].equals("buy")) {
			// productId is set before the query so buyInventoryListener knows which item to buy
			// when the inventory arrives.
			productId = cmds[1];

			try {
				billingHelper.a(buyInventoryListener);
			}catch(final com.a.a.a.a.b.a e) {
				Cocos2dxActivity.nativeBuyItemCancel(productId);
			}
		}else if(cmds[0].equals("consume")) {
			queryPurchases(cmds[1]);
		}else if(cmds[0].equals("restore")) {
			queryPurchases("");
			
		}else if(cmds[0].equals("openurl")) {
			// If no activity handles ACTION_VIEW for the URL, startActivity throws
			// ActivityNotFoundException.
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cmds[1]));
			startActivity(browserIntent);
		}else if(cmds[0].equals("reqPushId")) {
			
		}else if(cmds[0].equals("adstart")) {
			// When no ad is ready the native side hears onAdFetchFailed at once instead of
			// waiting.
			if(UnityAds.isReady()) {
				UnityAds.show(this);
			}else {
				Cocos2dxActivity.nativeAddCommand1("onAdFetchFailed", "");
			}
		}else if(cmds[0].equals("log")) {
			
		}
	}
	
	/**
	 * doInBackground runs fetchToken off the main thread and onPostExecute runs back on it;
	 * failures are returned as strings starting with "error -" rather than thrown.
	 */
	private final class TokenFetchTask extends AsyncTask<String, Integer, String> {
		@Override
		protected final String doInBackground(final String... params) {
			return fetchToken(params);
		}
		
		@Override
		protected final void onPostExecute(final String result) {
			// For example "error - Network error java.io.IOException" reports onGPLoginFailed,
			// while any other string is cached in authToken and sent with onGPLoginSuccess.
			if (result.startsWith("error -")) {
				Cocos2dxActivity.nativeAddCommand1("onGPLoginFailed", "");
			}
			else {
				authToken = result;

				Cocos2dxActivity.nativeAddCommand2("onGPLoginSuccess", b_2.b(c()), authToken);
			}
		}
		
		private String fetchToken(final String... accountName) {
			String token;
			try {
				token = com.google.android.gms.auth.b.a(TiredBirds.this, accountName[0], "oauth2:email");
			} catch (final com.google.android.gms.auth.c e) {
				token = "error - Play Services needed " + e;
			} catch (final com.google.android.gms.auth.d e) {
				// The recovery intent is started with request code 1, so its result reaches
				// onActivityResult, which offers it to the billing helper before the superclass;
				// the fetch still returns an error string.
				final Intent recoveryIntent = e.a == null ? null : new Intent(e.a);
				TiredBirds.this.startActivityForResult(recoveryIntent, 1);
				token = "error - Autorization needed " + e;
			} catch (final IOException e) {
				token = "error - Network error " + e;
			} catch (final com.google.android.gms.auth.a e) {
				token = "error - Other auth error " + e;
			}
			
			return token;
		}
	}
}
