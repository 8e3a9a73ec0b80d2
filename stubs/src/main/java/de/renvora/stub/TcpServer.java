// Stand-in for the RenvoRa device, no part of the driver: the TCP side of TCP-capable firmware.
package de.renvora.stub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the driver's TCP connections from the device state, one thread per connection. A request
 * is a 16-byte header (magic, count, length, command), then length bytes; the reply is the header
 * with the status in place of the command and the reply payload, in one write: exactly the bytes
 * the driver reads, and for boot and load a debug text that the driver drops.
 * Header and parameter words are big-endian; values of arrays and parameter blocks travel
 * little-endian at their native width. A connection must log in with command 300 first.
 */
public class TcpServer {
	static final int REQUEST = 0x42AD4214, RESPONSE = 0x42AD4253;

	private final ServerSocket server;
	private final DeviceState state;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	/** a device status other than 0 (negative device codes: -5 password, -31 range, -32 fifo empty) */
	static class Status extends Exception {
		final int code;

		Status(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	public TcpServer(InetAddress address, int port, DeviceState state) throws IOException {
		this.state = state;
		server = new ServerSocket(port, 50, address);
		Thread t = new Thread(this::accept, "stand-in TCP " + port);
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		try {
			server.close();
			for (Socket s : clients) {
				s.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in TCP client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return; // closed
			}
		}
	}

	private void serve(Socket s) {
		boolean loggedIn = false;
		try (s) {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				int magic = in.readInt(), count = in.readInt(), length = in.readInt(), command = in.readInt();
				if (magic != REQUEST || length < 0) {
					return;
				}
				byte[] p = new byte[length];
				in.readFully(p);
				ByteBuffer q = ByteBuffer.wrap(p);
				int status = 0;
				byte[] reply;
				try {
					if (!loggedIn && command != 300) {
						throw new Status(-5);
					}
					reply = handle(command, q);
					loggedIn = true;
				} catch (Status e) {
					status = e.code;
					reply = new byte[errorLength(command, q)];
				} catch (RuntimeException e) { // a request too short for its command
					status = -1;
					reply = new byte[0];
				}
				out.write(ByteBuffer.allocate(16 + reply.length).putInt(RESPONSE).putInt(count)
						.putInt(reply.length).putInt(status).put(reply).array());
				if (!loggedIn) {
					return; // a rejected login ends the connection
				}
			}
		} catch (IOException e) {
			// the driver closed the connection
		} finally {
			clients.remove(s);
		}
	}

	/** the payload the driver reads along with a status other than 0 */
	private static int errorLength(int command, ByteBuffer q) {
		switch (command) {
		case 0: case 20: case 45: case 255: case 300: return 16;
		case 100: return 4;
		case 7: case 24: return 12;
		case 13: return q.limit() >= 8 ? 4 * Math.max(0, q.getInt(4)) : 0;
		default: return 0;
		}
	}

	/** the reply payload of one command */
	private byte[] handle(int command, ByteBuffer q) throws Status {
		switch (command) {
		case 300: return connect(q);
		case 0: return words(command0(q.getInt(0), q.getInt(4), q.getInt(8), q.getInt(12)));
		case 255: return words(118, 0, 0, 0); // the processor id Test_Version expects
		case 20: return words(state.workload(), 0, 1, 0); // workload already in percent (flag 1)
		case 100: return words(array(q.getInt(0)).type);
		case 45: return info(q.getInt(0));
		case 13: return state.parameterBlock(q.getInt(0), q.getInt(4));
		case 7: case 24: return read(command == 24, q.getInt(0), q.getInt(4), q.getInt(8));
		case 8: case 25: return write(command == 25, q);
		case 50: state.boot(rest(q, 0), state.processor); return text("booted T" + state.processor + ", " + q.limit() + " bytes");
		case 4: state.loadProcess(rest(q, 0)); return text("process loaded, " + q.limit() + " bytes");
		default: throw new Status(-1);
		}
	}

