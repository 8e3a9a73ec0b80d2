package de.renvora.driver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Transfers the data fields (ARRAYs or FIFOs) from a PC to an RenvoRa-Device
 * and vice versa.
 */
class DataFieldTransfer {

    /**
     * Device address; outgoing data packets, confirmations and requests go to it on adw.Port.
     */
    final InetAddress Connection;
    final DatagramSocket ds;
    /**
     * Supplies AllowedErrors, DataBlockSize, MaxPacketDelay, Port, the logger adl and the request
     * counter used throughout.
     */
    final RenvoRaDirectDevice adw;

    /**
     * Size of a data packet header
     */
    public static final int PACKAGE_OVERHEAD = 8;
    /**
     * Number of data bytes in a package
     */
    public static final int BYTES_PER_PACKAGE = 350 * 4;
    /**
     * Total size in bytes of each data package
     */
    public static final int BYTES_PER_PACKAGE_WITH_OVERHEAD = BYTES_PER_PACKAGE + PACKAGE_OVERHEAD;

    /**
     * Constructor for the class DataFieldTransfer
     *
     * @param ip socket host to connect to.
     * @param dgs this socket is used to send and receive UDP-Datagrams
     * @param ADObject reference to the RenvoRa object which owns this
     * DataFieldTransfer-instance This is needed to access important values
     * like the AllowedErrors and the DataBlockSize, to access the log-object
     * and to call incGetCurrentIndex.
     */
    DataFieldTransfer(InetAddress ip, DatagramSocket dgs, RenvoRaDirectDevice ADObject) {
        Connection = ip;
        ds = dgs;
        adw = ADObject;
    }

