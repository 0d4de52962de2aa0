package com.solletia.nscreen.mobile.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

import com.solletia.nscreen.mobile.dapingmu.R;

/**
 * 书架样式的GridView：在各行后面平铺书架图（属性shelfBackground，默认shelf_panel），随滚动移动
 */
public class ShelvesView extends GridView {
	private Bitmap mShelfBackground;

	public ShelvesView(Context context) {
		this(context, null);
	}

	public ShelvesView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public ShelvesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelvesView, defStyle, 0);
		int shelf = a.getResourceId(R.styleable.ShelvesView_shelfBackground, R.drawable.shelf_panel);
		a.recycle();
		mShelfBackground = BitmapFactory.decodeResource(getResources(), shelf);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mShelfBackground != null) {
			int shelfWidth = mShelfBackground.getWidth();
			int shelfHeight = mShelfBackground.getHeight();
			// 从第一行的上边开始平铺，使书架与行对齐
			int top = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
			for (int x = 0; x < getWidth(); x += shelfWidth) {
				for (int y = top; y < getHeight(); y += shelfHeight) {
					canvas.drawBitmap(mShelfBackground, x, y, null);
				}
			}
		}
		super.dispatchDraw(canvas);
	}
}
