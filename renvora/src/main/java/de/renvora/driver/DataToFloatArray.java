/*
 * Decodes received bytes into a float array according to the source type, filling only the range
 * that storeBytes has already clipped. Four-byte integer and float values come through extractInt,
 * while double and 64-bit values are read as little-endian 8-byte fields and narrowed to float.
 * Unknown source types leave the zeros in place.
 */
package de.renvora.driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class converts the received bytes to a Java float array from the
 * basic data types of the returned array (Int, Float, Long, Double etc.).
 */
class DataToFloatArray extends DataToArrayConverter {

	protected float[] Array;

	DataToFloatArray(int Size, int SourceType) {

		super(Size);
		Array = new float[Size];
		this.SourceType = SourceType;
	}

	float[] getArray() {
		return Array;
	}

	@Override
	void storeBytesImpl(byte[] Bytes, int BytesIndex, int IndexStart, int Amount) {

		switch (SourceType) {
		case RenvoRaDirectDevice.DATATYPE_SHORT:
		case RenvoRaDirectDevice.DATATYPE_INT:
			for (int i = 0; i < Amount; i++)
				Array[IndexStart + i] = RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4);
			break;

		case RenvoRaDirectDevice.DATATYPE_FLOAT:
			for (int i = 0; i < Amount; i++)
				Array[IndexStart + i] = Float.intBitsToFloat(RenvoRaDirectDevice.extractInt(Bytes, BytesIndex + i * 4));
			break;

		case DATATYPE_DOUBLE:
			for (int i = 0; i < Amount; i++) {
				Array[IndexStart + i] = (float) ByteBuffer.wrap(Bytes, BytesIndex + i * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
						.getDouble();
			}
			break;

		// The long is widened to float implicitly, so values above 2^24 in magnitude round, for
		// example 16777217 becomes 16777216.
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

}
