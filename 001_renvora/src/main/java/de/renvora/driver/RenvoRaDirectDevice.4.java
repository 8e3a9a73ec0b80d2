package de.renvora.driver;

class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
	RenvoRaDebugListener adl = null;

	int Language = 1;

	volatile int version;

	/**
	 * Response buffer for the TCP path; data must hold at least max bytes.
	 */
	public class renvora_tcp_buffer_t {
		public int max; // max length of buffer

		public int used; // used for storing response length

		public int do_convert; // if != 0: data has to be converted

		public byte data[];

		public boolean as_char;
	};

	volatile renvora_tcp_info_t ati;

	/**
	 * All public accessors are synchronized, so only one request runs on this device at a time.
	 */
	public synchronized int getPar(int Index) throws RenvoRaCommunicationError {
		int RetVal = 0;
		if (adl != null)
			adl.enter("getPar (" + Index + ")");
		// Only an upper bound is checked here; any Index of 200 or less goes on to the transfer.
		if (Index > 200) {
			if (adl != null)
				adl.leave();
			// Language 1 selects the English message; any other value selects German.
			throw new IllegalArgumentException((Language == 1) ? "Index of requested parameter out of range (1 <= index <= 80)."
					: "Index des verlangten Parameters außerhalb des gültigen Bereichs (1 <= Index <= 80).");
		}
		// 0 selects the TCP path, 2 the standardCall path, and any other value is reported as
		// network error 2000.
		switch (renvora_tcp_or_udp()) {
			case 0: // tcp
				RetVal = renvora_tcp_get_par(Index);
				break;
			case 2:
				int[] Values = new int[4];
				// Values[0] = 1 reads a value, 6 writes one and 7 asks for a data type.
				Values[0] = 1;
				// The address is 1000 + Index for PAR, 1100 + Index for FPAR and 1200 + Index for
				// the double FPAR. Example: PAR_5 is 1005 and FPAR_5 is 1105.
				Values[1] = 1000 + Index;
				Values[3] = 0;
				Values[2] = 0;
				RetVal = standardCall(0, Values, 8,
					"Unable to load PAR_" + Index + ".", "PAR_" + Index,
					"Kann PAR_" + Index + " nicht laden", "PAR_" + Index,
					false, null);
				break;
			default: // no connection
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
						"Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
		if (adl != null)
			adl.leave();
		return RetVal;
	}

	public synchronized float getFPar(int Index) throws RenvoRaCommunicationError {
		int RetVal = 0;
		if (adl != null)
			adl.enter("getFPar (" + Index + ")");
		if ((Index < 1) || (Index > 80)) {
			if (adl != null)
				adl.leave();
			throw new IllegalArgumentException((Language == 1) ? "Index of requested float parameter out of range (1 <= index <= 80)."
					: "Index des verlangten float-Parameters außerhalb des gültigen Bereichs (1 <= Index <= 80).");
		}
		switch (renvora_tcp_or_udp()) {
			case 0: // tcp
				float fRetVal = renvora_tcp_get_fpar(Index);
				if (adl != null)
					adl.leave();
				return fRetVal;
			case 2:
				int[] Values = new int[4];
				Values[0] = 1;
				Values[1] = 1100 + Index;
				Values[3] = 0;
				Values[2] = 0;
				RetVal = standardCall(0, Values, 8,
					"Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
					"Kann FPAR_" + Index + " nicht laden", "FPAR_" + Index,
					false, null);
				if (adl != null)
					adl.leave();
				// The float comes back as its raw IEEE bit pattern inside an int.
				return Float.intBitsToFloat(RetVal);
			default: // no connection
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
						"Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
	}

public synchronized double getFParDouble(int Index) throws RenvoRaCommunicationError {
		int RetVal = 0;
		if (adl != null) adl.enter("getFParDouble (" + Index + ")");
		if ((Index < 1) || (Index > 80)) {
			if (adl != null) adl.leave();
			throw new IllegalArgumentException((Language == 1)?
				"Index of requested double parameter out of range (1 <= index <= 80)."
				:
				"Index des verlangten double-Parameters außerhalb des gültigen Bereichs (1 <= Index <= 80).");
		}
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				double fRetVal = renvora_tcp_get_fpar_double(Index);
				if (adl != null) adl.leave();
				return fRetVal;
			}
			case 2: {
				if (is_adwinx(version)) {
					int[] Values = new int[4];
					Values[0] = 1;
					Values[1] = 1200 + Index;
					Values[3] = 0;
					Values[2] = 0;
					standardCall(0, Values, 4, 
						"Unable to load FPAR_DOUBLE_" + Index + ".",
						"FPAR_DOUBLE_" + Index,
						"Kann FPAR_DOUBLE_" + Index + " nicht setzen",
						"FPAR_DOUBLE_" + Index,
						true,
						null);
					if (adl != null) adl.leave();
					// After the call, Values[0] is read as the low word and Values[1] as the high
					// word of the raw double, the same layout setFParDouble sends. Example:
					// Values[0] = 0 and Values[1] = 0x3FF00000 give 1.0.
					int i1 = Integer.reverseBytes(Values[0]);
					int i2 = Integer.reverseBytes(Values[1]);
					// The mask keeps a negative low word from sign-extending over the high word;
					// without it, an i2 of -1 would set all upper 32 bits.
					long data = (long)i1<<32|(long)(i2)&0x0FFFFFFFFL;
					return Double.longBitsToDouble(Long.reverseBytes(data));
				} else {
					int[] Values = new int[4];
					Values[0] = 1;
					Values[1] = 1100 + Index;
					Values[3] = 0;
					Values[2] = 0;
					RetVal = standardCall(0, Values, 8, 
						"Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
						"Kann FPAR_" + Index + " nicht laden", "FPAR_" + Index,
						false,
						null);
					if (adl != null) adl.leave();
					return (double) Float.intBitsToFloat(RetVal);
				}
			}
			default: { // no connection
				if (adl != null) adl.leave();
				throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}
		}
	}

	public synchronized void setPar(int Index, int NewValue)
			throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("setPar (" + Index + ", " + NewValue + ")");
		// Only an upper bound is checked; any Index of 9002 or less goes on to the transfer.
		if (Index > 9002) {
			if (adl != null)
				adl.leave();
			throw new IllegalArgumentException(
					(Language == 1) ?
							"Index of parameter out of range (1 <= index <= 80)."
							:
							"Index außerhalb des gültigen Bereichs (1 <= Index <= 80)");
		}
		switch (renvora_tcp_or_udp()) {
			case 0: // tcp
				renvora_tcp_set_par(Index, NewValue);
				break;
			case 2: {
				int[] Values = new int[4];
				Values[0] = 6;
				Values[1] = 1000 + Index;
				Values[2] = NewValue;
				standardCall(0, Values, 4,
					"Unable to set PAR_" + Index + ".", "PAR_" + Index,
					"Kann PAR_" + Index + " nicht setzen", "PAR_" + Index,
					false, null);
				break;
			}
			default: // no connection
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
						"Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
		if (adl != null)
			adl.leave();
	}

	public synchronized void setFPar(int Index, float NewValue)
			throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("setPar (" + Index + ", " + NewValue + ")");
		if ((Index < 1) || (Index > 80)) {
			if (adl != null)
				adl.leave();
			throw new IllegalArgumentException(
					(Language == 1) ? "Index of parameter out of range"
							: "Index des Parameters außerhalb des gültigen Bereichs");
		}
		switch (renvora_tcp_or_udp()) {
			case 0: // tcp
				renvora_tcp_set_fpar(Index, NewValue);
				break;
			case 2: {
				int[] Values = new int[4];
				Values[0] = 6;
				Values[1] = 1100 + Index;
				Values[2] = Float.floatToIntBits(NewValue);
				standardCall(0, Values, 4, 
					"Unable to set FPAR_" + Index + ".", "FPAR_" + Index,
					"Kann FPAR_" + Index + " nicht setzen", "FPAR_" + Index,
					false, null);
			}
				break;
			default: // no connection
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
						 "Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
		if (adl != null)
			adl.leave();
	}

