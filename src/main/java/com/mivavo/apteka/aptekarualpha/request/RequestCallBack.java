/*
 * Callback that receives a single string result through callBackCall.
 */
package com.mivavo.apteka.aptekarualpha.request;

public interface RequestCallBack {
	
	public void callBackCall(String string);

}
