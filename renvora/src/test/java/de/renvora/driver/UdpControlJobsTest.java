/*
 * Exercises RenvoRaDevice's device table, language, file locks, parameters, processes, boot,
 * system queries, copies, debug listener and error codes against a StandInDevice started with
 * Firmware.UDP and processor 11. Sockets played by the test itself cover lost, late and repeated
 * answers. Each test gets device numbers from newNo, which records them in added so that stop can
 * remove them from the JVM-wide table after closing the device. A fresh device is started before
 * each test, and dev.state lets assertions check memory, workload and parameters on the device
 * side. The play helper runs a daemon thread that answers each received datagram through an
 * Answers lambda.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.renvora.driver.RenvoRaDevice.first_pcarray_index_t;
import de.renvora.stub.Firmware;
import de.renvora.stub.StandInDevice;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-5, 10-12, 14 and 15 through RenvoRaDevice against the UDP stand-in (firmware 300, T11). */
class UdpControlJobsTest {
	static final InetAddress LO = InetAddress.getLoopbackAddress();
	/**
	 * Passed to block and All reads so the target array is filled from index 1 instead of 0, as
	 * integerParameters checks.
	 */
	static final first_pcarray_index_t ONE = first_pcarray_index_t.one;
	/** device numbers of this class; the device table is shared by the whole JVM */
	static int nextNo = 310;
	/**
	 * Numbers handed out by newNo during the current test; stop passes each of them to
	 * Remove_Entry.
	 */
	final List<Integer> added = new ArrayList<>();
	StandInDevice dev;
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		// A new device for each test, so memory, parameters and process state start fresh; tests
		// reach it through dev.port().
		dev = StandInDevice.start(Firmware.UDP, 11, "");
	}

	@AfterEach
	void stop() {
		// The device is closed first; a throwaway RenvoRaDevice then removes the entries, since
		// the table is shared and not tied to one instance.
		dev.close();
		added.forEach(new RenvoRaDevice()::Remove_Entry);
	}

	/**
	 * Records the number before returning it, so stop cleans it up even when the test fails before
	 * using it.
	 */
	int newNo() {
		added.add(nextNo);
		return nextNo++;
	}

	/** a table entry (short Add_Entry form) for the device on port */
	int entry(String password, int port) {
		int no = newNo();
		new RenvoRaDevice().Add_Entry(no, LO, password, 0, port);
		return no;
	}

	/**
	 * Selects a fresh table entry for the per-test device on a new RenvoRaDevice, with an empty
	 * password as the device was started with.
	 */
	RenvoRaDevice connect() throws Exception {
		RenvoRaDevice d = new RenvoRaDevice();
		d.Set_DeviceNo(entry("", dev.port()));
		return d;
	}

	/**
	 * Writes size bytes of the pattern i*7 cut to a byte (0, 7, 14 … 252, then 3 at i=37, because
	 * 259 wraps to 3); the tests below assert only on sizes and names.
	 */
	Path file(String name, int size) throws Exception {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * 7);
		}
		return Files.write(dir.resolve(name), b);
	}

	/**
	 * Asserts that e throws RenvoRaCommunicationError and returns its code, so a test compares
	 * codes in one line.
	 */
	static int code(Executable e) {
		return assertThrows(RenvoRaCommunicationError.class, e).getCode();
	}

	@Test
	void deviceTable() throws Exception {
		// Each of the three Add_Entry forms (short, with two extra numbers, full) must give an
		// entry that can be selected and whose parameters round-trip.
		RenvoRaDevice d = new RenvoRaDevice();
		int a = newNo(), b = newNo(), c = newNo();
		d.Add_Entry(a, LO, "", 0, dev.port());
		d.Add_Entry(b, LO, "", 500, 0, dev.port());
		d.Add_Entry(c, LO, "", 500, 500, 3, 20, 100, 5, 0, dev.port());
		for (int no : new int[] {a, b, c}) {
			d.Set_DeviceNo(no);
			assertEquals(no, d.Get_DeviceNo());
			d.Set_Par(1, no);
			assertEquals(no, d.Get_Par(1));
		}
		// Removing the selected entry returns true but leaves d's existing connection usable; only
		// selecting that number again fails.
		assertTrue(d.Remove_Entry(c));
		assertEquals(c, d.Get_Par(1)); // the selected device keeps its connection
		assertThrows(IllegalArgumentException.class, () -> d.Set_DeviceNo(c));
	}

	@Test
	void messageLanguage() throws Exception {
		RenvoRaDevice d = new RenvoRaDevice();
		d.Set_Language(RenvoRaDevice.LANGID_GERMAN);
		d.Set_DeviceNo(entry("", dev.port())); // the connection takes the language along
		// Par 201 is refused with IllegalArgumentException, and the text follows the language set
		// before Set_DeviceNo.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> d.Get_Par(201)).getMessage().startsWith("Index des"));
		d.Set_Language(RenvoRaDevice.LANGID_ENGLISH);
		// Switching the language after selection changes later messages too.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> d.Get_Par(201)).getMessage().startsWith("Index of"));
	}

	@Test
	void fileLocks() throws Exception {
		RenvoRaDevice d = new RenvoRaDevice();
		int no = entry("", dev.port());
		// Enabled before Set_DeviceNo, as the test requires for the connection to use the lock.
		d.Use_FileLocks(true);
		d.Set_DeviceNo(no);
		d.Set_Par(2, 7);
		// The lock file the test expects for this device number; opening with WRITE alone fails
		// unless the earlier Set_Par has already created it.
		Path lock = new File(System.getProperty("java.io.tmpdir"), "RenvoRaDevice" + no + "_Lock").toPath();
		// This JVM holds an exclusive lock on the device's lock file while the driver is asked to
		// read.
		try (FileChannel ch = FileChannel.open(lock, StandardOpenOption.WRITE); FileLock held = ch.lock()) {
			assertEquals(4000, code(() -> d.Get_Par(2))); // the call takes the device's lock
			// With locks off, the same read goes through and returns the 7 written earlier.
			d.Use_FileLocks(false);
			assertEquals(7, d.Get_Par(2));
		} finally {
			// Runs after try-with-resources has released the lock and closed the channel.
			Files.deleteIfExists(lock);
		}
	}

	@Test
	void integerParameters() throws Exception {
		RenvoRaDevice d = connect();
		for (int i = 1; i <= 80; i++) {
			// Par i holds 11*i-300: Par 1 is -289, Par 80 is 580, and Par 10..13 are -190, -179,
			// -168, -157.
			d.Set_Par(i, 11 * i - 300);
		}
		assertEquals(-289, d.Get_Par(1));
		assertEquals(580, d.Get_Par(80));
		int[] b = new int[5];
		// Four values from Par 10 land in b[0..3] and leave b[4] at 0; with ONE they start at
		// b[1], so b[0] keeps -190 from the previous read.
		d.Get_Par_Block(b, 10, 4);
		assertArrayEquals(new int[] {-190, -179, -168, -157, 0}, b);
		d.Get_Par_Block(b, 10, 4, ONE);
		assertArrayEquals(new int[] {-190, -190, -179, -168, -157}, b);
		// 81 slots: the zero-based read puts Par 80 at all[79], the ONE form at all[80].
		int[] all = new int[81];
		d.Get_Par_All(all);
		assertEquals(580, all[79]);
		d.Get_Par_All(all, ONE);
		assertEquals(-289, all[1]);
		assertEquals(580, all[80]);
	}

	@Test
	void floatParameters() throws Exception {
		RenvoRaDevice d = connect();
		d.Set_FPar(1, 1.5f);
		d.Set_FPar_Double(80, 0.1); // firmware 300 keeps floats
		assertEquals(1.5f, d.Get_FPar(1));
		// 0.1 stored as a float reads back as 0.1f, and the Double getter widens that float rather
		// than giving back the original 0.1.
		assertEquals(0.1f, d.Get_FPar(80));
		assertEquals((double) 0.1f, d.Get_FPar_Double(80));
		float[] f = new float[81];
		d.Get_FPar_Block(f, 1, 2);
		assertEquals(1.5f, f[0]);
		d.Get_FPar_All(f, ONE);
		assertEquals(1.5f, f[1]);
		assertEquals(0.1f, f[80]);
		double[] g = new double[81];
		// Par 79 and 80 go to g[1] and g[2] under ONE; the zero-based read below puts Par 1 at
		// g[0] and Par 80 at g[79].
		d.Get_FPar_Block_Double(g, 79, 2, ONE);
		assertEquals((double) 0.1f, g[2]);
		d.Get_FPar_All_Double(g);
		assertEquals(1.5, g[0]);
		assertEquals((double) 0.1f, g[79]);
	}

	@Test
	void processes() throws Exception {
		RenvoRaDevice d = connect();
		Path p = file("prog.TB1", 3000);
		int free = dev.state.freeMemory();
		// The same 3000-byte program is loaded three ways: by path, as bytes with a name, and by
		// URL. Each load takes 3000 bytes of free memory, 9000 in all.
		d.Load_Process(p.toString());
		d.Load_Process(Files.readAllBytes(p), "prog.TB2");
		d.Load_Process(p.toUri().toURL());
		assertEquals(free - 9000, dev.state.freeMemory());
		// Status 0 before the start, 1 after Start_Process, 2 after Stop_Process, and 0 again
		// after Clear_Process.
		assertEquals(0, d.Process_Status(1));
		d.Start_Process(1);
		assertEquals(1, d.Process_Status(1));
		d.Stop_Process(1);
		assertEquals(2, d.Process_Status(1));
		d.Clear_Process(1);
		assertEquals(0, d.Process_Status(1));
		d.Set_Processdelay(2, 4000);
		assertEquals(4000, d.Get_Processdelay(2));
		// Setting the global delay through process 3 is also reported as that process's own delay.
		d.Set_Globaldelay(3, 500);
		assertEquals(500, d.Get_Globaldelay(3));
		assertEquals(500, d.Get_Processdelay(3));
	}

	@Test
	void processFromUrlReportingNoBytesAvailable() throws Exception {
		byte[] b = Files.readAllBytes(file("prog.TB1", 3000));
		// Its stream reports 0 from available() throughout, yet the load must still take all 3000
		// bytes, so the driver cannot size its read by available().
		URLStreamHandler net = new URLStreamHandler() { // a network stream may not know its length yet
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {}

					public InputStream getInputStream() {
						return new FilterInputStream(new ByteArrayInputStream(b)) {
							public int available() {
								return 0;
							}
						};
					}
				};
			}
		};
		RenvoRaDevice d = connect();
		int free = dev.state.freeMemory();
		// A URL built with its own handler, so no protocol handler has to be registered globally.
		d.Load_Process(new URL(null, "net:/prog.TB1", net));
		assertEquals(free - 3000, dev.state.freeMemory());
	}

	@Test
	void bootAndProcessor() throws Exception {
		RenvoRaDevice d = connect();
		Path btl = file("renvora11.btl", 8000); // two blocks of five packets
		int free = dev.state.freeMemory();
		d.Set_Par(1, 5);
		d.Boot(btl.toString());
		assertEquals(0, d.Get_Par(1)); // a boot starts the device afresh
		assertEquals(free - 8000, dev.state.freeMemory());
		d.Boot(Files.readAllBytes(btl), "renvora11.btl");
		d.Boot(btl.toUri().toURL());
		// Processor_Type reports the processor number the device was started with: 11 here, and 9
		// for the second device.
		assertEquals(11, d.Processor_Type());
		// A second device, closed by try-with-resources; its table entry is recorded in added and
		// removed in stop.
		try (StandInDevice t9 = StandInDevice.start(Firmware.UDP, 9, "")) {
			RenvoRaDevice d9 = new RenvoRaDevice();
			d9.Set_DeviceNo(entry("", t9.port()));
			assertEquals(9, d9.Processor_Type());
		}
	}

	@Test
	void systemFacts() throws Exception {
		RenvoRaDevice d = connect();
		// Test_Version gives 3 before any boot and 0 after one.
		assertEquals(3, d.Test_Version()); // nothing booted yet
		d.Boot(file("renvora11.btl", 1400).toString());
		assertEquals(0, d.Test_Version());
		// Baseline workload and free memory, taken before any process runs.
		int idle = d.Workload(), free = d.Free_Mem(0);
		d.Load_Process(file("prog.TB1", 400).toString());
		d.Start_Process(1);
		assertEquals(dev.state.workload(), d.Workload());
		assertTrue(d.Workload() > idle);
		assertEquals(free - 400, d.Free_Mem(0));
		// Free_Mem(1) is expected to be free memory rounded down to a multiple of 4; for example,
		// 1001 bytes gives 1000.
		assertEquals(dev.state.freeMemory() / 4 * 4, d.Free_Mem(1));
	}

	@Test
	void copyInSecondThread() throws Exception {
		RenvoRaDevice d = connect();
		d.Set_Language(RenvoRaDevice.LANGID_GERMAN);
		d.Set_Par(3, 33);
		// The copy starts without a selected device, and its error comes in German, so the
		// language carries over to the copy.
		RenvoRaDevice copy = d.Get_Copy();
		assertEquals("Noch keine Device-Nummer gesetzt", assertThrows(RenvoRaCommunicationError.class, () -> copy.Get_Par(3)).getMessage());
		// The copy selects the same number in its own thread; each instance sees values the other
		// wrote, because both reach the same device.
		FutureTask<Integer> t = new FutureTask<>(() -> {
			copy.Set_DeviceNo(d.Get_DeviceNo());
			copy.Set_Par(4, 44);
			return copy.Get_Par(3);
		});
		new Thread(t).start();
		assertEquals(33, t.get());
		assertEquals(44, d.Get_Par(4));
	}

	@Test
	void debugListener() throws Exception {
		RenvoRaDevice d = connect();
		List<String> seen = new ArrayList<>();
		d.setDebugListener(new RenvoRaDebugListener() {
			public void enter(String name) {
				seen.add(name);
			}

			public void leave() {
				// A null marks a leave, so enters and leaves can be counted from one list.
				seen.add(null);
			}

			public void message(String text, int prio) {}

			public void tryLater(int packetIndex, int count) {}

			public void sendAgain(int packetIndex, int receivedIndex, int command) {}

			public void recvAgain(int expectedIndex, int receivedIndex, int command) {}
		});
		d.Get_Par(1);
		d.Stop_Process(1);
		d.Get_FPar_All_Double(new double[80]);
		// Entered names carry the parameter index, as in "getPar (1)".
		assertTrue(seen.contains("getPar (1)"));
		long leaves = seen.stream().filter(s -> s == null).count();
		assertEquals(seen.size() - leaves, leaves); // every enter is left
	}

	@Test
	void wrongPassword() throws Exception {
		try (StandInDevice p = StandInDevice.start(Firmware.UDP, 11, "secret")) {
			RenvoRaDevice d = new RenvoRaDevice();
			// A wrong password gives 2002 for both a parameter read and Processor_Type; a second
			// entry with the right password on the same device then works.
			d.Set_DeviceNo(entry("wrong", p.port()));
			assertEquals(2002, code(() -> d.Get_Par(1)));
			assertEquals(2002, code(d::Processor_Type));
			d.Set_DeviceNo(entry("secret", p.port()));
			assertEquals(0, d.Get_Par(1));
		}
	}

	@Test
	void simulatedLossOfZeroLosesNoPacket() throws Exception {
		RenvoRaDirectDevice add = new RenvoRaDirectDevice(LO, dev.port(), "", 3, 200, 5, 200, 20, 100, 0);
		// Sends one 8-byte datagram to the socket's own port 20000 times; a receive that waits
		// past the 500 ms timeout fails the test.
		try (PMDS s = new PMDS(0, add)) {
			s.setSoTimeout(500);
			DatagramPacket p = new DatagramPacket(new byte[8], 8, LO, s.getLocalPort());
			synchronized (s) {
				for (int i = 0; i < 20000; i++) { // each one sent to itself must arrive
					s.send(p);
					s.receive(p);
				}
			}
		}
	}

	@Test
	void noDeviceAnswering() throws Exception {
		// A bound socket that never reads or answers; the read is expected to end with 2001 rather
		// than hang.
		try (DatagramSocket silent = new DatagramSocket(0, LO)) {
			RenvoRaDevice d = new RenvoRaDevice();
			int no = newNo();
			d.Add_Entry(no, LO, "", 20, 0, silent.getLocalPort());
			d.Set_DeviceNo(no);
			assertEquals(2001, code(() -> d.Get_Par(1)));
		}
	}

	@Test
	void loadProcessFileNames() throws Exception {
		RenvoRaDevice d = connect();
		Path bad = file("prog.bin", 10);
		// A name ending in .bin gives 202; a missing .TB1 file gives 200.
		assertEquals(202, code(() -> d.Load_Process(bad.toString())));
		assertEquals(200, code(() -> d.Load_Process(dir.resolve("none.TB1").toString())));
	}

	@Test
	void bootFileNames() throws Exception {
		RenvoRaDevice d = connect();
		Path noDigit = file("boot.img", 10), notBtl = file("renvora11.bin", 10);
		// boot.img and renvora11.bin are both refused with 204; a well-formed name of a file that
		// does not exist gives 200.
		assertEquals(204, code(() -> d.Boot(noDigit.toString())));
		assertEquals(204, code(() -> d.Boot(notBtl.toString())));
		assertEquals(200, code(() -> d.Boot(dir.resolve("renvora11.btl").toString())));
	}

	/** what a device played by the test sends for a datagram: {status, index, R0, R1, R2}, or null for nothing */
	interface Answers {
		int[] to(int command, int index, int length);
	}

	/** a device on a plain socket, for device behaviour (lost or late answers) that the stand-in does not show */
	static DatagramSocket play(Answers answers) throws Exception {
		DatagramSocket s = new DatagramSocket(0, LO);
		Thread t = new Thread(() -> {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			try {
				while (true) {
					s.receive(p);
					// Command from bytes 0-3 and index from bytes 4-7 of each request,
					// little-endian.
					ByteBuffer in = ByteBuffer.wrap(p.getData()).order(ByteOrder.LITTLE_ENDIAN);
					int[] a = answers.to(in.getInt(0), in.getInt(4), p.getLength());
					if (a != null) {
						// Each answer is a fixed 32-byte datagram: the ints of a, little-endian,
						// followed by zeros.
						ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
						Arrays.stream(a).forEach(out::putInt);
						s.send(new DatagramPacket(out.array(), 32, p.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		// Daemon, so a thread still blocked in receive does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return s;
	}

	/** a table entry with short timeouts (100 ms) and AllowedErrors 1 for a played device */
	RenvoRaDevice connect(DatagramSocket s) throws Exception {
		RenvoRaDevice d = new RenvoRaDevice();
		int no = newNo();
		d.Add_Entry(no, LO, "", 100, 100, 1, 10, 10, 5, 0, s.getLocalPort());
		d.Set_DeviceNo(no);
		return d;
	}

	@Test
	void lateAnswerOfAnOlderCommand() throws Exception {
		int[] reads = {0};
		// the first Par read gets only a late answer to the version query before it; its own answer is lost
		try (DatagramSocket s = play((command, index, length) -> command == 1000 ? new int[] {0, index, 300, 0, 2}
				: reads[0]++ == 0 ? new int[] {0, index - 1, 111} : new int[] {0, index, 42})) {
			// The 111 carries index-1, so accepting it would return 111; the read must wait past
			// that stale answer until one with its own index brings 42.
			assertEquals(42, connect(s).Get_Par(1));
		}
	}

	@Test
	void versionAskedTwice() throws Exception {
		// 299 to the first (52-byte) query asks for a second one; its answer, UDP only, decides the transport
		try (DatagramSocket s = play((command, index, length) -> command != 1000 ? new int[] {0, index, 42}
				: length == 52 ? new int[] {0, index, 299, 0, 1} : new int[] {0, index, 310, 0, 2})) {
			// Only requests other than 1000 are answered with 42, so getting 42 shows the
			// connection was set up after both version queries.
			assertEquals(42, connect(s).Get_Par(1));
		}
	}

	@Test
	void fifoWriteNeverConfirmed() throws Exception {
		// every write (25, again as 125) gets its go-ahead, but the data is never confirmed
		try (DatagramSocket s = play((command, index, length) -> length == 1408 ? null
				: new int[] {0, index, command == 1000 ? 300 : 3, 0, 2})) {
			RenvoRaDevice d = connect(s);
			// assertTimeoutPreemptively runs the call in another thread and fails after 20 s, so
			// endless retrying fails the test instead of hanging it; code 2000 is expected.
			assertEquals(2000, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> code(() -> d.SetFifo_Long(4, new int[] {1}, 1))));
		}
	}
}
