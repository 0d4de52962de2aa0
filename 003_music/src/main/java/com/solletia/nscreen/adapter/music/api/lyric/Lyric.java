package com.solletia.nscreen.adapter.music.api.lyric;

import com.solletia.nscreen.adapter.music.utils.LOG;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词：读取本地LRC文件，按时间排序的歌词句子
 */
public class Lyric {
	private static final String TAG = "Lyric";
	/** [mm:ss], [mm:ss.xx] or [mm:ss.xxx] */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d{1,3}))?\\]");
	private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

	/** 按开始时间排序的句子 */
	public List<Sentence> list = new ArrayList<Sentence>();

	public Lyric(PlayListItem item, String filePath) {
		String text;
		try {
			text = read(new File(filePath));
		} catch (IOException e) {
			LOG.E(TAG, "read lyric " + filePath + " " + e);
			return;
		}
		long offset = 0;
		for (String line : text.split("\r\n|\r|\n")) {
			Matcher m = OFFSET_TAG.matcher(line);
			if (m.lookingAt()) {
				offset = Long.parseLong(m.group(1).replace("+", ""));
				continue;
			}
			m = TIME_TAG.matcher(line);
			List<Long> times = new ArrayList<Long>();
			int end = 0;
			while (m.find(end) && m.start() == end) {
				String fraction = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
				times.add((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000
						+ Long.parseLong(fraction));
				end = m.end();
			}
			String words = line.substring(end).trim();
			for (Long time : times) {
				list.add(new Sentence(words, time));
			}
		}
		// a positive offset shows the words earlier
		List<Sentence> shifted = new ArrayList<Sentence>();
		for (Sentence s : list) {
			shifted.add(new Sentence(s.text, Math.max(0, s.fromTime - offset)));
		}
		Collections.sort(shifted, new Comparator<Sentence>() {
			public int compare(Sentence a, Sentence b) {
				return a.fromTime < b.fromTime ? -1 : (a.fromTime == b.fromTime ? 0 : 1);
			}
		});
		for (int i = 0; i < shifted.size(); i++) {
			shifted.get(i).toTime = i + 1 < shifted.size() ? shifted.get(i + 1).fromTime
					: (item.duration > 0 ? item.duration : Long.MAX_VALUE);
		}
		list = shifted;
	}

	/**
	 * @return the index of the sentence shown at time ms, -1 before the first or after the last
	 */
	public int getNowSentenceIndex(long time) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).fromTime <= time) {
				return time < list.get(i).toTime ? i : -1;
			}
		}
		return -1;
	}

	/** LRC files come as UTF-8 or, from Chinese players, GBK */
	private static String read(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		try {
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString().replace("\uFEFF", "");
		} catch (CharacterCodingException e) {
			return new String(data, "GBK");
		}
	}
}
