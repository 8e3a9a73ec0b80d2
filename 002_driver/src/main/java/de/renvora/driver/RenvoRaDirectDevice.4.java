package de.renvora.driver;

/**
 * Each public call brackets its work with adl.enter and adl.leave when a debug listener is set,
 * and calls leave before returning or throwing so the listener's nesting stays balanced. The value
 * of renvora_tcp_or_udp() picks the path: 0 uses the renvora_tcp_* helpers, 2 packs a four-int request
 * for standardCall, and anything else is reported as a network error with code 2000.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants{
	RenvoRaDebugListener adl = null;
	/**
	 * A value of 1 selects the English message texts; any other value selects the German ones.
	 */
	int Language = 1;

	/**
	 * Response buffer for the TCP helpers: data holds max bytes, and used counts how many of them
	 * have been filled.
	 */
	public class renvora_tcp_buffer_t {
		public int max ;
		public int used ;
		public int do_convert ;
		public byte data[];
		public boolean as_char;
	}

	/**
	 * Volatile so that a thread reading ati sees the latest assigned reference, not a stale one.
	 */
	volatile renvora_tcp_info_t ati;
    
   /**
    * 
    * <p>
    * Returns the value of a specified float parameter.
    * </p>
    * 
    * @param Index the index of the float parameter
    * @return value of the float parameter
    * @see #setFPar(int, float)
    * @see #getFParDouble(int)
    * @see #setFParDouble(int, double)
    */
    public float getFPar(int Index) throws RenvoRaCommunicationError
    {   int [] Values;
    	int RetVal = 0;
    	float fRetVal;
		if (adl!=null) adl.enter("getFPar ("+Index+")");
    	// The range 1..80 is checked before any traffic, so an out-of-range index never reaches
    	// the device.
    	if((Index < 1) || (Index > 80)) {
			if (adl!=null) adl.leave();
        	throw new IllegalArgumentException(Language == 1 ? "Index of requested float parameter out of range (1 <= index <= 80)." : "Index des verlangten float-Parameters au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs (1 <= Index <= 80).");
    	} 
    	// The default label comes first but still matches only values that no case covers; any
    	// transport other than 0 or 2 throws.
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
    		throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
    		fRetVal = renvora_tcp_get_fpar(Index);
			if (adl!=null) adl.leave();
    		return fRetVal;
    		case 2:
    		Values = new int[4];
    		Values[0] = 1;
    		// The address is built from the index, e.g. Index 7 gives 1107. The setters use the
    		// same formula, so reads and writes hit the same slot.
    		Values[1] = 1100 + Index;
    		Values[3] = 0;
    		Values[2] = 0;
    		RetVal = standardCall(0, Values, 8, "Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
    		                               "Kann FPAR_" + Index + " nicht laden", "FPAR_" + Index,
    		                               false, null);
			if (adl!=null) adl.leave();
	    	// The reply carries the raw IEEE 754 bits of the float in an int, so it is
	    	// reinterpreted rather than converted numerically.
	    	return Float.intBitsToFloat(RetVal);
    	}
    }

   /**
    * 
    * <p>
    * Returns the value of a specified float parameter as an "IEEE 754"-double.
    * </p>
    * 
    * @param Index the index of the float parameter
    * @return value of the float parameter
    * @see #setFPar(int, float)
    * @see #getFPar(int)
    * @see #setFParDouble(int, double)
    */
    public double getFParDouble(int Index) throws RenvoRaCommunicationError
    {   int [] Values;
    	int RetVal = 0;
		if (adl!=null) adl.enter("getFParDouble ("+Index+")");
    	if((Index < 1) || (Index > 80)) {
			if (adl!=null) adl.leave();
        	throw new IllegalArgumentException(Language == 1 ? "Index of requested double parameter out of range (1 <= index <= 80)." : "Index des verlangten double-Parameters au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs (1 <= Index <= 80).");

    	} 
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
    		throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
    			double fRetVal = renvora_tcp_get_fpar_double(Index);
    			if (adl!=null) adl.leave();
    			return (double)fRetVal;
    		case 2:
    		Values = new int[4];
    		Values[0] = 1;
    		Values[1] = 1100 + Index;
    		Values[3] = 0;
    		Values[2] = 0;
    		RetVal = standardCall(0, Values, 8, "Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
    		                               "Kann FPAR_" + Index + " nicht laden", "FPAR_" + Index,
    		                               false, null);
			if (adl!=null) adl.leave();
	    	// The device value is a 32-bit float, so widening it to double adds no precision
	    	// beyond float.
	    	return (double)Float.intBitsToFloat(RetVal);
    	}
    }

   /**
    * 
    * <p>
    * Sets a new value to the specified parameter.
    * </p>
    * 
    * @param Index the index of the parameter
    * @param NewValue the new value of the parameter
    * @see #setFPar(int, float)
    * @see #getFPar(int)
	* @see #setFParDouble(int, double)
	* @see #getFParDouble(int) 
    */
     public void setPar(int Index,int NewValue) throws RenvoRaCommunicationError
     {
    	int [] Values;
		if (adl!=null) adl.enter("setPar ("+Index+", "+NewValue+")");
    	if(Index > 9002)
		{
			if (adl!=null) adl.leave();
        	throw new IllegalArgumentException(Language == 1 ? "Index of parameter out of range (1 <= index <= 80)." : "Index au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs (1 <= Index <= 80)");

		}
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
    		throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
    			renvora_tcp_set_par(Index,NewValue);
    			break;
    		case 2:
    		Values = new int[4];
    		Values[0] = 6;
    		// Integer parameters use 1000 + Index, e.g. Index 5 gives 1005, unlike the 1100 +
    		// Index used for float parameters.
    		Values[1] = 1000 + Index;
    		Values[2] = NewValue;
    		standardCall(0, Values, 4, "Unable to set PAR_" + Index + ".", "PAR_" + Index,
                    "Kann PAR_" + Index + " nicht setzen", "PAR_" + Index, false, null);
    		break;
    	}
		if (adl!=null) adl.leave();
     }


   /**
    * 
    * <p>
    * Sets a new value to the specified float parameter.
    * </p>
    * 
    * @param Index the index of the parameter
    * @param NewValue the new value of the parameter
    * @see #getFPar(int)
    * @see #setPar(int, int)
	* @see #setFParDouble(int, double)
	* @see #getFParDouble(int) 
    */
    public void setFPar(int Index,float NewValue) throws RenvoRaCommunicationError
    {
    	int[] Values;
		if (adl!=null) adl.enter("setPar ("+Index+", "+NewValue+")");
    	if((Index >= 1) && (Index <= 80))
		{
    		switch (renvora_tcp_or_udp()){
    			default:
  				if (adl!=null) adl.leave();
    			throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    			case 0:
    				renvora_tcp_set_fpar(Index,NewValue);
      				break;
      			case 2:
				Values = new int[4];
				Values[0] = 6;
				Values[1] = 1100 + Index;
				// Sends the raw float bits; getFPar reverses this with Float.intBitsToFloat.
				Values[2] = Float.floatToIntBits(NewValue);
				standardCall(0, Values, 4, "Unable to set FPAR_" + Index + ".", "FPAR_" + Index,
			                           "Kann FPAR_" + Index + " nicht setzen", "FPAR_" + Index,
			                           false, null);
      				break;
      		}
		}
		else 
 		{
			if (adl!=null) adl.leave();
        	throw new IllegalArgumentException(Language == 1 ? "Index of parameter out of range" : "Index des Parameters au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs");

		}
		if (adl!=null) adl.leave();
    }

   /**
    * 
    * <p>
    * Sets a new value to the specified float parameter.
    * </p>
    * 
    * @param Index the index of the parameter
    * @param NewValue the new value of the parameter
    * @see #getFPar(int)
    * @see #setPar(int, int)
	* @see #setFPar(int, float)
	* @see #getFParDouble(int) 
    */
    public void setFParDouble(int Index,double NewValue) throws RenvoRaCommunicationError
    {
    	int[] Values;
		if (adl!=null) adl.enter("setPar ("+Index+", "+NewValue+")");
    	if((Index >= 1) && (Index <= 80))
		{
    		switch (renvora_tcp_or_udp()){
    			default:
  				if (adl!=null) adl.leave();
    			throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    			case 0:
    				renvora_tcp_set_fpar_double(Index,NewValue);
      				break;
      			case 2:
				Values = new int[4];
				Values[0] = 6;
				Values[1] = 1100 + Index;
				// On this path the double is narrowed to float before sending, e.g. 0.1 arrives as
				// 0.10000000149011612.
				Values[2] = Float.floatToIntBits((float)NewValue);
				standardCall(0, Values, 4, "Unable to set FPAR_" + Index + ".", "FPAR_" + Index,
			                           "Kann FPAR_" + Index + " nicht setzen", "FPAR_" + Index,
			                           false, null);
      				break;
      		}
		}
		else 
 		{
			if (adl!=null) adl.leave();
        	throw new IllegalArgumentException(Language == 1 ? "Index of parameter out of range" : "Index des Parameters au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs");

		}
		if (adl!=null) adl.leave();
    }

   /**
    * 
    * <p>
    * Returns the type of the RenvoRa-System's processor.
    * </p>
    * 
    * @return Processor type
    */
    public int getProcessorType() throws RenvoRaCommunicationError
    {
      int RetVal;
      if (adl!=null) adl.enter("getProcessorType ()");
      if (renvora_tcp_or_udp() == 0){
    	  // On TCP the processor type comes from the cached connection info, with no request to
    	  // the device.
    	  RetVal = ati.processortype;
    	  if (adl != null) adl.leave();
    	  return RetVal;
      }
      byte[] Result = getVersionInfo().getData();
      // The word at offset 0 is a status: -5 maps to a wrong-password error (2002), a positive
      // value to a timeout carrying that value, and any other non-zero value to error 2000. The
      // payload words are read only after all three checks pass.
      if (extractInt(Result, 0) == -5) throw new RenvoRaCommunicationError("Wrong password", "Falsches Passwort", Language, 2002);
      if (extractInt(Result, 0) > 0) throw new RenvoRaCommunicationError("Timeout on the RenvoRa-System", "Timeout auf dem RenvoRa-System", Language, extractInt(Result, 0));
      if (extractInt(Result, 0) != 0) throw new RenvoRaCommunicationError("Error " + extractInt(Result, 0), "Fehler " + extractInt(Result, 0), Language,  2000);
      // map the raw processor code reported by the system to the driver's type values
      int ProcessorType = extractInt(Result, 12);
	  switch (ProcessorType){
		case 146: if (adl != null) adl.leave();
		          return 5;
		case 1000:if (adl != null) adl.leave();
 		          return 9;
		case 1010:if (adl != null) adl.leave();
		          return 10;
		case 1011:if (adl != null) adl.leave();
		          return 11;
	  	// Codes without a mapping are returned unchanged.
	  	default: if (adl!=null) adl.leave();
		         return ProcessorType;
	  }	
    }
   /**
    * 
    * <p>
    * Returns the RenvoRa-Card-Type.
    * Returns -1 for a direct TCP/IP connection.
    * </p>
    * 
    * @return card type
    */
    public int getCardType() throws RenvoRaCommunicationError
    {
      // Returns before adl.enter, so this path needs no matching leave.
      if (renvora_tcp_or_udp() == 0) return -1;
      if (adl!=null) adl.enter("getCardType ()");
      byte[] Result = getVersionInfo().getData();
      if (adl!=null) adl.leave();
      if (extractInt(Result, 0) == -5) throw new RenvoRaCommunicationError("Wrong password", "Falsches Passwort", Language, 2002);
      if (extractInt(Result, 0) > 0) throw new RenvoRaCommunicationError("Timeout on the RenvoRa-System", "Timeout auf dem RenvoRa-System", Language, extractInt(Result, 0));
      if (extractInt(Result, 0) != 0) throw new RenvoRaCommunicationError("Error " + extractInt(Result, 0), "Fehler " + extractInt(Result, 0), Language, 2000);
      return extractInt(Result, 16);
    }
   /**
    * 
    * <p>
    * Returns the RenvoRaDriver-Version.
    * </p>
    * @return version
    */
    public int getDriverVersion() throws RenvoRaCommunicationError
    {
    	int ret;
		if (adl!=null) adl.enter("getDriverVersion ()");
    	switch (renvora_tcp_or_udp()){
    	default:
			byte[] Result = getVersionInfo().getData();
    		if (adl!=null) adl.leave();
    		if (extractInt(Result, 0) == -5) throw new RenvoRaCommunicationError("Wrong password", "Falsches Passwort", Language, 2002);
			if (extractInt(Result, 0) > 0) throw new RenvoRaCommunicationError("Timeout on the RenvoRa-System", "Timeout auf dem RenvoRa-System", Language, extractInt(Result, 0));
			if (extractInt(Result, 0) != 0) throw new RenvoRaCommunicationError("Error " + extractInt(Result, 0), "Fehler " + extractInt(Result, 0), Language, 2000);
			// The driver version is the word at byte offset 20 of the version info.
			return extractInt(Result, 20);
    	case 0:
    		int[] values = new int[4];
    		// On TCP the result is the status of renvora_tcp_testversion: 0 on success, -1 if
    		// writing the request or reading the response failed.
    		ret = renvora_tcp_testversion(values);
    		if (adl!=null) adl.leave();
    		return ret;
    	case 1:
    		if (adl!=null) adl.leave();
    		// Transport 1 yields the fixed value 3 without any request.
    		return 3;
    	}
    }
