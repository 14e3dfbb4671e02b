/*
 * Converts maps, collections, arrays and plain values into org.json objects, and pretty-prints a
 * JSON string. toJsonObject sends each map value through toJsonValue, which calls back into
 * toJsonObject for nested maps and into toJsonArray for arrays, so nesting of any depth is handled
 * recursively. formatJson works on raw text and does not parse JSON.
 */
package com.pridalio.android.analytics.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 유틸 클래스
 *
 */
public final class JsonUtils {

	/**
	 * Map -> JSON
	 * @return JSONObject
	 */
	public static JSONObject toJsonObject(Map<?, ?> map) {
		JSONObject jsonObject = new JSONObject();

		for (Map.Entry<?, ?> entry : map.entrySet()) {

			// A null key throws NullPointerException and a non-String key throws
			// ClassCastException; when this runs for a nested map inside toJsonValue, either
			// failure turns that whole nested map into null.
			String key = (String) entry.getKey();
			if (key == null) {
				throw new NullPointerException("key == null");
			}

			try {
				// org.json's put removes the key when the value is null, so values that
				// toJsonValue cannot convert are left out of the result; a JSONException from put
				// skips only that entry.
				jsonObject.put(key, toJsonValue(entry.getValue()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

	/**
	 * JSON 문자열을 Json Format 문자열로 변환
	 * @param jsonStr JSON 문자열
	 * @return
	 */
	public static String formatJson(String jsonStr) {
		// Null or empty input gives "{\n}\n".
		if (null == jsonStr || jsonStr.length() == 0) {
			return (new StringBuffer().append("{\n").append("}\n")).toString();
		}

		char current = '\0';
		int indent = 0;

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < jsonStr.length(); i++) {
			// Characters are handled one at a time, with no tracking of quoted strings. For
			// example, {"a":1,"b":[2]} becomes {, then "a":1, and "b":[ on lines indented 4
			// spaces, 2 indented 8 spaces, ] indented 4 spaces, and } on the last line.
			current = jsonStr.substring(i, i+1).toCharArray()[0];

			if (current == '{' || current == '[') {
				buffer.append(current).append("\n");
				indent++;
				for (int j = 0; j < indent; j++) {
					buffer.append("    ");
				}
			} else if (current == '}' || current == ']') {
				buffer.append("\n");
				// The indent is reduced before padding, so a closing bracket lines up with the
				// line that opened it.
				indent--;
				for (int j = 0; j < indent; j++) {
					buffer.append("    ");
				}
				buffer.append(current);
			} else if (current == ',') {
				buffer.append(current);
				buffer.append("\n");
				for (int j = 0; j < indent; j++) {
					buffer.append("    ");
				}
			} else {
				buffer.append(current);
			}
		}

		return buffer.toString();
	}

	/**
	 * Reflection reads arrays of any component type, including primitive ones such as int[]. Each
	 * element is boxed and sent back through toJsonValue.
	 */
	private static JSONArray toJsonArray(Object input) throws JSONException {
		if (!input.getClass().isArray()) {
			throw new JSONException("Not a primitive data: " + input.getClass());
		}
		final int length = Array.getLength(input);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < length; ++i) {
			jsonArray.put(toJsonValue(Array.get(input, i)));
		}
		return jsonArray;
	}

	private static Object toJsonValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof JSONArray || value instanceof JSONObject) {
			return value;
		}
		// a failed nested conversion yields null
		try {
			// Order matters: containers are tested first, then boxed primitives and String, and
			// any other type becomes null.
			if (value instanceof Collection) {
				Collection<?> valueAsCollection = (Collection<?>) value;
				JSONArray jsonArray = new JSONArray();
				if (valueAsCollection != null) {
					for (Object childValue : valueAsCollection) {
						jsonArray.put(toJsonValue(childValue));
					}
				}
				return jsonArray;
			}
			if (value.getClass().isArray()) {
				return toJsonArray(value);
			}
			if (value instanceof Map) {
				return toJsonObject((Map<?, ?>) value);
			}
		} catch (Exception e) {
			return null;
		}
		if (value instanceof Boolean ||
				value instanceof Byte ||
				value instanceof Character ||
				value instanceof Double ||
				value instanceof Float ||
				value instanceof Integer ||
				value instanceof Long ||
				value instanceof Short ||
				value instanceof String) {
			return value;
		}
		try {
			// Other classes in java.* packages, such as java.util.Date, become their toString()
			// text. A class whose getPackage() gives null makes the call throw, and the catch
			// turns that into null.
			if (value.getClass().getPackage().getName().startsWith("java.")) {
				return value.toString();
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
