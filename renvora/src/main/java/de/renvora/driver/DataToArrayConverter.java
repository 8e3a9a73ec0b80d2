package de.renvora.driver;

abstract class DataToArrayConverter {
	static final int DATATYPE_DOUBLE = 6;
	static final int DATATYPE_INT64 = 7;

	protected int SourceType; // the type of the source data
	private int offset = 0; // Offset relative to Index = 0
	final int size;  // number of array elements


	DataToArrayConverter(int size) {
		this.size = size;
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	int getOffset() {
		return offset;
	}

	/**
	 * Stores raw bytes into the Java primitive array, clipping the range to
	 * the array bounds after applying the offset.
	 */
	void storeBytes(byte[] Bytes, int BytesIndex, int IndexStart, int Amount) {

		// DATATYPE_DOUBLE and DATATYPE_INT64 step 8 bytes per value here. Every other source type
		// steps 4 bytes when the start is clipped.
		int BytesPerValue = 4;
		if (SourceType == DATATYPE_DOUBLE || SourceType == DATATYPE_INT64)
			BytesPerValue = 8;

		if (offset != 0)
			IndexStart -= offset;
		// Values before index 0 are skipped. Example: IndexStart 4, offset 6, Amount 5 gives
		// IndexStart -2, Amount 3, and BytesIndex advanced by 8 for 4-byte values.
		if (IndexStart < 0) { // maybe shorten the part that is written
			Amount += IndexStart;
			BytesIndex -= IndexStart * BytesPerValue;
			IndexStart = 0;
		}
		// Amount can end up zero or negative, and then the subclasses write nothing.
		if (IndexStart + Amount > size)
			Amount = size - IndexStart;

		storeBytesImpl(Bytes, BytesIndex, IndexStart, Amount);
	}

	abstract void storeBytesImpl(byte[] Bytes, int BytesIndex, int IndexStart, int Amount);

	public void setSourceType(int SourceType) {
		if (SourceType == RenvoRaDirectDevice.DATATYPE_LONG) // source type 4 is handled as type 3
			SourceType = RenvoRaDirectDevice.DATATYPE_INT;
		this.SourceType = SourceType;
	}

	public int getSourceType() {
		return SourceType;
	}
}
