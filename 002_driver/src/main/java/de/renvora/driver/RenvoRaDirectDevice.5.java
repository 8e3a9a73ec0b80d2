package de.renvora.driver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Device access over a DatagramSocket, with a parallel renvora_tcp_* path. Every public method
 * brackets its work with adl.enter and adl.leave when a listener is set. Language 1 selects the
 * English text of argument errors.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
    private final DatagramSocket ds;
    private final InetAddress Connection;
    final int AllowedErrors;
    final int DataBlockSize;
    RenvoRaDebugListener adl = null;
    int Language = 1;

    public void loadProcessFile(String FileName) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
        if (adl != null) adl.enter("loadProcess (" + FileName + ")");
        byte[] Binary;
        // The name must end in ".T<x><n>". The third-last char is 't' or 'T' and the second-last
        // is 0-9, A-E or a-e. The last char is never checked. "prog.T91" passes; "prog.X91" is
        // rejected with error 202.
        if (FileName != null && FileName.length() >= 4 && (FileName.charAt(FileName.length() - 3) == 't' || FileName.charAt(FileName.length() - 3) == 'T')) {
            int FileProcID = (int) FileName.charAt(FileName.length() - 2);
            if ((FileProcID >= '0' && FileProcID <= '9') || (FileProcID >= 'A' && FileProcID <= 'E') || (FileProcID >= 'a' && FileProcID <= 'e')) {
                // Result 0 takes the renvora_tcp_* path and 2 the datagram path. Any other value is
                // reported as network error 2000. The same dispatch is used throughout this class.
                switch (renvora_tcp_or_udp()) {
                case 0:
                    renvora_tcp_load_process(FileName);
                    break;
                case 2:
                    FileInputStream fis = new FileInputStream(FileName);
                    Binary = new byte[fis.available()];
                    fis.read(Binary);
                    fis.close();
                    // An empty file loads nothing and returns here without sending anything.
                    if (Binary.length == 0) return;
                    loadProcessArray(Binary, FileName);
                    break;
                default:
                    if (adl != null) adl.leave();
                    throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
                }
            } else {
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Filename " + FileName + " not in ADBasic executable file format (<fffff>.T<x><n> - <fff> = program name, <x> = processor, <n> = process no.)", "Dateiname " + FileName + " nicht im Format f\u00c3\u00bcr ADBasic Bin\u00c3\u00a4rdateien (<fffff>.T<x><n> - <fffff> = Programmname, <x> = Prozessor, <n> = Prozessnummer", Language, 202);
            }
        } else {
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Filename " + FileName + " not in ADBasic executable file format (<fffff>.T<x><n> - <fff> = program name, <x> = processor, <n> = process no.)", "Dateiname " + FileName + " nicht im Format f\u00c3\u00bcr ADBasic Bin\u00c3\u00a4rdateien (<fffff>.T<x><n> - <fffff> = Programmname, <x> = Prozessor, <n> = Prozessnummer", Language, 202);
        }
        if (adl != null) adl.leave();
    }

    public void loadProcessArray(byte[] process, String fileName) throws RenvoRaCommunicationError, IOException {
        if (adl != null) adl.enter("loadProcessArray (byte[], \"" + fileName + "\")");
        switch (renvora_tcp_or_udp()) {
        case 0:
            renvora_tcp_load_process(process);
            break;
        case 2:
            byte[] ConfirmationData = new byte[32];
            DatagramPacket ConfPacket = new DatagramPacket(ConfirmationData, ConfirmationData.length);
            int[] requestIndex = new int[1];
            int[] Values = new int[4];
            Values[0] = 0;
            // DataBlockSize is placed in the upper 16 bits of this word, so it must fit in 16
            // bits.
            Values[1] = DataBlockSize << 16;
            Values[2] = 9;
            Values[3] = process.length;
            // The request, the data transfer and the reply all share ds. Holding its lock keeps
            // other calls on this device from interleaving packets in between.
            synchronized (ds) {
                standardCall(4, Values, 4 , "Cannot start loading process " + fileName, "loading process " + fileName, "Kann nicht damit beginnen, Prozess " + fileName + " zu laden", "Laden von Prozess " + fileName, false, requestIndex);
                DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
                dft.send(process.length, process, "Process " + fileName, requestIndex[0]);

                // wait for the confirmation, tolerating up to AllowedErrors timeouts in a row
                int TimeoutsOccured = 0;
                // The loop ends as soon as one packet arrives. Only timeouts in a row count, and
                // the load fails on timeout number AllowedErrors + 1.
                do {
                    try {
                        ds.receive(ConfPacket);
                        TimeoutsOccured = 0;
                    } catch (SocketTimeoutException ste) {
                        if (adl != null) adl.message("Timeout when receiving confirmation...", 50);
                        TimeoutsOccured++;
                        if (TimeoutsOccured > AllowedErrors) {
                            if (adl != null) {
                                adl.message("Too many timeouts -> RenvoRaCommunicationError...", 1);
                                adl.leave();
                            }
                            throw new RenvoRaCommunicationError("Process could not be loaded, " + ste.getMessage(), "Prozess konnte nicht geladen werden, " + ste.getMessage(), Language, 2001);
                        }
                    }
                } while(TimeoutsOccured > 0);
            }
            // The first int of the reply is the device's status; 0 means the process was loaded.
            // -35 and -100 are mapped to errors 205 and 150. Any other value is passed on as the
            // error number itself.
            if (extractInt(ConfirmationData, 0) != 0) {
                if (adl != null) {
                    adl.message("Errorcode " + extractInt(ConfirmationData, 0) + " -> RenvoRaCommunicationError", 1);
                    adl.leave();
                }
                if (extractInt(ConfirmationData, 0) == -35)
                    throw new RenvoRaCommunicationError("The binary file has been built for different processor", "Die Binaerdatei wurde fuer einen anderen Prozessor erzeugt", Language, 205);
                else if (extractInt(ConfirmationData, 0) == -100)
                    throw new RenvoRaCommunicationError("Not enough memory or memory damaged", "Nicht genug Speicher frei oder Speicher besch\u00c3\u00a4digt", Language, 150);
                else
                    throw new RenvoRaCommunicationError("Error " + extractInt(ConfirmationData, 0) + " occured after loading " + fileName + ".", "Fehler " + extractInt(ConfirmationData, 0) + " nach dem Laden von " + fileName + " aufgetreten", Language, extractInt(ConfirmationData, 0));
            }
            break;
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    public void setDataInt(int DataNr, int DataContents[], int IndexFirst, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setDataInt (" + DataNr + ", <int[]>, " + IndexFirst + ", " + Count + ")");
        // Count must be between 1 and DataContents.length. IndexFirst is only a device index, and
        // values are always taken from DataContents[0] onward.
        if (Count <= 0 || Count > DataContents.length) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1) ? "The passed array is too small for the given range" : "Das \u00c3\u00bcbergebene Array ist zu klein f\u00c3\u00bcr den angegebenen Bereich");
        }
        switch (renvora_tcp_or_udp()) {
        case 0:
            renvora_tcp_set_data_or_fifo_int32(DataNr, DataContents, IndexFirst, Count, 0);
            break;
        case 2:
            int DestType = getDataType(DataNr);
            // Type 4 is handled the same as 3. Only types 3 and 5 accept 4-byte values; every
            // other type fails with error 100.
            if (DestType == 4)
                DestType = 3;
            if (DestType != 3 && DestType != 5) {
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Data ist too small", "Data zu klein", Language, 100);
            }
            byte[] DataBytes = new byte[Count * 4];
            if (DestType == 3) {
                for (int n = 0; n < Count; n++)
                    setInteger(DataBytes, n * 4, DataContents[n]);
            } else {
                for (int n = 0; n < Count; n++)
                    setInteger(DataBytes, n * 4, Float.floatToIntBits(DataContents[n]));
            }
            // The device range is inclusive. IndexFirst 10 with Count 5 writes indices 10 through
            // 14.
            setData(DataBytes, DataNr, IndexFirst, IndexFirst + Count - 1, 2);
            break;
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    public void setDataFloat(int DataNr, float DataContents[], int IndexFirst, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setDataFloat (" + DataNr + ", <float []>, " + IndexFirst + ", " + Count + ")");
        if (Count <= 0 || Count > DataContents.length) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1) ? "The array passed is too small for the given range" : "Das \u00c3\u00bcbergebene Array ist zu klein f\u00c3\u00bcr den angegebenen Bereich");
        }
        switch (renvora_tcp_or_udp()) {
        case 0:
            renvora_tcp_set_data_or_fifo_float(DataNr, DataContents, IndexFirst, Count, 0);
            break;
        case 2:
            int DestType = getDataType(DataNr);
            if (DestType == 4)
                DestType = 3;
            if (DestType != 3 && DestType != 5) {
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Data ist too small", "Data zu klein", Language, 100);
            }
            byte[] DataBytes = new byte[Count * 4];
            if (DestType == 5) {
                for (int n = 0; n < Count; n++)
                    setInteger(DataBytes, n * 4, Float.floatToIntBits(DataContents[n]));
            } else {
                for (int n = 0; n < Count; n++)
                    setInteger(DataBytes, n * 4, (int) DataContents[n]);
            }
            setData(DataBytes, DataNr, IndexFirst, IndexFirst + Count - 1, 5);
            break;
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    public void setDataDouble(int DataNr, double DataContents[], int IndexFirst, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setDataDouble (" + DataNr + ", <double []>, " + IndexFirst + ", " + Count + ")");
        if (Count <= 0 || Count > DataContents.length) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1) ? "The array passed is too small for the given range" : "Das \u00c3\u00bcbergebene Array ist zu klein f\u00c3\u00bcr den angegebenen Bereich");
        }
        switch (renvora_tcp_or_udp()) {
        case 0:
            renvora_tcp_set_data_or_fifo_double(DataNr, DataContents, IndexFirst, Count, 0);
            break;
        case 2:
            // The datagram path has no double format. Values are narrowed to float and sent
            // through setDataFloat, so precision beyond float is lost.
            float[] fdata = new float[Count];
            convert_data_from_double_to_float(DataContents, fdata, Count);
            setDataFloat(DataNr, fdata, IndexFirst, Count);
            break;
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    public int[] getFifoInt(int FifoNr, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFifoInt (" + FifoNr + ", " + Count + ")");
        switch (renvora_tcp_or_udp()) {
        case 0:
            int[] idata = new int[Count];
            renvora_tcp_get_data_or_fifo_int32(FifoNr, idata, 1, Count, 1);
            if (adl != null) adl.leave();
            return idata;
        case 2:
            int SourceType = getDataType(FifoNr);
            if (SourceType == 4)
                SourceType = 3;
            // Unlike most methods here, this path and the matching ones in getFifoFloat,
            // setFifoInt and setFifoFloat throw without calling adl.leave().
            if (SourceType != 3 && SourceType != 5)
                throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);
            DataToIntArray dtia = new DataToIntArray(Count, SourceType);
            // The last argument selects 2 for type-3 FIFOs and 5 for type-5 FIFOs.
            readFifo(FifoNr, Count, dtia, (SourceType == 3) ? 2 : 5);
            if (adl != null) adl.leave();
            return dtia.getArray();
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }

    public float[] getFifoFloat(int FifoNr, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFifoFloat (" + FifoNr + ", " + Count + ")");
        // Only result 0 is checked. Every other result, including unknown ones, takes the datagram
        // path.
        if (renvora_tcp_or_udp() == 0) {
            float[] fdata = new float[Count];
            renvora_tcp_get_data_or_fifo_float(FifoNr, fdata, 1, Count, 1);
            if (adl != null) adl.leave();
            return fdata;
        }
        int SourceType = getDataType(FifoNr);
        if (SourceType == 4)
            SourceType = 3;
        if (SourceType != 3 && SourceType != 5)
            throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);
        DataToFloatArray dtfa = new DataToFloatArray(Count, SourceType);
        readFifo(FifoNr, Count, dtfa, (SourceType == 3) ? 2 : 5);
        if (adl != null) adl.leave();
        return dtfa.getArray();
    }

    public double[] getFifoDouble(int FifoNr, int Count) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFifoDouble (" + FifoNr + ", " + Count + ")");
        double[] ddata;
        switch (renvora_tcp_or_udp()) {
        case 0:
            ddata = new double[Count];
            renvora_tcp_get_data_or_fifo_double(FifoNr, ddata, 1, Count, 1);
            break;
        case 2:
            ddata = new double[Count];
            // The data is read as float and widened, so values carry only float precision.
            float[] fdata = getFifoFloat(FifoNr, Count);
            convert_data_from_float_to_double(fdata, ddata, Count);
            break;
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
        return ddata;
    }

    public void setFifoInt(int FifoNr, int Count, int[] Data) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setFifoInt (" + FifoNr + ", " + Count + ", <int []>)");
        if (renvora_tcp_or_udp() == 0) {
            renvora_tcp_set_data_or_fifo_int32(FifoNr, Data, 1, Count, 1);
            if (adl != null) adl.leave();
            return;
        }
        int DestType = getDataType(FifoNr);
        if (DestType == 4)
            DestType = 3;
        if (DestType != 3 && DestType != 5) {
            throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);
        }
        byte[] FifoData = new byte[Count * 4];
        if (DestType == 3) {
            for (int n = 0; n < Count; n++)
                setInteger(FifoData, n * 4, Data[n]);
        } else {
            for (int n = 0; n < Count; n++)
                setInteger(FifoData, n * 4, Float.floatToIntBits(Data[n]));
        }
        // the data is sent in blocks of at most 350 * (DataBlockSize + 2) words
        int NumBlocks = (Count - 1) / (350 * (DataBlockSize + 2)) + 1;
        int WordsSent = 0;
        int WordsToSend;
        for (int n = 0; n < NumBlocks; n++) {
            if (n != NumBlocks - 1) WordsToSend = 350 * (DataBlockSize + 2);
            else WordsToSend = Count % (350 * (DataBlockSize + 2));
            // A zero remainder means Count is an exact multiple of the block size, so the last
            // block is full. Count 2100 with block 1050 gives 2 blocks of 1050.
            if (WordsToSend == 0) WordsToSend = 350 * (DataBlockSize + 2);
            // The byte offset is four times the words already sent, because each value takes one
            // 4-byte slot in FifoData.
            writeFifo(FifoNr, 2, WordsToSend, FifoData, WordsSent * 4);
            WordsSent += WordsToSend;
        }
        if (adl != null) adl.leave();
    }

    public void setFifoFloat(int FifoNr, int Count, float[] Data) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setFifoFloat (" + FifoNr + ", " + Count + ", <float[]>)");
        if (renvora_tcp_or_udp() == 0) {
            renvora_tcp_set_data_or_fifo_float(FifoNr, Data, 1, Count, 1);
            if (adl != null) adl.leave();
            return;
        }
        int DestType = getDataType(FifoNr);
        // Type 4 is not mapped to 3 here, as it is in setFifoInt, so a type-4 FIFO is rejected
        // with error 101.
        if (DestType != 3 && DestType != 5) {
            throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);
        }
        byte[] FifoData = new byte[Count * 4];
        if (DestType == 5) {
            for (int n = 0; n < Count; n++)
                setInteger(FifoData, n * 4, Float.floatToIntBits(Data[n]));
        } else {
            for (int n = 0; n < Count; n++)
                setInteger(FifoData, n * 4, (int) Data[n]);
        }
        // the data is sent in blocks of at most 350 * (DataBlockSize + 2) words
        int NumBlocks = (Count - 1) / (350 * (DataBlockSize + 2)) + 1;
        int WordsSent = 0;
        int WordsToSend;
        for (int n = 0; n < NumBlocks; n++) {
            if (n != NumBlocks - 1) WordsToSend = 350 * (DataBlockSize + 2);
            else WordsToSend = Count % (350 * (DataBlockSize + 2));
            if (WordsToSend == 0) WordsToSend = 350 * (DataBlockSize + 2);
            writeFifo(FifoNr, 2, WordsToSend, FifoData, WordsSent * 4);
            WordsSent += WordsToSend;
        }
        if (adl != null) adl.leave();
    }

    public void setFifoDouble(int FifoNr, int Count, double[] Data) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setFifoDouble (" + FifoNr + ", " + Count + ", <double[]>)");
        switch (renvora_tcp_or_udp()) {
        case 0:
            renvora_tcp_set_data_or_fifo_double(FifoNr, Data, 1, Count, 1);
            break;
        case 2:
            // Doubles are narrowed to float before sending, as in setDataDouble.
            float[] fdata = new float[Count];
            convert_data_from_double_to_float(Data, fdata, Count);
            setFifoFloat(FifoNr, Count, fdata);
            break;
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }

    public int getWorkload() throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getWorkload ()");
        switch (renvora_tcp_or_udp()) {
        case 0:
            float RetVal = renvora_tcp_workload();
            if (adl != null) adl.leave();
            // The TCP result is truncated to int, so 37.9 becomes 37.
            return (int) RetVal;
        case 2:
            int[] Values = new int[4];
            // standardCall overwrites Values with the reply. The ratio below is read from
            // Values[0] and Values[1] after the call.
            Values[0] = 20;
            Values[1] = 0;
            Values[2] = 0;
            int RetCode = standardCall(20,
                    Values,
                    16,
                    "Unable to read workload.",
                    "workload",
                    "Kann Auslaustung nicht lesen",
                    "Auslastung",
                    true,
                    null);
            int processor = getProcessorType();
            if (adl != null) adl.leave();
            if (RetCode == 0) {
                // Load is 100 when Values[0] / Values[1] is 0 and falls to 0 when it reaches 1/9
                // (type 11) or 1/4 (other types). A ratio of 1/18 on type 11 gives 900 * (1/9 -
                // 1/18) = 50.
                if (processor == 11) {
                    return (int) (900.0 * ((1.0 / 9.0) - (float) Values[0] / Values[1]));
                } else {
                    return (int) (400.0 * ((1.0 / 4.0) - (float) Values[0] / Values[1]));
                }
            } else
                return Values[0];
        default:
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }
}
