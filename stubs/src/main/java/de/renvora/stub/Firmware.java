// Stand-in for the RenvoRa device, no part of the driver: the firmware kinds it can answer as.
package de.renvora.stub;

/** The firmware kind the stand-in reports to the driver's version query (command 1000). */
public enum Firmware {
	/** UDP only: version 300, supports word with the UDP bit */
	UDP(300, 2),
	/** TCP-capable: version 310, supports word with the TCP and UDP bits */
	TCP(310, 3),
	/** RenvoRa-X: version 450, UDP with native double, int64 and byte arrays */
	X(450, 2);

	public final int version;
	public final int supports;

	Firmware(int version, int supports) {
		this.version = version;
		this.supports = supports;
	}
}
