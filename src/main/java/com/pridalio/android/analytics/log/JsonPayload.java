/*
 * Holds one JSON request body as text together with a sequence number, builds that text from a map
 * through JsonUtils, and prints it pretty-formatted for logging.
 */
package com.pridalio.android.analytics.log;

import com.pridalio.android.analytics.util.JsonUtils;

import java.util.Map;

/**
 * 전송 대상 JSON 문자열을 보관하는 DTO
 */
public final class JsonPayload {
	
	/**
	 * 시퀀스 번호
	 */
	public int seqId;

	/**
	 * Json 원문
	 */
	public String json;
	
	public final void setJson(String json) {
		if (this.json != json) {
			this.json = null;
		}
		this.json = json;
	}
	
	/**
	 * 주어진 Map객체로부터 JsonPayload객체를 생성합니다.
	 */
	public static JsonPayload fromMap(Map<?, ?> map) {
		JsonPayload logData = new JsonPayload();
		// The seqId field keeps its default 0 here; callers that need a number assign it
		// afterwards.
		logData.setJson(JsonUtils.toJsonObject(map).toString());
		return logData;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\njson : \n");
		buf.append(JsonUtils.formatJson(this.json));
		buf.append("\n");
		return buf.toString();
	}
}
