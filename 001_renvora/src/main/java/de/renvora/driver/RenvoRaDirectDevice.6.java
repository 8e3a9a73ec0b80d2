package de.renvora.driver;

/**
 * The public methods are synchronized on the instance, so calls from several threads run one at a
 * time. When a listener is set, each method brackets its work with adl.enter and adl.leave.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {

  final int DataBlockSize;   // size of a Block in the fifo
  RenvoRaDebugListener adl=null;
  int Language=1;         // Language of error- and informative messages; 1=English, otherwise German
  volatile int version;   // current RenvoRaSystem version;

  public synchronized float[] getFifoFloat(
      int FifoNr, int Count
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getFifoInt ("+FifoNr+", "+Count+")");

    int SourceType;
    // Mode 0 uses the TCP calls and mode 2 the UDP path. Any other mode raises network error 2000.
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        float[] fdata = new float[Count];
        renvora_tcp_get_data_or_fifo_float(FifoNr,fdata,1,Count,1);
        if (adl!=null)
          adl.leave();
        return fdata;

      case 2:
        SourceType = getDataType(FifoNr);
        // Only FIFO types 3 to 6 are accepted; any other type raises error 102.
        if ((SourceType<3) || (SourceType>6))
          throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);

        // A short-int FIFO (type 4) is read and converted as type 3.
        if (SourceType == 4) // special-hack: Short-Int wird wie Int handeln
          SourceType = 3;
        DataToFloatArray dtfa = new DataToFloatArray(Count, SourceType);
        // On RenvoRaX systems, FIFO types other than 6 are requested with source type 0. dtfa still
        // converts according to the FIFO type chosen above.
        if (is_adwinx(this.version)) {
          if (SourceType != 6)
          {
            SourceType = 0;
          }
          readFifo(FifoNr,Count,dtfa,SourceType);
        } else
        {
          readFifo(FifoNr,Count,dtfa,SourceType);
        }

        if (adl!=null)
          adl.leave();
        return dtfa.getArray();
    }

  }

  /**
   * Reads a FIFO of type 3 to 6 straight into doubles, without going through float.
   */
  public synchronized double[] getFifoDoubleRenvoRaX(int FifoNr, int Count) 
    throws RenvoRaCommunicationError
  {

    if (adl!=null)
      adl.enter("getFifoFloat ("+FifoNr+", "+Count+")");

    int SourceType = getDataType(FifoNr);
    if (SourceType == 4) // special-hack: Short-Int wird wie Int handeln
      SourceType = 3;

    if ((SourceType<3) || (SourceType>6))
      throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);

    DataToDoubleArray dtda = new DataToDoubleArray(Count, SourceType);
    readFifo(FifoNr, Count, dtda, SourceType);
    if (adl!=null)
      adl.leave();
    return dtda.getArray();
  }

  public synchronized double[] getFifoDouble(
      int FifoNr, int Count
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getFifoDouble ("+FifoNr+", "+Count+")");

    double[] ddata;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        ddata = new double[Count];
        renvora_tcp_get_data_or_fifo_double(FifoNr,ddata,1,Count,1);
        break;

      case 2:
        if (is_adwinx(version))
          ddata = getFifoDoubleRenvoRaX(FifoNr, Count);
        else {
          
          ddata = new double[Count];
          // The values pass through float, so they keep only float precision. The nested
          // synchronized call re-enters the monitor this thread already holds.
          float[] fdata = getFifoFloat(FifoNr, Count);
          convert_data_from_float_to_double(fdata,ddata,Count);
        }
        break;

    }
    if (adl!=null)
      adl.leave();
    return ddata;
  }

  public synchronized void setFifoInt(
      int FifoNr, int Count, int[] Data
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("setFifoInt ("+FifoNr+", "+Count+", <int []>)");

    if (renvora_tcp_or_udp()==0) {

      renvora_tcp_set_data_or_fifo_int32(FifoNr,Data,1,Count,1);
      if (adl!=null)
        adl.leave();

    } else // UDP
    {
      int n,DestType = getDataType(FifoNr);

      // Short-int FIFOs (type 4) are filled the same way as int FIFOs.
      if (DestType == 4) // special-hack: Short-Int wird wie Int handeln
        DestType = 3;

      if ((DestType<3) || (DestType>6))
        throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);

      // Every accepted type is packed as one 4-byte word per value.
      byte[] FifoData = new byte[Count*4];
      switch (DestType) {

        case 3:
        case 6:
          for (n=0; n<Count; n++)
            setInteger(FifoData, n*4, Data[n]);
          break;

        case 5:
          // The int is first converted to float, which rounds magnitudes above 2^24, and then the
          // float's bit pattern is sent.
          for (n=0; n<Count; n++)
            setInteger(FifoData, n*4, Float.floatToIntBits(Data[n]));
          break;

        default:
          break;
      }

      // Ceiling division into blocks of 350*(DataBlockSize+1) words. With DataBlockSize=1 a block
      // is 700 words, so Count=1500 gives 1499/700+1 = 3 blocks of 700, 700 and 100 words.
      int NumBlocks = (Count-1)/(350*(DataBlockSize+1))+1;
      int WordsSent = 0;
      int WordsToSend;
      for (n=0; n<NumBlocks; n++) {
        if (n!=NumBlocks-1)
          WordsToSend = 350*(DataBlockSize+1);
        else
          WordsToSend = Count%(350*(DataBlockSize+1));
        // A zero remainder means Count is an exact multiple of the block size, so the last block
        // is full, not empty. Count=1400 gives two blocks of 700.
        if (WordsToSend==0)
          WordsToSend = 350*(DataBlockSize+1);

        // On RenvoRaX systems the transfer type is 0, or 3 for a type-6 FIFO. Other systems always
        // use 2.
        if (is_adwinx(this.version))
        {
          int type = 0;
          if (DestType==6)
            type = 3;
          writeFifo(FifoNr,type,WordsToSend,WordsToSend,FifoData,WordsSent*4);
        } else
        {
          writeFifo(FifoNr,2,WordsToSend,WordsToSend,FifoData,WordsSent*4);
        }

        WordsSent += WordsToSend;
      }

      if (adl!=null)
        adl.leave();
    }
  }

  public synchronized void setFifoFloat(
      int FifoNr, int Count, float[] Data
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("setFifoFloat ("+FifoNr+", "+Count+", <float[]>)");

    if (renvora_tcp_or_udp()==0) {

      renvora_tcp_set_data_or_fifo_float(FifoNr,Data,1,Count,1);
      if (adl!=null)
        adl.leave();

    } else // UDP
    {
      int n,DestType = getDataType(FifoNr);

      if ((DestType<3) || (DestType>6))
        throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);

      byte[] FifoData = new byte[Count*4];
      switch (DestType) {

        case 3:
          // The cast truncates toward zero. NaN becomes 0, and values beyond the int range
          // saturate.
          for (n=0; n<Count; n++)
            setInteger(FifoData, n*4, (int) Data[n]);
          break;

        case 5:
        case 6:
          for (n=0; n<Count; n++)
            setInteger(FifoData, n*4, Float.floatToIntBits(Data[n]));
          break;

        default:
          break;
      }

      int NumBlocks = (Count-1)/(350*(DataBlockSize+1))+1;
      int WordsSent = 0;
      int WordsToSend;
      for (n=0; n<NumBlocks; n++) {
        if (n!=NumBlocks-1)
          WordsToSend = 350*(DataBlockSize+1);
        else
          WordsToSend = Count%(350*(DataBlockSize+1));
        if (WordsToSend==0)
          WordsToSend = 350*(DataBlockSize+1);

        // As in setFifoInt, except that a type-6 FIFO is written with transfer type 5.
        if (is_adwinx(this.version))
        {
          int type = 0;
          if (DestType==6)
            type = 5;
          writeFifo(FifoNr,type,WordsToSend,WordsToSend,FifoData,WordsSent*4);
        } else
        {
          writeFifo(FifoNr,2,WordsToSend,WordsToSend,FifoData,WordsSent*4);
        }

        WordsSent += WordsToSend;
      }




      if (adl!=null)
        adl.leave();
    }
  }

  public synchronized void setFifoDouble(
      int FifoNr, int Count, double[] Data
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("setFifoDouble ("+FifoNr+", "+Count+", <double[]>)");

    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        renvora_tcp_set_data_or_fifo_double(FifoNr,Data,1,Count,1);
        break;

      case 2:
        if (is_adwinx(this.version))
          setFifoDoubleRenvoRaX(FifoNr, Count, Data);
        else {

        // On systems other than RenvoRaX the doubles are narrowed to float before sending, so any
        // precision beyond float is lost.
        float[] fdata = new float[Count];
        convert_data_from_double_to_float(Data,fdata,Count);
        setFifoFloat(FifoNr,Count,fdata);
        }
        break;
    }
    if (adl!=null)
      adl.leave();
  }

  /**
   * Returns the number of bytes used by one value of the given data type.
   */
   public int BytesPerValue(int DataType) {
    int BytesPerValue;
    // Types 1 and 8 take one byte, type 2 takes two, and types 6 and 7 take eight. Every other
    // type, including unknown ones, counts as four.
    switch (DataType) {
      case 1:
      case 8:
        BytesPerValue=1;
        break;

      case 2:
        BytesPerValue = 2;
        break;

      case 6:
      case 7:
        BytesPerValue = 8;
        break;
      default:
        BytesPerValue=4;
    }
    return BytesPerValue;
  }

  /**
   * Called from setFifoDouble, which already holds the instance lock.
   */
  private void setFifoDoubleRenvoRaX(int FifoNr, int Count, double[] Data) throws RenvoRaCommunicationError {

    if (adl!=null)
      adl.enter("setFifoFloat ("+FifoNr+", "+Count+", <float[]>)");

    int DestType = getDataType(FifoNr);

    if ((DestType<3) || (DestType>6))
      throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);

    // A type-6 FIFO keeps its own number as the transfer type; types 3 and 5 are set to 0 below.
    int type = DestType;
    int bytes_per_value = BytesPerValue(DestType);

    float SizeFactor = 1;
    if (bytes_per_value == 8)
      SizeFactor = 2;
    // Values per block. DataBlockSize=2 gives 700 for 4-byte types and 350 for doubles.
    int values_per_block = (int) (350*DataBlockSize / SizeFactor);
    int n;

    byte[] FifoData = new byte[Count*bytes_per_value];
    switch (DestType) {

      case 3:
        for (n=0; n<Count; n++)
          setInteger(FifoData, n*4, (int) Data[n]);
        type = 0;
        break;

      case 5:
        for (n=0; n<Count; n++)
          setInteger(FifoData, n*4, Float.floatToIntBits((float)Data[n]));
        type = 0;
        break;

      case 6:
        for (n=0; n<Count; n++)
          setLong(FifoData, n*8, Double.doubleToLongBits(Data[n]));
        break;

      default:
        throw new IllegalStateException("Unexpected value: " + DestType);
    }

    // A block holds 350*DataBlockSize 32-bit words and a double needs two of them, so the word
    // count is doubled before the ceiling division. For example, DataBlockSize=2 and Count=800
    // doubles give 1600 words and 1599/700+1 = 3 blocks.
    int NumBlocks = (int) (((Count*SizeFactor)-1)/(DataBlockSize*350)+1);
    int WordsSent = 0;
    int WordsToSend;
    int cnt;
    for (n=0; n<NumBlocks; n++) {
      if (n!=NumBlocks-1) {
        WordsToSend = 350*DataBlockSize;
        cnt = values_per_block;

      } else {
        // The last block takes the words that are left. In the example that is 1600-2*700 = 200
        // words, and cnt = 800 % 350 = 100 values.
        WordsToSend = (int) (Count*SizeFactor)-n*350*DataBlockSize;
        cnt = Count %values_per_block;
        if (cnt==0)
          cnt = values_per_block;
      }
      if (WordsToSend==0) {
        WordsToSend = 350*DataBlockSize;
        cnt = values_per_block;
      }
      // cnt counts values while WordsToSend counts 32-bit words. The byte offset into FifoData
      // moves on by four bytes per word already sent.
      writeFifo(FifoNr,type,cnt,WordsToSend,FifoData,WordsSent*4);
      WordsSent += WordsToSend;
    }

    if (adl!=null)
      adl.leave();

  }

  public synchronized int getWorkload() throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getWorkload ()");

    float RetVal;
    int[] Values;
    int RetCode;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        RetVal = renvora_tcp_workload();
        if (adl!=null)
          adl.leave();
        return (int)RetVal;


      case 2:
        Values = new int[4];
        // Request code 20. Values[0] and Values[1] are read back after the call.
        Values[0] = 20;
        Values[1] = 0;
        Values[2] = 0;
        RetCode = standardCall(20, Values, 16,"Unable to read workload.", "workload", "Kann Auslaustung nicht lesen", "Auslastung", true, null);

        int processor = getProcessorType();
        if (adl!=null)
          adl.leave();
        // On a non-zero return code, Values[0] is returned as it stands after the call.
        if (RetCode==0) {

          // Workload in percent, taken from the two values returned by the call. With
          // Values[0]/Values[1] = 1/18, processor 11 gives 900*(1/9-1/18) = 50. With a ratio of
          // 0.125, other processors give 400*(0.25-0.125) = 50.
          if (processor==11)
            return (int) (900.0 * ((1.0 / 9)-((float) Values[0]) / Values[1]));
          else
            return (int) (400.0 * (0.25-((float)Values[0])/Values[1]));

        } else
          return Values[0];

    }

  }

  public synchronized int getFreeMem(int Type) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getFreeMem ("+Type+")");

    int RetVal;
    switch (renvora_tcp_or_udp()) {

      case 0:
        RetVal = renvora_tcp_free_mem(Type);
        if (adl!=null)
          adl.leave();
        return RetVal;


      // Any mode other than 0 lands here, because this method has no network-error branch.
      default:
        // The Type range 0 to 6 is checked only on this path.
        if ((Type<0) || (Type>6))
        {
          if (adl!=null)
            adl.leave();
          throw new IllegalArgumentException((Language==1)?"Type may only be 0 - 6":"Type darf nur 0 - 6 sein");
        }

        int processor = getProcessorType();
        int[] Values;
        // Type 0 uses request 5. Types 1 to 6 use request 12, with the type in Values[1].
        if (Type==0) {
          Values = new int[4];
          Values[0] = 5;
          Values[1] = 0;
          Values[2] = 0;
          Values[3] = 0;
          RetVal = standardCall(0, Values, 8, "Unable to determine amount of free memory", "amount of free memory", "Kann die Größe des freien Speichers nicht bestimmen", "Größe des freien Speichers", false, null);
            } else {
          Values = new int[4];
          Values[0] = 12;
          Values[1] = Type;
          Values[2] = 0;
          Values[3] = 0;
          RetVal = standardCall(0, Values, 8, "Unable to determine amount of free memory", "amount of free memory", "Größe des freien Speichers konnte nicht bestimmt werden", "Größe des freien Speichers", false, null);
        }
        if (adl!=null)
          adl.leave();

        // The order of the branches matters. Type 1 on processor 9 or 10 is multiplied by 6.
        // Processor 10121 is left unchanged. All other cases are multiplied by 4 to give bytes, so
        // 1000 becomes 4000.
        if ((Type==1) && ((processor==9) || (processor==10)))
          RetVal *= 6;  // Workaround
        else if (processor==10121)
          RetVal = RetVal; // kein Workaround notwendig
        else
          RetVal = RetVal*4;  // Memory-Länge in Bytes

        return RetVal;

    }
  }

  public synchronized void stopProcess(int ProcessNo) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("stopProcess ("+ProcessNo+")");

    int[] Values;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        renvora_tcp_stop_process(ProcessNo);
        break;


      case 2:
        Values = new int[4];
        Values[0] = 3;
        Values[1] = ProcessNo;
        Values[2] = 0;
        Values[3] = 0;
        standardCall(0, Values, 4, "Unable to stop process "+ProcessNo+".", "stop process "+ProcessNo, "Prozess "+ProcessNo+" konnte nicht angehalten werden", "Process "+ProcessNo+" stoppen", false,null);
        if (adl!=null)
          adl.leave();
        break;

    }
    if (adl!=null)
      adl.leave();

  }

  public synchronized int getProcessState(int ProcessNo) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getProcessState ("+ProcessNo+")");

    // Only processes 1 to 15 are accepted.
    if ((ProcessNo<1) || (ProcessNo>15))
    {
      if (adl!=null)
        adl.leave();
      throw new IllegalArgumentException((Language==1)?"ProcessNo is out of range":"ProcesssNo außerhalb des gültigen Bereichs");
    }

    int RetVal;
    int[] Values;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        RetVal = renvora_tcp_process_status(ProcessNo);
        if (adl!=null)
          adl.leave();
        return RetVal;


      case 2:
        Values = new int[4];
        Values[0] = 1;
        // The process number is sent with an offset of 900, so processes 1 to 15 become 901 to
        // 915.
        Values[1] = ProcessNo+900;
        Values[2] = 0;
        Values[3] = 0;
        RetVal = standardCall(0, Values, 8, "Unable to determine state of process "+ProcessNo, "state of process "+ProcessNo, "Status von Prozess "+ProcessNo+" konnte nicht bestimmt werden", "Status von Prozess "+ProcessNo, false, null);
        if (adl!=null)
          adl.leave();
        return RetVal;

    }
  }

  public synchronized void clearProcess(int ProcessNo) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("clearProcess ("+ProcessNo+")");

    if ((ProcessNo<1) || (ProcessNo>15))
    {
      if (adl!=null)
        adl.leave();
      throw new IllegalArgumentException((Language==1)?"ProcessNo is out of range":"ProcessNo ist außerhalb des gültigen Bereichs");
    }

    int[] Values;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        renvora_tcp_clear_process(ProcessNo);
        break;


      case 2:
        Values = new int[4];
        Values[0] = 14;
        Values[1] = ProcessNo;
        Values[2] = 0;
        Values[3] = 0;
        standardCall(0, Values, 8, "Unable to clear process "+ProcessNo, "clear process "+ProcessNo, "Prozess "+ProcessNo+" konnte nicht gelöscht werden ", "Löschen von Prozess "+ProcessNo, false, null);
        break;

    }
    if (adl!=null)
      adl.leave();

  }

  public synchronized int[] getParIntBlock(
      int IndexFirst, int Count
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getParIntBlock ("+IndexFirst+", "+Count+")");

    if ((IndexFirst<1) || (Count<1))
    {
      throw new IllegalArgumentException((Language==1)?"All parameters must be positive":"Alle Parameter müssen positiv sein");
    }

    // The block must end at parameter 80 or lower. For example, IndexFirst=75 allows Count up to
    // 6.
    if ((IndexFirst+Count-1)>80)
    {
      throw new IllegalArgumentException((Language==1)?"There are only 80 parameters":"Es gibt nur 80 Parameter");
    }

    int[] pars;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        pars = new int[Count];
        renvora_tcp_get_par_block(IndexFirst,Count,pars);
        if (adl!=null)
          adl.leave();
        return pars;


      case 2:
        DataToIntArray dtia = new DataToIntArray(Count, 3);
        getParBlock(IndexFirst,Count,dtia);
        if (adl!=null)
          adl.leave();
        return dtia.getArray();

    }
  }

  public synchronized int[] getParIntAll()
      throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getParIntAll ()");

    // Reads all 80 int parameters as type 3.
    DataToIntArray dtia = new DataToIntArray(80, 3);
    getParBlock(1,80,dtia);
    if (adl!=null)
      adl.leave();
    return dtia.getArray();
  }

  public synchronized float[] getParFloatBlock(
      int IndexFirst, int Count
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getParFloatBlock ("+IndexFirst+", "+Count+")");

    if ((IndexFirst<1) || (Count<1))
    {
      throw new IllegalArgumentException((Language==1)?"All parameters must be positive":"Alle Parameter müssen positiv sein");
    }

    if ((IndexFirst+Count-1)>80)
    {
      throw new IllegalArgumentException((Language==1)?"There are only 80 parameters":"Es gibt nur 80 Parameter");
    }


    float[] fpars;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:
        fpars = new float[Count];
        renvora_tcp_get_fpar_block(IndexFirst,Count,fpars);
        if (adl!=null)
          adl.leave();
        return fpars;


      case 2:
        // Location of Fpar_1 in the hardware is beginning with element 101
        
        DataToFloatArray dtfa = new DataToFloatArray(Count,5);
        // Float parameters are read as type 5, starting at IndexFirst+100.
        getParBlock(IndexFirst+100,Count,dtfa);
        if (adl!=null)
          adl.leave();
        return dtfa.getArray();

    }
  }

  public synchronized double[] getParFloatBlockDouble(
      int IndexFirst, int Count
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getParFloatBlockDouble ("+IndexFirst+", "+Count+")");

    if ((IndexFirst<1) || (Count<1))
    {
      throw new IllegalArgumentException((Language==1)?"All parameters must be positive":"Alle Parameter müssen positiv sein");
    }

    if ((IndexFirst+Count-1)>80)
    {
      throw new IllegalArgumentException((Language==1)?"There are only 80 parameters":"Es gibt nur 80 Parameter");
    }


    double[] dpars;
    switch (renvora_tcp_or_udp()) {

      default:
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

      case 0:

        dpars = new double[Count];
        renvora_tcp_get_fpar_block_double(IndexFirst,Count,dpars);
        if (adl!=null)
          adl.leave();
        return dpars;


      case 2:

        if (is_adwinx(this.version)) {
        // Location of Fpar_1 in the hardware is beginning with element 201
          DataToDoubleArray dtda = new DataToDoubleArray(Count, 6);
          // RenvoRaX systems hold the double-precision Fpar values at offset 200, read as type 6.
          getParBlock(IndexFirst+200,Count,dtda);
          if (adl!=null)
            adl.leave();
          dpars = dtda.getArray();
          return dpars;

        }

        // Location of Fpar_1 in the hardware is beginning with element 101
        
        DataToFloatArray dtfa = new DataToFloatArray(Count,5);
        // Other systems return floats, which are widened to double below.
        getParBlock(IndexFirst+100,Count,dtfa);
        if (adl!=null)
          adl.leave();
        float[] fpars = dtfa.getArray();
        dpars = new double[Count];
        int i;
        for (i=0; i<Count; i++)
        {
          dpars[i] = (double)fpars[i];
        }
        if (adl!=null)
          adl.leave();
        return dpars;

    }

  }

}
