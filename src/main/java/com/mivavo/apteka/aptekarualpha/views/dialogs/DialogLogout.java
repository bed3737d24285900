/*
 * A dialog whose button sends an Auth_login.ACTION_LOGOUT request with the string "null" as its
 * value. The dialog is hidden while the request runs. Once an answer arrives, including a null
 * one, Utils.tuneAuthUser() runs and the dialog is dismissed.
 */
package com.mivavo.apteka.aptekarualpha.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogLogout extends Dialog {
    public DialogLogout(Context context) {
        super(context);
        tune();
    }

    public DialogLogout(Context context, int theme) {
        super(context, theme);
        tune();
    }

    protected DialogLogout(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        tune();
    }

    private void tune(){
        // Requested before setContentView, because Android refuses window features once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialod_logout);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // A dim of 0.3 on the 0 to 1 scale lightly darkens the screen behind the dialog.
        this.getWindow().getAttributes().dimAmount = 0.3f;
        tuneOnClickListener();
    }

    private void tuneOnClickListener(){
        findViewById(R.id.button_login_dialog_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden, not dismissed, so the dialog object stays alive until the callback
                // dismisses it.
                hide();
                StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
                // The value sent is the four-letter text "null", not a JSON null.
                stringEntryBuilder.add(Utils.Auth_login.ACTION_LOGOUT, "null");

                new AsyncRequestApteka(
                        stringEntryBuilder.BuildSubrequests(),
                        new RequestCallBackApteka() {
                            @Override
                            public void callBackCall(JSONObject o) throws JSONException {
                                Utils.tuneAuthUser();
                                // The hidden dialog goes whatever the answer holds.
                                dismiss();
                                // A non-null answer must contain an object under ACTION_LOGOUT, or
                                // getJSONObject throws JSONException out of the callback. By then
                                // dismiss() has already run.
                                if(o != null) {
                                    JSONObject jsonObject = Utils.convertJSON(o);
                                    JSONObject jsonObject_logout = jsonObject.getJSONObject(Utils.Auth_login.ACTION_LOGOUT);
                                }
                            }
                        }
                );
            }
        });
    }
}
