package com.mivavo.apteka.aptekarualpha.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncRequestApteka catches a JSONException thrown here, prints its stack trace and tells the
 * user that no data was received.
 */
public interface RequestCallBackApteka {
	
	public void callBackCall(JSONObject json) throws JSONException;

}
