// Stand-in for the RenvoRa device, no part of the driver: the RenvoRa-X forms of the UDP data commands.
package de.renvora.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The forms that only RenvoRa-X firmware (version 400..499) answers: command 7, the block download
 * of a read of more than 175 values, with the driver's confirmation after every block, and command
 * 0 with sub-code 44, the length of a string kept as bytes from element 0 up to the first 0.
 */
class UdpDataX {
	private final UdpServer udp;

	UdpDataX(UdpServer udp) {
		this.udp = udp;
	}

	/** command 7, or command 0 with sub-code 44: R0 = the string's length */
	void handle(UdpServer.Request r) throws IOException {
		if (r.command == 7) {
			download(r);
			return;
		}
		DataArray a = udp.state.array(r.v[1]);
		if (a == null || a.fifo) {
			udp.answer(r, UdpData.OUT_OF_RANGE);
			return;
		}
		udp.answer(r, 0, a.stringLength());
	}

	/** values of an array in one packet of 1400 bytes: 175 of 8 bytes, else 350 */
	static int perPacket(DataArray a) {
		return a.width() == 8 ? 175 : 350;
	}

	/**
	 * Command 7: V1 = number | block size << 16, V2 first index, V3 count. After the 32-byte answer
	 * the values go out in blocks b = 1, 2, ... of up to block-size packets of 1408 bytes (@0 b, @4
	 * packet, @8 values in the array's own format). The driver confirms each block: @4 = b with @0 =
	 * 0 (all arrived) or -20 and @8 = the first missing packet; any other @4 asks for the block again.
	 */
	void download(UdpServer.Request r) throws IOException {
		DataArray a = udp.state.array(r.v[1] & 0xFFFF);
		int first = r.v[2], count = r.v[3], blockSize = r.v[1] >>> 16;
		if (a == null || a.fifo || !a.inRange(first, count) || blockSize < 1) {
			udp.answer(r, UdpData.OUT_OF_RANGE);
			return;
		}
		udp.answer(r, 0);
		SocketAddress client = r.client();
		int vpp = perPacket(a), base = 0, block = 1;
		while (base < count) {
			int packets = Math.min(blockSize, (count - base + vpp - 1) / vpp);
			for (int p = 0; p < packets; p++) {
				int from = base + p * vpp, n = Math.min(vpp, count - from);
				ByteBuffer b = ByteBuffer.allocate(UdpServer.UPLOAD_PACKET).order(ByteOrder.LITTLE_ENDIAN).putInt(block).putInt(p);
				b.put(a.getRaw(first + from, n));
				udp.send(client, b.array());
			}
			DatagramPacket c;
			do {
				if ((c = udp.next(client, 10000)) == null) {
					return; // the driver gave up
				}
				if (c.getLength() == 52 || c.getLength() == 56) {
					udp.handle(new UdpServer.Request(c)); // the driver gave up and sent a new command
					return;
				}
			} while (c.getLength() != 32);
			ByteBuffer cb = ByteBuffer.wrap(c.getData(), 0, 32).order(ByteOrder.LITTLE_ENDIAN);
			if (cb.getInt(4) != block) {
				continue; // not this block's confirmation: send the block again
			}
			base += (cb.getInt(0) == 0 ? packets : Math.min(packets, Math.max(0, cb.getInt(8)))) * vpp;
			block++;
		}
	}
}
