/*
 * Supplies category rows to a list: getView inflates a row or reuses one, keeps its views in an
 * AppHolder stored as the row's tag, and binds the category at that position. Binding first shows
 * a default icon, then asks the SyncImageLoader for the category icon. The loader's callback swaps
 * in the result only if the view still shows the same category. setItems replaces the list and
 * refreshes the view, while addItems appends without refreshing.
 */
package com.solletia.nscreen.mobile.market.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.model.AppCategory;
import com.solletia.nscreen.mobile.market.utils.SyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AppCategoryAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setItems or addItems is called; in that state getCount reports 0 and getItem
     * returns null.
     */
    private List<AppCategory> categoryList;
    private SyncImageLoader imageLoader;    

    
    public AppCategoryAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        imageLoader = new SyncImageLoader();
    }

    @Override
    public int getCount() {
        return categoryList == null ? 0 : categoryList.size();
    }

    @Override
    public AppCategory getItem(int position) {
        // A position at or past the end yields null instead of an exception.
        return ( categoryList != null && categoryList.size() > position ) ? categoryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppHolder appHolder = null;
        if (convertView == null) {
            // Reused rows skip inflation and the findViewById lookups by taking the holder back
            // from the tag.
            convertView = mInflater.inflate(R.layout.category_list_item, null);
            appHolder = new AppHolder(convertView);
            convertView.setTag(appHolder);
        }else{
        	appHolder = (AppHolder)convertView.getTag();
        }
             
        appHolder.setData(getItem(position),position);
        return convertView;
    }
    
    public final class AppHolder {

    	public ImageView itemImage;
        public TextView itemName;
        public TextView itemDesc;
        public TextView appNum;
        
        public AppHolder(View view) {
        	itemImage = (ImageView)view.findViewById(R.id.category_item_image);
        	itemName = (TextView)view.findViewById(R.id.category_item_name);
        	itemDesc = (TextView)view.findViewById(R.id.category_item_desc);
        	appNum = (TextView)view.findViewById(R.id.category_item_app_num);
        }
        
		public void setData(final AppCategory data, int position) {
			// The default icon is set first so a recycled row does not keep the previous
			// category's image while the new load is pending.
			itemImage.setImageResource(R.drawable.default_category_icon);
			setAppIamge(itemImage, data, position);
			itemName.setText(data.name);
			itemDesc.setText(data.desc);
			appNum.setText(String.valueOf(data.appNum));
		}

    }
    
    private void setAppIamge(final ImageView imageView, final AppCategory data, Integer position) {
		// The tag records which category this ImageView currently shows. A recycled row gets a new
		// tag, so the identity checks in both callbacks ignore late results for the old category.
		imageView.setTag(data);
		imageLoader.loadImage(position, data.icon, new SyncImageLoader.OnImageLoadListener() {
			// 图片加载完毕后回调
			@Override
			public void onImageLoad(Integer t, Drawable drawable) {
				if (imageView.getTag() == data) {
					imageView.setImageDrawable(drawable);
				}
			}

			// 图片加载错误后调用
			@Override
			public void onError(Integer t) {
				// On a failed load the generic app icon replaces the category default, again only
				// for the category still shown.
				if (imageView.getTag() == data) {
					imageView.setImageResource(R.drawable.app_default_icon);
				}
			}
		});
	}

	
	public void setItems(List<AppCategory> items){
		categoryList = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike setItems, this creates the list on first use and does not call notifyDataSetChanged,
	 * so the caller must refresh the view.
	 */
	public void addItems(List<AppCategory> items ) {
		if(categoryList == null){
			categoryList = new ArrayList<AppCategory>();
		}
		categoryList.addAll(items);
	}

}
