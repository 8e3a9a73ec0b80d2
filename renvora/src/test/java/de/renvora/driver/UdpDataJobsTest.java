/*
 * Checks Data arrays, strings, Fifos and file transfers of RenvoRaDevice over UDP against one
 * StandInDevice (Firmware.UDP, processor 11) shared by every test. start selects entry 44001 once;
 * stop removes the entry and closes the device. Device state carries over between tests, so they
 * clear their Fifos first, and ramp rewrites Data_10 where a test reads it. Two tests bypass
 * RenvoRaDevice: one reads a Fifo through DataFieldTransfer on its own socket, the other uses a
 * RenvoRaDirectDevice against a RenvoRa-X device.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.renvora.driver.RenvoRaDevice.first_pcarray_index_t;
import de.renvora.stub.Firmware;
import de.renvora.stub.StandInDevice;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Data arrays, strings, Fifos and files through RenvoRaDevice over UDP (firmware 300, T11) against the stand-in. */
class UdpDataJobsTest {
	/**
	 * Fixed number, well apart from the numbers counted up from 310 in UdpControlJobsTest.
	 */
	private static final int NO = 44001;
	private static StandInDevice dev;
	private static RenvoRaDevice d;

	@BeforeAll
	static void start() throws Exception {
		dev = StandInDevice.start(Firmware.UDP, 11, "");
		d = new RenvoRaDevice();
		d.Add_Entry(NO, InetAddress.getByName("127.0.0.1"), "", 0, dev.port());
		d.Set_DeviceNo(NO);
	}

	@AfterAll
	static void stop() {
		d.Remove_Entry(NO);
		dev.close();
	}

	private static int code(Executable e) {
		return assertThrows(RenvoRaCommunicationError.class, e).getCode();
	}

	/** writes 1..12000 to Data_10 */
	private static int[] ramp() throws Exception {
		int[] v = new int[12000];
		Arrays.setAll(v, i -> i + 1);
		// Element k holds k for k = 1..12000.
		d.SetData_Long(10, v, 1, v.length);
		return v;
	}

	@Test
	void dataArrays() throws Exception {
		int[] v = ramp();
		int[] l = new int[12001];
		d.GetData_Long(10, l, 1, 12000, first_pcarray_index_t.one); // command 107, 36 packets: window requests
		// With ONE, l[1..12000] takes elements 1..12000 and l[0] stays untouched.
		assertArrayEquals(v, Arrays.copyOfRange(l, 1, 12001));
		// Without ONE the three values start at l[0]; the ramp's elements 11..13 are 11, 12, 13.
		d.GetData_Long(10, l, 11, 3); // short read: command 207
		assertArrayEquals(new int[] {11, 12, 13}, Arrays.copyOf(l, 3));

		// With ONE the source is read from index 1, so the leading 0 is skipped and 1.5, -2.25,
		// 3e6 go to elements 1..3.
		d.SetData_Float(2, new float[] {0, 1.5f, -2.25f, 3e6f}, 1, 3, first_pcarray_index_t.one);
		float[] f = new float[3];
		d.GetData_Float(2, f, 1, 3);
		assertArrayEquals(new float[] {1.5f, -2.25f, 3e6f}, f);
		// Elements 2..3 go to f[1] and f[2]; f[0] still holds 1.5 from the previous read, so the
		// array is unchanged.
		d.GetData_Float(2, f, 2, 2, first_pcarray_index_t.one);
		assertArrayEquals(new float[] {1.5f, -2.25f, 3e6f}, f);

		d.SetData_Double(6, new double[] {0.5, -1e3}, 1, 2);
		double[] g = new double[3];
		d.GetData_Double(6, g, 1, 2, first_pcarray_index_t.one);
		assertArrayEquals(new double[] {0, 0.5, -1e3}, g);
		// Data_2 is a float array, and -2.25f widens exactly to -2.25.
		d.GetData_Double(2, g, 2, 1);
		assertEquals(-2.25, g[0]);

		d.SetData_Long(3, new int[] {0x0002_0001, 0xFFFD_0003}, 0, 2); // two 16-bit values per element, from element 0
		int[] p = new int[3];
		// The expected 2, 3, -3 are the high half of element 0, then the low and high halves of
		// element 1, with 0xFFFD read as -3.
		d.GetData_Packed(3, p, 1, 3);
		assertArrayEquals(new int[] {2, 3, -3}, p);
	}

