/*
 * An ExpandableListView of the user's orders, loaded as soon as the view is constructed. tune
 * starts requestOrders. Its first async request fetches the current user. On "ok" that callback
 * sends a second request for that user's order history, and the second callback turns each order
 * into a group with child rows. Groups are appended to continentList, and tuneAdapter wraps that
 * list in an ExpandableListBranchAdapter and attaches it through Utils.getHandler. On "fail" the
 * first callback shows the server message, moves the flipper back and opens DialogLogin.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.MyExpandableListView.Continent;
import com.mivavo.apteka.aptekarualpha.common.MyExpandableListView.Country;
import com.mivavo.apteka.aptekarualpha.common.MyExpandableListView.MyExpandableListAdapter;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOrders extends ExpandableListView {
	
    /**
     * Only created after the history response has been parsed, so the list has no adapter until
     * then.
     */
    private ExpandableListBranchAdapter listBranchAdapter;
    /**
     * Holds the order groups. The history callback appends to it and the adapter reads it; it is
     * never cleared, so each history response adds its orders to the existing ones.
     */
    private ArrayList<Continent> continentList = new ArrayList<Continent>();
    /**
     * Holds the status-label helper used while parsing orders.
     */
    private this_utils  this_utils;
	
	public ListOrders(Context context) {
		super(context);
		tune();
	}

	public ListOrders(Context context, AttributeSet attrs) {
		super(context, attrs);
		tune();
	}
	
	public ListOrders(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    tune();
	}
	
	  @Override
	  protected void onAttachedToWindow() {
		    super.onAttachedToWindow();
	  }
	  
	  private void tune() {
		this_utils = new this_utils(); 
		requestOrders();
	  }
	  
	  /**
	   * setAdapter is posted through the handler so the list is changed inside a posted Runnable,
	   * not directly in the request callback that calls this method.
	   */
	  private void tuneAdapter()
	  {
		  listBranchAdapter = new ExpandableListBranchAdapter(Utils.getCurrMainActivity(), continentList);
		  Utils.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				   setAdapter(listBranchAdapter);				
			}
		});
	  }
	  
	  private void requestOrders(){
		  
		  StringEntryBuilder stringEntryBuilder;
		  stringEntryBuilder =  new StringEntryBuilder();
		  // The user request carries the literal string "null" as its parameter.
		  stringEntryBuilder.add(Utils.Auth_login.ACTION_GET_USER, "null");
		  
		  new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {

				public void callBackCall(JSONObject result) throws JSONException {
					if(result!=null)
					{
						JSONObject jsonObject_root = null;
						JSONObject jsonObject_body = null;
						// The response body is read under the same action key that was passed to
						// StringEntryBuilder.add.
						jsonObject_root = Utils.convertJSON(result);
						jsonObject_body = jsonObject_root.getJSONObject(Utils.Auth_login.ACTION_GET_USER);	
						
						/********************************************** проверка статуса********************************************/					
						String status = jsonObject_body.getString("status");
						// "ok" goes on to the history request and "fail" to the login flow; any
						// other status does nothing.
						if(status != null) 
						{
							if( status.contentEquals("ok") ) 
							{
						        String user_id;
						        JSONObject jsonObject_result; 
						        
								jsonObject_result = jsonObject_body.getJSONObject("result");
								user_id= jsonObject_result.getString("id");
										        		
			        			JSONObject jsonObject_query_orders=null;	          	                        		        	   
			        			jsonObject_query_orders = new JSONObject();
			        			
			        			// Asks for the first 10 orders (offset 0), filtered by the user id
			        			// from the first response.
			        			jsonObject_query_orders.put("limit", "10");
			        			jsonObject_query_orders.put("offset", "0");
			        			
			        			JSONObject jsonObject_query_param=null;
			        			jsonObject_query_param = new JSONObject();
			        			jsonObject_query_param.put("user", user_id);
			        			jsonObject_query_orders.put("filter", jsonObject_query_param);										
			        			
			        			StringEntryBuilder stringEntryBuilder;
			        			stringEntryBuilder =  new StringEntryBuilder();
			        			
			        			stringEntryBuilder.add(Utils.Order.ACTION_HISTORY, jsonObject_query_orders);
										
								new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {

									public void callBackCall(JSONObject result) throws JSONException {
										if(result!=null)
										{
											JSONObject jsonObject_root = null;
											JSONObject jsonObject_body = null;
											jsonObject_root = Utils.convertJSON(result);
											jsonObject_body = jsonObject_root.getJSONObject(Utils.Order.ACTION_HISTORY);
									        JSONArray jsonArray_result = null;
									        JSONObject jsonObject_result = null; 
									        jsonArray_result = jsonObject_body.getJSONArray("result");
									        									        
									        // Each array element becomes one group.
									        for(int i=0; i<jsonArray_result.length(); i++)
									        {	
									            JSONObject jsonObject_pharmacy = null;
									            JSONArray jsonArray_products = null;
									        	
									        	
										        jsonObject_result = jsonArray_result.getJSONObject(i);							        
										        jsonObject_pharmacy = jsonObject_result.getJSONObject("pharmacy");
										        
										        
										        
										       String orderId = jsonArray_result.getJSONObject(0).getString("id");									        
										       JSONObject orderItems = jsonArray_result.getJSONObject(0).getJSONObject("items");									        
										       
										       String orderStatus = jsonArray_result.getJSONObject(0).getString("status");									        
										       String orderSum = jsonArray_result.getJSONObject(0).getString("sum");									        
										       String orderNumber = jsonArray_result.getJSONObject(0).getString("number");									        
										       String orderDate = jsonArray_result.getJSONObject(0).getString("date");									        
										       
									        	String number = jsonArray_result.getJSONObject(i).getString("number");									        
									        	String date = jsonArray_result.getJSONObject(i).getString("date");									        
									        	String sum = Utils.format_rub(jsonArray_result.getJSONObject(i).getString("sum"));
									        	String status_ = jsonArray_result.getJSONObject(i).getString("status");
									        	// Only the first character of the status is mapped.
									        	// An empty status string makes charAt(0) throw
									        	// StringIndexOutOfBoundsException.
									        	status_ = this_utils.getStringStatus(status_.charAt(0));
									        	ArrayList<Country> countryList = new ArrayList<Country>();
									        	
									        	// The first child of every group is the delivery
									        	// point, with the pharmacy name and address on two
									        	// lines.
									        	String title = "Пункт доставки";
									        	Country country = new Country("",title,0);
									        	country.setDetails(jsonObject_pharmacy.getString("name")+"\n"+jsonObject_pharmacy.getString("address"));
									        	countryList.add(country);
									        	// The group header joins number, date, formatted sum
									        	// and the quoted status label. For example, status
									        	// "F..." puts the 'F' label from getStringStatus in
									        	// quotes at the end.
									        	Continent continent = new Continent("", number+" от "+date+" сумма:" + sum + " статус: " + "\""+status_+"\"",countryList);
									        	continentList.add(continent);
									        	
									        	jsonArray_products = jsonArray_result.getJSONObject(i).getJSONArray("products");
									        	
									        	// Adds one child per product, with its name, count
									        	// and price on separate lines, after the
									        	// delivery-point child.
									        	for(int j=0; j<jsonArray_products.length(); j++)
									        	{
									        		
									        		JSONObject jsonObject = jsonArray_products.getJSONObject(j);								        		
									        		String count = jsonObject.getString("count");
									        		JSONObject data = jsonObject.getJSONObject("data");								        		
									        		String data_id = data.getString("id");									        		
									        		String priceOld = data.getString("priceOld");
									        		JSONObject about = data.getJSONObject("about");
									        	    title = "Состав заказа:";
									        		Country tmpCountry = new Country("",title,0);
										        	tmpCountry.setDetails(data.getString("name")+"\nКоличество:"+jsonObject.getString("count")+"\nЦена:"+data.getString("price")+"\n");
										        	countryList.add(tmpCountry);
									        		
									        	}	
									        	
									        }
									        
									        // Runs once, after all orders are parsed; an empty
									        // result array attaches an adapter over an empty list.
									        tuneAdapter();
										}
									}

								});	

							}
							else if( status.contentEquals("fail") ) 
							{
								// Each iteration overwrites strMessage, so only the last message
								// is kept. An empty array leaves it empty and no toast is shown.
								JSONArray jsonArray_result = null;
								String strMessage="";
								{
									jsonArray_result = jsonObject_body.getJSONArray("messages");								
									for(int i=0; i<jsonArray_result.length(); i++)
									{
										strMessage = jsonArray_result.getString(i); 						
									}	
								}																																								
								if(strMessage.length()>0)
								{
									Utils.show_my_toast(strMessage);
								}
								// Posted so the flipper and dialog are changed inside a Runnable
								// on the handler. getContext must be the MainActivity for the cast
								// to hold.
								Utils.getHandler().post(new Runnable() {
									
									@Override
									public void run() {
										MainActivity mainActivity = (MainActivity)getContext();
										BaseFlipper baseFlipper = (BaseFlipper) mainActivity.findViewById(R.id.viewBaseFlipper);
										baseFlipper.showPrevious();
										new DialogLogin(mainActivity).show();
									}
								});	
							}
						}
						/********************************************** проверка статуса********************************************/		
					}					
				}
			});
	  }
	  
	  /**
	   * Converts a one-letter order status code into a display label.
	   */
	  class this_utils
	  {
		  public String getStringStatus(Character state){
			  String ret_status;
			  switch (state){
				  case 'F': ret_status="выполнен";
				  		break;
				  case 'K': ret_status="принят(подтвержден ERP)";
			  			break;	
				  case 'P': ret_status="оплачен, формируется к отправке (заказ оплачен, формируется к отправке клиенту)";
			  			break;	
				  case 'A': ret_status="удален";
	  					break;	
				  case 'S': ret_status="принят (отправлен в ERP)";
  					break;	
				  case 'N': ret_status="принят (заказ принят сайтом)";
  					break;	
				  case 'R': ret_status="возврат";
					break;	
				  case 'B': ret_status="на складе";
					break;	
				  case 'D': ret_status="доставлен";
					break;	
				  // Any letter not listed above, including lowercase ones, gets the undefined
				  // label.
				  default:ret_status="не определен";
	  				break;
			  }
			  
			  return ret_status;
		  }
	  }
	  
	  /**
	   * Supplies the order-specific row layouts on top of MyExpandableListAdapter, which receives
	   * the continent list.
	   */
	  class ExpandableListBranchAdapter extends MyExpandableListAdapter{

		public ExpandableListBranchAdapter(Context ctx,
				ArrayList<Continent> continentList) {
			super(ctx, continentList);
		}
	    
	    @Override
	    public View getChildView(int groupPosition, final int childPosition,
	                              boolean isLastChild, View convertView, ViewGroup parent) {
	        Country country = null;
            country= (Country) getChild(groupPosition, childPosition);
             
            // Child rows reuse convertView and inflate row_child_order only when none is given.
            if (convertView == null) {
                 LayoutInflater infalInflater = (LayoutInflater) Utils.getCurrMainActivity()
                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 convertView = infalInflater.inflate(
                         R.layout.row_child_order, null);
            }

    			TextView title_child_item_order = (TextView) convertView.findViewById(R.id.title_child_item_order);
    			// Both texts are trimmed, so the trailing newline added to product details is not
    			// shown.
    			title_child_item_order.setText(country.getName().trim());
    			
    			TextView content_child_item_order = (TextView) convertView.findViewById(R.id.content_child_item_order);
    			content_child_item_order.setText(country.getDetails().trim());
    			
	        return convertView;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isLastChild,
	                             View convertView, ViewGroup parent) {
	        // Group rows ignore convertView and inflate row_groupe_order on every call.
	        Continent continent = (Continent) getGroup(groupPosition);
            LayoutInflater infalInflater = (LayoutInflater) Utils.getCurrMainActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(
                    R.layout.row_groupe_order, null);

            TextView heading = (TextView) convertView.findViewById(R.id.title);
            heading.setText(continent.getName().trim());
            // The heading's id is replaced by the group position. A reused row would no longer be
            // found by R.id.title, and fresh inflation on each call avoids that lookup.
            heading.setId(groupPosition);
            
	        return convertView;
	    }
	  }
}
