/*
 * A dialog that asks for a phone number and requests an SMS. Each constructor runs tune(), which
 * builds a phone mask formatter, inflates a title-less dimmed window, then wires the phone field
 * and the send button. The phone field is reformatted through the shared MyStringFormat on every
 * edit and on focus. The button hides the dialog, sends the phone, the password field's text and
 * the code field as an async request, shows a toast from the response status and then dismisses
 * the dialog.
 */
package com.mivavo.apteka.aptekarualpha.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.MyStringFormat;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSMS extends Dialog {

	String localPathCapcha;
	MyStringFormat myStringFormat;
	String code;

	/* Конструкторы */
	public DialogSMS(Context context) {
		super(context);
		tune();
	}

	public DialogSMS(Context context, int theme) {
		super(context, theme);
		tune();
	}

	protected DialogSMS(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		tune();
	}

	/**
	 * The order matters: the formatter must exist before tunePhoneEdit uses it, and tuneWindow
	 * must set the content view before the later findViewById calls, which would otherwise return
	 * null.
	 */
	private void tune() {
		myStringFormat = new MyStringFormat(
				getContext().getString(R.string.phone_template), '_');
		tuneWindow();
		tunePhoneEdit();
		tuneButtonGetSMS();
	}

	// кнопка запроса отправки SMS
	private void tuneButtonGetSMS() {

		(findViewById(R.id.button_get_sms_dialog_sms))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// hide() keeps the dialog object alive so the callback can still dismiss
						// it once the request finishes.
						hide(); // скроем пока диалог, а после ответа на запрос закроем до конца
						String s_phone = ((EditText) findViewById(R.id.editText_phone_dialog_sms)).getText().toString();

						new AsyncRequestApteka(Utils.Auth_sendPass.getSendPass(s_phone,
								((EditText) findViewById(R.id.edittext_pass_dialog_login)).getText().toString(),
								DialogSMS.this.code).BuildSubrequests(), new RequestCallBackApteka(){

							@Override
							public void callBackCall(JSONObject o_request) throws JSONException{

								// A null object means the request failed, so no toast is shown,
								// but the dialog is still dismissed below.
								if (o_request != null) { // если не было ошибок запроса
									JSONObject jsonObjResponse = Utils.convertJSON(o_request);
									// получаем содержимое поля action, где проверяем статус отправки
									JSONObject action = jsonObjResponse.getJSONObject(Utils.Auth_sendPass.ACTION);
									// Any status other than "ok" shows the failure toast; a
									// missing action or status key throws JSONException out of the
									// callback before dismiss runs.
									if (action.getString("status").contentEquals("ok")){ // если статус ок
										Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.sms_send_sucess));
									}else Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.sms_send_failut));
								}
								DialogSMS.this.dismiss();
							}
						});
					}
				});

	}

	// настраивание поля с телефоном
	private void tunePhoneEdit() {

		final EditText editText = (EditText) findViewById(R.id.editText_phone_dialog_sms);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Passes the edit start so the formatter can rebuild the masked text and place the
				// cursor after each typed or deleted character.
				myStringFormat.setStringAfterInputCharacter(editText, s.toString(),
						start);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The field starts with the formatter's current masked text rather than empty.
		editText.setText(myStringFormat.getFormattedString());
		editText.setSelection(myStringFormat.getCursorPosition());

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {

					// Posting defers the cursor fix until the focus change has placed the
					// selection, so getSelectionEnd reflects where the user tapped.
					editText.post(new Runnable() {

						@Override
						public void run() {
							myStringFormat
									.initFocusCursorPosition(editText
											.getSelectionEnd());
							editText.setSelection(myStringFormat.getCursorPosition());
						}

					});

				}

			}

		});

	}

	// окно без заголовка, с прозрачным фоном и лёгким затемнением
	private void tuneWindow() {

		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialod_sms);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// On the 0 to 1 dim scale, 0.3 darkens the screen behind the dialog only slightly.
		getWindow().getAttributes().dimAmount = 0.3f;
	}

}
