package com.mivavo.apteka.aptekarualpha.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncRequestApteka catches a JSONException thrown here and prints its stack trace.
 */
public interface RequestCallBackApteka {
	
	public void callBackCall(JSONObject json) throws JSONException;

}
