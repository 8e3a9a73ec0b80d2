package de.renvora.driver;

/**
 * Each operation dispatches on renvora_tcp_or_udp(): 0 calls the matching renvora_tcp_ helper, 2 sends
 * a four-int request through standardCall, and any other value fails with RenvoRaCommunicationError
 * code 2000. When adl is set, it receives enter at the start of a call and leave on the way out.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
    /**
     * Null disables tracing, and every trace call is guarded by a null check.
     */
    RenvoRaDebugListener adl = null; //only for debug purposes
    /**
     * Any value other than 1 selects German messages, including 0 and negative values.
     */
    int Language = 1; // 1: English messages, otherwise German

    /**
     * Returns amount of free RAM
     *
     * @param Type  <table>
     *              <tr><td>0:</td><td>free memory in data memory</td></tr>
     *              <tr><td>1, 3, 4: </td><td>free memory of the given memory type</td></tr>
     *              </table>
     * @return amount of free memory
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public int getFreeMem(int Type) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFreeMem (" + Type + ")");
        // The TCP path returns before Type is range-checked, so the check below guards only the
        // standardCall path. Any non-zero mode reaches that path, not just 2.
        if (renvora_tcp_or_udp() == 0) {
            int ret = renvora_tcp_free_mem(Type);
            if (adl != null) adl.leave();
            return ret;
        }
        if ((Type < 0) || (Type > 4)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "Type may only be 0, 1, 3 or 4" : "Type darf nur 0, 1, 3 oder 4 sein");
        }
        int[] Values;
        int RetVal;
        // The processor type is read before the request so that the scaling at the end can depend
        // on it.
        int processor = getProcessorType();

        // free memory in data memory
        if (Type == 0) {
            // Type 0 uses its own request word with no Type field. Types 1, 3 and 4 send Type as
            // the second word instead.
            Values = new int[]{5, 0, 0, 0};
            RetVal = standardCall(0, Values, 8,
                    "Unable to determine amount of free memory" ,
                    "amount of free memory",
                    "Kann die Gr\u00c3\u00b6\u00c3\u0178e des freien Speichers nicht bestimmen",
                    "Gr\u00c3\u00b6\u00c3\u0178e des freien Speichers",
                    false, null);
            if (adl != null) adl.leave();
        } else {
            Values = new int[]{12, Type, 0, 0};
            RetVal = standardCall(0, Values, 8,
                    "Unable to determine amount of free memory" ,
                    "amount of free memory",
                    "Gr\u00c3\u00b6\u00c3\u0178e des freien Speichers konnte nicht bestimmt werden",
                    "Gr\u00c3\u00b6\u00c3\u0178e des freien Speichers",
                    false, null);
            if (adl != null) adl.leave();
        }

        // Only Type 1 on processor types 9 and 10 is scaled by 6, and every other case by 4. A
        // reply of 1000 therefore becomes 6000 or 4000. The scaling applies to both the
        // data-memory reply and the typed-memory reply.
        if ((Type == 1) && ((processor == 9) || (processor == 10))) {
            return RetVal * 6;
        } else {
            return RetVal * 4;
        }
    }

    /**
     * Stops the specified process
     *
     * @param ProcessNo Number of the process to be stopped
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public void stopProcess(int ProcessNo) throws RenvoRaCommunicationError {
        // ProcessNo is not range-checked here, whereas getProcessState and clearProcess accept
        // only 1 to 15.
        if (adl != null) adl.enter("stopProcess (" + ProcessNo + ")");
        switch (renvora_tcp_or_udp()) {
            case 0:
                renvora_tcp_stop_process(ProcessNo);
                break;
            case 2:
                int[] Values = new int[]{3, ProcessNo, 0, 0};
                standardCall(0, Values, 4,
                        "Unable to stop process " + ProcessNo + ".",
                        "stop process " + ProcessNo, "Prozess " + ProcessNo +
                        " konnte nicht angehalten werden", "Process " + ProcessNo + " stoppen",
                        false, null);
                if (adl != null) adl.leave();
                break;
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!",
                        "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    /**
     * Gets the status of the specified process
     *
     * @param ProcessNo Number of the process (1 to 15)
     * @return state of the process
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public int getProcessState(int ProcessNo) throws RenvoRaCommunicationError {
        int RetVal;
        if (adl != null) adl.enter("getProcessState (" + ProcessNo + ")");
        // Process numbers from 1 to 15 are accepted. The global delay calls allow only 1 to 10.
        if ((ProcessNo < 1) || (ProcessNo > 15)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "ProcessNo is out of range" : "ProcesssNo au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs");
        }
        switch (renvora_tcp_or_udp()) {
            case 0:
                RetVal = renvora_tcp_process_status(ProcessNo);
                if (adl != null) adl.leave();
                return RetVal;
            case 2:
                // The process number is offset by 900 in the request, so process 3 is asked for as
                // 903.
                int[] Values = new int[]{1, ProcessNo + 900, 0, 0};
                RetVal = standardCall(0, Values, 8,
                        "Unable to determine state of process " + ProcessNo,
                        "state of process " + ProcessNo, "Status von Prozess " +
                        ProcessNo + " konnte nicht bestimmt werden",
                        "Status von Prozess " + ProcessNo, false, null);
                if (adl != null) adl.leave();
                return RetVal;
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!",
                        "Netzwerk-Fehler!", Language, 2000);
        }
    }

    /**
     * Clears a process
     *
     * @param ProcessNo number of Process (1 to 15)
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public void clearProcess(int ProcessNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("clearProcess (" + ProcessNo + ")");
        if ((ProcessNo < 1) || (ProcessNo > 15)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "ProcessNo is out of range" : "ProcessNo ist au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs");
        }

        switch (renvora_tcp_or_udp()) {
            case 0:
                renvora_tcp_clear_process(ProcessNo);
                break;
            case 2:
                int[] Values = new int[]{14, ProcessNo, 0, 0};
                standardCall(0, Values, 8,
                        "Unable to clear process " + ProcessNo,
                        "clear process " + ProcessNo, "Prozess " + ProcessNo +
                        " konnte nicht gel\u00c3\u00b6scht werden ",
                        "L\u00c3\u00b6schen von Prozess " + ProcessNo, false, null);
                break;
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!",
                        "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    /**
     * Gets a block of integer parameters
     *
     * @param IndexFirst index of the first parameter (1 to 80)
     * @param Count      number of parameters
     * @return parameter values
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public int[] getParIntBlock(int IndexFirst, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getParIntBlock (" + IndexFirst + ", " + Count + ")");

        if ((IndexFirst < 1) || (Count < 1)) {
            throw new IllegalArgumentException(Language == 1 ? "All parameters must be positive" : "Alle Parameter m\u00c3\u00bcssen positiv sein");
        }
        // The last index requested must stay within 80. IndexFirst 75 with Count 6 reaches 80 and
        // passes, while Count 7 reaches 81 and is rejected.
        if ((IndexFirst + Count - 1) > 80) {
            throw new IllegalArgumentException(Language == 1 ? "There are only 80 parameters" : "Es gibt nur 80 Parameter");
        }
        switch (renvora_tcp_or_udp()) {
            case 0:
                // The caller's array is sized to Count here and filled by the helper, so the
                // result always has exactly Count elements.
                int[] pars = new int[Count];
                renvora_tcp_get_par_block(IndexFirst, Count, pars);
                if (adl != null) adl.leave();
                return pars;
            case 2:
                DataToIntArray dtia = new DataToIntArray(Count, 3);
                getParBlock(IndexFirst, Count, dtia);
                if (adl != null) adl.leave();
                return dtia.getArray();
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }

    /**
     * Gets all 80 integer parameters
     * <br>See getParIntBlock (1, 80)
     * @return parameter values
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public int[] getParIntAll() throws RenvoRaCommunicationError {
        // Unlike getParIntBlock, this never consults renvora_tcp_or_udp and always goes through
        // getParBlock for indices 1 to 80.
        if (adl != null) adl.enter("getParIntAll ()");
        DataToIntArray dtia = new DataToIntArray(80, 3);
        getParBlock(1, 80, dtia);
        if (adl != null) adl.leave();
        return dtia.getArray();
    }

    /**
     * Gets a block of float parameters
     * See getParIntBlock
     * @return parameter values
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public float[] getParFloatBlock(int IndexFirst, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getParFloatBlock (" + IndexFirst + ", " + Count + ")");
        if ((IndexFirst < 1) || (Count < 1)) {
            throw new IllegalArgumentException(Language == 1 ? "All parameters must be positive" : "Alle Parameter m\u00c3\u00bcssen positiv sein");
        }
        if ((IndexFirst + Count - 1) > 80) {
            throw new IllegalArgumentException(Language == 1 ? "There are only 80 parameters" : "Es gibt nur 80 Parameter");
        }
        switch (renvora_tcp_or_udp()) {
            case 0:
                float[] fpars = new float[Count];
                renvora_tcp_get_fpar_block(IndexFirst, Count, fpars);
                if (adl != null) adl.leave();
                return fpars;
            case 2:
                DataToFloatArray dtfa = new DataToFloatArray(Count, 5);
                // Float parameters sit 100 above the integer ones in the request, so index 1 is
                // sent as 101. This matches the fixed 101 used by getParFloatAll.
                getParBlock(IndexFirst + 100, Count, dtfa);
                if (adl != null) adl.leave();
                return dtfa.getArray();
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }

    /**
     * Gets a block of float parameters as double
     * See getParIntBlock
     * @return parameter values
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public double[] getParFloatBlockDouble(int IndexFirst, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getParFloatBlockDouble (" + IndexFirst + ", " + Count + ")");
        if ((IndexFirst < 1) || (Count < 1)) {
            throw new IllegalArgumentException(Language == 1 ? "All parameters must be positive" : "Alle Parameter m\u00c3\u00bcssen positiv sein");
        }
        if ((IndexFirst + Count - 1) > 80) {
            throw new IllegalArgumentException(Language == 1 ? "There are only 80 parameters" : "Es gibt nur 80 Parameter");
        }
        switch (renvora_tcp_or_udp()) {
            case 0:
                double[] dpars = new double[Count];
                renvora_tcp_get_fpar_block_double(IndexFirst, Count, dpars);
                if (adl != null) adl.leave();
                return dpars;
            case 2:
                DataToFloatArray dtfa = new DataToFloatArray(Count, 5);
                getParBlock(IndexFirst + 100, Count, dtfa);
                if (adl != null) adl.leave();
                float[] fpars = dtfa.getArray();
                // fpars has Count elements, so the loop copies every value without going out of
                // bounds.
                dpars = new double[Count];
                // Each float is only widened to double. The values are not read again at higher
                // precision.
                for (int i = 0; i < Count; i++) dpars[i] = fpars[i];
                if (adl != null) adl.leave();
                return dpars;
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }

    /**
     * Gets all 80 float parameters
     * See getParIntAll
     * @return parameter values
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public float[] getParFloatAll() throws RenvoRaCommunicationError {
        // This always goes through getParBlock, starting at the offset index 101, whatever the
        // connection mode.
        if (adl != null) adl.enter("getParFloatAll ()");
        DataToFloatArray dtfa = new DataToFloatArray(80, 5);
        getParBlock(101, 80, dtfa);
        if (adl != null) adl.leave();
        return dtfa.getArray();
    }

    /**
     * Returns amount of free space in Fifo so that it can still be written to
     *
     * @param FifoNo Number of needed FIFO
     * @return amount of free space in FIFO
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public int getFifoFree(int FifoNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFifoFree (" + FifoNo + ")");
        // FIFO numbers run from 1 to 200, and getFifoUsed and clearFifo check the same bounds.
        if ((FifoNo < 1) || (FifoNo > 200)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "FifoNo (" + FifoNo + ") is out of range" : "FifoNo (" + FifoNo + ") au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs");
        }

        int RetVal;
        if (renvora_tcp_or_udp() == 0) {
            // On the TCP path, the result of renvora_tcp_fifo_empty is returned as the free count.
            RetVal = renvora_tcp_fifo_empty(FifoNo);
            if (adl != null) adl.leave();
            return RetVal;
        }
        int[] Values = new int[]{22, FifoNo, 0, 0};
        RetVal = standardCall(0, Values, 8,
                "Unable to determine number of free elements in fifo " + FifoNo,
                "number of free elements in fifo " + FifoNo,
                "Anzahl der freien Elemente in Fifo " + FifoNo + " konnte nicht bestimmt werden",
                "Anzahl der freien Elemente in " + FifoNo, false, null);
        if (adl != null) adl.leave();
        return RetVal;
    }

    /**
     * Returns the number of elements still in FIFO and can be read.
     *
     * @param FifoNo Number of needed FIFO
     * @return number of used elements in FIFO
     * @throws de.renvora.driver.RenvoRaCommunicationError
     *          in case of communication problems
     */
    public int getFifoUsed(int FifoNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFifoUsed (" + FifoNo + ")");
        if ((FifoNo < 1) || (FifoNo > 200)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "FifoNo (" + FifoNo + ") is out of range" : "FifoNo (" + FifoNo + ") au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs");
        }

        if (renvora_tcp_or_udp() == 0) {
            // On the TCP path, the result of renvora_tcp_fifo_full is returned as the used count.
            int ret = renvora_tcp_fifo_full(FifoNo);
            if (adl != null) adl.leave();
            return ret;
        }
        int[] Values = new int[]{23, FifoNo, 0, 0};
        int RetVal = standardCall(0, Values, 8,
                "Unable to determine number of used elements in fifo " + FifoNo,
                "number of used elements in fifo " + FifoNo,
                "Anzahl der benutzen Elemente in Fifo " + FifoNo + "konnte nicht bestimmt werden",
                "Anzahl der benutzten Elemente in Fifo " + FifoNo, false, null);
        if (adl != null) adl.leave();
        return RetVal;
   }

    /**
     * Clears the FIFO. Afterwards the FIFO is empty.
     *
     * @param FifoNo no. of fifo
     * @throws de.renvora.driver.RenvoRaCommunicationError
     *          in case of communication problems
     */
    public void clearFifo(int FifoNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("clearFifo (" + FifoNo + ")");
        if ((FifoNo < 1) || (FifoNo > 200)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "FifoNo (" + FifoNo + ") is out of range" : "FifoNo (" + FifoNo + ") ist au\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs");
        }
        if (renvora_tcp_or_udp() == 0) {
            renvora_tcp_fifo_clear(FifoNo);
            if (adl != null) adl.leave();
            return;
        }
        int[] Values = new int[]{21, FifoNo, 0, 0};
        standardCall(0, Values, 4,
                "Unable to clear fifo " + FifoNo,
                "clear fifo " + FifoNo, "Fifo " + FifoNo
                        + " konnte nicht gel\u00c3\u00b6scht werden.", "L\u00c3\u00b6schen von Fifo "
                        + FifoNo, false, null);
        if (adl != null) adl.leave();
    }

    /**
     * Returns the StrLength of a string variable in the specified DataNo.
     *
     * @param DataNo Data module number with string information
     * @return string length
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public int getStringLength(int DataNo) throws RenvoRaCommunicationError {
        // DataNo is checked before the trace entry, so a rejected call leaves no enter in the
        // debug trace. getString and setString follow the same order.
        if ((DataNo < 1) || (DataNo > 200)) {
            throw new IllegalArgumentException(Language == 1 ? "DataNo is out of range" : "DataNo nicht innerhalb des g\u00c3\u00bcltigen Bereichs");
        }
        if (adl != null) adl.enter("getStringLength (" + DataNo + ")");
        switch (renvora_tcp_or_udp()) {
            case 0:
                int ret = renvora_tcp_string_length(DataNo);
                if (adl != null) adl.leave();
                return ret;
            case 2:
                // On this path the length is the first element of the array, the same place where
                // setString writes it.
                int[] Length = getDataInt(DataNo, 1, 1);
                if (adl != null) adl.leave();
                return Length[0];
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }

    /**
     * Reads a string from a data array.
     *
     * @param DataNo DATA_x with x from 1 to 200.
     * @return String from data array in RenvoRa memory
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public String getString(int DataNo) throws RenvoRaCommunicationError {
        if ((DataNo < 1) || (DataNo > 200)) {
            throw new IllegalArgumentException(Language == 1 ? "DataNo is out of range" : "DataNo nicht innerhalb des g\u00c3\u00bcltigen Bereichs");
        }
        if (adl != null) adl.enter("getString (" + DataNo + ")");
        switch (renvora_tcp_or_udp()) {
            case 0:
                int strlen = renvora_tcp_string_length(DataNo);
                String str = renvora_tcp_get_data_string(DataNo, strlen);
                if (adl != null) adl.leave();
                return str;
            case 2:
                int DataType = getDataType(DataNo);
                // On this path only DATA arrays of type 3 are accepted as strings. The TCP path
                // does not check the type.
                if (DataType != 3) {
                    if (adl != null) adl.leave();
                    throw new IllegalArgumentException(Language == 1 ? "DATA_" + DataNo + " is not of type int" : "DATA_" + DataNo + " ist nicht vom Typ int");
                }
                // This reads the length word plus the characters, length+1 ints from index 1, so
                // the terminating 0 written by setString is not fetched. getStringLength issues
                // its own read of element 1 before this read.
                DataToIntArray dtia = (DataToIntArray) getData(DataNo, 1, getStringLength(DataNo) + 1, DataType);
                if (adl != null) adl.leave();
                return dtia.getString();
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }

    /**
     * Transfers a string from the host-PC into a specified data field of RenvoRa system.
     *
     * @param DataNo DATA_x, for x from 1 to 200
     * @param Str    string to be written to RenvoRa memory
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public void setString(int DataNo, String Str) throws RenvoRaCommunicationError {
        if ((DataNo < 1) || (DataNo > 200)) {
            throw new IllegalArgumentException(Language == 1 ? "DataNo is out of range" : "DataNo nicht innerhalb des g\u00c3\u00bcltigen Bereichs");
        }
        if (adl != null) adl.enter("setString (" + DataNo + ", \"" + Str + "\")");
        // A null Str fails at Str.length() in both modes with NullPointerException, although the
        // trace text above would just show null.
        switch(renvora_tcp_or_udp()) {
            case 0:
                // This passes the same element count as the UDP layout below: the length word, the
                // characters and the terminator.
                renvora_tcp_set_data_string(DataNo, Str, Str.length() + 2);
                break;
            case 2:
                // length, characters, terminating 0
                int[] StringData = new int[Str.length() + 2];
                StringData[0] = Str.length();
                for (int n = 0; n < Str.length(); n++) StringData[n + 1] = Str.charAt(n);
                StringData[Str.length() + 1] = 0;
                setDataInt(DataNo, StringData, 1, Str.length() + 2);
                break;
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    /**
     * This function gets the current process delay from the RenvoRa-System
     *
     * @param ProcessNo Number of the process (1 to 10)
     * @return Current process delay
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public int getGlobalDelay(int ProcessNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getGlobalDelay (" + ProcessNo + ")");
        // Only processes 1 to 10 have a global delay here, which is fewer than the 1 to 15
        // accepted by getProcessState.
        if ((ProcessNo < 1) || (ProcessNo > 10)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "ProcessNo is out of range" : "ProcessNo nicht innerhalb des g\u00c3\u00bcltigen Bereichs");
        }
        int RetVal;
        switch(renvora_tcp_or_udp()) {
            case 0:
                RetVal = renvora_tcp_get_processdelay(ProcessNo);
                if (adl != null) adl.leave();
                return RetVal;
            case 2:
                // The offset here is 910, so process 3 is sent as 913. setGlobalDelay uses the
                // same offset, which keeps reads and writes on the same value.
                int[] Values = new int[]{1, 910 + ProcessNo, 0, 0};
                RetVal = standardCall(0, Values, 8,
                        "Unable to load the GlobalDelay of Process " + ProcessNo + ".",
                        "GlobalDelay of Process " + ProcessNo,
                        "Das GlobalDelay von Prozess " + ProcessNo + " konnte nicht geladen werden.",
                        "GlobalDelay von Prozess " + ProcessNo, false, null);
                if (adl != null) adl.leave();
                return RetVal;
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }

    /**
     * This function sets the process delay of the RenvoRa-processes.
     *
     * @param ProcessNo      Number of the process (1 to 10)
     * @param NewGlobalDelay New process delay
     * @throws de.renvora.driver.RenvoRaCommunicationError in case of communication problems
     */
    public void setGlobalDelay(int ProcessNo, int NewGlobalDelay) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setGlobalDelay (" + ProcessNo + ", " + NewGlobalDelay + ")");
        // The range is the same as getGlobalDelay's, so a delay can be set only where it can also
        // be read back.
        if ((ProcessNo < 1) || (ProcessNo > 10)) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "ProcessNo is out of range" : "ProcessNo nicht innerhalb des g\u00c3\u00bcltigen Bereichs");
        }

        switch(renvora_tcp_or_udp()) {
            case 0:
                renvora_tcp_set_processdelay(ProcessNo, NewGlobalDelay);
                break;
            case 2:
                // The third word carries the new delay unchanged. No range check is applied to
                // NewGlobalDelay on either path.
                int[] Values = new int[]{6, 910 + ProcessNo, NewGlobalDelay, 0};
                standardCall(0, Values, 4,
                        "Unable to set the GlobalDelay of Process " + ProcessNo + ".",
                        "setting GlobalDelay for Process " + ProcessNo + ".",
                        "Das GlobalDelay f\u00c3\u00bcr Prozess " + ProcessNo + " konnte nicht gesetzt werden",
                        "Setzen des GlobalDelays von Prozess " + ProcessNo,
                        false, null);
                break;
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }

        if (adl != null) adl.leave();
    }
}
