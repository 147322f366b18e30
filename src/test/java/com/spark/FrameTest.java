package com.spark;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;

import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.tcp.Tcp;
import com.spark.udp.MT7681Data;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The frames the screens send (MT7681Data) and how replies land in DeviceObj (Device.dataPro). */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	static final String SN = "SPKABC001000011";

	@Test
	public void buildersLayOutHeadSerialLengthAndRecords() {
		byte[][] frames = { MT7681Data.Login(SN), MT7681Data.HeardBeat(SN), MT7681Data.QueryData(SN),
				MT7681Data.ControlMore(SN, new byte[] { 3, 1, 2, 3, 4, 0 }) };
		// Expected command byte for each frame above, in the same order.
		int[] cmds = { 0x0D, 0x0F, 0x03, 0x01 };
		for (int k = 0; k < frames.length; k++) {
			byte[] f = frames[k];
			assertEquals(cmds[k], f[2]);
			// Every frame starts and ends with 0x7E, byte 1 is 1, byte 3 is 0 for app frames, and
			// byte 22 holds the total length.
			assertEquals(0x7E, f[0]);
			assertEquals(0x7E, f[f.length - 1]);
			assertEquals(1, f[1]);
			assertEquals(0, f[3]);
			assertEquals(f.length, f[22]);
			assertEquals(SN, Device.getReciveSN(f));
		}
		// 26 head bytes + 6 record bytes + 1 tail byte = 33.
		assertEquals(33, frames[3].length);
		assertArrayEquals(new byte[] { 3, 1, 2, 3, 4, 0 }, java.util.Arrays.copyOfRange(frames[3], 26, 32));
	}

	/** A reply as the relay sends it: byte 3 = 1, byte 22 = length, records from byte 26. */
	static byte[] reply(int... payload) {
		// ControlMore with zeroed records gives a frame of the right length; byte 3 = 1 then marks
		// it a reply.
		byte[] f = MT7681Data.ControlMore(SN, new byte[payload.length]);
		f[3] = 1;
		for (int i = 0; i < payload.length; i++)
			f[26 + i] = (byte) payload[i];
		return f;
	}

	@Test
	public void dataProAppliesStateOnlyUnderTheTypeRecordAndSkipsShortRecords() {
		// 0x89 is the type record; pm25 is 0x012C = 300 and temperature the signed byte -5. The
		// length 40 is 26 + 13 record bytes + 1.
		assertTrue(Device.dataPro(reply(3, 0x89, 0, 3, 1, 1, 4, 9, 1, 0x2C, 3, 0x0B, -5), 40, 1));
		assertEquals(1, DeviceObj.state);
		assertEquals(300, DeviceObj.pm25);
		assertEquals(-5, DeviceObj.temperature);

		// no type record: read as sensor data, the power record is left alone
		assertTrue(Device.dataPro(reply(3, 1, 2, 4, 9, 0, 40), 34, 1));
		assertEquals(1, DeviceObj.state);
		assertEquals(40, DeviceObj.pm25);

		// a 2-byte record is stepped over, a 3-byte voc (needs 4) is ignored, a record past the end stops the walk
		DeviceObj.voc = 7;
		DeviceObj.co2 = 8;
		// 42 = 26 + 15 record bytes + 1.
		assertTrue(Device.dataPro(reply(2, 1, 3, 0x89, 0, 3, 0x12, 9, 3, 1, 2, 5, 0x13, 1, 2), 42, 1));
		assertEquals(2, DeviceObj.state);
		assertEquals(7, DeviceObj.voc);
		assertEquals(8, DeviceObj.co2);

		byte[] bad = reply();
		// Byte 22 claims 20 bytes while 27 arrived, so the frame is refused.
		bad[22] = 20;
		assertFalse(Device.dataPro(bad, 27, 1));
	}

	/**
	 * The relay link: a 230-byte status frame (length byte over 127) that comes in two reads is
	 * joined and lands in DeviceObj; when the relay closes the link, Tcp reports it closed.
	 */
	@Test
	public void relayLinkJoinsALongFrameAndSeesTheClose() throws Exception {
		// 203 record bytes + 27 = 230. After the three 3-byte records, two 97-byte records at 9
		// and 106 fill the rest exactly.
		int[] payload = new int[203];
		int[] head = { 3, 0x89, 0, 3, 1, 2, 3, 0x0B, 25, 97 };
		System.arraycopy(head, 0, payload, 0, head.length);
		payload[106] = 97;
		byte[] f = reply(payload);
		// 0x04 is the relay's status answer.
		f[2] = 0x04;
		assertEquals(230, f.length);
		Device.DeviceSn = SN;
		DeviceObj.state = 1;
		Tcp tcp = Tcp.getTcp();
		// A main-looper handler, so the idling in until() delivers what the link thread posts.
		tcp.tHandler = new Handler(Looper.getMainLooper());
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			tcp.startConnectWanServer("127.0.0.1", server.getLocalPort());
			try (Socket relay = server.accept()) {
				OutputStream out = relay.getOutputStream();
				// Split at 200 with a pause, so the frame arrives in two reads that must be
				// joined.
				out.write(f, 0, 200);
				out.flush();
				Thread.sleep(300);
				out.write(f, 200, 30);
				assertTrue(ControlScreenRun.until(() -> DeviceObj.state == 2 && DeviceObj.temperature == 25));
				assertTrue(tcp.tcpIsConnected());
			}
			// The relay socket is closed on leaving the inner try.
			assertTrue(ControlScreenRun.until(() -> !tcp.tcpIsConnected()));
		} finally {
			tcp.stopTcp();
		}
	}
}
