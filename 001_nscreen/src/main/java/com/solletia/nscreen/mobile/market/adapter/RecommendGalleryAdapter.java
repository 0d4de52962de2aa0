/*
 * Shows each AppItem's ad image as one gallery item, using SyncImageLoader and falling back to a
 * default drawable when there is no image or loading fails. setItems replaces the list and
 * addItems appends to it, creating one if none exists, and both notify the view so it redraws.
 * getView inflates header_gallery_item only for a new view, keeps a Holder in the view's tag, and
 * rebinds that Holder for each position.
 */
package com.solletia.nscreen.mobile.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.utils.SyncImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecommendGalleryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AppItem> appItems;
	private Context mContext;

	public RecommendGalleryAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return appItems == null ? 0 : appItems.size();
	}

	@Override
	public AppItem getItem(int position) {
		// Returns null past the end or before any list is set; Holder.setData then shows the
		// default image.
		return appItems != null && appItems.size() > position ? appItems.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class Holder {
		private ImageView image;
		/**
		 * Starts true for each Holder and turns false after its first load that throws nothing; it
		 * is passed as the second argument to loadImageFromUrl.
		 */
		private boolean isFirst = true;

		public Holder(View root) {
			image = (ImageView) root.findViewById(R.id.gallery_item);
		}

		public void setData(final AppItem app) {
			if (app != null && app.getAdImage() != null) {
				try {
					image.setImageDrawable(SyncImageLoader.loadImageFromUrl(
							app.getAdImage(), isFirst));
					if (isFirst)
						isFirst = false;
				} catch (IOException e) {
					e.printStackTrace();
					// A failed load still replaces the image, so a recycled view never keeps the
					// previous item's picture.
					image.setImageResource(R.drawable.default_gallery_image);
				}
			} else {
				image.setImageResource(R.drawable.default_gallery_image);
			}

			image.setScaleType(ImageView.ScaleType.FIT_XY);
			// Layout is reset on every bind: full parent width, height from the ad_image_height
			// dimension.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, (int) mContext.getResources().getDimension(
							R.dimen.ad_image_height));
			image.setLayoutParams(lp);
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.header_gallery_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}

	public void setItems(List<AppItem> recommendAppItems) {
		// The list is kept as given, so a later addItems appends into the caller's own list.
		this.appItems = recommendAppItems;
		notifyDataSetChanged();
	}

	public void addItems(List<AppItem> recommendAppItems) {
		if (appItems == null) {
			appItems = new ArrayList<AppItem>();
		}
		appItems.addAll(recommendAppItems);
		notifyDataSetChanged();
	}
}
