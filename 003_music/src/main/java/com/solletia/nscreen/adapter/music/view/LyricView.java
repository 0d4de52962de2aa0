package com.solletia.nscreen.adapter.music.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solletia.nscreen.adapter.music.R;
import com.solletia.nscreen.adapter.music.api.lyric.Lyric;
import com.solletia.nscreen.adapter.music.api.lyric.Sentence;
import com.solletia.nscreen.adapter.music.service.PlayerService;

import java.util.List;

/**
 * 歌词视图：按播放器的当前时间突出显示当前一句，前后句子上下排列。
 * start/pause/resume/stop/reset may come from any thread.
 */
public class LyricView extends View {
	private static final int INTERVAL = 200;
	private volatile Lyric mLyric;
	private volatile List<Sentence> sentences;
	private volatile PlayerService playerService;
	private volatile boolean running = false;
	private volatile int index = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Runnable tick = new Runnable() {
		public void run() {
			if (!running)
				return;
			synchronized (LyricView.this) {
				PlayerService service = playerService;
				Lyric lyric = mLyric;
				if (service != null && lyric != null) {
					int now = lyric.getNowSentenceIndex(service.getCurrentTimes());
					if (now != index) {
						index = now;
						invalidate();
					}
				}
			}
			postDelayed(this, INTERVAL);
		}
	};

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setmLyric(Lyric lyric) {
		mLyric = lyric;
	}

	public synchronized void setSentencelist(List<Sentence> list) {
		sentences = list;
		index = -1;
		postInvalidate();
	}

	/** 跟随播放服务的时间滚动歌词 */
	public void start(PlayerService service) {
		playerService = service;
		resume();
	}

	public void resume() {
		running = true;
		removeCallbacks(tick);
		post(tick);
	}

	public void pause() {
		running = false;
		removeCallbacks(tick);
	}

	public void stop() {
		pause();
		playerService = null;
	}

	/** 换歌时清空歌词 */
	public synchronized void reset() {
		mLyric = null;
		setSentencelist(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Resources res = getResources();
		float large = res.getDimension(R.dimen.text_size_large);
		float medium = res.getDimension(R.dimen.text_size_medium);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		List<Sentence> list = sentences;
		if (list == null || list.isEmpty()) {
			paint.setColor(res.getColor(R.color.text_color_grey));
			paint.setTextSize(medium);
			canvas.drawText(res.getString(R.string.no_lyric), x, y, paint);
			return;
		}
		int current = index;
		float line = large * 1.5f;
		for (int i = 0; i < list.size(); i++) {
			float top = y + (i - Math.max(current, 0)) * line;
			if (top < 0 || top > getHeight() + line)
				continue;
			paint.setColor(res.getColor(i == current ? R.color.song_name_color : R.color.text_color_grey));
			paint.setTextSize(i == current ? large : medium);
			canvas.drawText(list.get(i).text, x, top, paint);
		}
	}
}
