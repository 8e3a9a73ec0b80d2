/*
 * Runs the jobs of RenvoRaDevice over TCP against one StandInDevice, started once for the class as
 * TCP firmware with processor 11 and password "pw". Most tests use the shared device object r, so
 * parameters, data, fifos and processes left by one test are visible to the others, and tests that
 * need a known start clear first. device registers and selects a fresh number for any instance;
 * the tests that need a T12 processor or a different password start their own instance and use it.
 * Results are read back through the driver or from the instance's state.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.*;

import de.renvora.driver.RenvoRaDevice.first_pcarray_index_t;
import de.renvora.stub.Firmware;
import de.renvora.stub.StandInDevice;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The library's jobs over the TCP path, against the stand-in started as TCP firmware (T11 unless named). */
class TcpJobsTest {
	static final first_pcarray_index_t ONE = first_pcarray_index_t.one;
	static InetAddress lo;
	/**
	 * Shared by all tests of the class; start creates both, and stop closes dev.
	 */
	static StandInDevice dev;
	static RenvoRaDevice r;
	static int next = 46100; // device numbers of this class: 46001..46003 and from 46101 on
	@TempDir
	Path tmp;

	@BeforeAll
	static void start() throws Exception {
		lo = InetAddress.getByName("127.0.0.1");
		// The third argument is the password the instance demands, and r logs in with the same
		// one.
		dev = StandInDevice.start(Firmware.TCP, 11, "pw");
		r = device(dev, "pw");
	}

	@AfterAll
	static void stop() {
		dev.close();
	}

	/** a device object that has selected the stand-in s under a new device number */
	static RenvoRaDevice device(StandInDevice s, String password) throws RenvoRaCommunicationError {
		RenvoRaDevice d = new RenvoRaDevice();
		d.Set_Language(RenvoRaDevice.LANGID_ENGLISH);
		// The pre-increment makes the first number 46101, above the fixed 46001 to 46003 used by
		// deviceTable.
		d.Add_Entry(++next, lo, password, 1000, 0, s.port());
		d.Set_DeviceNo(next);
		return d;
	}

	static RenvoRaCommunicationError error(Executable e) {
		// Returns the thrown error so callers can check its code or message.
		return assertThrows(RenvoRaCommunicationError.class, e);
	}

	@Test
	void deviceTable() throws Exception {
		RenvoRaDevice d = new RenvoRaDevice();
		// Three forms of Add_Entry for the same port; each entry logs in separately when it is
		// selected.
		d.Add_Entry(46001, lo, "pw", 0, dev.port());
		d.Add_Entry(46002, lo, "pw", 500, 0, dev.port());
		d.Add_Entry(46003, lo, "pw", 500, 500, 3, 20, 100, 5, 0, dev.port());
		assertEquals(3, Arrays.stream(d.Get_Known_DeviceNo()).filter(n -> n > 46000 && n < 46004).count());
		for (int n = 46001; n <= 46003; n++) {
			d.Set_DeviceNo(n);
			assertEquals(n, d.Get_DeviceNo());
			assertEquals(1011, d.Processor_Type()); // read from the TCP login of each entry
			// Each entry is removed again so the shared table keeps none of the fixed numbers.
			assertTrue(d.Remove_Entry(n));
		}
	}

	@Test
	void parameters() throws Exception {
		r.Set_Par(1, 11);
		r.Set_Par(2, -22);
		r.Set_Par(80, 800);
		assertEquals(-22, r.Get_Par(2));
		int[] b = new int[3];
		r.Get_Par_Block(b, 1, 2);
		// Without index base one, parameters 1 and 2 fill b[0] and b[1]; with it they move to b[1]
		// and b[2].
		assertArrayEquals(new int[] {11, -22, 0}, b);
		r.Get_Par_Block(b = new int[3], 1, 2, ONE);
		assertArrayEquals(new int[] {0, 11, -22}, b);
		int[] all = new int[81];
		r.Get_Par_All(all);
		// Parameter 80 is at all[79] without index base one and at all[80] with it.
		assertEquals(800, all[79]);
		r.Get_Par_All(all, ONE);
		assertEquals(800, all[80]);
	}

