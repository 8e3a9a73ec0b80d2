// Stand-in for the RenvoRa device, no part of the driver: the TCP side of TCP-capable firmware.
package de.renvora.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Serves the driver's TCP connection from the device state (to be written). */
public class TcpServer {
	private final ServerSocket server;
	private final DeviceState state;

	public TcpServer(InetAddress address, int port, DeviceState state) throws IOException {
		this.state = state;
		server = new ServerSocket(port, 50, address);
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
