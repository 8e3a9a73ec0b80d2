package de.renvora.driver;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

/// Class only visible package-wide, used to communicate with an RenvoRa system
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {


    private final int k_3plus1		= 0;
    private final int k_GetPar		= 1;
    private final int k_Start		= 2;
    private final int k_Stop		= 3;
    private final int k_lMemory		= 5;
    private final int k_SetPar		= 6;
    private final int k_Clear_Data	= 9;
    private final int k_GetDataLength= 11;
    private final int k_MemoryAll	= 12;
    private final int k_ClearProcess	= 14;
    private final int k_ADC		= 15;
    private final int k_DAC		= 16;
    private final int k_GetDigin	= 17;
    private final int k_SetDigout	= 18;
    private final int k_GetDigout	= 19;
    private final int k_Auslastung	= 20;
    private final int k_ClearFifo	= 21;
    private final int k_GetFifoEmpty	= 22;
    private final int k_GetFifoCount= 23;
    private final int k_LadeBin	= 4;
    private final int k_GetDataStringSize= 44;
    private final int k_GetDataInfo = 45;
    private final int k_GetDataType = 100;
    private final int k_GetData		= 7;
    private final int k_GetDataShiftedHandshake = 107;
    private final int k_GetDatasmall = 207;
    private final int k_SetData		= 8;
    private final int k_SetDataLastStatus = 108;
    private final int k_CreateData	= 10;
    private final int k_GetParAll	= 13;
    private final int k_GetFifo		= 24;
    private final int k_GetFifoRetry= 124;
    private final int k_SetFifo		= 25;
    private final int k_SetFifoRetry= 125;
    private final int k_Boot		= 50;
    private final int k_ARMVersion  = 1000;
    private final int k_TestVersion = 255;
    private final int k_Authenticate= 300;
    private final int k_GetMemoryDSP = 1000000;

    //Fehlerkodes:
    private final int k_ok			   =	0;
    private final int k_Data_is_to_small=100;
    private final int k_Fifo_is_to_small=101;
    private final int k_Fifo_to_less_data=102;
    private final int k_Mem_Error	   =150;
    private final int k_File_not_found =200;
    private final int k_File_not_binaer=202;
    private final int k_File_not_valid =203;
    private final int k_File_not_btl   =204;
    private final int k_WrongBinFile   =205;

    private final int k_error_tcp_error = 2000;
    private final int k_error_tcp_timout_read = 2001;
    private final int k_error_tcp_password = 2002;


    /**
     * The same command codes under a second name, e.g. VAL_GET_PAR and k_GetPar are both 1.
     */
    private final int VAL_GET_PAR=1;
    private final int CMD_GET_VERSION=255;
    private final int CMD_GET_DATA_TYPE=100;
    private final int CMD_VAL_GET_DATA=7;
    private final int VAL_GET_DATA_LENGTH=11;
    private final int CMD_GET_DATA_SMALL=207;
    private final int CMD_LOAD_BINARY=4;
    private final int VAL_START=2;
    private final int VAL_STOP=3;
    private final int CMD_BOOT=50;
    private final int CMD_SET_DATA=8;
    private final int VAL_SET_PAR=6;
    private final int CMD_SET_FIFO=25;
    private final int CMD_SET_FIFO_RETRY=125;
    private final int CMD_VAL_WORKLOAD=20;
    private final int VAL_CLEAR_PROCESS=14;
    private final int CMD_GET_PAR_BLOCK=13;
    private final int VAL_MEMORY_ALL=12;
    private final int VAL_CLEAR_FIFO=21;
    private final int VAL_GET_FIFO_FREE=22;
    private final int VAL_GET_FIFO_COUNT=23;
    private final int VAL_MEMORY=5;
    private final int CMD_VAL_ARMVERSION=1000;
    private final int CMD_SETDATA_STATUS=108;
    private final int CMD_GET_DATA_SH=107;
    private final int CMD_AUTHENTICATE=300;


    // this is the DatagramSocket that is used to send and receive the packets (UDP)
    private final DatagramSocket ds;

    // index of the next packet to be sent
    private volatile int currentPacketIndex=1;

    // the Connection-DatagramaSocket's InetAddress, always the same
    private final InetAddress Connection;

    // the password
    final String Password;

    // type codes
    static final int DATATYPE_BYTE    = 1;
    static final int DATATYPE_SHORT   = 2;
    static final int DATATYPE_INT     = 3;
    static final int DATATYPE_LONG    = 4;
    static final int DATATYPE_FLOAT   = 5;
    static final int DATATYPE_DOUBLE  = 6;
    static final int DATATYPE_INT64   = 7;
    static final int DATATYPE_STRING  = 8;

    /**
     * Same value as DATATYPE_SHORT.
     */
    static final int DATATYPE_PACKED_INT = 2;

    // range of blocks to be requested at once in getData
    static final int GETDATASH_MIN_REQ = 6;
    static final int GETDATASH_MAX_REQ = 30;
    static final int GETDATASH_QUEUE_SIZE = 40;
    // ----    Properties    ----

    // Number of Errors we allow (and correct) before giving up...
    final int AllowedErrors;    // if we have x timeouts in a row, we give up

    // using this parameter we are waiting for answers to RenvoRa-Commands this number of ms!
    int MaxPacketDelay;

    // number of words per data block
    final int DataBlockSize;

    // Timeout on the RenvoRa-side!!!
    int ADwTimeout;

    // if we are getting packets, that ask, if we should try it later (RenvoRa sends messages like "I am busy..."), we use this parameters
    final int NumWaits;
    final int WaitTime;

    // Hostlink-Port
    final int Hostlink;

    // the Port of the RenvoRa which acts as server
    final int Port;

    final int PROCESSOR_T8=8;
    final int PROCESSOR_T9=9;
    final int PROCESSOR_T10=1010;
    final int PROCESSOR_T11=1011;
    final int PROCESSOR_T12=1012;


    // Listener, that gets some information, if an error occurs on the RenvoRa-system
    RenvoRaDebugListener adl=null;

    // Language, used for error messages: 1 = English ; other = German
    int Language=1;

    // version of the DLL and the RenvoRaSystem
    volatile int version;          // Version of the RenvoRaSystem
    final int DLLVersion = 3000447;

    // variant value
    public class myVARIANT {
        public short typ;
        public int idummy;
        public short sdummy;
        public long val;
    }

    // variant type codes
    final int MY_VARIANT_EMPTY = 0;
    final int MY_VARIANT_NULL = 1;
    final int MY_VARIANT_INT16 = 2;
    final int MY_VARIANT_INT32 = 3;
    final int MY_VARIANT_FLOAT = 4;
    final int MY_VARIANT_DOUBLE = 5;
    final int SMALL_REQ_SIZE = 10240;

    // TCP protocol markers
    final int RENVORA_TCP_MAGIC_FLAG_REQUEST = 1118650900;
    final int RENVORA_TCP_MAGIC_FLAG_RESPONSE = 1118650963;
    final int RENVORA_HTONL = 1;
    final int RENVORA_NTOHL = 2;

    enum renvora_data_type_t {
        RENVORA_DATA_TYPE_INVALID,
        RENVORA_BYTE,
        RENVORA_SHORT,
        RENVORA_LONG,
        RENVORA_INTEGER,
        RENVORA_FLOAT,
        RENVORA_DOUBLE,
        RENVORA_INT64,
        RENVORA_STRING,
        RENVORA_VARIANT
    }

    // header of a TCP request or response
    public class renvora_tcp_header_t {
        public int magic_flag;
        public int req_count;
        public int length;
        public int command_or_status;
    }

    // buffer of a TCP request or response
    public class renvora_tcp_buffer_t {
        public int max;
        public int used;
        public int do_convert;
        public byte[] data;
        public boolean as_char;
    }

    // state of the TCP connection
    public class renvora_tcp_info_t {
        public InetAddress server_addr;
        public int firmware_version;
        public int firmware_version_beta;
        public int error_number;
        public int processortype;
        public boolean connected;
        public boolean initialized;
        public Socket socket;
        public int timeout_ms;
        public int timeout_size;
        public int dll_version;
        public int req_count;
        public int command;
        public int status;
        public renvora_tcp_buffer_t req;
        public int rx_pending;
        public renvora_tcp_buffer_t resp;
        InputStream stream_in;
        OutputStream stream_out;
    }

    volatile boolean supports_tcp = false;
    volatile boolean supports_udp = true;
    static final int RENVORA_TCP_OK = 0;
    static final int RENVORA_TCP_ERROR = 1;
    static final int RENVORA_UDP = 2;
    Date last_access = new Date(0L);
    volatile renvora_tcp_info_t ati;

    // creates the device and reads the version of the RenvoRa system
    RenvoRaDirectDevice(InetAddress Connection, int Port, String Password,
            int AllowedErrors, int MaxPacketDelay, int DataBlockSize,
            int ADwTimeout, int NumWaits, int WaitTime, int Hostlink)
    throws SocketException, RenvoRaCommunicationError {
        this.Connection=Connection;
        this.Port=Port;
        this.Password=Password;
        this.AllowedErrors=AllowedErrors;
        this.MaxPacketDelay=MaxPacketDelay;
        this.DataBlockSize=DataBlockSize;
        this.ADwTimeout=ADwTimeout;
        this.NumWaits=NumWaits;
        this.WaitTime=WaitTime;
        this.Hostlink=Hostlink;

        // Port 0 binds any free local port.
        ds = new DatagramSocket(0);
        ds.setReceiveBufferSize(140000);

        renvora_tcp_construct();

        // A failed version request doesn't fail construction. version 0 marks it as unknown for
        // readAEIVersionIfUnknown.
        try {
            version=getArmVersion();
        } catch (Exception e) {
            // version stays unknown, read again later
            version=0;
        }
    }

    boolean newTryLater() {
        int _version = version;
        // Firmware versions 252..259 and 264 and up only count a try-later answer for the current
        // packet index; older ones accept any. An unknown version (0) gives false.
        return (((_version >= 252) && (_version <= 259)) || (_version >= 264));
    }

    /**
     * Locks on this, not on ds, so callers outside the ds lock also get distinct indexes.
     */
    synchronized int incGetCurrentIndex() {
        if (adl != null) {
            adl.enter("incCurrentIndex");
        }
        int ret = currentPacketIndex;
        currentPacketIndex++;
        // Wraps to 1 before reaching Integer.MAX_VALUE, so indexes stay in 1..0x7FFFFFFE. Index 0
        // is never issued, so a zero-filled receive buffer can never look like a matching answer.
        if (currentPacketIndex > 0x7FFFFFFE) { // avoiding of overflow
            if (adl != null) {
                adl.message("Wrapping Packet-Index around...",100);
            }
            currentPacketIndex = 1;
        }
        if (adl != null) {
            adl.leave();
        }
        return ret;
    }

    int readAEIVersionIfUnknown() throws RenvoRaCommunicationError {
        // Double-checked with the volatile version. The ds lock is the same one the exchanges use,
        // so the version request can't interleave with another command.
        if (version==0) {
            synchronized (ds) {
                if (version==0) {
                    version=getArmVersion();
                }
            }
        }
        return version;
    }


    /// sends a command with the given packet index
    /**
     * @param adwc the RenvoRaCommand to be sent.
     * @param Index the packet index of the RenvoRaCommand.
     * @throws RenvoRaCommunicationError if an I/O-error occurs.
     */
    private void sendCommand (RenvoRaCommand adwc, int Index) throws RenvoRaCommunicationError{
        if (adl != null) {
            adl.enter("sendCommand ( RenvoRaCommand: " + adwc.getCommand() + ", " + Index + ")");
        }

        // setting properties of the RenvoRaCommand
        adwc.setPacketIndex(Index);

        adwc.setLink(Hostlink);


        // switching RenvoRaCommand into a DatagramPacket, sending this Packet with the DatagramSocket...
        try {
            DatagramPacket d=adwc.getDatagram(Connection);
            ds.send(d);
        } catch (java.io.IOException ioe) {
            if (adl != null) {
                adl.message("IOException -> RenvoRaCommunicationError in sendCommand",100);
                adl.leave();
            }
            // Both texts are passed, and Language picks which one is shown.
            throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(),
                    "E/A-Fehler: " + ioe.getMessage(), Language, k_error_tcp_error);
        }

        if (adl != null) {
            adl.leave();
        }
    }



    // methods used by this class...
    /**
     * Sends a command to the RenvoRa-System and gives a 32 byte datagram packet as an answer, sends the command again if necessary.
     * @param adwc the RenvoRaCommand to be sent.
     * @param sentIndex if not null, receives the packet index of the last sent command.
     * @return the DatagramPacket containing the upper layer protocol of the answer.
     * @throws RenvoRaCommunicationError an I/O-error occurs.
     * @throws SocketTimeoutException no answer had been received for the timeout "MaxPacketDelay" some times.
     */
    private DatagramPacket sendAndWaitForAnswer32Byte(RenvoRaCommand adwc, int[] sentIndex) throws RenvoRaCommunicationError, SocketTimeoutException {
        if (adl != null) {
            adl.enter("sendAndWaitForAnswer32Byte ( Command: "+adwc.getCommand()+")");
        }

        int ResultPacketIndex=0;

        int SocketTimeouts=0;
        boolean timeoutOccured=false;
        // Answer layout: status at byte 0, packet index at byte 4, both little-endian.
        byte[] PacketData=new byte[32];
        for (int n=0;n<32;n++) {
            PacketData[n]=0;
        }
        DatagramPacket dp=new DatagramPacket(PacketData,PacketData.length);

        int TryLatersLeft=NumWaits;
        boolean TryLater=false;

        synchronized(ds) {

            while (true) {
                if (timeoutOccured && !TryLater) {
                    if (adl != null) {
                        adl.sendAgain(ResultPacketIndex,0,adwc.getCommand());
                    }
                }

                // computing the next packet index and sending the command
                ResultPacketIndex=incGetCurrentIndex();
                sendCommand(adwc, ResultPacketIndex);

                boolean InvalidPacketIndex=false;

                // set to "true", if Socket-Timeout occurs so that we try to send the command again
                timeoutOccured=false;
                // set to "true", if we got a "Try-Later"-Packet, to avoid unecessary messages...
                TryLater=false;

                try {
                    // Set on every attempt because MaxPacketDelay is not final.
                    ds.setSoTimeout(MaxPacketDelay);
                    // runs until you got the packet with the Index "ResultPacketIndex" or if you get a "TryLater"-Packet, then the command is sent again
                    while (extractInt(PacketData,4)!=ResultPacketIndex && !TryLater) {
                        ds.receive(dp);

                        int status=extractInt(PacketData, 0);
                        int packetIndexReceived=extractInt(PacketData, 4);

                        if (adl != null) {
                            // Status -10 is the try-later answer.
                            if (status == -10) {
                                adl.tryLater(ResultPacketIndex,NumWaits-TryLatersLeft);
                            } else if (packetIndexReceived != ResultPacketIndex) {
                                adl.recvAgain(ResultPacketIndex,packetIndexReceived,adwc.getCommand());
                            }
                        }


                        // With newer firmware, a try-later answer for an older index is treated as
                        // a stray packet. The command is not resent for it.
                        if (status==-10 && (!newTryLater() || packetIndexReceived == ResultPacketIndex)) {
                            if (adl != null) {
                                adl.tryLater(packetIndexReceived,NumWaits-TryLatersLeft);
                            }

                            TryLater=true;

                            TryLatersLeft--;

                            // sleeping some time between two send commands
                            // we need this only to decreace the network traffic!
                            try {
                                Thread.sleep(WaitTime);
                            } catch (InterruptedException ie) {
                            }
                        } else if (packetIndexReceived!=ResultPacketIndex) {
                            if (adl != null) {
                                adl.message("Erwarteter Paket-Index: "+ResultPacketIndex+", erhaltener P.-I.: "+extractInt(PacketData,4),50);
                            }

                            InvalidPacketIndex=true;
                        } else if (status==5) {
                            if (adl != null) {
                                adl.message("Fehler 5 aufgetreten, wird behandelt wie Socket-Timeout",50);
                            }
                            timeoutOccured=true;
                        }
                    }
                } catch (SocketTimeoutException ste) {
                    // The counter is never reset within one call. With AllowedErrors = 3, four
                    // timeouts are retried and the fifth is thrown.
                    if (SocketTimeouts > AllowedErrors) {
                        if (adl != null) {
                            adl.message("SocketTimeoutException", 1);
                            adl.leave();
                        }
                        throw (ste);
                    }
                    if (adl != null) {
                        adl.message("Nichts empfangen....",50);
                    }

                    timeoutOccured=true;

                    SocketTimeouts++;
                } catch (java.io.IOException ioe) {
                    if (adl != null) {
                        adl.message("I/O-Error: " + ioe.getMessage(), 1);
                        adl.leave();
                    }
                    throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(),
                            "E/A-Fehler: " + ioe.getMessage(), Language, k_error_tcp_error);
                }
                // Ends after a clean answer, after try-laters run out, or once any packet with a
                // foreign index was seen.
                if ((!timeoutOccured && !TryLater) || TryLatersLeft <= 0 || InvalidPacketIndex) {
                    break;
                }

            }
        }

        // NumWaits must be positive. With NumWaits of zero or less the loop breaks after the first
        // exchange and this error is always thrown. Code 16 is also used by getDataFast when its
        // retries run out.
        if (TryLatersLeft <= 0) {
            throw new RenvoRaCommunicationError("Too many Try-Later Packets received","Zu viele Try-Later-Pakete empfangen",Language,16);
        }

        if (adl != null) {
            adl.leave();
        }

        if (sentIndex != null) {
            sentIndex[0] = ResultPacketIndex;
        }
        return dp;
    }

    /**
     * Retrieves the version information from the RenvoRa system; an exception is thrown if there is a problem in the communication...
     * @return the version info in the datagram packet.
     * @throws RenvoRaCommunicationError if an I/O-Error occurs.
     */
    private DatagramPacket getVersionInfo() throws RenvoRaCommunicationError {
        if (adl != null) {
            adl.enter("getVersionInfo ()");
        }

        int[] Values=new int[4];
        Values[0]=0;
        Values[1]=0;
        Values[2]=0;
        Values[3]=0;

        // Uses the current version, which is 0 while still unknown.
        RenvoRaCommand adwc=new RenvoRaCommand (version,DLLVersion,Port);
        adwc.setCommand(this.CMD_GET_VERSION);
        adwc.setTimeout(ADwTimeout);
        adwc.setValues(Values);
        adwc.setPwd(Password);

        DatagramPacket dp;
        try {
            dp = sendAndWaitForAnswer32Byte(adwc, null);
        } catch (SocketTimeoutException ste) {
            if (adl != null) {
                adl.message("SocketTimeoutException->RenvoRaCommunicationError in getVersionInfo ()",1);
                adl.leave();
            }
            throw new RenvoRaCommunicationError("No Answer on request for version info, " + ste.getMessage(), "Keine Antwort auf die Frage nach der Versions-Info, " + ste.getMessage(),Language,k_error_tcp_timout_read);
        }

        if (adl != null) {
            adl.leave();
        }

        return dp;
    }

    /// cast Integer to four-byte array to copy it to the Byte Array
    /**
     * @param Buffer the byte array to complete.
     * @param Index the position where to write the integer.
     * @param Value the integer to write into the byte-array.
     */
    static void setInteger(byte[] Buffer, int Index, int Value) {
        for (int n=0;n<4;n++) {
            // Writes Value little-endian: the least significant byte goes to Buffer[Index], so
            // 0x11223344 becomes 44 33 22 11. This matches the order extractInt reads. Buffer
            // needs 4 bytes from Index on.
            Buffer[n+Index]=(byte)((Value<<(3-n)*8)>>>24);
        }
    }

    /// cast Long to eight-byte array to copy it to the Byte Array
    /**
     * @param Buffer the byte array to complete.
     * @param Index the position where to write the long.
     * @param Value the long to write into the byte-array.
     */
    static void setLong(byte[] Buffer, int Index, long Value) {
        for (int n=0;n<8;n++) {
            // Also least significant byte first, over 8 bytes. extractLong reads the other way
            // round, with the first byte as the most significant.
            Buffer[n+Index]=(byte)((Value<<(7-n)*8)>>>56);
        }
    }

    /// reverses the byteOrder for ints during the Type-Casting
    /**
     * @param b the byte-array out of which the integer will be extracted.
     * @param IndexFrom the first byte of the integer in the byte array.
     * @return the recomposed integer.
     */
    static int extractInt(byte[] b, int IndexFrom)
    { return   ( (0xff & b[IndexFrom]) +
                    ((0xff & b[IndexFrom + 1]) << 8) +
                    ((0xff & b[IndexFrom + 2]) << 16) +
                    ((0xff & b[IndexFrom + 3]) << 24)
                    );
    }

    /// gets a long-value out of a byte-array
    /**
     * @param b the byte-array out of which the long will be extracted.
     * @param IndexFrom the first byte of the long in the byte array.
     * @return the recomposed long.
     */
    static public long extractLong(byte[] b, int IndexFrom)
    {
        long result=0;
        for (int i=0; i<8; i++)
        {
            result <<= 8;
            result |= (b[IndexFrom+i] & 0xff);
        }
        return result;
    }

    /// changes the byteorder
    /**
     * @param i the integer in which the byteOrder will be reversed.
     * @return an int with the same bits but reversed byte-order.
     */
    static int reverseByteOrder(int i) {
        // Swaps the byte order, so 0x11223344 becomes 0x44332211.
        int res = 0;
        for (int n=0;n<4;n++) {
            byte b = (byte) (i >>> (8 * (3 - n)));
            // The byte is sign-extended when shifted, so the mask keeps only its own 8 bits.
            // Without it, a byte of 0x80 or more would set all the higher bits.
            res |= (b << (n*8)) & (0xFF << (n*8));
        }
        return res;
    }

    private DataToArrayConverter getDataFast(int DataNr, int IndexFirst, int IndexLast, int DataType) throws RenvoRaCommunicationError {

        if (adl != null) {
            adl.enter("getDataFast ("+DataNr+", "+IndexFirst+", "+IndexLast+", "+DataType+")");
        }

        int OrigIndexFirst=IndexFirst;

        int[] Values=new int[4];
        Values[0]=DataType;
        // Word count in bits 16 and up, DataNr in the low 16 bits. DataNr 3 with 100 words gives 3
        // + (100 << 16) = 6553603.
        Values[1]=DataNr+((IndexLast-IndexFirst+1)<<16);
        Values[2]=IndexFirst;
        Values[3]=IndexLast-IndexFirst+1;


        RenvoRaCommand adwc=new RenvoRaCommand(version,DLLVersion,Port);

        adwc.setValues(Values);

        adwc.setCommand(this.CMD_GET_DATA_SMALL);

        adwc.setPwd(Password);

        // -10 is the try-later status. Starting with it makes the loop run at least once.
        int ErrorCode = -10;
        DataFieldTransfer dtfa = new DataFieldTransfer(Connection, ds, this);

        int[] NumWordsReceived = new int[1];

        DataToArrayConverter dtac;

        switch (DataType) {
            case DATATYPE_BYTE:
                // the byte array is not used, the transfer falls through to the short transfer
                new DataToByteArray(IndexLast-IndexFirst+1,0);
            case DATATYPE_SHORT:
                // Two 16-bit values per int. Plus one covers an odd count: 5 values need 3 ints.
                dtac= new DataToIntArray((IndexLast-IndexFirst+1)/2+1, 0);
                break;
            case DATATYPE_FLOAT:
                dtac = new DataToFloatArray(IndexLast-IndexFirst+1, 0);
                break;
            default:
                dtac = new DataToIntArray(IndexLast-IndexFirst+1,0);
        }

        // Held for the whole transfer so no other exchange reads packets from the same socket in
        // between.
        synchronized (ds) {
            // requesting the remaining words until all are received or too many try-later answers came
            for (int n=0; n<NumWaits && ErrorCode== -10; n++) {

                int ResultPacketIndex=incGetCurrentIndex();
                sendCommand (adwc, ResultPacketIndex);

                ErrorCode = dtfa.receiveFast(IndexLast-IndexFirst+1, dtac,
                        IndexFirst-OrigIndexFirst, ResultPacketIndex, NumWordsReceived);

                if (NumWordsReceived[0] < IndexLast - IndexFirst + 1) {
                    if (ErrorCode == -10) {
                        if (adl != null) {
                            adl.tryLater(0, ResultPacketIndex);
                        }

                        try {
                            Thread.sleep(WaitTime);
                        } catch (InterruptedException ie) {
                        }
                    } else if (ErrorCode != 0) {
                        // -5 means wrong password. 1 and 2 are link timeouts. Other positive codes
                        // are passed on as the error number.
                        if (ErrorCode == -5) {
                            throw new RenvoRaCommunicationError("Wrong Password",
                                    "Falsches Passwort", Language, k_error_tcp_password);
                        }
                        if (ErrorCode == 1) {
                            throw new RenvoRaCommunicationError("timeout to link",
                                    "Timeout beim Schreiben zum Link", Language, 1);
                        }
                        if (ErrorCode == 2) {
                            throw new RenvoRaCommunicationError("timeout from link",
                                    "Timeout beim Lesen vom Link", Language, 2);
                        }
                        // general error
                        throw new RenvoRaCommunicationError("Error on RenvoRa System: "+ErrorCode,"Fehler "+ErrorCode+" auf dem RenvoRa-System",Language,(ErrorCode>0) ? ErrorCode : k_error_tcp_error);
                    }

                    // Asks only for the part still missing, e.g. 1000 words asked, 400 received:
                    // next request starts 400 later for 600 words.
                    IndexFirst+=NumWordsReceived[0];
                    Values[2]=IndexFirst;
                    Values[3]=IndexLast-IndexFirst+1;

                    Values[1]=DataNr+((IndexLast-IndexFirst+1)<<16);

                    adwc.setValues(Values);

                    ErrorCode = -10;
                    // Progress resets the budget. The n++ then makes n 1, so NumWaits - 1 further
                    // rounds without progress are allowed.
                    if (NumWordsReceived[0] > 0) {
                        n = 0;
                    }
                }
            }
        }


        if (ErrorCode != 0) {
            if (adl != null) {
                adl.message("Error Code "+ErrorCode+" -> RenvoRaCommunicationError in getDataFast...",1);
            }
            if (adl != null) {
                adl.leave();
            }
            if (ErrorCode == -5) {
                throw new RenvoRaCommunicationError("Wrong password", "Falsches Passwort", Language, k_error_tcp_password);
            } else if (ErrorCode == -31) {
                throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, k_Data_is_to_small);
            } else {
                // A code still at -10 means the retries ran out and gives error 16. Other codes
                // give the generic TCP error.
                throw new RenvoRaCommunicationError("Unable to load DATA_"+DataNr+" (fast method)","Kann DATA_"+DataNr+" nicht mit schneller Methode lesen",Language,(ErrorCode == -10) ? 16 : k_error_tcp_error);
            }
        }

        if (adl != null) {
            adl.leave();
        }

        return dtac;
    }

}
