package com.ellerix.background.notification.adaptor;

import android.util.Log;

import com.ellerix.background.notification.request.RequestUtility;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * What every signature type shares: the ACS token from the "API" CGI at TokenUrl, the signature
 * from the service at Signature.Url and the decoding of binary frames. A subclass says who the
 * user is.
 */
public abstract class Adaptor {
    private final String TAG = "Adaptor";
    private final RequestUtility request = new RequestUtility();
    private final String tokenUrl;
    protected final JSONObject signatureInfo;
    protected String userId = null;

    /**
     * loginInfo must not be null. A missing Signature becomes an empty object, so getArg and the
     * Url lookup return null instead of throwing.
     */
    public Adaptor(JSONObject loginInfo, String tokenUrl) {
        this.tokenUrl = tokenUrl;
        JSONObject signature = loginInfo.optJSONObject("Signature");
        signatureInfo = signature != null ? signature : new JSONObject();
    }

    /**
     * 取得 ACS Token, null when the answer holds none
     */
    public String getACS_TK(String company, String product) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Company", company);
        params.put("Product", product);
        JSONObject answer = post(tokenUrl, params);
        return answer != null && answer.has("ACSTK") ? answer.optString("ACSTK") : null;
    }

    /**
     * 取得簽章: every entry of args goes to the signature service
     */
    public String getSignature(JSONObject args) {
        HashMap<String, String> params = new HashMap<>();
        // optString gives each value as text, so numbers and booleans go to the service in their
        // string form.
        Iterator<String> keys = args.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, args.optString(key));
        }
        // With no Url in Signature, no request is made and the signature is null.
        JSONObject answer = post(signatureInfo.optString("Url", null), params);
        return answer != null && answer.has("sig") ? answer.optString("sig") : null;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The account the logger tags its lines with.
     */
    public String getAccount() {
        return userId;
    }

    /**
     * A binary frame is the byte 'M' followed by MessagePack; other bytes are taken as UTF-8 text.
     */
    public String unzip(byte[] data) {
        // Null or empty input gives an empty string, the same as a frame that fails to unpack, so
        // callers can't tell these cases apart.
        if (data == null || data.length == 0) return "";
        if (data[0] != 'M') return new String(data, StandardCharsets.UTF_8);
        try {
            ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
            // The marker byte is skipped and the tree comes back as JSON text. Example: 'M' then
            // 0x81 0xA1 'a' 0x01 gives {"a":1}.
            return objectMapper.readTree(Arrays.copyOfRange(data, 1, data.length)).toString();
        } catch (IOException e) {
            Log.e(TAG, "Cannot unpack message: " + e.getMessage());
            return "";
        }
    }

    /**
     * Reads a value of Signature.Args.
     */
    protected String getArg(String name) {
        JSONObject args = signatureInfo.optJSONObject("Args");
        return args != null ? args.optString(name, null) : null;
    }

    private JSONObject post(String url, HashMap<String, String> params) {
        // A null url, a null result or a body that isn't a JSON object all end as null. Only the
        // last two are logged.
        if (url == null) return null;
        RequestUtility.Response response = request.sendPost(url, params);
        if (response.getResult() == null) {
            Log.e(TAG, "Request fail, code: " + response.getCode());
            return null;
        }
        try {
            return new JSONObject(response.getResult().getText());
        } catch (JSONException e) {
            Log.e(TAG, "Invalid answer: " + e.getMessage());
            return null;
        }
    }
}
