package de.renvora.driver;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Talks to one device over a shared DatagramSocket. Every request and reply exchange shown here
 * runs while holding the lock on ds, so packets from different threads cannot interleave between a
 * send and its matching receive.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
    private final DatagramSocket ds;
    private final InetAddress Connection;
    final String Password;
    final int AllowedErrors;
    final int DataBlockSize;
    final int NumWaits;
    final int WaitTime;
    final int Port;
    RenvoRaDebugListener adl = null;
    /**
     * 1 selects the English message texts (see the Language == 1 checks); any other value selects
     * German.
     */
    int Language = 1;
    /**
     * Volatile because it is read by several threads, some of them outside the ds lock.
     */
    volatile int version;

    /**
     * retrieves the DATA field (fast method for RenvoRaX)
     */
    private DataToArrayConverter getDataFastRenvoRaX(int DataNr,
            int IndexFirst, int IndexLast, int DataType)
            throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("getDataFastRenvoRaX (" + DataNr + ", " + IndexFirst
                    + ", " + IndexLast + ", )");
        }
        int count = IndexLast - IndexFirst + 1;
        int bytes_per_value = BytesPerValue(DataType);
        int byte_count = count * bytes_per_value;
        int OrigIndexFirst = IndexFirst;

        // Startbefehl senden
        int[] Values = new int[4]; //Message values

        Values[0] = 0;
        // Packs DataNr into the low 16 bits and count above them. With DataNr 3 and count 100 this
        // gives 3 + 6553600 = 6553603.
        Values[1] = DataNr + (count << 16);
        Values[2] = IndexFirst; //starting index
        Values[3] = count; //total number of elements

        RenvoRaCommand adwc = new RenvoRaCommand (version, 3000447, Port);
        adwc.setValues(Values); //set message values
        adwc.setCommand(207);
        adwc.setPwd(Password); //set the password

        int ErrorCode = -10;

        DataFieldTransfer dtfa = new DataFieldTransfer(Connection, ds, this);
        int[] NumWordsReceived = new int[1];
        DataToArrayConverter dtac;
        //get array class based on desired data size
        switch (DataType) {
        // The element class follows the requested type. Every other value, 3 included, gets an int
        // array.
        case 5:
            dtac = new DataToFloatArray(count, 0);
            break;
        case 6:
            dtac = new DataToDoubleArray(count, 0);
            break;
        case 7:
            dtac = new DataToInt64Array(count, 0);
            break;
        case 8:
            dtac = new DataToByteArray(count, 0);
            break;
        default:
            dtac = new DataToIntArray(count, 0);
        }
        //send the command to get the data
        synchronized (ds) {
            // Keeps sending while the device answers -10, up to NumWaits times. Each attempt takes
            // a fresh packet index and waits for the reply carrying that index.
            for (int n = 0; n < NumWaits && ErrorCode == -10; n++) {
                int ResultPacketIndex = incGetCurrentIndex();
                sendCommand(adwc, ResultPacketIndex);
                ErrorCode = dtfa.receiveFastRenvoRaX(count, dtac,
                        IndexFirst - OrigIndexFirst, ResultPacketIndex,
                        NumWordsReceived);
                // Only a reply shorter than the requested count leads to waiting, an error or a
                // follow-up request. A full reply with code 0 ends the loop.
                if (NumWordsReceived[0] < count) {
                    if (ErrorCode == -10) {
                        if (adl != null) {
                            adl.tryLater(0,
                                    ResultPacketIndex);
                        }
                        try {
                            Thread.sleep(WaitTime);
                        } catch (InterruptedException e) {
                        }
                    } else if (ErrorCode != 0) { //dsp read fehler
                        if (ErrorCode == -5) {
                            throw new RenvoRaCommunicationError(
                                    "Wrong Password", "Falsches Passwort",
                                    Language,
                                    2002);
                        }
                        if (ErrorCode == 1) {
                            throw new RenvoRaCommunicationError(
                                    "timeout to link",
                                    "Timeout beim Schreiben zum Link", Language,
                                    1);
                        }
                        if (ErrorCode == 2) {
                            throw new RenvoRaCommunicationError(
                                    "timeout from link",
                                    "Timeout beim Lesen vom Link", Language,
                                    2);
                        }
                        throw new RenvoRaCommunicationError(
                                "Error on RenvoRa System: " + ErrorCode,
                                "Fehler " + ErrorCode + " auf dem RenvoRa-System",
                                Language, (ErrorCode > 0 ? ErrorCode : 2000));
                    }
                    // Still some Data to receive
                    IndexFirst += NumWordsReceived[0];
                    Values[2] = IndexFirst;
                    Values[3] = count;
                    Values[1] = DataNr + (count << 16);
                    adwc.setValues(Values);
                    ErrorCode = -10;
                    // Any progress resets the attempt counter, so NumWaits limits only attempts
                    // that bring no data. n becomes 0 and then the loop increments it, so NumWaits
                    // - 1 further attempts remain after progress.
                    if (NumWordsReceived[0] > 0)
                        n = 0;
                }
            }
        } //(Synchronized)
        // Reached when the attempts ran out while the device still answered -10 (reported as code
        // 16), or when a full-length reply carried a nonzero code.
        if (ErrorCode != 0) {
            if (adl != null) {
                adl.message("Error Code " + ErrorCode
                        + " -> RenvoRaCommunicationError in getDataFast...",
                        1);
            }
            // leave() comes before every throw so the listener's enter/leave calls stay paired.
            if (adl != null) {
                adl.leave();
            }

            if (ErrorCode == -5)
                throw new RenvoRaCommunicationError("Wrong password",
                        "Falsches Passwort", Language,
                        2002);
            if (ErrorCode == -31)
                throw new RenvoRaCommunicationError("Data is too small",
                        "Data zu klein", Language, 100);
            throw new RenvoRaCommunicationError("Unable to load DATA_" + DataNr
                    + " (fast method)", "Kann DATA_" + DataNr
                    + " nicht mit schneller Methode lesen", Language,
                    (ErrorCode == -10 ? 16
                            : 2000));
        }
        if (adl != null) {
            adl.leave();
        }
        return dtac;
    }

    /**
     * retrieves the DATA field without fast method
     */
    private DataToArrayConverter getData(int DataNr, int IndexFirst,
            int IndexLast, int PCDataType) throws RenvoRaCommunicationError {
        int SourceDataType;
        DataToArrayConverter dtac;
        if (adl != null) {
            adl.enter("getData (" + DataNr + ", " + IndexFirst + ", "
                    + IndexLast + ", " + PCDataType + ")");
        }
        // If We don't have the version, read it..
        int versionLocal = readAEIVersionIfUnknown();

        if (IndexFirst > IndexLast) {
            if (adl != null) {
                adl.leave();
            }
            throw new IllegalArgumentException(
                    (Language == 1 ? ("reading DATA_"
                            + DataNr + ": Only a positive number of elements"
                            + " can be retrieved!")
                            : ("Nur eine positive Anzahl von Elementen kann aus DATA_"
                                    + DataNr + " gelesen werden")));
        }

        // Short reads go through the fast path once the version is at least 250. With
        // DataBlockSize 4, up to 1400 elements qualify.
        if ((IndexLast - IndexFirst + 1) <= DataBlockSize * 350
                && versionLocal >= 250) {
            DataToArrayConverter dtac1 = getDataFast(DataNr, IndexFirst,
                    IndexLast, PCDataType);
            if (adl != null) {
                adl.leave();
            }
            return dtac1;
        }

        // Longer reads use the short-hand protocol only for versions 266 to 399. Everything else
        // falls through to the generic request below.
        if (versionLocal >= 266 && versionLocal < 400) {
            DataToArrayConverter dtac2 = getDataSH(DataNr, IndexFirst,
                    IndexLast, PCDataType);
            if (adl != null) {
                adl.leave();
            }
            return dtac2;
        }

        synchronized (ds) {
            // Den Datentyp erfragen
            SourceDataType = getDataType(DataNr);
            // Types 4 and 2 are treated as 3. Only int (3) and float (5) sources get past the next
            // check.
            if (SourceDataType == 4)
                SourceDataType = 3;
            if (SourceDataType == 2)
                SourceDataType = 3;
            if (SourceDataType == 3 || SourceDataType == 5) {
                // Datenpaket anlegen
                if (PCDataType == 3) {
                    dtac = new DataToIntArray(IndexLast - IndexFirst + 1,
                            SourceDataType);
                } else if (PCDataType == 5) {
                    dtac = new DataToFloatArray(IndexLast - IndexFirst + 1,
                            SourceDataType);
                } else if (PCDataType == 2) {
                    // word buffer: two words per int element
                    dtac = new DataToIntArray(
                            ((IndexLast - IndexFirst + 1) / 2) + 1,
                            SourceDataType);
                } else
                    throw new RenvoRaCommunicationError(
                            "Unknown type of DATA_" + DataNr + "!",
                            "DATA_" + DataNr + " hat keinen bekannten Datentyp",
                            Language, 100);

                int[] Values = new int[4]; //Message values

                // RenvoRaX devices get 0 here instead of the requested PC type.
                if (is_adwinx(version)) {
                    Values[0] = 0;
                } else {
                    Values[0] = PCDataType; //send the requested datatype
                }
                // Same packing as in the fast path, but with DataBlockSize in the upper half
                // instead of the element count.
                Values[1] = DataNr + (DataBlockSize << 16);
                Values[2] = IndexFirst; //starting index
                Values[3] = IndexLast - IndexFirst + 1; //number of elements

                // Start-Befehl zusammenbauen
                int RequestState = standardCall(7, Values, 0, "",
                        "DATA_" + DataNr, "", "DATA_" + DataNr, false, null);

                if (RequestState != 0) { //Download request for DATA field
                    if (adl != null) {
                        adl.message("Fehler: " + RequestState + "... ",
                                1);
                        adl.leave();
                    }
                    if (RequestState == -5)
                        throw new RenvoRaCommunicationError("Wrong password",
                                "Falsches Passwort", Language,
                                2002);
                    throw new RenvoRaCommunicationError("Unable to load DATA_"
                            + DataNr, "Kann DATA_" + DataNr + " nicht laden",
                            Language,
                            (RequestState == -10 ? 16
                                    : 2000));
                }
                // Daten einlesen und zurückgeben
                DataFieldTransfer dft = new DataFieldTransfer(Connection, ds,
                        this);
                if (PCDataType == 2) {
                    // if dest is word buffer, call receive with num words
                    dft.receive((IndexLast - IndexFirst + 1) / 2, dtac,
                            "DATA_" + DataNr);
                } else
                    dft.receive(IndexLast - IndexFirst + 1, dtac, "DATA_"
                            + DataNr);
                if (adl != null) {
                    adl.leave();
                }
                return dtac;
            } else { //unknown data type
                if (adl != null) {
                    adl.message("error... Unknown Data-Type of Data " + DataNr
                            + ".", 1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unknown type of DATA_"
                        + DataNr + "!", "DATA_" + DataNr
                        + " hat keinen bekannten Datentyp", Language, 100);
            }
        }
    }

    /**
     * retrieve the DATA field
     */
    private DataToArrayConverter getDataRenvoRaX(int DataNr, int IndexFirst,
            int IndexLast, int PCDataType) throws RenvoRaCommunicationError {
        int SourceDataType;
        if (adl != null) {
            adl.enter("getDataDoubleRenvoRaX(" + DataNr + ", " + IndexFirst
                    + ", " + IndexLast + ", )");
        }
        if (IndexFirst > IndexLast) {
            if (adl != null) {
                adl.leave();
            }
            throw new IllegalArgumentException(
                    (Language == 1 ? ("reading DATA_"
                            + DataNr + ": Only a positive number of elements "
                            + "can be retrieved!")
                            : ("Nur eine positive Anzahl von Elementen kann aus DATA_"
                                    + DataNr + " gelesen werden")));
        }
        DataToArrayConverter dtac;
        int count = IndexLast - IndexFirst + 1;

        // Up to 175 elements are read in one fast request without first asking for the source
        // type.
        if (count <= 175) {
            dtac = getDataFastRenvoRaX(DataNr, IndexFirst, IndexLast, PCDataType);
            if (adl != null) {
                adl.leave();
            }
            return dtac;
        }

        synchronized (ds) {
            // Den Datentyp erfragen
            SourceDataType = getDataType(DataNr);

            // only source data types 3 to 7 are supported
            if (SourceDataType < 3 || SourceDataType > 7) {
                if (adl != null) {
                    adl.message("error... Unknown Data-Type of Data " + DataNr
                            + ".", 1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unknown type of DATA_"
                        + DataNr + "!", "DATA_" + DataNr
                        + " hat keinen bekannten Datentyp", Language, 100);
            }
            // everything alright -
            // so let's see, what the user wants
            switch (PCDataType) {
            case 3:
                dtac = new DataToIntArray(count, SourceDataType);
                break;
            case 5:
                dtac = new DataToFloatArray(count, SourceDataType);
                break;
            case 6:
                dtac = new DataToDoubleArray(count, SourceDataType);
                break;
            case 7:
                dtac = new DataToInt64Array(count, SourceDataType);
                break;
            // Byte destinations (8) are accepted only by the fast path, so they work only for
            // reads of at most 175 elements.
            default:
                if (adl != null) {
                    adl.message("error... Data-Type not supported.",
                            1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError(
                        "Data-Type not supported.",
                        "Datentyp wird nicht unterstützt.", Language, 100);
            }
            // set ValueType depending on source data type
            int[] Values = new int[4]; //Message values

            // Double and int64 sources are sent as their own width. All other sources use 0.
            Values[0] = 0;
            if (SourceDataType == 6)
                Values[0] = 6; // transfer data as double
            if (SourceDataType == 7)
                Values[0] = 7; // transfer data as int64
            Values[1] = DataNr + (DataBlockSize << 16);
            Values[2] = IndexFirst; //starting index
            Values[3] = IndexLast - IndexFirst + 1; //number of elements

            // Start-Befehl zusammenbauen
            int RequestState = standardCall(7, Values, 0, "", "DATA_"
                    + DataNr, "", "DATA_" + DataNr, false, null);

            if (RequestState != 0) { //Download request for DATA field
                if (adl != null) {
                    adl.message("Fehler: " + RequestState + "... ",
                            1);
                    adl.leave();
                }
                if (RequestState == -5)
                    throw new RenvoRaCommunicationError("Wrong password",
                            "Falsches Passwort", Language,
                            2002);
                throw new RenvoRaCommunicationError("Unable to load DATA_"
                        + DataNr, "Kann DATA_" + DataNr + " nicht laden",
                        Language,
                        (RequestState == -10 ? 16
                                : 2000));
            }
            // Daten einlesen und zurückgeben
            DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
            dft.receiveRenvoRaX(count, dtac, "DATA_" + DataNr);
            if (adl != null) {
                adl.leave();
            }
            return dtac;
        }

    }

    /**
     * Read DATA field by Short Hand protocol
     */
    private DataToArrayConverter getDataSH(int DataNr, int IndexFirst,
            int IndexLast, int DataType) throws RenvoRaCommunicationError {
        DataToArrayConverter dtac;
        if (adl != null) {
            adl.enter("getDataSH (" + DataNr + ", " + IndexFirst + ", "
                    + IndexLast + ", " + DataType + ")");
        }
        int Command = 107;
        int[] values = new int[4]; //Values to send

        int[] sentPacketIndex = new int[1]; // Index of the sent packet.

        // The request fields go out byte-reversed. DataNr sits in the upper 16 bits next to 0x1e,
        // so DataNr 2 gives 0x0002001E before reversal.
        values[0] = DataNr << 16 | 0x1e;
        values[0] = reverseByteOrder(values[0]);
        values[1] = IndexFirst;
        values[1] = reverseByteOrder(values[1]);
        values[2] = IndexLast - IndexFirst + 1;
        values[2] = reverseByteOrder(values[2]); // number of elements to read
        values[3] = 0;

        synchronized (ds) {
            int r1_status = standardCall(Command, values, 0, "Unable to read DATA_"
                    + DataNr, "DATA_" + DataNr, "Kann DATA_" + DataNr
                    + " nicht lesen", "DATA_" + DataNr, true, sentPacketIndex);

            // -31 becomes code 100. Any other nonzero status is passed on unchanged as the error
            // code.
            if (r1_status == -31) {
                if (adl != null) {
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unable to read Data_"
                        + DataNr, "Data_" + DataNr + " kann nicht gelesen werden",
                        Language, 100);
            } else if (r1_status != 0) {
                if (adl != null) {
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unable to read Data_"
                        + DataNr, "Data_" + DataNr + " kann nicht gelesen werden",
                        Language, r1_status);
            }

            //  Extract the processor type and data type from returned values.
            boolean processorT11=((reverseByteOrder(values[1])==2));
            int sourceType = values[0];
            // Only 5 keeps its value. Every other source type is handled as 3.
            if (sourceType != 5) {
                sourceType = 0x03;
            }
            int length = IndexLast - IndexFirst + 1;
            int start;
            if (processorT11) {
                // On this processor the read is widened to whole groups of 4, counted from index
                // 1. For IndexFirst 6 and 5 elements: offset (6-1)&3 = 1, start 5, length
                // 4*((1+5+3)>>>2) = 8, so indices 5..12 are read to cover 6..10.
                int temp=IndexFirst-1;
                // determine index offset
                int index_offset=temp & 0x03;
                // set actual start index (read from)
                start=IndexFirst-index_offset;
                // set actual count, rounded up to a multiple of 4
                length= 4*((index_offset + length +3)>>>2);
            } else {
                start=IndexFirst;
            }

            //create array converter based on destination data type
            if (DataType == 3) {
                dtac = new DataToIntArray(IndexLast - IndexFirst + 1,
                        sourceType);
            } else if (DataType == 2) {
                // return integer array where first word of each element
                // corresponds to current element (start index) and second word
                // is second element (start index+1)
                dtac = new DataToIntArray(
                        ((IndexLast - IndexFirst + 1) / 2) + 1, sourceType);
            } else if (DataType == 5) {
                dtac = new DataToFloatArray(IndexLast - IndexFirst + 1,
                        sourceType);
            } else {// unsupported datatype
                // The device has already been asked for the data when this is thrown.
                throw new IllegalArgumentException("invalid data type given.");
            }

            // tell the returned array class where to begin reading data from
            dtac.setOffset(IndexFirst - start);

            //make a DataFieldTransfer object
            DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
            // read ints or words, depending on desired type
            if (DataType == 2)
                dft.getArraySH(sentPacketIndex[0], length / 2, dtac, Connection, Port);
            else
                dft.getArraySH(sentPacketIndex[0], length, dtac, Connection, Port);
            if (adl != null)
                adl.leave();
            return dtac;
        }
    }

    /**
     * Fragt noch einmal beim RENVORA (!) nach dem Status des letzten SetDATA nach,
     * dabei wird geprüft, ob wirklich _alle_ Byte angekommen sind.
     */
    private int getSetDataStatus(int SetDataPacketIndex)
            throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("getSetDataStatus (" + SetDataPacketIndex + ")");
        }
        int[] Values = new int[4];
        // Refers to the packet index of an earlier Set_Data. The other three fields are sent as
        // zero.
        Values[0] = SetDataPacketIndex; //Status for this (old) Set_Data.
        // Rest is reserved.
        Values[3] = 0;
        Values[2] = 0;
        Values[1] = 0;

        int RetVal = standardCall(108, Values, 8,
                "Unable to read status of last Set_Data.",
                "Status of last Set_Data",
                "Kann Status vom letzten Set_Data nicht lesen",
                "Status vom letzten Set_Data", false, null);
        if (adl != null) {
            adl.leave();
        }
        // setData treats 1 as "all bytes arrived".
        return RetVal;
    }

    /**
     * Setzen eines DATA-Feldes.
     * Erst wird das Set-Data mit den Werten angefordert und dann das
     * ByteArray übertragen. Hiernach fragt man vom RenvoRa einen Status ab
     * und wartet darauf, dass das Data vollstaendig übertragen wurde.
     * Falls der Status 1 zurückkommt, kann man davon ausgehen, dass alles
     * vollstaendig angekommen ist. Wenn möglich wird das Data nicht erneut
     * übertragen.
     */
    private void setData(byte[] Data, int DataNr, int IndexFirst,
            int IndexLast, int DataType) throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("setData (byte Data[], " + DataNr + ", " + IndexFirst
                    + ", " + IndexLast + ", " + DataType + ")");
        }
        int Count = IndexLast - IndexFirst + 1;
        int Command;

        int versionLocal = readAEIVersionIfUnknown();
        if (IndexFirst > IndexLast) {
            if (adl != null) {
                adl.leave();
            }
            throw new IllegalArgumentException(
                    (Language == 1 ? ("setting DATA_"
                            + DataNr + ": Only a positive Number of elements "
                            + "can be set!")
                            : ("Nur eine positive Anzahl von Elementen "
                                    + "kann bei DATA_" + DataNr + " gesetzt werden!")));
        }

        int[] sentPacketIndex = new int[1]; // The index of the sent packet

        byte[] ConfirmationData = new byte[32]; // buffer für confirmation
        DatagramPacket ConfPacket = new DatagramPacket(ConfirmationData, 32);

        int TimeoutsOccured = 0;
        int NumRetriesForSending = 0;

        int bytes_per_value = BytesPerValue(DataType);
        int ByteCount = Count * bytes_per_value;

        int sendType = DataType;
        // Int data (3) is announced to the device as type 2.
        if (sendType == 3) {
            sendType = 2;
        }
        synchronized (ds) {
            // The whole transfer repeats only while TimeoutsOccured is above zero. A received
            // confirmation sets it to 0 and ends the loop after one pass.
            do {
                int[] Values = new int[4];
                Values[0] = sendType;
                // Uses OR instead of the + used for reads. Both give the same value as long as
                // DataNr fits in 16 bits.
                Values[1] = DataNr | (DataBlockSize << 16);
                Values[2] = IndexFirst;
                Values[3] = Count;
                Command = 8;
                DataFieldTransfer dtfa = new DataFieldTransfer(Connection, ds,
                        this);
                try {
                    standardCall(Command, Values, 4,
                            "Cannot start setting DATA_" + DataNr,
                            "setting DATA_" + DataNr,
                            "Kann nicht anfangen, DATA_" + DataNr + " zu setzen",
                            "Setzen von DATA_" + DataNr, false, sentPacketIndex);
                    // Wenn die Validierung nicht klappt,
                    // dann kommt eine Exception hier raus!
                    dtfa.send(ByteCount, Data, "DATA_" + DataNr,
                            sentPacketIndex[0]);
                } catch (RenvoRaCommunicationError awce) {
                    // Code 100 means the field is too small. It is never retried, whatever the
                    // version.
                    if (awce.getCode() == 100) {
                        if (adl != null) {
                            adl.message("SetData DataTooSmall",
                                    100);
                            adl.leave();
                        }
                        throw new RenvoRaCommunicationError(
                                "The Data is too small",
                                "Das Data-Feld ist zu klein", Language, 100);
                    } else {
                        // Versions 253 to 259 and 264 onward can be asked whether the data still
                        // arrived complete. Status 1 returns without resending and without reading
                        // a confirmation packet. Any other status rethrows the original error.
                        if ((versionLocal >= 253 && versionLocal < 260)
                                || (versionLocal >= 264)) {
                            //ist das Data abgeschickt worden?
                            int stat;
                            if ((stat = getSetDataStatus(sentPacketIndex[0])) == 1) {
                                if (adl != null) {
                                    adl.message(
                                            "Exception vom dtfa.sent "
                                                    + "-> getSetDataStatus war aber OK",
                                            100);
                                    adl.leave();
                                }
                                return;
                            }
                            if (adl != null) {
                                adl.message(
                                        "Exception vom dtfa.send "
                                                + "-> getSetDataStatus ergab " + stat
                                                + "",
                                        1);
                                adl.leave();
                            }
                            throw awce;
                        } else {
                            if (adl != null) {
                                adl.message("Retry für's komplette Data "
                                        + "(Exception vom dtfa.send)",
                                        1);
                            }
                            //retry for complete data
                            if (NumRetriesForSending >= AllowedErrors) {
                                // Send failures are limited by NumRetriesForSending alone. With
                                // AllowedErrors 3, the fourth failure is thrown.
                                throw awce;
                            }
                            NumRetriesForSending++;
                            // continue in a do-while jumps straight to the loop condition. This
                            // increment is what makes the condition true and restarts the send.
                            TimeoutsOccured++;
                            // Try again from start!
                            continue; // Zurück zum "do"
                        }
                    }
                }
                // Waits for the device's 32-byte reply, whose first int is its error code for the
                // whole transfer.
                try {
                    // Jetzt wird auf einen Error-Code vom RenvoRa gehorcht.
                    ds.receive(ConfPacket);
                    // Alles okay?
                    TimeoutsOccured = 0;
                } catch (SocketTimeoutException ste) {
                    // Same completion check as after a failed send. Newer versions never resend
                    // after a timeout; they either return or throw.
                    if ((versionLocal >= 253 && versionLocal < 260)
                            || (versionLocal >= 264)) {
                        int stat;
                        if ((stat = getSetDataStatus(sentPacketIndex[0])) == 1) {
                            if (adl != null) {
                                adl.message("Timeout, aber getSetDataStatus war OK",
                                        100);
                                adl.leave();
                            }
                            return;
                        }
                        if (adl != null) {
                            adl.message("Timeout -> getSetDataStatus ergab " + stat
                                    + "", 1);
                            adl.leave();
                        }
                        throw new RenvoRaCommunicationError("DATA_" + DataNr
                                + " could not be set, " + ste.getMessage(),
                                "DATA_" + DataNr + " konnte nicht beschrieben "
                                        + "werden, " + ste.getMessage(),
                                Language, 2000);
                    } else {
                        //ansonsten normales Retry für's ganze Data
                        if (adl != null) {
                            adl.message("Timeout in setData...",
                                    1);
                        }
                        //retry for complete data
                        TimeoutsOccured++;
                        // TimeoutsOccured also counts earlier send retries and is cleared only by
                        // a received confirmation. With AllowedErrors 3, the fourth consecutive
                        // timeout or retry throws.
                        if (TimeoutsOccured > AllowedErrors) {
                            if (adl != null) {
                                adl.leave();
                            }
                            throw new RenvoRaCommunicationError("DATA_" + DataNr
                                    + " could not be set, " + ste.getMessage(),
                                    "DATA_" + DataNr + " konnte nicht "
                                            + "beschrieben werden, "
                                            + ste.getMessage(), Language, 100);
                        }
                    }
                } catch (IOException ioe) {
                    if (adl != null) {
                        adl.message("IOException -> RenvoRaCommunicationError in "
                                + "setData", 1);
                        adl.leave();
                    }
                    // Any other socket error ends the transfer without a retry or status check.
                    throw new RenvoRaCommunicationError(
                            "I/O-Error: " + ioe.getMessage(),
                            "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                } //catch IOException while listen for ConfPacket.
            } while (TimeoutsOccured > 0); // nur 1 Durchlauf wenn kein Timeout
        } //(synchronized)
        // Reached only after a confirmation was received. Its first int is 0 on success, and any
        // other value is thrown as the error code.
        if (extractInt(ConfirmationData, 0) != 0) {
            // ist irgendwas aufgetreten?
            if (adl != null) {
                adl.message("Error Code "
                        + extractInt(ConfirmationData, 0)
                        + " -> RenvoRaCommunicationError in setData...",
                        1);
                adl.leave();
            }
            throw new RenvoRaCommunicationError("Error "
                    + extractInt(ConfirmationData, 0) + " occured when setting DATA_"
                    + DataNr, "Fehler "
                    + extractInt(ConfirmationData, 0)
                    + " aufgetreten beim Setzen von DATA_" + DataNr, Language,
                    extractInt(ConfirmationData, 0));
        } else {
            if (adl != null) {
                adl.leave();
            }
            return;
        }
    }
}
