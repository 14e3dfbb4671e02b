package com.pridalio.android.analytics.promotion.animation;

/**
 * 프로모션 애니메이션 유형
 */
public enum AnimationType {
	/**
	 * 애니메이션 없음
	 */
	ANIMATION_NONE(0),

	/**
	 * Slide in/out 애니메이션 효과
	 */
	ANIMATION_SLIDE(1),

	/**
	 * Fade in/out 애니메이션 효과
	 */
	ANIMATION_FADE(2);

	/**
	 * Numeric code stored for each constant; fromCode maps it back, so the two must stay in step
	 * when a constant is added.
	 */
	public int code;

	private AnimationType(int code) {
		this.code = code;
	}

	/**
	 * <p>
	 * 애니메이션 코드로부터 AnimationType을 반환한다.
	 * </p>
	 *
	 * @param animation int로 표시되는 애니메이션 코드,
	 * [0: {@link AnimationType#ANIMATION_NONE},
	 * 1: {@link AnimationType#ANIMATION_SLIDE},
	 * 2:{@link AnimationType#ANIMATION_FADE}] 를 지원
	 * @return 코드에 해당하는 애니메이션 타입
	 *
	 */
	public static AnimationType fromCode(int animation) {
		switch(animation) {
			case 0: 
				return ANIMATION_NONE;
			case 1: 
				return ANIMATION_SLIDE;
			case 2: 
				return ANIMATION_FADE;
			// Any code other than 0, 1 or 2 fails loudly with an AssertionError instead of falling
			// back to ANIMATION_NONE.
			default:
				throw new AssertionError("Unknown value: " + animation);
		}
	}
}
