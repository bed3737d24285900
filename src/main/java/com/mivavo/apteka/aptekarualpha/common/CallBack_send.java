package com.mivavo.apteka.aptekarualpha.common;

import android.view.View;

/**
 * Holds nothing; the constructor accepts a view and ignores it.
 */
public class CallBack_send {
    public CallBack_send(View v) {}
}
