/*
 * Coordinates promotion work through one eagerly created shared instance. init stores the
 * application context and prepares the promotion cache. Once a session is ready, resumePolling
 * first runs any pending campaign execution recorded in AppConfig, then starts a
 * PromotionPollingThread or asks the running one to refresh. Execution requests are built as
 * JsonPayload maps and sent on a fresh thread through DefaultAsyncTask. onResult, the
 * StringCallback handed to the polling thread, detaches that thread so the next resumePolling
 * creates a new one; both methods synchronize on this instance.
 */
package com.pridalio.android.analytics.promotion;

import android.app.Activity;
import android.content.Context;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.core.Analytics;
import com.pridalio.android.analytics.callback.StringCallback;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.request.AsyncTask2;
import com.pridalio.android.analytics.request.DefaultAsyncTask;
import com.pridalio.android.analytics.request.PromotionRequest;
import com.pridalio.android.analytics.util.DeviceInfo;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.util.SequenceCounter;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.cache.PromotionCache;
import com.pridalio.android.analytics.cache.PromotionViewManager;
import com.pridalio.android.analytics.promotion.polling.PromotionPollingThread;

import java.util.HashMap;

/**
 * 프로모션을 관장하는 객체
 */
public final class PromotionManager implements StringCallback {
	static Context appContext = null;

	static PromotionManager instance = new PromotionManager();
	
	/**
	 * 프로모션 정보를 주기적으로 가져오는 폴링 쓰레드
	 */
	public PromotionPollingThread pollingThread;

	public static PromotionManager getInstance() {
		return instance;
	}

	/**
	 * 프로모션 관리자의 초기화 메서드입니다.
	 */
	public static void init(Context context) {
		appContext = context;
		PromotionCache.initialize(context);
	}

