// Stand-in for the RenvoRa device, no part of the driver: everything the device keeps between requests.
package de.renvora.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The state of the stand-in device, shared by its UDP and TCP sides. Every answer is computed from
 * it. Parameter words live in one map keyed by the address the driver sends (1000+i Par, 900+n
 * process status, 910+n process delay); FPar values are kept as doubles by index.
 */
public class DeviceState {
	/** memory of the stand-in in bytes; Free_Mem reports what the booted image, the processes and the arrays leave */
	public static final int MEMORY = 64 * 1024 * 1024;

	public final Firmware firmware;
	/** processor: 9, 10, 11 or 12 */
	public final int processor;
	/** password, or "" for none */
	public final String password;
	private final String layoutText;

	private final Map<Integer, Integer> words = new HashMap<>();
	private final Map<Integer, Double> fpar = new HashMap<>();
	private final Map<Integer, DataArray> arrays = new TreeMap<>();
	private byte[] bootImage;
	private int bootDigit = -1;
	private int loadedBytes, loadCount;

	public DeviceState(Firmware firmware, int processor, String password, String layoutText) {
		this.firmware = firmware;
		this.processor = processor;
		this.password = password == null ? "" : password;
		this.layoutText = layoutText;
		declare();
	}

	/** the layout that ships with the stand-in */
	public static String defaultLayout() throws IOException {
		try (InputStream in = DeviceState.class.getResourceAsStream("/layout.txt")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** (re)creates the arrays of the layout, all zero and all Fifos empty */
	private synchronized void declare() {
		arrays.clear();
		try (BufferedReader r = new BufferedReader(new java.io.StringReader(layoutText))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.replaceAll("#.*", "").trim();
				if (line.isEmpty()) {
					continue;
				}
				String[] f = line.split("\\s+");
				int nr = Integer.parseInt(f[0]);
				arrays.put(nr, new DataArray(nr, typeCode(f[1]), Integer.parseInt(f[2]),
						f.length > 3 && f[3].equalsIgnoreCase("fifo")));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static int typeCode(String name) {
		switch (name.toLowerCase()) {
		case "byte": return 1;
		case "short": return 2;
		case "long": return 3;
		case "int": return 4;
		case "float": return 5;
		case "double": return 6;
		case "int64": return 7;
		case "string": return 8;
		default: throw new IllegalArgumentException("unknown type in layout: " + name);
		}
	}

	public boolean passwordOk(String given) {
		return password.equals(given == null ? "" : given);
	}

	// ---- parameter words (Par, process status, process delay) ----

	public synchronized int getWord(int address) {
		return words.getOrDefault(address, 0);
	}

	public synchronized void setWord(int address, int value) {
		words.put(address, value);
	}

	public synchronized double getFPar(int index) {
		return fpar.getOrDefault(index, 0.0);
	}

	public synchronized void setFPar(int index, double value) {
		fpar.put(index, value);
	}

	/** the word(s) at a parameter address: 1101..1180 FPar as float bits, 1201..1280 FPar as double bits (low word first), else a parameter word */
	public synchronized long read(int a) {
		if (a > 1100 && a <= 1180) {
			return Float.floatToIntBits((float) getFPar(a - 1100)) & 0xFFFFFFFFL;
		}
		if (a > 1200 && a <= 1280) {
			return Double.doubleToRawLongBits(getFPar(a - 1200));
		}
		return getWord(a) & 0xFFFFFFFFL;
	}

	/** stores at a parameter address; high is used by the double FPar only */
	public synchronized void write(int a, int low, int high) {
		if (a > 1100 && a <= 1180) {
			setFPar(a - 1100, Float.intBitsToFloat(low));
		} else if (a > 1200 && a <= 1280) {
			setFPar(a - 1200, Double.longBitsToDouble((long) high << 32 | low & 0xFFFFFFFFL));
		} else {
			setWord(a, low);
		}
	}

	/** command 13: n little-endian words from start on (1.. Par, 101.. FPar float, 201.. FPar double as two words each) */
	public synchronized byte[] parameterBlock(int start, int n) {
		ByteBuffer b = ByteBuffer.allocate(4 * n).order(ByteOrder.LITTLE_ENDIAN);
		for (int k = 0; k < n; k++) {
			b.putInt(start > 200 ? (int) (read(1000 + start + k / 2) >>> (k % 2 * 32)) : (int) read(1000 + start + k));
		}
		return b.array();
	}

	// ---- processes: status 0 not initialised, 1 running, 2 stopped ----

	public synchronized void startProcess(int n) {
		if (loadCount > 0) {
			words.put(900 + n, 1);
		}
	}

	public synchronized void stopProcess(int n) {
		if (getWord(900 + n) == 1) {
			words.put(900 + n, 2);
		}
	}

	public synchronized void clearProcess(int n) {
		words.put(900 + n, 0);
	}

	public synchronized int running() {
		int r = 0;
		for (int n = 1; n <= 15; n++) {
			if (getWord(900 + n) == 1) {
				r++;
			}
		}
		return r;
	}

	/** stores a loaded process image */
	public synchronized void loadProcess(byte[] image) {
		loadCount++;
		loadedBytes += image.length;
	}

	/** a boot starts the device afresh with the image: parameters, processes and arrays are reset */
	public synchronized void boot(byte[] image, int digit) {
		bootImage = image;
		bootDigit = digit;
		words.clear();
		fpar.clear();
		loadCount = 0;
		loadedBytes = 0;
		declare();
	}

	public synchronized boolean booted() {
		return bootImage != null;
	}

	public synchronized int bootDigit() {
		return bootDigit;
	}

	// ---- system facts ----

	/** workload in percent: 5 for the idle system and 15 for each running process, at most 100 */
	public synchronized int workload() {
		return Math.min(100, 5 + 15 * running());
	}

	/** free bytes: the memory less the booted image, the loaded processes and the declared arrays */
	public synchronized int freeMemory() {
		long used = (bootImage == null ? 0 : bootImage.length) + loadedBytes;
		for (DataArray a : arrays.values()) {
			used += (long) (a.size + 1) * a.width();
		}
		return (int) Math.max(0, MEMORY - used);
	}

	// ---- arrays ----

	/** the Data array or Fifo with this number, or null */
	public synchronized DataArray array(int number) {
		return arrays.get(number);
	}
}
