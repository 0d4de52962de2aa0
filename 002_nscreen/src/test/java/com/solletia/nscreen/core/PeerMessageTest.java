package com.solletia.nscreen.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PeerMessageTest {

	/** Receivers hand on the whole 4096-byte buffer: readers must stop at the payload length. */
	private static byte[] received(byte[] message) {
		return Arrays.copyOf(message, 4096);
	}

	@Test
	public void headerIsReadBackAndEachNewHeaderHasItsOwnSequence() {
		PeerMessage.Header h = new PeerMessage.Header(36866);
		PeerMessage.Header back = PeerMessage.Resolver.getHeader(received(
				PeerMessage.Builder.buildCommand_attach(h, "N+box", "phone")));
		assertEquals(h.getSequence(), back.getSequence());
		assertEquals(36866, back.getDataType());
		assertEquals(PeerClientAdapter.PEER_PROTOCOL_VERSION, back.getVersion());
		assertNotEquals(h.getSequence(), new PeerMessage.Header(36866).getSequence());
		assertNotEquals(-1, h.getSequence());
	}

	@Test
	public void eachPayloadShapeIsReadBack() throws Exception {
		// int results, one and several
		byte[] two = received(PeerMessage.Builder.build(new PeerMessage.Header(32771), 1, -5, 7));
		assertEquals(1, PeerMessage.Resolver.getResultCode(two));
		assertArrayEquals(new int[] {1, -5}, PeerMessage.Resolver.getResultCode(two, 2));
		assertArrayEquals(new int[] {1, -5, 7, 0}, PeerMessage.Resolver.getResultCode(two, 4));
		// no payload: code 0, no string
		byte[] empty = received(PeerMessage.Builder.buildDefault(new PeerMessage.Header(61454)));
		assertEquals(0, PeerMessage.Resolver.getResultCode(empty));
		assertNull(PeerMessage.Resolver.getResultString(empty));
		// a String, UTF-8
		String info = "127.0.0.1;N+盒子;客厅 ♀";
		assertEquals(info, PeerMessage.Resolver.getPeerInfo(received(
				PeerMessage.Builder.build(new PeerMessage.Header(36865), info))));
		// int then String
		ByteBuffer p = PeerMessage.Resolver.getPayload(received(PeerMessage.Builder
				.buildCommand_exit(new PeerMessage.Header(61452), 3, "com.solletia.nscreen.adapter.music")));
		assertEquals(3, p.getInt());
		assertEquals("com.solletia.nscreen.adapter.music", PeerMessage.Resolver.readString(p));
		// user data: its length is the result code, so it is no acknowledgement
		byte[] bytes = "256♀7♀http://x".getBytes(StandardCharsets.UTF_8);
		byte[] user = received(PeerMessage.Builder.build(new PeerMessage.Header(61440), bytes));
		assertEquals(bytes.length, PeerMessage.Resolver.getResultCode(user));
		assertArrayEquals(bytes, PeerMessage.Resolver.readBytes(PeerMessage.Resolver.getPayload(user)));
		assertEquals(0, PeerMessage.Resolver.getResultCode(
				PeerMessage.Builder.buildResponse(new PeerMessage.Header(61440), 0)));
		// an Intent with its action and String extras
		Intent sent = new Intent("com.solletia.nscreen.intent.action.remote_play_music")
				.putExtra("REMOTE_SONG_PATH", "http://127.0.0.1:4369/sdcard/a b.mp3");
		Intent got = Intent.parseUri(PeerMessage.Resolver.getResultString(received(
				PeerMessage.Builder.build(new PeerMessage.Header(36867), sent))), 0);
		assertEquals(sent.getAction(), got.getAction());
		assertEquals("http://127.0.0.1:4369/sdcard/a b.mp3", got.getStringExtra("REMOTE_SONG_PATH"));
		// a key event
		ByteBuffer k = PeerMessage.Resolver.getPayload(PeerMessage.Builder.build(
				new PeerMessage.Header(32769), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertEquals(KeyEvent.ACTION_DOWN, k.getInt());
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, k.getInt());
	}

	@Test
	public void aRebuiltMessageKeepsTheReceivedHeader() {
		byte[] request = PeerMessage.Builder.build(new PeerMessage.Header(36865));
		PeerMessage.Header h = PeerMessage.Resolver.getHeader(received(request));
		byte[] rebuilt = PeerMessage.Builder.build(h, "10.0.0.2;N+box;box");
		assertArrayEquals(Arrays.copyOf(request, 12), Arrays.copyOf(rebuilt, 12));
		assertEquals("10.0.0.2;N+box;box", PeerMessage.Resolver.getPeerInfo(rebuilt));
	}
}
