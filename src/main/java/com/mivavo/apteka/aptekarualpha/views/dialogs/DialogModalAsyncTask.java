/*
 * A modal wait dialog that the user cannot cancel and that closes itself once Utils reports no
 * running async tasks. show() starts a Timer that checks that count every second. When the count
 * reaches zero, the dialog dismisses itself and calls the optional RequestCallBack with an empty
 * string. dismiss() stops the Timer.
 */
package com.mivavo.apteka.aptekarualpha.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;

import java.util.Timer;
import java.util.TimerTask;

public class DialogModalAsyncTask extends Dialog {

    Timer timer = null;
    RequestCallBack requestCallBack = null;

    public DialogModalAsyncTask(Context context) {
        super(context);
        tune();
    }

    public DialogModalAsyncTask(Context context, int theme) {
        super(context, theme);
        tune();
    }

    public DialogModalAsyncTask(Context context, RequestCallBack requestCallBack) {
        super(context);
        this.requestCallBack = requestCallBack;
        tune();
    }

    protected DialogModalAsyncTask(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        tune();
    }

    private void tune(){
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.setContentView(R.layout.dialog_modal);
        // With setCancelable(false), neither the back key nor a touch outside closes the dialog,
        // so only the timer or a direct dismiss() call does.
        this.setCancelable(false);
    }

    public void setText(String text){
        TextView text_view = (TextView) findViewById(R.id.text);
        text_view.setText(text);
    }

    @Override
    public void show() {
        super.show();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first check runs 1000 ms after show(), so the dialog stays up at least a
                // second even when nothing is running. A count that drops to zero at 2.4 s is seen
                // at the 3 s check. The callback runs on the Timer's thread.
                if(Utils.getCnt_runing_async_task() == 0) {
                    DialogModalAsyncTask.this.dismiss();
                    if(requestCallBack != null){
                        requestCallBack.callBackCall("");

                    }
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void dismiss() {
        // timer is null if show() was never called. cancel() stops further checks even when it is
        // called from the timer task itself, and purge() drops the cancelled task.
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
        super.dismiss();
    }
}
