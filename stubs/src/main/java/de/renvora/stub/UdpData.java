// Stand-in for the RenvoRa device, no part of the driver: the UDP commands of Data arrays, strings and Fifos.
package de.renvora.stub;

import java.io.IOException;

/** Serves the data commands of the UDP side from the stored arrays (to be written). */
class UdpData {
	private final UdpServer udp;

	UdpData(UdpServer udp) {
		this.udp = udp;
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
		udp.answer(r, -1);
	}
}
