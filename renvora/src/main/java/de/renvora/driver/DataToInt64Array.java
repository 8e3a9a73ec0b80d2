package de.renvora.driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class converts the received bytes to a Java long array from the
 * basic data types of the returned array (Int, Float, Long, Double etc.).
 *
 */
class DataToInt64Array extends DataToArrayConverter {

	protected long[] Array;

	DataToInt64Array(int Size, int SourceType) {
		super(Size);
		Array = new long[Size];
		this.SourceType = SourceType;
	}

	long[] getArray() {
		return Array;
	}

	@Override
	void storeBytesImpl(byte[] Bytes, int BytesIndex, int IndexStart, int Amount) {

		switch (SourceType) {
		case RenvoRaDirectDevice.DATATYPE_SHORT:
		case RenvoRaDirectDevice.DATATYPE_INT:
		// Type 8 is read here as 4-byte integers, not as single bytes.
		case RenvoRaDirectDevice.DATATYPE_STRING:
			for (int i = 0; i < Amount; i++) {
				Array[IndexStart + i] = RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4);
			}
			break;

		case RenvoRaDirectDevice.DATATYPE_FLOAT:
			for (int i = 0; i < Amount; i++) {
				// The float is cast to int first, so values beyond the int range are clamped to
				// Integer.MIN_VALUE or MAX_VALUE and NaN becomes 0 before widening to long.
				Array[IndexStart + i] = (int) Float.intBitsToFloat(RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4));
			}
			break;

		case DATATYPE_DOUBLE:
			for (int i = 0; i < Amount; i++) {
				// Same int clamping as for floats: doubles outside the int range saturate, and
				// fractions are truncated toward zero.
				Array[IndexStart + i] = (int) ByteBuffer.wrap(Bytes, BytesIndex + i * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
						.getDouble();
			}
			break;

		case DATATYPE_INT64:
			for (int i = 0; i < Amount; i++) {
				Array[IndexStart + i] = ByteBuffer.wrap(Bytes, BytesIndex + i * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
						.getLong();
			}
			break;
		default:
			break;
		}
	}

	/*
	 * Converts the values from index 1 on to a text. It is assumed that this
	 * text is ended with its first zero value.
	 */
	String getString() {
		StringBuilder Str = new StringBuilder(0);
		int n = 1;
		while (n < Array.length && Array[n] != 0) {
			Str.append((char) Array[n]);
			n++;
		}
		return Str.toString();
	}
}
