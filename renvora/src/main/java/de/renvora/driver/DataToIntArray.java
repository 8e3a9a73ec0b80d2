package de.renvora.driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class converts the received bytes to a Java int array from the
 * basic data types of the returned array (Int, Float, Long, Double etc.).
 *
 */
class DataToIntArray extends DataToArrayConverter {

	protected int[] Array;

	DataToIntArray(int Size, int SourceType) {
		super(Size);
		Array = new int[Size];
		this.SourceType = SourceType;
	}

	int[] getArray() {
		return Array;
	}

	@Override
	void storeBytesImpl(byte[] Bytes, int BytesIndex, int IndexStart, int Amount) {

		// Type 8 is decoded as 4-byte integers here, as in the long converter.
		switch (SourceType) {
			case RenvoRaDirectDevice.DATATYPE_SHORT:
			case RenvoRaDirectDevice.DATATYPE_INT:
			case RenvoRaDirectDevice.DATATYPE_STRING:
				for (int i = 0; i < Amount; i++) {
					Array[IndexStart + i] = RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4);
				}
				break;

			case RenvoRaDirectDevice.DATATYPE_FLOAT:
				for (int i = 0; i < Amount; i++) {
					// The (int) cast truncates toward zero, clamps at the int range, and turns NaN
					// into 0.
					Array[IndexStart + i] = (int) Float.intBitsToFloat(RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4));
				}
				break;

			case DATATYPE_DOUBLE:
				for (int i = 0; i < Amount; i++) {
					Array[IndexStart + i] = (int) ByteBuffer.wrap(Bytes, BytesIndex + i * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
							.getDouble();
				}
				break;

			case DATATYPE_INT64:
				for (int i = 0; i < Amount; i++) {
					// Casting a long to int keeps only its low 32 bits, so large values wrap.
					Array[IndexStart + i] = (int) ByteBuffer.wrap(Bytes, BytesIndex + i * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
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
