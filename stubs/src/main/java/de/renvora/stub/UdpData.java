// Stand-in for the RenvoRa device, no part of the driver: the UDP commands of Data arrays, strings and Fifos.
package de.renvora.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Serves the data commands of the UDP side from the stored arrays (shared/protocol-udp.md §4-§7):
 * type (100), length and Fifo counts (0 with 11, 21, 22, 23), short reads (207), long reads (107
 * with the window requests), set data (8 with the block upload, 108), Fifo read (24/124) and Fifo
 * write (25/125). Values leave in the type {@link #wireType} names, converted by {@link #encode};
 * values that arrive are brought to the array's type by {@link #toNative}.
 */
class UdpData {
	/** statuses the driver turns into its errors 100 (outside an array) and 101/102 (Fifo room or values) */
	static final int OUT_OF_RANGE = -31, FIFO_SHORT = -32;
	/** payload bytes of a 207 or Fifo packet; values per 107 packet; ms a transfer waits for the client */
	private static final int PAYLOAD = 1400, SH_VALUES = 336, WAIT = 5000;
	private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

	private final UdpServer udp;
	/** the forms only RenvoRa-X firmware answers: command 7 and command 0 with sub-code 44 */
	private final UdpDataX x;
	/** index of the last command 8 and whether all its bytes were stored (asked by 108) */
	private int setIndex;
	private boolean setStored;
	/** the last Fifo read, sent again for a 124 without removing the values twice */
	private int fifoReadIndex;
	private byte[] fifoRead;
	/** index of the last Fifo write whose values were appended; a 125 for it does not append again */
	private int fifoWriteIndex;

	UdpData(UdpServer udp) {
		this.udp = udp;
		x = new UdpDataX(udp);
	}

	/** whether the command is one of the data commands */
	boolean handles(UdpServer.Request r) {
		switch (r.command) {
		case 7: case 8: case 24: case 25: case 100: case 107: case 108: case 124: case 125: case 207:
			return true;
		case 0:
			return r.v[0] == 11 || r.v[0] == 21 || r.v[0] == 22 || r.v[0] == 23 || r.v[0] == 44;
		default:
			return false;
		}
	}

	void handle(UdpServer.Request r) throws IOException {
		if (udp.state.firmware == Firmware.X && (r.command == 7 || r.command == 0 && r.v[0] == 44)) {
			x.handle(r);
			return;
		}
		switch (r.command) {
		case 0: facts(r); break;
		case 100: DataArray a = udp.state.array(r.v[1]); udp.answer(r, 0, a == null ? 0 : a.type); break;
		case 207: readShort(r); break;
		case 107: readLong(r); break;
		case 8: setData(r); break;
		case 108: udp.answer(r, 0, r.v[0] == setIndex && setStored ? 1 : 0); break;
		case 24: case 124: readFifo(r); break;
		case 25: case 125: writeFifo(r); break;
		default: udp.answer(r, -1); // 7 and 0/44 are RenvoRa-X forms
		}
	}

	// ---- value formats ----

	/** the type in which an array's values are read: firmware N sends only int32 (3) and float32 (5), RenvoRa-X the array's own */
	int wireType(DataArray a) {
		return udp.state.firmware == Firmware.X ? a.type : a.isFloating() ? 5 : 3;
	}

	/** bytes per value of a wire type; type 2 of the set commands means 4-byte words */
	static int wireWidth(int type) {
		return type == 2 ? 4 : DataArray.width(type);
	}

	/** elements first..first+n-1 as values of a wire type, little-endian; elements outside 0..size give 0 */
	static byte[] encode(DataArray a, int first, int n, int type) {
		ByteBuffer b = ByteBuffer.allocate(n * wireWidth(type)).order(LE);
		for (int i = first; i < first + n; i++) {
			boolean in = i >= 0 && i <= a.size;
			switch (type) {
			case 5: b.putFloat(in ? (float) a.getDouble(i) : 0); break;
			case 6: b.putDouble(in ? a.getDouble(i) : 0); break;
			case 7: b.putLong(in ? a.getLong(i) : 0); break;
			case 1: case 8: b.put((byte) (in ? a.getLong(i) : 0)); break;
			default: b.putInt(in ? (int) a.getLong(i) : 0);
			}
		}
		return b.array();
	}

	/**
	 * n values of a wire type in the native format of an array type. Values as wide as the array's
	 * own are taken as they are (the driver sends 4-byte words already in the array's format, see
	 * §5); others are converted.
	 */
	static byte[] toNative(int arrayType, byte[] payload, int n, int type) {
		if (wireWidth(type) == DataArray.width(arrayType)) {
			return payload;
		}
		DataArray t = new DataArray(0, arrayType, n, false);
		ByteBuffer b = ByteBuffer.wrap(payload).order(LE);
		for (int i = 0; i < n; i++) {
			switch (type) {
			case 5: t.setDouble(i, b.getFloat(4 * i)); break;
			case 6: t.setDouble(i, b.getDouble(8 * i)); break;
			case 1: case 8: t.setLong(i, b.get(i)); break;
			default: t.setLong(i, b.getInt(4 * i));
			}
		}
		return t.getRaw(0, n);
	}

	// ---- commands ----

	/** command 0: Data_Length, Fifo_Clear, Fifo_Empty (free slots), Fifo_Full (used slots) */
	private void facts(UdpServer.Request r) throws IOException {
		DataArray a = udp.state.array(r.v[1]);
		if (r.v[0] == 11) {
			udp.answer(r, 0, a == null ? 0 : a.size + 1); // elements 0..size; the API subtracts 1
		} else if (a == null || !a.fifo) {
			udp.answer(r, OUT_OF_RANGE);
		} else if (r.v[0] == 21) {
			a.clear();
			udp.answer(r, 0);
		} else if (r.v[0] == 22 || r.v[0] == 23) {
			udp.answer(r, 0, r.v[0] == 22 ? a.free() : a.used());
		} else {
			udp.answer(r, -1);
		}
	}

	/** 207: V1 = array | count<<16, V2 = first, V3 = count; packets of 350 values with their number and type behind */
	private void readShort(UdpServer.Request r) throws IOException {
		DataArray a = udp.state.array(r.v[1] & 0xFFFF);
		if (a == null || !a.inRange(r.v[2], r.v[3])) {
			udp.answer(r, OUT_OF_RANGE);
			return;
		}
		int type = wireType(a);
		byte[] values = encode(a, r.v[2], r.v[3], type);
		for (int p = 0; p * PAYLOAD < values.length; p++) {
			ByteBuffer b = ByteBuffer.allocate(PAYLOAD + 16).order(LE).putInt(0).putInt(r.index);
			b.put(values, p * PAYLOAD, Math.min(PAYLOAD, values.length - p * PAYLOAD));
			udp.send(r.client(), b.putInt(PAYLOAD + 8, p).putInt(PAYLOAD + 12, type).array());
		}
	}

	/**
	 * 107: V0..V2 big-endian (array<<16 | window, first, count). The answer names the type and,
	 * on a T11, that the read covers whole groups of 4 elements counted from 1. Then packets
	 * 1..window go out, and later ones as the client's 64-byte requests ask for them.
	 */
	private void readLong(UdpServer.Request r) throws IOException {
		int v0 = Integer.reverseBytes(r.v[0]), first = Integer.reverseBytes(r.v[1]), n = Integer.reverseBytes(r.v[2]);
		DataArray a = udp.state.array(v0 >>> 16);
		if (a == null || !a.inRange(first, n)) {
			udp.answer(r, OUT_OF_RANGE);
			return;
		}
		boolean t11 = udp.state.processor == 11;
		int start = t11 ? first - ((first - 1) & 3) : first;
		int count = t11 ? 4 * ((first - start + n + 3) / 4) : n;
		int type = wireType(a);
		byte[] values = encode(a, start, count, type);
		int packets = (count + SH_VALUES - 1) / SH_VALUES;
		udp.answer(r, 0, type, Integer.reverseBytes(t11 ? 2 : 0));
		for (int m = 1; m <= Math.min(v0 & 0xFFFF, packets); m++) {
			sendLong(r, values, m);
		}
		for (DatagramPacket p; (p = next(r)) != null;) {
			ByteBuffer q = ByteBuffer.wrap(p.getData(), 0, p.getLength()); // big-endian
			if (p.getLength() != 64 || q.getInt(0) != r.index) {
				continue;
			}
			if (q.getInt(12) == 2) {
				return; // the end
			}
			for (int m = q.getInt(16); m <= (q.getInt(12) == 1 ? q.getInt(20) : q.getInt(16)); m++) {
				if (m >= 1 && m <= packets) {
					sendLong(r, values, m);
				}
			}
		}
	}

	/** packet m of a 107 read: big-endian index and number, 4 bytes unused, 336 values */
	private void sendLong(UdpServer.Request r, byte[] values, int m) throws IOException {
		byte[] b = new byte[12 + 4 * SH_VALUES];
		ByteBuffer.wrap(b).putInt(r.index).putInt(m);
		int off = (m - 1) * 4 * SH_VALUES;
		System.arraycopy(values, off, b, 12, Math.min(4 * SH_VALUES, values.length - off));
		udp.send(r.client(), b);
	}

	/** 8: V0 = wire type, V1 = array | blocksize<<16, V2 = first, V3 = count; then the upload and the final result */
	private void setData(UdpServer.Request r) throws IOException {
		DataArray a = udp.state.array(r.v[1] & 0xFFFF);
		int n = r.v[3];
		if (a == null || !a.inRange(r.v[2], n)) {
			udp.answer(r, OUT_OF_RANGE);
			return;
		}
		udp.answer(r, 0);
		setIndex = r.index;
		setStored = false;
		byte[] payload = udp.receiveUpload(r.client(), n * wireWidth(r.v[0]), Math.max(1, r.v[1] >>> 16));
		if (payload != null) {
			a.setRaw(r.v[2], toNative(a.type, payload, n, r.v[0]), 0, n * a.width());
			setStored = true;
			udp.confirm(r.client(), 0, r.index, 0);
		}
	}

	/** 24 (and 124 = send the read with index V2 again): V3 values, sent in the Fifo's own format */
	private void readFifo(UdpServer.Request r) throws IOException {
		DataArray f = udp.state.array(r.v[1] & 0xFFFF);
		if (r.command != 124 || r.v[2] != fifoReadIndex || fifoRead == null) {
			byte[] values = f == null || !f.fifo ? null : f.peek(r.v[3]);
			if (values == null) {
				udp.confirm(r.client(), FIFO_SHORT, r.index, 0);
				return;
			}
			f.drop(r.v[3]);
			fifoReadIndex = r.index;
			fifoRead = values;
		}
		for (int p = 0; p * PAYLOAD < fifoRead.length; p++) {
			ByteBuffer b = ByteBuffer.allocate(PAYLOAD + 8).order(LE).putInt(r.index).putInt(p);
			udp.send(r.client(), b.put(fifoRead, p * PAYLOAD, Math.min(PAYLOAD, fifoRead.length - p * PAYLOAD)).array());
		}
	}

	/**
	 * 25 (and 125 = the write with index V2 again): V0 = wire type, V3 = values. Go-ahead, the
	 * data packets, then the confirmation: appended, or no room (-32).
	 */
	private void writeFifo(UdpServer.Request r) throws IOException {
		DataArray f = udp.state.array(r.v[1] & 0xFFFF);
		// N sends type 2 for SetFifo_Long and SetFifo_Float alike; a double Fifo takes float32 (SetFifo_Double)
		int type = r.v[0] == 2 && f != null && f.width() == 8 ? 5 : r.v[0];
		int n = r.v[3];
		byte[] payload = new byte[n * wireWidth(type)];
		int packets = (payload.length + PAYLOAD - 1) / PAYLOAD, have = 0;
		boolean[] got = new boolean[packets];
		udp.confirm(r.client(), 0, r.index, 0);
		while (have < packets) {
			DatagramPacket p = next(r);
			if (p == null) {
				return; // the client sends the write again as 125
			}
			ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(LE);
			int k = b.getInt(4);
			if (p.getLength() == PAYLOAD + 8 && b.getInt(0) == r.index && k >= 0 && k < packets && !got[k]) {
				System.arraycopy(p.getData(), 8, payload, k * PAYLOAD, Math.min(PAYLOAD, payload.length - k * PAYLOAD));
				got[k] = true;
				have++;
			}
		}
		boolean again = r.command == 125 && r.v[2] == fifoWriteIndex;
		boolean ok = again || f != null && f.fifo && f.push(toNative(f.type, payload, n, type), 0, n);
		if (ok && !again) {
			fifoWriteIndex = r.command == 125 ? r.v[2] : r.index;
		}
		udp.confirm(r.client(), ok ? 0 : FIFO_SHORT, r.index, 0);
	}

	/**
	 * the client's next datagram during a transfer; null when it stays silent or sends a new
	 * command, which ends the transfer (the command is then served)
	 */
	private DatagramPacket next(UdpServer.Request r) throws IOException {
		DatagramPacket p = udp.next(r.client(), WAIT);
		if (p != null && (p.getLength() == 52 || p.getLength() == 56)) {
			udp.handle(new UdpServer.Request(p));
			return null;
		}
		return p;
	}
}
