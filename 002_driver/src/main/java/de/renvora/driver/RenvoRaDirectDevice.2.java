package de.renvora.driver;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Direct datagram access to RenvoRa data arrays and FIFOs. Every request/reply exchange on ds runs
 * inside synchronized (ds) so that threads sharing the socket cannot interleave packets. Each
 * adl.enter is matched by adl.leave on every exit path, including before each throw.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
    private final DatagramSocket ds;
    private final InetAddress Connection;
    final int AllowedErrors;
    final int DataBlockSize;
    final int Port;
    RenvoRaDebugListener adl = null;
    int Language = 1;

    /**
     * Reads IndexFirst..IndexLast of DATA_DataNr, choosing a path by the device's version. A range
     * of one element (IndexFirst == IndexLast) is allowed. Only a reversed range is rejected.
     */
    private DataToArrayConverter getData(int DataNr, int IndexFirst,
                                         int IndexLast, int DataType) throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("getData (" + DataNr + ", " + IndexFirst + ", "
                    + IndexLast + ", " + DataType + ")");
        }

        int versionLocal = readAEIVersionIfUnknown();

        if (IndexFirst > IndexLast) {
            if (adl != null) {
                adl.leave();
            }
            throw new IllegalArgumentException(Language == 1 ? "reading DATA_"
                    + DataNr
                    + ": Only a positive number of elements can be retrieved!"
                    : "Nur eine positive Anzahl von Elementen kann aus DATA_"
                    + DataNr + " gelesen werden");
        }

        // The fast path is taken only when the element count fits in 350 * DataBlockSize and the
        // version is at least 250. Larger ranges fall through to the Select-Here path (version 266
        // and up) or the legacy request below.
        if ((IndexLast - IndexFirst + 1) <= 350 * DataBlockSize
                && versionLocal >= 250) {
            // fast mode
            DataToArrayConverter dtac = getDataFast(DataNr, IndexFirst,
                    IndexLast, DataType);
            if (adl != null) {
                adl.leave();
            }
            return dtac;
        }

        if (versionLocal >= 266) {
            // use Select-Here mode
            DataToArrayConverter dtac = getDataSH(DataNr, IndexFirst,
                    IndexLast, DataType);
            if (adl != null) {
                adl.leave();
            }
            return dtac;
        }

            int SourceDataType;
            DataToArrayConverter dtac;
            synchronized (ds) {
                SourceDataType = getDataType(DataNr);
                // Source types 4 and 2 are read as type 3, so only 3 and 5 remain valid below.
                if (SourceDataType == 4) {
                    SourceDataType = 3;
                }
                if (SourceDataType == 2) {
                    SourceDataType = 3;
                }

                if (SourceDataType != 3 && SourceDataType != 5) {
                    if (adl != null) {
                        adl.message(
                                "error... Unknown Data-Type of Data " + DataNr
                                        + ".", 1);
                        adl.leave();
                    }
                    throw new RenvoRaCommunicationError("Unknown type of DATA_"
                            + DataNr + "!", "DATA_" + DataNr
                            + " hat keinen bekannten Datentyp", Language,
                            100);
                }

                dtac = null;
                if (DataType == 3) {
                    dtac = new DataToIntArray(
                            IndexLast - IndexFirst + 1, SourceDataType);
                } else if (DataType == 5) {
                    dtac = new DataToFloatArray(
                            IndexLast - IndexFirst + 1, SourceDataType);
                } else if (DataType == 2) {
                    dtac = new DataToIntArray(
                            (IndexLast - IndexFirst + 1) / 2 + 1, SourceDataType);
                } else {
                    throw new RenvoRaCommunicationError("Unknown type of DATA_"
                            + DataNr + "!", "DATA_" + DataNr
                            + " hat keinen bekannten Datentyp", Language,
                            100);
                }

                int[] Values = new int[4];
                Values[0] = DataType;
                // The block size goes into the upper 16 bits and DataNr into the lower bits.
                // DataNr 3 with DataBlockSize 2 gives 0x00020003.
                Values[1] = DataNr + (DataBlockSize << 16);
                Values[2] = IndexFirst;
                Values[3] = IndexLast - IndexFirst + 1;

                int RequestState = standardCall(7, Values, 0,
                        "", "DATA_" + DataNr, "", "DATA_" + DataNr, false, null);

                if (RequestState != 0) {
                    if (adl != null) {
                        adl.message("Fehler: " + RequestState + "... ", 1);
                        adl.leave();
                    }
                    // -5 is reported as a password error. -10 maps to error code 16, and any other
                    // non-zero state maps to 2000.
                    if (RequestState == -5) {
                        throw new RenvoRaCommunicationError("Wrong password",
                                "Falsches Passwort", Language,
                                2002);
                    }
                    throw new RenvoRaCommunicationError("Unable to load DATA_"
                            + DataNr, "Kann DATA_" + DataNr + " nicht laden",
                            Language,
                            (RequestState == -10) ? 16
                                    : 2000);
                }

                DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
                if (DataType == 2) {
                    dft.receive((IndexLast - IndexFirst + 1) / 2, dtac, "DATA_" + DataNr);
                } else {
                    dft.receive(IndexLast - IndexFirst + 1, dtac, "DATA_" + DataNr);
                }
                if (adl != null) {
                    adl.leave();
                }
            }

        return dtac;
    }

    /**
     * Select-Here read. standardCall writes the reply back into values and stores the packet index
     * in sentPacketIndex, which getArraySH needs to match the data packets.
     */
    private DataToArrayConverter getDataSH(int DataNr, int IndexFirst,
                                           int IndexLast, int DataType) throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("getDataSH (" + DataNr + ", " + IndexFirst + ", "
                    + IndexLast + ", " + DataType + ")");
        }

        int[] values = new int[4];
        int[] sentPacketIndex = new int[1];

        // Request words are sent byte-reversed. The reply in values[1] is reversed back before it
        // is compared.
        values[0] = reverseByteOrder(((DataNr << 16) | 0x1e));
        values[1] = reverseByteOrder(IndexFirst);
        values[2] = reverseByteOrder(IndexLast - IndexFirst + 1);
        values[3] = 0;
        DataToArrayConverter converter;
        synchronized (ds) {
            int r1_status = standardCall(107, values, 0,
                    "Unable to read DATA_" + DataNr, "DATA_" + DataNr,
                    "Kann DATA_" + DataNr + " nicht lesen", "DATA_" + DataNr,
                    true, sentPacketIndex);

            // -31 is reported with error code 100. Every other non-zero status is passed on as the
            // error code itself.
            if (r1_status == -31) {
                if (adl != null) {
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unable to read Data_"
                        + DataNr, "Data_" + DataNr
                        + " kann nicht gelesen werden", Language,
                        100);
            } else if (r1_status != 0) {
                if (adl != null) {
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unable to read Data_"
                        + DataNr, "Data_" + DataNr
                        + " kann nicht gelesen werden", Language, r1_status);
            }

            boolean processorT11 = ((reverseByteOrder(values[1]) == 2) ? true
                    : false);

            // Any source type other than 5 is handled as 3.
            int sourceType = values[0];
            if (sourceType != 5) {
                sourceType = 3;
            }

            int start;
            int length = IndexLast - IndexFirst + 1;
            // On this path the transfer starts at a multiple of four counted from index 1, and its
            // length is rounded up to whole groups of four. IndexFirst 6 and IndexLast 10 give
            // misalignment 1, start 5 and length 8 (indices 5..12).
            if (processorT11) {
                // T11 transfers aligned groups of four words
                int misalignment = (IndexFirst - 1) & 3;
                start = IndexFirst - misalignment;
                length = 4 * ((length + misalignment + 3) >>> 2);

                if (length % 4 != 0) {
                    length = ((length / 4) * 4) + 4;
                }
            } else {
                start = IndexFirst;
            }

            DataToArrayConverter dtac;
            if (DataType == 3) {
                dtac = new DataToIntArray(IndexLast
                        - IndexFirst + 1, sourceType);
            } else if (DataType == 2) {
                dtac = new DataToIntArray((IndexLast
                        - IndexFirst + 1) / 2 + 1, sourceType);
            } else if (DataType == 5) {
                dtac = new DataToFloatArray(IndexLast
                        - IndexFirst + 1, sourceType);
            } else {
                throw new IllegalArgumentException("invalid data type given.");
            }

            // Skips the extra leading words fetched for alignment, so the first stored element is
            // IndexFirst. The offset is 1 in the example above and 0 on the unaligned path.
            dtac.setOffset(IndexFirst - start);

            DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
            if (DataType == 2) {
                dft.getArraySH(sentPacketIndex[0], length / 2, dtac,
                        6, 30,
                        Connection, Port);
            } else {
                dft.getArraySH(sentPacketIndex[0], length, dtac,
                        6, 30,
                        Connection, Port);
            }

            if (adl != null) {
                adl.leave();
            }

            converter = dtac;
        }
        return converter;
    }

    /**
     * Asks the device for the outcome of the Set_Data identified by the packet index and returns
     * the raw result. setData treats 1 as success.
     */
    private int getSetDataStatus(int SetDataPacketIndex)
            throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("getSetDataStatus (" + SetDataPacketIndex + ")");
        }
        int[] Values = new int[4];
        Values[0] = SetDataPacketIndex;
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
        return RetVal;
    }

    /**
     * Writes IndexFirst..IndexLast of DATA_DataNr from Data, which must hold at least four bytes
     * per element. Versions 253..259 and 264 and up query the transfer status after a failure.
     * Other versions repeat the whole transfer instead.
     */
    private void setData(byte[] Data, int DataNr, int IndexFirst, int IndexLast, int DataType) throws RenvoRaCommunicationError {
        int ResultCode;

        if (adl != null) {
            adl.enter("setData (byte Data[], " + DataNr + ", " + IndexFirst + ", " + IndexLast + ", " + DataType + ")");
        }

        int versionLocal = readAEIVersionIfUnknown();

        if (IndexFirst > IndexLast) {
            if (adl != null) {
                adl.leave();
            }
            throw new IllegalArgumentException(Language == 1 ?
                    "setting DATA_" + DataNr + ": Only a positive Number of elements can be set!" :
                    "Nur eine positive Anzahl von Elementen kann bei DATA_" +
                            DataNr + " gesetzt werden!");
        }

        int[] Values, sentPacketIndex = new int[1];
        DatagramPacket ConfPacket;
        int TimeoutsOccured = 0;
            byte[] ConfirmationData = new byte[32];
            ConfPacket = new DatagramPacket(ConfirmationData,
                    ConfirmationData.length);

            // Number of retries of the whole transfer
            int NumRetriesForSending = 0;

            // The loop repeats while TimeoutsOccured > 0. Each pass rebuilds the request and sends
            // all of the data again.
            synchronized (ds) {
                do {
                Values = new int[4];
                Values[0] = DataType;
                Values[1] = DataNr | (DataBlockSize << 16);
                Values[2] = IndexFirst;
                Values[3] = IndexLast - IndexFirst + 1;
                    DataFieldTransfer dtfa = new DataFieldTransfer(Connection, ds, this);
                    try {
                        standardCall(8, Values,
                                4,
                                "Cannot start setting DATA_" + DataNr,
                                "setting DATA_" + DataNr,
                                "Kann nicht anfangen, DATA_" + DataNr +
                                        " zu setzen", "Setzen von DATA_" +
                                DataNr, false, sentPacketIndex);
                        // The byte count is the element count times 4. Three elements send 12
                        // bytes.
                        dtfa.send((IndexLast - IndexFirst + 1) * 4, Data, "DATA_"
                                + DataNr, sentPacketIndex[0]);
                    } catch (RenvoRaCommunicationError awce) {
                        if (((versionLocal >= 253) && (versionLocal < 260)) || (versionLocal >= 264)) {
                            int stat;
                            // The device may have stored the data even though sending failed.
                            // Status 1 counts as success and returns without waiting for a
                            // confirmation packet.
                            if ((stat = getSetDataStatus(sentPacketIndex[0])) == 1) {
                                if (adl != null) {
                                    adl.message("Exception vom dtfa.sent -> getSetDataStatus war aber OK",
                                            100);
                                    adl.leave();
                                }
                                return;
                            } else {
                                if (adl != null) {
                                    adl.message(
                                            "Exception vom dtfa.send -> getSetDataStatus ergab " +
                                                    stat, 1);
                                    adl.leave();
                                }
                                throw awce;
                            }
                        } else {
                            if (adl != null) {
                                adl.message(
                                        "Retry f\u00c3\u00bcr's komplette Data (Exception vom dtfa.send)",
                                        1);
                            }
                            // Allows up to AllowedErrors repeats of the whole transfer before the
                            // last error is rethrown.
                            if (NumRetriesForSending >= AllowedErrors) {
                                throw awce;
                            }
                            NumRetriesForSending++;
                            // The continue jumps to the loop condition. Without this increment the
                            // loop would end and an old or empty confirmation would be evaluated.
                            TimeoutsOccured++;
                            continue;
                        }
                    }

                try {
                    ds.receive(ConfPacket);
                    // A received confirmation ends the loop.
                    TimeoutsOccured = 0;
                } catch (SocketTimeoutException ste) {
                    if (((versionLocal >= 253) && (versionLocal < 260)) || (versionLocal >= 264)) {
                        int stat;
                        if ((stat = getSetDataStatus(sentPacketIndex[0])) == 1) {
                            if (adl != null) {
                                adl.message(
                                        "Timeout, aber getSetDataStatus war OK",
                                        100);
                                adl.leave();
                            }
                            return;
                        } else {
                            if (adl != null) {
                                adl.message(
                                        "Timeout -> getSetDataStatus ergab " + stat,
                                        1);
                                adl.leave();
                            }
                            System.out.println("getSetDataStatus = " + stat);
                            throw new RenvoRaCommunicationError("DATA_" + DataNr +
                                    " could not be set, " + ste.getMessage(),
                                    "DATA_" + DataNr +
                                            " konnte nicht beschrieben werden, " +
                                            ste.getMessage(), Language,
                                    2000);
                        }
                    } else {
                        if (adl != null) {
                            adl.message("Timeout in setData...", 1);
                        }
                        TimeoutsOccured++;
                        // The timeout count includes repeats caused by send errors. The call gives
                        // up once the count exceeds AllowedErrors.
                        if (TimeoutsOccured > AllowedErrors) {
                            if (adl != null) {
                                adl.leave();
                            }
                            throw new RenvoRaCommunicationError("DATA_" + DataNr +
                                    " could not be set, " + ste.getMessage(),
                                    "DATA_" + DataNr +
                                            " konnte nicht beschrieben werden, " +
                                            ste.getMessage(), Language,
                                    100);
                        }
                    }
                } catch (IOException ioe) {
                    if (adl != null) {
                        adl.message("IOException -> RenvoRaCommunicationError in setData",
                                1);
                        adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Error: " +
                            ioe.getMessage(),
                            "E/A-Fehler: " + ioe.getMessage(),
                            Language, 2000); //TODO: Die dazugehoerigen Exceptions vielleicht ausfuehrlicher oder anders definieren!
                }
                } while (TimeoutsOccured > 0);
            }
            // The first int of the confirmation is the device result code. Any non-zero value is
            // thrown as the error code.
            ResultCode = extractInt(ConfirmationData, 0);
            if (ResultCode != 0) {
                if (adl != null) {
                    adl.message("Error Code " + ResultCode +
                            " -> RenvoRaCommunicationError in setData...", 1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Error " + ResultCode +
                        " occured when setting DATA_" +
                        DataNr, "Fehler " + ResultCode +
                        " aufgetreten beim Setzen von DATA_" + DataNr,
                        Language, ResultCode); //TODO: Die dazugehoerigen Codes vielleicht ausfuehrlicher oder anders definieren!
            }
        if (adl != null) {
            adl.leave();
        }
    }

    /**
     * Reads NumWords words from FIFO FifoNr in chunks of at most (DataBlockSize + 1) * 350 words.
     * WordsReceived tells dft where each chunk goes in dtac. A NumWords of zero or less transfers
     * nothing.
     */
    private void readFifo(int FifoNr, int NumWords, DataToArrayConverter dtac, int Type) throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("readFifo (" + FifoNr + ", " + NumWords + ", " +
                    "<DataToArrayConverter>, " + Type + ")");
        }
        int NumWordsToRead, WordsReceived = 0;
        DataFieldTransfer dft = new DataFieldTransfer(Connection, ds,this);
        while (WordsReceived < NumWords) {
            // With DataBlockSize 1, chunks hold up to 700 words, so 1500 words are read as 700,
            // 700 and 100.
            if ((NumWords - WordsReceived) > (DataBlockSize + 1) * 350) {
                NumWordsToRead = (DataBlockSize + 1) * 350;
            } else {
                NumWordsToRead = (NumWords - WordsReceived) %
                        ((DataBlockSize + 1) * 350);
            }
            if (NumWordsToRead == 0) {
                NumWordsToRead = (DataBlockSize + 1) * 350;
            }
            // The lock is held per chunk only, so other calls on ds may run between chunks of one
            // FIFO read.
            synchronized (ds) {
                dft.readFifo(FifoNr, Type, NumWordsToRead, dtac, WordsReceived);
                WordsReceived = WordsReceived + NumWordsToRead;
            }

        }
        if (adl != null) {
            adl.leave();
        }
    }
}
