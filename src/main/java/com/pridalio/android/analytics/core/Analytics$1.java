package com.pridalio.android.analytics.core;

import android.content.Context;

import com.pridalio.android.analytics.init.AdvertisingIdManager;

public final class Analytics$1 implements Runnable {
    final Context context;
    final boolean flag;

    public Analytics$1(Context context) {
        this.context = context;
        flag = true;
    }

    @Override
    public final void run() {
        AdvertisingIdManager.getInstance();
        String advertisingId = AdvertisingIdManager.getAdvertisingId(context);
        // flag is always true in the constructor, so setCampaignUserId is never called here; run
        // only fetches the advertising id.
        if (!flag) {
            Analytics.setCampaignUserId(advertisingId);
        }
    }
}
