package de.renvora.driver;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Builds the command datagram for the RenvoRa system in a fixed byte array. Integer fields are
 * written most significant byte first: command at 0, packet index at 4, password at 8, four values
 * at 20, link at 36, timeout at 40.
 */
class RenvoRaCommand {

	private final byte[] Data; // list of bytes to be sent to the
	// RenvoRa system via Datagram
	private int Version = 0; // version number of the RenvoRa system
	private final int Port; // UDP port number

	// constructor
	public RenvoRaCommand(int Version, int DLLVersion, int Port) {
		this.Version = Version;
		this.Port = Port;

		// Versions 252 to 259 and 264 upward get a 56-byte datagram whose last four bytes carry
		// the DLL version. getDatagram repeats this test to choose the length.
		if (Version >= 252 && Version <= 259 || Version >= 264) {
			Data = new byte[56]; // datagram is 56 bytes long
		} else
			Data = new byte[52]; // datagram is 52 bytes long

		// initialize
		setTimeout(1000);
		setPwd("");
		if (Data.length == 56) // transmit the version of the Windows-DLL
		{
			for (int n = 0; n < 4; n++)
				Data[n + 52] = (byte) (DLLVersion << ((3 - n) * 8) >>> 24);
		}
		Data[44] = 32; // place a 'blank' after the password
	}

	public int getCommand() {
		return RenvoRaDirectDevice.extractInt(Data, 0);
	}

	public void setCommand(int Command) {
		for (int n = 0; n < 4; n++) {
			Data[n] = (byte) (Command << ((3 - n) * 8) >>> 24);
		}
	}

	public void setPacketIndex(int Index) {
		for (int n = 0; n < 4; n++) {
			Data[n + 4] = (byte) (Index << ((3 - n) * 8) >>> 24);
		}
	}

	public final void setPwd(String Pwd) {
		int n = 0;
		// At most 9 characters are copied, each cut to its low byte. The terminating zero
		// therefore lands no later than offset 17.
		for (n = 0; n < 9 && n < Pwd.length(); n++) {
			Data[n + 8] = (byte) Pwd.charAt(n);
		}
		Data[n + 8] = 0; // ending NULL
	}

	public void setValues(int[] Values) {
		for (int i = 0; i < 4; i++) {
			for (int n = 0; n < 4; n++) {
				Data[n + 20 + i * 4] = (byte) (Values[i] << ((3 - n) * 8) >>> 24);
			}
		}
	}

	public void setLink(int Link) {
		for (int n = 0; n < 4; n++) {
			Data[n + 36] = (byte) (Link << ((3 - n) * 8) >>> 24);
		}
	}

	public final void setTimeout(int Timeout) {
		for (int n = 0; n < 4; n++) {
			Data[n + 40] = (byte) (Timeout << ((3 - n) * 8) >>> 24);
		}
	}

	public DatagramPacket getDatagram(InetAddress addr) {
		return new DatagramPacket(Data, (Version >= 252 && Version <= 259 || Version >= 264 ? 56 : 52), addr, Port);
	}
}
