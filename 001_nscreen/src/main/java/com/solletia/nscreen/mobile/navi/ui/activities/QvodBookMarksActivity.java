/*
 * Collects a URL and a display name in two text fields and, when both are non-blank, stores them
 * as a fast-link bookmark through FastLinkProviderWrapper. Each field has a clear icon whose
 * visibility a TextWatcher drives: any edit shows it, an edit that leaves the field empty hides
 * it, and tapping it empties the field. Focus listeners blank each hint while its field is focused
 * and restore it on blur. The result code tells the calling activity whether anything was saved;
 * initView must run after setContentView because it looks up views in that layout.
 */
package com.solletia.nscreen.mobile.navi.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.providers.FastLinkProviderWrapper;

/**
 * 快速登陆url添加框
 * @ClassName: QvodBookMarksActivity 
 */
public class QvodBookMarksActivity extends Activity implements View.OnClickListener{

	protected LayoutInflater mInflater = null;
	private static final String TAG="QvodBookMarksActivity";

	private Cursor mCursor;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.favorite);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initView();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// mInputUrlText is only assigned inside initView, so this call has to follow it; its
		// window token is used to dismiss any soft keyboard shown when the screen opens.
		imm.hideSoftInputFromWindow( mInputUrlText.getWindowToken(), 0);
	}
	
	private void initView(){
		
		mUrlClearViewForUrl = (ImageView)findViewById(R.id.img_edit_clear_for_url);
		mUrlClearViewForUrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputUrlText.setText("");
				// setText("") itself fires the watcher: onTextChanged sets VISIBLE, then
				// afterTextChanged sees an empty field and sets GONE, and this line finally leaves
				// the icon INVISIBLE.
				mUrlClearViewForUrl.setVisibility(View.INVISIBLE);
			}
		});
		
		mUrlClearViewForName = (ImageView)findViewById(R.id.img_edit_clear_for_name);
		mUrlClearViewForName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputFastName.setText("");
				mUrlClearViewForName.setVisibility(View.INVISIBLE);
			}
		});
		
		
		TextWatcher watcherName = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Deletions count too, so the icon is shown on every edit and afterTextChanged
				// corrects it when the field ends up empty.
				mUrlClearViewForName.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				String url = mInputUrlText.getText().toString();
				if(!"".equals(url)){
				}else {
				}
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				Log.v(TAG, s.toString());
				// Reads the field rather than s; they hold the same text because this watcher is
				// attached only to mInputFastName.
				if("".equals(mInputFastName.getText().toString())){
					mUrlClearViewForName.setVisibility(View.GONE);
				}
				
			}
		};
		
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mUrlClearViewForUrl.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				String name = mInputFastName.getText().toString();
				if(!"".equals(name)){
				}else {
				}
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				Log.v(TAG, s.toString());
				if("".equals(mInputUrlText.getText().toString())){
					mUrlClearViewForUrl.setVisibility(View.GONE);
				}
				
			}
		};
		
		mInputUrlText = (EditText)findViewById(R.id.inputUrlText);
		// Clearing focus lets the focus listener below control when the hint disappears.
		mInputUrlText.clearFocus();
		mInputUrlText.addTextChangedListener(watcher);
		
		mInputUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
		    
		    public void onFocusChange(View v, boolean hasFocus) { 
		        if (hasFocus){ 
		        	// The hint is removed while typing and restored from the string resource when
		        	// focus leaves.
		        	mInputUrlText.setHint(""); 
		            }else{ 
		            	mInputUrlText.setHint(R.string.addresshint); 
		            } 
		        } 
		    });
		
		mInputFastName = (EditText)findViewById(R.id.inputFastName);
		mInputFastName.clearFocus();
		mInputFastName.addTextChangedListener(watcherName);
		
		mInputFastName.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
		    
		    public void onFocusChange(View v, boolean hasFocus) { 
		        if (hasFocus){ 
		        	mInputFastName.setHint(""); 
		            }else{ 
		            	mInputFastName.setHint(R.string.fast_link_add_title); 
		            } 
		        } 
		    });
		mOkCancel = (Button)findViewById(R.id.okCancel);
		// Both buttons share this activity's onClick, which tells them apart by view id.
		mOkCancel.setOnClickListener(this);
		mOkSave = (Button)findViewById(R.id.okSave);
		mOkSave.setOnClickListener(this);
	}
	private Button mOkCancel;
	private Button mOkSave;
	private EditText mInputUrlText;
	private EditText mInputFastName;
	private ImageView mUrlClearViewForUrl;
	private ImageView mUrlClearViewForName;
	@Override
	protected void onDestroy() {
	     // The cursor is closed only when one is present, so a null field is harmless here.
	     if (mCursor != null) {
	            mCursor.close();
	        }
	     super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.okSave:
			// Saves only if neither trimmed value is empty: a URL of "   " with the name "News"
			// trims to "", so nothing is stored and the screen stays open; the stored values
			// themselves are not trimmed.
			if(!("".equals(mInputUrlText.getText().toString().trim()) || "".equals(mInputFastName.getText().toString().trim()))){
				FastLinkProviderWrapper.addFastLinkBookmark(QvodBookMarksActivity.this, getContentResolver(), -1L,mInputFastName.getText().toString(), mInputUrlText.getText().toString());  
				// QvodBrowserMain.onActivityResult reloads its grid only for this code, so a
				// cancel leaves its list untouched.
				setResult(RESULT_OK);
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	

}
