/*
 * Copies received bytes unchanged into a byte array when the source type is byte or string, and
 * reads that array back as text up to its first zero byte.
 */
package de.renvora.driver;

class DataToByteArray extends DataToArrayConverter {

	protected byte[] Array;

	DataToByteArray(int Size, int SourceType) {
		super(Size);
		Array = new byte[Size];
		this.SourceType = SourceType;
	}

	byte[] getArray() {
		return Array;
	}

	@Override
	void storeBytesImpl(byte[] Bytes, int BytesIndex, int IndexStart, int Amount) {
		switch (SourceType) {
		case RenvoRaDirectDevice.DATATYPE_BYTE:
		case RenvoRaDirectDevice.DATATYPE_STRING:
			// Amount is negative when the clipped start lies past the array end, so nothing is
			// copied.
			if (Amount >= 0)
				System.arraycopy(Bytes, BytesIndex, Array, IndexStart, Amount);
			break;
		default:
			break;
		}
	}

	String getString() {
		StringBuilder Str = new StringBuilder(0);
		int n = 0;
		while (n < Array.length && Array[n] != 0) {
			Str.append((char) Array[n]);
			n++;
		}
		return Str.toString();
	}
}
