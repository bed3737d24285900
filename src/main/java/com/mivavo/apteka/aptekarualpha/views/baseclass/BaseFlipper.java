/*
 * Acts as a stack of screens for MainActivity. showNext(View) pushes a new child, or jumps back to
 * an existing one, and the showPrevious methods step back down. Forward steps play the
 * flipout_back/flipin_back pair. Backward steps play flipin/flipout, and when flipout ends every
 * child above the displayed one is removed, so the displayed child stays the top of the stack.
 * When either animation that carries a listener ends, endAnime sets the action bar title from the
 * id of the view now shown. The hosting Context must be a MainActivity.
 */
package com.mivavo.apteka.aptekarualpha.views.baseclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.views.ListCatalog;
import com.mivavo.apteka.aptekarualpha.views.Product_details_add;

import org.json.JSONException;

public class BaseFlipper extends ViewFlipper {

    ViewFlipper viewFlipper;
    Animation animationFlipIn, animationFlipOut, animationFlipInBack, animationFlipOutBack;

    public BaseFlipper(Context context) {
        super(context);
        tune();
    }
    public BaseFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        tune();
    }

    public void tune(){
        // In the layout editor isInEditMode() is true, so no animation is loaded and every
        // animation field stays null.
        if(!isInEditMode()){
            viewFlipper = this;
            animationFlipIn = AnimationUtils.loadAnimation(getContext(), R.anim.flipin);
            animationFlipOut = AnimationUtils.loadAnimation(getContext(), R.anim.flipout);
            animationFlipOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {startAnime();}

                @Override
                public void onAnimationEnd(Animation animation) {
                    endAnime();

                    // Posted so the children are trimmed after this animation callback has
                    // returned, not while it runs.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int curr_view = getDisplayedChild() + 1;
                            int all_view = BaseFlipper.this.getChildCount();
                            // Each pass removes at the same index because later children shift
                            // down. With children A, B, C and B displayed, curr_view is 2 and
                            // all_view is 3, so one pass removes C.
                            for (int i = curr_view; i < all_view; i++) {
                                BaseFlipper.this.removeViewAt(curr_view);
                            }
                        }
                    });

                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            animationFlipInBack = AnimationUtils.loadAnimation(getContext(), R.anim.flipin_back);
            animationFlipOutBack = AnimationUtils.loadAnimation(getContext(), R.anim.flipout_back);
            animationFlipOutBack.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {startAnime();}
                @Override
                public void onAnimationEnd(Animation animation) {endAnime();}
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }


    private void startAnime(){}
    /**
     * Picks the title from the id of the current view, and unknown ids get the app name.
     * getContext() must be a MainActivity, or the cast throws ClassCastException.
     */
    private void endAnime(){
        //mainactivity заголовок
        MainActivity mainActivity = (MainActivity)getContext();
        View view = getCurrentView();

        switch (view.getId()) {
            case R.id.web_make_order:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_how_make_order));
                break;
            case R.id.web_delivery_rules:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_web_delivery_rules));
                break;
            case R.id.form_call_back:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_call_back));
                break;
            case R.id.view_list_catalog:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_app_catalog));
                ListCatalog listCatalog = (ListCatalog)view.findViewById(R.id.ListCatalog_v02);
                try {
                    // The generic catalog header set just above stays if the current parent has no
                    // "name", because getString then throws JSONException and only the stack trace
                    // is printed.
                    mainActivity.setTitleActionBar(listCatalog.getCurrParent().getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.view_list_branch:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_app_branch));
                break;
            case R.id.view_list_cart:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_app_cart));
                break;
            case R.id.view_list_orders:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_app_order));
                break;
            case R.id.view_product_details:
                Product_details_add product_details_add = (Product_details_add) view.findViewById(R.id.prod_add_view);
                // No title is set here. The title comes later, as the string Product_details_add
                // passes to this callback, and it is posted through Utils.getHandler().
                product_details_add.setCallBack(new RequestCallBack() {
                    @Override
                    public void callBackCall(final String s) {
                        Utils.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.setTitleActionBar(s);
                            }
                        });
                    }
                });
                break;
            case R.id.view_search:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_app_search));
                break;
            case R.id.view_search_pharmacy:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_app_search_pharmacy));
                break;
            case R.id.list_info:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.text_header_app_profil));
                break;
            default:
                mainActivity.setTitleActionBar(mainActivity.getString(R.string.app_name_in_UI));
        }
    }

    @Override
    public void showNext() {
        // Forward steps bring the child in with flipout_back and take the old one out with
        // flipin_back. flipout_back's listener only updates the title and removes nothing.
        setInAnimation(animationFlipOutBack);
        setOutAnimation(animationFlipInBack);
        super.showNext();
    }
    public void showNext(View view) {
        // есть ли такой view в стеке флиппера ?
        int view_id_new = view.getId();
        int cur_id;
        switch (view_id_new){
            case R.id.view_list_cart:
            case R.id.view_list_catalog:
            case R.id.view_list_branch:
            case R.id.list_info:
            case R.id.view_list_favorites:
            case R.id.view_list_orders:
            case R.id.view_search:
                for (int i = 0; i < getChildCount(); i++) {
                    cur_id = getChildAt(i).getId();
                    if(view_id_new == cur_id){
                        // cnt is the distance from the displayed child down to the match. For
                        // example, displayed 4 with the match at 1 gives 3. A match at the
                        // displayed index gives 0, and showPrevious(int) then does nothing.
                        showPrevious( getDisplayedChild() - i);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // нет
        this.addView(view);
        setInAnimation(animationFlipOutBack);
        setOutAnimation(animationFlipInBack);
        showNext();
    }

    @Override
    public void showPrevious() {
        // Backward steps use flipin/flipout. When flipout ends, the children above the one now
        // shown are removed.
        setInAnimation(animationFlipIn);
        setOutAnimation(animationFlipOut);
        super.showPrevious();
    }
    /**
     * Goes back cnt steps by deleting the children between the target and the top, then making one
     * backward step. With five children, the last one displayed and cnt 3, goal_view is 1. Indices
     * 3 and 2 are removed, leaving the old 0, 1 and 4, and showPrevious() lands on old index 1. A
     * cnt of zero or below does nothing.
     */
    public void showPrevious(int cnt ) {
        if (cnt > 0) {
            int cur_view = getDisplayedChild();
            int goal_view = cur_view - cnt;
            while (goal_view < getChildCount() - 2) {
                this.removeViewAt(getChildCount() - 2);
            }
            showPrevious();
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }
}
