/*
 * A ListView that uses the SearchView found in its parent as its search box. Each keystroke shows
 * suggestions from queries cached earlier, and a submit sends a search request whose results fill
 * this list with titles and downloaded thumbnails. Tapping a result stores it in Utils.curr_drug
 * and flips the main screen to a product details page. The two cursor adapters and searchView are
 * shared by all listeners and are only set once the view is attached to a window.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ListSearch extends ListView {
	
    private SearchView.OnSuggestionListener onSuggestionListener;
    private SearchView.OnQueryTextListener onQueryTextListener;
    private TextView.OnEditorActionListener onEditorActionListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    
	/* controls */
    private SearchView searchView;
	
	/**
	 * Suggestion adapter whose cursor has the columns _id and text. Its cursor is replaced on
	 * every text change.
	 */
	private SimpleCursorAdapter cursorAdapterLiveSearch;
	/**
	 * Result adapter whose cursor has the columns _id, text and small, where small holds the local
	 * image path returned by Utils.downLoadImage.
	 */
	private SimpleCursorAdapter cursorAdapterResultSearch;
	
	
	
	
	public ListSearch(Context context) {
		super(context);
	}

	public ListSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListSearch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();

		// Must run first, because tune_listeners and tune_adapter both dereference searchView,
		// which stays null until this call.
		tune_UI_control();
		
		tune_listeners();
		
		tune_adapter();
	}

	
	
	private void tune_adapter() {
		
		final String[] from_live = new String[] {"text"};
		final int[] to_live = new int[] {R.id.textView};
		cursorAdapterLiveSearch = new SimpleCursorAdapter(
				Utils.getCurrMainActivity(), 
				R.layout.item_live_search, 
				null, 
				from_live, 
				to_live, 
				Integer.MIN_VALUE);
		searchView.setSuggestionsAdapter(cursorAdapterLiveSearch);
	
		
		// _id and text are both bound to the same TextView, and the default binding runs in this
		// order, so the text value overwrites the id. The _id column must exist for CursorAdapter
		// anyway.
		final String[] from_res = new String[] {"_id","text","small"};
		final int[] to_res = new int[] {
				R.id.title_search_result,
				R.id.title_search_result,
				R.id.title_search_result_image	};
		cursorAdapterResultSearch = new SimpleCursorAdapter(
				Utils.getCurrMainActivity(), 
				R.layout.item_search_result,
				null, 
				from_res, 
				to_res);
		cursorAdapterResultSearch.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean res = false;
				
			    // columnIndex 2 is the small column. The other columns fall through to false, so
			    // SimpleCursorAdapter binds them as text.
			    switch(columnIndex) {
		        case 2:
		        	try {
				        Uri imageUri = Uri.parse(cursor.getString(cursor.getColumnIndex("small")).toString());
				        File f = new File(imageUri.getPath());
				        // If the downloaded file is not on disk yet, the view shows no image. The
				        // redraw posted after the download runs this binding again.
				        if (f.exists()) {
					        ((ImageView) view).setImageURI(imageUri);
				        } else {
					        ((ImageView) view).setImageDrawable(null);
				        }
		        	} catch (Exception e) {
		        	}
		            // Returning true stops the adapter's default image binding, even if parsing
		            // the path threw.
		            return res = true;
			    }
				
				return res;
			}
		});
		setAdapter(cursorAdapterResultSearch);
	
	}

	
	
	private void tune_listeners() {
		onSuggestionListener = new SearchView.OnSuggestionListener() {
		    
		    @Override
		    public boolean onSuggestionSelect(int pos) {
		    	return false;
		    }
		    
		    @Override
		    public boolean onSuggestionClick(int pos) {
		    	// In the suggestion cursor, column 1 is text. Passing false to setQuery fills the
		    	// field without submitting, and the keyboard is reopened on a posted runnable.
		    	Cursor cur = cursorAdapterLiveSearch.getCursor();
		    	cur.moveToPosition(pos);
		    	searchView.setQuery(cur.getString(1), false);
		    	searchView.post(new Runnable() {

					@Override
					public void run() {
						Utils.show_soft_keyboard(searchView,true);
					}});
		    	return false;          
		    }
			
		};
		
		
		onQueryTextListener = new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(final String query) {
				Utils.show_soft_keyboard(searchView,false);
				
				/* call */
				StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
				JSONObject jsonProperties = new JSONObject();
				try {
					// The request asks for the first page of at most 20 records, with values sent
					// as strings.
					jsonProperties.put("offset", "0");
					jsonProperties.put("limit", "20");
					jsonProperties.put("query", query);
				} catch (JSONException e) {e.printStackTrace();} /*TODO: real log*/
				stringEntryBuilder.add(Utils.Search.ACTION, jsonProperties);
				
				new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {
					@Override
					public void callBackCall(JSONObject allSubResponses) throws JSONException {
						/* prepare */
						String[][] records = Utils.Search.getSearchResult(allSubResponses);
						final String[] from_res = new String[] {"_id","text","small"};
						final MatrixCursor cursor = new MatrixCursor(from_res); 
						for (String[] rec : records) {
							// Each record is reordered into _id, text, small: rec[1] is the id,
							// rec[0] the title and rec[3] the image URL, while rec[2] is not used.
							// The download callback posts notifyDataSetChanged so the binder runs
							// again once the file exists.
							String[] r = new String[]{rec[1], rec[0], Utils.downLoadImage(rec[3], new RequestCallBack() {
								@Override
								public void callBackCall(String url) {
									Utils.getHandler().post(new Runnable() {
										@Override
										public void run() {
											cursorAdapterResultSearch.notifyDataSetChanged();
										}
									});
								}
							})}; 
							cursor.addRow(r);
						}
						
						/* notify */
						if (cursor.getCount() == 0) {
							MainActivity mainActivity = Utils.getCurrMainActivity();
							Utils.show_my_toast(mainActivity.getString(R.string.for_query) +"\n" + query + "\n" + mainActivity.getString(R.string.nothing_found));
						} else {
							/* store string to cache */
							Utils.storeSearchedStringToCache(query);
						}
						
						/* update */
						Utils.getHandler().post(new Runnable() {
							@Override
							public void run() {
								// The cursor swap is posted through Utils.getHandler() instead of
								// running inside the callback. changeCursor also closes the
								// previous cursor.
								cursorAdapterResultSearch.changeCursor(cursor);
							}
						});
					}
				});
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each cached row must hold two strings that match the _id and text columns, or
				// addRow throws.
				String [][] records = Utils.getSearchedStringToCache(newText);
				
				String[] from_res = new String[] {"_id","text"};
				MatrixCursor cursor = new MatrixCursor(from_res); 
				for (String[] rec : records) {
					cursor.addRow(rec);
				}
				cursorAdapterLiveSearch.changeCursor(cursor);
				return false;
			}
		};
		
		onItemClickListener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        Cursor cur = cursorAdapterResultSearch.getCursor();
		        cur.moveToPosition(position);
		        // Column 0 is the drug id and column 1 its title, both used to build the new
		        // Utils.curr_drug.
		        String cur_id = cur.getString(0);
		        String cur_name = cur.getString(1);
		        Utils.curr_drug = new HListHItem();
		        Utils.curr_drug.setId(cur_id);
		        Utils.curr_drug.setTitle(cur_name);
		        
		        /* move to detail */
				BaseFlipper baseFlipper = (BaseFlipper) ((MainActivity) getContext()).findViewById(R.id.viewBaseFlipper);
				// If no flipper is found, only curr_drug is updated and the screen stays as it is.
				// Casting getContext() to MainActivity requires this view to be created with that
				// activity.
				if (baseFlipper != null) {
					View product_details_view = ((MainActivity) getContext())
							.getLayoutInflater().inflate(
									R.layout.product_details_add, baseFlipper, 
									false);
					baseFlipper.showNext(product_details_view);
				}
		    }
		};
		
		searchView.setOnQueryTextListener(onQueryTextListener);
		searchView.setOnSuggestionListener(onSuggestionListener);
		this.setOnItemClickListener(onItemClickListener);
	}

	
	
	private void tune_UI_control() {
		// The parent must be a View that contains R.id.search_view, otherwise the next line throws
		// a NullPointerException.
		searchView = (SearchView)((View) getParent()).findViewById(R.id.search_view);
		searchView.onActionViewExpanded();
		// Showing the keyboard is posted so that it runs after the expanded SearchView has been
		// laid out.
		searchView.post(new Runnable() {
			@Override
			public void run() {
				Utils.show_soft_keyboard(searchView,true);
			}});
	}

}
