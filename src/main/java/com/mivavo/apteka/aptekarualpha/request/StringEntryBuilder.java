package com.mivavo.apteka.aptekarualpha.request;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the named sub-requests of one POST. The literal "null" as a parameter is sent as JSON
 * null; the body is {"subrequests": {"<action>": <param>, ...}}.
 */
public class StringEntryBuilder {

    private final JSONObject subrequests = new JSONObject();

    public StringEntryBuilder add(String action, Object param) {
        try {
            subrequests.put(action, "null".equals(param) ? JSONObject.NULL : param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public StringEntity BuildSubrequests() {
        JSONObject body = new JSONObject();
        try {
            body.put("subrequests", subrequests);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(body.toString(), "UTF-8");
    }
}
