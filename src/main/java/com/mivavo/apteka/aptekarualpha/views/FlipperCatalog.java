/*
 * Flipper that resets itself to the catalog's top level. Each tune clears every child and records
 * a root category in Utils, with id "0" and no subcategories. It then hands a freshly inflated
 * catalog list to showNext.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlipperCatalog extends BaseFlipper {

	public FlipperCatalog(Context context) {
		super(context);
	}

	public FlipperCatalog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void tune() {
		super.tune();
		
		// In the layout editor the method stops here, before any Utils call.
		if (isInEditMode()) return;
		
		Utils.getCurrMainActivity().setTitleActionBar(Utils.getCurrMainActivity().getString(R.string.app_name));


		while (getChildCount() > 0) {
			removeViewAt(0);
		}



		JSONObject root = new JSONObject();
		try {
			root.put("id","0");
			root.put("subcats",new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Stored as the string {"id":"0","subcats":[]}, and set before the list layout is
		// inflated.
		Utils.parent_for_new_instance = root.toString();

		View view = Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.listcatalog, null, false);
		
		showNext(view);

	}
	
	

}
