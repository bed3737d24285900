package com.mivavo.apteka.aptekarualpha.common;

import android.view.View;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

/**
 * A click on the given view (a price shown as the announce text) opens the feedback form on the
 * flipper, as the info list does.
 */
public class CallBack_send {
    public CallBack_send(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = Utils.getCurrMainActivity();
                BaseFlipper baseFlipper = (BaseFlipper) mainActivity.findViewById(R.id.viewBaseFlipper);
                baseFlipper.showNext(mainActivity.getLayoutInflater().inflate(R.layout.form_call_back, null));
            }
        });
    }
}
