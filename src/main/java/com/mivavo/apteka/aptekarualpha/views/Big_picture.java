/*
 * View that, once attached to a window, loads the URL given to setStr_web into the WebView with id
 * webView2 found in its parent. With no URL set it does nothing.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.mivavo.apteka.aptekarualpha.R;

public class Big_picture extends View{

	private String str_web;

	public Big_picture(Context context) {
		super(context);
	}

	public Big_picture(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Big_picture(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if(str_web != null){
			((WebView)((View)getParent()).findViewById(R.id.webView2)).loadUrl(str_web);
		}
	}

	/**
	 * Takes effect only if called before the view is attached.
	 */
	public void setStr_web(String str_web) {
		this.str_web = str_web;
	}

}
