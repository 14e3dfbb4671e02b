/*
 * Parses a pushed JSON promotion list, downloads each promotion's images into a SQLite-backed
 * resource cache, and queues their display through PromotionViewManager. It also records which
 * adspaces are hidden. The cache database, the highest seen modified time and two embedded bitmaps
 * are static, so initialize must run before the static methods that use cacheDatabase. The
 * download work in loadPromotions blocks on network I/O, so it has to run off the main thread.
 * View changes are therefore posted to a main-looper handler, which checks the view manager's
 * queue head under its lock before showing or dropping a promotion.
 */
package com.pridalio.android.analytics.cache;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.AnalyticsLogger.AnalyticsListener;
import com.pridalio.android.analytics.core.Analytics;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.exception.AnalyticsException;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.storage.PromotionDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds promotion state in static fields (cache database, repeat check-box bitmaps, latest modified
 * time), so every caller shares one copy.
 */
public final class PromotionCache {
	/**
	 * Eager singleton: the handler and listener belong to this one instance, while the cache state
	 * is held in static fields.
	 */
	static PromotionCache instance = new PromotionCache();

	public static PromotionCache getInstance() {
		return instance;
	}

	/**
	 * Stays null until initialize runs; getCachedResource, downloadResource and the visibility
	 * lookups dereference it directly and would throw a NullPointerException before then.
	 */
	static PromotionDatabase cacheDatabase = null;

	/**
	 * Holds the largest modifiedTime read by loadPromotions across calls; it is reset to 0 when
	 * any display in a call fails.
	 */
	static long latestModifiedTime = 0;

	public static long getLatestModifiedTime() {
		return latestModifiedTime;
	}

	static Bitmap uncheckedBitmap;
	static Bitmap checkedBitmap;
	public static Bitmap getUncheckedBitmap() { return uncheckedBitmap; }
	public static Bitmap getCheckedBitmap() { return checkedBitmap; }

	/**
	 * Bound to the main looper so that Runnables posted from the download path touch views on the
	 * UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()); 

	public AnalyticsListener listener;

	/**
	 * Of these three values, setPromotionVisibility stores only the two invisible ones; any other
	 * value just clears the adspace's row.
	 */
	public static String invisibleForever = "INVISIBLE_FOREVER";
	public static String invisible24Hr = "INVISIBLE_24HR";
	public static String visible = "VISIBLE";

	/**
	 * Creates the database wrapper and decodes the two embedded Base64 strings into the shared
	 * bitmaps; calling it again replaces all three.
	 */
	static public void initialize(Context context) {
		cacheDatabase = new PromotionDatabase(context);

		{
			byte[] decodedByteArray = Base64.decode(uncheckedImageBase64, Base64.DEFAULT);
			uncheckedBitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
		}
		{
			byte[] decodedByteArray = Base64.decode(checkedImageBase64, Base64.DEFAULT);
			checkedBitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
		}
	}

	private PromotionCache() {}

	@SuppressWarnings("deprecation")
	@Override
	protected final void finalize() throws Throwable {
		try {
			if (handler != null) {
				// A null token removes every pending Runnable and message this handler holds,
				// including queued show and failure callbacks.
				handler.removeCallbacksAndMessages(null);
				handler = null;

			}
		} finally {
			super.finalize();
		}
	}

