package de.renvora.driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class converts the received bytes to a Java double array from the
 * basic data types of the returned array (Int, Float, Long, Double etc.).
 */
class DataToDoubleArray extends DataToArrayConverter {

	protected double[] Array;

	DataToDoubleArray(int Size, int SourceType) {

		super(Size);
		Array = new double[Size];
		this.SourceType = SourceType;
	}

	double[] getArray() {
		return Array;
	}

	@Override
	void storeBytesImpl(byte[] Bytes, int BytesIndex, int IndexStart, int Amount) {

		// Types 2 and 3 are 4-byte integers and type 5 is 4-byte float bits. DATATYPE_DOUBLE and
		// DATATYPE_INT64 are 8-byte little-endian values. Unknown types leave zeros.
		switch (SourceType) {
		case RenvoRaDirectDevice.DATATYPE_SHORT:
		case RenvoRaDirectDevice.DATATYPE_INT:
			for (int i = 0; i < Amount; i++) {
				Array[IndexStart + i] = RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4);
			}
			break;

		case RenvoRaDirectDevice.DATATYPE_FLOAT:
			for (int i = 0; i < Amount; i++) {
				Array[IndexStart + i] = Float.intBitsToFloat(RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4));
			}
			break;

		case DATATYPE_DOUBLE:
			for (int i = 0; i < Amount; i++) {
				Array[IndexStart + i] = ByteBuffer.wrap(Bytes, BytesIndex + i * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
						.getDouble();
			}
			break;

		case DATATYPE_INT64:
			for (int i = 0; i < Amount; i++) {
				// 64-bit integers larger in magnitude than 2^53 lose their low bits as doubles.
				Array[IndexStart + i] = ByteBuffer.wrap(Bytes, BytesIndex + i * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
						.getLong();
			}
			break;
		default:
			break;
		}

	}
}
