package com.pridalio.android.analytics.promotion.polling;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.request.AsyncTask2;
import com.pridalio.android.analytics.request.DefaultAsyncTask;
import com.pridalio.android.analytics.request.PromotionRequest;
import com.pridalio.android.analytics.util.DeviceInfo;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.util.SequenceCounter;
import com.pridalio.android.analytics.worker.BackgroundLoop;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.cache.PromotionCache;
import com.pridalio.android.analytics.cache.PromotionViewManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Polls the promotion server in a background loop and refreshes the promotion cache from each
 * response. runLoop first purges expired cache resources. On each pass it builds a polling
 * payload, sends it asynchronously and waits on the inherited lock for up to pollingInterval
 * seconds. The success callback loads the response into PromotionCache and drops queued show
 * requests whose promotion is no longer known; both callbacks clear refreshPending and notify the
 * lock. requestRefresh wakes or interrupts the waiting loop so the next poll comes early.
 */
public final class PromotionPollingThread extends BackgroundLoop {
	
	/**
	 * 갱신 요청이 대기 중인지 여부
	 */
	volatile boolean refreshPending = false;

	/**
	 * 프로모션 로드 여부
	 */
	public volatile boolean promotionLoaded = false;
	
	/**
	 * 폴링 횟수
	 */
	volatile int pollCount = 0;

	/**
	 * 폴링 주기
	 */
	int pollingInterval = 5 * 60;

	public PromotionPollingThread() {
		threadName = "PromotionPollingThread";
	}

	@Override
	public final void stop() {
		AnalyticsLogger.trace();
		// Only flags paused while running; the thread keeps going until runLoop checks the flag at
		// the top of its next pass.
		if (running) {
			paused = true;
		}
	}