	public static void deleteExpiredResources() {
		PromotionDatabase database = cacheDatabase;
		SQLiteDatabase db = null;
		// The cutoff is the current time rendered with the database's own dateFormat, the same
		// text form the expire column is compared against.
		Date now = Calendar.getInstance().getTime();
		try {
			db = database.getWritableDatabase();
			db.delete("ResourceCache", "expire < ?", new String[]{String.valueOf(database.dateFormat.format(now))});
		} catch (Exception e) {
			// Failures are only logged; the finally block still closes the connection if it was
			// opened.
			Logger.logError(e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns how many entries reached Promotion.fromJson successfully. A JSONException at any
	 * later step stops the loop and returns the count so far, and a missing promotionList returns
	 * 0. For example, if entry 3 lacks adspaceList, the count is already 3 when the exception ends
	 * the loop.
	 */
	public final int loadPromotions(String pushString) {
		int result = 0;
		try {
			JSONObject obj = new JSONObject(pushString);
			// 10 is used when userType is absent; the value read is written into every promotion's
			// promoId.
			int userType = 10;
			try {
				userType = obj.getInt("userType");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray pushArray = obj.getJSONArray("promotionList");

			if (pushArray != null) {
				boolean needClear = false;
				List<String> missions = new ArrayList<String>();
				for (int i = 0, size = pushArray.length(); i < size; i++) {
					JSONObject pushObject = (JSONObject) pushArray.get(i);

					Promotion promotion = Promotion.fromJson(pushObject);
					promotion.promoId = userType;
					result++;

					long modifiedTime = promotion.modifiedTime;
					// Keeps a running maximum: with times 5, 9 and 7 it ends at 9, unless it was
					// already higher.
					if (latestModifiedTime < modifiedTime) {
						latestModifiedTime = modifiedTime;
					}

					// Promo entries are shown in each adspace named in their adspaceList, while
					// other entries are shown under a reward id.
					if (promotion.isPromo()) {
						JSONArray adspaceList = pushObject.getJSONArray("adspaceList");

						for (int j = 0, adspaceListSize = adspaceList.length(); j < adspaceListSize; j++) {
							String adspaceName  = (String)adspaceList.get(j);
							// A name that already has a container is skipped, so only new names
							// are downloaded and queued.
							if (!PromotionViewManager.getInstance().hasContainer(adspaceName)) {
								boolean displaySucceed = displayPromotion(adspaceName, promotion);
								if (!displaySucceed) {
									needClear = true;
								}
							}

							String.format("adspace : %s promotion_id : %d", adspaceName, promotion.promoId2);
							AnalyticsLogger.log();
						}

						/*
						 * Mission 처리.
						 */
						if ((promotion.missionType != null && promotion.missionType.equals("start"))) {
							new StringBuilder("start mission : ").append(promotion.customKey).append(" / ").append(promotion.customValue);
							AnalyticsLogger.log();
							// Mission entries are stored as "key|value", for example "level|3".
							missions.add(promotion.customKey + "|" + promotion.customValue);
						}
					} else {
						// A promoId2 of 42 gives the id "reward_42".
						String rewardId = rewardPrefix + "_" + promotion.promoId2;
						if (!PromotionViewManager.getInstance().hasContainer(rewardId)) {
							boolean displaySucceed = displayPromotion(rewardId, promotion);
							if(!displaySucceed) {
								needClear = true;
							}
						}

						// Exit is sent before watch, both with the campaign id as a string.
						Analytics.sendCampaignExit(promotion.campaignId + "");
						Analytics.sendCampaignWatch(promotion.campaignId + "");

						String.format("reward_id : %d", promotion.promoId2);
						AnalyticsLogger.log();
					}
				}
				if (listener != null) {
					missions.size();
				}

				// One failed display in the batch zeroes latestModifiedTime.
				if (needClear) {
					latestModifiedTime = 0;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * On a cache miss it asks the polling thread, if one exists, to refresh, and still returns
	 * null to the caller.
	 */
	public static byte[] getCachedResource(String url) {
		byte[] ret = cacheDatabase.getResource(url);
		if (ret == null) {
			AnalyticsLogger.log();
			PromotionManager controller = PromotionManager.getInstance();
			if (controller.pollingThread != null) {
				controller.pollingThread.requestRefresh();
			}
		}

		return ret;
	}

	/**
	 * Runs on the main thread and removes the promotion only when it is the current queue head;
	 * entries further back are left queued.
	 */
	private void reportImageLoadFailure(String promotionName, String url) {
		final String errorMessage = String.format("can't load image [%s]", url);
		handler.post(new Runnable() {
			@Override
			public final void run() {
				PromotionViewManager viewManager = PromotionViewManager.getInstance();
				synchronized (viewManager) {
					PromotionViewManager.QueuedPromotion entry = viewManager.getCurrentEntry();
					if (entry != null && entry.name.equals(promotionName)) {
						viewManager.removeFromQueue(promotionName);
						if (viewManager.listener != null) {
							new AnalyticsException(errorMessage);
						}
					}
				}
			}
		});
	}

	/**
	 * The promotion is registered in promotions before any download, so it stays there even when
	 * the images fail. A popup needs its close image first, and without it the display fails at
	 * once. Otherwise it succeeds if either the portrait or the landscape image is cached. For
	 * example, if the portrait fails and the landscape loads, the result is still true.
	 */
	private boolean displayPromotion(final String promotionName, Promotion promotion) {
		final PromotionViewManager viewManager = PromotionViewManager.getInstance();

		// 이미지를 로드하기 전에 우선 보관함에 넣는다.
		viewManager.promotions.put(promotionName, promotion);

		boolean ok = true;

		if (promotion.impressionType.equals("popup")) {
			if (!downloadResource(promotion.closeImageUrl, promotion.promoDateEndText)) {
				reportImageLoadFailure(promotionName, promotion.closeImageUrl);
				ok = false;
			}
		}

		if (ok) {
			// Both downloads run before the OR is evaluated, so each available image is cached
			// even when the other one fails.
			boolean prtImageLoaded = downloadResource(promotion.portraitImageUrl, promotion.promoDateEndText); 
			boolean lndImageLoaded = downloadResource(promotion.landscapeImageUrl, promotion.promoDateEndText);
			ok = prtImageLoaded || lndImageLoaded;
			if (!ok) {
				StringBuffer sb = new StringBuffer();
				sb.append("port " + promotion.portraitImageUrl);
				sb.append("land " + promotion.landscapeImageUrl);

				reportImageLoadFailure(promotionName, sb.toString());
			}
		}

		if(ok){
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					synchronized(viewManager) {
						// The show runs only if the promotion is still queued and is the current
						// head entry, checked under the manager's lock.
						if (viewManager.isQueued(promotionName)) {
							PromotionViewManager.QueuedPromotion entry = viewManager.getCurrentEntry();
							if (entry != null && entry.name.equals(promotionName)) {// 다운로드 완료한 프로모션이 큐의 이그제큐션 타겟
								ViewGroup viewContainer = viewManager.containers.get(promotionName);
								if (viewContainer == null) {
									new StringBuilder("execute top pendingShowOperation ").append(entry.name);
									AnalyticsLogger.log();

									// The Activity is read from the queued entry, and a null
									// Activity means the request is removed instead of shown.
									PromotionViewManager.QueuedPromotion queued = viewManager.findEntry(promotionName);
									// A request whose Activity is gone is dropped, as a show needs one.
									final Activity activity = queued.getActivity();
									if (activity == null) {
										viewManager.removeFromQueue(promotionName);
									} else {
										viewManager.show(promotionName, true, queued.animationCode, activity, queued.delay, true);
									}
								} else {
									// 컨테이너가 이미 있으면 태그가 1일 때만 다시 표시한다.
									int promotionType = (Integer)viewContainer.getTag();
									if(promotionType == 1) {
										PromotionViewManager.QueuedPromotion queued = viewManager.findEntry(promotionName);
										// Unlike the first show above, this call passes false as
										// the last argument.
										viewManager.show(promotionName, true, queued.animationCode, queued.getActivity(), queued.delay, false);
									}
								}
							}
						}
					}
				}
			});
		}

		return ok;
	}

	// ==============================================================================================
	// resource download 관련 섹션
	// ==============================================================================================

	static String uncheckedImageBase64 = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3NpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNS1jMDE0IDc5LjE1MTQ4MSwgMjAxMy8wMy8xMy0xMjowOToxNSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNWU5YWZmMS1kYTlhLTRhYzQtODljNS1kZjkzNjdhNjI1MjMiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MThCOEY5NjMzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MThCOEY5NjIzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6OGYxOGU2NDktNWFkNC00N2NmLWJjMjItMzZhMjMzNTBmMDgxIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOmM1ZTlhZmYxLWRhOWEtNGFjNC04OWM1LWRmOTM2N2E2MjUyMyIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pp6LF/kAAAFCSURBVHja7NtBSgJxFMfxNyPWPVpJBnWGaGHkMXThsovUqkXUNQIX0hkMhnIleodEHMjp9/IvDdEFnPf9wQ8HZ/U+82dm9bKqquxPTtWB2lNP1GM77GzUuTpWn9X3+s2sBnCk3qkjNbdmZqs+qbfqug7gw7+oVxYjr+q1Wu6f9H2g4T2X6bT/nICuft/UlsXKl3qepxdetOEtzTzwE/Chi47FzMwBNuklGDGlA1QWOLkFDwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAATQUoA8//6QDzwABLBxgHBpj4ysyZLqYWc23uwk9AoT4GfPo+c8HqbPrDvwQ36oPtFoybmm168v391y/7Z2vOV2mH9rs+3z7woVfqwl94tlufL+o3vwUYAA/gS6DbNVMyAAAAAElFTkSuQmCC";
	static String checkedImageBase64 = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3NpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNS1jMDE0IDc5LjE1MTQ4MSwgMjAxMy8wMy8xMy0xMjowOToxNSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNWU5YWZmMS1kYTlhLTRhYzQtODljNS1kZjkzNjdhNjI1MjMiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MThCOEY5NUYzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MThCOEY5NUUzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6OGYxOGU2NDktNWFkNC00N2NmLWJjMjItMzZhMjMzNTBmMDgxIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOmM1ZTlhZmYxLWRhOWEtNGFjNC04OWM1LWRmOTM2N2E2MjUyMyIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PuPdhtoAAAJgSURBVHja7Ju/TsJAHMd/1Wh5DiejJroyYhw0usIT4ODowgphYdPJkKLPwGZoiHHiATQhahiIvoPFQJDzd9LGShC5u/659u6XfENDE9LPp9fSu/RnEEJgprYwRcwhZgNjQrJriOljbMwN5sm/0/AJWMdcYM4wK5DOmmCuMeeYD78ACn+LOQA16h5zhBl5Z/pSIXha++5o/x4B2/j5iFkFteoTs7vi3vBUgweXuUhHwDNubIKa9UIFDN2boIo1ogIIKFxagBagBWgBWoDKAhI762s0GlCtVsV/iCSwLMsihmHQkUsqlYrQb0GS4b2Uy2U1BMyDF5UAaYAXkQBpgeeVAGmC99Jut9MhgAe+VCqlYwREAS+tgKjgpRQQJbx0AqKGl0pAHPCBCBgMBmQ8HicSXliA4zgkl8uRQqHALSFOeCEBHrx3UPl8nlkCTmljhecWMAvPI0EGeC4Bf8GzSJAFnlnAf/DLSJAJnknAsvCLJMgGzySg0+kQ0zSZDt4vQUZ45kug1WpxSajX61LCc90EeSSwJip47r/BMCVECS/0IEQlZDKZRMMLPwoHKSEO+EAmQ0FIiAs+sOmwiIQ44QNdD+CREDd84AsiLBJkgA9lRWgZCbLAh7YktkiCTPChrgnOkyAbPK1Q3xCxbRuazSZks1no9XpQq9X0KzJagBagBWgBWoAWIJcAlRsm3umbon2FB8AbFWArLOCOXgI7uPEAarbN7dER0MVYCp59ytzVrbPuFyPMMeYKpg3Gaa2Je+ZPXOZf3eNe0VbaU/hpn19LOLSDeaU3PJi2z3f9O78EGADNLvwh6JNL4QAAAABJRU5ErkJggg==";

	private static boolean downloadResource(String urlString, String expirationTimeString) {
		// A null or empty URL counts as a failed download.
		if (urlString == null || urlString.length() == 0) {
			return false;
		}

		// A cache hit returns true with no network access.
		byte[] resource = cacheDatabase.getResource(urlString);
		if (resource == null) {
			ByteArrayOutputStream contents = new ByteArrayOutputStream();

			HttpURLConnection connection = null;
			InputStream input = null;

			try {
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				// Connect and read each time out after 10 seconds, and any exception makes the
				// method return false.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);

				connection.setInstanceFollowRedirects(true);

				input = connection.getInputStream();
				byte[] buf = new byte[1024];
				int len = 0;
				// Reads in 1024-byte chunks until read returns -1 at the end of the stream.
				while ((len = input.read(buf)) > 0) {
					contents.write(buf, 0, len);
				}

				// The body is stored only after it has been read in full, together with the
				// promotion's end-date text as its expiry.
				cacheDatabase.setResource(contents.toByteArray(), urlString, expirationTimeString);
			} catch (Exception e) {
				new StringBuilder("downloadResource fail..").append(e.getMessage());
				AnalyticsLogger.log();

				return false;
			} finally {
				// The stream is closed before the disconnect; close errors are printed, and they
				// do not change the method's result.
				try {
					if (input != null) {
						input.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
					contents.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	// =============================================================================================================================
	// promotion visibility 관련 섹션
	// =============================================================================================================================
	public static void setPromotionVisibility(String adspaceName, String visibility) {
		// Always deletes the adspace's existing row first, then inserts a new row only for
		// INVISIBLE_24HR or INVISIBLE_FOREVER, so VISIBLE leaves no row. If the delete fails, the
		// error is logged and the insert still runs.
		PromotionDatabase database = cacheDatabase;
		SQLiteDatabase db = null;
		try {
			db = database.getWritableDatabase();
			db.delete("promotion_visivility", "adspace_name = ?", new String[]{adspaceName});
		} catch (Exception e) {
			Logger.logError("@deletePromotionVisivility" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Calling equals on visibility means a null visibility throws here.
		if (visibility.equals(invisible24Hr) || visibility.equals(invisibleForever)) {
			cacheDatabase.insertPromotionVisibility(adspaceName, visibility);
		}
	}

	public static boolean isPromotionVisible(String key) {
		// Delegates to the database, which also needs initialize to have run first.
		return cacheDatabase.isPromotionVisible(key);
	}

	public static List<String> getPromotionVisibility() {
		// Returns the database's blocked promotion list.
		return cacheDatabase.getBlockedPromotionList();
	}

	/**
	 * The prefix used for reward ids, combined as rewardPrefix + "_" + promoId2.
	 */
	private static String rewardPrefix = "reward";

}