	/** command 300: dll version, password (NUL-terminated from byte 4), timeout, chunk size */
	private byte[] connect(ByteBuffer q) throws Status {
		int n = 0;
		while (4 + n < Math.min(16, q.limit()) && q.get(4 + n) != 0) {
			n++;
		}
		if (!state.passwordOk(new String(q.array(), 4, n, StandardCharsets.ISO_8859_1))) {
			throw new Status(-5);
		}
		// processor code T9..T12 -> 0..3, unused word, firmware version, beta version
		return words(state.processor - 9, 0, state.firmware.version, 0);
	}

	/** command 0: the sub-command and its three words; the answer is four words */
	private int[] command0(int sub, int a, int b, int c) throws Status {
		switch (sub) {
		case 1: {
			long x = state.read(a);
			return new int[] {(int) x, (int) (x >>> 32), 0, 0};
		}
		case 6: state.write(a, b, c); break;
		case 2: state.startProcess(a); break;
		case 3: state.stopProcess(a); break;
		case 14: state.clearProcess(a); break;
		case 11: return new int[] {array(a).size + 1, 0, 0, 0}; // the driver reports this less one
		case 12: return new int[] {state.freeMemory(), 0, 0, 0};
		case 21: array(a).clear(); break;
		case 22: return new int[] {array(a).free(), 0, 0, 0};
		case 23: return new int[] {array(a).used(), 0, 0, 0};
		case 44: return new int[] {array(a).stringLength(), 0, 0, 0};
		default: throw new Status(-1);
		}
		return new int[4];
	}

	/** command 45: type, size, fifo flag, values held; all 0 for an undeclared number */
	private byte[] info(int number) {
		DataArray a = state.array(number);
		return a == null ? words(0, 0, 0, 0) : words(a.type, a.size, a.fifo ? 1 : 0, a.used());
	}

	/** commands 7 and 24: type and two unused words, the values, a trailer word 0 */
	private byte[] read(boolean fromFifo, int number, int start, int count) throws Status {
		DataArray a = array(number);
		byte[] v;
		if (fromFifo) {
			synchronized (a) {
				v = a.fifo ? a.peek(count) : null;
				if (v == null) {
					throw new Status(a.fifo ? -32 : -31);
				}
				a.drop(count);
			}
		} else {
			if (!a.inRange(start, count)) {
				throw new Status(-31);
			}
			v = a.getRaw(start, count);
		}
		return ByteBuffer.allocate(16 + v.length).putInt(a.type).putInt(0).putInt(0).put(v).putInt(0).array();
	}

	/** commands 8 and 25: number, start, count, type, then the values; no payload in the reply */
	private byte[] write(boolean toFifo, ByteBuffer q) throws Status {
		DataArray a = array(q.getInt(0));
		int start = q.getInt(4), count = q.getInt(8);
		byte[] v = rest(q, 16);
		if (count < 0 || v.length < count * a.width()) {
			throw new Status(-1);
		}
		if (toFifo) {
			if (!a.fifo || !a.push(v, 0, count)) {
				throw new Status(101);
			}
		} else {
			if (!a.inRange(start, count)) {
				throw new Status(-31);
			}
			a.setRaw(start, v, 0, count * a.width());
		}
		return new byte[0];
	}

	private DataArray array(int number) throws Status {
		DataArray a = state.array(number);
		if (a == null) {
			throw new Status(-31);
		}
		return a;
	}

	private static byte[] rest(ByteBuffer q, int from) {
		byte[] b = new byte[q.limit() - from];
		System.arraycopy(q.array(), from, b, 0, b.length);
		return b;
	}

	/** the debug text that the device sends with its answer to boot and load */
	private static byte[] text(String t) {
		return t.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] words(int... w) {
		ByteBuffer b = ByteBuffer.allocate(4 * w.length);
		for (int x : w) {
			b.putInt(x);
		}
		return b.array();
	}
}