	@Test
	void floatParameters() throws Exception {
		r.Set_FPar(1, 1.5f);
		r.Set_FPar_Double(2, 0.1);
		assertEquals(1.5f, r.Get_FPar(1));
		assertEquals((double) 0.1f, r.Get_FPar_Double(2)); // T11 keeps float precision
		float[] f = new float[3];
		r.Get_FPar_Block(f, 1, 2, ONE);
		// Index base one puts parameters 1 and 2 into f[1] and f[2], the 0.1 kept as a float.
		assertArrayEquals(new float[] {0, 1.5f, 0.1f}, f);
		double[] d = new double[81];
		r.Get_FPar_Block_Double(d, 2, 1);
		// Start 2 with count 1 puts parameter 2 into d[0].
		assertEquals((double) 0.1f, d[0]);
		r.Get_FPar_All_Double(d, ONE);
		assertEquals(1.5, d[1]);
		// Without index base one, 80 elements hold parameters 1 to 80, so parameter 2 is f[1].
		r.Get_FPar_All(f = new float[80]);
		assertEquals(0.1f, f[1]);
	}

	@Test
	void processorT12() throws Exception {
		// A separate T12 instance without a password, closed at the end of the block.
		try (StandInDevice s = StandInDevice.start(Firmware.TCP, 12, "")) {
			RenvoRaDevice d = device(s, "");
			assertEquals(1012, d.Processor_Type());
			d.Set_FPar_Double(3, 0.1); // real doubles at 1200+i
			assertEquals(0.1, d.Get_FPar_Double(3));
			double[] b = new double[80];
			d.Get_FPar_Block_Double(b, 2, 2);
			// The block from parameter 2 puts parameter 3 into b[1].
			assertEquals(0.1, b[1]);
			d.SetData_String(8, "Hallo"); // strings in a byte array from element 0
			assertEquals(5, d.String_Length(8));
			assertEquals("Hallo", d.GetData_String(8));
			d.SetData_Long(1, new int[] {5}, 0, 1); // a string read of a long array
			assertEquals("\0", d.GetData_String(1));
			assertEquals(s.state.workload(), d.Workload()); // the stream is still in step
		}
	}

	@Test
	void dataArrays() throws Exception {
		// The third value packs 7 in its high half and 0xFFFD in its low half.
		r.SetData_Long(1, new int[] {1, -2, 7 << 16 | 0xFFFD}, 1, 3);
		int[] l = new int[4];
		r.GetData_Long(1, l, 1, 3);
		assertArrayEquals(new int[] {1, -2, 7 << 16 | 0xFFFD, 0}, l);
		r.GetData_Long(1, l, 2, 2, ONE);
		// With index base one, elements 2 and 3 land in l[1] and l[2].
		assertEquals(-2, l[1]);
		r.GetData_Packed(1, l, 6, 2); // element 3 holds -3 (low half) and 7 (high half)
		// 0xFFFD read as a signed 16-bit half gives -3.
		assertEquals(-3, l[0]);
		assertEquals(7, l[1]);
		// Reads the whole array, whose length is 3000 as dataFacts shows.
		r.GetData_Long(1, new int[3000], 1, 3000);
		r.SetData_Float(2, new float[] {1.5f, -2.25f}, 10, 2);
		float[] f = new float[3];
		r.GetData_Float(2, f, 10, 2, ONE);
		// f[1] and f[2] get elements 10 and 11; f[0] stays 0.
		assertArrayEquals(new float[] {0, 1.5f, -2.25f}, f);
		r.SetData_Double(6, new double[] {0.1, 2e300}, 1, 2);
		double[] d = new double[2];
		r.GetData_Double(6, d, 1, 2);
		assertArrayEquals(new double[] {0.1, 2e300}, d);
		r.GetData_Double(6, d, 2, 1, ONE);
		assertEquals(2e300, d[1]);
		r.GetData_Float(1, f, 2, 1); // a long array read as float
		// -2f shows that the value is converted, not its bits reinterpreted.
		assertEquals(-2f, f[0]);
	}

	@Test
	void intsIntoOtherTypes() throws Exception {
		r.SetData_Long(7, new int[] {5, -6}, 1, 2); // an int64 array: 8 bytes a value
		assertEquals(-6, dev.state.array(7).getLong(2));
		r.SetData_Long(8, new int[] {72, 105}, 1, 2); // a string array: 1 byte a value
		assertEquals(105, dev.state.array(8).getLong(2));
	}