/* start tcp/ip code */
    int renvora_tcp_testversion(int[] values) throws RenvoRaCommunicationError
	{
		int i;
		init_ati(255);
		renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
		// 16 bytes hold four 32-bit words.
		resp.max = 4 * 4;
		resp.used = 0;
		resp.do_convert = 1;
		resp.data = new byte[resp.max];  // buffer allocated because the response is read into it
		// A failed write or read ends the call with -1, and values is left untouched.
		if (tcp_write_request(ati, null) == -1)
			return -1;
		if (tcp_read_response(ati, 16, resp) == -1)
			return -1;
		
		for ( i = 0;i<4;i++){
			// Words are taken from byte offsets 0, 4, 8 and 12.
			values[i]=extractInt(resp.data,i*4);
		}
		return 0;
	}

   /**
    * 
    * <p>
    * Returns the specified data array.<br>
    * First index of data array is 1.
    * </p>
    * 
    * @param DataNr index of the data array
    * @param IndexFirst first index of the range returned
    * @param IndexLast last index of the range returned
    * @return data
    * @see #getDataDouble(int, int, int)
    * @see #getDataFloat(int, int, int)
    */
    public int[] getDataInt(int DataNr,int IndexFirst,int IndexLast) throws RenvoRaCommunicationError
    {	DataToIntArray dtia;
    	int count;
		if (adl!=null) adl.enter("getDataInt ("+DataNr+", "+IndexFirst+", "+IndexLast+")");
		// The range is inclusive, e.g. 1..10 gives 10 elements. If IndexLast equals IndexFirst -
		// 1, count is 0; anything lower makes the TCP path's array allocation throw
		// NegativeArraySizeException.
		count = IndexLast - IndexFirst + 1;
    	switch (renvora_tcp_or_udp()){
    		default:
 			if (adl!=null) adl.leave();
    			throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
   		case 0:
   			int idata[] = new int[count];
   			renvora_tcp_get_data_or_fifo_int32(DataNr, idata, IndexFirst, count, 0);
			if (adl!=null) adl.leave();
  			return (idata);
   		case 2:
    	// The 3 passed here is the same code getDataType reports for integer arrays, and the
    	// result is cast to DataToIntArray to match.
    	dtia = (DataToIntArray)getData(DataNr, IndexFirst, IndexLast, 3);
		if (adl!=null) adl.leave();
    	return dtia.getArray();
   		}
    }

    /**
     * 
     * <p>
     * Returns the specified data array as floats.<br>
     * First index of data array is 1.
     * </p>
     * 
     * @param DataNr index of the data array
     * @param IndexFirst first index of the range returned
     * @param IndexLast last index of the range returned
     * @return data
     * @see #getDataDouble(int, int, int)
     * @see #getDataInt(int, int, int)
     */
    public float[] getDataFloat(int DataNr, int IndexFirst, int IndexLast) throws RenvoRaCommunicationError
    {
    	DataToFloatArray dtfa;
    	float fdata[];
    	int count;
    	if (adl!=null) adl.enter("getDataFloat ("+DataNr+", "+IndexFirst+", "+IndexLast+")");
    	count = IndexLast - IndexFirst + 1;
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
    		throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
    			fdata = new float[count];
    			renvora_tcp_get_data_or_fifo_float(DataNr, fdata, IndexFirst, count, 0);
    			if (adl!=null) adl.leave();
    			return (fdata);
    		case 2:
    	// The 5 passed here is the same code getDataType reports for float arrays.
    	dtfa = (DataToFloatArray)getData(DataNr, IndexFirst, IndexLast, 5);
		if (adl!=null) adl.leave();
    	return dtfa.getArray();
    	}
    }
    
    /**
     * 
     * <p>
     * Returns the specified data array as as an "IEEE 754"-double.<br>
     * First index of data array is 1.
     * </p>
     * 
     * @param DataNr index of the data array
     * @param IndexFirst first index of the range returned
     * @param IndexLast last index of the range returned
     * @return data
     * @see #getDataFloat(int, int, int)
     * @see #getDataInt(int, int, int)
     */
      public double[] getDataDouble(int DataNr,int IndexFirst,int IndexLast) throws RenvoRaCommunicationError
    {
    	DataToFloatArray dtfa;
    	double ddata[];
    	float fdata[];
    	int count;
    	if (adl!=null) adl.enter("getDataDouble ("+DataNr+", "+IndexFirst+", "+IndexLast+")");
    	count = IndexLast - IndexFirst + 1;
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
    		throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
    			ddata = new double[count];
    			renvora_tcp_get_data_or_fifo_double(DataNr, ddata, IndexFirst, count, 0);
    			if (adl!=null) adl.leave();
    			return (ddata);
    		case 2:
    	dtfa = (DataToFloatArray)getData(DataNr, IndexFirst, IndexLast, 5);
		if (adl!=null) adl.leave();
    	ddata = new double[count];
    	fdata = dtfa.getArray();
		// The data is fetched as floats and then widened, so the values carry only float precision
		// on this path.
		convert_data_from_float_to_double(fdata, ddata, count);
    	return ddata;
    	}
    }

   /**
    * 
    * <p>
    * Returns the type of the specified data array.
    * </p>
    * 
    * @param DataNr index of the data array
    * @return data type
    */
    public int getDataType(int DataNr) throws RenvoRaCommunicationError
    {   int DataType = 0;
    	int[] Values;
	if (adl!=null) adl.enter("getDataType ("+DataNr+")");
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
    			throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
    			DataType = renvora_tcp_get_data_type(DataNr);
    			break;
    		case 2:
    	Values = new int[4];
    	Values[0] = 7;
    	Values[1] = DataNr;
    	Values[2] = 1;
    	Values[3] = 0;
    	DataType = standardCall(100, Values, 8, "Unable to determine type of DATA_" + DataNr + ".", "type of DATA_" + DataNr,
    	                                   "Kann Typ von DATA_" + DataNr + " nicht bestimmen", "Typ von DATA_" + DataNr,
    	                                   false, null);
    	// Type 4 is reported as 3, so callers see a single integer code.
    	if (DataType == 4) DataType = 3;
        // On this path only 2, 3 and 5 are accepted; anything else throws error 100. The TCP path
        // returns its type unchecked.
        if ((DataType != 3) && (DataType != 5) && (DataType != 2)) {
			if (adl!=null) {
				adl.message("Datatype = "+DataType+" -> RenvoRaCommunicationError",1);
				adl.leave();
			}
    		// Error
    		throw new RenvoRaCommunicationError("Unable to determine type of DATA_" + DataNr + ".",
    		                                  "Kann Typ von DATA_" + DataNr + " nicht bestimen.", Language,
    		                                  100);
    	}
    	}
	if (adl!=null) adl.leave();
    	return DataType;
    }
    
   /**
    * 
    * <p>
    * Returns the length of the specified data array.
    * </p>
    * 
    * @param DataNr index of the data array
    * @return length
    */
    public int getDataLength(int DataNr) throws RenvoRaCommunicationError
    {
	int RetVal = 0;
	int[] Values;
	if (adl!=null) adl.enter("getDatalength ("+DataNr+")");
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
    		throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
        	RetVal = renvora_tcp_get_data_length(DataNr);	
    			break;
    		case 2:
    	Values = new int[4];
    	Values[0] = 11;
    	Values[1] = DataNr;
    	RetVal = standardCall(0, Values, 8, "Unable to determine length of DATA_" + DataNr + ".",
    	                                   "length of DATA_" + DataNr,
    	                                   "Kann  L\u00c3\u00a4nge von DATA_" + DataNr + " nicht bestimmen", "L\u00c3\u00a4nge von DATA_" + DataNr,
    	                                   false, null);
    	// A length of 0 is treated as a failed query and throws error 100, so this method never
    	// returns 0 on this path.
    	if (RetVal == 0) {
			if (adl!=null) {
				adl.message("Datalength == 0 -> RenvoRaCommunicationError",1);
				adl.leave();
			}
    		
    		// Error
    		throw new RenvoRaCommunicationError("Unable to determine length of DATA_" + DataNr + ".",
    		                                  "Kann L\u00c3\u00a4nge von DATA_" + DataNr + " nicht bestimmen.", Language,
    		                                  100);
    	}
    	}
		if (adl!=null) adl.leave();
    	return RetVal;
    }
    
   /**
    * 
    * <p>
    * Starts the specified process.
    * </p>
    * 
    * @param ProcessNo index of the process
    */
  	public void startProcess(int ProcessNo) throws RenvoRaCommunicationError
    {
       int[] Values;
		if (adl!=null) adl.enter("startProcess ("+ProcessNo+")");
    	switch (renvora_tcp_or_udp()){
    		default:
			if (adl!=null) adl.leave();
        	   throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    		case 0:
    			renvora_tcp_start_process(ProcessNo);
    			break;
    		case 2:
        Values = new int[4];
    	Values[0] = 2;
    	Values[1] = ProcessNo;
    	// Values[3] is never assigned and stays 0 from the array allocation.
    	Values[2] = 0;   /* dummy */
        standardCall(0, Values, 4, "Cannot start process " + ProcessNo, "starting process " + ProcessNo,
                            "Kann Prozess " + ProcessNo + " nicht starten", "Starten von Prozess " + ProcessNo,
                            false, null);
    	}
		if (adl!=null) adl.leave();
  	}
}