	public final void executePromotion(final JsonPayload promotion) {
		// The request is prepared and started on a new thread for each call, so the caller returns
		// at once; a null promotion makes that thread end without sending anything.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (promotion != null) {

					AppConfig config = AppConfig.getInstance();
					// The target host comes from the AppConfig key promotionExecHost, separate
					// from the promotionHost key used for polling.
					String host = config.get("promotionExecHost");

					AnalyticsLogger.trace();
					DefaultAsyncTask networkTask = new DefaultAsyncTask();
					networkTask.setResultListener(new AsyncTask2.ResultListener() {
						@Override
						public void onSuccess(Object response) {
							String resultString = (String) response;
							StringBuilder buf = new StringBuilder();
							buf.append("execute_promotion success ");
							buf.append(promotion.seqId + " ");
							buf.append(resultString);
							AnalyticsLogger.trace();
						}
					});
					networkTask.setErrorListener(new AsyncTask2.ErrorListener() {
						@Override
						public void onFailure(Exception e) {
							StringBuilder buf = new StringBuilder();
							buf.append("execute_promotion fail ");
							buf.append(promotion.seqId + " ");
							buf.append(e.getMessage());
							AnalyticsLogger.trace();
						}
					});

					StringBuilder builder = new StringBuilder();
					builder.append("execute_promotion \n");
					builder.append(promotion.json);
					AnalyticsLogger.trace();
					networkTask.setRequest(new PromotionRequest(promotion, host));
					networkTask.execute();
				}
			}
		});
		thread.start();
	}

	/**
	 * 프로모션 실행 요청 데이터를 생성하여 반환합니다.
	 */
	public static JsonPayload buildPromotionPayload(int promotionId, boolean isCampaignId) {

		AppConfig config = AppConfig.getInstance();

		JsonPayload data = null;

		try {
			HashMap<String, Object> header = new HashMap<String, Object>();
			// Each payload takes the next id from the shared SequenceCounter, narrowed to int.
			int transactionId = (int) SequenceCounter.getInstance().nextId();
			header.put("transactionId", transactionId);

			HashMap<String, Object> requestData = new HashMap<String, Object>();
			requestData.put("header", header);
			requestData.put("userId", DeviceInfo.getUserId());
			requestData.put("appId", config.get("appId"));
			requestData.put("deviceId", DeviceInfo.getAdvertisingId());
			requestData.put("loggingUserId", DeviceInfo.getCampaignUserId());
			requestData.put("countryCode", DeviceInfo.getCountryCode());
			requestData.put("os", "aos");

			// Only one id slot carries the value: (42, true) sends promoId 0 and campaignId 42,
			// while (42, false) sends promoId 42 and campaignId 0.
			if (isCampaignId) {
				requestData.put("promoId", 0);
				requestData.put("campaignId", promotionId);
			} else {
				requestData.put("promoId", promotionId);
				requestData.put("campaignId", 0);
			}

			StringBuilder info = new StringBuilder();
			info.append("campaignOrPromotionId:");
			info.append(promotionId);
			info.append(" / isCampaignId:");
			info.append(isCampaignId);
			info.append(" / txnId:");
			info.append(transactionId);
			AnalyticsLogger.trace();

			data = JsonPayload.fromMap(requestData);

		} catch (Exception e) {
			// Any failure while gathering device or config values leaves the payload null.
			Logger.logError(e.getMessage());
		}

		return data;
	}

	public final synchronized void resumePolling() {
		if (Analytics.isReadyForSession()) {

			AppConfig config = AppConfig.getInstance();
			// A non-null pexe entry marks a pending campaign execution whose id is stored under
			// cid.
			if (config.get("pexe") != null) {

				String campaignId = config.get("cid");

				AnalyticsLogger.trace();
				// The seqId is set to the campaign id so the success and failure messages can
				// identify it. A missing or non-numeric id, or a payload that fails to build, is
				// logged and the flag is still removed below.
				try {
					JsonPayload payload = PromotionManager.buildPromotionPayload(Integer.valueOf(campaignId), true);
					payload.seqId = Integer.valueOf(campaignId);
					instance.executePromotion(payload);
				} catch (Exception e) {
					Logger.logError(e.getMessage());
				}

				// Both keys are removed whether or not the execution was sent, so each flagged
				// execution is attempted at most once.
				config.remove("pexe");
				config.remove("cid_for_notify");
			}

			// Only one polling thread is kept: a new one is created with this as its callback,
			// otherwise the existing one is asked to poll again.
			if (pollingThread == null) {
				AnalyticsLogger.trace();
				pollingThread = new PromotionPollingThread();
				pollingThread.setCallback(this);
				pollingThread.start();
			} else {
				AnalyticsLogger.trace();
				pollingThread.requestRefresh();
			}
		}
	}

	public final static void setCallback(AnalyticsLogger.AnalyticsListener callback) {
		// The same listener is installed on both the promotion cache and the view manager.
		PromotionCache promotionCache = PromotionCache.getInstance();
		if (promotionCache.listener != callback) {
			promotionCache.listener = null;
		}
		promotionCache.listener = callback;
		PromotionViewManager viewManager = PromotionViewManager.getInstance();
		if (viewManager.listener != callback) {
			viewManager.listener = null;
		}
		viewManager.listener = callback;
	}

	public final static int showPromotion(String name, Activity activity, int animationCode) {
		// Shows through PromotionViewManager only when DeviceInfo.isPromotionLimited returns true;
		// otherwise nothing is shown and the fixed code 28678 is returned.
		if (DeviceInfo.isPromotionLimited()) {
			return PromotionViewManager.getInstance().show(name, true, animationCode, activity, 0, false);
		}

		AnalyticsLogger.trace();
		return 28678;
	}

	@Override
	public final void onResult(String param) {
		// This monitor is the same one resumePolling holds, so the thread reference cannot be
		// cleared while resumePolling is using it.
		synchronized (this) {

			if (pollingThread == null)
				return;

			AnalyticsLogger.trace();
			pollingThread.setCallback(null);
			pollingThread = null;
		}
	}
}
