/*
 * Turns one promotion JSON object into a Promotion through fromJson, which reads every value into
 * locals first and only then builds the object. The dataType value picks the branch: "promo"
 * records also carry schedule, landing, repeat-option and custom fields, while any other type
 * carries a reward code and value instead. After parsing, isPromo tells the two record kinds
 * apart, and toString prints a subset of the fields for logging.
 */
package com.pridalio.android.analytics.promotion.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public final class Promotion {

	public String dataType;         // 데이터 타입 ("promo" 등)
	public int promoId; // 광고 ID
	public int campaignId; // 캠페인 ID
	String type; // 광고 형태
	String promotionName; // 광고명
	public long modifiedTime; // 수정시간
	String targetPackageName; // 대상 패키지명
	public String missionType; // 미션 타입
	public String impressionType; // 노출 종류
	String frameType; // 프레임 스타일
	String frameImageUrl; // 프레임 이미지
	String closeType; // 닫기 버튼 타입
	public String closeImageUrl; // 닫기 이미지
	String startupImageUrl; // 시작 이미지
	public String portraitImageUrl; // 세로 이미지
	public String landscapeImageUrl; // 가로 이미지
	
	/**
	 * fromJson sets this to the same value as promoId.
	 */
	public int promoId2;
	/**
	 * Kept as the raw text read from promoDateEnd, while promoDateEnd holds the same value parsed
	 * as GMT.
	 */
	public String promoDateEndText; // 광고 종료일 (yyyy-MM-dd HH:mm:ss.SSS)
	public String repeatOptionText; // 반복노출 옵션버튼 텍스트
	/**
	 * Stays false unless a promo record has the key allowAlreadyInstalledUser.
	 */
	boolean allowAlreadyInstalledUser; // 이 프로모션을 이미 설치한 User 에 대한 허용 여부
	String enableSkipOption; // 건너뛰기 버튼 사용 여부
	int skipOptionText; // 건너뛰기 버튼 텍스트
	String skipOptionColor; // 건너뛰기 버튼 텍스트 색상
	String rewardCode; // 리워드 코드
	int rewardValue; // 리워드  양
	String reserved; // 현재 미사용
	public ImpressionPosition impressionPosition;
	public long customValue;
	public String customKey;
	public int landingType;
	public String landingUrl;
	public String isRepeatImpression;
	public String repeatOptionSentence;
	public String repeatOptionColor;
	/**
	 * Both dates are set only for promo records with non-empty date text, and are read as GMT.
	 */
	Date promoDateBegin;
	Date promoDateEnd;

	/**
	 * Prints fields under m-prefixed labels as they stand; promoId2, the dates, the repeat,
	 * landing and custom fields and impressionPosition are left out.
	 */
	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder(500);
		b.append("Promotion")
				.append(" [mDataType=").append(dataType)
				.append(", mPromoId=").append(promoId)
				.append(", mCampainId=").append(campaignId)
				.append(", mType=").append(type)
				.append(", mPromotionName=").append(promotionName)
				.append(", mModifiedTime=").append(modifiedTime)
				.append(", mTargetPackageName=").append(targetPackageName)
				.append(", mMissionType=").append(missionType)
				.append(", mImpressionType=").append(impressionType)
				.append(", mAllowAlreadyInstalledUser=")
				.append(allowAlreadyInstalledUser)
				.append(", mFrameType=").append(frameType)
				.append(", mFrameImageUrl=").append(frameImageUrl)
				.append(", mCloseType=").append(closeType)
				.append(", mCloseImgUrl=").append(closeImageUrl)
				.append(", mStartupImgUrl=").append(startupImageUrl)
				.append(", mPortraitImgUrl=").append(portraitImageUrl)
				.append(", mLandscapeImgUrl=").append(landscapeImageUrl)
				.append(", mEnableSkipOption=").append(enableSkipOption)
				.append(", mSkipOptionText=").append(skipOptionText)
				.append(", mSkipOptionColor=").append(skipOptionColor)
				.append(", mRewardCode=").append(rewardCode)
				.append(", mRewardValue=").append(rewardValue)
				.append(", mReserved=").append(reserved).append("]");
		return b.toString();
	}

	/**
	 * True only for an exact, case-sensitive "promo"; a null dataType gives false.
	 */
	public final boolean isPromo() {
		return (this.dataType != null) && ("promo".equals(this.dataType));
	}

	/**
	 * Codes held in landingType: a JSON landingType of 10 becomes SPECIAL, and any other value or
	 * an absent key leaves DEFAULT.
	 */
	public static final class LandingType {
		public static final int SPECIAL = 1;
		public static final int DEFAULT = 2;
	}

	public static Promotion fromJson(JSONObject item) {
		Promotion promotion = null;
		try {
			// dataType, promoId, campaignId, type and name are required for every record; a
			// missing one throws JSONException, caught at the end, so null is returned.
			String dataType = item.getString("dataType");
			String missionType = null;
			long modifiedTime = 0L;
			String targetPackageName = null;
			String isRepeatImpression = null;
			String repeatOptionSentence = null;
			String repeatOptionColor = null;
			String repeatOptionText = null;
			long customValue = 0L;
			String customKey = null;
			int landingType = LandingType.DEFAULT;
			String portraitImageUrl;
			String landscapeImageUrl;
			String frameImageUrl;
			String closeImageUrl;
			String closeType;
			String frameType;
			String impressionType;
			String landingUrl = null;
			int promoId = item.getInt("promoId");
			int campaignId = item.getInt("campaignId");
			String promoDateEndText = null;
			String type = item.getString("type");
			String promotionName = item.getString("name");
			boolean allowAlreadyInstalledUser = false;
			String rewardCode = null;
			int rewardValue = 0;
			Date promoDateBeginDate = null;
			Date promoDateEndDate = null;
			String startupImageUrl = null;

			// These display keys are required for both record kinds; the landscape key is spelled
			// landscapeImgurl, and the JSON must use that exact spelling.
			impressionType = item.getString("impressionType");
			frameType = item.getString("frameType"); // 프레임 스타일
			frameImageUrl = item.getString("frameImgUrl"); // 프레임 이미지
			closeType = item.getString("closeType"); // 닫기 버튼 타입
			closeImageUrl = item.getString("closeImgUrl"); // 닫기 이미지
			portraitImageUrl = item.getString("portraitImgUrl"); // 세로 이미지
			landscapeImageUrl = item.getString("landscapeImgurl"); // 가로 이미지
			
			// Promo records need every key read in this branch except landingType and
			// allowAlreadyInstalledUser, which are checked with has first.
			if (dataType.equals("promo")) {
					modifiedTime = item.getLong("modifiedTime");
					missionType = item.getString("missionType");
					promoDateEndText = item.getString("promoDateEnd");
					targetPackageName = item.getString("targetPackageName");
					startupImageUrl = item.getString("startupImgUrl");
					if (item.has("landingType")) {
						int landingTypeVal = item.getInt("landingType");
						// Example: landingType 10 gives SPECIAL (1), while landingType 3 or 0
						// leaves DEFAULT (2).
						if (landingTypeVal == 10) {
							landingType = LandingType.SPECIAL;
						}
					}
					landingUrl = item.getString("landingUrl");
					isRepeatImpression = item.getString("isRepeatImpression");
					repeatOptionSentence = item
							.getString("repeatOptionSentence");
					repeatOptionColor = item
							.getString("repeatOptionColor");
					repeatOptionText = item
							.getString("repeatOptionText");
					if (item.has("allowAlreadyInstalledUser")) {
						allowAlreadyInstalledUser = item
								.getBoolean("allowAlreadyInstalledUser");
					}
					customKey = item.getString("customKey");
					customValue = item.getLong("customValue");
					// The pattern needs the millisecond part, and GMT makes the parsed instant
					// independent of the device time zone; text without .SSS throws
					// ParseException, so fromJson returns null.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS");
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					String promoBeginTime = item.getString("promoDateBegin");
					// An empty date string skips parsing and leaves the Date null instead of
					// failing.
					if (promoBeginTime != null && promoBeginTime.length() > 0) {
						promoDateBeginDate = format.parse(promoBeginTime);
					}
					String promoEndTime = item.getString("promoDateEnd");
					if (promoEndTime != null && promoEndTime.length() > 0) {
						promoDateEndDate = format.parse(promoEndTime);
					}
			} else  {
				// Non-promo records need rewardCode and rewardValue; their promo-only fields stay
				// null, zero or false.
				rewardCode = item.getString("rewardCode");
				rewardValue = item.getInt("rewardValue");
			}

			// Built only after all reads above succeed, so a failure before this point yields null
			// rather than a half-filled object.
			promotion = new Promotion();
			promotion.dataType = dataType;
			promotion.promoId = promoId;
			promotion.promoId2 = promoId;
			promotion.promoDateEndText = promoDateEndText;
			promotion.campaignId = campaignId;
			promotion.type = type;
			promotion.promotionName = promotionName;
			promotion.modifiedTime = modifiedTime;
			promotion.targetPackageName = targetPackageName;
			promotion.missionType = missionType;
			promotion.impressionType = impressionType;
			promotion.allowAlreadyInstalledUser = allowAlreadyInstalledUser;
			promotion.frameType = frameType;
			promotion.frameImageUrl = frameImageUrl;
			promotion.closeType = closeType;
			promotion.closeImageUrl = closeImageUrl;
			promotion.startupImageUrl = startupImageUrl;
			promotion.portraitImageUrl = portraitImageUrl;
			promotion.landscapeImageUrl = landscapeImageUrl;
			promotion.landingType = landingType;
			promotion.landingUrl = landingUrl;
			promotion.rewardCode = rewardCode;
			promotion.rewardValue = rewardValue;
			promotion.customKey = customKey;
			promotion.customValue = customValue;
			promotion.promoDateBegin = promoDateBeginDate;
			promotion.promoDateEnd = promoDateEndDate;
			promotion.isRepeatImpression = isRepeatImpression;
			promotion.repeatOptionSentence = repeatOptionSentence;
			promotion.repeatOptionColor = repeatOptionColor;
			promotion.repeatOptionText = repeatOptionText;
			// Read after the object exists: if the key is missing, getJSONObject throws, and the
			// returned Promotion has every other field set but impressionPosition null.
			JSONObject impressionPositionJson = item.getJSONObject("impressionPosition");
			if (impressionPositionJson != null) {
				ImpressionPosition impressionPosition = ImpressionPosition
						.fromJson(impressionPositionJson);
				if (promotion.impressionPosition != impressionPosition) {
					promotion.impressionPosition = null;
				}
				promotion.impressionPosition = impressionPosition;
			}
		} catch (Exception e) {
			// Any exception is only printed; callers must check for a null result.
			e.printStackTrace();
		}
		return promotion;
	}

}
