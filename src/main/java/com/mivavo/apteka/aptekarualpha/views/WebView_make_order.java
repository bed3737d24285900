/*
 * A WebView that loads a fixed page from the app's assets in every constructor. It therefore shows
 * the same content whether it is created directly or inflated from XML.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebView_make_order extends WebView {
    public WebView_make_order(Context context) {
        super(context);
        tune_this();
    }

    public WebView_make_order(Context context, AttributeSet attrs) {
        super(context, attrs);
        tune_this();
    }

    public WebView_make_order(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tune_this();
    }

    public WebView_make_order(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        tune_this();
    }

    private void tune_this(){
        this.loadUrl("file:///android_asset/make_order.html");
    }
}
