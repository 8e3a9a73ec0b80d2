/*
 * Drives RenvoRaDirectDevice over a socket against a StandInDevice with TCP firmware. Each test
 * builds its own driver object on that device's port and checks return values,
 * RenvoRaCommunicationError codes or the device's DeviceState.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.*;

import de.renvora.stub.DeviceState;
import de.renvora.stub.Firmware;
import de.renvora.stub.StandInDevice;
import java.net.InetAddress;
import org.junit.jupiter.api.Test;

/** This module's RenvoRaDirectDevice, driven directly against the stand-in device. */
class RenvoRaDirectDeviceTest {
	static final InetAddress LO = InetAddress.getLoopbackAddress();

	/** a device object on the stand-in s with the defaults of the short Add_Entry forms */
	static RenvoRaDirectDevice device(StandInDevice s) throws Exception {
		return new RenvoRaDirectDevice(LO, s.port(), "", 3, 1000, 5, 1000, 10000000, 100, 0);
	}

	@Test
	void tcpStringsReadBackAsWritten() throws Exception {
		try (StandInDevice s = StandInDevice.start(Firmware.TCP, 11, "")) {
			RenvoRaDirectDevice d = device(s);
			String longText = "0123456789".repeat(15);
			// The 150-character text and the non-ASCII text go beyond short ASCII; length is
			// compared in Java chars, so "Grüße €" must report 7.
			for (String text : new String[] {"stand-in", longText, "Grüße €"}) {
				d.setString(3, text);
				assertEquals(text.length(), d.getStringLength(3));
				assertEquals(text, d.getString(3));
			}
		}
	}

	@Test
	void tcpWritesBeyondTheEndFail() throws Exception {
		try (StandInDevice s = StandInDevice.start(Firmware.TCP, 11, "")) {
			RenvoRaDirectDevice d = device(s);
			// Writing 3 values from index 199 of array 3 must fail with code 100, and writing 101
			// values into 4 must fail with code 101.
			RenvoRaCommunicationError e = assertThrows(RenvoRaCommunicationError.class,
					() -> d.setDataInt(3, new int[] {1, 2, 3}, 199, 3));
			assertEquals(100, e.getCode());
			e = assertThrows(RenvoRaCommunicationError.class, () -> d.setFifoInt(4, 101, new int[101]));
			assertEquals(101, e.getCode());
		}
	}

	@Test
	void tcpLoadReplyTextAndIntsIntoOtherTypes() throws Exception {
		try (StandInDevice s = StandInDevice.start(Firmware.TCP, 11, "")) {
			RenvoRaDirectDevice d = device(s);
			d.loadProcessArray(new byte[] {4, 5}, "text.TB2"); // the device answers with a debug text
			d.setPar(6, 66);
			assertEquals(66, d.getPar(6)); // the next call gets its own answer
			// Start index 1 with count 2 puts -6 at index 2, which the device state reads back as
			// a long.
			d.setDataInt(7, new int[] {5, -6}, 1, 2); // an int64 array: 8 bytes a value
			assertEquals(-6, s.state.array(7).getLong(2));
		}
	}

	@Test
	void tcpConnectsAgainAfterTheDeviceRestarts() throws Exception {
		StandInDevice s = StandInDevice.start(Firmware.TCP, 11, "");
		int port = s.port();
		RenvoRaDirectDevice d = device(s);
		d.setPar(1, 5);
		s.close();
		// Once the listener is closed, the call fails. The same driver object then meets a new
		// StandInDevice on the same port, so its next calls must connect again.
		assertThrows(RenvoRaCommunicationError.class, () -> d.getPar(1));
		try (StandInDevice again = new StandInDevice(port, new DeviceState(Firmware.TCP, 11, "", DeviceState.defaultLayout()))) {
			d.setPar(1, 7);
			assertEquals(7, d.getPar(1));
		}
	}
}