	@Test
	void dataFacts() throws Exception {
		// 3, 5 and 6 are DataArray's type codes for long, float and double.
		assertEquals(3000, d.Data_Length(1));
		assertEquals(3, d.Data_Type(1));
		assertEquals(5, d.Data_Type(2));
		assertEquals(6, d.Data_Type(6));
		// Array 150 gives code 100 for both queries.
		assertEquals(100, code(() -> d.Data_Length(150)));
		assertEquals(100, code(() -> d.Data_Type(150)));
	}

	@Test
	void strings() throws Exception {
		d.SetData_String(3, "Grüße, RenvoRa");
		// 14 counts characters, so ü and ß count one each.
		assertEquals(14, d.String_Length(3));
		assertEquals("Grüße, RenvoRa", d.GetData_String(3));
		char[] c = new char[5];
		// Reads at most 5 chars into c and returns how many it stored.
		assertEquals(5, d.GetData_String(3, c, 5));
		assertEquals("Grüße", new String(c));
	}

	@Test
	void fifos() throws Exception {
		d.Fifo_Clear(4);
		// 0x0002_0001 read packed gives 1 then 2, low half first, from one Fifo value; 97 free
		// after 3 means Fifo 4 holds 100.
		d.SetFifo_Long(4, new int[] {0x0002_0001, 7, -8}, 3);
		assertEquals(3, d.Fifo_Full(4));
		assertEquals(97, d.Fifo_Empty(4));
		int[] l = new int[2];
		d.GetFifo_Packed(4, l, 2);
		assertArrayEquals(new int[] {1, 2}, l);
		d.GetFifo_Long(4, l, 2);
		assertArrayEquals(new int[] {7, -8}, l);
		// The packed read took one value and the Long read two, so all three are gone.
		assertEquals(0, d.Fifo_Full(4));

		d.Fifo_Clear(5);
		// Fifo 5 accepts both float and double writes; the double 0.25 comes back through
		// GetFifo_Double.
		d.SetFifo_Float(5, new float[] {1.5f, -2f}, 2);
		d.SetFifo_Double(5, new double[] {0.25}, 1);
		float[] f = new float[2];
		d.GetFifo_Float(5, f, 2);
		assertArrayEquals(new float[] {1.5f, -2f}, f);
		double[] g = new double[2];
		d.GetFifo_Double(5, g, 1);
		assertEquals(0.25, g[0]);

		d.Fifo_Clear(9); // a double Fifo: 8-byte values come back
		d.SetFifo_Double(9, new double[] {-0.5, 1e6}, 2);
		d.GetFifo_Double(9, g, 2);
		assertArrayEquals(new double[] {-0.5, 1e6}, g);

		// Refilled with two values, so Fifo_Clear has something to empty.
		d.SetFifo_Long(4, l, 2);
		d.Fifo_Clear(4);
		assertEquals(0, d.Fifo_Full(4));
		assertEquals(100, d.Fifo_Empty(4));
	}

	@Test
	void files(@TempDir Path dir) throws Exception {
		String file = dir.resolve("long.bin").toString();
		d.SetData_Long(1, new int[] {10, -20, 30}, 5, 3);
		// Elements 5..7 of Data_1 go to the file and come back into Data_3, where the read from
		// element 1 finds them.
		d.Data2File(file, 1, 5, 3, 0);
		d.File2Data(file, 3, 3, 0); // always from element 1
		int[] l = new int[3];
		d.GetData_Long(3, l, 1, 3);
		assertArrayEquals(new int[] {10, -20, 30}, l);

		file = dir.resolve("float.bin").toString();
		d.SetData_Float(2, new float[] {0.75f, -4f}, 7, 2);
		d.Data2File(file, 2, 7, 2, 0);
		// Read back as type 5 into Data_2 from element 1, so the values from elements 7..8 end up
		// at 1..2.
		d.File2Data(file, 5, 2, 0);
		float[] f = new float[2];
		d.GetData_Float(2, f, 1, 2);
		assertArrayEquals(new float[] {0.75f, -4f}, f);
	}

