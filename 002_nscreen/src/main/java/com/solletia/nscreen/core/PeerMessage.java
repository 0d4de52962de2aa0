package com.solletia.nscreen.core;

import android.content.Intent;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One datagram of the peer protocol: a 16-byte header of big-endian ints (sequence, data type,
 * version, payload length), then the payload fields in call order. An int is a big-endian int, a
 * String an int byte length and its UTF-8 bytes, a byte[] an int length and the bytes, an Intent
 * the String of toUri(0). Receivers hand on whole 4096-byte buffers, so readers stop at the
 * payload length.
 */
public class PeerMessage {
	public static final int HEADER_LENGTH = 16;

	private static final AtomicInteger sequences = new AtomicInteger();

	public static class Header {
		private final int sequence;
		private final int dataType;
		private final int version;
		private final int length;

		/** A new message of this type, with the next sequence (never -1) and the local version. */
		public Header(int dataType) {
			this(sequences.incrementAndGet() & 0x7FFFFFFF, dataType,
					PeerClientAdapter.PEER_PROTOCOL_VERSION, 0);
		}

		public Header(int sequence, int dataType, int version, int length) {
			this.sequence = sequence;
			this.dataType = dataType;
			this.version = version;
			this.length = length;
		}

		public int getSequence() {
			return sequence;
		}

		public int getDataType() {
			return dataType;
		}

		public int getVersion() {
			return version;
		}

		public int getLength() {
			return length;
		}
	}

	public static class Builder {
		/** Writes the header's sequence, type and version, the payload length, then the fields. */
		private static byte[] pack(Header h, Object... fields) {
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(body);
				for (Object f : fields) {
					if (f instanceof Integer) {
						out.writeInt((Integer) f);
					} else {
						byte[] b = f instanceof byte[] ? (byte[]) f
								: (f == null ? "" : f.toString()).getBytes(StandardCharsets.UTF_8);
						out.writeInt(b.length);
						out.write(b);
					}
				}
				ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH + body.size());
				buf.putInt(h.getSequence()).putInt(h.getDataType()).putInt(h.getVersion())
						.putInt(body.size()).put(body.toByteArray());
				return buf.array();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public static byte[] build(Header h) {
			return pack(h);
		}

		public static byte[] build(Header h, String s) {
			return pack(h, s);
		}

		public static byte[] build(Header h, KeyEvent e) {
			return pack(h, e.getAction(), e.getKeyCode(), e.getRepeatCount(), e.getMetaState());
		}

		public static byte[] build(Header h, MotionEvent e) {
			Object[] f = new Object[2 + 2 * e.getPointerCount()];
			f[0] = e.getAction();
			f[1] = e.getPointerCount();
			for (int i = 0; i < e.getPointerCount(); i++) {
				f[2 + 2 * i] = Float.floatToIntBits(e.getX(i));
				f[3 + 2 * i] = Float.floatToIntBits(e.getY(i));
			}
			return pack(h, f);
		}

		public static byte[] build(Header h, SensorEvent e) {
			Object[] f = new Object[2 + e.values.length];
			f[0] = e.sensor.getType();
			f[1] = e.values.length;
			for (int i = 0; i < e.values.length; i++) {
				f[2 + i] = Float.floatToIntBits(e.values[i]);
			}
			return pack(h, f);
		}

		public static byte[] build(Header h, int value) {
			return pack(h, value);
		}

		public static byte[] build(Header h, int value, String s) {
			return pack(h, value, s);
		}

		public static byte[] build(Header h, int type, int x, int y) {
			return pack(h, type, x, y);
		}

		public static byte[] build(Header h, byte[] data) {
			return pack(h, (Object) data);
		}

		public static byte[] build(Header h, Intent intent) {
			return pack(h, intent.toUri(0));
		}

		public static byte[] buildDefault(Header h) {
			return pack(h);
		}

		public static byte[] buildResponse(Header h, int result) {
			return pack(h, result);
		}

