/*
 * Stand-in for the GreenDroid QuickAction widgets (com.navi_greendroid), which no registry serves:
 * only the members the phone app calls, written from its callers.
 */
package com.navi_greendroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick actions shown as a grid of icons with titles under a header line.
 */
public class QuickActionGrid extends QuickActionWidget {
	private static final int BACKGROUND = 0xFFEEEEEE;
	private final List<QuickAction> mActions = new ArrayList<QuickAction>();
	private final TextView mHeader;
	private final BaseAdapter mAdapter;

	public QuickActionGrid(final Context context, int columns) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		mHeader = new TextView(context);
		mHeader.setTextColor(Color.DKGRAY);
		mHeader.setPadding(12, 8, 12, 8);
		root.addView(mHeader);
		GridView grid = new GridView(context);
		grid.setNumColumns(columns);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mActions.size();
			}

			public Object getItem(int position) {
				return mActions.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = convertView != null ? (TextView) convertView : new TextView(context);
				QuickAction action = mActions.get(position);
				item.setGravity(Gravity.CENTER);
				item.setTextColor(Color.BLACK);
				item.setText(action.mTitle);
				item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
				return item;
			}
		};
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onQuickActionClicked(position);
			}
		});
		root.addView(grid);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(BACKGROUND));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addQuickAction(QuickAction action) {
		mActions.add(action);
		mAdapter.notifyDataSetChanged();
	}

	public void setHeaderText(Context context, String text) {
		mHeader.setText(text);
	}

	/**
	 * Shows the grid with its top left corner at the anchor's top left corner moved by the offsets.
	 */
	public void show(View anchor, int xOff, int yOff) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + xOff, location[1] + yOff);
	}
}
