/*
 * Shows one product's details and lets the user add it to the cart or toggle it as a favorite. It
 * does not use child views of its own: once attached, it finds the sibling widgets in its parent
 * layout. The product is held in hListHItem, whose details JSON every handler and every screen
 * refresh reads. If those details are missing, they are fetched in the background and the screen
 * is redrawn afterwards. Cart and favorite rows are stored through a content provider and matched
 * by drug_id, and every quantity the user enters is checked against the product's "amount" field.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.CallBack_send;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product_details_add extends RelativeLayout {
	private RequestCallBack callBack;
	ImageView imageView_product;
	TextView textView_nameDrug;
	TextView textView_priceDrug;
	ListView listView; 
	private EditText textView_amount;
	private TextView button_text_view_prod_add_to_favorites;
	private RelativeLayout prod_add_to_cart;
	Button button_add_to_favorites;
	private ImageButton amount_minus;
	private ImageButton amount_plus;

	private ImageView image_star_favorite;
	public Product_details_add(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public Product_details_add(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public Product_details_add(Context context) {
		super(context);
	}
	/**
	 * This is a one-shot hook. If a product name is already shown, the callback gets it at once
	 * and is dropped. Otherwise it is kept until setDataOfScreen writes the name, which fires it
	 * and clears it.
	 */
	public void setCallBack(RequestCallBack p_callBack)
	{
		callBack=p_callBack;
		if(textView_nameDrug!=null)
			if(textView_nameDrug.getText().length()>0)
			{
				callBack.callBackCall(textView_nameDrug.getText().toString());
				callBack=null;
			}
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// isInEditMode skips the runtime setup when the layout is drawn in a design preview.
		if(!isInEditMode())
		{
			setIdProduct(Utils.curr_drug);
			// The listener fields must exist before tuneUIControl attaches them to views; in the
			// other order every view would get null listeners.
			tuneClickListeners();
			tuneUIControl((View)getParent());
			// This may run before the fetch started by setIdProduct returns. In that case each
			// section's exception is caught, the text views keep their current contents and the
			// list gets an empty adapter, until the posted refresh fills them in.
			setDataOfScreen();
		}
	}
	private OnClickListener button_add_to_favorites_click;
	private OnClickListener button_add_to_cart_click;
	private OnFocusChangeListener onFocusChangeListener;
	private OnClickListener prod_add_image_click_listener;
	private void tuneClickListeners(){
		// This toggles the favorite: with no favorites row for this drug_id it inserts one,
		// otherwise it deletes the rows, and then refreshes the star and label.
		button_add_to_favorites_click= new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				Cursor curr_cursor;
				String id;
				String price;
				String small;
				try
				{
					id		=hListHItem.getDetailsProduct().getString("id");
					price	=hListHItem.getDetailsProduct().getString("price");
					small	=hListHItem.getDetailsProduct().getString("cacheImage");
				} 
				catch (JSONException e) 
				{
					Utils.show_my_toast(getContext().getString(R.string.product_add_favorit_error));
					e.printStackTrace();
					return;
				}
				curr_cursor=own_queries.getCursorFavorites(id);
				if(curr_cursor.getCount()==0)
				{
					ContentValues cv = new ContentValues();
					cv.put("drug_id"	, id);
					cv.put("name"		, textView_nameDrug.getText().toString());
					cv.put("amount"		, textView_amount.getText().toString());
					cv.put("price"		, price);
					cv.put("small"		, small);
					getContext().getContentResolver().insert(LocalData.LoaderMetaData.Favorites.CONTENT_URI,cv);
				}
				else
				{
					own_queries.deleteFromFavorites(id);
				}
				curr_cursor.close();
				setDataOfScreen();
			}
		};

		button_add_to_cart_click= new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				own_utils local_util=new own_utils();
				// An out-of-range quantity is replaced by the maximum (available_amount has
				// already shown the toast), and nothing is inserted on this click.
				if(!local_util.available_amount(textView_amount.getText().toString()))
				{
					textView_amount.setText(Integer.toString(local_util.max_amount()));
				}
				else
				{
					String id;
					String price;
					String small;
					String branch;
					try
					{
						id			=hListHItem.getDetailsProduct().getString("id");
						price		=hListHItem.getDetailsProduct().getString("price");
						small   	=hListHItem.getDetailsProduct().getString("cacheImage");
						branch 		=hListHItem.getDetailsProduct().getString("branch");
					}
					catch(JSONException	e)
					{
						Utils.show_my_toast(getContext().getString(R.string.product_add_cart_error));
						e.printStackTrace();
						return;	
					}
					ContentValues cv = new ContentValues();	
					cv.put("drug_id"	, id);
					cv.put("name"		, textView_nameDrug.getText().toString());
					cv.put("amount"		, textView_amount.getText().toString());
					cv.put("price"		, price);
					cv.put("small"		, small);
					cv.put("branch"		, branch);
					// A row is inserted without checking for an existing one; the refresh that
					// follows disables the cart button once a matching row exists.
					getContext().getContentResolver().insert(LocalData.LoaderMetaData.Cart.CONTENT_URI,cv);
					setDataOfScreen();
				}
			}
		};
		// A single listener serves both the price and the amount views and tells them apart by
		// view id.
		onFocusChangeListener= new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				int id_view_of_change_focus=view.getId();
				switch(id_view_of_change_focus)
				{
				case R.id.prod_add_price:
					if(hasFocus)
					{
						// When the price gains focus, details are fetched if absent, or discarded
						// and fetched again if their "branch" differs from the selected branch, so
						// price and stock match the current branch.
						if(hListHItem.getDetailsProduct()==null)
						{
							setIdProduct(hListHItem);
						}
						else
						{

							try {
								String cur_branch_id=hListHItem.getDetailsProduct().getString("branch");
								if(!Utils.getSelectedBranch().getId().contentEquals(cur_branch_id))
								{
									hListHItem.setDetailsProduct(null);
									setIdProduct(hListHItem);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case R.id.textView_amount:
					// When the amount field loses an out-of-range value, it is reset to the
					// maximum and focus is pulled back to it.
					if(!hasFocus)
					{
						own_utils local_util=new own_utils();
						if(!local_util.available_amount(textView_amount.getText().toString()))
						{
							textView_amount.setText(Integer.toString(local_util.max_amount()));
							view.requestFocus();
						}
					}
					break;
				}
			}
		};
		// Tapping the image inflates a large-picture page, loads the details' image.full URL into
		// its WebView and pushes the page onto the main flipper.
		prod_add_image_click_listener=new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				MainActivity curMainActivity=Utils.getCurrMainActivity();
				BaseFlipper flipper=(BaseFlipper)curMainActivity.findViewById(R.id.viewBaseFlipper);
				View big_picture=	curMainActivity.getLayoutInflater().inflate(R.layout.big_picture, null, false);
				WebView webView = (WebView) big_picture.findViewById(R.id.webView2);
				try {
					webView.loadUrl(hListHItem.getDetailsProduct().getJSONObject("image").getString("full"));
					flipper.showNext(big_picture);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

	}

	/**
	 * With a null parent nothing is bound, every widget field stays null, and setDataOfScreen
	 * skips its null-guarded sections.
	 */
	private void tuneUIControl(View parent) 
	{
		if(parent!=null)
		{
			image_star_favorite=(ImageView)parent.findViewById(R.id.image_star_favorite);
			textView_amount=(EditText)parent.findViewById(R.id.textView_amount);
			textView_amount.setOnFocusChangeListener(onFocusChangeListener);
			textView_nameDrug=(TextView)parent.findViewById(R.id.prod_add_name_drug);
			textView_priceDrug=(TextView)parent.findViewById(R.id.prod_add_price);
			textView_priceDrug.setOnFocusChangeListener(onFocusChangeListener);

			imageView_product=(ImageView)parent.findViewById(R.id.prod_add_webView);
			imageView_product.setBackgroundColor(Color.TRANSPARENT); 	
			imageView_product.setOnClickListener(prod_add_image_click_listener);
			button_text_view_prod_add_to_favorites	=(TextView)parent.findViewById(R.id.text_view_prod_add_to_favorites);

			View button_prod_add_to_favorites=	parent.findViewById(R.id.prod_add_to_favorites);
			button_prod_add_to_favorites.setOnClickListener(button_add_to_favorites_click);

			prod_add_to_cart	=(RelativeLayout)parent.findViewById(R.id.prod_add_to_cart);
			prod_add_to_cart.setOnClickListener(button_add_to_cart_click);

			listView=(ListView)parent.findViewById(R.id.list_product_detail);


			amount_plus=(ImageButton)parent.findViewById(R.id.imageButton2);
			amount_minus=(ImageButton)parent.findViewById(R.id.imageButton1);
			amount_plus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					amountChange(true);
				}
			});
			amount_minus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					amountChange(false);
				}
			});

		}
	}
	/**
	 * Non-numeric text throws before the step is applied, so the value stays 1. Results of 0 or
	 * below are clamped to 1. With a maximum of 5: "3" plus gives 4, "5" plus gives 6 and is
	 * replaced by 5 with a toast, and "1" minus gives 0 and becomes 1.
	 */
	private void amountChange(boolean isPlus)
	{
		Integer curr_amount=1;
		try
		{
			curr_amount=Integer.parseInt(textView_amount.getText().toString());
			if (isPlus)
				curr_amount=curr_amount+1;
			else
				curr_amount=curr_amount-1;
		}
		catch(NumberFormatException ex)
		{
		}
		if(curr_amount<=0)
			curr_amount=1;
		own_utils local_util=new own_utils();
		if(!local_util.available_amount(Integer.toString(curr_amount)))
		{
			textView_amount.setText(Integer.toString(local_util.max_amount()));
		}
		else
		{
			textView_amount.setText(Integer.toString(curr_amount));
		}
	}
	HListHItem hListHItem;
	/**
	 * The item is stored first. If it has no details, a global search by id runs, and its callback
	 * parses the reply into the item and posts setDataOfScreen through Utils.getHandler. A reply
	 * that isn't valid JSON is only printed, and the details stay null.
	 */
	private void setIdProduct(HListHItem p_hListHItem)
	{
		hListHItem=p_hListHItem;
		if(hListHItem.getDetailsProduct()==null)
		{
			Utils.search_global_product(hListHItem.getId(),new RequestCallBack() {
				@Override
				public void callBackCall(String responceString) {
					try {
						hListHItem.setDetailsProduct(new JSONObject(responceString));
						Utils.getHandler().post(new Runnable() {
							@Override
							public void run() {
								setDataOfScreen();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		}
	}
	/**
	 * Each section checks its own view and has its own try/catch, so a missing key or null details
	 * in one section does not stop the others.
	 */
	private void setDataOfScreen(){
		JSONObject curr_item_details=hListHItem.getDetailsProduct();
		MainActivity mainActivity=	Utils.getCurrMainActivity();
		if(button_text_view_prod_add_to_favorites!=null)
			try 
			{
				String id = curr_item_details.getString("id");
				Cursor curr_cursor = own_queries.getCursorFavorites(id);
				// Any favorites row for this id gives the filled star and the "added" label; none
				// gives the outline star.
				if(curr_cursor.getCount()>0){
					button_text_view_prod_add_to_favorites.setText(mainActivity.getString(R.string.action_added_to_favorites));
					image_star_favorite.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_x3_0003_star_fill));
				}
				else
				{
					button_text_view_prod_add_to_favorites.setText(mainActivity.getString(R.string.action_add_to_favorites));
					image_star_favorite.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_x3_0002_star_contur));
				}
				curr_cursor.close();
			}
		catch (JSONException je) 
		{		
			je.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The cart button is disabled while a cart row for this id exists and re-enabled when none
		// does.
		if(prod_add_to_cart!=null){
			if(curr_item_details!=null){
				View curr_button = prod_add_to_cart;
				if(curr_button!=null)
				{
					try 
					{
						String id = curr_item_details.getString("id");
						Cursor curr_cursor = own_queries.getCursorCart(id);
						if(curr_cursor!=null)
						{
							if(curr_cursor.getCount()>0)
							{
								TextView curr_button_text_view=(TextView)(prod_add_to_cart.findViewById(R.id.button_add_to_cart));
								curr_button_text_view.setText(getContext().getString(R.string.action_added_to_cart));
								curr_button.setEnabled(false);
							}
							else
							{
								TextView curr_button_text_view=(TextView)(prod_add_to_cart.findViewById(R.id.button_add_to_cart));
								curr_button_text_view.setText(getContext().getString(R.string.action_add_to_cart));
								curr_button.setEnabled(true);
							}
							curr_cursor.close();
						}
					}
					catch (JSONException je) {		
					}


				};

			}
		}
		if(textView_nameDrug!=null)
			try 
		{
				String name = curr_item_details.getString("name");
				textView_nameDrug.setText(name);
				if(callBack!=null)
				{
					callBack.callBackCall(textView_nameDrug.getText().toString());
					callBack=null;
				}
		} 
		catch (JSONException je) 
		{
			je.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if(imageView_product!=null)
		{
			try
			{
				String  cacheImage = curr_item_details.getString("cacheImage");

				File f=new File(curr_item_details.getString("cacheImage").replace("file://", ""));
				if(f.exists())
				{
					imageView_product.setImageURI(Uri.parse(cacheImage));
				}
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		if(textView_priceDrug!=null)
			try {
				String price = curr_item_details.getString("price");
				// A price of "0" shows the announcement text instead, attaches CallBack_send to
				// the price view, and hides the quantity controls and the cart button.
				if(price.contentEquals("0"))
				{
					textView_priceDrug.setText(getContext().getString(R.string.announce_a_sale));
					new CallBack_send(textView_priceDrug);
					amount_minus.setVisibility(View.INVISIBLE);
					amount_plus.setVisibility(View.INVISIBLE);
					textView_amount.setVisibility(View.INVISIBLE);
					prod_add_to_cart.setVisibility(View.INVISIBLE);
				}
				else
				{
					textView_priceDrug.setText(Utils.format_rub(price));
				}
				
			} 
		catch (JSONException je) 
			{
				je.printStackTrace();
			}
		catch(Exception ex)
			{
				ex.printStackTrace();
			}
		if(listView!=null)
		{
			Activity activity=Utils.getCurrMainActivity();
			// Each row pairs a title with a key, but only the manufacturer row uses its key
			// ("vendor"). The other rows are recognised by comparing their title strings and read
			// their own JSON paths.
			String[][] 	dimAllDetailProduct = {{activity.getString(R.string.product_details_active_ingredients),null}
			,{activity.getString(R.string.product_details_manufacturer),"vendor"}
			,{activity.getString(R.string.product_details_about),null}
			,{activity.getString(R.string.product_details_type),null}};

			HashMap<String, String> hashMapItemDetailProduct;

			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			// значение текущего атрибута товара
			String value;
			for (String[] d : dimAllDetailProduct) 
			{
				value=new String();
				try 
				{
					if(d[0].contentEquals(activity.getString(R.string.product_details_active_ingredients)))
					{
						// The substances are joined with ", ", so ["a","b"] gives "a, b".
						JSONArray curJsSubArray=curr_item_details.getJSONArray("substances");
						if(curJsSubArray.length()>0)
						{
							for (int i = 0; i < curJsSubArray.length(); i++) {

								value+=(i>0?", ":"")+curJsSubArray.getString(i);
							}
						}
					} 
					else
					{ 
						if(d[0].contentEquals(activity.getString(R.string.product_details_about)))
						{
							// Each entry becomes "name:\nvalue\n", and the last newline is cut
							// off, so {"Form":"tablet"} gives "Form:\ntablet". With no entries,
							// lastIndexOf returns -1, substring throws, the error is caught and
							// the row is left out.
							JSONObject	curJsSubObj=curr_item_details.getJSONObject("tabs").getJSONObject("about").getJSONObject("items");
							Iterator<String> iterator = curJsSubObj.keys();
							String string_name;
							while (iterator.hasNext()) {
								string_name = iterator.next();
								value+=string_name+":\n"+curJsSubObj.get(string_name).toString()+"\n";
							}
							value=value.substring(0,value.lastIndexOf("\n"));
						}
						else
						{
							if(d[0].contentEquals(activity.getString(R.string.product_details_type)))
							{
								// The type row is read from about.TEXT, and only when the "about"
								// object has at least one key.
								if(curr_item_details.getJSONObject("about").length()>0)
									value =curr_item_details.getJSONObject("about").getString("TEXT");
							}
							else
							{
								value=curr_item_details.getString(d[1]);
							}
						}
					} 
				} 
				catch (JSONException je) 
				{
					je.printStackTrace();
				}
				catch(Exception ex)
				{	
					ex.printStackTrace();
				}
				// Rows whose value is still empty, whether from missing data or a caught
				// exception, are left out of the list.
				if(!value.isEmpty())
				{
					// создаем новый HashMap для хранения заголовка и значения атрибута
					hashMapItemDetailProduct = new HashMap<String, String>();
					// помещаем заголовок в HashMap
					hashMapItemDetailProduct.put("head", d[0]);
					// помещаем значение атрибута в этот же HashMap
					hashMapItemDetailProduct.put("value", value);
					// добавляем получившийся HashMap в список
					data.add(hashMapItemDetailProduct);
				}
			}
			// массив имен атрибутов, из которых будут читаться данные
			String[] from = { "head", "value" };
			// массив ID View-компонентов, в которые будут вставлять данные
			int[] to = { android.R.id.text1, android.R.id.text2};
			// создаем адаптер
			SimpleAdapter sAdapter = new SimpleAdapter(getContext(), data, android.R.layout.simple_list_item_2,
					from, to);
			// присваиваем списку адаптер
			listView.setAdapter(sAdapter);			
		}

	}
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,	Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	/**
	 * These helpers are non-static because they read the enclosing view's hListHItem and context.
	 */
	class own_utils
	{
		/**
		 * This returns false with no toast while the details are null. Unparsable text counts as
		 * 0. The valid range is 1 to max: with max 5, "7" and "0" show a toast and return false,
		 * while "3" returns true.
		 */
		public boolean available_amount(String curr_amount)
		{
			boolean ret=false;
			if(hListHItem.getDetailsProduct()!=null)
			{
				int max_amount=max_amount();
				Integer cur_amount;
				try
				{
					cur_amount=Integer.parseInt(curr_amount);
				}
				catch(Exception ex)
				{
					cur_amount=0;
				}
				if(cur_amount>max_amount||cur_amount<=0)
				{		
					String message	=getContext().getString(R.string.available_amount)+"\n"+max_amount;

					Utils.show_my_toast(message);
				}
				else
					ret=true;
			}
			return ret;
		}
		/**
		 * A missing or non-numeric "amount" gives 0, and then available_amount rejects every
		 * quantity.
		 */
		public int max_amount()
		{
			int max_amount=0;
			try
			{
				max_amount=Integer.parseInt(hListHItem.getDetailsProduct().getString("amount"));
			}
			catch(Exception ex)
			{}
			return max_amount;
		}
	}

	/**
	 * These static helpers query the current MainActivity's ContentResolver, filtered by drug_id,
	 * and callers must close the returned cursors.
	 */
	static class own_queries
	{
		public static ContentResolver get_ContentResolver()
		{
			MainActivity mainActivity =Utils.getCurrMainActivity();
			return mainActivity.getContentResolver();
		}
		public static Cursor getCursorCart(String id)
		{	
			String where 		="drug_id = ?";
			ContentResolver contentResolver=get_ContentResolver();
			return contentResolver.query(LocalData.LoaderMetaData.Cart.CONTENT_URI, LocalData.LoaderMetaData.Cart.PROJECTION, where, new String[]{id}, null);
		}
		public static Cursor getCursorFavorites(String id)
		{	
			String where 		="drug_id = ?";
			ContentResolver contentResolver=get_ContentResolver();
			return contentResolver.query(LocalData.LoaderMetaData.Favorites.CONTENT_URI, LocalData.LoaderMetaData.Favorites.PROJECTION, where, new String[]{id}, null);
		}		

		/**
		 * This removes every favorites row with the given drug_id.
		 */
		public static void deleteFromFavorites(String id)
		{

			ContentResolver contentResolver=get_ContentResolver();
			String where = "drug_id = ?";
			contentResolver.delete(LocalData.LoaderMetaData.Favorites.CONTENT_URI, where, new String[]{id});
		}
	}	
}
