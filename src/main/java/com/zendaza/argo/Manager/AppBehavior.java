package com.zendaza.argo.Manager;

import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 동작 정책 값(key → value)을 메모리와 SharedPreferences 에 보관하는 매니저.
 * <p>
 * 키가 없거나 형식이 잘못되면 조용히 기본값을 쓴다.
 * </p>
 */
public final class AppBehavior {

    private static final String TAG = "AppBehavior";

    /** SharedPreferences 키. */
    private static final String PREF_KEY = "AppBehavior";

    /** 상대 공개 연출 시간(밀리초)의 키 이름. */
    public static final String MATCH_PEER_REVEAL_MS = "MATCH_PEER_REVEAL_MS";

    /** 기본값(밀리초). 값이 없거나 잘못됐을 때 쓴다. */
    private static final long PEER_REVEAL_DEFAULT_MS = 2500L;

    /** 허용 범위(밀리초). 벗어나면 기본값을 쓴다. */
    private static final long PEER_REVEAL_MIN_MS = 1000L;
    private static final long PEER_REVEAL_MAX_MS = 5000L;

    /** key → value. 불변. */
    private static volatile Map<String, String> sValues;

    private AppBehavior() {
    }

    /**
     * JSON 을 파싱해 key → value(문자열) 맵으로 변환한다.
     * 값은 문자열로 보관하고, 쓸 때 숫자로 해석한다.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> parse(String appBehaviorJson) throws JSONException {
        // Throws JSONException when the text is not a JSON object. Callers either propagate it or
        // fall back to an empty map.
        JSONObject json = new JSONObject(appBehaviorJson);
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // value 가 문자열이면 그대로, 숫자면 문자열로 바뀌어 들어온다.
            map.put(key, json.optString(key, null));
        }
        return map;
    }

    /** 키에 해당하는 long 값. 없거나 형식 오류거나 범위를 벗어나면 기본값. */
    private static long longValue(String key, long defaultValue, long min, long max) {
        // Examples with the reveal bounds: "3000" gives 3000, " 3000 " is trimmed to 3000, "800"
        // is below 1000 so 2500, and "2.5" or "abc" fail parsing so 2500.
        String raw = values().get(key);
        if (raw == null) {
            return defaultValue;
        }
        try {
            long value = Long.parseLong(raw.trim());
            if (value < min || value > max) {
                CustomLog.w(TAG, key + " 범위 밖 " + value + " → 기본값 " + defaultValue);
                return defaultValue;
            }
            return value;
        } catch (NumberFormatException e) {
            CustomLog.w(TAG, key + " 형식 오류 [" + raw + "] → 기본값 " + defaultValue);
            return defaultValue;
        }
    }

    /** 상대 공개 연출 시간(밀리초). */
    public static long peerRevealMs() {
        return longValue(MATCH_PEER_REVEAL_MS, PEER_REVEAL_DEFAULT_MS, PEER_REVEAL_MIN_MS, PEER_REVEAL_MAX_MS);
    }

    /**
     * JSON 객체를 파싱해 메모리와 SharedPreferences 에 저장한다.
     *
     * @throws JSONException 본문이 JSON 형식이 아니면 파싱 예외를 그대로 던진다.
     */
    @SuppressWarnings("unchecked")
    public static void save(String appBehaviorJson) throws JSONException {
        Map<String, String> map = parse(appBehaviorJson);
        // Written to preferences before being published in memory, so a cold start reloads the
        // same map that is served now.
        Utils.putSharedPrefString("AppBehavior", new JSONObject(map).toString());
        // The map is wrapped read-only, so callers of values() cannot alter the shared copy.
        sValues = Collections.unmodifiableMap(map);
        CustomLog.d(TAG, "saved " + map);
    }

    private static Map<String, String> values() {
        // A single volatile read. Two threads racing here may both parse the stored text, and
        // either result is kept.
        Map<String, String> local = sValues;
        if (local != null) {
            return local;
        }
        String raw = Utils.getSharedPrefString(PREF_KEY);
        Map<String, String> parsed;
        try {
            // No stored value, or unreadable stored JSON, both yield an empty map, so every key
            // falls back to its default.
            parsed = raw == null ? new HashMap<>() : parse(raw);
        } catch (JSONException e) {
            CustomLog.w(TAG, "저장값 형식 오류 → 기본값 : " + e);
            parsed = new HashMap<>();
        }
        Map<String, String> result = Collections.unmodifiableMap(parsed);
        sValues = result;
        return result;
    }

}
