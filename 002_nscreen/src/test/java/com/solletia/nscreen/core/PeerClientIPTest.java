package com.solletia.nscreen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The client's request/response rules, against a bare UDP peer on 127.0.0.2:5998 (127.0.0.1 is the TV box's). */
@RunWith(RobolectricTestRunner.class)
public class PeerClientIPTest {
	private Application app;
	private DatagramSocket tv;
	private InetSocketAddress client;
	private final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		System.setProperty("nscreen.broadcast", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		tv = new DatagramSocket(new InetSocketAddress("127.0.0.2", 5998));
		tv.setSoTimeout(10000);
	}

	@After
	public void tearDown() {
		tv.close();
		background.shutdownNow();
	}

	/** The next message of this type from the client under test (clients of earlier tests still beat). */
	private byte[] next(int type) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			tv.receive(p);
			int got = PeerMessage.Resolver.getHeader(p.getData()).getDataType();
			if (got == type && p.getPort() == client.getPort()) {
				client = (InetSocketAddress) p.getSocketAddress();
				return p.getData();
			}
		}
	}

	private void reply(byte[] request, int sequence, int result) throws Exception {
		PeerMessage.Header h = PeerMessage.Resolver.getHeader(request);
		byte[] b = PeerMessage.Builder.buildResponse(new PeerMessage.Header(sequence,
				h.getDataType(), h.getVersion(), 0), result);
		tv.send(new DatagramPacket(b, b.length, client));
	}

	private PeerClientIP started() throws Exception {
		PeerClientIP peer = new PeerClientIP(app, "phone");
		Field socket = PeerClientIP.class.getDeclaredField("socket");
		socket.setAccessible(true);
		long until = System.currentTimeMillis() + 10000;
		while (socket.get(peer) == null && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		client = new InetSocketAddress("127.0.0.1", ((DatagramSocket) socket.get(peer)).getLocalPort());
		return peer;
	}

	private PeerClientIP attached() throws Exception {
		final PeerClientIP peer = started();
		Future<Integer> attach = background.submit(() -> peer.attachPeer("127.0.0.2;N+box;box", "", "phone"));
		byte[] req = next(36866);
		reply(req, PeerMessage.Resolver.getHeader(req).getSequence(), 0);
		assertEquals(0, (int) attach.get(10, TimeUnit.SECONDS));
		return peer;
	}

	@Test
	public void aReplyIsMatchedByItsSequence() throws Exception {
		final PeerClientIP peer = started();
		Future<Integer> attach = background.submit(() -> peer.attachPeer("127.0.0.2;N+box;box", "", "phone"));
		byte[] req = next(36866);
		int seq = PeerMessage.Resolver.getHeader(req).getSequence();
		reply(req, seq + 1000, 7); // an answer to another request
		reply(req, seq, 0);
		assertEquals(0, (int) attach.get(10, TimeUnit.SECONDS));
		assertEquals("127.0.0.2", peer.getAttachedPeerID());
	}

	@Test
	public void aLostRequestIsResentThenTimesOut() throws Exception {
		final PeerClientIP peer = started();
		Future<Integer> attach = background.submit(() -> peer.attachPeer("127.0.0.2;N+box;box", "", "phone"));
		int seq = PeerMessage.Resolver.getHeader(next(36866)).getSequence();
		assertEquals(seq, PeerMessage.Resolver.getHeader(next(36866)).getSequence());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		assertEquals(-1, (int) attach.get(10, TimeUnit.SECONDS));
		assertNull(peer.getAttachedPeerID());
		Intent state = app.registerReceiver(null,
				new android.content.IntentFilter("QVOD.NSCREEN.ACTION.STATE_CHANGE"));
		assertEquals("PEER_DETACH", state.getStringExtra("QVOD_NSCREEN_EXTRA_PEER_STATE"));
	}

	@Test
	public void theInstallLoopReportsProgressUntilDoneOrFailed() throws Exception {
		final PeerClientIP peer = attached();
		final List<Integer> progress = new ArrayList<Integer>();
		final IRemoteProgressNotice notice = new IRemoteProgressNotice.Stub() {
			public void onProgress(int value) {
				progress.add(value);
			}
		};
		Future<Integer> install = background.submit(() -> peer.installApp2("http://127.0.0.1:8033/a.apk", 4000, notice));
		byte[] req = next(36871);
		assertEquals("http://127.0.0.1:8033/a.apk", PeerMessage.Resolver.getResultString(req));
		reply(req, PeerMessage.Resolver.getHeader(req).getSequence(), 0);
		for (int value : new int[] {40, 100}) {
			req = next(36872);
			reply(req, PeerMessage.Resolver.getHeader(req).getSequence(), value);
		}
		install.get(10, TimeUnit.SECONDS);
		assertEquals(Arrays.asList(40, 100), progress);

		install = background.submit(() -> peer.installApp("http://127.0.0.1:8033/b.apk", 4000));
		req = next(36871);
		reply(req, PeerMessage.Resolver.getHeader(req).getSequence(), 0);
		req = next(36872);
		reply(req, PeerMessage.Resolver.getHeader(req).getSequence(), -1);
		assertEquals(-1, (int) install.get(10, TimeUnit.SECONDS));

		// the TV apps' installApp2 hands on the failure too
		install = background.submit(() -> peer.installApp2("http://127.0.0.1:8033/c.apk", 4000, notice));
		req = next(36871);
		reply(req, PeerMessage.Resolver.getHeader(req).getSequence(), -3);
		assertEquals(-3, (int) install.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void withoutHeartbeatRepliesTheClientDetaches() throws Exception {
		PeerClientIP peer = attached();
		byte[] beat = next(61443);
		tv.send(new DatagramPacket(beat, PeerMessage.HEADER_LENGTH, client)); // one answer arms the watchdog
		Field timeout = PeerClientIP.class.getDeclaredField("heartbeatTimeout");
		timeout.setAccessible(true);
		long until = System.currentTimeMillis() + 10000;
		while (timeout.getInt(peer) <= 0 && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertTrue(timeout.getInt(peer) > 0); // armed: 30 s, less 5 s a tick since
		timeout.setInt(peer, 5000); // as if 25 s had passed with no answer
		until = System.currentTimeMillis() + 10000;
		while (peer.getAttachedPeerID() != null && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertNull(peer.getAttachedPeerID());
		Intent state = app.registerReceiver(null,
				new android.content.IntentFilter("QVOD.NSCREEN.ACTION.STATE_CHANGE"));
		assertNotNull(state);
		assertTrue("PEER_DETACH".equals(state.getStringExtra("QVOD_NSCREEN_EXTRA_PEER_STATE")));
	}
}
