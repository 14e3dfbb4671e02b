/*
 * Checks how TiredBirds answers the adstart command: fetch failed before it is ready, then fetch
 * completed and completed once it is, and skipped when the ad ends in error.
 */
package com.dalrotor.lva;

import static org.junit.Assert.assertTrue;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TiredBirdsAdsTest {

	@Test
	public void adstartShowsTheReadyAdCompletedElseSkippedOrFetchFailed() {
		final ActivityController<TiredBirds> controller = Game.build().create();
		final TiredBirds activity = controller.get();
		// before Unity Ads tells it is ready
		activity.handlerBlaCommand(new String[] {"adstart"});
		assertTrue(Game.out.toString().endsWith("nativeAddCommand1 onAdFetchFailed \n"));
		// The activity is taken through start, resume and visible before the next adstart, which
		// then fetches and completes the ad.
		controller.start().postCreate(null).resume().visible();
		Game.command("adstart");
		assertTrue(Game.out.toString().contains("nativeAddCommand1 onAdFetchCompleted \nnativeAddCommand1 onAdCompleted \n"));
		// Calling the listener directly with ERROR makes the game report the ad as skipped.
		activity.unityAdsListener.onUnityAdsFinish("video", UnityAds.FinishState.ERROR);
		assertTrue(Game.out.toString().endsWith("nativeAddCommand1 onAdSkipped \n"));
	}
}