public synchronized void setFParDouble(int Index, double NewValue) throws RenvoRaCommunicationError {
		if (adl != null) adl.enter("setPar (" + Index + ", " + NewValue + ")");
		if ((Index < 1) || (Index > 80)) {
			if (adl != null) adl.leave();
			throw new IllegalArgumentException((Language == 1) ? "Index of parameter out of range" : "Index des Parameters außerhalb des gültigen Bereichs");
		}
		switch(renvora_tcp_or_udp()) {
			case 0: { // tcp
				renvora_tcp_set_fpar_double(Index, NewValue);
				break;
			}
			case 2: {
				if (is_adwinx(version)) {
					int[] Values = new int[4];
					Values[0] = 6;
					Values[1] = 1200 + Index;
					// The double goes out as two words, low 32 bits in Values[2] and high 32 bits
					// in Values[3], each in natural byte order; the two byte reversals cancel out
					// to that. Example: 1.0 has raw bits 0x3FF0000000000000, so Values[2] = 0 and
					// Values[3] = 0x3FF00000.
					long data = Double.doubleToRawLongBits(NewValue);
					data = Long.reverseBytes(data);
	                Values[2] = Integer.reverseBytes((int)(data>>32));
	                Values[3] = Integer.reverseBytes((int)data);
					standardCall(0, Values, 4, 
						"Unable to set FPAR_" + Index + ".",
						"FPAR_" + Index, 
						"Kann FPAR_" + Index + " nicht setzen",
						"FPAR_" + Index, false, null);
				} else {
					// This system has no double parameter, so the value is narrowed to float and
					// written to the FPAR of the same index. Precision beyond float is lost.
					int[] Values = new int[4];
					Values[0] = 6;
					Values[1] = 1100 + Index;
					Values[2] = Float.floatToIntBits((float)(NewValue));
					standardCall(0, Values, 4, 
						"Unable to set FPAR_" + Index + ".",
						"FPAR_" + Index,
						"Kann FPAR_" + Index + " nicht setzen",
						"FPAR_" + Index,
						false,
						null);
				}
				break;
			}
			default: { // no connection
				if (adl != null) adl.leave();
				throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}
		}
		if (adl != null) adl.leave();
	}

	public synchronized int getProcessorType()
			throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getProcessorType ()");
		int ProcessorType;
		if (renvora_tcp_or_udp() == 0) { // tcp
			// Over TCP the stored processor type is returned without the mapping applied on the
			// other path.
			int RetVal = ati.processortype;
			if (adl != null)
				adl.leave();
			return RetVal;
		} else {
			byte Result[] = getVersionInfo().getData();
			// Byte 0 of the version block is a status word: -5 means a wrong password (error
			// 2002), a positive value is a timeout and is passed on as the error number, and any
			// other non-zero value becomes error 2000.
			if (extractInt(Result, 0) == -5)
				throw new RenvoRaCommunicationError("Wrong password",
						"Falsches Passwort", Language, 2002);
			else if (extractInt(Result, 0) > 0)
				throw new RenvoRaCommunicationError(
						"Timeout on the RenvoRa-System",
						"Timeout auf dem RenvoRa-System", Language,
						(int) extractInt(Result, 0));
			else if (extractInt(Result, 0) != 0)
				throw new RenvoRaCommunicationError("Error "
						+ (int) extractInt(Result, 0), "Fehler "
						+ extractInt(Result, 0), Language, 2000);
			// The processor type sits at byte offset 12. Codes 1000, 1010, 1011 and 146 map to 9,
			// 10, 11 and 5; any other code is returned unchanged.
			ProcessorType = (int) extractInt(Result, 12);
			switch (ProcessorType) {
				case (int) 1000:
					if (adl != null)
						adl.leave();
					return 9;
				case (int) 1010:
					if (adl != null)
						adl.leave();
					return 10;
				case (int) 1011:
					if (adl != null)
						adl.leave();
					return 11;
				case (int) 146:
					if (adl != null)
						adl.leave();
					return 5;
			}
		}
		if (adl != null)
			adl.leave();
		return ProcessorType;
	}

	public synchronized int getCardType() throws RenvoRaCommunicationError {
		// Over TCP the card type is always -1, and no trace entry is written.
		if (renvora_tcp_or_udp() == 0)
			return (int) -1;
		else {
			if (adl != null)
				adl.enter("getCardType ()");
			byte Result[] = getVersionInfo().getData();
			if (adl != null)
				adl.leave();
			if (extractInt(Result, 0) == -5)
				throw new RenvoRaCommunicationError("Wrong password",
						"Falsches Passwort", Language, 2002);
			else if (extractInt(Result, 0) > 0)
				throw new RenvoRaCommunicationError(
						"Timeout on the RenvoRa-System",
						"Timeout auf dem RenvoRa-System", Language,
						(int) extractInt(Result, 0));
			else if (extractInt(Result, 0) != 0)
				throw new RenvoRaCommunicationError("Error "
						+ (int) extractInt(Result, 0), "Fehler "
						+ extractInt(Result, 0), Language, 2000);
			// The card type sits at byte offset 16 of the version block.
			return (int) extractInt(Result, 16);
		}
	}

	public synchronized int getDriverVersion() throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDriverVersion ()");
		// Over TCP this returns the 0/3 status of renvora_tcp_testversion, not a version number.
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				int[] values = new int[4];
				int ret = renvora_tcp_testversion(values);
				if (adl != null)
					adl.leave();
				return ret;
			}
			// When there is no IP address the code 3 is returned instead of an exception.
			case 1: // no IP-address
				if (adl != null)
					adl.leave();
				return (int) 3; // error
		}
		byte Result[] = getVersionInfo().getData();
		if (adl != null)
			adl.leave();
		if (extractInt(Result, 0) == -5)
			throw new RenvoRaCommunicationError("Wrong password",
					"Falsches Passwort", Language, 2002);
		else if (extractInt(Result, 0) > (int) 0)
			throw new RenvoRaCommunicationError(
					"Timeout on the RenvoRa-System",
					"Timeout auf dem RenvoRa-System", Language,
					(int) extractInt(Result, 0));
		else if (extractInt(Result, 0) != 0)
			throw new RenvoRaCommunicationError("Error "
					+ (int) extractInt(Result, 0), "Fehler "
					+ extractInt(Result, 0), Language, 2000);
		// The driver version sits at byte offset 20 of the version block.
		return (int) extractInt(Result, 20);
	}

	public synchronized int test_version() throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("test_version ()");
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				int[] values = new int[4];
				int ret = renvora_tcp_testversion(values);
				if (adl != null)
					adl.leave();
				return ret;
			}
			case 1: // no IP-address
				if (adl != null)
					adl.leave();
				return (int) 3; // error
		}
		byte Result[] = getVersionInfo().getData();
		if (adl != null)
			adl.leave();
		if (extractInt(Result, 0) == -5)
			throw new RenvoRaCommunicationError("Wrong password",
					"Falsches Passwort", Language, 2002);
		else if (extractInt(Result, 0) > (int) 0)
			throw new RenvoRaCommunicationError(
					"Timeout on the RenvoRa-System",
					"Timeout auf dem RenvoRa-System", Language,
					(int) extractInt(Result, 0));
		else if (extractInt(Result, 0) != 0)
			throw new RenvoRaCommunicationError("Error "
					+ (int) extractInt(Result, 0), "Fehler "
					+ extractInt(Result, 0), Language, 2000);
		// The processor ID sits at byte offset 8; only 118 counts as a match and gives 0, anything
		// else gives 3.
		int processorID = extractInt(Result, 8);
		if (processorID == 118)
			return 0;
		else
			return (int) 3;
	}

	/**
	 * The caller's array must hold at least 4 ints, because all four words of the 16-byte response
	 * are copied into it. A failed write or read gives 3, and the result is 0 only when the first
	 * word is 118.
	 */
	int renvora_tcp_testversion(int values[]) throws RenvoRaCommunicationError {
		init_ati(255);
		int tcp_result = 0;
		renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
		resp.max = 16;
		resp.used = 0;
		resp.do_convert = 1;
		resp.data = new byte[16];
		tcp_result = tcp_write_request(ati, null);
		if (tcp_result == -1)
			return (int) 3; // error
		tcp_result = tcp_read_response(ati, 16, resp);
		if (tcp_result == -1)
			return (int) 3; // error
		for (int i = 0; i < 4; i++)
			values[i] = extractInt(resp.data, (int) (i * 4));
		if (values[0] == 118)
			return 0;
		else
			return (int) 3;
	}

	public synchronized int[] getDataInt(int DataNr, int IndexFirst,
			int IndexLast) throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDataInt (" + Integer.toString(DataNr) + ", "
					+ Integer.toString(IndexFirst) + ", "
					+ Integer.toString(IndexLast) + ")");
		int idata[];
		// IndexFirst and IndexLast are inclusive, so 10..19 gives 10 values. If IndexLast is below
		// IndexFirst - 1, count is negative and allocating the array throws
		// NegativeArraySizeException.
		int count = IndexLast - IndexFirst + 1;
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				idata = new int[count];
				renvora_tcp_get_data_or_fifo_int32(DataNr, idata, IndexFirst, count, 0);
				return idata;
			}
			case 2: {
				// The two branches pass the type code 3 to different fetch routines; the result is
				// cast to the matching converter.
				if (is_adwinx(version)) {
					DataToIntArray dtia = (DataToIntArray) getDataRenvoRaX(
							DataNr, IndexFirst, IndexLast, 3 /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtia.getArray();
				} else {
					DataToIntArray dtia = (DataToIntArray) getData(DataNr,
						IndexFirst, IndexLast, 3 /*PC-Type*/);
					if (adl != null)
						adl.leave();
					return dtia.getArray();
				}
			}
			default:
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
					"Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
	}

	public synchronized long[] getDataLong(int DataNr,
			int IndexFirst, int IndexLast) throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDataInt (" + Integer.toString(DataNr) + ", "
					+ Integer.toString(IndexFirst) + ", "
					+ Integer.toString(IndexLast) + ")");
		int count = IndexLast - IndexFirst + 1;
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				long idata[] = null;
				idata = new long[count];
				renvora_tcp_get_data_or_fifo_int64(DataNr, idata, IndexFirst, count, 0);
				return idata;
			}
			case 2: {
				if (is_adwinx(version)) {
					DataToInt64Array dtia = (DataToInt64Array) getDataRenvoRaX(
						DataNr, IndexFirst, IndexLast, 7 /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtia.getArray();
				} else {
					// This system has no 64-bit data, so the field is fetched as 32-bit ints and
					// widened to long.
					DataToIntArray dtia = (DataToIntArray) getData(
						DataNr, IndexFirst, IndexLast, 3 /*PC-Type*/);
					if (adl != null)
						adl.leave();
					long tmp[] = new long[count];
					convert_data_from_int_to_long(dtia.getArray(), tmp, count);
					return tmp;
				}
			}
			default:
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
					"Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
	}

	public synchronized float[] getDataFloat(int DataNr,
			int IndexFirst, int IndexLast) throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDataFloat (" + Integer.toString(DataNr) + ", "
					+ Integer.toString(IndexFirst) + ", "
					+ Integer.toString(IndexLast) + ")");
		int count = IndexLast - IndexFirst + 1;
		float fdata[];
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				fdata = new float[count];
				renvora_tcp_get_data_or_fifo_float(DataNr, fdata, IndexFirst, count, 0);
				if (adl != null)
					adl.leave();
				return fdata;
			}
			case 2: {
				if (is_adwinx(version)) {
					DataToFloatArray dtfa = (DataToFloatArray) getDataRenvoRaX(
							DataNr, IndexFirst, IndexLast, 5 /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtfa.getArray();
				} else {
					DataToFloatArray dtfa = (DataToFloatArray) getData(DataNr,
							IndexFirst, IndexLast, 5 /*PC-Type*/);
					if (adl != null)
						adl.leave();
					return dtfa.getArray();
				}
			}
			default: {
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
						"Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}
		}
	}

	public synchronized double[] getDataDouble(int DataNr,
			int IndexFirst, int IndexLast) throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDataDouble (" + Integer.toString(DataNr) + ", "
					+ Integer.toString(IndexFirst) + ", "
					+ Integer.toString(IndexLast) + ")");
		int count = IndexLast - IndexFirst + 1;
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				double ddata[] = null;
				ddata = new double[count];
				renvora_tcp_get_data_or_fifo_double(DataNr, ddata, IndexFirst, count, 0);
				if (adl != null)
					adl.leave();
				return ddata;
			}
			case 2: {
				if (is_adwinx(version)) {
					DataToDoubleArray dtda = (DataToDoubleArray) getDataRenvoRaX(
							DataNr, IndexFirst, IndexLast, 6 /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtda.getArray();
				} else {
					// This system has no double data, so the field is fetched as float and widened
					// to double.
					double ddata[] = new double[count];
					DataToFloatArray dtfa = (DataToFloatArray) getData(DataNr,
							IndexFirst, IndexLast, 5 /*PC-Type*/);
					if (adl != null)
						adl.leave();
					float fdata[] = dtfa.getArray();
					convert_data_from_float_to_double(fdata, ddata, count);
					return ddata;
				}
			}
			default: {
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}
		}
	}

	public synchronized int getDataType(int DataNr)
			throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDataType (" + Integer.toString(DataNr) + ")");
		int DataType = 0;
		switch (renvora_tcp_or_udp()) {
			case 0:
				DataType = renvora_tcp_get_data_type(DataNr);
				break;
			case 2:
				int[] Values = new int[4];
				Values[0] = 7;
				Values[1] = (int) DataNr;
				Values[2] = 1;
				Values[3] = 0;
				DataType = standardCall(100, Values, 8, 
					"Unable to determine type of DATA_" + DataNr + ".",
					"type of DATA_" + DataNr,
					"Kann Typ von DATA_" + DataNr + " nicht bestimmen",
					"Typ von DATA_" + DataNr,
					false, null);
				// Type 4 is reported as 3 so callers see one code for both.
				if (DataType == (int) 4)
					DataType = (int) 3;
				// Only types 1 to 8 are accepted on this path; anything else, including a failed
				// call, becomes error 100. The TCP path returns its result unchecked.
				if (!(DataType >= (int) 1 && DataType <= (int) 8))
				{
					if (adl != null) {
						adl.message("Datatype = "
								+ Integer.toString(DataType)
								+ " -> RenvoRaCommunicationError", 1);
						adl.leave();
					}
					throw new RenvoRaCommunicationError(
						"Unable to determine type of DATA_" + DataNr + ".",
						"Kann Typ von DATA_" + DataNr + " nicht bestimmen.",
						Language, 100);
				}
				break;
			default:
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
					"Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
		if (adl != null)
			adl.leave();
		return DataType;
	}
}