	@Override
	public final void runLoop() {
		AnalyticsLogger.trace();
		
		PromotionCache.getInstance().deleteExpiredResources();

		try {

			while (running) {

				// 한 번 이상 폴링한 뒤 중지가 요청되면 이 쓰레드는 종료됩니다.
				if (pollCount > 0 && paused) {
					break;
				}
				
				// The request-and-wait step runs under lock, so a callback on another thread
				// blocks at its own synchronized (lock) until this thread releases the lock in
				// wait.
				synchronized (lock) {
					try {
						AppConfig appConfig = AppConfig.getInstance();
						JsonPayload payload = buildPollingPayload();
						// A null payload means building failed; no request is sent, but the wait
						// still happens.
						if (payload != null) {
							StringBuilder info = new StringBuilder();
							info.append("=> request promotion : ");
							info.append(payload.toString());
							AnalyticsLogger.trace();

							String host = appConfig.get("promotionHost");

							AnalyticsLogger.trace();
							DefaultAsyncTask networkTask = new DefaultAsyncTask();
							networkTask.setResultListener(new AsyncTask2.ResultListener() {
								@Override
								public void onSuccess(Object response) {
									String resultString = (String) response;
									AnalyticsLogger.trace();

									// Set before the cache update, so it reads true even if
									// loading the response then throws.
									promotionLoaded = true;
									synchronized (lock) {
										try {
											PromotionCache.getInstance().loadPromotions(resultString);
											PromotionViewManager viewManager = PromotionViewManager.getInstance();
											synchronized (viewManager) {
												// 로드된 프로모션에 없는 대기 중인 표시 요청을 정리합니다.
												Iterator<PromotionViewManager.QueuedPromotion> iterator = viewManager.queue.iterator();
												while (iterator.hasNext()) {
													PromotionViewManager.QueuedPromotion pendingShow = iterator.next();
													// Pending requests are matched by name against
													// viewManager.promotions, and unmatched ones are
													// removed through the iterator, which permits
													// removal during the walk.
													if (!viewManager.promotions.containsKey(pendingShow.name)) {
														iterator.remove();
														StringBuilder warning = new StringBuilder();
														warning.append("[Warning] cleanup pending show operation ... ");
														warning.append(pendingShow.name);
														AnalyticsLogger.trace();
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										} finally {

											// pollingInterval is in seconds, so 300 gives a wait
											// of 300 * 1000 = 300000 ms. A 0 interval would make
											// wait block until notified, so it is put back to 300
											// here.
											if (pollingInterval == 0)
												pollingInterval = 5 * 60;

											// Runs in finally, so a failed cache load still clears
											// refreshPending and notifies waiters on lock.
											refreshPending = false;
											lock.notifyAll();
										}
									}

									StringBuilder buf = new StringBuilder();
									buf.append("promotion fetch success.. length:");
									buf.append(resultString.length());
									buf.append(" polling:");
									buf.append(pollingInterval);
									AnalyticsLogger.trace();
								}
							});
							networkTask.setErrorListener(new AsyncTask2.ErrorListener() {
								@Override
								public void onFailure(Exception e) {
									synchronized (lock) {
										refreshPending = false;
										lock.notifyAll();
									}
									StringBuilder buf = new StringBuilder();
									buf.append("promotion data fetch fail, polling:");
									buf.append(pollingInterval);
									AnalyticsLogger.trace();
								}
							});
							networkTask.setRequest(new PromotionRequest(payload, host));
							networkTask.execute();
						}
						// Waits pollingInterval seconds, or less when requestRefresh wakes it, so
						// the next poll follows the interval.
						lock.wait(pollingInterval * 1000L);
					} catch (InterruptedException interrupted) {
						// An interrupt from requestRefresh lands here; it is only logged, and the
						// loop goes on to its next pass.
						StringBuilder buf = new StringBuilder();
						buf.append("====polling interrupted");
						buf.append(interrupted.getMessage());
						AnalyticsLogger.trace();
					}
				}

				// Counts passes rather than successful fetches, so a stop request takes effect
				// after the first pass even if no response arrived.
				pollCount++;
			}
		} finally {
			AnalyticsLogger.trace();
			// Inherited resources are released however the loop ends, including when an exception
			// escapes it.
			super.release();
		}

		AnalyticsLogger.trace();
	}

	/**
	 * 프로모션 폴링을 위한 요청 데이터를 생성하여 반환합니다.
	 * 이 메서드는 JsonPayload를 생성합니다.
	 */
	private static JsonPayload buildPollingPayload() {

		AppConfig appConfig = AppConfig.getInstance();
		JsonPayload data = null;

		try {
			HashMap<String, Object> request = new HashMap<String, Object>();

			HashMap<String, Object> header = new HashMap<String, Object>();
			header.put("transactionId", (int) SequenceCounter.getInstance().nextId());

			request.put("header", header);
			request.put("userId", DeviceInfo.getUserId());
			request.put("appId", appConfig.get("appId"));
			request.put("appVersion", appConfig.get("appVersion"));
			request.put("operatingSystem", "aos");
			request.put("countryCode", DeviceInfo.getCountryCode());
			request.put("languageCode", DeviceInfo.getLanguage());
			request.put("deviceId", DeviceInfo.getAdvertisingId());
			request.put("lastModifiedTime", PromotionCache.getInstance().getLatestModifiedTime());
			request.put("loggingUserId", DeviceInfo.getCampaignUserId());

			data = JsonPayload.fromMap(request);
		} catch (Exception e) {
			// Failures are logged and null is returned, which runLoop treats as a pass with no
			// request.
			StringBuilder builder = new StringBuilder();
			builder.append("====makePromotionPollingData : ");
			builder.append(e.getMessage());
			Logger.logError(builder.toString());
		}

		return data;
	}

	@Override
	public final void release() {
		super.release();
	}

	/**
	 * 쓰레드의 상태에 따라 프로모션 데이터 갱신을 요청합니다.
	 */
	public final void requestRefresh() {
		// With no thread reference, the call only logs and returns.
		if (thread == null) {
			AnalyticsLogger.trace();
			return;
		}

		// WAITING results from wait with a zero interval and is ended by notifyAll. The normal
		// timed wait is ended by interrupt, which runLoop catches and logs.
		if (thread.getState() == Thread.State.WAITING) {
			synchronized (lock) {
				lock.notifyAll();
			}
		} else if (thread.getState() == Thread.State.TIMED_WAITING) {
			thread.interrupt();
		} else {
			// In any other state only the flag is set; the loop never reads it.
			refreshPending = true;
		}
	}
}
