// Stand-in for the RenvoRa device, no part of the driver: one declared Data array or Fifo of the device.
package de.renvora.stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Data array or Fifo as the device keeps it: values in the array's own type, stored little-endian
 * at their native width. Arrays keep the elements 0..size; a Fifo keeps size values in a ring.
 */
public class DataArray {
	public final int number;
	public final int type;   // 1 byte, 2 short, 3 long, 4 int, 5 float, 6 double, 7 int64, 8 string
	public final int size;
	public final boolean fifo;
	private final ByteBuffer data;
	private int head, count; // Fifo only: oldest value and number of values held

	public DataArray(int number, int type, int size, boolean fifo) {
		this.number = number;
		this.type = type;
		this.size = size;
		this.fifo = fifo;
		data = ByteBuffer.allocate((size + 1) * width(type)).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** bytes per value of a type code */
	public static int width(int type) {
		switch (type) {
		case 1: case 8: return 1;
		case 2: return 2;
		case 6: case 7: return 8;
		default: return 4;
		}
	}

	public int width() {
		return width(type);
	}

	public boolean isFloating() {
		return type == 5 || type == 6;
	}

	/** element i (0..size) as a double */
	public synchronized double getDouble(int i) {
		int p = i * width();
		switch (type) {
		case 1: case 8: return data.get(p);
		case 2: return data.getShort(p);
		case 5: return data.getFloat(p);
		case 6: return data.getDouble(p);
		case 7: return data.getLong(p);
		default: return data.getInt(p);
		}
	}

	/** element i as a long; floating values are truncated */
	public synchronized long getLong(int i) {
		int p = i * width();
		switch (type) {
		case 5: case 6: return (long) getDouble(i);
		case 1: case 8: return data.get(p);
		case 2: return data.getShort(p);
		case 7: return data.getLong(p);
		default: return data.getInt(p);
		}
	}

	/** stores v at element i, converted to the array's type */
	public synchronized void setDouble(int i, double v) {
		int p = i * width();
		switch (type) {
		case 5: data.putFloat(p, (float) v); break;
		case 6: data.putDouble(p, v); break;
		default: setLong(i, (long) v);
		}
	}

	/** stores v at element i, converted to the array's type */
	public synchronized void setLong(int i, long v) {
		int p = i * width();
		switch (type) {
		case 1: case 8: data.put(p, (byte) v); break;
		case 2: data.putShort(p, (short) v); break;
		case 5: data.putFloat(p, v); break;
		case 6: data.putDouble(p, v); break;
		case 7: data.putLong(p, v); break;
		default: data.putInt(p, (int) v);
		}
	}

	/** the native bytes of elements first..first+n-1 */
	public synchronized byte[] getRaw(int first, int n) {
		byte[] b = new byte[n * width()];
		data.get(first * width(), b, 0, b.length);
		return b;
	}

	/** stores native bytes from element first on */
	public synchronized void setRaw(int first, byte[] b, int off, int len) {
		data.put(first * width(), b, off, len);
	}

	/** the length of a string kept from element 0 on: the values up to the first 0 */
	public synchronized int stringLength() {
		int n = 0;
		while (n <= size && getLong(n) != 0) {
			n++;
		}
		return n;
	}

	/** whether elements first..first+n-1 lie inside 0..size */
	public boolean inRange(int first, int n) {
		return first >= 0 && n >= 0 && first + n <= size + 1;
	}

	// ---- Fifo ----

	public synchronized int used() {
		return count;
	}

	public synchronized int free() {
		return size - count;
	}

	public synchronized void clear() {
		head = 0;
		count = 0;
	}

	/** ring position of the k-th value after the oldest */
	private int slot(int k) {
		return (head + k) % size;
	}

	/** appends n native values; false when there is no room for all of them */
	public synchronized boolean push(byte[] b, int off, int n) {
		if (n > free()) {
			return false;
		}
		int w = width();
		for (int k = 0; k < n; k++) {
			data.put(slot(count + k) * w, b, off + k * w, w);
		}
		count += n;
		return true;
	}

	/** the native bytes of the n oldest values, without removing them; null when fewer are held */
	public synchronized byte[] peek(int n) {
		if (n > count) {
			return null;
		}
		int w = width();
		byte[] b = new byte[n * w];
		for (int k = 0; k < n; k++) {
			data.get(slot(k) * w, b, k * w, w);
		}
		return b;
	}

	/** removes the n oldest values */
	public synchronized void drop(int n) {
		head = slot(n);
		count -= n;
	}
}
