package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Search box of the navi bar: an AutoCompleteTextView whose filtering can be started from outside,
 * so the drop-down can be filled before anything is typed. It sits in android.widget so that
 * layouts can name it by its bare tag.
 */
public class QVODAutoCompleteTextView extends AutoCompleteTextView {
	public QVODAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering(text, keyCode);
	}
}