    /**
     * receive()
     *
     * This method receives data from an RenvoRa device to a
     * DataToArrayConverter.
     *
     * @param Length The number of 32-bit values to receive
     * @param dtac A reference to an instance of DataToArrayConverter to which
     * the data will be sent to
     * @param NameReceived Name of the Array received. This value is used in the
     * the error message of an exception and not used internally.
     * @throws RenvoRaCommunicationError Thrown if the array could not be received
     */
    void receive(int Length, DataToArrayConverter dtac, String NameReceived) throws RenvoRaCommunicationError {
        // Data comes in blocks of at most DataBlockSize packets, and each block is answered with a
        // confirmation that tells the device how far it got. Length 0 returns at once. Every exit
        // after enter() calls adl.leave() when a logger is set, so the two stay paired.
        if (adw.adl != null) {
            adw.adl.enter("DataFieldTransfer.receive (" + Length + ", <DTAC>, \"" + NameReceived + "\")");
        }

        int n; // loop var
        int WordsReceived;
        int CurrentBlock, NumBlockRetryLeft;
        int MaxIndexRecvd;
        WordsReceived = 0;
        CurrentBlock = 0;
        NumBlockRetryLeft = adw.AllowedErrors;
        // Packet layout: bytes 0..3 block index, 4..7 packet index within the block, then 1400
        // payload bytes.
        byte[] DataBytes = new byte[BYTES_PER_PACKAGE_WITH_OVERHEAD];							// Hold the data when receiving
        byte[] Confirmation = new byte[32];								// Holds the confirmation packet
        DatagramPacket dp = new DatagramPacket(DataBytes, DataBytes.length);					// Holds the received packet and information
        DatagramPacket ConfirmationPacket = new DatagramPacket(Confirmation, Confirmation.length, Connection, adw.Port);		// Holds the confirmation packet and target information
        try {
            // The socket is shared by all transfers, and send() leaves a longer timeout on it, so
            // each receive path sets its own first.
            ds.setSoTimeout(adw.MaxPacketDelay);
        } catch (java.io.IOException ioe) {
            if (adw.adl != null) {
                adw.adl.leave();
            }
            throw new RenvoRaCommunicationError("Cannot set timeout for socket - " + ioe.getMessage(),
                    "Kann Timeout für Socket nicht festlegen - " + ioe.getMessage(),
                    adw.Language,
                    2000);
        }

        // Receive until everything is received:
        while (WordsReceived < Length) {

            //**********************
            // receive data packets
            //**********************

            /* A bit of initialization first: */
            boolean RecvdPackets[] = new boolean[adw.DataBlockSize];
            for (n = 0; n < adw.DataBlockSize; n++) {
                RecvdPackets[n] = false;
            }
            // Packets still needed, rounded up and capped at one block. Example: 1000 words left
            // give (999 / 350) + 1 = 3 packets.
            int NumPacketsMissing = ((Length - WordsReceived - 1) / (BYTES_PER_PACKAGE / 4)) + 1;
            if (NumPacketsMissing > adw.DataBlockSize) {
                NumPacketsMissing = adw.DataBlockSize;
            }
            CurrentBlock++;

            /* Next, we receive all the packages: */
            for (int Packet = 0; Packet < NumPacketsMissing; Packet++) {
                boolean SomethingReceived = true;
                try {
                    ds.receive(dp);
                } catch (SocketTimeoutException ste) {
                    if (adw.adl != null) {
                        adw.adl.message("Timeout beim empfangen vom DATA", 50);
                    }
                    SomethingReceived = false;
                } catch (IOException ioe) {
                    if (adw.adl != null) {
                        adw.adl.message("IOException -> RenvoRaCommunicationError in DataFieldTransfer.receive", 1);
                        adw.adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Exception: " + ioe.getMessage(),
                            "E/A-Fehler: " + ioe.getMessage(),
                            adw.Language, 2000);
                }
                if (SomethingReceived) {
                    int BlockIndex = RenvoRaDirectDevice.extractInt(DataBytes, 0);
                    if (BlockIndex < 0) {
                        if (adw.adl != null) {
                            adw.adl.message("Block index < 0 received", 1);
                            adw.adl.leave();
                        }
                        throw new RenvoRaCommunicationError("Invalid block index received when receiving "
                                + NameReceived + ".",
                                "Ungültigen Blockindex beim Empfangen von " + NameReceived + " empfangen",
                                adw.Language, 2000);
                    }
                    if (BlockIndex != CurrentBlock) {
                        // Stray packets from another block do not use up a slot of this block;
                        // only a timeout ends the inner loop early.
                        Packet--;
                        if (adw.adl != null) {
                            adw.adl.message("Ungültiger Block-Index (Erwartet: " + CurrentBlock
                                    + ", erhalten: " + BlockIndex + ")", 50);
                        }
                    } else if (dp.getLength() != BYTES_PER_PACKAGE_WITH_OVERHEAD) {
                        Packet--;
                        if (adw.adl != null) {
                            adw.adl.message("Falsche Größe: " + dp.getLength(), 50);
                        }
                    } else {
                        int PacketIndex = RenvoRaDirectDevice.extractInt(DataBytes, 4);
                        // An index outside this block would overrun RecvdPackets or write past the
                        // target range, so the packet is dropped without using up a slot.
                        if (PacketIndex < 0 || PacketIndex >= NumPacketsMissing) {
                            Packet--;
                            if (adw.adl != null) {
                                adw.adl.message("Ungültiger Paket-Index: " + PacketIndex, 50);
                            }
                            continue;
                        }
                        RecvdPackets[PacketIndex] = true;
                        int DataWordsCount;
                        if (WordsReceived + ((1 + PacketIndex) * (BYTES_PER_PACKAGE / 4)) <= Length) {
                            DataWordsCount = BYTES_PER_PACKAGE / 4;
                        } else {
                            // WordsReceived is always a whole multiple of 350, so Length % 350 is
                            // exactly the word count of the short last packet. Example: Length
                            // 1000 gives packets of 350, 350 and 300 words.
                            DataWordsCount = Length % (BYTES_PER_PACKAGE / 4);
                        }
                        dtac.storeBytes(DataBytes, PACKAGE_OVERHEAD,
                                WordsReceived + PacketIndex * (BYTES_PER_PACKAGE / 4),
                                DataWordsCount);
                    }
                } else {
                    break;
                }
            }

            //**********************
            // now check what was received:
            //**********************
            MaxIndexRecvd = NumPacketsMissing + 1;
            boolean AnythingReceived = false;
            for (n = 0; n < adw.DataBlockSize; n++) {
                if (RecvdPackets[n] == false) {
                    if (MaxIndexRecvd == (NumPacketsMissing + 1)) {
                        MaxIndexRecvd = n;
                    }
                }
                if (RecvdPackets[n] == true) {
                    AnythingReceived = true;
                }
            }
            // If every requested packet arrived and DataBlockSize equals NumPacketsMissing, the
            // scan finds no gap and leaves NumPacketsMissing + 1. This clamp maps that case to
            // "all received".
            if (MaxIndexRecvd > NumPacketsMissing) {
                MaxIndexRecvd = NumPacketsMissing;
            }
            if (!AnythingReceived) {
                // Undo the increment at the top of the loop so the next round waits for the same
                // block number again, since nothing of this block was taken.
                CurrentBlock--;
            }
            // Only the unbroken run of packets from index 0 counts as received. Packets stored
            // after a gap are asked for again and simply overwritten. Example: NumPacketsMissing 5
            // with packets 0, 1 and 3 in hand gives MaxIndexRecvd 2, so WordsReceived grows by 700
            // and the confirmation asks for packet 2.
            WordsReceived += (MaxIndexRecvd * (BYTES_PER_PACKAGE / 4));

            /* receive nothing is bad: */
            if (MaxIndexRecvd == 0) {
                if (adw.adl != null) {
                    adw.adl.message("Keine Pakete empfangen (WordsReceived = " + WordsReceived + ")", 50);
                }
                NumBlockRetryLeft--;
            } else {
                NumBlockRetryLeft = adw.AllowedErrors;
            }
            // NumBlockRetryLeft is reset by any progress, so the error comes only after
            // AllowedErrors rounds in a row without a single leading packet.
            if (NumBlockRetryLeft == 0) {
                if (adw.adl != null) {
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("Could not receive packets for "
                        + NameReceived
                        + ", number of timeouts exceeded AllowedErrors",
                        "Konnte Pakete für " + NameReceived
                        + " nicht empfangen, Anzahl der erlaubten Timeouts überschritten",
                        adw.Language, 2001);
            }

            //**********************
            // build and send confirmation:
            //**********************
            if (AnythingReceived) {
                for (n = 0; n < 32; n++) {
                    Confirmation[n] = 0;
                }
                // A nonzero status with the first missing packet asks the device to resend from
                // there; a zero status confirms the whole block.
                if (MaxIndexRecvd != NumPacketsMissing) {
                    RenvoRaDirectDevice.setInteger(Confirmation, 0, -20);			// Non-Zero: Error
                    RenvoRaDirectDevice.setInteger(Confirmation, 4, CurrentBlock);						// Current data block
                    RenvoRaDirectDevice.setInteger(Confirmation, 8, MaxIndexRecvd);					// Next required packet
                } else {
                    RenvoRaDirectDevice.setInteger(Confirmation, 0, 0);									// Zero: All packets received
                    RenvoRaDirectDevice.setInteger(Confirmation, 4, CurrentBlock);						// Current data block
                    RenvoRaDirectDevice.setInteger(Confirmation, 8, 0);									// Next required packet
                }
            }
            try {
                // Sent even when nothing arrived; then the confirmation bytes from the previous
                // round go out unchanged.
                ds.send(ConfirmationPacket);
            } catch (IOException ioe) {
                if (adw.adl != null) {
                    adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(), "E/A-Fehler: "
                        + ioe.getMessage(), adw.Language,
                        2000);
            }
        } // while (WordsReceived < Length)
        if (adw.adl != null) {
            adw.adl.leave();
        }
    } // receive(...)

    /**
     * Like receive(), but the number of values per packet depends on the
     * number of bytes per value of the source type of dtac.
     *
     * @param Count The number of values to receive
     * @param dtac A reference to an instance of DataToArrayConverter to which
     * the data will be sent to
     * @param NameReceived Name of the Array received
     * @throws RenvoRaCommunicationError when something goes wrong with the socket
     * connection of the RenvoRa -System
     */
    void receiveRenvoRaX(int Count, DataToArrayConverter dtac, String NameReceived) throws RenvoRaCommunicationError {
        if (adw.adl != null) {
            adw.adl.enter("DataFieldTransfer.receiveRenvoRaX (" + Count + ", <DTAC>, \"" + NameReceived + "\")");
        }
        int n; // loop var
        int WordsReceived;
        int CurrentBlock, NumBlockRetryLeft;
        int MaxIndexRecvd;
        WordsReceived = 0;
        CurrentBlock = 0;
        NumBlockRetryLeft = adw.AllowedErrors;
        // 8-byte values fill a packet with 175 values and all other types with 350. Every count
        // and offset below is in values of that size, not in 32-bit words.
        int bytes_per_value = adw.BytesPerValue(dtac.getSourceType());
        int values_per_package;
        if (bytes_per_value == 8) {
            values_per_package = BYTES_PER_PACKAGE / 8;
        } else {
            values_per_package = BYTES_PER_PACKAGE / 4;
        }
        byte[] DataBytes = new byte[BYTES_PER_PACKAGE_WITH_OVERHEAD];							// Hold the data when receiving
        byte[] Confirmation = new byte[32];								// Holds the confirmation packet
        DatagramPacket dp = new DatagramPacket(DataBytes, DataBytes.length);					// Holds the received packet and information
        DatagramPacket ConfirmationPacket = new DatagramPacket(Confirmation, Confirmation.length, Connection, adw.Port);		// Holds the confirmation packet and target information
        try {
            ds.setSoTimeout(adw.MaxPacketDelay);
        } catch (java.io.IOException ioe) {
            if (adw.adl != null) {
                adw.adl.leave();
            }
            throw new RenvoRaCommunicationError("Cannot set timeout for socket - " + ioe.getMessage(),
                    "Kann Timeout für Socket nicht festlegen - " + ioe.getMessage(),
                    adw.Language, 2000);
        }

        // Receive until everything is received:
        while (WordsReceived < Count) {

            //**********************
            // receive data packets
            //**********************

            /* A bit of initialization first: */
            boolean RecvdPackets[] = new boolean[adw.DataBlockSize];
            for (n = 0; n < adw.DataBlockSize; n++) {
                RecvdPackets[n] = false;
            }
            // Example: 400 eight-byte values give (399 / 175) + 1 = 3 packets.
            int NumPacketsMissing = ((Count - WordsReceived - 1) / values_per_package) + 1;
            if (NumPacketsMissing > adw.DataBlockSize) {
                NumPacketsMissing = adw.DataBlockSize;
            }
            CurrentBlock++;

            /* Next, we receive all the packages: */
            for (int Packet = 0; Packet < NumPacketsMissing; Packet++) {
                boolean SomethingReceived = true;
                try {
                    ds.receive(dp);
                } catch (SocketTimeoutException ste) {
                    if (adw.adl != null) {
                        adw.adl.message("Timeout beim empfangen vom DATA", 50);
                    }
                    SomethingReceived = false;
                } catch (IOException ioe) {
                    if (adw.adl != null) {
                        adw.adl.message("IOException -> RenvoRaCommunicationError in DataFieldTransfer.receive", 1);
                        adw.adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Exception: " + ioe.getMessage(),
                            "E/A-Fehler: " + ioe.getMessage(),
                            adw.Language, 2000);
                }
                if (SomethingReceived) {
                    int BlockIndex = RenvoRaDirectDevice.extractInt(DataBytes, 0);
                    if (BlockIndex < 0) {
                        if (adw.adl != null) {
                            adw.adl.message("Block index < 0 received", 1);
                            adw.adl.leave();
                        }
                        throw new RenvoRaCommunicationError("Invalid block index received when receiving "
                                + NameReceived + ".",
                                "Ungültigen Blockindex beim Empfangen von " + NameReceived + " empfangen",
                                adw.Language, 2000);
                    }
                    if (BlockIndex != CurrentBlock) {
                        Packet--;
                        if (adw.adl != null) {
                            adw.adl.message("Ungültiger Block-Index (Erwartet: " + CurrentBlock
                                    + ", erhalten: " + BlockIndex + ")", 50);
                        }
                    } else if (dp.getLength() != BYTES_PER_PACKAGE_WITH_OVERHEAD) {
                        Packet--;
                        if (adw.adl != null) {
                            adw.adl.message("Falsche Größe: " + dp.getLength(), 50);
                        }
                    } else {
                        int PacketIndex = RenvoRaDirectDevice.extractInt(DataBytes, 4);
                        if (PacketIndex < 0 || PacketIndex >= NumPacketsMissing) {
                            Packet--;
                            if (adw.adl != null) {
                                adw.adl.message("Ungültiger Paket-Index: " + PacketIndex, 50);
                            }
                            continue;
                        }
                        RecvdPackets[PacketIndex] = true;
                        int DataWordsCount;
                        if (WordsReceived + ((1 + PacketIndex) * (values_per_package)) <= Count) {
                            DataWordsCount = values_per_package;
                        } else {
                            // As in receive(), WordsReceived is a whole multiple of
                            // values_per_package, so the remainder sizes the last packet: 400
                            // eight-byte values end with 400 % 175 = 50.
                            DataWordsCount = Count % (values_per_package);
                        }
                        dtac.storeBytes(DataBytes, PACKAGE_OVERHEAD,
                                WordsReceived + PacketIndex * (values_per_package),
                                DataWordsCount);
                    }
                } else {
                    break;
                }
            }
            //**********************
            // now check what was received:
            //**********************
            MaxIndexRecvd = NumPacketsMissing + 1;
            boolean AnythingReceived = false;
            for (n = 0; n < adw.DataBlockSize; n++) {
                if (RecvdPackets[n] == false) {
                    if (MaxIndexRecvd == (NumPacketsMissing + 1)) {
                        MaxIndexRecvd = n;
                    }
                }
                if (RecvdPackets[n] == true) {
                    AnythingReceived = true;
                }
            }
            if (MaxIndexRecvd > NumPacketsMissing) {
                MaxIndexRecvd = NumPacketsMissing;
            }
            if (!AnythingReceived) {
                CurrentBlock--;
            }
            // Only the leading run of packets moves the window, counted in values of this type.
            WordsReceived += (MaxIndexRecvd * (values_per_package));

            /* receive nothing is bad: */
            if (MaxIndexRecvd == 0) {
                if (adw.adl != null) {
                    adw.adl.message("Keine Pakete empfangen (WordsReceived = " + WordsReceived + ")", 50);
                }
                NumBlockRetryLeft--;
            } else {
                NumBlockRetryLeft = adw.AllowedErrors;
            }
            if (NumBlockRetryLeft == 0) {
                if (adw.adl != null) {
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("Could not receive packets for "
                        + NameReceived
                        + ", number of timeouts exceeded AllowedErrors",
                        "Konnte Pakete für " + NameReceived
                        + " nicht empfangen, Anzahl der erlaubten Timeouts überschritten",
                        adw.Language, 2001);
            }

            //**********************
            // build and send confirmation:
            //**********************
            if (AnythingReceived) {
                for (n = 0; n < 32; n++) {
                    Confirmation[n] = 0;
                }
                if (MaxIndexRecvd != NumPacketsMissing) {
                    RenvoRaDirectDevice.setInteger(Confirmation, 0, -20);			// Non-Zero: Error
                    RenvoRaDirectDevice.setInteger(Confirmation, 4, CurrentBlock);						// Current data block
                    RenvoRaDirectDevice.setInteger(Confirmation, 8, MaxIndexRecvd);					// Next required packet
                } else {
                    RenvoRaDirectDevice.setInteger(Confirmation, 0, 0);									// Zero: All packets received
                    RenvoRaDirectDevice.setInteger(Confirmation, 4, CurrentBlock);						// Current data block
                    RenvoRaDirectDevice.setInteger(Confirmation, 8, 0);									// Next required packet
                }
            }
            try {
                ds.send(ConfirmationPacket);
            } catch (IOException ioe) {
                if (adw.adl != null) {
                    adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(), "E/A-Fehler: "
                        + ioe.getMessage(), adw.Language,
                        2000);
            }
        } // while (WordsReceived < Count)
        if (adw.adl != null) {
            adw.adl.leave();
        }
    } // receiveRenvoRaX(...)

    /**
     * receiveFast()
     *
     * Receive data from an RenvoRa-Device to a DataToArrayConverter object. This
     * method is faster than receive() because it does not implement a packet-
     * and retry-strategy.
     *
     * @param Count Number of 32-bit values to receive
     * @param dtac DataToArrayConverter instance; the data received will be
     * stored in it
     * @param Offset Copy the incoming data to dtac with this offset
     * @param ExpectedPacketIndex The next expected packet index from RenvoRa
     * @param WordsReceived WordsReceived[0] contains the number of words
     * received completely after this method executes
     * @return Returns the returnvalue of RenvoRa, 0 if ok
     * @throws RenvoRaCommunicationError if the transfer cannot be done
     */
    int receiveFast(int Count, DataToArrayConverter dtac, int Offset,
            int ExpectedPacketIndex, int[] WordsReceived) throws RenvoRaCommunicationError {
        // 1416 bytes: the 1408-byte packet plus the block index at byte 1408 and the source type
        // at byte 1412, both after the payload.
        byte[] PacketData = new byte[BYTES_PER_PACKAGE_WITH_OVERHEAD + 8]; // 1416 Bytes
        DatagramPacket dp = new DatagramPacket(PacketData, PacketData.length);
        // Example: Count 1000 gives 3 packets, the last holding 300 words. Count 0 still expects
        // one packet, since -1 / 350 is 0 in Java.
        int NumPacketsToReceive = ((Count - 1) / (BYTES_PER_PACKAGE / 4)) + 1;
        boolean PacketsRecvd[] = new boolean[NumPacketsToReceive];
        boolean SomethingReceived;
        try {
            ds.setSoTimeout(adw.MaxPacketDelay);
        } catch (java.io.IOException ioe) {
            throw new RenvoRaCommunicationError("Cannot set timeout for socket - "
                    + ioe.getMessage(),
                    "Kann Timeout für Socket nicht festlegen - "
                    + ioe.getMessage(),
                    adw.Language, 2000);
        }
        SomethingReceived = true;
        // The first timeout ends the loop. Nothing is asked for again here; the caller learns the
        // progress from WordsReceived and the return value.
        for (int n = 0; (n < NumPacketsToReceive) && SomethingReceived; n++) {
            try {
                ds.receive(dp);
            } catch (SocketTimeoutException ste) {
                SomethingReceived = false;
            } catch (IOException ioe) {
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(), "E/A-Fehler: "
                        + ioe.getMessage(), adw.Language,
                        2000);
            }
            if (SomethingReceived) {
                // Status -10 ends the loop only when newTryLater() is false. Otherwise such a
                // packet goes through the normal index check.
                if (!adw.newTryLater()) {
                    if (RenvoRaDirectDevice.extractInt(PacketData, 0) == -10) {
                        break; // accept TryLater
                    }
                }
                // Packets for another request are skipped without using up a slot of
                // NumPacketsToReceive.
                if (RenvoRaDirectDevice.extractInt(PacketData, 4) != ExpectedPacketIndex) {
                    if (adw.adl != null) {
                        adw.adl.message("Falscher Paket-Index empfangen, erwartet: "
                                + ExpectedPacketIndex + ", erhalten: " + RenvoRaDirectDevice.extractInt(PacketData, 4), 50);
                    }
                    n--;
                } else {
                    // A nonzero status stops reception and is passed back through the return
                    // value.
                    if (RenvoRaDirectDevice.extractInt(PacketData, 0) != 0) {
                        break;
                    } else {
                        // block index and source type follow the payload
                        int IndexBlock = RenvoRaDirectDevice.extractInt(PacketData,
                                1408);
                        // The block index is checked before it indexes PacketsRecvd; a bad one is
                        // skipped without using up a slot.
                        if (IndexBlock < 0 || IndexBlock >= NumPacketsToReceive) {
                            if (adw.adl != null) {
                                adw.adl.message("Ungültiger Block-Index: " + IndexBlock, 50);
                            }
                            n--;
                            continue;
                        }
                        PacketsRecvd[IndexBlock] = true;
                        int NumDataWords;
                        // Last block: the remainder, or a full 350 words when Count is an exact
                        // multiple.
                        if (IndexBlock == NumPacketsToReceive - 1) {
                            NumDataWords = Count % (BYTES_PER_PACKAGE / 4);
                            if (NumDataWords == 0) {
                                NumDataWords = (BYTES_PER_PACKAGE / 4);
                            }
                        } else {
                            NumDataWords = (BYTES_PER_PACKAGE / 4);
                        }
                        // The source type is taken from a packet only while dtac does not know it
                        // yet.
                        if (dtac.getSourceType() == 0) {
                            dtac.setSourceType(RenvoRaDirectDevice.extractInt(PacketData, 1412));
                        }
                        dtac.storeBytes(PacketData, PACKAGE_OVERHEAD,
                                IndexBlock * (BYTES_PER_PACKAGE / 4) + Offset,
                                NumDataWords);
                    }
                }
            }
        }
        int n;
        // Counts the unbroken run of received blocks from index 0.
        for (n = 0; (n < NumPacketsToReceive) && (PacketsRecvd[n] == true); n++) {
        }
        // Every counted block counts as 350 words, the last one included.
        WordsReceived[0] = (n * (BYTES_PER_PACKAGE / 4));
        // After a timeout the result is 0 even if blocks are missing; otherwise it is the status
        // word of the last packet read.
        if (SomethingReceived) {
            return RenvoRaDirectDevice.extractInt(PacketData, 0);
        } else {
            return 0;
        }
    } // receiveFast(...)

    /**
     * receiveFastRenvoRaX()
     *
     * Receive data from an RenvoRa-Device to a DataToArrayConverter object. This
     * method is faster than receive() because it does not implement a packet-
     * and retry-strategy.
     *
     * @param Count Number of values to receive
     * @param dtac DataToArrayConverter instance; the data received will be
     * stored in it
     * @param Offset Copy the incoming data to dtac with this offset
     * @param ExpectedPacketIndex The next expected packet index from RenvoRa
     * @param WordsReceived WordsReceived[0] contains the number of words
     * received completely after this method executes
     * @return Returns the returnvalue of RenvoRa, 0 if ok
     * @throws RenvoRaCommunicationError if the transfer cannot be done
     */
    int receiveFastRenvoRaX(int Count, DataToArrayConverter dtac, int Offset,
            int ExpectedPacketIndex, int[] WordsReceived) throws RenvoRaCommunicationError {
        byte[] PacketData = new byte[BYTES_PER_PACKAGE_WITH_OVERHEAD + 8]; // 1416 Bytes
        DatagramPacket dp = new DatagramPacket(PacketData, PacketData.length);
        // First sized for source type 6 at 175 values per packet (Count * 2 words). The array
        // keeps this larger size if the count shrinks below.
        int NumPacketsToReceive = ((Count * 2 - 1) / (BYTES_PER_PACKAGE / 4)) + 1;
        boolean PacketsRecvd[] = new boolean[NumPacketsToReceive];
        boolean SomethingReceived;
        try {
            ds.setSoTimeout(adw.MaxPacketDelay);
        } catch (java.io.IOException ioe) {
            throw new RenvoRaCommunicationError("Cannot set timeout for socket - "
                    + ioe.getMessage(),
                    "Kann Timeout für Socket nicht festlegen - "
                    + ioe.getMessage(), adw.Language,
                    2000);
        }
        SomethingReceived = true;
        for (int n = 0; (n < NumPacketsToReceive) && SomethingReceived; n++) {
            try {
                ds.receive(dp);
            } catch (SocketTimeoutException ste) {
                SomethingReceived = false;
            } catch (IOException ioe) {
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(), "E/A-Fehler: "
                        + ioe.getMessage(), adw.Language,
                        2000);
            }
            if (SomethingReceived) {
                if (!adw.newTryLater()) {
                    if (RenvoRaDirectDevice.extractInt(PacketData, 0) == -10) {
                        break; // accept TryLater
                    }
                }
                if (RenvoRaDirectDevice.extractInt(PacketData, 4) != ExpectedPacketIndex) {
                    if (adw.adl != null) {
                        adw.adl.message("Falscher Paket-Index empfangen, erwartet: "
                                + ExpectedPacketIndex + ", erhalten: "
                                + RenvoRaDirectDevice.extractInt(PacketData, 4), 50);
                    }
                    n--;
                } else {
                    if (RenvoRaDirectDevice.extractInt(PacketData, 0) != 0) {
                        break;
                    } else {
                        // source type and block index follow the payload
                        if (dtac.getSourceType() == 0) {
                            dtac.setSourceType(RenvoRaDirectDevice.extractInt(PacketData, 1412));
                            if (dtac.getSourceType() != DataToArrayConverter.DATATYPE_DOUBLE) {
                                // Source types other than 6 carry 350 values per packet, so the
                                // expected count drops. Example: Count 400 first gives (799 / 350)
                                // + 1 = 3 packets, then (399 / 350) + 1 = 2.
                                NumPacketsToReceive = ((Count - 1) / (BYTES_PER_PACKAGE / 4)) + 1;
                                //refresh, because the source type may not be known when this method is called
                            }
                        }
                        int IndexBlock = RenvoRaDirectDevice.extractInt(PacketData, 1408);
                        if (IndexBlock < 0 || IndexBlock >= NumPacketsToReceive) {
                            if (adw.adl != null) {
                                adw.adl.message("Ungültiger Block-Index: " + IndexBlock, 50);
                            }
                            n--;
                            continue;
                        }
                        PacketsRecvd[IndexBlock] = true;
                        if (dtac.getSourceType() == DataToArrayConverter.DATATYPE_DOUBLE) {
                            int NumDataWords;
                            if (IndexBlock == NumPacketsToReceive - 1) {
                                // Type 6 packets carry 175 values. The last one holds Count % 175,
                                // or a full 175 when that is 0.
                                NumDataWords = Count % (BYTES_PER_PACKAGE / 8);
                                if (NumDataWords == 0) {
                                    NumDataWords = (BYTES_PER_PACKAGE / 8);
                                }
                            } else {
                                NumDataWords = (BYTES_PER_PACKAGE / 8);
                            }
                            dtac.storeBytes(PacketData, PACKAGE_OVERHEAD,
                                    IndexBlock * (BYTES_PER_PACKAGE / 8) + Offset,
                                    NumDataWords);
                        } else {
                            int NumDataWords;
                            if (IndexBlock == NumPacketsToReceive - 1) {
                                NumDataWords = Count % (BYTES_PER_PACKAGE / 4);
                                if (NumDataWords == 0) {
                                    NumDataWords = (BYTES_PER_PACKAGE / 4);
                                }
                            } else {
                                NumDataWords = (BYTES_PER_PACKAGE / 4);
                            }
                            dtac.storeBytes(PacketData, PACKAGE_OVERHEAD,
                                    IndexBlock * (BYTES_PER_PACKAGE / 4) + Offset,
                                    NumDataWords);
                        }
                    }
                }
            }
        }
        int n;
        for (n = 0; (n < NumPacketsToReceive) && (PacketsRecvd[n] == true); n++) {
        }
        // Each complete block counts 350 here, whatever the source type.
        WordsReceived[0] = (n * (BYTES_PER_PACKAGE / 4));
        if (SomethingReceived) {
            return RenvoRaDirectDevice.extractInt(PacketData, 0);
        } else {
            return 0;
        }
    } // receiveFastRenvoRaX(...)

