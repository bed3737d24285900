/*
 * A login dialog with a phone field and a password field. The phone text is reformatted while
 * typing by a MyStringFormat built from the phone_template string with '_' as its character
 * argument. The SMS button sends a request built by Utils.Auth_sendPass.getSendPassForPhone. The
 * login button sends the phone, the password and an MD5 key derived from the phone under the
 * Auth_login action. Both buttons hide the dialog while the request runs and show it again through
 * Utils.getHandler() when the server reports a failed status. A successful login dismisses it.
 */
package com.mivavo.apteka.aptekarualpha.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.MyStringFormat;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogLogin extends Dialog {

    Dialog dialog;
    MyStringFormat myStringFormat;

    public DialogLogin(Context context) {
        super(context);
        tune();
    }
    public DialogLogin(Context context, int theme) {
        super(context, theme);
        tune();
    }
    protected DialogLogin(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        tune();
    }

    private void tune(){
        // Built before tunePhoneEdit, because that method's listeners use it on every edit and
        // focus change.
        myStringFormat = new MyStringFormat(getContext().getString(R.string.phone_template), '_');
        // tuneWindow must go first, since it sets the content view that every later findViewById
        // call searches.
        tuneWindow();
        tuneButtonLogin();
        tunePhoneEdit();
        tuneButtonSMS();
    }

    private void tuneButtonSMS(){
        findViewById(R.id.dialog_login_button_get_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide() keeps the dialog and what was typed into it, so a later show() brings it
                // back unchanged.
                hide();
                String s_phone = ((EditText)findViewById(R.id.editText_phone_dialog_login)).getText().toString();
                new AsyncRequestApteka(
                        Utils.Auth_sendPass.getSendPassForPhone(s_phone).BuildSubrequests(),
                        new RequestCallBackApteka() {
                            @Override
                            public void callBackCall(JSONObject o) throws JSONException {
                                // A null answer does nothing and leaves the dialog hidden. A
                                // non-null answer must hold an object under Auth_sendPass.ACTION,
                                // or getJSONObject throws JSONException out of the callback.
                                if(o != null){
                                    JSONObject o_status_send_sms = Utils.convertJSON(o).getJSONObject(Utils.Auth_sendPass.ACTION);
                                    if(o_status_send_sms.getString("status").contentEquals("ok"))
                                        Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.sms_send_sucess));
                                    else {
                                        Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.sms_send_failut));
                                        // show() is posted to Utils.getHandler(), so the dialog
                                        // reappears from that handler's thread, not from the
                                        // request callback.
                                        Utils.getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                show();
                                            }
                                        });
                                    }
                                }
                            }});
            }
        });
    }

    private void tunePhoneEdit(){
        final EditText editText = (EditText)findViewById(R.id.editText_phone_dialog_login);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String text = charSequence.toString();
                // Passes the whole new text and the index where the change starts to
                // myStringFormat, together with the field itself.
                myStringFormat.setStringAfterInputCharacter(editText, text, start);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean have_focus) {
                if(have_focus){
                    // Posted so it runs after the focus change has been handled. The selection end
                    // the field reports at that point is handed to myStringFormat, which decides
                    // where the cursor is placed.
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            myStringFormat.initFocusCursorPosition(editText.getSelectionEnd());
                            editText.setSelection(myStringFormat.getCursorPosition());
                        }
                    });
                }
            }
        });
    }

    private void tuneWindow(){
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialod_login);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // dimAmount runs from 0 (no dimming) to 1 (fully dark), so 0.3 darkens the screen behind
        // the dialog only lightly.
        this.getWindow().getAttributes().dimAmount = 0.3f;
        // Makes the dialog span the full width and fit its height to the content. This call comes
        // after setContentView.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void tuneButtonLogin(){
        findViewById(R.id.button_login_dialog_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                Utils.show_soft_keyboard(view, false);
                EditText editText_phone = (EditText)DialogLogin.this.findViewById(R.id.editText_phone_dialog_login);
                String s_phone = editText_phone.getText().toString();
                // The key is the MD5 hex of the phone text exactly as it is read from the field.
                String key = md5(s_phone);
                EditText edittext_pass  = (EditText)DialogLogin.this.findViewById(R.id.edittext_pass_dialog_login);
                String  pass = edittext_pass.getText().toString();

                StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
                // If put throws, only the stack trace is printed, and the request is still sent
                // with whatever the builder holds.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phone", s_phone);
                    jsonObject.put("password", pass);
                    jsonObject.put("key", key);

                    stringEntryBuilder.add(Utils.Auth_login.ACTION, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new AsyncRequestApteka(
                        stringEntryBuilder.BuildSubrequests(),
                        new RequestCallBackApteka() {
                            @Override
                            public void callBackCall(JSONObject o) throws JSONException {
                                // A null answer shows the failure text but, unlike a failed
                                // status, does not bring the dialog back.
                                if(o == null) {
                                    Utils.show_my_toast(getContext().getString(R.string.mess_auth_failure));
                                } else {
                                    JSONObject jsonObject    = Utils.convertJSON(o);
                                    JSONObject jsonObject_login = jsonObject.getJSONObject(Utils.Auth_login.ACTION);
                                    String status = jsonObject_login.getString("status");
                                    if (status.contentEquals("ok")) {
                                        Utils.show_my_toast(getContext().getString(R.string.mess_auth_succes));
                                        dismiss();

                                    } else {
                                        // Server messages are joined with no separator, so
                                        // ["a","b"] becomes "ab". An empty array falls back to the
                                        // mess_auth_failure text.
                                        JSONArray jsonArray = jsonObject_login.getJSONArray("messages");
                                        String mess = "";
                                        for (int i = 0; i < jsonArray.length(); i++)
                                            mess += jsonArray.getString(i);
                                        if(mess.contentEquals(""))
                                            mess = getContext().getString(R.string.mess_auth_failure);
                                        Utils.show_my_toast(mess);
                                        Utils.getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                show();
                                            }
                                        });
                                    }
                                    // Runs after every non-null answer, success or failure, but
                                    // not after a null one.
                                    Utils.tuneAuthUser();
                                }
                            }
                        }
                );
            }
        });

    }

    /**
     * Returns the 32-character lower-case hex MD5 of s_in followed by a fixed string. It returns
     * "" if the MD5 algorithm is unavailable.
     */
    public String md5(String s_in) {

        // ключ для сервера: md5(phone + secret)
        String secret = "YOUR_SECRET_KEY";

            String password = s_in + secret;
            String MD5 = "MD5";
            String res="";
            try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
                // getBytes() without an argument uses the platform default charset, so the hash of
                // non-ASCII text depends on that charset.
                digest.update(password.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (byte aMessageDigest : messageDigest) {
                    // 0xFF & turns the signed byte into 0..255, and the loop pads the result to
                    // two digits. Byte 10 gives "a" and then "0a"; byte -1 gives "ff".
                    String h = Integer.toHexString(0xFF & aMessageDigest);
                    while (h.length() < 2)
                        h = "0" + h;
                    hexString.append(h);
                }
                res = hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        return res;
    }

}
