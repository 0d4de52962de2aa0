/*
 * Turns the phone into a remote control for an attached peer, with a touch pad, a five-button
 * direction pad with volume keys, and web navigation buttons. onCreate inflates the layout and
 * wires every button and the touch pad in initView. It then waits for the first layout pass to
 * size the direction pad from its measured bounds. Touches, clicks and the toggle feed the three
 * send helpers, which forward mouse, motion or key events through the PeerClientAdapter singleton
 * only while a peer ID is attached; the toggle itself only swaps which of the touch and key
 * layouts is shown.
 */
package com.solletia.nscreen.mobile.navi.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.titletags.TagMain;
import com.solletia.nscreen.mobile.navi.utils.RemoteNaviUtils;

/**
 * 控制页面代码实现
 * 
 */
@SuppressWarnings("deprecation")
public class ControlActivity extends QVODBrowserCompositeActivity implements
		View.OnClickListener {
	protected static final String TAG = "ControlActivity";
	private ImageButton upBtn, downBtn, leftBtn, rightBtn;
	private ImageButton okBtn;
	private ImageButton toggleBtn;
	private RemoteNaviUtils mRemoteNaviUtils;
	/**
	 * Output_Width and Output_Height are the coordinate space that pad positions and drag
	 * distances are scaled into before sending, so a point at the pad's right edge maps to x 1280.
	 */
	private int Output_Width = 1280;
	private int Output_Height = 720;
	private TextView touchTV;
	private ImageView helpIV;
	private RelativeLayout fiveBtnsLayout;
	private RelativeLayout keyControlLayout;
	/**
	 * Minus one marks the direction pad as not yet measured; the global layout listener fills both
	 * values on its first useful pass and then stops resizing.
	 */
	private int keyLayoutHeight = -1;
	private int keyLayoutWidth = -1;
	private RelativeLayout touchControlLayout;
	/**
	 * Multipliers applied to the pad's side length: scaleBig for the long side of each arrow
	 * button, scaleSmall for its short side, and okScale for both sides of the center button.
	 */
	final float scaleBig = 0.85F;
	final float scaleSmall = 0.395F;
	final float okScale = 0.385F;
	public static final int ORIENTATION_UP = 0x3001;
	public static final int ORIENTATION_DOWN = 0x3002;
	public static final int ORIENTATION_LEFT = 0x3003;
	public static final int ORIENTATION_RIGHT = 0x3004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_layout);
		setCurrentActivity(this);
		mRemoteNaviUtils = new RemoteNaviUtils(this);
		initView();

		// The observer is attached after initView because keyControlLayout is only assigned there.
		// The listener is never removed, so it runs on every layout pass, and the minus-one check
		// limits the resizing to the first pass.
		ViewTreeObserver vto = keyControlLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// 获取渲染完毕后的显示界面的高度和宽度
				if (keyLayoutHeight == -1 || keyLayoutWidth == -1) {
					keyLayoutHeight = fiveBtnsLayout.getMeasuredHeight();
					keyLayoutWidth = fiveBtnsLayout.getMeasuredWidth();
					Log.d(TAG, "yh height = " + keyLayoutHeight + " width = "
							+ keyLayoutWidth);
					setBtnsLayoutParams();
				}
			}
		});
		// When the starting intent carries an "id" extra, this activity is stored in TagMain.acts
		// under that key.
		if (getIntent() != null) {
			String id = getIntent().getStringExtra("id");
			if (id != null) {
				TagMain.acts.put(id, this);
			}
		}
	}

	/**
	 * 初始化显示
	 */
	private void initView() {
		helpIV = (ImageView) findViewById(R.id.touch_help_iv);

		Log.d(TAG, "yh initView()");
		// The help image shows only while the first_use_touch flag is still true, which is its
		// default. The flag is cleared right away, so later launches hide the image even if it was
		// never tapped.
		if (getSharedPreferences("first_use_touch", MODE_PRIVATE).getBoolean(
				"first_use_touch_key", true)) {
			helpIV.setVisibility(View.VISIBLE);
			helpIV.setOnClickListener(this);

			getSharedPreferences("first_use_touch", MODE_PRIVATE).edit()
					.putBoolean("first_use_touch_key", false).commit();
		} else {
			helpIV.setVisibility(View.GONE);
		}
		findViewById(R.id.navi_layout).setVisibility(View.GONE);
		touchControlLayout = (RelativeLayout) findViewById(R.id.touch_control_layout);
		keyControlLayout = (RelativeLayout) findViewById(R.id.key_control_layout);
		fiveBtnsLayout = (RelativeLayout) findViewById(R.id.five_btns_layout);
		// INVISIBLE rather than GONE keeps the key layout taking part in layout passes while
		// hidden, and changeControlLayout treats it as hidden.
		keyControlLayout.setVisibility(View.INVISIBLE);

		// 触摸控制视图初始化
		toggleBtn = (ImageButton) findViewById(R.id.control_toggle_btn);
		touchTV = (TextView) findViewById(R.id.touch_tv);
		touchTV.setOnTouchListener(touchTouchListener);
		findViewById(R.id.control_vol_down_btn).setOnClickListener(this);
		findViewById(R.id.control_vol_mute_btn).setOnClickListener(this);
		findViewById(R.id.control_vol_up_btn).setOnClickListener(this);
		findViewById(R.id.control_toggle_btn).setOnClickListener(this);

		findViewById(R.id.control_key_right_btn).setOnClickListener(this);
		findViewById(R.id.control_key_left_btn).setOnClickListener(this);

		// 按键控制视图初始化
		okBtn = (ImageButton) findViewById(R.id.control_ok_btn);
		upBtn = (ImageButton) findViewById(R.id.control_up_btn);
		downBtn = (ImageButton) findViewById(R.id.control_down_btn);
		leftBtn = (ImageButton) findViewById(R.id.control_left_btn);
		rightBtn = (ImageButton) findViewById(R.id.control_right_btn);

		okBtn.setOnClickListener(this);
		upBtn.setOnClickListener(this);
		downBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

		// 网页控制视图初始化
		findViewById(R.id.web_control_back_btn).setOnClickListener(this);
		findViewById(R.id.web_control_forward_btn).setOnClickListener(this);
		findViewById(R.id.web_control_refresh_btn).setOnClickListener(this);
		findViewById(R.id.web_control_page_down_btn).setOnClickListener(this);
		findViewById(R.id.web_control_page_up_btn).setOnClickListener(this);
	}

	/**
	 * 获取到遥控器界面view显示高宽后，动态设定按钮布局
	 */
	private void setBtnsLayoutParams() {
		// The pad becomes a square at 90% of the smaller measured side, with each product
		// truncated by the int cast. For a 600 by 800 measurement the side is 540, the OK button
		// is 207 square, up and down are 459 wide by 213 high, and left and right are 213 wide by
		// 459 high.
		int finalValue = (int) (Math.min(keyLayoutHeight, keyLayoutWidth) * 0.9F);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fiveBtnsLayout
				.getLayoutParams();
		lp.height = finalValue;
		lp.width = finalValue;
		fiveBtnsLayout.setLayoutParams(lp);

		ViewGroup.LayoutParams okParams = okBtn.getLayoutParams();
		okParams.height = (int) (finalValue * okScale);
		okParams.width = (int) (finalValue * okScale);
		okBtn.setLayoutParams(okParams);

		ViewGroup.LayoutParams upParams = upBtn.getLayoutParams();
		upParams.height = (int) (finalValue * scaleSmall);
		upParams.width = (int) (finalValue * scaleBig);
		upBtn.setLayoutParams(upParams);

		ViewGroup.LayoutParams downParams = downBtn.getLayoutParams();
		downParams.height = (int) (finalValue * scaleSmall);
		downParams.width = (int) (finalValue * scaleBig);
		downBtn.setLayoutParams(downParams);

		ViewGroup.LayoutParams leftParams = leftBtn.getLayoutParams();
		leftParams.width = (int) (finalValue * scaleSmall);
		leftParams.height = (int) (finalValue * scaleBig);
		leftBtn.setLayoutParams(leftParams);

		ViewGroup.LayoutParams rightParams = rightBtn.getLayoutParams();
		rightParams.width = (int) (finalValue * scaleSmall);
		rightParams.height = (int) (finalValue * scaleBig);
		rightBtn.setLayoutParams(rightParams);
	}

	View.OnTouchListener touchTouchListener = new View.OnTouchListener() {
		// sx and sy keep the exact finger-down point for tap detection, while px and py hold the
		// last integer position that a drag delta was measured from.
		float sx;
		float sy;
		int px;
		int py;
		int sendX;
		int sendY;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int pCount = event.getPointerCount();
			int action = event.getAction();
			boolean retValue = true;// 默认拦截事件
			
			// With two or more fingers the event itself is forwarded with its location rewritten
			// into the output space, so x 180 on a 360-wide pad becomes 640. False is returned, so
			// this listener does not consume the event.
			if (pCount >= 2) {
				// 两手指
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.touch_bg_down));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.touch_bg_up));
					break;
				}
				// 对电脑端发送触屏操作，需要转换坐标
				if (event.getX() <= touchTV.getWidth()
						&& event.getY() <= touchTV.getHeight()
						&& event.getX() >= 0 && event.getY() >= 0) {
					float tpx = (float) event.getX()
							/ (float) touchTV.getWidth() * Output_Width;
					float tpy = (float) event.getY()
							/ (float) touchTV.getHeight() * Output_Height;
					event.setLocation(tpx, tpy);
					sendEventMessage(event);
				}
				retValue = false;
			} else {
				// 单手指
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.touch_bg_down));

					// 记录按下手指的初始坐标
					px = (int) event.getX();
					py = (int) event.getY();
					sx = event.getX();
					sy = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.touch_bg_up));
					float resultX = event.getX() - sx;
					float resultY = event.getY() - sy;
					// A lift within 6 pixels of the down point on both axes sends mouse type 2
					// with zero coordinates. Longer strokes send nothing on release, because their
					// movement was already streamed during ACTION_MOVE.
					if (Math.abs(resultX) < 6 && Math.abs(resultY) < 6) {
						sendMouseMessage(2, 0, 0);
					}

					break;
				case MotionEvent.ACTION_MOVE:
					// 对移动的范围进行限定,必须在有效的触摸区域内才可以移动鼠标指针
					if (event.getX() <= touchTV.getWidth()
							&& event.getY() <= touchTV.getHeight()
							&& event.getX() >= 0 && event.getY() >= 0) {
						int tmpX = (int) event.getX();
						int tmpY = (int) event.getY();
						// 如果下一次移动坐标点等于当前移动点坐标，则不发送事件
						if (tmpX == px && tmpY == py) {
							retValue = true;
							return retValue;
						}
						// Only the change since the last position is sent, scaled to the output
						// space and damped to 30%. A 12-pixel move on a 360-wide pad gives
						// 12/360*1280*0.3 = 12.8, which is truncated to 12.
						sendX = (int) (((float) (tmpX - px) / (float) touchTV
								.getWidth()) * Output_Width * 0.3F);
						sendY = (int) (((float) (tmpY - py) / (float) touchTV
								.getHeight()) * Output_Height * 0.3F);
						// Moving the reference point forward makes each message relative to the
						// previous move rather than to the finger-down point.
						px = tmpX;
						py = tmpY;
						sendMouseMessage(1, sendX, sendY);
					}
					break;
				default:
					break;
				}
			}
			return retValue;
		}
	};

	@Override
	public void onClick(View v) {
		// Arrow, OK and volume buttons only pick a key code and break to the shared KeyEvent send
		// at the end. Every other listed case returns after its own action.
		int keyCode = -1;
		switch (v.getId()) {
		case R.id.control_up_btn:
			keyCode = KeyEvent.KEYCODE_DPAD_UP;
			break;
		case R.id.control_ok_btn:
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
			break;
		case R.id.control_down_btn:
			keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		case R.id.control_left_btn:
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case R.id.control_right_btn:
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		case R.id.touch_help_iv:
			helpIV.setVisibility(View.GONE);
			return;
		case R.id.control_toggle_btn:
			changeControlLayout();
			return;
		case R.id.control_key_left_btn:
			// This key sends mouse type 3 followed by type 2, both with zero coordinates, in that
			// order.
			sendMouseMessage(3, 0, 0);
			sendMouseMessage(2, 0, 0);
			return;
		case R.id.control_key_right_btn:
			// 发送退出播放器消息
			PeerClientAdapter.getInstance(getBaseContext()).remoteExit(0,
					"com.solletia.nscreen.adapter.player");
			Log.v(TAG, "==========");
			Intent intent = new Intent("navi_exit_action");
			sendBroadcast(intent);
			return;
		case R.id.control_vol_down_btn:
			keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
			break;
		case R.id.control_vol_up_btn:
			keyCode = KeyEvent.KEYCODE_VOLUME_UP;
			break;
		case R.id.control_vol_mute_btn:
			keyCode = KeyEvent.KEYCODE_MUTE;
			break;
		// 网页控制操作
		case R.id.web_control_back_btn:
			// The web back button sends the same player remoteExit before user-data code 256. The
			// other web buttons send only their code with empty strings: 257, 258, 263 for page up
			// and 262 for page down.
			PeerClientAdapter.getInstance(getBaseContext()).remoteExit(0,
					"com.solletia.nscreen.adapter.player");
			mRemoteNaviUtils.remoteUserData("", "", 256);
			return;
		case R.id.web_control_forward_btn:
			mRemoteNaviUtils.remoteUserData("", "", 257);
			return;
		case R.id.web_control_refresh_btn:
			mRemoteNaviUtils.remoteUserData("", "", 258);
			return;
		case R.id.web_control_page_up_btn:
			mRemoteNaviUtils.remoteUserData("", "", 263);
			return;
		case R.id.web_control_page_down_btn:
			mRemoteNaviUtils.remoteUserData("", "", 262);
			return;
		}
		// The KeyEvent has zero down and event times and carries only ACTION_DOWN; no matching
		// ACTION_UP is sent from here.
		KeyEvent ke = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		sendEventMessage(ke);
	}

	/**
	 * 遥控器layout改变
	 */
	private void changeControlLayout() {
		Log.d(TAG,
				"changeControlLayout key layout visibility = "
						+ keyControlLayout.getVisibility());
		// Any state other than VISIBLE counts as hidden, including the INVISIBLE set in initView.
		// So the first toggle shows the key layout and switches the icon to the touch one.
		if (keyControlLayout.getVisibility() != View.VISIBLE) {
			keyControlLayout.setVisibility(View.VISIBLE);
			touchControlLayout.setVisibility(View.GONE);
			toggleBtn.setImageResource(R.drawable.toggle_btn_touch_icon);
		} else {
			keyControlLayout.setVisibility(View.GONE);
			touchControlLayout.setVisibility(View.VISIBLE);
			toggleBtn.setImageResource(R.drawable.toggle_btn_key_icon);
		}
	}

	/**
	 * 发送鼠标事件
	 */
	private void sendMouseMessage(int type, int x, int y) {
		// Each sender checks for an attached peer ID first; with none, the event is dropped
		// silently and nothing is logged.
		if (PeerClientAdapter.getInstance(getBaseContext()).getAttachedPeerID() != null) {
			PeerClientAdapter.getInstance(getBaseContext()).sendMouseEvent(
					type, x, y);
			Log.d(TAG, "----- send mouseEvent ok -----");
		}
	}

	public void sendEventMessage(MotionEvent event) {
		if (PeerClientAdapter.getInstance(getBaseContext()).getAttachedPeerID() != null) {
			PeerClientAdapter.getInstance(getBaseContext()).sendMotionEvent(
					event);
			Log.d(TAG, "----- send MotionEvent ok -----");
		}
	}

	private void sendEventMessage(KeyEvent event) {
		if (PeerClientAdapter.getInstance(getBaseContext()).getAttachedPeerID() != null) {
			PeerClientAdapter.getInstance(getBaseContext()).sendKeyEvent(event);
			Log.d(TAG, "----- send KeyEvent ok -----");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown...................keyCode::=" + keyCode);
		boolean backResult = false;
		switch (keyCode) {
		// Back finishes the activity and returns false without calling super; every other key goes
		// to the superclass handler.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return backResult;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
