/*
 * Checks how RenvoRaCommand lays its fields into a datagram. Every int sits at a fixed byte
 * position, least significant byte first. The password is a NUL-terminated run of at most nine
 * bytes. The packet length depends on the first constructor argument; the second comes back as the
 * DLL version at byte 52 and the third as the datagram's port.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

class RenvoRaCommandTest {

	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	/**
	 * Views only the first getLength bytes of the packet, little-endian, so getInt(k) reads the
	 * int at byte k.
	 */
	private static ByteBuffer le(DatagramPacket p) {
		return ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	void fieldsSitAtTheirOffsetsLeastSignificantByteFirst() {
		RenvoRaCommand c = new RenvoRaCommand(300, 3000447, 6543);
		c.setCommand(0x0A0B0C0D);
		c.setPacketIndex(0x11223344);
		c.setValues(new int[] { 1, -2, 0x01020304, Integer.MIN_VALUE });
		c.setLink(1000);
		DatagramPacket p = c.getDatagram(LO);
		byte[] d = p.getData();
		// Version 300 lies in the range from 264 up, hence 56 bytes.
		assertEquals(56, p.getLength());
		assertEquals(6543, p.getPort());
		assertArrayEquals(new byte[] { 0x0D, 0x0C, 0x0B, 0x0A }, java.util.Arrays.copyOf(d, 4));
		assertEquals(0x0A0B0C0D, c.getCommand());
		ByteBuffer b = le(p);
		assertEquals(0x11223344, b.getInt(4));
		// Byte 8 is where the password area starts.
		assertEquals(0, d[8]); // empty password: NUL at once
		assertEquals(1, b.getInt(20));
		assertEquals(-2, b.getInt(24));
		assertEquals(0x01020304, b.getInt(28));
		assertEquals(Integer.MIN_VALUE, b.getInt(32));
		assertEquals(1000, b.getInt(36));
		assertEquals(1000, b.getInt(40)); // default timeout
		assertEquals(32, d[44]);
		assertEquals(3000447, b.getInt(52)); // DLL version
		// A later setTimeout shows up in the next datagram built.
		c.setTimeout(250);
		assertEquals(250, le(c.getDatagram(LO)).getInt(40));
	}

	@Test
	void passwordKeepsNineLowBytesAndEndsWithNul() {
		RenvoRaCommand c = new RenvoRaCommand(300, 0, 1);
		c.setPwd("abcdefghijkl");
		byte[] d = c.getDatagram(LO).getData();
		// Of twelve characters only the first nine are kept, and byte 17 holds the terminating
		// NUL.
		assertEquals("abcdefghi", new String(d, 8, 9, java.nio.charset.StandardCharsets.US_ASCII));
		assertEquals(0, d[17]);
		// U+0141 keeps only its low byte 0x41; d is still the array of the earlier datagram, so
		// this check relies on setPwd writing into that same buffer.
		c.setPwd("x\u0141");
		assertArrayEquals(new byte[] { 'x', 0x41, 0 }, java.util.Arrays.copyOfRange(d, 8, 11));
	}

	@Test
	void lengthIs56OnlyFor252To259And264Up() {
		// Pairs of version and expected length: 56 bytes from 252 to 259 and from 264 up, 52
		// otherwise, and the backing array is as long as the packet.
		int[][] cases = { { 251, 52 }, { 252, 56 }, { 259, 56 }, { 260, 52 }, { 263, 52 }, { 264, 56 } };
		for (int[] k : cases) {
			DatagramPacket p = new RenvoRaCommand(k[0], 7, 1).getDatagram(LO);
			assertEquals(k[1], p.getLength(), "version " + k[0]);
			assertEquals(k[1], p.getData().length, "version " + k[0]);
		}
	}
}
