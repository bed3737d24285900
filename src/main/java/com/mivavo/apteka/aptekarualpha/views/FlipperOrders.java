/*
 * Flipper for the order list: tune sets the action bar title and adds an inflated orders layout as
 * a child.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

public class FlipperOrders extends BaseFlipper {

	public FlipperOrders(Context context) {
		super(context);
	}

	public FlipperOrders(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void tune() {
		super.tune();
		
		if (isInEditMode()) return;
		Utils.getCurrMainActivity().setTitleActionBar(
							Utils.getCurrMainActivity().getString(R.string.title_list_order ));
		
					// Passing this as parent supplies only layout parameters, and addView attaches
					// the view. Earlier children stay, so each tune adds one more.
					View view = Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.listorders, this, false);
					addView(view);

	}
	
	
}
