package de.renvora.driver;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Talks to the device over one shared DatagramSocket. Replies are matched to their request by
 * packet index, so every exchange holds the lock on ds from its send to its last receive.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
    private final DatagramSocket ds;
    private final InetAddress Connection;
    final String Password;
    final int AllowedErrors;
    int MaxPacketDelay;
    final int DataBlockSize;
    int ADwTimeout;
    final int NumWaits;
    final int WaitTime;
    final int Hostlink;
    final int Port;
    RenvoRaDebugListener adl = null;
    int Language = 1;
    volatile int version;

    volatile boolean supports_tcp = false;
    volatile boolean supports_udp = true;

    /**
     * Reads Count values in chunks. Each chunk holds the socket lock only for its own transfer, so
     * other requests may run between chunks. Count <= 0, or a type whose BytesPerValue is neither
     * 4 nor 8, reads nothing.
     */
    private void readFifo(final int FifoNr, final int Count, final DataToArrayConverter dtac, final int Type) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("readFifo (" + FifoNr + ", " + Count + ", <DataToArrayConverter>, " + Type + ")");

        final DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);

        switch (BytesPerValue(Type)) {
            case 4:
                int WordsReceived = 0;
                while (WordsReceived < Count) {
                    int NumWordsToRead;
                    // A chunk holds (DataBlockSize + 1) * 350 words. With DataBlockSize 3, a Count
                    // of 3000 is read as 1400, 1400 and 200. The modulo leaves the remainder
                    // unchanged, except a remainder equal to a full chunk, which yields 0 and is
                    // reset below.
                    if (Count - WordsReceived > (DataBlockSize + 1) * 350) {
                        NumWordsToRead = (DataBlockSize + 1) * 350;
                    } else {
                        NumWordsToRead = (Count - WordsReceived) % ((DataBlockSize + 1) * 350);
                    }
                    if (NumWordsToRead == 0)
                        NumWordsToRead = (DataBlockSize + 1) * 350;

                    synchronized (ds) {
                        // is_adwinx systems get type 0. Other systems get the type itself, with 3
                        // sent as 2.
                        if (is_adwinx(version)) {
                            dft.readFifo(FifoNr, 0, NumWordsToRead, dtac, WordsReceived);
                        } else {
                            int tmp = Type;
                            if (tmp == 3) tmp = 2;
                            dft.readFifo(FifoNr, tmp, NumWordsToRead, dtac, WordsReceived);
                        }
                        WordsReceived += NumWordsToRead;
                    }
                }
                break;

            case 8:
                int ValuesReceived = 0;
                while (ValuesReceived < Count) {
                    int NumValuesToRead;
                    // 8-byte values use half as many per chunk, (DataBlockSize + 1) * 175, so a
                    // chunk covers the same number of bytes.
                    if (Count - ValuesReceived > (DataBlockSize + 1) * 175) {
                        NumValuesToRead = (DataBlockSize + 1) * 175;
                    } else {
                        NumValuesToRead = (Count - ValuesReceived) % ((DataBlockSize + 1) * 175);
                    }
                    if (NumValuesToRead == 0)
                        NumValuesToRead = (DataBlockSize + 1) * 175;

                    synchronized (ds) {
                        dft.readFifo(FifoNr, Type, NumValuesToRead, dtac, ValuesReceived);
                        ValuesReceived += NumValuesToRead;
                    }
                }
                break;
        }

        if (adl != null) adl.leave();
    }

    private void writeFifo(final int FifoNr, final int Type, final int count, final int NumWords, final byte[] Data, final int DataOffset) throws RenvoRaCommunicationError {
        if (adl != null)
            adl.enter("writeFifo (" + FifoNr + ", " + Type + ", " + NumWords + ", <byte[]>, " + DataOffset + ")");
        final int[] Values = new int[4];
        Values[0] = Type;
        // The low 16 bits carry the fifo number and the bits above carry DataBlockSize + 1. For
        // fifo 5 and DataBlockSize 3 this is 5 + (4 << 16) = 262149.
        Values[1] = FifoNr + ((DataBlockSize + 1) << 16);
        Values[2] = 0;
        Values[3] = count;

        final RenvoRaCommand adwc = new RenvoRaCommand(version, 3000447, Port);
        adwc.setTimeout(ADwTimeout);
        adwc.setPwd(Password);

        boolean EverythingSent = false;

        boolean ConfirmationReceived = true;
        final byte[] ConfirmData = new byte[32];
        int TryLatersLeft = NumWaits;
        int SentIndex = 0;
        int ExpectedPacketIndex = 0;
        final DatagramPacket ConfirmPacket = new DatagramPacket(ConfirmData, 32);
        int NumAttemptsLeft = AllowedErrors;
        // This is the number of 350-word data packets, rounded up. 800 words give 799 / 350 + 1 =
        // 3 packets of 350, 350 and 100 words.
        final int NumPacketsToSend = (NumWords - 1) / 350 + 1;
        int ErrorsOccured = 0;
        boolean RetryActive = false;
        boolean IllegalPacketIndexRecvd = false;

        // The whole write holds the socket lock, so no other request on ds can take these replies
        // or change the socket timeout in between.
        synchronized (ds) {
            // The loop ends on success or on an exception. It also breaks once NumAttemptsLeft
            // drops below zero or TryLatersLeft reaches zero, and both of those end in error 2000
            // after the loop. More than AllowedErrors errors raise 2001.
            while (!EverythingSent) {
                if (NumAttemptsLeft < 0)
                    break;
                if (ErrorsOccured > AllowedErrors) {
                    if (adl != null) {
                        adl.message("Too many errors in writeFifo...", 1);
                        adl.leave();
                    }
                    throw new RenvoRaCommunicationError("Number of errors occured exceeded AllowedErrors in writeFifo when writing to fifo " + FifoNr + ".", "Anzahl der aufgetretenen Fehler übersteigt AllowedErrors beim Schreiben in Fifo " + FifoNr + ".", Language, 2001);
                }
                if (TryLatersLeft <= 0)
                    break;
                if (!IllegalPacketIndexRecvd) {
                    // A first request uses command 25 with a fresh index. A retry uses command
                    // 125, carries the index of the original request in Values[2], and takes
                    // another fresh index for its own reply.
                    if (!RetryActive) {
                        adwc.setCommand(25);
                        Values[2] = 0;
                        SentIndex = ExpectedPacketIndex = incGetCurrentIndex();
                        adwc.setPacketIndex(SentIndex);
                    } else {
                        if (adl != null) adl.sendAgain(SentIndex, 0, 125);
                        adwc.setCommand(125);
                        Values[2] = SentIndex;
                        adwc.setPacketIndex(ExpectedPacketIndex = incGetCurrentIndex());
                        RetryActive = false;
                    }
                    adwc.setValues(Values);
                    adwc.setLink(Hostlink);
                    try {
                        ds.send(adwc.getDatagram(Connection));
                    } catch (IOException ioe) {
                        if (adl != null) {
                            adl.message("IOException -> RenvoRaCommunicationError when sending in writeFifo", 1);
                            adl.leave();
                        }
                        throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                    }

                }
                IllegalPacketIndexRecvd = false;
                ConfirmationReceived = true;
                try {
                    ds.setSoTimeout(MaxPacketDelay);
                    ds.receive(ConfirmPacket);
                } catch (java.net.SocketTimeoutException ste) {
                    if (adl != null) adl.message("Timeout...", 100);
                    ConfirmationReceived = false;
                } catch (IOException ioe) {
                    if (adl != null) {
                        adl.message("IOException -> RenvoRaCommunicationError when receiving in writeFifo", 1);
                        adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                }
                // A reply whose index differs from ExpectedPacketIndex is treated as stale. The
                // flag skips the resend on the next pass, so the loop only receives again. Unless
                // newTryLater() holds, a -10 reply is accepted whatever its index.
                if (ConfirmationReceived && (!newTryLater() && extractInt(ConfirmData, 0) != -10 && extractInt(ConfirmData, 4) != ExpectedPacketIndex || newTryLater() && extractInt(ConfirmData, 4) != ExpectedPacketIndex)) {
                    if (adl != null)
                        adl.message("Vor'm Schreiben der Datenpakete: Erwarteter Paket-Index: " + ExpectedPacketIndex + ", erhaltener: " + extractInt(ConfirmData, 4) + ".", 1);
                    IllegalPacketIndexRecvd = true;
                    continue;
                }
                if (!ConfirmationReceived) {
                    if (adl != null) adl.message("one attempt less left......", 50);
                    NumAttemptsLeft--;
                    RetryActive = true;
                    IllegalPacketIndexRecvd = false;
                    continue;
                }
                // -10 means try later: wait WaitTime, then send a fresh request. Interrupts during
                // the sleep are ignored.
                if (extractInt(ConfirmData, 0) == -10) {
                    if (adl != null) adl.tryLater(SentIndex, NumWaits - TryLatersLeft);
                    try {
                        Thread.sleep(WaitTime);
                    } catch (InterruptedException e) {
                    }
                    TryLatersLeft--;
                } else if (extractInt(ConfirmData, 0) == -41) {
                    ErrorsOccured++;
                    if (adl != null)
                        adl.message("Fehler -41 beim Warten auf Bestätigung in writeFifo - wird nochmal ohne Retry versucht", 50);
                } else if (extractInt(ConfirmData, 0) == -40) {
                    if (adl != null) {
                        adl.message("Fehler -40: -> Mache weiter...", 50);
                        adl.leave();
                    }
                    return;
                } else if (extractInt(ConfirmData, 0) >= 0 && extractInt(ConfirmData, 0) != 5) {
                    if (extractInt(ConfirmData, 0) != 0) {
                        if (adl != null) {
                            adl.message("Error code " + extractInt(ConfirmData, 0) + " -> RenvoRaCommunicationError", 1);
                            adl.leave();
                        }
                        throw new RenvoRaCommunicationError("error " + extractInt(ConfirmData, 0) + " on RenvoRa System when writing to fifo " + FifoNr, "Fehler " + extractInt(ConfirmData, 0) + " auf dem RenvoRa-System beim Schreiben von Fifo " + FifoNr + ".", Language, extractInt(ConfirmData, 0));
                    }
                    // Errors counted while waiting for the go-ahead do not carry over into the
                    // data phase.
                    ErrorsOccured = 0;
                    // Each data packet is an 8-byte header (reply index, packet number) followed
                    // by up to 350 words, 8 + 1400 = 1408 bytes. Data must hold at least
                    // DataOffset + NumWords * 4 bytes.
                    final byte[] FifoBytes = new byte[1408];
                    final DatagramPacket dp = new DatagramPacket(FifoBytes, 1408, Connection, Port);
                    int Packet = 0;
                    while (Packet < NumPacketsToSend) {
                        setInteger(FifoBytes, 0, ExpectedPacketIndex);
                        setInteger(FifoBytes, 4, Packet);
                        int NumDataWords;
                        if (Packet != (NumPacketsToSend - 1)) {
                            NumDataWords = 350;
                        } else {
                            // A remainder of 0 means the last packet is a full one.
                            NumDataWords = NumWords % 350;
                        }
                        if (NumDataWords == 0)
                            NumDataWords = 350;
                        for (int n = 0; n < NumDataWords * 4; n++) {
                            FifoBytes[n + 8] = Data[(n + Packet * 350 * 4) + DataOffset];
                        }
                        try {
                            ds.send(dp);
                        } catch (IOException ioe) {
                            if (adl != null) {
                                adl.message("IOException -> RenvoRaCommunicationError when sending Data in writeFifo", 1);
                                adl.leave();
                            }
                            throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                        }
                        Packet++;
                    }
                    ConfirmationReceived = true;
                    try {
                        // The device confirms only after the whole block, so this wait allows
                        // twice the packet delay plus the device timeout.
                        ds.setSoTimeout(MaxPacketDelay * 2 + ADwTimeout);
                        ds.receive(ConfirmPacket);
                    } catch (java.net.SocketTimeoutException ste) {
                        if (adl != null)
                            adl.message("Timeout when waiting for confirmation....", 100);
                        ConfirmationReceived = false;
                    } catch (IOException ioe) {
                        if (adl != null) {
                            adl.message("IOException -> RenvoRaCommunicationError when receiving confirmation in writeFifo", 1);
                            adl.leave();
                        }
                        throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                    }
                    if (ConfirmationReceived && extractInt(ConfirmData, 0) == -32) {
                        if (adl != null) adl.message("Fifo zu klein", 1);
                        throw new RenvoRaCommunicationError("There is not enough space left in fifo " + FifoNr, "Nicht genug Platz übrig in Fifo " + FifoNr, Language, 101);
                    } else if (ConfirmationReceived && (extractInt(ConfirmData, 0) < 0 || extractInt(ConfirmData, 0) == 5)) {
                        if (adl != null)
                            adl.message("Error " + extractInt(ConfirmData, 0) + " in confirmation", 50);
                        NumAttemptsLeft--;
                        RetryActive = true;
                        continue;
                    } else if (ConfirmationReceived && extractInt(ConfirmData, 0) > 0) {
                        if (adl != null) {
                            adl.message("Error " + extractInt(ConfirmData, 0) + " -> RenvoRaCommunicationError in confirmation...", 1);
                            adl.leave();
                        }
                        throw new RenvoRaCommunicationError("error on RenvoRa System when writing Bytes to Fifo " + FifoNr + ", - error " + extractInt(ConfirmData, 0), "Fehler " + extractInt(ConfirmData, 0) + " auf dem RenvoRa-System beim Schreiben von Fifo " + FifoNr + ".", Language, extractInt(ConfirmData, 0));
                    } else if (ConfirmationReceived) {
                        EverythingSent = true;
                    } else {
                        EverythingSent = false;
                        RetryActive = true;
                    }
                } else {
                    ErrorsOccured++;
                    RetryActive = true;

                    if (adl != null)
                        adl.message("Fehler " + extractInt(ConfirmData, 0) + " beim Warten auf Bestätigung zum Anfangen in writeFifo...", 50);
                }
            }
        }
        if (adl != null) adl.leave();
        if (!EverythingSent)
            throw new RenvoRaCommunicationError("Could not send everything...", "Es konnte nicht alles gesendet werden...", Language, 2000);
    }

    /**
     * Returns the cached version when it is positive and not 299. Otherwise it queries the
     * interface with command 1000 and also sets supports_tcp and supports_udp. RetOffset 0 means a
     * nonzero status from the device does not throw here.
     */
    private int getArmVersion() throws RenvoRaCommunicationError {
        final int[] Values = {1000, 0, 0, 0};
        if (version > 0 && version != 299)
            return version;
        final int supports;

        if (version == 299) {
            standardCall(1000, Values, 0, "Unable to determine the version of the ethernet interface", "version of the ethernet interface", "Version des Ethernet-Interfaces konnte nicht bestimmt werden", "Version des Ethernet-Interfaces", true, null);
            version = Values[0];
            supports = Values[2];
        } else {
            // version is set to -1 before the query because RenvoRaCommand is built from the current
            // version.
            version = -1;
            standardCall(1000, Values, 0, "Unable to determine the version of the ethernet interface", "version of the ethernet interface", "Version des Ethernet-Interfaces konnte nicht bestimmt werden", "Version des Ethernet-Interfaces", true, null);
            version = Values[0];
            supports = Values[2];
            // A reported version of 299 needs a second query, which is then sent with version 299.
            if (version == 299) getArmVersion();
        }
        // Only versions 304 to 399 report transports: bit 0 of supports is TCP and bit 1 is UDP,
        // so 3 enables both and 2 only UDP. All other versions are UDP only.
        if (version >= 304 && version < 400) {
            supports_tcp = (supports & 1) == 1;
            supports_udp = ((supports >> 1) & 1) == 1;
        } else {
            supports_udp = true;
            supports_tcp = false;
        }
        return version;
    }

    private void getParBlock(final int IndexFirst, final int NumParams, final DataToArrayConverter dtac) throws RenvoRaCommunicationError {
        if (adl != null)
            adl.enter("getParBlock (" + IndexFirst + ", " + NumParams + ", <DTAC>)");
        int count = NumParams;
        // The reply is an 8-byte header (status, packet index) followed by 1000 bytes of data.
        final byte[] PacketData = new byte[1008];
        // SourceType 6 requests two words per parameter, while storeBytes still gets NumParams.
        if (dtac.SourceType == 6)
            count = NumParams * 2;
        final int[] Values = {IndexFirst, count, 0, 0};
        final RenvoRaCommand adwc = new RenvoRaCommand(version, 3000447, Port);
        adwc.setCommand(13);
        adwc.setTimeout(ADwTimeout);
        adwc.setValues(Values);
        adwc.setPwd(Password);
        final DatagramPacket dp = new DatagramPacket(PacketData, 1008);
        int TryLatersLeft = NumWaits;
        int ErrorsOccured = 0;
        boolean SuccessfullyReceived = false;
        while (!SuccessfullyReceived) {
            // NumWaits try-laters raise error 16. More than AllowedErrors timeouts or error
            // replies raise 2000.
            if (TryLatersLeft <= 0) {
                if (adl != null) {
                    adl.message("Too many try-laters...", 1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Number of Try-Later-Packets received exceeded NumWaits", "Zu viele Try-Later-Pakete", Language, 16);
            }
            if (ErrorsOccured > AllowedErrors) {
                if (adl != null) {
                    adl.message("Too many errors...", 1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Too many packet errors occured", "Zu viele Paket-Fehler", Language, 2000);
            }
            final int SentIndex;
            boolean SomethingReceived;
            // The lock covers one send and its receives only, and is released before the try-later
            // sleep.
            synchronized (ds) {
                try {
                    adwc.setLink(Hostlink);
                    // Each attempt takes a fresh packet index. Replies carrying any other index
                    // are discarded by the loop below until the matching one arrives or a receive
                    // times out.
                    adwc.setPacketIndex(SentIndex = incGetCurrentIndex());
                    ds.send(adwc.getDatagram(Connection));
                    SomethingReceived = true;
                } catch (IOException ioe) {
                    if (adl != null) {
                        adl.message("IOException -> RenvoRaCommunicationError when sending in getParBlock", 1);
                        adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                }
                do {
                    try {
                        ds.setSoTimeout(MaxPacketDelay);
                        ds.receive(dp);
                    } catch (SocketTimeoutException ste) {
                        if (adl != null) adl.message("Timeout when receiving...", 50);
                        ErrorsOccured++;
                        SomethingReceived = false;
                    } catch (IOException ioe) {
                        if (adl != null) {
                            adl.message("IOException -> RenvoRaCommunicationError when receiving in getParBlock", 1);
                            adl.leave();
                        }
                        throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                    }
                    if (SomethingReceived && extractInt(PacketData, 4) != SentIndex) {
                        if (adl != null)
                            adl.message("Invalid packet index received!", 50);
                        // An old-style try-later (newTryLater() false) can carry a different
                        // index. Writing SentIndex into it lets the loop accept it as the answer
                        // to this request.
                        if (extractInt(PacketData, 0) == -10 && !newTryLater()) {
                            setInteger(PacketData, 4, SentIndex);
                        }
                    }
                } while (SomethingReceived && extractInt(PacketData, 4) != SentIndex);
            }
            if (SomethingReceived) {
                if (extractInt(PacketData, 0) == 0) {
                    dtac.storeBytes(PacketData, 8, 0, NumParams);
                    SuccessfullyReceived = true;
                } else if (extractInt(PacketData, 0) == -10) {
                    if (adl != null) adl.tryLater(SentIndex, NumWaits - TryLatersLeft);
                    try {
                        Thread.sleep(WaitTime);
                    } catch (InterruptedException e) {
                    }
                    TryLatersLeft--;
                } else {
                    if (adl != null) adl.message("Error (" + extractInt(PacketData, 0) + ") ...", 50);
                    ErrorsOccured++;
                }
            } else {
                if (adl != null) adl.message("Nothing received.... ", 50);
                ErrorsOccured++;
            }
        }
        if (adl != null) adl.leave();
    }

    /**
     * With RetOffset 0 the status word is returned as it is and never thrown. With any other
     * offset a nonzero status becomes an RenvoRaCommunicationError. When ReturnValues is set, the
     * four ints from byte 8 overwrite Values in place.
     */
    private int standardCall(final int Command, final int[] Values, final int RetOffset, final String ErrorMsg, final String RequestString, final String GerErrorMsg, final String GerRequestString, final boolean ReturnValues, int[] sentIndex) throws RenvoRaCommunicationError {
        if (adl != null)
            adl.enter("standardCall (" + Command + ", {" + Values[0] + ", " + Values[1] + ", " + Values[2] + ", " + Values[3] + "}, " + RetOffset + ", \"" + ErrorMsg + "\", \"" + RequestString + "\", \"" + GerErrorMsg + "\", \"" + GerRequestString + "\", " + ReturnValues + ")");

        final RenvoRaCommand adwc = new RenvoRaCommand(version, 3000447, Port);

        adwc.setCommand(Command);
        adwc.setTimeout(ADwTimeout);
        adwc.setValues(Values);
        adwc.setPwd(Password);
        DatagramPacket ResultPacket = null;
        try {
            ResultPacket = sendAndWaitForAnswer32Byte(adwc, sentIndex);
        } catch (java.net.SocketTimeoutException ste) {
            if (adl != null) {
                adl.message("RenvoRaCommunicationError: No answer... ", 1);
                adl.leave();
            }
            throw new RenvoRaCommunicationError("No answer on request for " + RequestString + ", " + ste.getMessage(), "Keine Antwort auf die Anfrage nach " + GerRequestString + ", " + ste.getMessage(), Language, 2001);
        }
        final byte[] Result = ResultPacket.getData();
        final int iRes = extractInt(Result, 0);
        if (iRes != 0 && RetOffset != 0) {
            if (adl != null) {
                adl.message("RenvoRaCommunicationError: Error " + iRes + " on RenvoRa System", 1);
                adl.leave();
            }
            if (iRes == 1) {
                throw new RenvoRaCommunicationError("timeout to link", "Timeout beim Schreiben zum Link", Language, 1);
            } else if (iRes == 2) {
                throw new RenvoRaCommunicationError("timeout from link", "Timeout beim Lesen vom Link", Language, 2);
            } else if (iRes == -5) {
                throw new RenvoRaCommunicationError("Wrong Password", "Falsches Passwort", Language, 2002);
            } else if (iRes == -30) {
                throw new RenvoRaCommunicationError("Wrong Version", "Falsche Version", Language, 20);
            } else if (iRes == -31) {
                throw new RenvoRaCommunicationError("The Data is too small", "Das Data-Feld ist zu klein", Language, 100);
            } else if (iRes == -32) {
                throw new RenvoRaCommunicationError("The Fifo has not enough values", "Das Fifo-Feld hat nicht genug Daten", Language, 102);
            } else {
                // Unknown positive codes keep their value, and negative ones become 2000.
                throw new RenvoRaCommunicationError("Error on RenvoRa System: " + iRes + " - " + ErrorMsg, "Fehler " + iRes + " auf dem RenvoRa-System - " + GerErrorMsg, Language, iRes > 0 ? iRes : 2000);
            }
        }
        if (ReturnValues) {
            for (int n = 0; n < 4; n++) {
                Values[n] = extractInt(Result, 8 + 4 * n);
            }
        }
        if (adl != null) adl.leave();
        return extractInt(Result, RetOffset);
    }

}