	@Test
	void dataFacts() throws Exception {
		// Array 1 holds 3000 elements and array 4 holds 100; arrays 2 and 6 report types 5 and 6.
		assertEquals(3000, r.Data_Length(1));
		assertEquals(100, r.Data_Length(4));
		assertEquals(5, r.Data_Type(2));
		assertEquals(6, r.Data_Type(6));
	}

	@Test
	void strings() throws Exception {
		r.SetData_String(3, "Hello");
		assertEquals(5, r.String_Length(3));
		assertEquals("Hello", r.GetData_String(3));
		char[] c = new char[10];
		// The return value is the 5 characters read, not the buffer size 10.
		assertEquals(5, r.GetData_String(3, c, 10));
		assertEquals("Hello", new String(c, 0, 5));
		r.SetData_String(3, "Grüße €"); // one UTF-16 unit per element, as the UDP path reads them
		// The non-ASCII characters, the euro sign included, survive the round trip.
		assertEquals("Grüße €", r.GetData_String(3));
	}

	@Test
	void fifos() throws Exception {
		// Fifo 4 may hold values from earlier tests on r, so it is cleared first.
		r.Fifo_Clear(4);
		r.SetFifo_Long(4, new int[] {1, 2, 9 << 16 | 4}, 3);
		assertEquals(3, r.Fifo_Full(4));
		// 100 slots minus the 3 values queued.
		assertEquals(97, r.Fifo_Empty(4));
		int[] l = new int[2];
		r.GetFifo_Long(4, l, 2);
		assertArrayEquals(new int[] {1, 2}, l);
		r.GetFifo_Packed(4, l, 2);
		// The packed read splits the third value into its low half 4 and high half 9, so two
		// results take one fifo value and leave fifo 4 empty.
		assertArrayEquals(new int[] {4, 9}, l);
		assertEquals(0, r.Fifo_Full(4));
		r.SetFifo_Float(5, new float[] {0.5f}, 1);
		float[] f = new float[1];
		r.GetFifo_Float(5, f, 1);
		assertEquals(0.5f, f[0]);
		r.SetFifo_Double(9, new double[] {0.1, 0.2}, 2);
		double[] d = new double[1];
		r.GetFifo_Double(9, d, 1);
		// Only the first of the two doubles is taken; 0.2 stays until the clear below.
		assertEquals(0.1, d[0]);
		r.Fifo_Clear(9);
		assertEquals(100, r.Fifo_Empty(9));
		// The emptied fifo 4 takes exactly 100 values, so the next one is refused.
		r.SetFifo_Long(4, new int[100], 100);
		assertEquals(101, error(() -> r.SetFifo_Long(4, new int[1], 1)).getCode()); // the stand-in's answer
	}

	@Test
	void processes() throws Exception {
		Path p = Files.write(tmp.resolve("count.TB1"), new byte[] {1, 2, 3});
		// Loads by file path, by bytes with a file name, and by URL; "TB" names pass on this T11
		// instance, while a "TC1" name gives 205.
		r.Load_Process(p.toString());
		r.Load_Process(new byte[] {4}, "other.TB2");
		r.Load_Process(p.toUri().toURL());
		assertEquals(205, error(() -> r.Load_Process(Files.write(tmp.resolve("x.TC1"), new byte[1]).toString())).getCode());
		r.Start_Process(1);
		assertEquals(1, r.Process_Status(1));
		r.Stop_Process(1);
		assertEquals(2, r.Process_Status(1));
		r.Clear_Process(1);
		// Status goes 1 when running, 2 when stopped and 0 when cleared.
		assertEquals(0, r.Process_Status(1));
		// Each delay reads back the value just set.
		r.Set_Processdelay(1, 4000);
		assertEquals(4000, r.Get_Processdelay(1));
		r.Set_Globaldelay(2, 300);
		assertEquals(300, r.Get_Globaldelay(2));
	}

	@Test
	void loadReplyText() throws Exception {
		r.Load_Process(new byte[] {4, 5}, "text.TB2"); // the device answers with a debug text
		r.Set_Par(6, 66);
		assertEquals(66, r.Get_Par(6)); // the next call gets its own answer
	}

