/*
 * Sends a feedback message from an email field and a message field that sit next to this view in
 * its parent layout. The send button is wired when the view is attached, and assignVal must run
 * before tuneOnClickListener because buttonSend is set there. On a click, the email must match the
 * pattern and the message must be non-empty. The request then carries email, message and an MD5
 * hex of email, message and a fixed token, sent as a "feedback/send" subrequest. A reply status of
 * "ok" shows a success toast, and any other status shows a failure toast.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewFormCallBack extends View {
	private EditText editTextEMAIL;
	private EditText editTextMESSAGE;
	private Button 	buttonSend;
	public ViewFormCallBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewFormCallBack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewFormCallBack(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		assignVal();
		tuneOnClickListener(); 
	}
	private void tuneOnClickListener()
	{
		buttonSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String editText_email_call_back=editTextEMAIL.getText().toString();
				final String editText_mess_call_back=editTextMESSAGE.getText().toString();
				String token="FEEDBACK_SECRET_PLACEHOLDER";
				// Invalid input only shows a toast, and no request is built.
				if(!isEmailValid(editText_email_call_back)||editText_mess_call_back.length()==0)
				{
					Utils.show_my_toast(getContext().getString(R.string.email_or_mess_not_right));
				}
				else
				{
					// The hash input is email, then message, then token, joined with no
					// separators.
					String md5Hash=md5(editText_email_call_back+editText_mess_call_back+token);
					StringEntryBuilder stringEntryBuilder=new StringEntryBuilder();
					JSONObject query_param=new JSONObject();
					try {
						query_param.put("email", editText_email_call_back);
						query_param.put("message", editText_mess_call_back);
						query_param.put("md5Hash", md5Hash);
						stringEntryBuilder.add("feedback/send",query_param);
						new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(),new RequestCallBackApteka() {
							@Override
							public void callBackCall(JSONObject mainResponce) throws JSONException {
								// A null reply shows no toast at all.
								if(mainResponce!=null)
								{
									mainResponce=mainResponce.getJSONObject("responses");
									if(mainResponce.getJSONObject("feedback/send").getString("status").contentEquals("ok"))
									{
										Utils.show_my_toast(getContext().getString(R.string.message_call_back_sended_succes));
									}
									else
									{
										Utils.show_my_toast(getContext().getString(R.string.message_call_back_sended_failu));
									}
								}
							}
						});
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}


				}
			}
		});
	}
	 
	public static boolean isEmailValid(String email)
	{
		boolean isValid = false;
		// The local part allows word characters, dots and hyphens. The domain needs at least one
		// label followed by a dot and a final run of two or more letters. CASE_INSENSITIVE lets
		// [A-Z] also match lowercase, and an address with no dot after the @ fails.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()){
			isValid = true;
		}
		return isValid;
	}
	private void assignVal()
	{
		View view_form=(View)getParent();
		editTextEMAIL =(EditText)view_form.findViewById(R.id.editText_email_call_back);
		editTextMESSAGE =(EditText)view_form.findViewById(R.id.editText_mess_call_back);
		buttonSend =(Button)view_form.findViewById(R.id.button_mess_call_back);

	}
	/**
	 * The text is encoded with the platform default charset. Each byte is masked to 0–255 and
	 * padded to two hex digits, so 0x0A becomes "0a" and the result is 32 characters. If MD5 is
	 * unavailable, "" is returned.
	 */
	public String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	         
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	         
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
}