		public static byte[] buildCommand(Header h, int value) {
			return pack(h, value);
		}

		public static byte[] buildCommand_startApp(Header h, String pkg) {
			return pack(h, pkg);
		}

		public static byte[] buildCommand_volume(Header h, int volume) {
			return pack(h, volume);
		}

		public static byte[] buildCommand_mute(Header h, int mute) {
			return pack(h, mute);
		}

		public static byte[] buildCommand_exit(Header h, int reason, String pkg) {
			return pack(h, reason, pkg);
		}

		public static byte[] buildCommand_remoteMediaNotice(Header h, int ex) {
			return pack(h, ex);
		}

		public static byte[] buildCommand_show_photo(Header h, int cmd, String urls) {
			return pack(h, cmd, urls);
		}

		public static byte[] buildCommand_configAP(Header h, String code, String passwd) {
			return pack(h, code, passwd);
		}

		public static byte[] buildCommand_forget_wifi(Header h, String ssid, String wlanIp) {
			return pack(h, ssid, wlanIp);
		}

		public static byte[] buildCommand_attach(Header h, String deviceId, String userInfo) {
			return pack(h, deviceId, userInfo);
		}

		public static byte[] buildCommand_SetupWiFi(Header h, String ssid, String algorithm,
				String key) {
			return pack(h, ssid, algorithm, key);
		}

		public static byte[] buildCommand_QueryWiFiMode(Header h) {
			return pack(h);
		}

		public static byte[] buildCommand_InstallAPK(Header h, String url) {
			return pack(h, url);
		}

		public static byte[] buildCommand_UninstallAPK(Header h, String pkg) {
			return pack(h, pkg);
		}

		public static byte[] buildCommand_QueryAppVersion(Header h, String pkg) {
			return pack(h, pkg);
		}

		public static byte[] buildCommand_QueryFirmwareVersion(Header h) {
			return pack(h);
		}

		public static byte[] buildCommand_QueryHardwareVersion(Header h) {
			return pack(h);
		}

		public static byte[] buildCommand_QueryIP(Header h) {
			return pack(h);
		}

		public static byte[] buildCommand_QuerySSID(Header h) {
			return pack(h);
		}

		public static byte[] buildCommand_QueryCurrAppID(Header h) {
			return pack(h);
		}
	}

	public static class Resolver {
		public static Header getHeader(byte[] data) {
			ByteBuffer b = ByteBuffer.wrap(data);
			return new Header(b.getInt(), b.getInt(), b.getInt(), b.getInt());
		}

		/** The payload alone, to be read field by field with getInt(), readString, readBytes. */
		public static ByteBuffer getPayload(byte[] data) {
			int len = Math.max(0, Math.min(getHeader(data).getLength(), data.length - HEADER_LENGTH));
			return ByteBuffer.wrap(data, HEADER_LENGTH, len).slice();
		}

		public static byte[] readBytes(ByteBuffer payload) {
			byte[] b = new byte[payload.getInt()];
			payload.get(b);
			return b;
		}

		public static String readString(ByteBuffer payload) {
			return new String(readBytes(payload), StandardCharsets.UTF_8);
		}

		/** The peer info string "ip;id;name" of a discovery message. */
		public static String getPeerInfo(byte[] data) {
			return getResultString(data);
		}

		/** The first payload int, 0 when there is none. */
		public static int getResultCode(byte[] data) {
			return getResultCode(data, 1)[0];
		}

		/** The first n payload ints, 0 for those missing. */
		public static int[] getResultCode(byte[] data, int n) {
			ByteBuffer p = getPayload(data);
			int[] r = new int[n];
			for (int i = 0; i < n && p.remaining() >= 4; i++) {
				r[i] = p.getInt();
			}
			return r;
		}

		/** The first payload String, null when there is none. */
		public static String getResultString(byte[] data) {
			ByteBuffer p = getPayload(data);
			return p.remaining() >= 4 ? readString(p) : null;
		}
	}
}