	@Test
	void boot() throws Exception {
		Path b = Files.write(tmp.resolve("renvora11.btl"), new byte[64]);
		r.Set_Par(5, 55);
		// Boots by file path, by bytes with a file name, and by URL.
		r.Boot(b.toString());
		assertEquals(0, r.Get_Par(5)); // the boot starts the device afresh
		assertTrue(dev.state.booted());
		r.Set_Par(5, 55);
		r.Boot(new byte[32], "renvora11.btl");
		assertEquals(0, r.Get_Par(5));
		r.Boot(b.toUri().toURL());
		// The device still answers after the third boot and reports processor type 1011.
		assertEquals(1011, r.Processor_Type());
	}

	@Test
	void systemFacts() throws Exception {
		assertEquals(0, r.Test_Version());
		// Free memory drops by exactly the 1000 bytes of the loaded process.
		int free = r.Free_Mem(0);
		r.Load_Process(new byte[1000], "big.TB3");
		assertEquals(free - 1000, r.Free_Mem(0));
		int idle = r.Workload();
		r.Start_Process(3);
		// Starting process 3 raises the workload; clearing it afterwards keeps it out of the
		// shared instance.
		assertTrue(r.Workload() > idle);
		r.Clear_Process(3);
	}

	@Test
	void files() throws Exception {
		r.SetData_Long(1, new int[] {7, -8}, 1, 2);
		Path f = tmp.resolve("data.bin");
		// Writes two ints, 8 bytes, with last argument 0; the second call with last argument 1
		// writes one more, and the file ends at 12 bytes, so its 4 bytes came after the first 8
		// instead of replacing them.
		r.Data2File(f.toString(), 1, 1, 2, 0);
		r.Data2File(f.toString(), 1, 1, 1, 1);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(12, b.limit());
		// Bytes 4 to 7 hold the second value, -8.
		assertEquals(-8, b.getInt(4));
		r.File2Data(f.toString(), 3, 3, 1);
		int[] l = new int[3];
		r.GetData_Long(3, l, 1, 3);
		// Array 3 holds the file's three ints 7, -8 and 7 from element 1.
		assertArrayEquals(new int[] {7, -8, 7}, l);
	}

	@Test
	void secondThread() throws Exception {
		// Get_Copy gives a second device object, which selects r's device number itself on the
		// executor thread.
		RenvoRaDevice c = r.Get_Copy();
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			assertEquals(99, ex.submit(() -> {
				c.Set_DeviceNo(r.Get_DeviceNo());
				c.Set_Par(9, 99);
				return c.Get_Par(9);
			}).get());
		} finally {
			// The executor is shut down even when the assertion fails.
			ex.shutdown();
		}
		assertEquals(99, r.Get_Par(9)); // one state behind both connections
	}

	@Test
	void tracing() throws Exception {
		RenvoRaDevice d = device(dev, "pw");
		// depth[0] counts open enters, and depth[1] counts every enter made.
		int[] depth = new int[2];
		d.setDebugListener(new RenvoRaDebugListener() {
			public void enter(String name) { depth[0]++; depth[1]++; }
			public void leave() { depth[0]--; }
			public void message(String text, int prio) { }
			public void tryLater(int packetIndex, int count) { }
			public void sendAgain(int packetIndex, int receivedIndex, int command) { }
			public void recvAgain(int expectedIndex, int receivedIndex, int command) { }
		});
		d.SetData_String(3, "ab");
		d.GetData_Long(1, new int[1], 1, 1);
		d.GetData_String(3);
		assertEquals(0, depth[0]); // every enter has its leave
		// The three traced calls made at least one enter each.
		assertTrue(depth[1] >= 3);
	}

	@Test
	void errorPaths() throws Exception {
		// Five values from element 2999 would reach element 3003, past the 3000 elements, so the
		// device answers 100.
		assertEquals(100, error(() -> r.GetData_Long(1, new int[5], 2999, 5)).getCode());
		r.Fifo_Clear(4);
		// Reading from the emptied fifo answers 102.
		assertEquals(102, error(() -> r.GetFifo_Long(4, new int[1], 1)).getCode());
		r.Set_Par(3, 33);
		assertEquals(33, r.Get_Par(3)); // the connection stays in step after the errors
		try (StandInDevice s = StandInDevice.start(Firmware.TCP, 11, "secret")) {
			// The instance demands "secret" and the entry sends "wrong", so the first call that
			// needs the device fails with 2002.
			RenvoRaDevice d = device(s, "wrong");
			RenvoRaCommunicationError e = error(() -> d.Get_Par(1));
			assertEquals(2002, e.getCode());
			assertTrue(e.getMessage().endsWith("Wrong Password"));
		}
	}
}
