package com.solletia.nscreen.adapter.music;

import static org.junit.Assert.assertEquals;

import com.solletia.nscreen.adapter.music.api.lyric.Lyric;
import com.solletia.nscreen.adapter.music.api.lyric.PlayListItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void lrcTimeTagsAreSortedShiftedAndTimed() throws Exception {
        File lrc = dir.newFile("song.lrc");
        try (FileOutputStream out = new FileOutputStream(lrc)) {
            out.write(("[ti:Song]\r\n[ar:Singer]\n[offset:+500]\n[00:10.00][00:40.50]副歌\n"
                    + "[00:05.5]First\n[00:20.123] Second \nno time tag\n[01:00]\n").getBytes("GBK"));
        }
        Lyric lyric = new Lyric(new PlayListItem(lrc.getPath(), 0, true), lrc.getPath());
        String[] texts = {"First", "副歌", "Second", "副歌", ""};
        long[] times = {5000, 9500, 19623, 40000, 59500};
        assertEquals(texts.length, lyric.list.size());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], lyric.list.get(i).text);
            assertEquals(times[i], lyric.list.get(i).fromTime);
        }
        assertEquals(-1, lyric.getNowSentenceIndex(4999));
        assertEquals(0, lyric.getNowSentenceIndex(5000));
        assertEquals(1, lyric.getNowSentenceIndex(19622));
        assertEquals(4, lyric.getNowSentenceIndex(3600000));

        Lyric timed = new Lyric(new PlayListItem(lrc.getPath(), 60000, true), lrc.getPath());
        assertEquals(4, timed.getNowSentenceIndex(59999));
        assertEquals(-1, timed.getNowSentenceIndex(60000));
        assertEquals(0, new Lyric(new PlayListItem("", 0, true), new File(dir.getRoot(), "none.lrc").getPath()).list.size());
    }
}
