package com.solletia.nscreen.adapter.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solletia.nscreen.adapter.music.api.id3.ID3;
import com.solletia.nscreen.adapter.music.api.id3.ID3v1;
import com.solletia.nscreen.adapter.music.api.id3.ID3v2_3;
import com.solletia.nscreen.adapter.music.api.id3.Mp3decode;
import com.solletia.nscreen.adapter.music.api.id3.util.GenreUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Id3Test {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            out.write(p instanceof String ? ((String) p).getBytes("ISO-8859-1")
                    : p instanceof Integer ? new byte[] {((Integer) p).byteValue()} : (byte[]) p);
        }
        return out.toByteArray();
    }

    private static byte[] frame(String id, byte[] body) throws Exception {
        int n = body.length;
        return bytes(id, n >> 24, n >> 16, n >> 8, n, 0, 0, body);
    }

    private File file(String name, byte[] data) throws Exception {
        File f = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    @Test
    public void mp3TagsAreReadFromId3v23OrElseId3v1() throws Exception {
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 0, 4};
        byte[] frames = bytes(
                frame("TIT2", bytes(0, "Song")),
                frame("TPE1", bytes(1, 0xFF, 0xFE, "周杰伦".getBytes("UTF-16LE"))),
                frame("TALB", bytes(0, "范特西".getBytes("GBK"))),
                frame("TCON", bytes(0, "(17)")),
                frame("APIC", bytes(0, "image/png", 0, 3, "cover", 0, picture)));
        int size = frames.length + 10;
        File v23 = file("a.mp3", bytes("ID3", 3, 0, 0, size >> 21 & 0x7F, size >> 14 & 0x7F,
                size >> 7 & 0x7F, size & 0x7F, frames, new byte[10], new byte[200]));

        Map<String, Object> values = Mp3decode.decode(v23.getPath());
        assertEquals("Song", values.get(ID3.TIT2));
        assertEquals("周杰伦", values.get(ID3.TPE1));
        assertEquals("范特西", values.get(ID3.TALB));
        assertArrayEquals(picture, (byte[]) values.get(ID3.APIC));
        ID3v2_3 all = new ID3v2_3();
        all.read(v23);
        assertEquals("Rock", all.getGenre());

        byte[] field = new byte[30];
        byte[] v1 = bytes(new byte[300], "TAG", Arrays.copyOf("Title".getBytes(), 30),
                Arrays.copyOf("刘德华".getBytes("GBK"), 30), Arrays.copyOf("Album".getBytes(), 30), "2001",
                Arrays.copyOf(field, 28), 0, 7, 32);
        File old = file("b.MP3", v1);
        values = Mp3decode.decode(old.getPath());
        assertEquals("Title", values.get(ID3.TIT2));
        assertEquals("刘德华", values.get(ID3.TPE1));
        assertEquals("Album", values.get(ID3.TALB));
        assertTrue(values.containsKey(ID3.APIC));
        ID3v1 tag = new ID3v1();
        tag.read(old);
        assertEquals("Classical", tag.getGenre());
        assertEquals("7", tag.getTrace());

        // Latin-1 text that is no GBK keeps its letters
        values = Mp3decode.decode(file("d.mp3", bytes(new byte[300], "TAG",
                Arrays.copyOf("Café".getBytes("ISO-8859-1"), 30), new byte[92], 0, 0, 0)).getPath());
        assertEquals("Café", values.get(ID3.TIT2));

        assertTrue(Mp3decode.decode(file("c.wav", v1).getPath()).isEmpty());
    }

    @Test
    public void genreNumbersAndTconTextMapToNames() {
        assertEquals("Blues", GenreUtil.getGenre("0"));
        assertEquals("Rock", GenreUtil.getGenre("17"));
        assertEquals("Rock", GenreUtil.getGenre("(17)"));
        assertEquals("Rock", GenreUtil.getGenre("(17)Rock"));
        assertEquals("Eurodisco", GenreUtil.getGenre("(4)Eurodisco"));
        assertEquals("Rock", GenreUtil.getGenre("Rock"));
        assertEquals("Remix", GenreUtil.getGenre("(RX)"));
        assertEquals("Cover", GenreUtil.getGenre("(CR)"));
        assertEquals("(Live)", GenreUtil.getGenre("((Live)"));
        assertEquals("Synthpop", GenreUtil.getGenre("147"));
        assertEquals("Synthpop", GenreUtil.getGenre("-109"));
        assertNull(GenreUtil.getGenre("148"));
        assertNull(GenreUtil.getGenre("-1"));
        assertNull(GenreUtil.getGenre(null));
    }
}
