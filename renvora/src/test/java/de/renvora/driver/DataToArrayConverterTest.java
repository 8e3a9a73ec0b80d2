/*
 * Checks the DataToArrayConverter subclasses, which decode a little-endian byte stream into int,
 * float, double, long or byte arrays. Each test builds its input with le and hands it to
 * storeBytes, either directly or through store, then reads getArray or getString. The first test
 * covers how the converter's offset, the element position and the amount clip what is written. The
 * others cover, per target type, which source type codes are decoded, how narrowing behaves and
 * which codes leave the array untouched.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

class DataToArrayConverterTest {

	/** Little-endian stream: Integer and Float take 4 bytes, Long and Double 8. */
	private static byte[] le(Number... v) {
		// Eight bytes per value is the widest case, so the buffer cannot overflow; any Number that
		// is not Integer, Float or Long is written as a double.
		ByteBuffer b = ByteBuffer.allocate(8 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		for (Number n : v) {
			if (n instanceof Integer) b.putInt(n.intValue());
			else if (n instanceof Float) b.putFloat(n.floatValue());
			else if (n instanceof Long) b.putLong(n.longValue());
			else b.putDouble(n.doubleValue());
		}
		// Trims to the bytes actually written, e.g. le(10, 11) gives 8 bytes, le(1.5) gives 8 and
		// le(1, 2L) gives 12.
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	private static <C extends DataToArrayConverter> C store(C c, byte[] bytes) {
		// Decodes from byte 0 into element 0 with c.size values, so the whole array is filled from
		// the start of the stream.
		c.storeBytes(bytes, 0, 0, c.size);
		return c;
	}

	@Test
	void storeBytesClipsByOffsetAndSize() {
		byte[] ints = le(10, 11, 12, 13, 14, 15, 16);
		DataToIntArray a = new DataToIntArray(4, 3);
		a.setOffset(6);
		// Position 4 minus offset 6; the skipped values are 10 and 11, so 12, 13 and 14 fill
		// elements 0 to 2 and element 3 keeps 0.
		a.storeBytes(ints, 0, 4, 5); // start -2: two values skipped, three stored
		assertArrayEquals(new int[] { 12, 13, 14, 0 }, a.getArray());

		DataToIntArray b = new DataToIntArray(4, 3);
		// Byte 4 is where the value 11 starts; the values go to elements 2 and 3, and the other
		// three of the five have no room.
		b.storeBytes(ints, 4, 2, 5); // from byte 4, cut at the end
		assertArrayEquals(new int[] { 0, 0, 11, 12 }, b.getArray());
		b.storeBytes(ints, 0, 5, 3); // wholly past the end: nothing
		assertArrayEquals(new int[] { 0, 0, 11, 12 }, b.getArray());

		DataToDoubleArray d = new DataToDoubleArray(2, DataToArrayConverter.DATATYPE_DOUBLE);
		d.setOffset(1);
		// Offset 1 with position 0 skips the first double, 1.5.
		d.storeBytes(le(1.5, 2.5, 3.5), 0, 0, 3); // doubles skip 8 bytes each
		assertArrayEquals(new double[] { 2.5, 3.5 }, d.getArray());

		DataToInt64Array e = new DataToInt64Array(2, DataToArrayConverter.DATATYPE_INT64);
		e.setOffset(1);
		e.storeBytes(le(1L, -2L, 3L), 0, 0, 3); // so do 64-bit integers
		assertArrayEquals(new long[] { -2, 3 }, e.getArray());

		DataToByteArray y = new DataToByteArray(2, 1);
		// The room left is size 2 minus position 4, which is -2 values.
		y.storeBytes(new byte[] { 1, 2, 3 }, 0, 4, 3); // negative amount: nothing, no exception
		assertArrayEquals(new byte[2], y.getArray());
	}

	@Test
	void intConverterDecodesEachSourceType() {
		DataToIntArray c = new DataToIntArray(1, 0);
		c.setSourceType(4); // handled as 3
		assertEquals(-7, store(c, le(-7)).getArray()[0]);
		assertEquals(-7, store(new DataToIntArray(1, 8), le(-7)).getArray()[0]);
		// Type 5 decodes floats and casts them to int: -2.75 truncates toward zero to -2, NaN
		// becomes 0 and 1e10 saturates at Integer.MAX_VALUE, as Java's float-to-int cast does.
		assertArrayEquals(new int[] { -2, 0, Integer.MAX_VALUE },
				store(new DataToIntArray(3, 5), le(-2.75f, Float.NaN, 1e10f)).getArray());
		// Type 6 decodes a double and truncates it the same way: -3.75 gives -3.
		assertEquals(-3, store(new DataToIntArray(1, 6), le(-3.75)).getArray()[0]);
		// Type 7 reads 8-byte longs and keeps the low 32 bits: 0x1_0000_0005 gives 5.
		assertEquals(5, store(new DataToIntArray(1, 7), le(0x1_0000_0005L)).getArray()[0]);
		// Type 0 decodes nothing, so the element keeps its initial 0.
		assertEquals(0, store(new DataToIntArray(1, 0), le(9)).getArray()[0]);
		// Neither the leading 2 nor the 'x' after the zero element appears in the text.
		assertEquals("Hi", store(new DataToIntArray(5, 3), le(2, 'H' + 0, 'i' + 0, 0, 'x' + 0)).getString());
	}

	@Test
	void floatConverterDecodesEachSourceType() {
		assertEquals(-7f, store(new DataToFloatArray(1, 3), le(-7)).getArray()[0]);
		assertEquals(-2.75f, store(new DataToFloatArray(1, 5), le(-2.75f)).getArray()[0]);
		// A double beyond the float range narrows to positive infinity instead of failing.
		assertEquals(Float.POSITIVE_INFINITY, store(new DataToFloatArray(1, 6), le(1e300)).getArray()[0]);
		// 2^40 is exact in a float, so the long converts without rounding.
		assertEquals(0x1p40f, store(new DataToFloatArray(1, 7), le(1L << 40)).getArray()[0]);
		assertEquals(0f, store(new DataToFloatArray(1, 0), le(9)).getArray()[0]);
	}

	@Test
	void doubleConverterDecodesEachSourceType() {
		// Type 2 also reads a 4-byte int here.
		assertEquals(-7, store(new DataToDoubleArray(1, 2), le(-7)).getArray()[0]);
		assertEquals(-2.75, store(new DataToDoubleArray(1, 5), le(-2.75f)).getArray()[0]);
		assertEquals(0.1, store(new DataToDoubleArray(1, 6), le(0.1)).getArray()[0]);
		// -5e15 lies within 2^53, so the long converts to a double exactly.
		assertEquals(-5e15, store(new DataToDoubleArray(1, 7), le(-5_000_000_000_000_000L)).getArray()[0]);
		assertEquals(0, store(new DataToDoubleArray(1, 0), le(1.0)).getArray()[0]);
	}

	@Test
	void int64ConverterDecodesEachSourceType() {
		assertEquals(-7, store(new DataToInt64Array(1, 3), le(-7)).getArray()[0]);
		assertEquals(-7, store(new DataToInt64Array(1, 8), le(-7)).getArray()[0]);
		// Float and double sources are clamped to the int range: -1e10f gives Integer.MIN_VALUE
		// and 1e12 gives Integer.MAX_VALUE, not the exact long.
		assertEquals(Integer.MIN_VALUE, store(new DataToInt64Array(1, 5), le(-1e10f)).getArray()[0]);
		assertEquals(Integer.MAX_VALUE, store(new DataToInt64Array(1, 6), le(1e12)).getArray()[0]);
		// Type 7 keeps the whole 64-bit value.
		assertEquals(Long.MIN_VALUE + 1, store(new DataToInt64Array(1, 7), le(Long.MIN_VALUE + 1)).getArray()[0]);
		assertEquals(0, store(new DataToInt64Array(1, 0), le(9)).getArray()[0]);
	}

	@Test
	void byteConverterCopiesOnlyByteTypes() {
		byte[] raw = { 'o', 'k', 0, 'z' };
		// Types 1 and 8 copy the raw bytes, getString for type 8 stops at the first zero byte so
		// 'z' is dropped, and type 3 leaves all four bytes zero.
		assertArrayEquals(raw, store(new DataToByteArray(4, 1), raw).getArray());
		assertEquals("ok", store(new DataToByteArray(4, 8), raw).getString());
		assertArrayEquals(new byte[4], store(new DataToByteArray(4, 3), raw).getArray());
	}
}
