/*
 * A FrameLayout header that inflates gallery_header_view, holding a Gallery of ad apps, a
 * RadioGroup of page dots and a title. Selecting a gallery item checks the dot with the same index
 * and shows the item's display name. Tapping an item opens AppDetail with that app's install
 * state. The dots are rebuilt whenever the adapter or the item count is set.
 */
package com.solletia.nscreen.mobile.market.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.AppDetail;
import com.solletia.nscreen.mobile.market.adapter.RecommendGalleryAdapter;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;

public class RecommendHeaderView extends FrameLayout {

    private RadioGroup mRadioGroup;
    private Gallery mGallery;
    /**
     * The number of radio dots to build. It is set from the adapter count on attach, or from
     * setRadioSize once items arrive.
     */
    private int radioSize;
    private Context mContext;
    private TextView mTitleView;

    public RecommendHeaderView(Context context) {
        this(context, null);
    }

    public RecommendHeaderView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommendHeaderView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.gallery_header_view, this);
        initView();
    }

    private void initView() {
        mGallery = (Gallery) findViewById(R.id.gallery);
        mRadioGroup = (RadioGroup) findViewById(R.id.gallery_radiogroup);
        mTitleView = (TextView) findViewById(R.id.ad_name);
        
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View itemView, int position, long id) {
                // Radio IDs equal their index, as set in fillRadioGroup, so checking by position
                // marks the matching dot.
                mRadioGroup.check(position);
                AppItem item = (AppItem) parentView.getAdapter().getItem(position);
                if (item != null) {
                    mTitleView.setText(item.getDisplayName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                AppItem item = (AppItem) parentView.getAdapter().getItem(position);
                if (item != null) {
                    Intent i = new Intent(mContext, AppDetail.class);
                    int state = AppStateManager.getAppState(mContext, item.getPackageName(), item.getVersionCode());
                    // Uses the list view's key, so AppDetail reads the state under the same extra
                    // name whichever view starts it.
                    i.putExtra(RecommendAppListView.APPSTATE_KEY, state);
                    i.setData(Uri.parse(item.getPackageName()));
                    mContext.startActivity(i);
                }
            }

        });
    }

    public void setGalleryAdapter(RecommendGalleryAdapter adapter) {
        mGallery.setAdapter(adapter);
        // The count is read at attach time. If the adapter is filled later, setRadioSize must be
        // called, as the list view does, or the dots stay at the old count.
        radioSize = adapter.getCount();
        fillRadioGroup();
    }

    public void setRadioSize(int size) {
        radioSize = size;
        fillRadioGroup();
    }

    private void fillRadioGroup() {
        // Removes every existing dot first, so repeated calls never leave duplicate dots behind.
        mRadioGroup.removeAllViews();
        for (int i = 0; i < radioSize; i++) {
            RadioButton radio = new RadioButton(mContext);
            radio.setId(i);
            radio.setButtonDrawable(R.drawable.point_radio_button);
            // Each dot is 15 pixels wide and wraps its content in height.
            mRadioGroup.addView(radio, 15, LayoutParams.WRAP_CONTENT);
            mGallery.getAdapter().getView(i, null, mGallery);
        }
        // With zero items the group is left empty, so there is no dot to check.
        if (radioSize > 0) {
            ((RadioButton)mRadioGroup.getChildAt(0)).setChecked(true);
        }
    }

    public void setGallerySelected(int position) {
        // The gallery selection and the dot are changed together, so both point at the same
        // position.
        mGallery.setSelection(position);
        mRadioGroup.check(position);
    }
}
