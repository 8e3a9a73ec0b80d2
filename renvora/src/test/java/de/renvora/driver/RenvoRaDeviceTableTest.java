/*
 * Exercises the device table of RenvoRaDevice and the argument checks that fail before any
 * traffic. Entries are added with Add_Entry, selected with Set_DeviceNo and removed with
 * Remove_Entry. A call that needs a device before one is selected throws RenvoRaCommunicationError
 * with code 0. Count and buffer checks run before that device check, so both failures can be told
 * apart without a network, and the messages follow the language set with Set_Language.
 */
package de.renvora.driver;

import static de.renvora.driver.RenvoRaDevice.first_pcarray_index_t.one;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Device table and the checks that fail before any traffic; no device is started. */
class RenvoRaDeviceTableTest {

	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	private static RenvoRaDevice device(int lang) {
		RenvoRaDevice d = new RenvoRaDevice();
		d.Set_Language(lang);
		return d;
	}

	/**
	 * Searches the numbers the table reports for no.
	 */
	private static boolean known(RenvoRaDevice d, int no) {
		return Arrays.stream(d.Get_Known_DeviceNo()).anyMatch(v -> v == no);
	}

	/**
	 * Runs the call and expects the code 0 error that a call without a selected device gives.
	 */
	private static void noDevice(Executable call) {
		assertEquals(0, assertThrows(RenvoRaCommunicationError.class, call).getCode());
	}

	@Test
	void tableAddsRemovesAndRejectsDuplicateOrNegativeNumbers() {
		RenvoRaDevice d = device(RenvoRaDevice.LANGID_ENGLISH);
		try {
			// The five-, six- and eleven-argument forms of Add_Entry each register a number.
			d.Add_Entry(7101, LO, "", 1, 1);
			d.Add_Entry(7102, LO, "", 50, 0, 1);
			d.Add_Entry(7103, LO, "", 50, 50, 0, 1, 1, 1, 0, 1);
			assertTrue(known(d, 7101) && known(d, 7102) && known(d, 7103));
			assertEquals("Device-No 7102 already exists",
					assertThrows(IllegalArgumentException.class, () -> d.Add_Entry(7102, LO, "", 1, 1)).getMessage());
			// A negative number is rejected and not registered.
			assertThrows(IllegalArgumentException.class, () -> d.Add_Entry(-1, LO, "", 1, 1));
			assertFalse(known(d, -1));
			// Remove_Entry reports true only while the number is present.
			assertTrue(d.Remove_Entry(7102));
			assertFalse(d.Remove_Entry(7102));
			assertFalse(known(d, 7102));
			d.Add_Entry(7102, LO, "", 1, 1); // free again after removal
		} finally {
			// The numbers are removed even when an assertion fails, so no entry is left behind for
			// later tests.
			for (int n = 7101; n <= 7103; n++) d.Remove_Entry(n);
		}
	}

	@Test
	void unknownDeviceAndCallsBeforeSetDeviceNoFail() throws Exception {
		RenvoRaDevice d = device(RenvoRaDevice.LANGID_ENGLISH);
		assertEquals("Device 7199 is not in the device table",
				assertThrows(IllegalArgumentException.class, () -> d.Set_DeviceNo(7199)).getMessage());
		// The failed selection leaves the device number at 0.
		assertEquals(0, d.Get_DeviceNo());
		d.Use_FileLocks(true); // no mutex yet; the device check still comes first
		assertEquals("No device set yet", assertThrows(RenvoRaCommunicationError.class, () -> d.Get_Par(1)).getMessage());
		noDevice(() -> d.Boot("renvora11.btl"));
		d.Use_FileLocks(false);
		// The same failures after switching the language give the German texts.
		d.Set_Language(RenvoRaDevice.LANGID_GERMAN);
		assertEquals("Device 7199 nicht in der Device-Tabelle",
				assertThrows(IllegalArgumentException.class, () -> d.Set_DeviceNo(7199)).getMessage());
		assertEquals("Noch keine Device-Nummer gesetzt",
				assertThrows(RenvoRaCommunicationError.class, () -> d.Set_FPar(1, 1f)).getMessage());
	}

	@Test
	void readMethodsCheckCountAndBufferBeforeTheDevice() throws Exception {
		RenvoRaDevice d = device(RenvoRaDevice.LANGID_ENGLISH);
		// Calls with count 0 return before any device check.
		d.GetData_Long(1, new int[0], 1, 0); // Count 0 returns even without a device
		d.GetFifo_Packed(1, new int[0], 0);
		assertEquals("Count must be > 0",
				assertThrows(IllegalArgumentException.class, () -> d.GetData_Double(1, new double[1], 1, -1)).getMessage());
		// Three values do not fit in two floats; reads report this as IndexOutOfBoundsException,
		// the writes below as IllegalArgumentException.
		assertEquals("Data too small",
				assertThrows(IndexOutOfBoundsException.class, () -> d.GetFifo_Float(1, new float[2], 3)).getMessage());
		// With index base one the values go to elements 1 to 3, so three values need an array of
		// four.
		assertThrows(IndexOutOfBoundsException.class, () -> d.GetData_Float(1, new float[3], 1, 3, one));
		noDevice(() -> d.GetData_Float(1, new float[4], 1, 3, one));
		noDevice(() -> d.GetData_Packed(1, new int[3], 1, 3));
		// A char buffer shorter than the count makes GetData_String return 0 instead of throwing.
		assertEquals(0, d.GetData_String(1, new char[2], 3)); // short buffer: 0, no device needed
		d.Set_Language(RenvoRaDevice.LANGID_GERMAN);
		assertEquals("Count muss > 0 sein",
				assertThrows(IllegalArgumentException.class, () -> d.GetFifo_Long(1, new int[1], -1)).getMessage());
		assertEquals("Das Data ist zu klein",
				assertThrows(IndexOutOfBoundsException.class, () -> d.GetData_Packed(1, new int[2], 1, 3)).getMessage());
	}

	@Test
	void writeAndBlockMethodsCheckCountAndBufferBeforeTheDevice() {
		RenvoRaDevice d = device(RenvoRaDevice.LANGID_ENGLISH);
		// Unlike the reads, a write with count 0 is rejected.
		assertThrows(IllegalArgumentException.class, () -> d.SetData_Long(1, new int[3], 1, 0));
		assertEquals("Data too small",
				assertThrows(IllegalArgumentException.class, () -> d.SetData_Double(1, new double[2], 1, 3)).getMessage());
		assertThrows(IllegalArgumentException.class, () -> d.SetData_Float(1, new float[3], 1, 3, one));
		noDevice(() -> d.SetData_Float(1, new float[4], 1, 3, one));
		assertThrows(IllegalArgumentException.class, () -> d.SetFifo_Long(1, new int[1], 0));
		// An empty string is rejected.
		assertThrows(IllegalArgumentException.class, () -> d.SetData_String(1, ""));
		// A block of three parameters does not fit in two elements.
		assertThrows(IllegalArgumentException.class, () -> d.Get_Par_Block(new int[2], 1, 3));
		// 79 elements are too few for Get_Par_All; with index base one, 80 are too few and 81 pass
		// the check for the float and double forms.
		assertThrows(IllegalArgumentException.class, () -> d.Get_Par_All(new int[79]));
		assertThrows(IllegalArgumentException.class, () -> d.Get_FPar_All(new float[80], one));
		noDevice(() -> d.Get_FPar_All_Double(new double[81], one));
	}
}
