/*
 * Shows a message in an untitled dialog with a see-through window background, and dismisses it by
 * itself three seconds after show(). setText fills the message view from the dialog's layout.
 */
package com.mivavo.apteka.aptekarualpha.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;

import java.util.Timer;
import java.util.TimerTask;

public class DialogInfo extends Dialog {
    public DialogInfo(Context context) {
        super(context);
        tune();
    }

    public DialogInfo(Context context, int theme) {
        super(context, theme);
        tune();
    }

    protected DialogInfo(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        tune();
    }

    private void tune(){
        // The feature request has to come before setContentView, because Android rejects it once
        // content is added. setContentView must also run before setText can find the text view.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialod_info);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    private void tuneOnClickListener(){
        findViewById(R.id.button_login_dialog_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setText(String text){
        TextView text_view = (TextView) findViewById(R.id.text);
        text_view.setText(text);
    }

    @Override
    public void show() {
        super.show();
        // Each show() call creates a new Timer that runs one task on its own thread after 3000 ms.
        // The dialog is dismissed from that thread rather than from the caller's.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismiss();
                // its thread ends with its one task
                timer.cancel();
            }
        }, 3000);
    }
}
