/*
 * Runs one JSON POST to the shop server on an AsyncTask that starts as soon as the object is
 * built, and passes the parsed JSON object to a RequestCallBackApteka. The preloader is shown
 * before the task and hidden after it. Session and geoip cookie values live in static Utils fields
 * and in preferences. When neither source holds both values, an extra empty POST first collects
 * them from the server.
 */
package com.mivavo.apteka.aptekarualpha.request;

import android.os.AsyncTask;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncRequestApteka {
	
	/**
	 * True from construction until onPostExecute has run, and never set back to true.
	 */
	boolean isRuning = true;
	
	public AsyncRequestApteka(final StringEntity subrequest, final RequestCallBackApteka requestCallBackApteka) {
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				Utils.showPreLoader(true);
			}

			@Override
			protected Void doInBackground(Void... voids) {

				HttpParams httpParameters = new BasicHttpParams();
				
				// Connecting gives up after 6000 ms, and a read that stalls for 20000 ms throws an
				// IOException, which ends in the error toast.
				int timeoutConnection = 6000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				


				JSONObject json = null;
				try {
					
					HttpPost httpPost = new HttpPost(System.getProperty("apteka.server", "https://shop.example/appapi/index.php"));

					// If either value is missing in memory, both are reloaded from preferences, so
					// a value already in memory is replaced by the stored one.
					if (Utils.COOKIE_PHPSESSID_VALUE == null || Utils.COOKIE_geoip_data_VALUE == null){
						
						Utils.COOKIE_PHPSESSID_VALUE = Utils.reStorePref(Utils.COOKIE_PHPSESSID_NAME);
						Utils.COOKIE_geoip_data_VALUE = Utils.reStorePref(Utils.COOKIE_geoip_data_NAME);


						if (Utils.COOKIE_PHPSESSID_VALUE == null || Utils.COOKIE_geoip_data_VALUE == null) {

							CookieStore cookieStore = new BasicCookieStore();
                            HttpContext localContext = new BasicHttpContext();
                            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

							// This bootstrap POST carries neither the entity nor the Cookie
							// header, and its response is discarded; it is sent only to fill the
							// cookie store.
							httpclient.execute(httpPost, localContext);

							List<Cookie> cookies = cookieStore.getCookies();
							for (int i = 0; i < cookies.size(); i++) {
								if (cookies.get(i).getName().contentEquals(Utils.COOKIE_PHPSESSID_NAME)) {
									Utils.COOKIE_PHPSESSID_VALUE = cookies.get(i).getValue();
								}
								// When the server sets the geoip cookie, the value kept is the
								// fixed string below, not the one received.
								if (cookies.get(i).getName().contentEquals(Utils.COOKIE_geoip_data_NAME)) {
									Utils.COOKIE_geoip_data_VALUE =  "a%3A5%3A%7Bs%3A6%3A%22region%22%3Ba%3A8%3A%7Bs%3A2%3A%22id%22%3Bs%3A3%3A%22739%22%3Bs%3A4%3A%22name%22%3Bs%3A35%3A%22%D0%9C%D0%BE%D1%81%D0%BA%D0%BE%D0%B2%D1%81%D0%BA%D0%B0%D1%8F+%D0%BE%D0%B1%D0%BB%D0%B0%D1%81%D1%82%D1%8C%22%3Bs%3A8%3A%22latitude%22%3Bs%3A9%3A%2237.832090%22%3Bs%3A9%3A%22longitude%22%3Bs%3A9%3A%2255.910235%22%3Bs%3A12%3A%22lower_corner%22%3Bs%3A19%3A%2235.172798+54.199232%22%3Bs%3A12%3A%22upper_corner%22%3Bs%3A19%3A%2240.271699+56.982465%22%3Bs%3A4%3A%22zoom%22%3BN%3Bs%3A4%3A%22code%22%3Bs%3A18%3A%22moskovskaya-oblast%22%3B%7Ds%3A4%3A%22city%22%3Ba%3A9%3A%7Bs%3A2%3A%22id%22%3Bs%3A6%3A%22230389%22%3Bs%3A4%3A%22name%22%3Bs%3A12%3A%22%D0%9C%D0%BE%D1%81%D0%BA%D0%B2%D0%B0%22%3Bs%3A9%3A%22region_id%22%3Bs%3A3%3A%22739%22%3Bs%3A8%3A%22latitude%22%3Bs%3A9%3A%2237.454151%22%3Bs%3A9%3A%22longitude%22%3Bs%3A9%3A%2255.768233%22%3Bs%3A12%3A%22lower_corner%22%3Bs%3A19%3A%2237.221397+55.532798%22%3Bs%3A12%3A%22upper_corner%22%3Bs%3A19%3A%2237.721400+56.032791%22%3Bs%3A4%3A%22zoom%22%3BN%3Bs%3A4%3A%22code%22%3Bs%3A6%3A%22moskva%22%3B%7Ds%3A8%3A%22latitude%22%3Bs%3A0%3A%22%22%3Bs%3A9%3A%22longitude%22%3BN%3Bs%3A6%3A%22branch%22%3Bs%3A2%3A%2264%22%3B%7D";
								}

							}

							Utils.storePref(Utils.COOKIE_PHPSESSID_NAME, Utils.COOKIE_PHPSESSID_VALUE);
							Utils.storePref(Utils.COOKIE_geoip_data_NAME, Utils.COOKIE_geoip_data_VALUE);

						}
					
					}
					
	        
					// The same HttpPost is reused, and the body is attached only after any
					// bootstrap call.
					httpPost.setEntity(subrequest);
					
					httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

		            // With both values set the header reads geoipName=geoipValue;
		            // sessionName=sessionValue; with geoip first.
		            String cookie = Utils.COOKIE_geoip_data_NAME +"=" +Utils.COOKIE_geoip_data_VALUE +"; " +Utils.COOKIE_PHPSESSID_NAME +"=" +Utils.COOKIE_PHPSESSID_VALUE +";";
					httpPost.addHeader("Cookie", cookie);
		            
		            

					HttpResponse response = httpclient.execute(httpPost);
					
					HttpEntity entity = response.getEntity();

					String res = EntityUtils.toString(entity);
					
					// The body must be a JSON object; an array or empty body throws JSONException
					// and leaves json null.
					json = new JSONObject(res);




				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				httpclient.getConnectionManager().shutdown();
				// json is still null after any caught IOException, JSONException or
				// ParseException, so the user gets the toast instead of the callback.
				if (json == null) {
					
					Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.error_recive_data));
					
				} else {
					try {
						

						// The callback runs inside doInBackground, on the worker thread, before
						// onPostExecute hides the preloader.
						requestCallBackApteka.callBackCall(json);
						
					} catch (JSONException e) {
						e.printStackTrace();
						// An answer that lacks what its reader needs is told as data not received.
						Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.error_recive_data));
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				// This runs only after doInBackground returns, whichever branch it took.
				Utils.showPreLoader(false);
				isRuning = false;
			}
			
		}.execute();
	}

	public boolean isRuning() {
		return isRuning;
	}
	
}