    /**
     * send()
     *
     * This method sends data to the RenvoRa device. The data is given in raw
     * bytes, it is not converted to floats or integers before or after
     * sending.
     *
     * @param ByteCount Number of bytes to send
     * @param Data The data to send is located in Data[0..ByteCount-1]
     * @param NameSend Like NameReceived in receive, Name of the Array received.
     * This value is used in the the error message of an exception and not used
     * internally.
     * @param requestPacketIndex e.g. requestPacketIndex of the DATA_SET
     * messages from the RenvoRa-system
     * @throws RenvoRaCommunicationError Thrown if the array could not be sent
     */
    void send(int ByteCount, byte[] Data, String NameSend, int requestPacketIndex) throws RenvoRaCommunicationError {
        if (adw.adl != null) {
            adw.adl.enter("DataFieldTransfer.send (" + ByteCount + ", <byte[]>, \"" + NameSend + "\")");
        }
        byte[] PacketData = new byte[PACKAGE_OVERHEAD + BYTES_PER_PACKAGE];
        byte[] ConfirmData = new byte[32];
        DatagramPacket dp = new DatagramPacket(PacketData, PacketData.length, Connection, adw.Port);		// Holds the data packet and target information
        DatagramPacket ConfPacket = new DatagramPacket(ConfirmData, ConfirmData.length);	// Holds the received confirmation
        int BytesLeftToSend = ByteCount;   // Counts the number of bytes remaining to be send
        int Block = 0;                    // Number of confirmed blocks
        int NumBlockErrors = 0;           // Number of errors for this special block
        int DataIndex = 0;                // Index in Data[.]

        boolean InvalidBlockIndexRecvd = false; // If a message with an invalid BlockIndex is received, this flag is set
        while (BytesLeftToSend > 0) {
            // Packets needed for the remaining bytes, capped at one block. Example: 3000 bytes
            // give (2999 / 1400) + 1 = 3 packets.
            int NumPackets = ((BytesLeftToSend - 1) / BYTES_PER_PACKAGE) + 1;
            if (NumPackets > adw.DataBlockSize) {
                NumPackets = adw.DataBlockSize;
            }
            // While InvalidBlockIndexRecvd is set, no packet is sent and the code goes straight
            // back to waiting for a confirmation.
            for (int Packet = 0; (Packet < NumPackets) && (InvalidBlockIndexRecvd == false); Packet++) {
                //Confirmation:
                //0..3: Status (0: ok, 5: too many block errors)
                //4..7: BlockIndex (current block)
                //8..11: Missing packet

                /* How many bytes (not packets) do we have to send? */
                int length;
                // Example: ByteCount 3000 from DataIndex 0 gives packets 0 and 1 with 1400 bytes
                // each and packet 2 with 3000 % 1400 = 200 bytes.
                if (DataIndex + ((Packet + 1) * (BYTES_PER_PACKAGE / 4) * 4) > ByteCount) {
                    length = BytesLeftToSend % BYTES_PER_PACKAGE;
                    if (length == 0) {
                        length = BYTES_PER_PACKAGE;
                    }
                } else {
                    length = BYTES_PER_PACKAGE;
                }
                //copy the given data to the packets payload:
                for (int n = 0; n < length; n++) {
                    PacketData[n + PACKAGE_OVERHEAD] = Data[n + DataIndex + Packet * (BYTES_PER_PACKAGE / 4) * 4];
                }
                // Block numbers on the wire start at 1. Block counts confirmed blocks, so the
                // block in flight is always Block + 1.
                RenvoRaDirectDevice.setInteger(PacketData, 0, (Block + 1));   // BlockIndex Index of current block
                RenvoRaDirectDevice.setInteger(PacketData, 4, Packet);  // PacketIndex

                try {
                    ds.send(dp);
                } catch (IOException ioe) {
                    if (adw.adl != null) {
                        adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                        adw.adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Error: "
                            + ioe.getMessage(), "E/A-Fehler: "
                            + ioe.getMessage(), adw.Language,
                            2000);
                }
            } //for (int Packet=0; Packet<NumPackets; Packet++)
            // Cleared after the send phase so that only a new wrong confirmation can skip the next
            // send phase.
            InvalidBlockIndexRecvd = false;

            /* wait for a confirmation packet */
            boolean ConfirmationReceived = false;
            try {
                // The device gets two packet delays plus its own timeout to confirm a whole block.
                ds.setSoTimeout(adw.MaxPacketDelay * 2 + adw.ADwTimeout);
                ds.receive(ConfPacket); //wait here for a response...
                ConfirmationReceived = true;
            } catch (SocketTimeoutException ste) {
                if (adw.adl != null) {
                    adw.adl.message("SocketTimeoutException beim Warten auf Bestätigung", 50);
                }
            } catch (IOException ioe) {
                if (adw.adl != null) {
                    adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(),
                        "E/A-Fehler: " + ioe.getMessage(), adw.Language,
                        2000);
            }
            // Only a confirmation for the block in flight advances Block; any other one falls to
            // the error branch.
            if (ConfirmationReceived && (RenvoRaDirectDevice.extractInt(ConfirmData, 4) == Block + 1)) {
                /* a confirmation was received and its the right confirmation: */
                Block++;
                NumBlockErrors = 0;
                if (RenvoRaDirectDevice.extractInt(ConfirmData, 0) == 5) {
                    if (adw.adl != null) {
                        adw.adl.message("Error 5...", 1);
                        adw.adl.leave();
                    }
                    throw new RenvoRaCommunicationError("Too many block errors when sending " + NameSend,
                            "Zu viele fehlerhafte Blöcke beim Senden von " + NameSend, adw.Language,
                            2000);
                }
                // A nonzero status means the device has the leading packets. The window skips them
                // and the next round resends from FirstPacketMissing under the next block number.
                if (RenvoRaDirectDevice.extractInt(ConfirmData, 0) != 0) {
                    //Packet missing? Header:
                    int FirstPacketMissing = RenvoRaDirectDevice.extractInt(ConfirmData, 8);
                    // An out-of-range missing index falls back to 0, which resends the whole
                    // block.
                    if (FirstPacketMissing < 0 || FirstPacketMissing > NumPackets) {
                        FirstPacketMissing = 0;
                    }
                    // Update BytesLeftToSend and DataIndex, then go to the for loop
                    //above again. We might have some packets to resend now.
                    BytesLeftToSend -= (FirstPacketMissing * (BYTES_PER_PACKAGE / 4) * 4);
                    DataIndex += (FirstPacketMissing * (BYTES_PER_PACKAGE / 4) * 4);
                } else {
                    /* Full success: Update BytesLeftToSend and DataIndex */
                    BytesLeftToSend -= (adw.DataBlockSize * (BYTES_PER_PACKAGE / 4) * 4);
                    // On full success the window moves a whole block ahead. On the last block
                    // BytesLeftToSend may drop below zero, which ends the loop.
                    DataIndex += (adw.DataBlockSize * (BYTES_PER_PACKAGE / 4) * 4);
                }
            } else {
                /* Nothing received or invalid block index
                (e.g. a missing confirmation arrived) */
                if (ConfirmationReceived) {

                    /* Take a look at the error messages */
                    int packetIndex = RenvoRaDirectDevice.extractInt(ConfirmData, 4);
                    int packetStatus = RenvoRaDirectDevice.extractInt(ConfirmData, 0);
                    // A reply carrying the request's packet index is a status for the request
                    // itself. Statuses 1, 2 and 5 end the transfer; other statuses fall through to
                    // the checks below.
                    if (packetIndex == requestPacketIndex) {
                        if (adw.adl != null) {
                            adw.adl.message("SetData - Paket mit BlockIndex == requestPacketIndex (= "
                                    + packetIndex + ") empfangen, Status = " + packetStatus, 50);
                        }
                        switch (packetStatus) {
                            case 1: // timeout to link
                                if (adw.adl != null) {
                                    adw.adl.leave();
                                }
                                throw new RenvoRaCommunicationError("Timeout to link when trying to send " + NameSend,
                                        "Timeout beim Schreiben zum RenvoRa-System beim senden von " + NameSend,
                                        adw.Language, 1);
                            case 2: // timeout from link
                                if (adw.adl != null) {
                                    adw.adl.leave();
                                }
                                throw new RenvoRaCommunicationError("Timeout from link when trying to send " + NameSend,
                                        "Timeout beim Lesen vom RenvoRa-System beim senden von " + NameSend,
                                        adw.Language, 2);
                            case 5: // too many block errors
                                if (adw.adl != null) {
                                    adw.adl.leave();
                                }
                                throw new RenvoRaCommunicationError("Too many block errors when sending " + NameSend,
                                        "Zu viele fehlerhafte Blöcke beim Senden von " + NameSend,
                                        adw.Language, 2000);
                        }
                    }
                    // A repeated confirmation of the block just confirmed, after more than one
                    // error, is waited out instead of answered with a resend. This path counts its
                    // own error and skips the shared counter below.
                    if ((packetIndex == Block) && (NumBlockErrors > 1)) {
                        if (adw.adl != null) {
                            adw.adl.message("Bestätigung für alten Block erhalten, "
                                    + "sende den gleichen Block nochmal.",
                                    50);
                        }

                        /* the confirmed block was an already confirmed block
                        => Maybe the confirmation was out-of-order
                        or one confirmation was lost.
                        Therefore, we wait for the next confirmation
                        without resending the block: */
                        NumBlockErrors++;
                        if (NumBlockErrors > adw.AllowedErrors) {
                            if (adw.adl != null) {
                                adw.adl.message("Zu viele Fehler auf einmal -> Exception", 1);
                                adw.adl.leave();
                            }
                            throw new RenvoRaCommunicationError("Cannot send " + NameSend,
                                    "Kann " + NameSend + " nicht senden",
                                    adw.Language, 2000);
                        }
                        InvalidBlockIndexRecvd = true;  //wait again without resending
                        continue;
                    } else {
                        if (adw.adl != null) {
                            adw.adl.message("Für Bestätigung: Erwartet: " + (Block + 1)
                                    + ", erhalten: "
                                    + RenvoRaDirectDevice.extractInt(ConfirmData, 4), 50);
                        }
                    }
                    // Any other unexpected confirmation also leads to waiting again without
                    // resending.
                    InvalidBlockIndexRecvd = true; //"invalid": wait again without resending
                }
                // Also reached on a timeout. Then InvalidBlockIndexRecvd stays false and the whole
                // block is resent under the same number. The error is thrown on the first count
                // above AllowedErrors.
                NumBlockErrors++;
                if (NumBlockErrors > adw.AllowedErrors) {
                    if (adw.adl != null) {
                        adw.adl.message("Zu viele Fehler auf einmal -> Exception", 1);
                        adw.adl.leave();
                    }
                    throw new RenvoRaCommunicationError("Cannot send " + NameSend,
                            "Kann " + NameSend + " nicht senden",
                            adw.Language, 2000);
                }
            }
        } //while (BytesLeftToSend>0)
        if (adw.adl != null) {
            adw.adl.leave();
        }
    } // send(...)

