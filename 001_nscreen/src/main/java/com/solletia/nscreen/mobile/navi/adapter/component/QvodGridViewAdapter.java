/*
 * Binds a LinkedList of BookItem to grid cells, reusing recycled cells through a ViewHolder. Each
 * cell shows an icon, a title and a delete icon whose visibility is set with setDelectVisbilty.
 * Tapping the delete icon deletes the bookmark by id through FastLinkProviderWrapper, removes the
 * item from the list and refreshes the grid. Cells with id -1 get no label and are hidden while
 * QvodGridView.mLongPress is true.
 */
package com.solletia.nscreen.mobile.navi.adapter.component;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.providers.FastLinkProviderWrapper;

import java.util.LinkedList;

public class QvodGridViewAdapter extends BaseAdapter {
	private Context mContext;

	private LinkedList<BookItem> mBookItems = new LinkedList<BookItem>();

	/**
	 * Starts as GONE, so delete icons stay hidden until setDelectVisbilty is called. The value is
	 * applied only when a cell is bound, so cells already on screen change only after a rebind.
	 */
	private int mVisibility = View.GONE;

	public QvodGridViewAdapter(LinkedList<BookItem> bookItems, Context context) {
		// Keeps the caller's list by reference, so a delete also removes the item from the
		// caller's list.
		mBookItems = bookItems;
		mContext = context;
	}

	@Override
	public int getCount() {
		Log.v("yy", "==============mBookItems.size::=" + mBookItems.size());
		return mBookItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for -1. Any other out-of-range position makes LinkedList.get throw.
		if (position == -1) {
			return null;
		} 
		return mBookItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mBookItems.get(position).getId();
	}

	public void setDelectVisbilty(int visbilty) {
		mVisibility = visbilty;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.qvod_grid_view_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.qvodGVImage);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.qvodGVText);
			viewHolder.deleteIconView = (ImageView) convertView
					.findViewById(R.id.qvodGVDelete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		BookItem item = mBookItems.get(position);
		if (item != null) {
			// The id is stored as a tag and read back on click through String.valueOf and
			// Long.valueOf. For example, the tag 42L becomes "42" and then 42.
			viewHolder.deleteIconView.setTag(item.getId());
			viewHolder.deleteIconView.setVisibility(mVisibility);

			viewHolder.deleteIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					Log.v("yy",
							"===================:==" + clickedView.getTag());
					long deleteId = Long.valueOf(String.valueOf(clickedView.getTag()));
					FastLinkProviderWrapper.deleteFastLinkBookmark(
							  mContext.getContentResolver(),
							 deleteId);
					// position is the one captured when this cell was bound. The bounds check
					// keeps remove from throwing when the list has shrunk since then.
					if (position >= 0 && position < mBookItems.size()) {
						mBookItems.remove(position);
						notifyDataSetChanged();
					}
				}
			});
			// Picks the icon in this order: the Drawable first, then a positive resource id, then
			// fastlink_default. A Bitmap set on the item is never shown here.
			if (item.getResDrawable() == null) {
				if (item.getIconResId() > 0) {
					viewHolder.imageView.setImageResource(item.getIconResId());
				} else {
					viewHolder.imageView.setImageResource(R.drawable.fastlink_default);
				}
			} else {
				viewHolder.imageView.setImageDrawable(item.getResDrawable());
			}
			if (item.getId() != -1) {
				viewHolder.textView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.textView.setVisibility(View.GONE);
			}
			
			viewHolder.imageView.setTag(item.getId());
			viewHolder.textView.setTag(item.getId());
			Log.v("yy", "==title::"+ item.getTitle()+";position::="+position+";Id():::="+item.getId()+";order::="+item.getOrder());
			viewHolder.textView.setText(item.getTitle());
			// If the title is empty and the URL is not, the URL is shown as the label.
			if ("".equals(item.getTitle()) && !"".equals(item.getUrl())) {
				viewHolder.textView.setText(item.getUrl());
			}
			Log.v("yy", "id::="+item.getId()+";QvodGridView.mLongPress:::=" + QvodGridView.mLongPress);
			// The else branch resets visibility to VISIBLE, because a recycled cell may have been
			// hidden while showing an id -1 entry.
			if (QvodGridView.mLongPress && item.getId() == -1) {
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView textView;
		ImageView deleteIconView;
	}
}
