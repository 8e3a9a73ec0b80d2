// Stand-in for the RenvoRa device, no part of the driver: starts the device's UDP and TCP sides on 127.0.0.1.
package de.renvora.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The stand-in device. It listens on 127.0.0.1, UDP and (for TCP firmware) TCP on one port, and
 * answers the driver from its {@link DeviceState}.
 * <pre>
 * java -jar stubs/target/renvora-standin.jar [--port 6543] [--firmware udp|tcp|x]
 *      [--processor T9|T10|T11|T12] [--password text] [--layout file]
 * </pre>
 */
public class StandInDevice implements AutoCloseable {
	public static final int DEFAULT_PORT = 6543;

	public final DeviceState state;
	private final UdpServer udp;
	private final TcpServer tcp;

	/** starts the device; port 0 takes a free port */
	public StandInDevice(int port, DeviceState state) throws IOException {
		this.state = state;
		InetAddress lo = InetAddress.getLoopbackAddress();
		udp = new UdpServer(lo, port, state);
		tcp = state.firmware == Firmware.TCP ? new TcpServer(lo, udp.port(), state) : null;
	}

	/** starts a device with the default layout on a free port */
	public static StandInDevice start(Firmware firmware, int processor, String password) throws IOException {
		return new StandInDevice(0, new DeviceState(firmware, processor, password, DeviceState.defaultLayout()));
	}

	public int port() {
		return udp.port();
	}

	@Override
	public void close() {
		udp.close();
		if (tcp != null) {
			tcp.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		Firmware fw = Firmware.UDP;
		int processor = -1;
		String password = "";
		String layout = DeviceState.defaultLayout();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--port": port = Integer.parseInt(v); break;
			case "--firmware": fw = Firmware.valueOf(v.toUpperCase()); break;
			case "--processor": processor = Integer.parseInt(v.toUpperCase().replace("T", "")); break;
			case "--password": password = v; break;
			case "--layout": layout = new String(Files.readAllBytes(Paths.get(v)), StandardCharsets.UTF_8); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (processor < 0) {
			processor = fw == Firmware.X ? 12 : 11;
		}
		StandInDevice d = new StandInDevice(port, new DeviceState(fw, processor, password, layout));
		System.out.println("RenvoRa stand-in device (" + fw + ", T" + processor + ") on 127.0.0.1:" + d.port());
		try {
			Thread.currentThread().join(); // the servers run on daemon threads: serve until killed
		} catch (InterruptedException e) {
			d.close();
		}
	}
}
