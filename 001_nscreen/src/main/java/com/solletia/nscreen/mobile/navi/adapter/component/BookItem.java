/*
 * Holds one grid entry: an id, a title, a URL, and an icon given as a resource id, a Bitmap or a
 * Drawable, depending on the constructor used. It also carries a display order and a changed-order
 * flag. Equality depends only on the URL, so two entries with different ids but the same URL count
 * as equal in sets and lookups.
 */
package com.solletia.nscreen.mobile.navi.adapter.component;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class BookItem {
	private long mId;
	private String mTitle;
	private String mUrl;
	private int mResId;
	private int mOrder;
	private Bitmap mResBitmap;
	private Drawable mResDrawable;
	private boolean mIsChangeOrder;

	/**
	 * Leaves the id at 0, the title null and the resource id 0.
	 */
	public BookItem(String url) {
		mUrl = url;
	}

	public BookItem(long id, String title, String url, int resId) {
		mId = id;
		mTitle = title;
		mUrl = url;
		mResId = resId;
	}

	public BookItem(long id, String title, String url, Bitmap resBitmap) {
		mId = id;
		mTitle = title;
		mUrl = url;
		mResBitmap = resBitmap;
	}

	public BookItem(long id, String title, String url, Drawable resDrawable) {
		mId = id;
		mTitle = title;
		mUrl = url;
		mResDrawable = resDrawable;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setIconResId(int resId) {
		mResId = resId;
	}

	public int getIconResId() {
		return mResId;
	}

	public void setResBitmap(Bitmap bitmap) {
		mResBitmap = bitmap;
	}

	public Bitmap getResBitmap() {
		return mResBitmap;
	}

	public void setResDrawable(Drawable drawable) {
		mResDrawable = drawable;
	}

	public Drawable getResDrawable() {
		return mResDrawable;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public int getOrder() {
		return mOrder;
	}

	public boolean hasChangeOrder() {
		return mIsChangeOrder;
	}

	public void setChangeOrder(boolean changOrder) {
		mIsChangeOrder = changOrder;
	}

	/**
	 * Hashes only mUrl, to stay consistent with equals; a null URL gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BookItem other = (BookItem) obj;
		// Two entries whose URLs are both null are equal.
		if (mUrl == null) {
			if (other.mUrl != null)
				return false;
		} else if (!mUrl.equals(other.mUrl))
			return false;
		return true;
	}
}
