/*
 * Runs the jobs of RenvoRaDevice against a StandInDevice started as RenvoRa-X firmware with
 * processor 12 and no password, a fresh instance per test. connect registers a new device number
 * for that instance's port and selects it. stop closes the instance and removes every number the
 * test registered, since the device table outlives each test. Most tests write through the driver
 * and read back through it, some check dev.state directly, and depth installs a debug listener to
 * show that each traced enter is matched by a leave.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.renvora.driver.RenvoRaDevice.first_pcarray_index_t;
import de.renvora.stub.Firmware;
import de.renvora.stub.StandInDevice;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4-13 on the RenvoRa-X branches of the driver, against the stand-in as RenvoRa-X firmware (450, T12). */
class RenvoRaXJobsTest {
	static final first_pcarray_index_t ONE = first_pcarray_index_t.one;
	/** the placeholder image of the stand-in, booted through the driver's *121.btl path */
	static final String BTL121 = Paths.get("../stubs/btl/renvora121.btl").toString();
	/** device numbers of this class; the device table is shared by the whole JVM */
	static int nextNo = 47001;
	/**
	 * Numbers registered by the current test; stop removes each through a fresh RenvoRaDevice,
	 * which works on the same shared table.
	 */
	final List<Integer> added = new ArrayList<>();
	StandInDevice dev;
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		dev = StandInDevice.start(Firmware.X, 12, "");
	}

	@AfterEach
	void stop() {
		dev.close();
		added.forEach(new RenvoRaDevice()::Remove_Entry);
	}

	RenvoRaDevice connect(StandInDevice to) throws Exception {
		added.add(nextNo);
		RenvoRaDevice d = new RenvoRaDevice();
		d.Add_Entry(nextNo, InetAddress.getLoopbackAddress(), "", 0, to.port());
		// The post-increment gives each connect a new number, also across tests, because nextNo is
		// static.
		d.Set_DeviceNo(nextNo++);
		return d;
	}

	Path file(String name, int size) throws Exception {
		// Writes a zero-filled file of size bytes into the per-test temporary directory and
		// returns its path.
		return Files.write(dir.resolve(name), new byte[size]);
	}

	static int code(Executable e) {
		// Returns the code of the RenvoRaCommunicationError the call throws, failing if none is
		// thrown.
		return assertThrows(RenvoRaCommunicationError.class, e).getCode();
	}

	/** counts the listener's open enter calls */
	static int[] depth(RenvoRaDevice d) {
		// A one-element array lets the anonymous listener change the count: it rises on enter and
		// falls on leave, so 0 after the calls means every enter got its leave.
		int[] depth = {0};
		d.setDebugListener(new RenvoRaDebugListener() {
			public void enter(String name) { depth[0]++; }
			public void leave() { depth[0]--; }
			public void message(String text, int prio) {}
			public void tryLater(int packetIndex, int count) {}
			public void sendAgain(int packetIndex, int receivedIndex, int command) {}
			public void recvAgain(int expectedIndex, int receivedIndex, int command) {}
		});
		return depth;
	}

	@Test
	void parameters() throws Exception {
		RenvoRaDevice d = connect(dev);
		d.Set_Par(80, -7);
		int[] p = new int[81];
		// With index base one, parameter 80 lands in p[80], hence 81 elements.
		d.Get_Par_All(p, ONE);
		assertEquals(-7, p[80]);
		d.Set_FPar(1, 1.5f);
		d.Set_FPar_Double(80, 0.1); // 1280: the double in two words
		assertEquals(0.1, d.Get_FPar_Double(80));
		// Reading the double parameter as a float yields the float nearest to 0.1.
		assertEquals(0.1f, d.Get_FPar(80));
		d.Set_FPar_Double(2, -1e300);
		double[] g = new double[81];
		// With index base one, parameters 79 and 80 go to g[1] and g[2].
		d.Get_FPar_Block_Double(g, 79, 2, ONE); // 279: two words per value
		assertEquals(0.1, g[2]);
		// Without index base one, parameter 1 is in g[0] and parameter 80 in g[79].
		d.Get_FPar_All_Double(g);
		assertArrayEquals(new double[] {1.5, -1e300}, new double[] {g[0], g[1]});
		assertEquals(0.1, g[79]);
	}

	@Test
	void processes() throws Exception {
		RenvoRaDevice d = connect(dev);
		int free = dev.state.freeMemory();
		d.Load_Process(file("prog.TC01", 3000).toString()); // 'T' at length-4, processor C for T12
		// Loading lowers the instance's free memory by exactly the file's 3000 bytes.
		assertEquals(free - 3000, dev.state.freeMemory());
		// A 'B' processor file is refused with 205 on this T12 firmware.
		assertEquals(205, code(() -> d.Load_Process(file("prog.TB01", 10).toString())));
		// "prog.TC1" has 8 characters, so position length-4 is the dot and not 'T', which gives
		// 202.
		assertEquals(202, code(() -> d.Load_Process(file("prog.TC1", 10).toString())));
		d.Start_Process(1);
		// Status is 1 after starting and 2 after stopping.
		assertEquals(1, d.Process_Status(1));
		d.Stop_Process(1);
		assertEquals(2, d.Process_Status(1));
	}

	@Test
	void bootAndSystemFacts() throws Exception {
		RenvoRaDevice d = connect(dev);
		int[] open = depth(d);
		// A nonzero parameter makes the boot's reset visible below.
		d.Set_Par(1, 5);
		assertEquals(3, d.Test_Version()); // nothing booted yet
		d.Boot(BTL121); // version query, then command 50
		assertEquals(0, open[0]);
		// The boot cleared parameter 1.
		assertEquals(0, d.Get_Par(1));
		assertEquals(0, d.Test_Version());
		assertEquals(1012, d.Processor_Type());
		assertEquals(dev.state.freeMemory() / 4 * 4, d.Free_Mem(0)); // processor code 1012 counts 4-byte words
		d.Load_Process(file("prog.TC01", 400).toString());
		d.Start_Process(1);
		// The driver's Workload matches the value the instance computes while process 1 runs.
		assertEquals(dev.state.workload(), d.Workload());
		try (StandInDevice n = StandInDevice.start(Firmware.UDP, 11, "")) {
			RenvoRaDevice dn = connect(n);
			assertEquals(205, code(() -> dn.Boot(BTL121))); // firmware 300 cannot boot a RenvoRa-X image
			// The refused boot left the UDP instance unbooted; its number is removed by stop
			// through added.
			assertFalse(n.state.booted());
		}
	}

	@Test
	void dataArrays() throws Exception {
		RenvoRaDevice d = connect(dev);
		double[] x = new double[200], y = new double[200];
		for (int i = 0; i < 200; i++) {
			// i/3.0 needs full double precision, so any narrowing to float on the way would break
			// the round trip.
			x[i] = i / 3.0;
		}
		d.SetData_Double(6, x, 1, 200); // float64 on the wire
		d.GetData_Double(6, y, 1, 200); // command 7: two packets of 175 doubles
		assertArrayEquals(x, y);
		d.SetData_Long(6, new int[] {-3}, 5, 1);
		d.SetData_Float(6, new float[] {2.5f}, 6, 1);
		// Elements 4 to 6 go to y[1] to y[3]: x[3] = 1.0, then the -3 and 2.5 written just above.
		d.GetData_Double(6, y, 4, 3, ONE); // command 207: one packet, native doubles
		assertArrayEquals(new double[] {1, -3, 2.5}, new double[] {y[1], y[2], y[3]});
		// Sets element 2 of the int64 array 7 directly in the instance to 2^40 + 9.
		dev.state.array(7).setLong(2, 1L << 40 | 9);
		int[] l = new int[1];
		d.GetData_Long(7, l, 2, 1);
		assertEquals(9, l[0]); // the low word of the int64
		d.GetData_Double(7, y, 2, 1);
		// The double read keeps the whole int64, 1099511627785.
		assertEquals((double) (1L << 40 | 9), y[0]);
		assertEquals(100, code(() -> d.SetData_Long(7, l, 1, 1))); // no writes to int64 arrays
		// Arrays 6, 7 and 8 are the double, int64 and byte arrays used in these tests.
		assertArrayEquals(new int[] {6, 7, 8}, new int[] {d.Data_Type(6), d.Data_Type(7), d.Data_Type(8)});
		assertEquals(200, d.Data_Length(6));
		int[] big = new int[3000], back = new int[3000];
		for (int i = 0; i < 3000; i++) {
			// i * 65537 puts i into both 16-bit halves, so big[1] = 65537 = 0x0001_0001; the
			// largest, 2999 * 65537, still fits in an int.
			big[i] = i * 65537;
		}
		d.SetData_Long(1, big, 1, 3000);
		d.GetData_Long(1, back, 1, 3000); // command 7: two blocks of 350-value packets
		assertArrayEquals(big, back);
		// 5 / 2 = 2 picks the element and the odd remainder its high half; element 2 holds big[1]
		// because the write began at element 1.
		d.GetData_Packed(1, l, 5, 1); // value 5: the high half of element 2 (65537)
		assertEquals(1, l[0]);
	}

	@Test
	void strings() throws Exception {
		RenvoRaDevice d = connect(dev);
		int[] open = depth(d);
		d.SetData_String(8, "RenvoRa-X"); // bytes and a NUL from index 0
		assertEquals(9, d.String_Length(8)); // command 0, sub-code 44
		assertEquals("RenvoRa-X", d.GetData_String(8));
		char[] c = new char[4];
		// With a buffer and a count of 4, only the first four characters come back, and 4 is
		// returned.
		assertEquals(4, d.GetData_String(8, c, 4));
		assertArrayEquals("Renv".toCharArray(), c);
		// The string calls above left no enter without its leave.
		assertEquals(0, open[0]);
		assertThrows(IllegalArgumentException.class, () -> d.GetData_String(6)); // not a byte array
		// 200 characters plus the NUL make 201 bytes.
		d.SetData_String(8, "x".repeat(200));
		assertEquals(200, d.String_Length(8));
		assertEquals(100, code(() -> d.GetData_String(8))); // 201 bytes need command 7, which takes no byte arrays
	}

	@Test
	void fifos() throws Exception {
		RenvoRaDevice d = connect(dev);
		d.SetFifo_Double(9, new double[] {0.1, -2e200}, 2); // float64 on the wire
		d.SetFifo_Long(9, new int[] {-4}, 1);
		d.SetFifo_Float(9, new float[] {0.5f}, 1);
		// Four values are queued in fifo 9, leaving 96 of its 100 slots free.
		assertEquals(4, d.Fifo_Full(9));
		assertEquals(96, d.Fifo_Empty(9));
		double[] y = new double[4];
		d.GetFifo_Double(9, y, 4);
		// Values come out in the order written, whichever method wrote them, all as doubles.
		assertArrayEquals(new double[] {0.1, -2e200, -4, 0.5}, y);
		assertEquals(102, code(() -> d.GetFifo_Double(9, y, 1))); // empty
		// The middle value packs 2 in its low half and 3 in its high half.
		d.SetFifo_Long(4, new int[] {7, 3 << 16 | 2, 9}, 3);
		d.SetFifo_Double(5, new double[] {1.25}, 1);
		int[] i = new int[2];
		d.GetFifo_Long(4, i, 1);
		// After one long (7) is taken, the packed read splits the next value into its low and high
		// halves, 2 then 3.
		d.GetFifo_Packed(4, i, 2);
		assertArrayEquals(new int[] {2, 3}, i);
		float[] f = new float[1];
		d.GetFifo_Float(5, f, 1);
		assertEquals(1.25f, f[0]);
		// Clearing empties fifo 4 although 9 was still queued.
		d.Fifo_Clear(4);
		assertEquals(0, d.Fifo_Full(4));
	}

	@Test
	void files() throws Exception {
		RenvoRaDevice d = connect(dev);
		ByteBuffer b = ByteBuffer.allocate(800).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 100; i++) {
			// 100 little-endian doubles i/7.0 fill the 800 bytes.
			b.putDouble(i / 7.0);
		}
		Path in = Files.write(dir.resolve("in.bin"), b.array()), out = dir.resolve("out.bin");
		d.File2Data(in.toString(), 6, 6, 99); // always from element 1
		double[] y = new double[100];
		d.GetData_Double(6, y, 1, 100);
		// Element 100 holds the file's last double.
		assertEquals(99 / 7.0, y[99]);
		d.SetData_Long(1, new int[200], 1, 200);
		// Element 200 gets -5 after all 200 elements were zeroed.
		d.SetData_Long(1, new int[] {-5}, 200, 1);
		d.Data2File(out.toString(), 1, 1, 200, 0); // command 7
		// Byte 796 = (200 - 1) * 4 is element 200 among the 4-byte ints written.
		assertEquals(-5, ByteBuffer.wrap(Files.readAllBytes(out)).order(ByteOrder.LITTLE_ENDIAN).getInt(796));
	}
}
