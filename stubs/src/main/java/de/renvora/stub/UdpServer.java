// Stand-in for the RenvoRa device, no part of the driver: the device's UDP side.
package de.renvora.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Answers the driver's UDP datagrams from the device state, one reply per request. One thread
 * serves all clients; while a transfer with one client runs, datagrams of other clients wait in a
 * queue.
 */
public class UdpServer {
	/** payload bytes of one upload packet, and the length of the packet with its 8-byte head */
	static final int BYTES_PER_PACKET = 1400, UPLOAD_PACKET = 1408;

	final DatagramSocket socket;
	final DeviceState state;
	private final ArrayDeque<DatagramPacket> waiting = new ArrayDeque<>();
	private final UdpData data = new UdpData(this);
	private final Thread thread;

	public UdpServer(InetAddress address, int port, DeviceState state) throws IOException {
		this.state = state;
		socket = new DatagramSocket(new InetSocketAddress(address, port));
		thread = new Thread(this::serve, "stand-in UDP " + port);
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = waiting.isEmpty() ? receive(0) : waiting.poll();
				handle(new Request(p));
			} catch (SocketException e) {
				return; // closed
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** the next datagram from anyone; timeout 0 waits for ever */
	private DatagramPacket receive(int timeout) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		socket.setSoTimeout(timeout);
		socket.receive(p);
		return p;
	}

