/*
 * Hosts another activity's content under a navigation and search bar, and sends the typed or
 * spoken query out as a website tab. onCreate inflates the root layout and wires the bar before
 * the root is shown, and later setContentView calls swap only the content slot. The search field
 * shows saved searches from NaviSearchProvider, and a quick-action grid picks which entry of the
 * soso template array builds non-URL queries. A search runs only while a peer is attached: it
 * records the query, fills TagMain.mOpenTabItem and switches the control tab. The static mInputId
 * and the mCancel flag track which bar view is showing and what the search button does.
 */
package com.solletia.nscreen.mobile.navi.ui.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.QVODAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.navi_greendroid.QuickAction;
import com.navi_greendroid.QuickActionGrid;
import com.navi_greendroid.QuickActionWidget;
import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.providers.NaviSearchProvider;
import com.solletia.nscreen.mobile.navi.titletags.TagMain;
import com.solletia.nscreen.mobile.navi.utils.RemoteNaviUtils;
import com.solletia.nscreen.mobile.navi.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QVODBrowserCompositeActivity extends ActivityGroup
{


	private LinearLayout mNaviLayout;

	private LinearLayout mRootView;

	/**
	 * What code sent through mHandler: a query string to search, or a request to show the toast
	 * saying voice search is unsupported.
	 */
	private static final int UPDATE_URL_ADDRESS = 0x101;

	private static final int VOICE_SEARCH = 0x102;

	/**
	 * Request code that lets onActivityResult tell the recognizer result apart from other results.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 0x1023;

	/**
	 * -1 while the plain navigation bar is showing, otherwise the id of the search input panel;
	 * onKeyDown reads it to decide whether Back closes the input panel first.
	 */
	public static volatile int mInputId = -1;


	private final String TAG = "QVODCompositeActivity";

	private LinearLayout mNavieditBar, mNavieditSearch;


	/**
	 * True while the search field is empty, so the search button acts as Cancel and only restores
	 * the navigation bar.
	 */
	private boolean mCancel = true;

	private QVODAutoCompleteTextView mEditSearch;

	private Button mSearchButton;

	private TextWatcher mSearchTextWatcher;

	private SimpleCursorAdapter mNaviSearchCursorAdapter;

	private RelativeLayout mSearchCilckLayout,mLayoutSearch;

	private ImageButton mAddBookMark;

	private Activity mActivity ;
	
	private ImageButton mVoiceSearch;

	private TextView mTitle;

	private BroadcastReceiver WinNumChangeReceiver = null;


	/**
	 * Query templates indexed by mCurrentSearchEngine; validateUrl puts the typed text in place of
	 * every "$". The order must match the quick-action grid positions 0 to 4.
	 */
	String[] soso = {
		"http://www.baidu.com/s?wd=$",    //baidu
	    "http://www.google.com.hk/m/search?hl=zh-CN&q=$",        //google
	    "http://www.soso.com/q?pid=s.idx&cid=s.idx.se&w=$", //soso
	    "http://up.yicha.cn/psearch/waprootjsp/upcResult2.jsp?alltype=up0r000&fs=1&site=2145953175&keyword=$",    //yicha
	    "http://i.easou.com/s.m?cid=cbgei&q=$"         //easo
	};

	private ImageView mSearchEngine, mSearchArrow, mSearchClearView;

	/**
	 * Index into soso, set only from the quick-action grid; it starts at the first template.
	 */
	private int mCurrentSearchEngine = 0;

	private QuickActionGrid mToolsActionGrid;


	/**
	 * Runs on the thread that created the activity, so work posted from the voice dialog or from
	 * setup reaches the views on the UI thread.
	 */
	private Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				switch (message.what)
				{

					case UPDATE_URL_ADDRESS:
						CharSequence charSequence = (CharSequence) message.obj;
						startSearch(charSequence);
						break;

					case VOICE_SEARCH:
						Toast toast = Toast.makeText(QVODBrowserCompositeActivity.this, R.string.phone_is_not_support_voice_search,
								Toast.LENGTH_LONG);
						toast.show();
						break;
				}
			}
		};

	private boolean isUrl(String strUrl)
	{

		// Needs at least one dot-separated label followed by more characters, with no spaces, and
		// allows an optional scheme and path. For example, "baidu.com" matches, while "hello" (no
		// dot) and "two words" (a space) do not and are treated as search text.
		Pattern patt = Pattern.compile("^(https|http|www|ftp|)?(://)?(([a-zA-Z0-9]|-){1,}\\.){1,}[a-zA-Z0-9]{1,}-*.(/\\S*)?");
		Matcher matcher = patt.matcher(strUrl);
		return matcher.matches() ? true : false;

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate::==============");
		// Must come before any content is set, because a window feature cannot be requested after
		// that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The inflated root holds the bar and a content slot at child index 1 that the overridden
		// setContentView later replaces.
		mRootView = (LinearLayout) getLayoutInflater().inflate(R.layout.qvod_composite_activity, null);
		setupNaviBar();
		// Calls the superclass directly, because the local override would first remove child 1 of
		// the freshly built root.
		super.setContentView(mRootView);

	}

	private void setupNaviBar()
	{

		mNaviLayout = (LinearLayout) mRootView.findViewById(R.id.navi_layout);
		mNavieditBar = (LinearLayout) mRootView.findViewById(R.id.naviedit_bar);

		mNavieditSearch = (LinearLayout) mRootView.findViewById(R.id.naviedit_search);


		mLayoutSearch = (RelativeLayout) mRootView.findViewById(R.id.layout_search);
		// Switches to the search input with the history dropdown open. The cursor from this query
		// is closed at once; the dropdown is filled through showNaviSearchInputView(true).
		mLayoutSearch.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String search = mEditSearch.getText().toString();
					Cursor cursor = mNaviSearchCursorAdapter.getFilterQueryProvider().runQuery(search);
					if (cursor != null)
						cursor.close();
					showNaviSearchInputView(true);
				}
			});
		mVoiceSearch = (ImageButton) mRootView.findViewById(R.id.voice_search);

		// Voice search is only enabled when a speech recognizer is installed
		PackageManager pm = getPackageManager();
		// An empty list means no installed activity can handle speech recognition.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0)
		{
			if (mActivity instanceof QvodBrowserMain)
			{
				mVoiceSearch.setEnabled(false);
				mHandler.sendEmptyMessage(VOICE_SEARCH);
			}
		}
		else
		{
			mVoiceSearch.setEnabled(true);
			mVoiceSearch.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						try
						{
							startVoiceRecognitionActivity();
						}
						catch (ActivityNotFoundException e)
						{
							// The recognizer can disappear after the check above, so a failed
							// launch shows the same unsupported message.
							mHandler.sendEmptyMessage(VOICE_SEARCH);
						}
					}
				});
		}


		mAddBookMark = (ImageButton) mRootView.findViewById(R.id.btn_addBookMark);
	    // The bookmark button appears only when the hosted activity is not QvodBrowserMain.
	    if(!(mActivity instanceof QvodBrowserMain))
	    {   
	    	 mAddBookMark.setVisibility(View.VISIBLE);
	    }
	    else
	    {    
	    	 mAddBookMark.setVisibility(View.GONE);
	    }
		buildSearchComponents();
	}

	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
		// The recognized phrases come back in onActivityResult under
		// VOICE_RECOGNITION_REQUEST_CODE.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	private void buildSearchComponents()
	{

		// The grid entries are added in the same order as the soso templates, so a clicked
		// position can be used directly as the engine index.
		mToolsActionGrid = new QuickActionGrid(this, 5);
		mToolsActionGrid.addQuickAction(new QuickAction(this, R.drawable.icon_baidu, R.string.baidu_name));
		mToolsActionGrid.addQuickAction(new QuickAction(this, R.drawable.icon_google, R.string.google_name));
		mToolsActionGrid.addQuickAction(new QuickAction(this, R.drawable.icon_soso, R.string.soso_name));
		mToolsActionGrid.addQuickAction(new QuickAction(this, R.drawable.icon_yicha, R.string.yicha_name));
		mToolsActionGrid.addQuickAction(new QuickAction(this, R.drawable.icon_easou, R.string.easo_name));





		mToolsActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener()
			{
				public void onQuickActionClicked(QuickActionWidget widget, int position)
				{
					// Each case stores the engine index and shows its icon; any other position
					// leaves the current engine unchanged.
					switch (position)
					{
						case 0:
							mCurrentSearchEngine = 0;
							mSearchEngine.setImageResource(R.drawable.icon_baidu);
							break;
						case 1:
							mCurrentSearchEngine = 1;
							mSearchEngine.setImageResource(R.drawable.icon_google);
							break;
						case 2:
							mCurrentSearchEngine = 2;
							mSearchEngine.setImageResource(R.drawable.icon_soso);
							break;
						case 3:
							mCurrentSearchEngine = 3;
							mSearchEngine.setImageResource(R.drawable.icon_yicha);
							break;
						case 4:
							mCurrentSearchEngine = 4;
							mSearchEngine.setImageResource(R.drawable.icon_easou);
							break;

					}
				}
			});

		mToolsActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				public void onDismiss()
				{
				}
			});

		mToolsActionGrid.setHeaderText(this, getResources().getString(R.string.select_like_soso));


		String[] from = new String[] { "search" };
		int[] to = new int[] { R.id.AutocompleteValue };

		// Starts with no cursor; the filter provider below supplies one for each constraint.
		mNaviSearchCursorAdapter = new SimpleCursorAdapter(this, R.layout.search_autocomplete_line, null, from, to);
		// When a suggestion is chosen, the dropdown writes this "search" column value into the
		// field.
		mNaviSearchCursorAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
			{

				@Override
				public CharSequence convertToString(Cursor cursor)
				{
					String aColumnString = cursor.getString(cursor.getColumnIndex("search"));
					return aColumnString;
				}
			});
		mNaviSearchCursorAdapter.setFilterQueryProvider(new FilterQueryProvider()
			{
				@Override
				public Cursor runQuery(CharSequence constraint)
				{
					Log.v(TAG, "==========constraint==" + constraint);
					// A non-empty constraint returns matching saved searches; null or empty
					// returns all of them. This is what lets the full history show on an empty
					// field.
					if ((constraint != null) && (constraint.length() > 0))
					{
						return NaviSearchProvider.getSearch(getContentResolver(), constraint.toString());
					}
					else
					{
						return NaviSearchProvider.getAllSearchs(getContentResolver());
					}
				}
			});


		mEditSearch = (QVODAutoCompleteTextView) mRootView.findViewById(R.id.edit_search);


		// A threshold of 0, together with the always-visible dropdown, lets suggestions show
		// before anything is typed.
		mEditSearch.setThreshold(0);
		mEditSearch.setAdapter(mNaviSearchCursorAdapter);
		mEditSearch.setDropDownAlwaysVisible(true);
		mEditSearch.setDropDownBackgroundResource(R.color.navi_home_background);
		mEditSearch.setFocusable(true);
		mEditSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Log.v(TAG, "==============onItemClick::position::=" + position);
					// The converter has already put the chosen text into the field, so clicking
					// the button runs that search at once.
					mSearchButton.performClick();
				}
			});




		mSearchTextWatcher = new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Any edit shows the clear icon; afterTextChanged hides it again if the field
					// ends up empty.
					mSearchClearView.setVisibility(View.VISIBLE);
					updateSearchGoButton();
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					updateSearchGoButton();

					if ("".equals(mEditSearch.getText().toString()))
					{
						mSearchClearView.setVisibility(View.INVISIBLE);
					}
				}
			};
		mEditSearch.addTextChangedListener(mSearchTextWatcher);

		mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						// Selects all the text on focus, so typing replaces the previous query.
						mEditSearch.setSelection(0, mEditSearch.getText().length());
					}
				}
			});

		mSearchCilckLayout = (RelativeLayout) mRootView.findViewById(R.id.img_search_cilck);
		// Gaining focus, for example by key navigation, toggles the engine grid the same way a
		// click does.
		mSearchCilckLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						if (mToolsActionGrid.isShowing())
						{
							mToolsActionGrid.dismiss();

						}
						else
						{
							// Anchors the grid at the arrow, offset by the field height less 12
							// pixels.
							mToolsActionGrid.show(mSearchArrow, 0, mEditSearch.getHeight() - 12);
						}

					}
				}
			});

		mSearchCilckLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mToolsActionGrid.isShowing())
					{
						mToolsActionGrid.dismiss();
					}
					else
					{
						mToolsActionGrid.show(mSearchArrow, 0, mEditSearch.getHeight() - 12);
					}
				}
			});

		mSearchEngine = (ImageView) mRootView.findViewById(R.id.img_search_engine);
		mSearchArrow = (ImageView) mRootView.findViewById(R.id.img_search_arrow);

		mSearchButton = (Button) mRootView.findViewById(R.id.btn_search);

		mSearchButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String text = mEditSearch.getText().toString();
					if (!"".equals(text))
					{
						hideKeyboard(true, mEditSearch);
						// Hosts other than QvodBrowserMain go back to the bar view before
						// searching.
						if (!(mActivity instanceof QvodBrowserMain))
						{
							showNaviUrlAndSearchView();
						}

						search(text);
						// Clearing the field fires the text watcher at once, which sets mCancel to
						// true, so the check below also restores the bar view after every search.
						mEditSearch.setText("");
					}

					if (mCancel)
					{
						showNaviUrlAndSearchView();
					}
				}
			});

		mSearchClearView = (ImageView) mRootView.findViewById(R.id.img_search_clear);
		mSearchClearView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mEditSearch.setText("");
					mSearchClearView.setVisibility(View.INVISIBLE);
				}
			});

	}


	/**
	 * show title navi bar and navi Search
	 */
	public void showNaviUrlAndSearchView()
	{
		// Marks the bar view as showing, so a later Back press is not used to close the input
		// panel.
		mInputId = -1;
		hideKeyboard(true, mEditSearch);
		mNavieditBar.setVisibility(View.VISIBLE);
		mEditSearch.dismissDropDown();
		mNavieditSearch.setVisibility(View.GONE);
		mEditSearch.dismissDropDown();

	}


	/**
	 * show navi Search input view
	 */
	public void showNaviSearchInputView(boolean drop)
	{
		// Records the panel id so onKeyDown knows the input panel is open.
		mInputId = mNavieditSearch.getId();
		mNavieditBar.setVisibility(View.GONE);
		mNavieditSearch.setVisibility(View.VISIBLE);
		mEditSearch.setFocusable(true);
		mEditSearch.requestFocus();
		mEditSearch.setSelection(mEditSearch.getText().length());
		showKeyBoard(mEditSearch);
		if (drop)
		{
			// Filtering with an empty constraint makes the provider return every saved search, and
			// the dropdown is then shown with all of them.
			mEditSearch.performFiltering("",0);
			mEditSearch.showDropDown();
		}
	}

	public void hideKeyboard(boolean delayedHideToolbars, EditText editText)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the token of the given field's window; the boolean parameter is not read here.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

	}

	private void showKeyBoard(EditText editText)
	{
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
		final Timer timer = new Timer();
		// The task only cancels its own timer after one second; the keyboard request above has
		// already been made.
		timer.schedule(new TimerTask()
			{

				@Override
				public void run()
				{
					timer.cancel();
				}

			}, 1000);
	}


	public int getNaviBarHeight()
	{
		// Reports 0 when the bar is missing, gone or invisible, so callers can subtract it from
		// the layout without checking visibility.
		if (mNaviLayout == null || mNaviLayout.getVisibility() == View.GONE || mNaviLayout.getVisibility() == View.INVISIBLE)
			return 0;
		return mNaviLayout.getHeight();
	}


	public int getMenuBarHeight()
	{
		return 0;
	}


	public void setMenuVisibility(int visibility)
	{

	}

	public void setNaviBarVisibility(int visibility)
	{
		mNaviLayout.setVisibility(visibility);
	}

	@Override
	public void setContentView(int id)
	{
		View view = getLayoutInflater().inflate(id, null);
		// Goes through the View overload, so the inflated layout also lands in the content slot.
		setContentView(view);
	}

	public void setProgressBar(int num)
	{

	}

	public void setCurrentBarTitle(String title)
	{
		// Blank or null titles return early; a non-blank title is not applied either.
		if (title == null || "".equals(title.trim()))
			return;
	}

	public void menuPrevious(View view)
	{
	}

	public void menuNext(View view)
	{

	}

	public void refreshWeb()
	{

	}

	public void menuHome(View view)
	{
		// QvodBrowserMain is already home, so only other hosts start it.
		if (!(mActivity instanceof QvodBrowserMain))
		{
			Intent intent = new Intent();
			intent.setClass(this, QvodBrowserMain.class);
			startActivity(intent);
		}
	}

	public void menuWindow(View view)
	{

	}

	public void menuMenuTab(View view)
	{
		Log.i("TEST", "execute base function");
		// Compares class names, so ControlActivity does not open another copy of itself.
		if (!mActivity.getClass().getName().equals(ControlActivity.class.getName()))
		{
			Intent intent = new Intent();
			intent.setClass(mActivity, ControlActivity.class);
			startActivity(intent);
			// The SDK string is parsed as a number; overridePendingTransition exists only from API
			// level 5.
			if (Integer.valueOf(Build.VERSION.SDK) >= 5)
			{
				overridePendingTransition(android.R.anim.fade_in, 0);
			}
		}
	}

	public void refreshUrl(boolean flag)
	{

	}

	public void addBookMarks()
	{
	}

	public void showAddBookMark(int visible)
	{
		if(mAddBookMark != null)
		{	
			mAddBookMark.setVisibility(visible);
		}
	}

	@Override
	public void setContentView(View view)
	{
		// Child 1 is the content slot. A null view leaves it empty, so the next call removes
		// whatever is then at index 1.
		mRootView.removeViewAt(1);

		if (view != null)
		{
			mRootView.setBackgroundColor(0);
			// The weight of 1 makes the content fill the height the bar does not use.
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			mRootView.addView(view, 1);
		}

		super.setContentView(mRootView);

	}

	@Override
	public void setTitle(CharSequence title)
	{
		// mTitle may be null, so the window title is set in any case.
		if (mTitle != null)
		{
			mTitle.setText(title);
		}
		super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		if (mTitle != null)
		{
			mTitle.setText(titleId);
		}
		super.setTitle(titleId);
	}


	protected void onBack()
	{

		boolean flag = false;
		InputMethodManager inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != inputMethod)
		{
			// Returns true only if a soft keyboard was actually hidden; the result is just logged.
			flag = inputMethod.hideSoftInputFromWindow(mRootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		Log.v(TAG, "flag::=" + flag);

	}

	private void search(String queryStr)
	{

		// Searching needs an attached peer ID; without one the query is neither recorded nor sent.
		if (PeerClientAdapter.getInstance(this).getAttachedPeerID() != null)
		{
			String url = validateUrl(queryStr);
			// Saves the raw query text, not the built URL, as history with the current time; id -1
			// is passed as the row id.
			NaviSearchProvider.insertSearch(getContentResolver(), -1L, queryStr, System.currentTimeMillis());

			RemoteNaviUtils mRemoteNaviUtils = null;
			if (mRemoteNaviUtils == null)
			{
				mRemoteNaviUtils = new RemoteNaviUtils(this);
			}

			// Hands the name and URL to TagMain through its shared tab item before switching to
			// the "tag_website" control tab.
			TagMain.mOpenTabItem.setTabName(queryStr);
			TagMain.mOpenTabItem.setTabWebSiteUrl(url);

			Intent intent = new Intent();
			intent.setClass(mActivity, TagMain.class);
			Main.changeControlTab(mActivity, intent, "tag_website", true);
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
		}
	}

	public String validateUrl(String url)
	{
		// Text that is not a URL becomes a query for the selected search engine
		if(!isUrl(url))
		{
			// Example: with engine index 1 and the text "cats", the second template's "$" becomes
			// "cats". Text that passes isUrl goes to UrlUtils.checkUrl unchanged.
			url = soso[mCurrentSearchEngine].replace("$", url);
		}
		Log.v(TAG, "soso:::=" + soso[mCurrentSearchEngine] + ";url:::=" + url);
		return UrlUtils.checkUrl(url);
	}


	private void startSearch(CharSequence queryStr)
	{
		search(queryStr.toString());
	}


	private void updateSearchGoButton()
	{
		String text = mEditSearch.getText().toString();
		// Empty text labels the button Cancel; any text labels it Affirm and turns off cancel
		// mode.
		if ("".equals(text))
		{
			mCancel = true;
			mSearchButton.setText(R.string.cancel);
		}
		else
		{
			mCancel = false;
			mSearchButton.setText(R.string.affirm);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// The first Back press closes an open input panel and resets the button label;
				// later presses go home or fall to the default handling.
				if (mInputId != -1)
				{
					mInputId = -1;
					showNaviUrlAndSearchView();
					updateSearchGoButton();

				}
				else if (!(mActivity instanceof QvodBrowserMain))
				{
					menuHome(null);
				}
				else
				{
					flag = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				flag = super.onKeyDown(keyCode, event);
				break;
		}
		return flag;
	}


	public void setCurrentActivity(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// Turns the recognized phrases into the item list of the choice dialog below.
			final CharSequence[] cs = thingsYouSaid.toArray(new CharSequence[thingsYouSaid.size()]);

			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_dialog)

				.setItems(cs, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						CharSequence voiceSearchString = cs[which];
						// A chosen phrase is searched through the handler's UPDATE_URL_ADDRESS
						// case, which calls startSearch.
						Message msg = mHandler.obtainMessage(UPDATE_URL_ADDRESS, voiceSearchString);
						msg.sendToTarget();

					}
				}).create();

			dialog.show();

		}
		else
		{
			// A cancelled or failed recognition, or any other request, returns to the bar view.
			showNaviUrlAndSearchView();
		}
	}




	@Override
	protected void onResume()
	{
		super.onResume();
		// Every return to the foreground starts from the bar view, with the input panel closed.
		showNaviUrlAndSearchView();
		Log.v(TAG, "onResume::==============");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The receiver is unregistered only if it was assigned.
		if (null != WinNumChangeReceiver)
		{
			unregisterReceiver(WinNumChangeReceiver);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged::=orientation::=" + newConfig.orientation);

		showNaviUrlAndSearchView();

		// A grid anchored to the old layout is dismissed once the configuration changes.
		if (mToolsActionGrid.isShowing())
		{
			mToolsActionGrid.dismiss();
		}

	}

	@Override
	protected void onPause()
	{
		// Closes the input panel and keyboard before the activity loses the foreground.
		showNaviUrlAndSearchView();
		super.onPause();
		Log.v(TAG, "onPause::==============");
	}




}
