/*
 * Lists saved favourite drugs from the favourites content provider through a CursorLoader, with
 * this view acting as the loader's callbacks. tune builds a SimpleCursorAdapter whose binder loads
 * images, formats prices and wires a delete button on each row. It also sets the item click that
 * opens the drug's details page and starts the loader under a free id. Each load result swaps the
 * adapter's cursor; with no favourites, a phone-and-hand placeholder animation plays in the parent
 * layout. Detaching destroys the loader.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

public class ListFavorites extends ListView implements  LoaderManager.LoaderCallbacks {
    private SimpleCursorAdapter mAdapter;
    /**
     * Loader id from Utils.getCntFreeInstanceLoader; onCreateLoader answers only this id, and
     * onDetachedFromWindow destroys it.
     */
    int cntLoader;

    public ListFavorites(Context context) {
        super(context);
        tune();
    }

    public ListFavorites(Context context, AttributeSet attrs) {
        super(context, attrs);
        tune();
    }

    public ListFavorites(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tune();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.getCurrMainActivity().getSupportLoaderManager().destroyLoader(cntLoader);
    }

    @Override
    public Loader onCreateLoader(int idLoader, Bundle args) {
        Loader loader = null;
        // Any other id gets a null loader.
        if (idLoader == cntLoader) {
            loader = new CursorLoader(getContext(), LocalData.LoaderMetaData.Favorites.CONTENT_URI,
                    LocalData.LoaderMetaData.Favorites.PROJECTION, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        // changeCursor hands the new rows to the adapter and closes the cursor it held before.
        mAdapter.changeCursor(cursor);
        // The background is cleared in both cases. Only an empty result plays the placeholder
        // animation; rows take its phone and hand images away.
        if (cursor.getCount()==0) {
            setBackgroundDrawable(null);
            playAnim();
        } else {
            setBackgroundDrawable(null);
            // The placeholder images live in the parent's view_list_favorites layout and are
            // removed there by their ids.
            LinearLayout linearLayout = (LinearLayout) ((View)getParent()).findViewById(R.id.view_list_favorites);
            linearLayout.removeView(linearLayout.findViewById(R.id.phone_favorites));
            linearLayout.removeView(linearLayout.findViewById(R.id.hand_favorites));
        }
    }

    /**
     * Rebuilds the placeholder on each call: old phone and hand views are removed by id before new
     * ones are added, so a replay does not stack copies.
     */
    private void playAnim() {
        //создание двух ImageView для телефона и руки

        //телефон с руками
        Drawable drawable_0007_phone = getContext().getResources().getDrawable(R.drawable.img_0007_phone);
        final ImageView imageViewPhone = new ImageView(getContext());
        imageViewPhone.setId(R.id.phone_favorites);
        imageViewPhone.setImageDrawable(drawable_0007_phone);

        //рука
        Drawable drawable_hand = getContext().getResources().getDrawable(R.drawable.img_0002_hand);
        ImageView imageViewHand = new ImageView(getContext());
        imageViewHand.setId(R.id.hand_favorites);
        imageViewHand.setImageDrawable(drawable_hand);
        // Tapping the hand replays the whole animation with fresh views.
        imageViewHand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playAnim();
            }
        });

        LinearLayout linearLayout = (LinearLayout) ((View)getParent()).findViewById(R.id.view_list_favorites);
        // Centres the placeholder in the layout both ways.
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        linearLayout.removeView(linearLayout.findViewById(R.id.phone_favorites));
        linearLayout.removeView(linearLayout.findViewById(R.id.hand_favorites));

        linearLayout.addView(imageViewPhone);
        linearLayout.addView(imageViewHand);

        //2: Простая Анимация телефона с руками
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.phone_favortes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
//Телефон - без рук
                imageViewPhone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_0004_phone));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        //Анимация "вниз" телефона
        imageViewPhone.startAnimation(animation);

        //2: Простая Анимация руки
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.hand_favortes_down);
        //Анимация "вниз" руки
        imageViewHand.startAnimation(animation);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void tune(){
        // Everything is skipped in the layout editor preview, which leaves no adapter and no
        // loader there.
        if (!isInEditMode()) {

            cntLoader = Utils.getCntFreeInstanceLoader();
        // Delete handler: gets the row position from getPositionForView on the button, moves the
        // adapter's cursor there and deletes the favourites URI with that row's _id appended.
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(getPositionForView(v));
                getContext().getContentResolver().delete(LocalData.LoaderMetaData.Favorites.CONTENT_URI.buildUpon()
                        .appendPath(cursor.getString(cursor.getColumnIndex("_id")))
                        .build(), null, null);
            }
        };

        // The adapter starts without a cursor; onLoadFinished supplies one.
        mAdapter = new SimpleCursorAdapter(getContext(),
                R.layout.item_list_favorites, null, LocalData.LoaderMetaData.Favorites.FROM_COLUMNS, LocalData.LoaderMetaData.Favorites.TO_FIELDS,
                0);
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean isRezult = false;
                // Cursor column 5 must hold an image URI string, because it is bound by index; the
                // image view is also made transparent and non-focusable.
                if (columnIndex==5){
                    ((ImageView)view).setImageURI(Uri.parse(cursor.getString(columnIndex)));
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setFocusable(false);
                    isRezult = true;
                } else if (columnIndex == cursor.getColumnIndex("price")) {
                    ((TextView)view).setText(Utils.format_rub(cursor.getString(columnIndex)));
                    isRezult = true;
                } else if (columnIndex == 1 && view instanceof Button) {
                    view.setOnClickListener(onClickListener);
                    isRezult = true;
                }
                // Returning false hands any other column to the adapter's default binding.
                return isRezult;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //переход на информацию о препарате
                Cursor cursor = mAdapter.getCursor();
                // The adapter's cursor is moved to the tapped row before drug_id and name are read
                // from it.
                cursor.moveToPosition(position);

                HListHItem hListHItem = new HListHItem();
                hListHItem.setId(cursor.getString(cursor.getColumnIndex("drug_id")).toString());
                hListHItem.setTitle(cursor.getString(cursor.getColumnIndex("name")).toString());
                // The chosen drug is stored in Utils.curr_drug, and then a freshly inflated
                // details page is pushed onto the main flipper.
                Utils.curr_drug = hListHItem;

                BaseFlipper baseFlipper = (BaseFlipper) Utils.getCurrMainActivity().findViewById(R.id.viewBaseFlipper);
                baseFlipper.showNext(Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.product_details_add,
                        baseFlipper, false));
            }
        });
        // The adapter is set before the loader starts, so mAdapter exists whenever onLoadFinished
        // runs; the next cast requires the context to be MainActivity.
        setAdapter(mAdapter);
        ((MainActivity) getContext()).getSupportLoaderManager().initLoader(cntLoader, null, this);
        }
    }



}
