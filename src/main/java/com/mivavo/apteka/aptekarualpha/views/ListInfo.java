/*
 * A ListView showing three fixed info entries, built in an in-memory MatrixCursor, each with a
 * left-hand icon. Tapping an entry inflates a matching layout and hands it to the main activity's
 * BaseFlipper. Every constructor runs tuneAdapter and then tuneListeners, and both fetch the
 * activity through Utils.getCurrMainActivity, so that activity must already be current when this
 * view is created. Row positions tie the three parts together: the same index picks the text, the
 * icon and the layout that opens on click.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

public class ListInfo extends ListView {
	
    /**
     * Built in tuneAdapter; it keeps the MatrixCursor as its data source.
     */
    SimpleCursorAdapter mAdapter = null;
	
	public ListInfo(Context context) {
		super(context);
		tune();
	}

	public ListInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		tune();
	}
	
	  public ListInfo(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        tune();
	  }
	  
	  /**
	   * Shared by all three constructors, so XML inflation and code creation set up the same data
	   * and click handling.
	   */
	  private void tune() {
		tuneAdapter();
		tuneListeners();
	  }
	  
	  private void tuneListeners() {
		    this.setOnItemClickListener( new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        	
					int resid_new_view;
					View next_view = null;

		        	MainActivity mainActivity = Utils.getCurrMainActivity();			        	
		            // The flipper is looked up in the main activity rather than in this view's
		            // parents; if it is missing, the click does nothing.
		            BaseFlipper baseFlipper = (BaseFlipper) mainActivity.findViewById(R.id.viewBaseFlipper);
		            
		            if (baseFlipper != null)
		            {
		            	// The positions follow the row order in tuneAdapter: 0 how to order, 1
		            	// delivery rules, 2 the call-back form. Any other position falls back to
		            	// the under_construction layout.
		            	switch (position) {
						case 0:
							resid_new_view = R.layout.html_make_order;
							next_view = mainActivity.getLayoutInflater().inflate(resid_new_view, null);
							break;
						case 1:
							resid_new_view = R.layout.html_delivery_rules;
							next_view = mainActivity.getLayoutInflater().inflate(resid_new_view, null);
							break;
						case 2:
							resid_new_view = R.layout.form_call_back;
							next_view = mainActivity.getLayoutInflater().inflate(resid_new_view, null);
							break;							
						default:
							resid_new_view = R.layout.under_construction;
							next_view = mainActivity.getLayoutInflater().inflate(resid_new_view, null);
							
						}
		            	
		                baseFlipper.showNext(next_view); 
		            }
		        }
		  });	  
	  }
	  
	  private void tuneAdapter()
	  {
			// CursorAdapter needs a column named _id, so BaseColumns._ID is included even though
			// only "text" is shown.
			String[] columns = new String[] { BaseColumns._ID, "text" };

			MatrixCursor cursor = new MatrixCursor(columns);

			String[] temp_str = new String[2];
			int row_id = 0;
			
			MainActivity mainActivity = Utils.getCurrMainActivity();
			
			for (String item : new String[] { mainActivity.getString(R.string.info_how_make_order), mainActivity.getString(R.string.info_rule_deliver), mainActivity.getString(R.string.info_call_back) }) {
				// Ids run 0, 1, 2, matching the list positions that the click handler and the view
				// binder switch on.
				temp_str[0] = Integer.toString(row_id++);
				temp_str[1] = item;
				cursor.addRow(temp_str);
			}
			
			// map the column(s) to view(s)			
			String[] FROM_COLUMNS = { "text"};
			int[] TO_FIELDS = {R.id.title  };
					
			mAdapter = new SimpleCursorAdapter(Utils.getCurrMainActivity(), R.layout.item_info_list, null, FROM_COLUMNS,
					TO_FIELDS, Adapter.NO_SELECTION);
			
			// The adapter is attached before it gets a cursor; changeCursor then supplies the
			// rows.
			this.setAdapter(mAdapter);
			mAdapter.changeCursor(cursor);
			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex)  {
					
					// The cursor position equals the row index, e.g. row 1 (delivery rules) gets
					// shape_115.
					int currPositionList = cursor.getPosition();					
					int resDrawable=0;
					
					// Index 1 is "text", the only mapped column, bound to R.id.title, which is why
					// the view can be cast to TextView.
					if( columnIndex==1 )
					{
						switch(currPositionList)
						{
						case 0:
							resDrawable = R.drawable.icon_x3_0004_shape_107;
							break;
						case 1:
							resDrawable = R.drawable.icon_x3_0006_shape_115;
							break;
						case 2:
							resDrawable = R.drawable.icon_x3_0005_shape_96;
							break;	
						}

						// Rows without an icon get their drawables cleared, so a recycled row view
						// does not keep the previous row's icon.
						if(resDrawable!= 0)
						{
							MainActivity mainActivity = Utils.getCurrMainActivity();
							Drawable drawableex = mainActivity.getResources().getDrawable(resDrawable);
							((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawableex, null,null,null);
						}
						else
						{
							((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null,null,null);
						}
						
					}	
				    // Returning false leaves the text binding to SimpleCursorAdapter; this binder
				    // only adds the icon.
				    return false;
				}					
			});  
	  }
}
