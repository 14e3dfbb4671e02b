/*
 * Holds a promotion's display-area size, per-orientation image ratios and margin, filled from one
 * JSON object by fromJson.
 */
package com.pridalio.android.analytics.promotion.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImpressionPosition {

	int width; // 너비
	int height; // 높이
	public float portImgHorizontalRatio; // 세로 모드 이미지의 가로 비율
	public float landImgHorizontalRatio; // 가로 모드 이미지의 가로 비율
	public float margin; // 여백
	public String marginType; // 여백 타입

	public static ImpressionPosition fromJson(JSONObject item) {
		ImpressionPosition ip = new ImpressionPosition();
		try {
			ip.width = item.getInt("width");
			ip.height = item.getInt("height");
			ip.portImgHorizontalRatio = (float) item
					.getDouble("portImgHorizontalRatio");
			ip.landImgHorizontalRatio = (float) item
					.getDouble("landImgHorizontalRatio");
			ip.margin = Float.parseFloat(item.getString("margin"));
			ip.marginType = item.getString("marginType");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return ip;
	}

}