    /**
     * getArraySH receives data using the GetDataSHQueue class
     *
     * This method uses a new GetDataSHQueue to retrieve arrays of data from
     * the RenvoRa system.
     *
     * @param packetIndex Packet index of the request
     * @param count The number of values to receive
     * @param dtac A reference to an instance of DataToArrayConverter to which
     * the data will be sent to
     * @param addr Address of RenvoRa system to receive from
     * @param port Port of RenvoRa system to send to
     * @throws RenvoRaCommunicationError Thrown if the array could not be received
     */
    void getArraySH(int packetIndex, int count, DataToArrayConverter dtac, InetAddress addr, int port)
            throws RenvoRaCommunicationError {

        /* instantiate the GetDataSHQueue: */
        GetDataSHQueue gdshq = new GetDataSHQueue(RenvoRaDirectDevice.GETDATASH_QUEUE_SIZE, packetIndex, ds, adw, addr, port);
        // A new queue is built for each call and works on this object's socket and device object.
        gdshq.getArraySH(count, dtac);
    } // getArraySH(...)

    /**
     * readFifo()
     *
     * Read a number of values using a FIFO of the RenvoRa system.
     *
     * @param FifoNr Number of the FIFO array
     * @param Type Type of the values to read (float, integers)
     * @param NumWords Number of 32-bit values to read
     * @param dtac A reference to an instance of DataToArrayConverter to whose
     * storedata routine the data will be sent
     * @param DtacOffset A number that will be added to the
     * DataToArrayConverter's indices. (storeData(dtac, Index+DtacOffset))
     * @throws RenvoRaCommunicationError Thrown if the FIFO could not be read
     */
    void readFifo(int FifoNr, int Type, int NumWords, DataToArrayConverter dtac, int DtacOffset)
            throws RenvoRaCommunicationError {
        if (adw.adl != null) {
            adw.adl.enter("DataFieldTransfer.readFifo ("
                    + FifoNr + ", " + Type + ", "
                    + NumWords + ", <DTAC>, " + DtacOffset + ")");
        }
        final int CMD_GET_FIFO_RETRY = 124;
        final int CMD_GET_FIFO = 24;
        boolean EverythingReceived = false;
        boolean Retry = false;
        int SentIndex = 0;
        int RetryIndex = 0;

        // Packet layout:
        // 0..3 RenvoRa-Return (request index or error)
        // 4..7 PacketIndex Index of current packet
        // 8..  data
        byte[] PacketData = new byte[BYTES_PER_PACKAGE_WITH_OVERHEAD];
        DatagramPacket dp = new DatagramPacket(PacketData, PacketData.length);
        int ErrorsLeft = adw.AllowedErrors;
        int TryLatersLeft = adw.NumWaits;
        // Example: NumWords 1000 gives (999 / 350) + 1 = 3 packets.
        int PacketsToReceive = ((NumWords - 1) / (BYTES_PER_PACKAGE / 4)) + 1;
        if (dtac.getSourceType() == DataToArrayConverter.DATATYPE_DOUBLE) {
            PacketsToReceive = ((NumWords - 1) / (BYTES_PER_PACKAGE / 8)) + 1;
        }
        while (EverythingReceived == false) { //receive more/all information
            // Tested before each request, so AllowedErrors + 1 failures in a row are tolerated
            // before this error is thrown.
            if (ErrorsLeft < 0) {
                if (adw.adl != null) {
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("Too many errors",
                        "zu viele Fehler",
                        adw.Language,
                        2001);
            }
            if (TryLatersLeft < 0) {
                if (adw.adl != null) {
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("Too many try-later-packets",
                        "zu viele Try-Later-Pakete",
                        adw.Language, 16);
            }
            RenvoRaCommand adwc = new RenvoRaCommand(adw.version,
                    adw.DLLVersion,
                    adw.Port);
            adwc.setPwd(adw.Password);
            adwc.setTimeout(adw.ADwTimeout);
            // FIFO number in the low 16 bits with DataBlockSize shifted into the upper bits.
            // Values[2] carries the retry index, or 0 for a new request.
            int[] Values = {Type, FifoNr + (adw.DataBlockSize << 16), 0, NumWords};
            adwc.setValues(Values);
            // A retry repeats SentIndex with CMD_GET_FIFO_RETRY. Only a new request draws a fresh
            // index from incGetCurrentIndex().
            if (Retry) {
                Values[2] = RetryIndex;
                adwc.setValues(Values);
                adwc.setPacketIndex(SentIndex);
                adwc.setCommand(CMD_GET_FIFO_RETRY);
            } else { //new (non-retry) CMD_GET_FIFO packet:
                Values[2] = 0;
                adwc.setValues(Values);
                RetryIndex = SentIndex = adw.incGetCurrentIndex();
                adwc.setPacketIndex(SentIndex);
                adwc.setCommand(CMD_GET_FIFO);
            }
            try {
                ds.send(adwc.getDatagram(this.Connection));
            } catch (IOException ioe) {
                if (adw.adl != null) {
                    adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(), "E/A-Fehler: "
                        + ioe.getMessage(), adw.Language,
                        2000);
            }

            //receive first (hopefully last) packet:
            try {
                ds.setSoTimeout(adw.MaxPacketDelay);
                ds.receive(dp);
            } catch (SocketTimeoutException ste) {
                if (adw.adl != null) {
                    adw.adl.message("Timeout beim warten auf 1. Datenpaket", 50);
                }
                Retry = true;
                ErrorsLeft--;
                continue;
            } catch (IOException ioe) {
                if (adw.adl != null) {
                    adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(),
                        "E/A-Fehler: " + ioe.getMessage(), adw.Language,
                        2000);
            }
            int err = RenvoRaDirectDevice.extractInt(PacketData, 0);
            // Try-later is not counted as an error. It waits WaitTime, uses up one of NumWaits and
            // restores ErrorsLeft. Any other answer restores TryLatersLeft instead.
            if (err == -10) { // try later
                if (adw.adl != null) {
                    adw.adl.tryLater(SentIndex, adw.NumWaits - TryLatersLeft);
                }
                try {
                    Thread.sleep(adw.WaitTime);
                } catch (InterruptedException e) {  // ignore e
                }
                TryLatersLeft--;
                ErrorsLeft = adw.AllowedErrors;
                continue;
            } else {
                TryLatersLeft = adw.NumWaits;
            }
            if (err == -41) {
                if (adw.adl != null) {
                    adw.adl.message("Fehler -41 => Anfrage wird nochmal verschickt", 50);
                }
                // Sends a new request under a fresh index without using up an error.
                Retry = false; //leads to resend without increment ErrorsLeft
                continue;
            } else if (err == -32) { // no more data in fifo
                if (adw.adl != null) {
                    adw.adl.message("No more data in fifo", 1);
                }
                throw new RenvoRaCommunicationError("Not enough data in fifo",
                        "Nicht genug Daten im Fifo",
                        adw.Language,
                        102);
            } else if (err < 0) { //error number
                if (adw.adl != null) {
                    adw.adl.message("Fehler " + err + " => Retry-Paket wird verschickt", 50);
                }
                Retry = true;  //send a retry request on err<0
                ErrorsLeft--;
                continue;
            } else { //packet index: ok, every packet received comletely?
                // A non-negative first word is the request index. The first packet, already in
                // PacketData, is handled inside the loop below before anything more is read.
                Retry = false; //no repeat of packets (in case of success)
            }
            // Each round starts with nothing marked, so all PacketsToReceive packets must arrive
            // in answer to a single request.
            boolean RecvdPackets[] = new boolean[PacketsToReceive];
            for (int n = 0; n < PacketsToReceive; ++n) {
                RecvdPackets[n] = false;
            }
            while (true) {
                boolean SomethingReceived = false;
                int PacketIndex = RenvoRaDirectDevice.extractInt(PacketData, 4);
                // A packet is taken only if it echoes SentIndex and its index fits; any other
                // packet is logged and the next one read.
                if (RenvoRaDirectDevice.extractInt(PacketData, 0) == SentIndex
                        && PacketIndex >= 0 && PacketIndex < PacketsToReceive) {
                    // err is reused here as this packet's word count: 350, or NumWords % 350 for
                    // the last packet (NumWords % 175 for source type 6), where 0 means a full
                    // packet.
                    if (PacketIndex != PacketsToReceive - 1) {
                        err = BYTES_PER_PACKAGE / 4;
                    } else {
                        err = NumWords % (BYTES_PER_PACKAGE / (dtac.getSourceType() == DataToArrayConverter.DATATYPE_DOUBLE ? 8 : 4));
                    }
                    if (err == 0) {
                        err = (BYTES_PER_PACKAGE / 4);
                    }
                    // For source type 6 a packet holds 175 values: full packets store err / 2 and
                    // the last one stores err. Example: NumWords 400 gives 3 packets of 175, 175
                    // and 50 values.
                    if (dtac.getSourceType() == DataToArrayConverter.DATATYPE_DOUBLE) {
                        if (err >= (BYTES_PER_PACKAGE / 4)) {
                            dtac.storeBytes(PacketData, PACKAGE_OVERHEAD, DtacOffset
                                    + PacketIndex * (BYTES_PER_PACKAGE / 8),
                                    err / 2);
                        } else {
                            dtac.storeBytes(PacketData, PACKAGE_OVERHEAD, DtacOffset
                                    + PacketIndex * (BYTES_PER_PACKAGE / 8),
                                    err);
                        }
                    } else {
                        dtac.storeBytes(PacketData, PACKAGE_OVERHEAD, DtacOffset
                                + PacketIndex * (BYTES_PER_PACKAGE / 4),
                                err);
                    }
                    RecvdPackets[PacketIndex] = true;

                    //check if everything received completely:
                    EverythingReceived = true;
                    // Checked after each stored packet so the round ends as soon as the last one
                    // is in, without waiting for a timeout.
                    for (int n = 0; n < PacketsToReceive; ++n) {
                        EverythingReceived = EverythingReceived && RecvdPackets[n];
                    }
                    if (EverythingReceived) {
                        break;
                    }
                } else {
                    if (adw.adl != null) {
                        adw.adl.message("Falscher Paket-Index empfangen"
                                + " (erhalten: "
                                + RenvoRaDirectDevice.extractInt(PacketData, 0)
                                + ", erwartet: " + SentIndex + ")", 50);
                    }
                }
                //because of an out-of-order packet, we enter the next receive loop
                //and continue working..:
                try {
                    ds.receive(dp); //wait here for a response...
                    SomethingReceived = true;
                } catch (SocketTimeoutException ste) {
                    SomethingReceived = false;
                } catch (IOException ioe) {
                    if (adw.adl != null) {
                        adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                        adw.adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Error: "
                            + ioe.getMessage(), "E/A-Fehler: "
                            + ioe.getMessage(), adw.Language,
                            2000);
                }
                // A timeout ends the round; missing packets lead to a retry below.
                if (!SomethingReceived) {
                    break; //timeout/waiting.. leave inner "while" loop
                }
            } //while true loop

            /*
             * If one or more packets from the current (Retry) request are
             * missing, make an other request/Retry the current request (-Index)
             * until everything is received.
             */
            if (!EverythingReceived) { //something missing.. Retry,
                if (adw.adl != null) {
                    adw.adl.message("Nicht alles empfangen => Retry", 50);
                }
                ErrorsLeft--;
                // Makes the next round send CMD_GET_FIFO_RETRY for the same SentIndex.
                Retry = true; //.. otherwise message would be confirmed in next 'while' loop
            }
        } // while (EverythingReceived == false)
        if (adw.adl != null) {
            adw.adl.leave();
        }
    } // readFifo(...)

    /**
     * readFifo_angepasst()
     *
     * Read a number of values using a FIFO of the RenvoRa system. In this
     * version the number of values per packet is determined by
     * BytesPerValue(Type), so DOUBLE data is supported.
     *
     * @param FifoNr Number of the FIFO array
     * @param Type Type of the values to read (float, integers)
     * @param NumWords Number of values to read
     * @param dtac A reference to an instance of DataToArrayConverter to whose
     * storedata routine the data will be sent
     * @param DtacOffset A number that will be added to the
     * DataToArrayConverter's indices. (storeData(dtac, Index+DtacOffset))
     * @throws RenvoRaCommunicationError Thrown if the FIFO could not be read
     */
    void readFifo_angepasst(int FifoNr, int Type, int NumWords, DataToArrayConverter dtac, int DtacOffset)
            throws RenvoRaCommunicationError {
        if (adw.adl != null) {
            adw.adl.enter("DataFieldTransfer.readFifo ("
                    + FifoNr + ", " + Type + ", "
                    + NumWords + ", <DTAC>, " + DtacOffset + ")");
        }
        final int CMD_GET_FIFO_RETRY = 124;
        final int CMD_GET_FIFO = 24;
        // Unlike readFifo(), the packet size comes from Type rather than from the source type of
        // dtac.
        int bytes_per_value = adw.BytesPerValue(Type);
        int values_per_package;
        if (bytes_per_value == 8) {
            values_per_package = BYTES_PER_PACKAGE / 8;
        } else {
            values_per_package = BYTES_PER_PACKAGE / 4;
        }
        float SizeFactor = 1f;
        if (bytes_per_value == 8) {
            SizeFactor = 2f;
        }
        boolean EverythingReceived = false;
        boolean Retry = false;
        int SentIndex = 0;
        int RetryIndex = 0;

        // Packet layout:
        // 0..3 RenvoRa-Return (request index or error)
        // 4..7 PacketIndex Index of current packet
        // 8..  data
        byte[] PacketData = new byte[BYTES_PER_PACKAGE_WITH_OVERHEAD];
        DatagramPacket dp = new DatagramPacket(PacketData, PacketData.length);
        int ErrorsLeft = adw.AllowedErrors;
        int TryLatersLeft = adw.NumWaits;
        // The division is done in float and only the cast truncates. Example with 4-byte values:
        // NumWords 351 gives (350 / 350) + 1 = 2.0, so 2 packets. With 8-byte values SizeFactor
        // counts words: NumWords 400 gives (799 / 350) + 1 = 3.28, so 3 packets of 175 values.
        int PacketsToReceive = (int) (((NumWords * SizeFactor - 1) / (BYTES_PER_PACKAGE / 4)) + 1);
        while (EverythingReceived == false) { //receive more/all information
            if (ErrorsLeft < 0) {
                if (adw.adl != null) {
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("Too many errors",
                        "zu viele Fehler",
                        adw.Language, 2001);
            }
            if (TryLatersLeft < 0) {
                if (adw.adl != null) {
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("Too many try-later-packets",
                        "zu viele Try-Later-Pakete",
                        adw.Language, 16);

            }
            RenvoRaCommand adwc = new RenvoRaCommand(adw.version,
                    adw.DLLVersion,
                    adw.Port);
            adwc.setPwd(adw.Password);
            adwc.setTimeout(adw.ADwTimeout);
            int[] Values = {Type, FifoNr + (adw.DataBlockSize << 16), 0, NumWords};
            adwc.setValues(Values);
            if (Retry) {
                Values[2] = RetryIndex;
                adwc.setValues(Values);
                adwc.setPacketIndex(SentIndex);
                adwc.setCommand(CMD_GET_FIFO_RETRY);
            } else { //new (non-retry) CMD_GET_FIFO packet:
                Values[2] = 0;
                adwc.setValues(Values);
                RetryIndex = SentIndex = adw.incGetCurrentIndex();
                adwc.setPacketIndex(SentIndex);
                adwc.setCommand(CMD_GET_FIFO);
            }
            try {
                ds.send(adwc.getDatagram(this.Connection));
            } catch (IOException ioe) {
                if (adw.adl != null) {
                    adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(), "E/A-Fehler: "
                        + ioe.getMessage(), adw.Language,
                        2000);
            }

            //receive first (hopefully last) packet:
            try {
                ds.setSoTimeout(adw.MaxPacketDelay);
                ds.receive(dp);
            } catch (SocketTimeoutException ste) {
                if (adw.adl != null) {
                    adw.adl.message("Timeout beim warten auf 1. Datenpaket", 50);
                }
                Retry = true;
                ErrorsLeft--;
                continue;
            } catch (IOException ioe) {
                if (adw.adl != null) {
                    adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                    adw.adl.leave();
                }
                throw new RenvoRaCommunicationError("I/O-Error: "
                        + ioe.getMessage(),
                        "E/A-Fehler: " + ioe.getMessage(), adw.Language,
                        2000);
            }
            int err = RenvoRaDirectDevice.extractInt(PacketData, 0);
            if (err == -10) { // try later
                if (adw.adl != null) {
                    adw.adl.tryLater(SentIndex, adw.NumWaits - TryLatersLeft);
                }
                try {
                    Thread.sleep(adw.WaitTime);
                } catch (InterruptedException e) {  // ignore e
                }
                TryLatersLeft--;
                ErrorsLeft = adw.AllowedErrors;
                continue;
            } else {
                TryLatersLeft = adw.NumWaits;
            }
            if (err == -41) {
                if (adw.adl != null) {
                    adw.adl.message("Fehler -41 => Anfrage wird nochmal verschickt", 50);
                }
                Retry = false; //leads to resend without increment ErrorsLeft
                continue;
            } else if (err == -32) { // no more data in fifo
                if (adw.adl != null) {
                    adw.adl.message("No more data in fifo", 1);
                }
                throw new RenvoRaCommunicationError("Not enough data in fifo",
                        "Nicht genug Daten im Fifo",
                        adw.Language,
                        102);
            } else if (err < 0) { //error number
                if (adw.adl != null) {
                    adw.adl.message("Fehler " + err + " => Retry-Paket wird verschickt", 50);
                }
                Retry = true;  //send a retry request on err<0
                ErrorsLeft--;
                continue;
            } else { //packet index: ok, every packet received comletely?
                Retry = false; //no repeat of packets (in case of success)
            }
            boolean RecvdPackets[] = new boolean[PacketsToReceive];
            for (int n = 0; n < PacketsToReceive; ++n) {
                RecvdPackets[n] = false;
            }
            while (true) {
                boolean SomethingReceived = false;
                int PacketIndex = RenvoRaDirectDevice.extractInt(PacketData, 4);
                if (RenvoRaDirectDevice.extractInt(PacketData, 0) == SentIndex
                        && PacketIndex >= 0 && PacketIndex < PacketsToReceive) {
                    if (PacketIndex != PacketsToReceive - 1) {
                        err = values_per_package;
                    } else {
                        // The last packet holds NumWords % values_per_package values, or a full
                        // packet when that is 0.
                        err = NumWords % values_per_package;
                    }
                    if (err == 0) {
                        err = values_per_package;
                    }
                    // Offsets and counts are in values of Type's size, not in 32-bit words.
                    dtac.storeBytes(PacketData, PACKAGE_OVERHEAD, DtacOffset
                            + PacketIndex * values_per_package,
                            err);
                    RecvdPackets[PacketIndex] = true;

                    //check if everything received completely:
                    EverythingReceived = true;
                    for (int n = 0; n < PacketsToReceive; ++n) {
                        EverythingReceived = EverythingReceived && RecvdPackets[n];
                    }
                    if (EverythingReceived) {
                        break;
                    }
                } else {
                    if (adw.adl != null) {
                        adw.adl.message("Falscher Paket-Index empfangen"
                                + " (erhalten: "
                                + RenvoRaDirectDevice.extractInt(PacketData, 0)
                                + ", erwartet: " + SentIndex + ")", 50);
                    }
                }
                //because of an out-of-order packet, we enter the next receive loop
                //and continue working..:
                try {
                    ds.receive(dp); //wait here for a response...
                    SomethingReceived = true;
                } catch (SocketTimeoutException ste) {
                    SomethingReceived = false;
                } catch (IOException ioe) {
                    if (adw.adl != null) {
                        adw.adl.message("IOException -> RenvoRaCommunicationError", 1);
                        adw.adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Error: "
                            + ioe.getMessage(), "E/A-Fehler: "
                            + ioe.getMessage(), adw.Language,
                            2000);
                }
                if (!SomethingReceived) {
                    break; //timeout/waiting.. leave inner "while" loop
                }
            } //while true loop

            /*
             * If one or more packets from the current (Retry) request are
             * missing, make an other request/Retry the current request (-Index)
             * until everything is received.
             */
            if (!EverythingReceived) { //something missing.. Retry,
                if (adw.adl != null) {
                    adw.adl.message("Nicht alles empfangen => Retry", 50);
                }
                ErrorsLeft--;
                Retry = true; //.. otherwise message would be confirmed in next 'while' loop
            }
        } // while (EverythingReceived == false)
        if (adw.adl != null) {
            adw.adl.leave();
        }
    } // readFifo_angepasst(...)
}