	@Test
	void readStartingInsideAnArray() throws Exception {
		// a T11 answers a long read from whole groups of 4 elements counted from 1: here 5..2008,
		// which the driver cuts back to 6..2005
		int[] v = ramp();
		int[] l = new int[2000];
		d.GetData_Long(10, l, 6, 2000);
		// Elements 6..2005 hold 6..2005, which is v[5..2004].
		assertArrayEquals(Arrays.copyOfRange(v, 5, 2005), l);
	}

	@Test
	void accessOutsideAnArray() {
		int[] l = new int[2500];
		// 2990 + 20 - 1 = 3009 lies past Data_1's last element, 3000.
		assertEquals(100, code(() -> d.GetData_Long(1, l, 2990, 20))); // 207
		// 1000 + 2500 - 1 = 3499, again past 3000.
		assertEquals(100, code(() -> d.GetData_Long(1, l, 1000, 2500))); // 107
		assertEquals(100, code(() -> d.SetData_Long(3, l, 100, 200)));
	}

	@Test
	void fifoUnderAndOverflow() throws Exception {
		d.Fifo_Clear(4);
		d.SetFifo_Long(4, new int[] {1, 2, 3}, 3);
		int[] l = new int[101];
		// Reading 4 from a Fifo holding 3 gives 102; writing 98 into 97 free slots gives 101.
		assertEquals(102, code(() -> d.GetFifo_Long(4, l, 4)));
		assertEquals(101, code(() -> d.SetFifo_Long(4, l, 98)));
		assertEquals(3, d.Fifo_Full(4)); // neither took or left values
	}

	@Test
	void fifoOfDoublesInPacketsOf175() throws Exception {
		// readFifo_angepasst, which sizes its packets by the value type, has no caller yet: a
		// connection of its own reads 100 doubles, which the device sends in one packet
		double[] v = new double[100];
		Arrays.setAll(v, i -> i - 0.5);
		d.Fifo_Clear(9);
		d.SetFifo_Double(9, v, 100);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		RenvoRaDirectDevice add = new RenvoRaDirectDevice(lo, dev.port(), "", 2, 200, 5, 200, 20, 100, 0);
		DataToDoubleArray a = new DataToDoubleArray(100, DataToArrayConverter.DATATYPE_DOUBLE);
		try (DatagramSocket s = new DatagramSocket()) {
			// The socket belongs to the test and is closed right after the read; the doubles stay
			// in a.
			new DataFieldTransfer(lo, s, add).readFifo_angepasst(9, 6, 100, a, 0);
		}
		assertArrayEquals(v, a.getArray());
	}

	@Test
	void data2FileRules(@TempDir Path dir) throws Exception {
		String file = dir.resolve("d.bin").toString();
		// Data2File on Data_6, the double array, gives 100.
		assertEquals(100, code(() -> d.Data2File(file, 6, 1, 2, 0)));
		d.SetData_Long(1, new int[] {1, 2}, 1, 2);
		d.Data2File(file, 1, 1, 2, 0);
		// Last argument 1 appends element 2 after the first write's 1 and 2, giving 12
		// little-endian bytes for 1, 2, 2.
		d.Data2File(file, 1, 2, 1, 1);
		assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0}, Files.readAllBytes(Path.of(file)));
	}

	@Test
	void file2DataRules(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("f.bin"), new byte[0]);
		// An empty file gives 203, type 4 throws IllegalArgumentException, and type 3 into the
		// int64 Data_7 gives 100.
		assertEquals(203, code(() -> d.File2Data(file.toString(), 3, 1, 1)));
		Files.write(file, new byte[8]);
		assertThrows(IllegalArgumentException.class, () -> d.File2Data(file.toString(), 4, 1, 1));
		assertEquals(100, code(() -> d.File2Data(file.toString(), 3, 7, 1))); // int64 array
	}

	@Test
	void setDataLongFrom64BitValues() throws Exception {
		try (StandInDevice x = StandInDevice.start(Firmware.X, 12, "")) {
			RenvoRaDirectDevice a = new RenvoRaDirectDevice(InetAddress.getLoopbackAddress(), x.port(), "", 3, 1000, 5, 1000, 10000000, 100, 0);
			// 1L << 40 does not fit in 32 bits, so the round trip shows that all 64 bits are kept.
			a.setDataLong(7, new long[] {1L << 40, -3}, 1, 2); // RenvoRa-X: the int64 array takes whole 64-bit values
			assertArrayEquals(new long[] {1L << 40, -3}, a.getDataLong(7, 1, 2));
		}
	}
}
