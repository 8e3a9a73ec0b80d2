package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.renvora.driver.RenvoRaDevice.first_pcarray_index_t;
import de.renvora.stub.Firmware;
import de.renvora.stub.StandInDevice;
import java.net.InetAddress;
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
		d.Set_DeviceNo(nextNo++);
		return d;
	}

	Path file(String name, int size) throws Exception {
		return Files.write(dir.resolve(name), new byte[size]);
	}

	static int code(Executable e) {
		return assertThrows(RenvoRaCommunicationError.class, e).getCode();
	}

	/** counts the listener's open enter calls */
	static int[] depth(RenvoRaDevice d) {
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
		d.Get_Par_All(p, ONE);
		assertEquals(-7, p[80]);
		d.Set_FPar(1, 1.5f);
		d.Set_FPar_Double(80, 0.1); // 1280: the double in two words
		assertEquals(0.1, d.Get_FPar_Double(80));
		assertEquals(0.1f, d.Get_FPar(80));
		d.Set_FPar_Double(2, -1e300);
		double[] g = new double[81];
		d.Get_FPar_Block_Double(g, 79, 2, ONE); // 279: two words per value
		assertEquals(0.1, g[2]);
		d.Get_FPar_All_Double(g);
		assertArrayEquals(new double[] {1.5, -1e300}, new double[] {g[0], g[1]});
		assertEquals(0.1, g[79]);
	}

	@Test
	void processes() throws Exception {
		RenvoRaDevice d = connect(dev);
		int free = dev.state.freeMemory();
		d.Load_Process(file("prog.TC01", 3000).toString()); // 'T' at length-4, processor C for T12
		assertEquals(free - 3000, dev.state.freeMemory());
		assertEquals(205, code(() -> d.Load_Process(file("prog.TB01", 10).toString())));
		assertEquals(202, code(() -> d.Load_Process(file("prog.TC1", 10).toString())));
		d.Start_Process(1);
		assertEquals(1, d.Process_Status(1));
		d.Stop_Process(1);
		assertEquals(2, d.Process_Status(1));
	}

	@Test
	void bootAndSystemFacts() throws Exception {
		RenvoRaDevice d = connect(dev);
		int[] open = depth(d);
		d.Set_Par(1, 5);
		assertEquals(3, d.Test_Version()); // nothing booted yet
		d.Boot(BTL121); // version query, then command 50
		assertEquals(0, open[0]);
		assertEquals(0, d.Get_Par(1));
		assertEquals(0, d.Test_Version());
		assertEquals(1012, d.Processor_Type());
		assertEquals(dev.state.freeMemory() / 4 * 4, d.Free_Mem(0)); // processor code 1012 counts 4-byte words
		d.Load_Process(file("prog.TC01", 400).toString());
		d.Start_Process(1);
		assertEquals(dev.state.workload(), d.Workload());
		try (StandInDevice n = StandInDevice.start(Firmware.UDP, 11, "")) {
			RenvoRaDevice dn = connect(n);
			assertEquals(205, code(() -> dn.Boot(BTL121))); // firmware 300 cannot boot a RenvoRa-X image
			assertFalse(n.state.booted());
		}
	}
}