	/**
	 * the next datagram from the client during a transfer, or null after timeout ms; datagrams of
	 * other clients are kept for later
	 */
	DatagramPacket next(SocketAddress client, int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			try {
				DatagramPacket p = receive((int) left);
				if (p.getSocketAddress().equals(client)) {
					return p;
				}
				waiting.add(p);
			} catch (SocketTimeoutException e) {
				return null;
			}
		}
	}

	/** a command datagram (52 or 56 bytes, little-endian) */
	static class Request {
		final DatagramPacket packet;
		final ByteBuffer b;
		final int command, index;
		final int[] v = new int[4];
		final String password;

		Request(DatagramPacket p) {
			packet = p;
			b = ByteBuffer.wrap(Arrays.copyOf(p.getData(), Math.max(p.getLength(), 56))).order(ByteOrder.LITTLE_ENDIAN);
			command = b.getInt(0);
			index = b.getInt(4);
			for (int i = 0; i < 4; i++) {
				v[i] = b.getInt(20 + 4 * i);
			}
			int n = 0;
			while (n < 10 && b.get(8 + n) != 0) {
				n++;
			}
			password = new String(b.array(), 8, n, java.nio.charset.StandardCharsets.ISO_8859_1);
		}

		int length() {
			return packet.getLength();
		}

		SocketAddress client() {
			return packet.getSocketAddress();
		}
	}

	/** sends bytes to the client */
	void send(SocketAddress client, byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, client));
	}

	/** sends the standard 32-byte answer: status, the request's index, R0..R3 */
	void answer(Request r, int status, int... results) throws IOException {
		ByteBuffer a = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		a.putInt(0, status).putInt(4, r.index);
		for (int i = 0; i < results.length; i++) {
			a.putInt(8 + 4 * i, results[i]);
		}
		send(r.client(), a.array());
	}

	/** the 32-byte packet of the upload protocol: @0 status, @4 block or index, @8 value */
	void confirm(SocketAddress client, int status, int at4, int at8) throws IOException {
		send(client, ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(status).putInt(at4).putInt(at8).array());
	}

	/**
	 * Receives an upload of length bytes from the client (blocks of up to blockSize packets of
	 * 1408 bytes, each block confirmed with status 0 and its number). Returns the bytes, or null
	 * when the client stopped sending. The caller sends the final result packet.
	 */
	byte[] receiveUpload(SocketAddress client, int length, int blockSize) throws IOException {
		if (blockSize < 1 || length < 0) {
			return null;
		}
		byte[] data = new byte[length];
		int base = 0, block = 1;
		while (base < length) {
			int packets = Math.min(blockSize, (length - base + BYTES_PER_PACKET - 1) / BYTES_PER_PACKET);
			boolean[] got = new boolean[packets];
			int have = 0;
			while (have < packets) {
				DatagramPacket p = next(client, 10000);
				if (p == null) {
					return null;
				}
				ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				int pb = b.getInt(0), pp = b.getInt(4);
				if (p.getLength() != UPLOAD_PACKET || pb != block || pp < 0 || pp >= packets) {
					continue; // a stray or repeated packet
				}
				int off = base + pp * BYTES_PER_PACKET;
				System.arraycopy(p.getData(), 8, data, off, Math.min(BYTES_PER_PACKET, length - off));
				if (!got[pp]) {
					got[pp] = true;
					have++;
				}
			}
			confirm(client, 0, block, 0);
			base += packets * BYTES_PER_PACKET;
			block++;
		}
		return data;
	}

	/** handles one command datagram */
	void handle(Request r) throws IOException {
		if (r.length() != 52 && r.length() != 56) {
			return; // a late packet of a finished transfer
		}
		if (r.command == 1000) { // version query: R0 version, R2 supports word
			answer(r, 0, state.firmware.version, 0, state.firmware.supports, 0);
			return;
		}
		String pw = state.password; // the driver sends at most 9 characters of it
		if (!pw.substring(0, Math.min(9, pw.length())).equals(r.password)) {
			answer(r, -5);
			return;
		}
		if (data.handles(r)) {
			data.handle(r);
			return;
		}
		switch (r.command) {
		case 0: system(r); break;
		case 13: parameterBlock(r); break;
		case 20: { // workload w as idle count R0 of full scale R1, R2 = 0: the driver computes w from both
			int w = state.workload();
			answer(r, 0, 1000 * (100 - w) - 1, state.processor == 11 ? 900000 : 400000, 0);
			break;
		}
		case 255: { // @8 processor ID, @12 processor code, @16 card type, @20 Test_Version: 0 when the booted image fits
			// the driver sends the digit before ".btl", and 9 for a RenvoRa-X image renvora121.btl (T12)
			boolean fits = state.booted() && state.bootDigit() == (state.processor == 12 ? 9 : state.processor % 10);
			answer(r, 0, fits ? 118 : 0, state.processor == 9 ? 1000 : 1000 + state.processor, 0, fits ? 0 : 3);
			break;
		}
		case 4: case 50: upload(r); break;
		default: answer(r, -1);
		}
	}

	/** command 0: V0 is the sub-code, V1 the address or number */
	private void system(Request r) throws IOException {
		int a = r.v[1];
		switch (r.v[0]) {
		case 1: {
			long x = state.read(a);
			answer(r, 0, (int) x, (int) (x >>> 32));
			return;
		}
		case 6: state.write(a, r.v[2], r.v[3]); break;
		case 2: case 3: case 14:
			if (a < 1 || a > 15) {
				answer(r, -1);
				return;
			}
			if (r.v[0] == 2) {
				state.startProcess(a);
			} else if (r.v[0] == 3) {
				state.stopProcess(a);
			} else {
				state.clearProcess(a);
			}
			break;
		case 5: answer(r, 0, state.freeMemory() / 4); return;
		case 12: // the driver counts memory type 1 of T9 and T10 in 6-byte words, all else in 4-byte words
			answer(r, 0, state.freeMemory() / (a == 1 && (state.processor == 9 || state.processor == 10) ? 6 : 4));
			return;
		default: answer(r, -1); return;
		}
		answer(r, 0);
	}

	/** command 13: n words from V0 on (1.. Par, 101.. FPar float, 201.. FPar double as two words each) */
	private void parameterBlock(Request r) throws IOException {
		int start = r.v[0], n = r.v[1];
		if (n < 1 || n > 250) {
			answer(r, -1);
			return;
		}
		send(r.client(), ByteBuffer.allocate(8 + 4 * n).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(r.index)
				.put(state.parameterBlock(start, n)).array());
	}

	/** command 4 (load process) and 50 (boot): V1 block size << 16, V2 boot digit, V3 bytes; then the upload and its result */
	private void upload(Request r) throws IOException {
		answer(r, 0);
		byte[] image = receiveUpload(r.client(), r.v[3], r.v[1] >>> 16);
		if (image == null) {
			return;
		}
		int result = 0;
		if (r.command == 50) {
			state.boot(image, r.v[2]);
		} else if (state.freeMemory() < image.length) {
			result = -100; // not enough memory: the driver reports 150
		} else {
			state.loadProcess(image);
		}
		confirm(r.client(), result, r.index, 0);
	}
}
