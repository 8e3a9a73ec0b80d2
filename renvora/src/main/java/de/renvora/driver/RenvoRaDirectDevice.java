/*
 * Drives one measurement device from the host, either with UDP datagrams through the shared socket
 * ds or over a TCP stream whose state lives in ati. Each public operation first asks
 * renvora_tcp_or_udp which link is live. On UDP it then builds four request ints for standardCall,
 * which sends through sendAndWaitForAnswer32Byte and matches the 32-byte reply by packet index. On
 * TCP it fills ati.req and runs tcp_write_request followed by tcp_read_response. Bulk transfers
 * (DATA arrays, FIFOs, process and boot images) open with one standardCall and then move the bytes
 * with DataFieldTransfer or writeFifo while still holding the ds lock, ending with a confirmation
 * packet. The firmware version cached by getArmVersion steers most branches: RenvoRa-X ranges,
 * try-later matching, fast or shifted-handshake reads, and whether TCP is offered at all.
 */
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
import java.io.IOException;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.nio.ByteOrder;

/// Class only visible package-wide, used to communicate with an RenvoRa system
/**
 * Talks to one device over a shared DatagramSocket. Every UDP request and reply exchange
 * runs while holding the lock on ds, so packets from different threads cannot interleave between a
 * send and its matching receive.
 *
 * Talks to the device over one shared DatagramSocket. Replies are matched to their request by
 * packet index, so every exchange holds the lock on ds from its send to its last receive.
 *
 * One RenvoRa device, reached over UDP through ds or over TCP. Every public operation switches on
 * renvora_tcp_or_udp(): 0 runs the TCP path, 2 runs the UDP path, and any other value throws error
 * 2000. The optional listener adl gets an enter at the start of each call and a matching leave on
 * exit.
 *
 * The public methods are synchronized on the instance, so calls from several threads run one at a
 * time. When a listener is set, each method brackets its work with adl.enter and adl.leave.
 *
 * Public calls are synchronized and, when a listener is set, wrapped in adl.enter/leave. If
 * renvora_tcp_or_udp() returns 0 the renvora_tcp_* calls are used, 2 selects the packet path through
 * standardCall, and any other value raises a network error with code 2000.
 *
 * Device link that uses TCP or UDP. renvora_tcp_or_udp picks the path: 0 means TCP, 2 means UDP, and
 * 1 means neither is usable.
 *
 * Every TCP request goes through the shared ati. Each call reinitialises ati before filling req, so
 * calls must not overlap.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {


    /**
     * Command codes, carried either as the command of a packet or in Values[0]. Many single-value
     * operations travel under k_3plus1 with the real operation code in Values[0], as getPar does
     * with k_GetPar. The TCP path uses the same codes, either as ati.command or as the first int
     * that command_4p4 sends.
     */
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
    /**
     * Process-image upload, used by loadProcessArray over UDP and by renvora_tcp_load_process over
     * TCP.
     */
    private final int k_LadeBin	= 4;
    private final int k_GetDataStringSize= 44;
    private final int k_GetDataInfo = 45;
    private final int k_GetDataType = 100;
    /**
     * k_GetData starts a block read that DataFieldTransfer.receive collects. The variants 107 and
     * 207 are the shifted-handshake read of getDataSH and the small fast read of getDataFast and
     * getDataFastRenvoRaX.
     */
    private final int k_GetData		= 7;
    private final int k_GetDataShiftedHandshake = 107;
    private final int k_GetDatasmall = 207;
    private final int k_SetData		= 8;
    /**
     * Asks for the outcome of an earlier SetData, named by that request's packet index; see
     * getSetDataStatus.
     */
    private final int k_SetDataLastStatus = 108;
    private final int k_CreateData	= 10;
    private final int k_GetParAll	= 13;
    private final int k_GetFifo		= 24;
    /**
     * The retry commands name the original packet index in Values[2], as writeFifo does when it
     * sends k_SetFifoRetry.
     */
    private final int k_GetFifoRetry= 124;
    private final int k_SetFifo		= 25;
    private final int k_SetFifoRetry= 125;
    /**
     * Shared by the UDP boot methods bootArray and bootArrayRenvoRaX and by the TCP
     * boot_or_loadprocess.
     */
    private final int k_Boot		= 50;
    /**
     * getArmVersion sends this command with 1000 also in Values[0]. k_TestVersion, one line down,
     * is the request of getVersionInfo and renvora_tcp_testversion.
     */
    private final int k_ARMVersion  = 1000;
    private final int k_TestVersion = 255;
    /**
     * First request on every new TCP connection, built in renvora_tcp_connect.
     */
    private final int k_Authenticate= 300;
    /**
     * Used only by renvora_tcp_peek to read raw device memory over TCP.
     */
    private final int k_GetMemoryDSP = 1000000;

    //Fehlerkodes:
    private final int k_ok			   =	0;
    /**
     * These numbers reappear as literal codes in RenvoRaCommunicationError throughout the file.
     * 100 means a DATA is too small, 101 and 102 mean FIFO space or FIFO content is short, and 150
     * is a memory failure. 202 to 205 are file-format and processor-mismatch errors from
     * loadProcessFile, bootFile and the load and boot confirmations.
     */
    private final int k_Data_is_to_small=100;
    private final int k_Fifo_is_to_small=101;
    private final int k_Fifo_to_less_data=102;
    private final int k_Mem_Error	   =150;
    private final int k_File_not_found =200;
    private final int k_File_not_binaer=202;
    private final int k_File_not_valid =203;
    private final int k_File_not_btl   =204;
    private final int k_WrongBinFile   =205;

    /**
     * 2000 marks a general network or protocol failure, 2001 an answer that did not arrive in
     * time, and 2002 a rejected password. map_error_code turns the device codes -1 and -5 into the
     * last two.
     */
    private final int k_error_tcp_error = 2000;
    private final int k_error_tcp_timout_read = 2001;
    private final int k_error_tcp_password = 2002;


    // this is the DatagramSocket that is used to send and receive the packets (UDP)
    // connection-specific variables
    private final DatagramSocket ds;

    // index of the next packet to be sent
    private volatile int currentPacketIndex=1;

    // the Connection-DatagramaSocket's InetAddress, always the same
    private final InetAddress Connection;

    // the password
    final String Password;

    // type codes
    static final int DATATYPE_BYTE    = 1;
    /**
     * Type codes as getDataType reports them and as Values[0] carries them in requests.
     * BytesPerValue turns them into element sizes: 6 and 7 take 8 bytes, 1 and 8 take one byte,
     * and 3, 4 and 5 take 4 bytes.
     */
    static final int DATATYPE_SHORT   = 2;
    static final int DATATYPE_INT     = 3;
    static final int DATATYPE_LONG    = 4;
    static final int DATATYPE_FLOAT   = 5;
    static final int DATATYPE_DOUBLE  = 6;
    static final int DATATYPE_INT64   = 7;
    static final int DATATYPE_STRING  = 8;

    /**
     * Shares the number 2 with DATATYPE_SHORT. getData and getDataSH treat a PC type of 2 as a
     * buffer of two 16-bit words per int and size it (count/2)+1.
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
    final int DataBlockSize; // size of a Block in the fifo

    // Timeout on the RenvoRa-side!!!
    /**
     * Copied into ati.timeout_ms by renvora_tcp_construct, so it must be set before that runs.
     */
    int ADwTimeout;

    // if we are getting packets, that ask, if we should try it later (RenvoRa sends messages like "I am busy..."), we use this parameters
    final int NumWaits;
    /**
     * Milliseconds slept after each try-later answer before asking again. NumWaits caps how many
     * try-later answers one request may receive before error 16.
     */
    final int WaitTime;

    // Hostlink-Port
    final int Hostlink;

    // the Port of the RenvoRa which acts as server
    final int Port;

    /**
     * Values held in ati.processortype. renvora_tcp_connect maps the reported codes 9 to 12 onto
     * these, and loadProcessFile checks each against the processor character in the file name:
     * '8', '9', 'A', 'B' or 'C'.
     */
    final int PROCESSOR_T8=8;
    final int PROCESSOR_T9=9;
    final int PROCESSOR_T10=1010;
    final int PROCESSOR_T11=1011;
    final int PROCESSOR_T12=1012;


    // Listener, that gets some information, if an error occurs on the RenvoRa-system
    RenvoRaDebugListener adl=null;

    // Language, used for error messages: 1 = English ; other = German
    // initially, language is English
    /**
     * 1 selects the English message texts (see the Language == 1 checks); any other value selects
     * German.
     * A value of 1 selects the English text of IllegalArgumentException messages, and any other
     * value selects the German text. It is also passed to every RenvoRaCommunicationError.
     * 1 selects English messages; any other value selects German.
     * 1: English messages, otherwise German
     */
    int Language=1; // Language of error- and informative messages; 1=English, otherwise German

    // version of the DLL and the RenvoRaSystem
    // current RenvoRaSystem version;
    /**
     * Volatile because it is read by several threads, some of them outside the ds lock.
     * Checked by is_adwinx and reset to 0 at the start of bootArrayRenvoRaX.
     */
    volatile int version;          // Version of the RenvoRaSystem
    /**
     * Passed into every RenvoRaCommand together with the current firmware version.
     */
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
    /**
     * Both magic values sit in the first int of the 16-byte TCP header. tcp_write_request writes
     * the request value there, and tcp_read_response closes the connection when a reply does not
     * carry the response value.
     */
    final int RENVORA_TCP_MAGIC_FLAG_RESPONSE = 1118650963;
    final int RENVORA_HTONL = 1;
    final int RENVORA_NTOHL = 2;

    /**
     * From RENVORA_BYTE to RENVORA_STRING each constant's ordinal equals its device code 1 to 8.
     * RENVORA_VARIANT stands for code 20 and, like the invalid entry, has no size in
     * bytes_per_value.
     */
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
        /**
         * Filled by tcp_read_response from the first 16 bytes of each reply, each int passed
         * through ntohl: magic value, echoed request counter, payload length (kept as
         * ati.rx_pending) and status.
         */
        public int magic_flag;
        public int req_count;
        public int length;
        public int command_or_status;
    }

    // buffer of a TCP request or response
    public class renvora_tcp_buffer_t {
        // Max. count of bytes in buffer.
        public int max; // max length of buffer
        // Count of bytes in buffer to be send or after receiving.
        public int used; // used for storing response length
        //char
        // Do byteorder convert ?
        public int do_convert; // if != 0: data has to be converted
        // The buffer.
        public byte[] data; //char*
        public boolean as_char;
    }

    // state of the TCP connection
    public class renvora_tcp_info_t {
        /**
         * All renvora_tcp_* methods work on the one instance held in ati. server_addr is set from
         * Connection in renvora_tcp_construct, but renvora_tcp_connect builds its socket address
         * from Connection and Port directly.
         */
        public InetAddress server_addr;
        public int firmware_version;
        public int firmware_version_beta;
        public int error_number; /* error from last call */
        /**
         * Holds a PROCESSOR_T* value once renvora_tcp_connect has run. Several TCP methods branch
         * on PROCESSOR_T12 to choose 8-byte doubles and byte strings.
         */
        public int processortype;
        /**
         * renvora_tcp_or_udp returns 0 without further checks only while both flags are true.
         * check_tcp_ret clears connected after any failure.
         */
        public boolean connected;
        public boolean initialized;
        public Socket socket;
        public int timeout_ms; /* receive timeout (ms) */
        /**
         * Set to 10 MiB by renvora_tcp_construct. tcp_write_request and tcp_read_pending split
         * transfers into pieces of at most this size, and renvora_tcp_connect announces the value
         * to the device.
         */
        public int timeout_size; /* max bytes written per call */
        public int dll_version; /* version with do_convert, 3 values read */
        /* used to build valid headers */
        public int req_count; /* incs for each request sent */
        public int command; /* saves the current command */
        public int status; /* saves the status from the recv */
        /**
         * Parameter bytes that follow the 16-byte header. Callers fill it after init_ati, and
         * tcp_write_request sends req.used bytes of it before any payload buffer.
         */
        public renvora_tcp_buffer_t req;
        /**
         * Payload bytes of the current reply not yet read. tcp_read_response sets it from the
         * header length, tcp_read_pending subtracts each read, and tcp_discard_pending drains what
         * is left.
         */
        public int rx_pending;
        /**
         * Default destination when a read gets a null buffer. Its ints are byte-swapped in place
         * after reading, because init_ati sets its do_convert to 2.
         */
        public renvora_tcp_buffer_t resp;
        /**
         * Taken from the socket in renvora_tcp_connect and closed by check_tcp_ret on failure.
         */
        InputStream stream_in;
        OutputStream stream_out;
    }

    /**
     * getArmVersion sets both flags from bits 0 and 1 of the third answer value on firmware 304 to
     * 399; any other version gets UDP on and TCP off. renvora_tcp_or_udp tries a TCP connection
     * only while supports_tcp is true.
     */
    volatile boolean supports_tcp = false;
    volatile boolean supports_udp = true;
    static final int RENVORA_TCP_OK = 0;
    static final int RENVORA_TCP_ERROR = 1;
    static final int RENVORA_UDP = 2;
    /**
     * The epoch value 0 marks "never accessed"; renvora_tcp_or_udp checks for it so the 5 s expiry
     * only applies after a first access.
     */
    Date last_access = new Date(0L);
    /**
     * ati.processortype -1 means the type has not been read yet, and loadProcessFile then fetches
     * it once.
     * Every TCP request and response goes through this one shared object, and each call starts by
     * preparing it with init_ati.
     */
    volatile renvora_tcp_info_t ati;

    // creates the device and reads the version of the RenvoRa system
    RenvoRaDirectDevice(InetAddress Connection, int Port, String Password,
            int AllowedErrors, int MaxPacketDelay, int DataBlockSize,
            int ADwTimeout, int NumWaits, int WaitTime, int Hostlink)
    throws SocketException, RenvoRaCommunicationError {
        // All arguments are stored before any I/O, because renvora_tcp_construct copies ADwTimeout
        // into ati and getArmVersion builds its command from Port, Password, Hostlink and the
        // timeouts.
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

        // Port 0 lets the system pick a free local port. Every UDP request and reply of this
        // device passes through this one socket, and the large receive buffer lets replies queue
        // up before receive is called.
        ds = new DatagramSocket(0);
        ds.setReceiveBufferSize(140000);

        // Creates ati and an unconnected TCP socket. No TCP connection is opened here; that
        // happens in the first renvora_tcp_or_udp call that finds TCP supported.
        renvora_tcp_construct();

        // getArmVersion sets version to -1 before its query, so a failed query would leave -1
        // behind. The catch puts back 0, which readAEIVersionIfUnknown and renvora_tcp_or_udp
        // treat as unknown and query again.
        try {
            version=getArmVersion();
        } catch (Exception e) {
            // version stays unknown, read again later
            version=0;
        }
    }

    /**
     * When this is true, callers honour a try-later status (-10) only if the reply echoes their
     * own packet index; otherwise any -10 counts. Example: versions 258 and 300 give true, 260 and
     * 0 give false.
     */
    boolean newTryLater() {
        // Read once into a local so both range tests see the same value while another thread may
        // change version.
        int _version = version;
        return (((_version >= 252) && (_version <= 259)) || (_version >= 264));
    }

    /**
     * Hands out packet indices in turn, returning the value before the increment. After 0x7FFFFFFE
     * the next index is 1, so 0 and negative indices are never issued. Because it is synchronized
     * on the instance, two concurrent callers cannot receive the same index.
     */
    synchronized int incGetCurrentIndex() {
        if (adl != null) {
            adl.enter("incCurrentIndex");
        }
        int ret = currentPacketIndex;
        currentPacketIndex++;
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

    /**
     * Double-checked read. The outer test skips the lock when the version is already known, and
     * the inner test under the ds lock keeps two threads from querying the device at the same
     * time.
     */
    int readAEIVersionIfUnknown() throws RenvoRaCommunicationError {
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
        // Stamps packet index and host link into the command and sends one datagram. It does not
        // wait for an answer, so callers receive the reply themselves and must hold the ds lock
        // around send and receive.
        if (adl != null) {
            adl.enter("sendCommand ( RenvoRaCommand: " + adwc.getCommand() + ", " + Index + ")");
        }

        // setting properties of the RenvoRaCommand
        adwc.setPacketIndex(Index);

        adwc.setLink(Hostlink);


        // switching RenvoRaCommand into a DatagramPacket, sending this Packet with the DatagramSocket...
        try {
            // Only the destination address is passed here; every caller built the command with
            // Port.
            DatagramPacket d=adwc.getDatagram(Connection);
            ds.send(d);
        } catch (java.io.IOException ioe) {
            if (adl != null) {
                adl.message("IOException -> RenvoRaCommunicationError in sendCommand",100);
                adl.leave();
            }
            // The I/O error becomes code 2000 with English and German texts, so callers only deal
            // with one exception type.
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

        // Index of the latest send. It changes on every resend, so a late reply to an earlier
        // attempt no longer matches and is skipped.
        int ResultPacketIndex=0;

        int SocketTimeouts=0;
        boolean timeoutOccured=false;
        // Replies land in this 32-byte buffer: status at byte 0, echoed packet index at byte 4,
        // four result ints from byte 8. Starting with zeros makes the first index test fail, since
        // issued indices are never 0.
        byte[] PacketData=new byte[32];
        for (int n=0;n<32;n++) {
            PacketData[n]=0;
        }
        DatagramPacket dp=new DatagramPacket(PacketData,PacketData.length);

        // The try-later budget covers the whole call, not each resend.
        int TryLatersLeft=NumWaits;
        boolean TryLater=false;

        // The lock covers the send and all receives, so another thread cannot take the reply meant
        // for this request off the shared socket.
        synchronized(ds) {

            while (true) {
                // A resend is reported to the listener only when the previous round ended by
                // timeout or status 5, not after a try-later.
                if (timeoutOccured && !TryLater) {
                    if (adl != null) {
                        adl.sendAgain(ResultPacketIndex,0,adwc.getCommand());
                    }
                }

                // computing the next packet index and sending the command
                ResultPacketIndex=incGetCurrentIndex();
                // A fresh index is drawn for each attempt, and the reply must echo exactly this
                // index.
                sendCommand(adwc, ResultPacketIndex);

                // set to "true", if Socket-Timeout occurs so that we try to send the command again
                timeoutOccured=false;
                // set to "true", if we got a "Try-Later"-Packet, to avoid unecessary messages...
                TryLater=false;

                try {
                    // Each receive waits at most MaxPacketDelay ms. The timeout is set again every
                    // round because writeFifo, getParBlock and the boot code change it on the same
                    // socket.
                    ds.setSoTimeout(MaxPacketDelay);
                    // runs until you got the packet with the Index "ResultPacketIndex" or if you get a "TryLater"-Packet, then the command is sent again
                    while (extractInt(PacketData,4)!=ResultPacketIndex && !TryLater) {
                        ds.receive(dp);

                        int status=extractInt(PacketData, 0);
                        int packetIndexReceived=extractInt(PacketData, 4);

                        if (adl != null) {
                            if (status == -10) {
                                adl.tryLater(ResultPacketIndex,NumWaits-TryLatersLeft);
                            } else if (packetIndexReceived != ResultPacketIndex) {
                                adl.recvAgain(ResultPacketIndex,packetIndexReceived,adwc.getCommand());
                            }
                        }


                        // A try-later counts when the firmware is old (any index) or when it
                        // carries this request's index. Example with NumWaits 3: after the third
                        // counted -10, TryLatersLeft is 0, the outer loop breaks and error 16 is
                        // thrown.
                        if (status==-10 && (!newTryLater() || packetIndexReceived == ResultPacketIndex)) {
                            if (adl != null) {
                                adl.tryLater(packetIndexReceived,NumWaits-TryLatersLeft);
                            }

                            TryLater=true;

                            TryLatersLeft--;

                            // sleeping some time between two send commands
                            // we need this only to decreace the network traffic!
                            try {
                                // The sleep runs while the ds lock is held, so UDP calls from
                                // other threads wait as well.
                                Thread.sleep(WaitTime);
                            } catch (InterruptedException ie) {
                            }
                        } else if (packetIndexReceived!=ResultPacketIndex) {
                            if (adl != null) {
                                adl.message("Erwarteter Paket-Index: "+ResultPacketIndex+", erhaltener P.-I.: "+extractInt(PacketData,4),50);
                            }
                        } else if (status==5) {
                            if (adl != null) {
                                adl.message("Fehler 5 aufgetreten, wird behandelt wie Socket-Timeout",50);
                            }
                            timeoutOccured=true;
                        }
                    }
                } catch (SocketTimeoutException ste) {
                    // With AllowedErrors 2 the first three timeouts lead to resends, because
                    // SocketTimeouts 0, 1 and 2 pass the test, and the fourth timeout is rethrown.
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
                // Ends after a clean answer or after try-laters run out. Packets with a foreign
                // index seen on the way are skipped, so a timeout or try-later after one still
                // sends the command again.
                if ((!timeoutOccured && !TryLater) || TryLatersLeft <= 0) {
                    break;
                }

            }
        }

        // TryLatersLeft reaches 0 only in a round that ended with a try-later, since no other
        // branch decrements it.
        if (TryLatersLeft <= 0) {
            throw new RenvoRaCommunicationError("Too many Try-Later Packets received","Zu viele Try-Later-Pakete empfangen",Language,16);
        }

        if (adl != null) {
            adl.leave();
        }

        // Callers that must refer to this exchange later read the final index here, for example
        // setData for its status query and for DataFieldTransfer's payload packets.
        if (sentIndex != null) {
            sentIndex[0] = ResultPacketIndex;
        }
        // The returned packet wraps PacketData, so its bytes are those of the last reply received.
        return dp;
    }

    /**
     * Retrieves the version information from the RenvoRa system; an exception is thrown if there is a problem in the communication...
     * @return the version info in the datagram packet.
     * @throws RenvoRaCommunicationError if an I/O-Error occurs.
     */
    private DatagramPacket getVersionInfo() throws RenvoRaCommunicationError {
        // Sends k_TestVersion with four zero values and returns the raw reply. Callers check the
        // status at byte 0 and read the information words at bytes 8, 12, 16 and 20, as
        // test_version, getProcessorType, getCardType and getDriverVersion do.
        if (adl != null) {
            adl.enter("getVersionInfo ()");
        }

        int[] Values=new int[4];
        Values[0]=0;
        Values[1]=0;
        Values[2]=0;
        Values[3]=0;

        // The command carries the current version, which may still be 0 or -1 before getArmVersion
        // has succeeded.
        RenvoRaCommand adwc=new RenvoRaCommand (version,DLLVersion,Port);
        adwc.setCommand(k_TestVersion);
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
            // Running out of resends becomes error 2001, the read-timeout code.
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
        // Writes Value low byte first: byte Index gets bits 0..7. Example: 0x01020304 becomes 04
        // 03 02 01. Shifting left and then unsigned right by 24 isolates one byte without sign
        // extension.
        for (int n=0;n<4;n++) {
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
        // Same scheme over 8 bytes, lowest byte first: for n=0 the value is shifted left 56 and
        // back right 56, which keeps bits 0..7.
        for (int n=0;n<8;n++) {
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
        // Reads big-endian: the byte at IndexFrom ends up in the top 8 bits. Example: bytes 00 00
        // 00 00 00 00 00 01 give 1.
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
        // Swaps the four bytes: 0x11223344 becomes 0x44332211. The mask after each shift drops the
        // sign bits that a negative byte would otherwise spread into higher positions.
        int res = 0;
        for (int n=0;n<4;n++) {
            byte b = (byte) (i >>> (8 * (3 - n)));
            res |= (b << (n*8)) & (0xFF << (n*8));
        }
        return res;
    }

    /**
     * Fast read of DATA elements IndexFirst..IndexLast with k_GetDatasmall. One request makes the
     * device send the range; DataFieldTransfer.receiveFast collects the words and reports how many
     * arrived. When some are missing, the request is repeated for only the remaining tail. getData
     * sends ranges of up to DataBlockSize*350 elements here on firmware 250 and newer.
     */
    private DataToArrayConverter getDataFast(int DataNr, int IndexFirst, int IndexLast, int DataType) throws RenvoRaCommunicationError {

        if (adl != null) {
            adl.enter("getDataFast ("+DataNr+", "+IndexFirst+", "+IndexLast+", "+DataType+")");
        }

        // Kept so each repeat can tell receiveFast where in the converter to continue, at offset
        // IndexFirst-OrigIndexFirst.
        int OrigIndexFirst=IndexFirst;

        int[] Values=new int[4];
        Values[0]=DataType;
        // Values[1] packs the DATA number into the low 16 bits and the element count above them.
        // Example: DATA_3 with 100 elements gives 3 + (100<<16) = 6553603.
        Values[1]=DataNr+((IndexLast-IndexFirst+1)<<16);
        Values[2]=IndexFirst;
        Values[3]=IndexLast-IndexFirst+1;


        RenvoRaCommand adwc=new RenvoRaCommand(version,DLLVersion,Port);

        adwc.setValues(Values);

        adwc.setCommand(k_GetDatasmall);

        adwc.setPwd(Password);

        // -10 (try-later) both starts the loop and, inside it, means "not finished, ask again".
        int ErrorCode = -10;
        DataFieldTransfer dtfa = new DataFieldTransfer(Connection, ds, this);

        int[] NumWordsReceived = new int[1];

        DataToArrayConverter dtac;

        switch (DataType) {
            case DATATYPE_BYTE:
                // the byte array is not used, the transfer falls through to the short transfer
                new DataToByteArray(IndexLast-IndexFirst+1,0);
            case DATATYPE_SHORT:
                // Short results use half as many ints plus one, since the int converter holds two
                // 16-bit words per int. For 7 elements that is 4 ints.
                dtac= new DataToIntArray((IndexLast-IndexFirst+1)/2+1, 0);
                break;
            case DATATYPE_FLOAT:
                dtac = new DataToFloatArray(IndexLast-IndexFirst+1, 0);
                break;
            default:
                // Every other type code, including 6 and 7, is read as 32-bit ints here.
                dtac = new DataToIntArray(IndexLast-IndexFirst+1,0);
        }

        // The lock is held across every request and receive, so replies to other threads cannot be
        // taken off the socket in between.
        synchronized (ds) {
            // requesting the remaining words until all are received or too many try-later answers came
            for (int n=0; n<NumWaits && ErrorCode== -10; n++) {

                // Each round uses a new index, so packets left over from an earlier round are not
                // taken as part of this one.
                int ResultPacketIndex=incGetCurrentIndex();
                sendCommand (adwc, ResultPacketIndex);

                ErrorCode = dtfa.receiveFast(IndexLast-IndexFirst+1, dtac,
                        IndexFirst-OrigIndexFirst, ResultPacketIndex, NumWordsReceived);

                // This block runs only when fewer words arrived than were asked for: a try-later,
                // a device error, or a partial burst.
                if (NumWordsReceived[0] < IndexLast - IndexFirst + 1) {
                    if (ErrorCode == -10) {
                        if (adl != null) {
                            adl.tryLater(0, ResultPacketIndex);
                        }

                        try {
                            // Sleeps with the ds lock held before asking again.
                            Thread.sleep(WaitTime);
                        } catch (InterruptedException ie) {
                        }
                    } else if (ErrorCode != 0) {
                        // -5 means wrong password. 1 and 2 are link timeouts. Other positive codes
                        // are passed on as the error number. -31 (outside the array) becomes 100 below.
                        if (ErrorCode == -31) break;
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

                    // Moves the window past what arrived. Example: reading 1..1000, 600 words
                    // arrive; IndexFirst becomes 601, the next request asks for 400 elements and
                    // receiveFast stores them from offset 600.
                    IndexFirst+=NumWordsReceived[0];
                    Values[2]=IndexFirst;
                    Values[3]=IndexLast-IndexFirst+1;

                    Values[1]=DataNr+((IndexLast-IndexFirst+1)<<16);

                    adwc.setValues(Values);

                    ErrorCode = -10;
                    if (NumWordsReceived[0] > 0) {
                        // Progress resets the attempt counter, so NumWaits limits only consecutive
                        // rounds that bring no new words. The loop's n++ then makes the counter 1.
                        n = 0;
                    }
                }
            }
        }


        // A code still at -10 here means NumWaits rounds passed without completion, which is
        // reported as error 16 like other try-later exhaustion.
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
                throw new RenvoRaCommunicationError("Unable to load DATA_"+DataNr+" (fast method)","Kann DATA_"+DataNr+" nicht mit schneller Methode lesen",Language,(ErrorCode == -10) ? 16 : k_error_tcp_error);
            }
        }

        if (adl != null) {
            adl.leave();
        }

        return dtac;
    }


    /**
     * retrieves the DATA field (fast method for RenvoRaX)
     */
    private DataToArrayConverter getDataFastRenvoRaX(int DataNr,
            int IndexFirst, int IndexLast, int DataType)
            throws RenvoRaCommunicationError {
        // RenvoRa-X variant of getDataFast, used by getDataRenvoRaX for up to 175 elements. It
        // requests with Values[0] 0 and reads through receiveFastRenvoRaX, which handles 8-byte
        // types; count shrinks as words arrive.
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
        Values[1] = DataNr + (count << 16);
        Values[2] = IndexFirst; //starting index
        Values[3] = count; //total number of elements

        RenvoRaCommand adwc = new RenvoRaCommand (version, DLLVersion, Port);
        adwc.setValues(Values); //set message values
        adwc.setCommand(k_GetDatasmall);
        adwc.setPwd(Password); //set the password

        int ErrorCode = -10;

        DataFieldTransfer dtfa = new DataFieldTransfer(Connection, ds, this);
        int[] NumWordsReceived = new int[1];
        DataToArrayConverter dtac;
        //get array class based on desired data size
        switch (DataType) {
        // The converter follows the requested type; DATATYPE_STRING collects raw bytes for
        // getString.
        case DATATYPE_FLOAT:
            dtac = new DataToFloatArray(count, 0);
            break;
        case DATATYPE_DOUBLE:
            dtac = new DataToDoubleArray(count, 0);
            break;
        case DATATYPE_INT64:
            dtac = new DataToInt64Array(count, 0);
            break;
        case DATATYPE_STRING:
            dtac = new DataToByteArray(count, 0);
            break;
        default:
            dtac = new DataToIntArray(count, 0);
        }
        //send the command to get the data
        synchronized (ds) {
            for (int n = 0; n < NumWaits && ErrorCode == -10; n++) {
                int ResultPacketIndex = incGetCurrentIndex();
                sendCommand(adwc, ResultPacketIndex);
                ErrorCode = dtfa.receiveFastRenvoRaX(count, dtac,
                        IndexFirst - OrigIndexFirst, ResultPacketIndex,
                        NumWordsReceived);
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
                    // Still some Data to receive: only the rest is asked for and received
                    IndexFirst += NumWordsReceived[0];
                    // count keeps the number still missing, so Values[1] and Values[3] ask only
                    // for the tail. Example: 175 asked, 100 arrive; the next request asks for 75
                    // elements starting 100 places further on.
                    count -= NumWordsReceived[0];
                    Values[2] = IndexFirst;
                    Values[3] = count;
                    Values[1] = DataNr + (count << 16);
                    adwc.setValues(Values);
                    ErrorCode = -10;
                    if (NumWordsReceived[0] > 0)
                        n = 0;
                }
            }
        } //(Synchronized)
        if (ErrorCode != 0) {
            if (adl != null) {
                adl.message("Error Code " + ErrorCode
                        + " -> RenvoRaCommunicationError in getDataFast...",
                        1);
            }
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
        // Chooses among three UDP reads by range size and firmware: getDataFast for small ranges
        // on 250 and newer, getDataSH on 266 to 399, and otherwise the block transfer started with
        // k_GetData and received by DataFieldTransfer.receive.
        int SourceDataType;
        DataToArrayConverter dtac;
        if (adl != null) {
            adl.enter("getData (" + DataNr + ", " + IndexFirst + ", "
                    + IndexLast + ", " + PCDataType + ")");
        }
        // If We don't have the version, read it..
        int versionLocal = readAEIVersionIfUnknown();

        // The range is checked after the version read, so an empty range still costs a version
        // query when the version was unknown.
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

        // Example with DataBlockSize 4: up to 1400 elements take the fast read on firmware 250 or
        // newer, while 1401 elements on firmware 300 go to getDataSH.
        if ((IndexLast - IndexFirst + 1) <= DataBlockSize * 350
                && versionLocal >= 250) {
            DataToArrayConverter dtac1 = getDataFast(DataNr, IndexFirst,
                    IndexLast, PCDataType);
            if (adl != null) {
                adl.leave();
            }
            return dtac1;
        }

        if (versionLocal >= 266 && versionLocal < 400) {
            DataToArrayConverter dtac2 = getDataSH(DataNr, IndexFirst,
                    IndexLast, PCDataType);
            if (adl != null) {
                adl.leave();
            }
            return dtac2;
        }

        // The type query and the bulk transfer run under one lock hold, so no other UDP exchange
        // interleaves with them.
        synchronized (ds) {
            // Den Datentyp erfragen
            SourceDataType = getDataType(DataNr);
            // Type codes 2 and 4 are handled like 3 (32-bit int); only int (3) and float (5)
            // sources are read by this branch.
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
                // Unlike the fast request, the upper half of Values[1] carries DataBlockSize here,
                // not the count; the count is in Values[3].
                Values[1] = DataNr + (DataBlockSize << 16);
                Values[2] = IndexFirst; //starting index
                Values[3] = IndexLast - IndexFirst + 1; //number of elements

                // Start-Befehl zusammenbauen
                int RequestState = standardCall(k_GetData, Values, 0, "",
                        "DATA_" + DataNr, "", "DATA_" + DataNr, false, null);

                // standardCall ran with RetOffset 0, so it returned the status instead of
                // throwing; -5 becomes 2002 and -10 becomes 16 here.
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
                // For a word buffer the element count is halved, matching the (count/2)+1 ints
                // allocated above.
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
        // RenvoRa-X read. Up to 175 elements go through getDataFastRenvoRaX; larger ranges query
        // the source type, build a converter for the requested PC type and receive the block with
        // receiveRenvoRaX.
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

        // Example: IndexFirst 1 and IndexLast 175 is one fast request, while 1..176 takes the
        // block transfer.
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
            case DATATYPE_INT:
                dtac = new DataToIntArray(count, SourceDataType);
                break;
            case DATATYPE_FLOAT:
                dtac = new DataToFloatArray(count, SourceDataType);
                break;
            case DATATYPE_DOUBLE:
                dtac = new DataToDoubleArray(count, SourceDataType);
                break;
            case DATATYPE_INT64:
                dtac = new DataToInt64Array(count, SourceDataType);
                break;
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

            // Values[0] names the wire format: 6 for double and 7 for int64 sources, 0 for every
            // 4-byte source.
            Values[0] = 0;
            if (SourceDataType == 6)
                Values[0] = 6; // transfer data as double
            if (SourceDataType == 7)
                Values[0] = 7; // transfer data as int64
            Values[1] = DataNr + (DataBlockSize << 16);
            Values[2] = IndexFirst; //starting index
            Values[3] = IndexLast - IndexFirst + 1; //number of elements

            // Start-Befehl zusammenbauen
            int RequestState = standardCall(k_GetData, Values, 0, "", "DATA_"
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
        // Shifted-handshake read, used by getData on firmware 266 to 399. One standardCall returns
        // the source type and a processor flag in its four values, then
        // DataFieldTransfer.getArraySH pulls the elements, quoting the packet index of that call.
        DataToArrayConverter dtac;
        if (adl != null) {
            adl.enter("getDataSH (" + DataNr + ", " + IndexFirst + ", "
                    + IndexLast + ", " + DataType + ")");
        }
        int Command = k_GetDataShiftedHandshake;
        int[] values = new int[4]; //Values to send

        int[] sentPacketIndex = new int[1]; // Index of the sent packet.

        // High 16 bits carry the DATA number, low 16 bits a fixed field. Example: DATA_5 gives
        // 0x0005001E before the byte swap.
        values[0] = DataNr << 16 | 0x1e;
        // These three request values are byte-swapped before sending, unlike those of other
        // commands; the answer's values[1] is swapped back below for the processor test.
        values[0] = reverseByteOrder(values[0]);
        values[1] = IndexFirst;
        values[1] = reverseByteOrder(values[1]);
        values[2] = IndexLast - IndexFirst + 1;
        values[2] = reverseByteOrder(values[2]); // number of elements to read
        values[3] = 0;

        synchronized (ds) {
            // With ReturnValues true, values[] is overwritten with the four answer ints from byte
            // 8, and sentPacketIndex receives the index getArraySH must quote.
            int status = standardCall(Command, values, 0, "Unable to read DATA_"
                    + DataNr, "DATA_" + DataNr, "Kann DATA_" + DataNr
                    + " nicht lesen", "DATA_" + DataNr, true, sentPacketIndex);

            // -31 (DATA too small) becomes 100; any other nonzero status is passed on as the error
            // code itself.
            if (status == -31) {
                if (adl != null) {
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unable to read Data_"
                        + DataNr, "Data_" + DataNr + " kann nicht gelesen werden",
                        Language, 100);
            } else if (status != 0) {
                if (adl != null) {
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Unable to read Data_"
                        + DataNr, "Data_" + DataNr + " kann nicht gelesen werden",
                        Language, status);
            }

            //  Extract the processor type and data type from returned values.
            boolean processorT11=((reverseByteOrder(values[1])==2));
            // Any source type other than float (5) is handled as 32-bit int (3).
            int sourceType = values[0];
            if (sourceType != 5) {
                sourceType = 0x03;
            }
            int length = IndexLast - IndexFirst + 1;
            int start;
            if (processorT11) {
                // On this processor the read is widened to whole groups of 4, counted from index
                // 1. For IndexFirst 6 and 5 elements: offset (6-1)&3 = 1, start 5, length
                // 4*((1+5+3)>>>2) = 8, so indices 5..12 are read to cover 6..10.
                // determine index offset
                int index_offset=(IndexFirst-1) & 0x03;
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
        // Asks with k_SetDataLastStatus about the SetData sent under the given packet index.
        // RetOffset 8 makes a nonzero status throw and returns the first answer value; setData
        // takes 1 to mean all data arrived.
        if (adl != null) {
            adl.enter("getSetDataStatus (" + SetDataPacketIndex + ")");
        }
        int[] Values = new int[4];
        Values[0] = SetDataPacketIndex; //Status for this (old) Set_Data.
        // Rest is reserved.
        Values[3] = 0;
        Values[2] = 0;
        Values[1] = 0;

        int RetVal = standardCall(k_SetDataLastStatus, Values, 8,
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
        // Writes bytes into DATA_DataNr under the ds lock: a start request with k_SetData,
        // DataFieldTransfer.send for the payload, then one confirmation packet whose status at
        // byte 0 must be 0. On firmware 253 to 259 or 264 and newer, a failed send or a missing
        // confirmation is checked with getSetDataStatus; older firmware repeats the whole transfer
        // instead.
        if (adl != null) {
            adl.enter("setData (byte Data[], " + DataNr + ", " + IndexFirst
                    + ", " + IndexLast + ", " + DataType + ")");
        }
        int Count = IndexLast - IndexFirst + 1;
        int Command;

        // The version decides below whether a failure is checked with getSetDataStatus or retried
        // in full.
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
        // Payload length in bytes. Example: 100 elements of type 6 give 800 bytes; type 3 gives
        // 400.
        int ByteCount = Count * bytes_per_value;

        // Type 3 is announced as 2 on the wire; the byte count above still used 4 bytes per
        // element.
        int sendType = DataType;
        if (sendType == 3) {
            sendType = 2;
        }
        synchronized (ds) {
            do {
                int[] Values = new int[4];
                Values[0] = sendType;
                // Low half DATA number, high half DataBlockSize.
                Values[1] = DataNr | (DataBlockSize << 16);
                Values[2] = IndexFirst;
                Values[3] = Count;
                Command = k_SetData;
                DataFieldTransfer dtfa = new DataFieldTransfer(Connection, ds,
                        this);
                try {
                    // RetOffset 4 makes any nonzero status throw here, before any payload is sent.
                    // sentPacketIndex receives the index that DataFieldTransfer.send quotes in its
                    // packets.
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
                    // Code 100 from either step means the DATA is too small; it is rethrown at
                    // once, with no retry and no status query.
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
                        // This range begins at 253, so firmware 252 takes the full-retry branch
                        // although newTryLater counts it as new.
                        if ((versionLocal >= 253 && versionLocal < 260)
                                || (versionLocal >= 264)) {
                            //ist das Data abgeschickt worden?
                            int stat;
                            // Status 1 means the device holds all bytes, so the exception from
                            // send is dropped and the call succeeds.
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
                                // With AllowedErrors 2 the whole transfer runs three times before
                                // the last error is rethrown.
                                throw awce;
                            }
                            NumRetriesForSending++;
                            // continue in a do-while jumps to the while test, which passes because
                            // TimeoutsOccured was just raised, so the loop starts over with a new
                            // start request.
                            TimeoutsOccured++;
                            // Try again from start!
                            continue; // Zurück zum "do"
                        }
                    }
                }
                // No timeout is set here; receive uses whatever value was last set on ds by
                // earlier code.
                try {
                    // Jetzt wird auf einen Error-Code vom RenvoRa gehorcht.
                    ds.receive(ConfPacket);
                    // Alles okay?
                    TimeoutsOccured = 0;
                } catch (SocketTimeoutException ste) {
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
                        // Older firmware repeats the whole transfer after each timeout; with
                        // AllowedErrors 2 the third timeout without a successful receive in
                        // between throws code 100.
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
                    throw new RenvoRaCommunicationError(
                            "I/O-Error: " + ioe.getMessage(),
                            "E/A-Fehler: " + ioe.getMessage(), Language, 2000);
                } //catch IOException while listen for ConfPacket.
            } while (TimeoutsOccured > 0); // nur 1 Durchlauf wenn kein Timeout
        } //(synchronized)
        // Checked after the lock is released; ConfirmationData still holds the last confirmation
        // received.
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


    /**
     * Reads Count values from a FIFO in chunks, each chunk one DataFieldTransfer.readFifo under
     * its own ds lock hold, so other threads' UDP calls may run between chunks. The running offset
     * tells the converter where each chunk goes.
     */
    private void readFifo(final int FifoNr, final int Count, final DataToArrayConverter dtac, final int Type) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("readFifo (" + FifoNr + ", " + Count + ", <DataToArrayConverter>, " + Type + ")");

        final DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);

        // Only 4-byte and 8-byte types have a branch here.
        switch (BytesPerValue(Type)) {
            case 4:
                int WordsReceived = 0;
                while (WordsReceived < Count) {
                    int NumWordsToRead;
                    // Chunk size for 4-byte values. Example with DataBlockSize 3: chunks of 1400,
                    // so Count 3000 reads 1400, 1400 and 200.
                    if (Count - WordsReceived > (DataBlockSize + 1) * 350) {
                        NumWordsToRead = (DataBlockSize + 1) * 350;
                    } else {
                        // In this branch the rest is at most one chunk, so the modulo returns it
                        // unchanged, except when it equals a full chunk: that gives 0, and the
                        // next test restores the chunk size.
                        NumWordsToRead = (Count - WordsReceived) % ((DataBlockSize + 1) * 350);
                    }
                    if (NumWordsToRead == 0)
                        NumWordsToRead = (DataBlockSize + 1) * 350;

                    synchronized (ds) {
                        // RenvoRa-X requests type 0 for 4-byte values; other firmware sends 2 for
                        // type 3 and passes other types as they are.
                        if (is_adwinx(version)) {
                            dft.readFifo(FifoNr, 0, NumWordsToRead, dtac, WordsReceived);
                        } else {
                            int sendType = Type;
                            if (sendType == 3) sendType = 2;
                            dft.readFifo(FifoNr, sendType, NumWordsToRead, dtac, WordsReceived);
                        }
                        WordsReceived += NumWordsToRead;
                    }
                }
                break;

            case 8:
                int ValuesReceived = 0;
                while (ValuesReceived < Count) {
                    int NumValuesToRead;
                    // 8-byte values use 175 per block, half of 350, so a chunk holds as many bytes
                    // as a 4-byte chunk.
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


    /**
     * Writes NumWords 32-bit words from Data, starting at byte DataOffset, into a FIFO: an
     * announce answered by a confirmation, then 350-word data packets, then a final confirmation.
     * Values[3] carries count, the number of values, which differs from NumWords for 8-byte types.
     */
    private void writeFifo(final int FifoNr, final int Type, final int count, final int NumWords, final byte[] Data, final int DataOffset) throws RenvoRaCommunicationError {
        if (adl != null)
            adl.enter("writeFifo (" + FifoNr + ", " + Type + ", " + NumWords + ", <byte[]>, " + DataOffset + ")");
        final int[] Values = new int[4];
        Values[0] = Type;
        // The high half is DataBlockSize+1 here, the same block size setFifoInt and setFifoFloat
        // cut their data into.
        Values[1] = FifoNr + ((DataBlockSize + 1) << 16);
        Values[2] = 0;
        Values[3] = count;

        final RenvoRaCommand adwc = new RenvoRaCommand(version, DLLVersion, Port);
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
        // Example: 800 words need (799/350)+1 = 3 packets of 350, 350 and 100 words; 700 words
        // need 2 full packets.
        final int NumPacketsToSend = (NumWords - 1) / 350 + 1;
        int ErrorsOccured = 0;
        // RetryActive turns the next announce into k_SetFifoRetry. IllegalPacketIndexRecvd skips
        // the send, so the next receive waits for another reply to the same announce.
        boolean RetryActive = false;
        boolean IllegalPacketIndexRecvd = false;

        synchronized (ds) {
            while (!EverythingSent) {
                // Leaving by either break ends with the "could not send everything" error, since
                // EverythingSent is still false then.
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
                    // First announce: SentIndex and ExpectedPacketIndex are the same fresh index.
                    if (!RetryActive) {
                        adwc.setCommand(k_SetFifo);
                        Values[2] = 0;
                        SentIndex = ExpectedPacketIndex = incGetCurrentIndex();
                        adwc.setPacketIndex(SentIndex);
                    } else {
                        // Retry announce: Values[2] names the original SentIndex, and the packet
                        // gets a new index that the reply and the data packets must carry.
                        if (adl != null) adl.sendAgain(SentIndex, 0, k_SetFifoRetry);
                        adwc.setCommand(k_SetFifoRetry);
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
                // A reply for another index is dropped without resending. On older firmware a -10
                // is exempt from this test, so any try-later counts; on newer firmware only
                // replies with ExpectedPacketIndex pass.
                if (ConfirmationReceived && (!newTryLater() && extractInt(ConfirmData, 0) != -10 && extractInt(ConfirmData, 4) != ExpectedPacketIndex || newTryLater() && extractInt(ConfirmData, 4) != ExpectedPacketIndex)) {
                    if (adl != null)
                        adl.message("Vor'm Schreiben der Datenpakete: Erwarteter Paket-Index: " + ExpectedPacketIndex + ", erhaltener: " + extractInt(ConfirmData, 4) + ".", 1);
                    IllegalPacketIndexRecvd = true;
                    continue;
                }
                // A timeout costs one attempt and turns the next announce into a retry.
                // NumAttemptsLeft starts at AllowedErrors and the loop stops below 0, so
                // AllowedErrors 2 allows three failed attempts.
                if (!ConfirmationReceived) {
                    if (adl != null) adl.message("one attempt less left......", 50);
                    NumAttemptsLeft--;
                    RetryActive = true;
                    IllegalPacketIndexRecvd = false;
                    continue;
                }
                // Try-later: sleep, then announce again. RetryActive is left as it was, so the
                // next announce is of the same kind as the last.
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
                    // The announce was accepted, so the error count starts again for this data
                    // phase.
                    ErrorsOccured = 0;
                    // 1408 bytes: an 8-byte header (packet index, packet number) followed by 350
                    // words of 4 bytes.
                    final byte[] FifoBytes = new byte[1408];
                    final DatagramPacket dp = new DatagramPacket(FifoBytes, 1408, Connection, Port);
                    int Packet = 0;
                    while (Packet < NumPacketsToSend) {
                        // Every data packet carries ExpectedPacketIndex, the index of the accepted
                        // announce, plus its own sequence number counted from 0.
                        setInteger(FifoBytes, 0, ExpectedPacketIndex);
                        setInteger(FifoBytes, 4, Packet);
                        int NumDataWords;
                        if (Packet != (NumPacketsToSend - 1)) {
                            NumDataWords = 350;
                        } else {
                            // The last packet takes the remainder; 0 means the word count is a
                            // multiple of 350, so the last packet is full.
                            NumDataWords = NumWords % 350;
                        }
                        if (NumDataWords == 0)
                            NumDataWords = 350;
                        for (int n = 0; n < NumDataWords * 4; n++) {
                            // Byte n of packet Packet comes from Data[DataOffset + Packet*1400 +
                            // n].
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
                        // The final confirmation gets twice the packet delay plus the device
                        // timeout. This timeout stays on ds until the next announce sets
                        // MaxPacketDelay again.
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
                    // -32: not enough room in the FIFO, thrown as 101 without retry.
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
                        // No final confirmation arrived: the block is retried.
                        EverythingSent = false;
                        NumAttemptsLeft--;
                        RetryActive = true;
                    }
                } else {
                    // Any other announce reply, a negative code besides -10, -40 and -41 or status
                    // 5, counts as an error and leads to a retry.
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
     * Returns the cached version when it is known, meaning positive and not 299. Otherwise it
     * queries with k_ARMVersion, stores the first answer value as version and derives supports_tcp
     * and supports_udp from the third.
     */
    private int getArmVersion() throws RenvoRaCommunicationError {
        // 1000 in Values[0] selects this query. ReturnValues true overwrites Values with the
        // answer, so afterwards Values[0] is the version and Values[2] the transport bits.
        final int[] Values = {1000, 0, 0, 0};
        if (version > 0 && version != 299)
            return version;
        final int supports;

        if (version == 299) {
            standardCall(k_ARMVersion, Values, 0, "Unable to determine the version of the ethernet interface", "version of the ethernet interface", "Version des Ethernet-Interfaces konnte nicht bestimmt werden", "Version des Ethernet-Interfaces", true, null);
            version = Values[0];
            supports = Values[2];
        } else {
            // version is set to -1 before the query because RenvoRaCommand is built from the current
            // version.
            version = -1;
            standardCall(k_ARMVersion, Values, 0, "Unable to determine the version of the ethernet interface", "version of the ethernet interface", "Version des Ethernet-Interfaces konnte nicht bestimmt werden", "Version des Ethernet-Interfaces", true, null);
            version = Values[0];
            supports = Values[2];
            // A reported version of 299 needs a second query, which is then sent with version 299
            // and sets the transport flags from its own answer.
            if (version == 299) return getArmVersion();
        }
        // Example: supports 3 sets both flags, 2 only UDP, 1 only TCP. Firmware outside 304..399
        // always gets UDP only.
        if (version >= 304 && version < 400) {
            supports_tcp = (supports & 1) == 1;
            supports_udp = ((supports >> 1) & 1) == 1;
        } else {
            supports_udp = true;
            supports_tcp = false;
        }
        return version;
    }


    /**
     * Reads NumParams consecutive parameters from IndexFirst with one k_GetParAll request and a
     * 1008-byte reply, repeating after timeouts, errors and try-laters. The ds lock covers one
     * send and its receives only, so sleeps and retry decisions happen outside it.
     */
    private void getParBlock(final int IndexFirst, final int NumParams, final DataToArrayConverter dtac) throws RenvoRaCommunicationError {
        if (adl != null)
            adl.enter("getParBlock (" + IndexFirst + ", " + NumParams + ", <DTAC>)");
        int count = NumParams;
        // 8 header bytes followed by 1000 payload bytes.
        final byte[] PacketData = new byte[1008];
        // A source type of 6 asks for two 32-bit words per value, while NumParams stays the
        // element count for storeBytes. Example: 10 double parameters request 20 words.
        if (dtac.SourceType == 6)
            count = NumParams * 2;
        final int[] Values = {IndexFirst, count, 0, 0};
        final RenvoRaCommand adwc = new RenvoRaCommand(version, DLLVersion, Port);
        adwc.setCommand(k_GetParAll);
        adwc.setTimeout(ADwTimeout);
        adwc.setValues(Values);
        adwc.setPwd(Password);
        final DatagramPacket dp = new DatagramPacket(PacketData, 1008);
        int TryLatersLeft = NumWaits;
        int ErrorsOccured = 0;
        boolean SuccessfullyReceived = false;
        while (!SuccessfullyReceived) {
            if (TryLatersLeft <= 0) {
                if (adl != null) {
                    adl.message("Too many try-laters...", 1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Number of Try-Later-Packets received exceeded NumWaits", "Zu viele Try-Later-Pakete", Language, 16);
            }
            // ErrorsOccured is checked before each attempt: with AllowedErrors 2, the third failed
            // attempt ends the call.
            if (ErrorsOccured > AllowedErrors) {
                if (adl != null) {
                    adl.message("Too many errors...", 1);
                    adl.leave();
                }
                throw new RenvoRaCommunicationError("Too many packet errors occured", "Zu viele Paket-Fehler", Language, 2000);
            }
            final int SentIndex;
            boolean SomethingReceived;
            synchronized (ds) {
                try {
                    adwc.setLink(Hostlink);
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
                // Reads until a reply with SentIndex arrives or a receive times out; replies to
                // other requests are dropped.
                do {
                    try {
                        ds.setSoTimeout(MaxPacketDelay);
                        ds.receive(dp);
                    } catch (SocketTimeoutException ste) {
                        if (adl != null) adl.message("Timeout when receiving...", 50);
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
                        // Old firmware: a try-later with any index is relabelled with SentIndex,
                        // so it ends the loop and is handled as this request's try-later.
                        if (extractInt(PacketData, 0) == -10 && !newTryLater()) {
                            setInteger(PacketData, 4, SentIndex);
                        }
                    }
                } while (SomethingReceived && extractInt(PacketData, 4) != SentIndex);
            }
            if (SomethingReceived) {
                if (extractInt(PacketData, 0) == 0) {
                    // Parameter values start at byte 8 of the reply.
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

        // A new command per call, built with the current version, timeout and password;
        // sendAndWaitForAnswer32Byte handles index matching, resends and try-laters.
        final RenvoRaCommand adwc = new RenvoRaCommand(version, DLLVersion, Port);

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
        // Example: status -31 with RetOffset 4 throws code 100, while the same status with
        // RetOffset 0 is simply returned.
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
                // Positive statuses become the error code; negative ones without their own case
                // become 2000.
                throw new RenvoRaCommunicationError("Error on RenvoRa System: " + iRes + " - " + ErrorMsg, "Fehler " + iRes + " auf dem RenvoRa-System - " + GerErrorMsg, Language, iRes > 0 ? iRes : 2000);
            }
        }
        if (ReturnValues) {
            for (int n = 0; n < 4; n++) {
                Values[n] = extractInt(Result, 8 + 4 * n);
            }
        }
        if (adl != null) adl.leave();
        // RetOffset picks which int of the reply is returned: 0 the status, 4 the echoed packet
        // index, 8 the first answer value, 16 the third.
        return extractInt(Result, RetOffset);
    }


	/**
	 * Reads one integer parameter. UDP sends k_3plus1 with k_GetPar and 1000+Index; TCP sends the
	 * same pair through command_4p4.
	 */
	public synchronized int getPar(int Index) throws RenvoRaCommunicationError {
		int RetVal = 0;
		if (adl != null)
			adl.enter("getPar (" + Index + ")");
		if (Index > 200) {
			if (adl != null)
				adl.leave();
			throw new IllegalArgumentException((Language == 1) ? "Index of requested parameter out of range (1 <= index <= 80)."
					: "Index des verlangten Parameters außerhalb des gültigen Bereichs (1 <= Index <= 80).");
		}
		switch (renvora_tcp_or_udp()) {
			case 0: // tcp
				RetVal = renvora_tcp_get_par(Index);
				break;
			case 2:
				int[] Values = new int[4];
				Values[0] = k_GetPar;
				// Example: PAR_5 travels as 1005. Float parameters use 1100+Index, and double
				// parameters on RenvoRa-X 1200+Index.
				Values[1] = 1000 + Index;
				Values[3] = 0;
				Values[2] = 0;
				// RetOffset 8: a nonzero status throws, and the first answer value is the
				// parameter.
				RetVal = standardCall(k_3plus1, Values, 8,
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


	/**
	 * The answer int is the raw IEEE bit pattern of the float, turned back with
	 * Float.intBitsToFloat.
	 */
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
				Values[0] = k_GetPar;
				Values[1] = 1100 + Index;
				Values[3] = 0;
				Values[2] = 0;
				RetVal = standardCall(k_3plus1, Values, 8,
					"Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
					"Kann FPAR_" + Index + " nicht laden", "FPAR_" + Index,
					false, null);
				if (adl != null)
					adl.leave();
				return Float.intBitsToFloat(RetVal);
			default: // no connection
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError(
						"Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
	}


/**
 * RenvoRa-X returns an 8-byte double in the first two answer values; other firmware only has float
 * parameters, whose value is widened.
 */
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
					Values[0] = k_GetPar;
					Values[1] = 1200 + Index;
					Values[3] = 0;
					Values[2] = 0;
					// RetOffset 4 with ReturnValues: the status is checked and Values is
					// overwritten with the four answer ints from byte 8.
					standardCall(k_3plus1, Values, 4, 
						"Unable to load FPAR_DOUBLE_" + Index + ".",
						"FPAR_DOUBLE_" + Index,
						"Kann FPAR_DOUBLE_" + Index + " nicht setzen",
						"FPAR_DOUBLE_" + Index,
						true,
						null);
					if (adl != null) adl.leave();
					// The swaps rebuild bytes 8..15 of the reply as a little-endian 64-bit
					// pattern. After both int swaps, lowSwapped<<32|highSwapped lists the bytes in
					// wire order from the top, and Long.reverseBytes then makes byte 8 the lowest.
					int lowSwapped = Integer.reverseBytes(Values[0]);
					int highSwapped = Integer.reverseBytes(Values[1]);
					// The mask keeps a negative low word from sign-extending over the high word;
					// without it, a highSwapped of -1 would set all upper 32 bits.
					long data = (long)lowSwapped<<32|(long)highSwapped&0x0FFFFFFFFL;
					return Double.longBitsToDouble(Long.reverseBytes(data));
				} else {
					int[] Values = new int[4];
					Values[0] = k_GetPar;
					Values[1] = 1100 + Index;
					Values[3] = 0;
					Values[2] = 0;
					RetVal = standardCall(k_3plus1, Values, 8, 
						"Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
						"Kann FPAR_" + Index + " nicht laden", "FPAR_" + Index,
						false,
						null);
					if (adl != null) adl.leave();
					// Widening from float is exact, but the value only has float precision.
					return Float.intBitsToFloat(RetVal);
				}
			}
			default: { // no connection
				if (adl != null) adl.leave();
				throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}
		}
	}


	/**
	 * Writes one integer parameter: k_SetPar, 1000+Index and the new value in Values[2].
	 */
	public synchronized void setPar(int Index, int NewValue)
			throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("setPar (" + Index + ", " + NewValue + ")");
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
				Values[0] = k_SetPar;
				Values[1] = 1000 + Index;
				Values[2] = NewValue;
				// RetOffset 4 turns any nonzero status into an exception; the returned index is
				// not used.
				standardCall(k_3plus1, Values, 4,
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


	/**
	 * Float parameters travel as raw bits from Float.floatToIntBits in Values[2].
	 */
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
				Values[0] = k_SetPar;
				Values[1] = 1100 + Index;
				Values[2] = Float.floatToIntBits(NewValue);
				standardCall(k_3plus1, Values, 4, 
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


/**
 * RenvoRa-X writes the double's bit pattern split over two ints; other firmware narrows to float
 * first, so digits beyond float precision are lost.
 */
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
					Values[0] = k_SetPar;
					Values[1] = 1200 + Index;
					long data = Double.doubleToRawLongBits(NewValue);
					data = Long.reverseBytes(data);
	                // After the byte swaps Values[2] holds the low 32 bits of the double's bit
	                // pattern and Values[3] the high 32 bits, the same split
	                // renvora_tcp_set_fpar_double uses.
	                Values[2] = Integer.reverseBytes((int)(data>>32));
	                Values[3] = Integer.reverseBytes((int)data);
					standardCall(k_3plus1, Values, 4, 
						"Unable to set FPAR_" + Index + ".",
						"FPAR_" + Index, 
						"Kann FPAR_" + Index + " nicht setzen",
						"FPAR_" + Index, false, null);
				} else {
					int[] Values = new int[4];
					Values[0] = k_SetPar;
					Values[1] = 1100 + Index;
					Values[2] = Float.floatToIntBits((float)(NewValue));
					standardCall(k_3plus1, Values, 4, 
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


	/**
	 * TCP answers from the value cached at connect time, with no traffic. UDP queries version info
	 * on each call and maps four codes: 1000 to 9, 1010 to 10, 1011 to 11 and 146 to 5; other
	 * codes are returned unchanged.
	 */
	public synchronized int getProcessorType()
			throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getProcessorType ()");
		int ProcessorType;
		// Every result other than 0, including 1, takes the UDP query.
		if (renvora_tcp_or_udp() == 0) { // tcp
			int RetVal = ati.processortype;
			if (adl != null)
				adl.leave();
			return RetVal;
		} else {
			byte Result[] = getVersionInfo().getData();
			// Status -5 is a wrong password, positive statuses are link timeouts passed on as
			// their code, and other nonzero statuses become 2000.
			if (extractInt(Result, 0) == -5)
				throw new RenvoRaCommunicationError("Wrong password",
						"Falsches Passwort", Language, 2002);
			else if (extractInt(Result, 0) > 0)
				throw new RenvoRaCommunicationError(
						"Timeout on the RenvoRa-System",
						"Timeout auf dem RenvoRa-System", Language,
						extractInt(Result, 0));
			else if (extractInt(Result, 0) != 0)
				throw new RenvoRaCommunicationError("Error "
						+ extractInt(Result, 0), "Fehler "
						+ extractInt(Result, 0), Language, 2000);
			// The processor code sits at byte 12 of the version reply.
			ProcessorType = extractInt(Result, 12);
			switch (ProcessorType) {
				case 1000:
					if (adl != null)
						adl.leave();
					return 9;
				case 1010:
					if (adl != null)
						adl.leave();
					return 10;
				case 1011:
					if (adl != null)
						adl.leave();
					return 11;
				case 146:
					if (adl != null)
						adl.leave();
					return 5;
			}
		}
		if (adl != null)
			adl.leave();
		return ProcessorType;
	}


	/**
	 * TCP has no card type and gets -1; over UDP it is the int at byte 16 of the version reply.
	 */
	public synchronized int getCardType() throws RenvoRaCommunicationError {
		if (renvora_tcp_or_udp() == 0)
			return -1;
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
						extractInt(Result, 0));
			else if (extractInt(Result, 0) != 0)
				throw new RenvoRaCommunicationError("Error "
						+ extractInt(Result, 0), "Fehler "
						+ extractInt(Result, 0), Language, 2000);
			return extractInt(Result, 16);
		}
	}


	/**
	 * Over UDP the driver version is the int at byte 20 of the version reply.
	 */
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
			// Only result 1 returns the error value 3; 2 and any other value fall through to the
			// UDP query.
			case 1: // no IP-address
				if (adl != null)
					adl.leave();
				return 3; // error
		}
		// getVersionInfo throws on a missing answer; the status checks below cover replies that
		// did arrive.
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
					extractInt(Result, 0));
		else if (extractInt(Result, 0) != 0)
			throw new RenvoRaCommunicationError("Error "
					+ extractInt(Result, 0), "Fehler "
					+ extractInt(Result, 0), Language, 2000);
		return extractInt(Result, 20);
	}


	/**
	 * Returns 0 when the processor identification is 118, else 3: over UDP that is byte 8 of the
	 * version reply, over TCP the first reply value.
	 */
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
				return 3; // error
		}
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
					extractInt(Result, 0));
		else if (extractInt(Result, 0) != 0)
			throw new RenvoRaCommunicationError("Error "
					+ extractInt(Result, 0), "Fehler "
					+ extractInt(Result, 0), Language, 2000);
		// Status checks passed, so byte 8 holds the identification.
		int processorID = extractInt(Result, 8);
		if (processorID == 118)
			return 0;
		else
			return 3;
	}


	/**
	 * Sends k_TestVersion with no parameters and reads a 16-byte reply into a private buffer; its
	 * do_convert 1 swaps the four ints before they are copied into values.
	 */
	int renvora_tcp_testversion(int values[]) throws RenvoRaCommunicationError {
		init_ati(k_TestVersion);
		int tcp_result = 0;
		renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
		resp.max = 16;
		resp.used = 0;
		resp.do_convert = 1;
		resp.data = new byte[16];
		// tcp_write_request returns 0 or throws, so failures surface as exceptions from here.
		tcp_result = tcp_write_request(ati, null);
		if (tcp_result == -1)
			return 3; // error
		tcp_result = tcp_read_response(ati, 16, resp);
		if (tcp_result == -1)
			return 3; // error
		for (int i = 0; i < 4; i++)
			values[i] = extractInt(resp.data, i * 4);
		if (values[0] == 118)
			return 0;
		else
			return 3;
	}


	/**
	 * TCP reads into a new array of IndexLast-IndexFirst+1 ints; UDP uses getDataRenvoRaX on
	 * RenvoRa-X firmware and getData otherwise.
	 */
	public synchronized int[] getDataInt(int DataNr, int IndexFirst,
			int IndexLast) throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDataInt (" + Integer.toString(DataNr) + ", "
					+ Integer.toString(IndexFirst) + ", "
					+ Integer.toString(IndexLast) + ")");
		int idata[];
		int count = IndexLast - IndexFirst + 1;
		switch (renvora_tcp_or_udp()) {
			case 0: { // tcp
				// Over TCP a count below 1 makes the reader throw IllegalArgumentException.
				idata = new int[count];
				renvora_tcp_get_data_or_fifo_int32(DataNr, idata, IndexFirst, count, 0);
				if (adl != null) adl.leave();
				return idata;
			}
			case 2: {
				if (is_adwinx(version)) {
					DataToIntArray dtia = (DataToIntArray) getDataRenvoRaX(
							DataNr, IndexFirst, IndexLast, DATATYPE_INT /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtia.getArray();
				} else {
					DataToIntArray dtia = (DataToIntArray) getData(DataNr,
						IndexFirst, IndexLast, DATATYPE_INT /*PC-Type*/);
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
				if (adl != null) adl.leave();
				return idata;
			}
			case 2: {
				if (is_adwinx(version)) {
					DataToInt64Array dtia = (DataToInt64Array) getDataRenvoRaX(
						DataNr, IndexFirst, IndexLast, DATATYPE_INT64 /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtia.getArray();
				} else {
					// Older firmware reads 32-bit ints and widens them, so every result fits in an
					// int.
					DataToIntArray dtia = (DataToIntArray) getData(
						DataNr, IndexFirst, IndexLast, DATATYPE_INT /*PC-Type*/);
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
							DataNr, IndexFirst, IndexLast, DATATYPE_FLOAT /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtfa.getArray();
				} else {
					DataToFloatArray dtfa = (DataToFloatArray) getData(DataNr,
							IndexFirst, IndexLast, DATATYPE_FLOAT /*PC-Type*/);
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
							DataNr, IndexFirst, IndexLast, DATATYPE_DOUBLE /*RenvoRa-Type*/);
					if (adl != null)
						adl.leave();
					return dtda.getArray();
				} else {
					// Non-X firmware reads floats and widens them, so the doubles carry float
					// precision only.
					double ddata[] = new double[count];
					DataToFloatArray dtfa = (DataToFloatArray) getData(DataNr,
							IndexFirst, IndexLast, DATATYPE_FLOAT /*PC-Type*/);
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


	/**
	 * Asks for the element type of a DATA or FIFO. UDP sends k_GetDataType with values 7, DataNr,
	 * 1 and takes the first answer value.
	 */
	public synchronized int getDataType(int DataNr)
			throws RenvoRaCommunicationError {
		if (adl != null)
			adl.enter("getDataType (" + Integer.toString(DataNr) + ")");
		int DataType = 0;
		switch (renvora_tcp_or_udp()) {
			case 0:
				// The TCP branch returns the raw code, without the mapping and range check the UDP
				// branch applies.
				DataType = renvora_tcp_get_data_type(DataNr);
				break;
			case 2:
				int[] Values = new int[4];
				Values[0] = 7;
				Values[1] = DataNr;
				Values[2] = 1;
				Values[3] = 0;
				DataType = standardCall(k_GetDataType, Values, 8, 
					"Unable to determine type of DATA_" + DataNr + ".",
					"type of DATA_" + DataNr,
					"Kann Typ von DATA_" + DataNr + " nicht bestimmen",
					"Typ von DATA_" + DataNr,
					false, null);
				// Code 4 is reported as 3, so callers see one int code for both 4-byte integer
				// codes; anything outside 1..8 raises error 100.
				if (DataType == DATATYPE_LONG)
					DataType = DATATYPE_INT;
				if (!(DataType >= DATATYPE_BYTE && DataType <= DATATYPE_STRING))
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

  
  	/**
	 * Get the length of a global data-array or FIFO.
	 * A length of 0 is reported as an error.
	 * @param DataNr Array- or Fifo-ID
	 * @return the length reported by the device
	 */
	public synchronized int getDataLength(int DataNr) throws RenvoRaCommunicationError
	{
	    // Only the UDP branch turns a length of 0 into error 100; the TCP branch returns whatever
	    // the device sent.
	    int RetVal=0;
	    
        if(adl!=null) adl.enter("getDatalength ("+DataNr+")");
        switch(renvora_tcp_or_udp()) 
        {
            case 0: // TCP
                RetVal = renvora_tcp_get_data_length(DataNr);
                break;

            case 2: // UDP
                
                int[] Values=new int[4];
                Values[0]=k_GetDataLength;
                Values[1]=DataNr;
                // no data for Values[3];
                
                RetVal = standardCall(k_3plus1,Values,8,
                    "Unable to determine length of DATA_"+DataNr+".",
                    "length of DATA_"+DataNr,
                    "Kann  Länge von DATA_"+DataNr+" nicht bestimmen",
                    "Länge von DATA_"+DataNr,false,null); 
   
		        // A DATA that does not exist is expected to report length 0, which is why 0 is
		        // treated as failure here.
		        if (RetVal==0) 
		        {
		            if (adl!=null) {adl.message("Datalength == 0 -> RenvoRaCommunicationError",1); adl.leave();}
		            throw new RenvoRaCommunicationError("Unable to determine length of DATA_"+DataNr+".",
		                "Kann Länge von DATA_"+DataNr+" nicht bestimmen."
		                ,Language,100);
		        }
		        break;
		    default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
        }            
        if (adl!=null) adl.leave();

		return RetVal;		
	}

	/**
	 * Start a process on the device.
	 * @param ProcessNo Process to be started.
	 */
	public synchronized void startProcess(int ProcessNo) throws RenvoRaCommunicationError
	{
    	// UDP: k_3plus1 with k_Start and the process number; RetOffset 4 makes any nonzero status
    	// throw.
    	if (adl!=null) adl.enter("startProcess ("+ProcessNo+")");
			
        switch(renvora_tcp_or_udp()) {
            case 0:
                renvora_tcp_start_process(ProcessNo);
                break;
            case 2: 
                
                int[] Values=new int[4];
                Values[0]=k_Start;
                Values[1]=ProcessNo;
                Values[2]=0; // no data for Values[3];

                standardCall(k_3plus1,Values,4,
                    "Cannot start process "+ProcessNo,
                    "starting process "+ProcessNo,
                    "Kann Prozess "+ProcessNo+" nicht starten",
                    "Starten von Prozess "+ProcessNo,false,null);
                break;
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
        }
        if (adl!=null) adl.leave();
    }

    /**
	 * Loads a Binaries-file to the Device.
	 *
	 * The file must be named <name>.T<x><n>, where <x> identifies the
	 * processor type and <n> the process number. The processor
	 * character is checked against the processor type of the device.
	 * @param FileName Filename with Path of Binaries-file ("process
	 * 	file") to be sent to the RenvoRa.
	 */
	public synchronized void loadProcessFile (final String FileName)  throws IOException, RenvoRaCommunicationError
	{
		// On RenvoRa-X the 'T' of the extension sits one place further from the end of the name.
		int t_pos=3;
		// The extension check counts from the end of the name, so the offset depends on the
		// firmware family read so far.
		if((is_adwinx(version))) t_pos=4; 
		if (adl!=null) adl.enter("loadProcess ("+FileName+")");
			
		// check file extension
		char c = (FileName==null || FileName.length()<4) ? 0 : FileName.charAt(FileName.length()-t_pos);
		
		// A null or short name fails with code 202 before any traffic.
		if (FileName==null || FileName.length()<4
		    || (c!='T' && c!='t'))
		{
		    if (adl!=null) adl.leave();
		    throw new RenvoRaCommunicationError("Filename "+FileName+
					" not in ADBasic executable file format "+
					"(<fffff>.T<x><n> - <fff> = program name, <x> "+
					"= processor, <n> = process no.)",
					"Dateiname "+FileName+" nicht im Format "+
					"für ADBasic Binärdateien "+
					"(<fffff>.T<x><n> - <fffff> = Programmname, <x> "+
					"= Prozessor, <n> = Prozessnummer",
					Language,202);
		}
		else
		{
		    // The processor character follows the 'T'. Only '0'-'9', 'A'-'E' and 'a'-'e' pass.
		    // For "prog.T91" this character is '9', for "prog.TC01" (RenvoRa-X) it is 'C'.
		    int FileProcID = FileName.charAt(FileName.length()-t_pos+1);
		    // Character codes: 48..57 are '0'..'9', 65..69 'A'..'E', and 97..101 'a'..'e'.
		    if (!((FileProcID >=48 && FileProcID <=57)   // 0-9
				  || (FileProcID >=65 && FileProcID <=69)  // A-E
				  || (FileProcID >=97 && FileProcID <=101) // a-e
				     ))
			{
			    if (adl!=null) adl.leave();
			    throw new RenvoRaCommunicationError("Filename "+FileName+
					" not in ADBasic executable file format "+
					"(<fffff>.T<x><n> - <fff> = program name, <x> = processor, <n> = process no.)",
					"Dateiname "+FileName+" nicht im Format "+
					"für ADBasic Binärdateien (<fffff>.T<x><n> - <fffff> = Programmname, <x> = Prozessor, <n> = Prozessnummer",
					Language,202);
			}
			else
			{
			    // get processor type if unknown
			    if(ati.processortype==-1) ati.processortype = getProcessorType();
			    // check file extension and processor type
			    switch(ati.processortype)
			    {
			        // Each known processor accepts only its own character; a processor type
			        // without a case passes without a check.
			        case PROCESSOR_T8: 
			            if(!(FileProcID == '8')) {
			                if (adl!=null) adl.leave();
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            }
			            break;
			        case PROCESSOR_T9: 
			            if(!(FileProcID == '9')) {
			                if (adl!=null) adl.leave();
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            }
			            break;
			        case PROCESSOR_T10: 
			            if(!(FileProcID == 'A' || FileProcID == 'a')) {
			                if (adl!=null) adl.leave();
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            }
			            break;
			        case PROCESSOR_T11: 
			            if(!(FileProcID == 'B' || FileProcID == 'b')) {
			                if (adl!=null) adl.leave();
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            }
			            break;
			        case PROCESSOR_T12:
			            if(!(FileProcID == 'C' || FileProcID == 'c')) {
			                if (adl!=null) adl.leave();
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            }
			            break;
			        default: break;
			    }// switch(ati.processortype)
			}// else
		} // else
						
						
		// The transport is asked for only now, after the name checks.
		switch(renvora_tcp_or_udp()) 
        {
            case 0:
                renvora_tcp_load_process(FileName);
                break;
            case 2:
			    // read file into byte array
                byte [] Binary;
			    try (FileInputStream fis = new FileInputStream(FileName)) {
                    // The whole file is read into one array sized by available().
                    Binary = new byte[fis.available()];
                    fis.read(Binary);
                }
                // An empty file ends the call without loading anything.
                if (Binary.length==0) break;

                // Calls the public synchronized loadProcessArray, which asks renvora_tcp_or_udp
                // again and pairs its own listener enter and leave; the reentrant lock allows the
                // nested call.
                loadProcessArray(Binary, FileName);
                break;
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}        
		if (adl!=null) adl.leave();
	}

	
	/**
	 * Loads a Process-Code contained in a byte-array to the RenvoRa device.
	 * @param process byte-array containing the process to be sent to the RenvoRa
	 * @param fileName name of the binary file that has been read into the array, used in messages.
	 */
	public synchronized void loadProcessArray(byte[] process, final String fileName)
	    throws RenvoRaCommunicationError, IOException
	{
        // TCP sends the array in one request; UDP announces it with k_LadeBin, streams it with
        // DataFieldTransfer and waits for a confirmation packet.
        if (adl!=null) adl.enter("loadProcessArray (byte[], \""+fileName+"\")");

        switch(renvora_tcp_or_udp()) 
        {
            case 0: // TCP
                renvora_tcp_load_process(process);
                break;
            case 2: // UDP

                // buffer for the confirmation packet
                byte[] ConfirmationData = new byte[32];
                DatagramPacket ConfPacket = new DatagramPacket(ConfirmationData, ConfirmationData.length);

                // program request data
                int[] requestIndex = new int[1];
			    // Values[1] carries DataBlockSize in its high half and Values[3] the image size in
			    // bytes.
			    int[] Values=new int[4];
			    Values[0]=0;
			    Values[1]=(DataBlockSize<<16);
                Values[2]=9;
                Values[3]=process.length;
                
		        // Start request, payload and confirmation run under one lock hold.
		        synchronized(ds) 
		        {
			        // send start and set up receiver.
                    standardCall(k_LadeBin,Values,4, // setup
				        "Cannot start loading process "+fileName,
                        "loading process "+fileName,
				        "Kann nicht damit beginnen, Prozess "+fileName+" zu laden",
				        "Laden von Prozess "+fileName, false,requestIndex);

			        // start datafield transfer object to transmit the data in plain UDP
			        DataFieldTransfer dft = new DataFieldTransfer(Connection,ds,this);
                    // The payload packets quote requestIndex, the index of the accepted start
                    // request.
                    dft.send(process.length,process,"Process "+fileName,requestIndex[0]);

			        // wait for the confirmation packet
			        int TimeoutsOccured=0;
			        // Waits for one confirmation packet using the timeout last set on ds;
			        // AllowedErrors+1 timeouts in a row fail with 2001, so with AllowedErrors 2
			        // the third.
			        do
			        {
			            try 
			            {
                            ds.receive(ConfPacket);
                            TimeoutsOccured=0;
                        } 
                        catch(SocketTimeoutException ste) 
                        {
                            if (adl!=null) adl.message("Timeout when receiving confirmation...",50);
                            TimeoutsOccured++;
                            if (TimeoutsOccured>AllowedErrors) 
                            {
                                if (adl!=null) {adl.message("Too many timeouts -> RenvoRaCommunicationError...",1); adl.leave();}
                                throw new RenvoRaCommunicationError("Process could not be loaded, "+ste.getMessage(),
                                    "Prozess konnte nicht geladen werden, "+ste.getMessage(),Language,2001);
                            }
                        }	        		        
			        } while(TimeoutsOccured>0);
		        }

		        // -35 (wrong processor) maps to 205, -100 (memory) to 150, and any other nonzero
		        // code is passed on.
		        if(extractInt(ConfirmationData,0)!=0)
                {
                    if (adl!=null) {adl.message("Errorcode "+extractInt(ConfirmationData,0)+" -> RenvoRaCommunicationError",1); adl.leave();}
			        // load error because of processorversion error (file for other processor type)?
			        if((extractInt(ConfirmationData,0)==-35))
				        throw new RenvoRaCommunicationError("The binary file has been built for different processor","Die Binaerdatei wurde fuer einen anderen Prozessor erzeugt",Language,205);
			        if((extractInt(ConfirmationData,0)==-100))
				        throw new RenvoRaCommunicationError("Not enough memory or memory damaged","Nicht genug Speicher frei oder Speicher beschädigt",Language,150);
			        throw new RenvoRaCommunicationError("Error "+extractInt(ConfirmationData,0)+" occured after loading "+fileName+".","Fehler "+extractInt(ConfirmationData,0)+" nach dem Laden von "+fileName+" aufgetreten",Language,extractInt(ConfirmationData,0));
		        }
                break;
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		// leaving method
		if (adl!=null) adl.leave();
	}


    /**
     * Versions 400 to 499 count as RenvoRa-X, so 450 does and 500 does not.
     */
    public boolean is_adwinx(int version) {
        return (version >= 400 && version < 500);
    }

    
	/**
	 * Sends byte-values to a Global data-array on the RenvoRa. The
	 * destination array must be of a byte type.
	 *
	 * If DataContents are longer than Count only the first Count data
	 * are taken. If the array is too short, an IllegalArgumentException
	 * is thrown.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataByteRenvoRaX
		(final int DataNr, final byte []DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		// Works over UDP only, with no transport check; the destination must have type byte (1) or
		// string (8).
		if (adl!=null) adl.enter("setDataByte ("+DataNr+", <int[]>, "+IndexFirst+", "+Count+")");

		// Count must lie in 1..DataContents.length; only the first Count bytes are sent.
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The passed array is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		// check array type, at the moment array type must me the same as the dest one
        int DestType = getDataType(DataNr);
                
        // error checking if operation is valid (data and fifo must have a compatible type)
        if (!(DestType == 8 || DestType == 1))
		{
		    if (adl!=null) adl.leave();
		    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
		}
		else setData(DataContents,DataNr,IndexFirst,IndexFirst+Count-1,1);

		if (adl!=null) adl.leave();		
	}

	/**
	 * Sends 32-bit integer-values to a Global data-array on the RenvoRa.
	 *
	 * If DataContents are longer than Count only the first Count data
	 * are taken. If the array is too short, an IllegalArgumentException
	 * is thrown.
	 *
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataInt(final int DataNr, final int []DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataInt ("+DataNr+", <int[]>, "+IndexFirst+", "+Count+")");

		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The passed array is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) 
		{
	        case 0: // TCP
			    renvora_tcp_set_data_or_fifo_int32(DataNr, DataContents, IndexFirst, Count, 0); break;
		    case 2: // UDP

			    // check array type, at the moment array type must me the same as the dest one
                int DestType = getDataType(DataNr);

                // type 4 is handled like type 3
                if(DestType==4) DestType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (!(DestType >= 3 && DestType <= 6))
				{
				    if (adl!=null) adl.leave();
				    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
				}
				else 
				{	
					// Each value becomes 4 little-endian bytes. A float destination gets the int
					// converted to float and sent as its bit pattern, so 3 travels as 0x40400000.
					byte []DataBytes = new byte[Count*4];

					switch(DestType) 
					{
						// DataInt
						case 3:
						case 6:
							// A double (6) destination also receives 4-byte ints here.
							for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,DataContents[n]);
							break;
						// DataFloat
                        case 5:
					        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits(DataContents[n]));
					        break;
					    default: break;
					// switch(DestType)
					}
					// RenvoRa-X sends transfer type 0, or 3 for destination type 6. Other devices
					// always use 3.
					if (is_adwinx(version))
					{
					    // On RenvoRa-X, type 0 also means 4 bytes per element in setData. Other
					    // firmware passes 3, which setData announces as 2.
					    int type = 0;
					    if (DestType == 6) type = 3;
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
					}
					else
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,3);
				}
			    break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}

    /**
	 * Sends 64-bit integer-values to a Global data-array.
	 *
	 * If DataContents is longer than Count, then only the first Count
	 * values will be taken. If the array is too short, an
	 * IllegalArgumentException is thrown.
	 *
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataLong(final int DataNr, final long[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataLong ("+DataNr+", <int[]>, "+IndexFirst+", "+Count+")");
			
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The passed array is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) {
		    case 0: // TCP
			{
				// convert to a temporary int array
				int[] tmp = new int[Count];
		        // TCP narrows each long to its low 32 bits before sending: 0x100000005 becomes 5.
		        convert_data_from_long_to_int(DataContents,tmp,Count);
			    renvora_tcp_set_data_or_fifo_int32(DataNr, tmp, IndexFirst, Count, 0);	
			} break;
		    case 2: // UDP

			    // check array type, at the moment array type must me the same as the dest one
                int DestType = getDataType(DataNr);

                // type 4 is handled like type 3
                if(DestType==4) DestType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (!(DestType >= 3 && DestType <= 7))
				{
				    if (adl!=null) adl.leave();
				    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
				}
				else 
				{	
					byte []DataBytes;	
					
					// Type 6 and 7 destinations get an 8-byte-per-element buffer.
					if (DestType==6 || DestType==7) DataBytes = new byte[Count*8];
					else DataBytes = new byte[Count*4];

					switch(DestType) 
            		{
            			// DataInt && DataLong
            			case 3:
            			case 6:
            				// The int cast keeps the low 32 bits of each long.
            				for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,(int)DataContents[n]);
            				break;
            			// DataFloat
                        case 5:
    					        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits(DataContents[n]));
    					        break;
                        case 7:
						        // setLong writes each value low byte first, 8 bytes per element.
						        for(int n=0;n<Count;n++) setLong(DataBytes,n*8,DataContents[n]);
						        break;
            			default: break;
            		}			
					// RenvoRa-X sends transfer type 0, 3 for destination type 6 and 7 for the
					// 64-bit type 7. Other devices always use 3.
					if (is_adwinx(version))
					{
		        		int type = 0;
                        if (DestType==6) type = 3;
                        if (DestType==7) type = 7;
            			setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
					}
					else
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,3);
				}
				break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}

	/**
	 * Sends single precision float-data to a Global data-array.
	 *
	 * If DataContents is longer than Count, then only the first Count
	 * values will be taken. If the array is too short, an
	 * IllegalArgumentException is thrown.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataFloat(final int DataNr, final float[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataFloat ("+DataNr+", <float []>, "+IndexFirst+", "+Count+")");
		
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The array passed is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) {
		    case 0: // TCP
			    renvora_tcp_set_data_or_fifo_float(DataNr, DataContents, IndexFirst, Count, 0);
			    break;
		    case 2: // UDP
			    // check array type, at the moment array type must me the same as the dest one
                int DestType = getDataType(DataNr);

                // type 4 is handled like type 3
                if(DestType==4) DestType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (!(DestType >= 3 && DestType <= 6))
				{
				    if (adl!=null) adl.leave();
				    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
				}
				else 
				{	
					byte []DataBytes = new byte[Count*4];	

                    if(DestType==5 || DestType==6)
                    {
                        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits(DataContents[n]));
                    }
                    else
                    {
                        // An int destination gets each float truncated toward zero: 2.9 becomes 2,
                        // -2.9 becomes -2.
                        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,(int)DataContents[n]);
                    }
					// RenvoRa-X sends transfer type 0, or 5 for destination type 6. Other devices
					// always use 5.
					if (is_adwinx(version))
					{
					    int type = 0;
					    if (DestType == 6) type = 5;
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
					}
					else
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,5);
				}
			    break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}

	/**
	 * Sends double-precision float-values to a Global data-array.
	 *
	 * If DataContents is longer than Count, then only the first Count
	 * values will be taken. If the array is too short, an
	 * IllegalArgumentException is thrown.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataDouble(final int DataNr, final double[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataDouble ("+DataNr+", <double []>, "+IndexFirst+", "+Count+")");
		
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The array passed is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) {
		    case 0: // TCP
			    renvora_tcp_set_data_or_fifo_double(DataNr, DataContents, IndexFirst, Count, 0);
			    break;
		    case 2: // UDP
		        // Only RenvoRa-X takes doubles directly. Other devices get the values narrowed to
		        // float and sent through setDataFloat, which repeats the Count check and the type
		        // lookup and does its own enter/leave on the listener. The nested call is allowed
		        // because synchronized locks are reentrant.
		        if (is_adwinx(version))
                    setDataDoubleRenvoRaX(DataNr, DataContents, IndexFirst, Count);
		        else
                {   // create a buffer for single-precision floats and convert to then call setDataFloat
                    float[] fdata = new float[Count];
                    convert_data_from_double_to_float(DataContents,fdata,Count);
                    setDataFloat(DataNr,fdata,IndexFirst,Count);
		        }
			    break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}

	/**
	 * Sends double-precision float-values to a Global data-array,
	 * converted to the type of the destination array.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataDoubleRenvoRaX(final int DataNr, final double[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		// No transport switch: always UDP. The destination type decides the wire format: 4-byte
		// ints, 4-byte floats or 8-byte little-endian doubles.
		if (adl!=null) adl.enter("setDataFloat ("+DataNr+", <float []>, "+IndexFirst+", "+Count+")");

		// check array type, at the moment array type must me the same as the dest one
        int DestType = getDataType(DataNr);

        // type 4 is handled like type 3
        if(DestType==4) DestType = 3;

		byte []DataBytes;
		
		switch(DestType)
		{
		    case 3:
				DataBytes = new byte[Count*4];
				// The cast truncates toward zero, clamps values outside the int range to its
				// limits and turns NaN into 0.
				for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,(int)DataContents[n]);
				break;
		    case 5:
				DataBytes = new byte[Count*4];
				for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits((float)DataContents[n]));
				break;
			case 6:
				DataBytes = new byte[Count*8];
				// Each double is written as 8 little-endian bytes; setData is told type 6, which
				// BytesPerValue sizes at 8 bytes.
				convert_data_from_double_to_stream(DataContents,DataBytes,Count);
				break;
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
		}

		// RenvoRa-X sends transfer type 0, or 6 for a double destination. The other branch always
		// passes 5.
		if (is_adwinx(version)) 
		{
		    int type = 0;
            if (DestType==6) type = 6;
            setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
		}
        else
            setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,5);
        if (adl!=null) adl.leave();		
	}

	/**
	 * Get integer data from a FIFO.
	 * @param FifoNr Number of the FIFO to be read.
	 * @param Count Number of values to be read from FIFO.
	 * @return An array of the read values.
	 */
	public synchronized int[] getFifoInt (final int FifoNr, final int Count)
		throws RenvoRaCommunicationError
	{
		int idata[];

		if (adl!=null) adl.enter("getFifoInt ("+FifoNr+", "+Count+")");
		
        switch(renvora_tcp_or_udp()) 
        {
            case 0:
                // FIFOs are read from index 1; the last argument 1 selects k_GetFifo instead of
                // k_GetData.
                idata = new int[Count];
                renvora_tcp_get_data_or_fifo_int32(FifoNr,idata,1,Count,1);
                break;

            case 2: 
                // check array type, at the moment array type must me the same as the dest one
                int SourceType = getDataType(FifoNr);

                // type 4 is handled like type 3
                if(SourceType==4) SourceType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (SourceType >= 3 && SourceType <= 6)
                {
                    // array fits, so do the transfer
                    DataToIntArray dtia = new DataToIntArray(Count,SourceType);
                    // RenvoRa-X reads with type 0, or 6 for source type 6. Other devices pass the
                    // source type itself.
                    if (is_adwinx(version))
                    {
                        int type = 0;
                        if (SourceType == 6) type = 6;
                        readFifo(FifoNr,Count,dtia,type);
					}
                    else
                        readFifo(FifoNr,Count,dtia,SourceType); 
                    if (adl!=null) adl.leave();
                    return dtia.getArray(); // Daten sind aufbereitet        
                }
                else
                {
                    if (adl!=null) adl.leave();
                    throw new RenvoRaCommunicationError("Fifo ist too small","Fifo zu klein",Language,102);
                }
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
        }// switch   
            
		// Only the TCP branch reaches this point; the UDP branch returns or throws inside the
		// switch.
		if (adl!=null) adl.leave();		
		return idata;		
	}


  public synchronized float[] getFifoFloat(
      int FifoNr, int Count
      ) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getFifoInt ("+FifoNr+", "+Count+")");

    int SourceType;
    switch (renvora_tcp_or_udp()) {

      // Listed first, but still taken only for results other than 0 and 2.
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
        if ((SourceType<3) || (SourceType>6)) {
          if (adl!=null)
            adl.leave();
          throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);
        }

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


  public synchronized double[] getFifoDoubleRenvoRaX(int FifoNr, int Count) 
    throws RenvoRaCommunicationError
  {

    // Public and without a transport check, so it always reads over UDP. The source type goes to
    // readFifo unchanged: 6 takes its 8-byte branch, while 3 and 5 take the 4-byte branch, which
    // sends type 0 on RenvoRa-X.
    if (adl!=null)
      adl.enter("getFifoFloat ("+FifoNr+", "+Count+")");

    int SourceType = getDataType(FifoNr);
    if (SourceType == 4) // special-hack: Short-Int wird wie Int handeln
      SourceType = 3;

    if ((SourceType<3) || (SourceType>6)) {
      if (adl!=null)
        adl.leave();
      throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);
    }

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
          // Non-X firmware reads floats and widens them.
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

    // Any result other than 0 takes the UDP path.
    if (renvora_tcp_or_udp()==0) {

      renvora_tcp_set_data_or_fifo_int32(FifoNr,Data,1,Count,1);
      if (adl!=null)
        adl.leave();

    } else // UDP
    {
      int n,DestType = getDataType(FifoNr);

      if (DestType == 4) // special-hack: Short-Int wird wie Int handeln
        DestType = 3;

      if ((DestType<3) || (DestType>6)) {
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);
      }

      byte[] FifoData = new byte[Count*4];
      switch (DestType) {

        case 3:
        case 6:
          for (n=0; n<Count; n++)
            setInteger(FifoData, n*4, Data[n]);
          break;

        case 5:
          for (n=0; n<Count; n++)
            setInteger(FifoData, n*4, Float.floatToIntBits(Data[n]));
          break;

        default:
          break;
      }

      // Splits the data into blocks of 350*(DataBlockSize+1) words; writeFifo splits each block
      // into 350-word packets. Example with DataBlockSize 3: Count 3000 gives 3 blocks of 1400,
      // 1400 and 200.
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

        // On RenvoRaX systems the transfer type is 0, or 3 for a type-6 FIFO. Other systems always
        // use 2.
        if (is_adwinx(this.version))
        {
          int type = 0;
          if (DestType==6)
            type = 3;
          // Byte offset of the block in FifoData: 4 bytes for each word already sent.
          writeFifo(FifoNr,type,WordsToSend,WordsToSend,FifoData,WordsSent*4);
        } else
        {
          // Non-X firmware always announces type 2.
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

      if ((DestType<3) || (DestType>6)) {
        if (adl!=null)
          adl.leave();
        throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);
      }

      byte[] FifoData = new byte[Count*4];
      switch (DestType) {

        case 3:
          // An int FIFO gets each float truncated toward zero.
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
    // Type 0, which RenvoRa-X uses as a wire type, and codes 3, 4 and 5 fall to the default of 4
    // bytes.
    int BytesPerValue;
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


  private void setFifoDoubleRenvoRaX(int FifoNr, int Count, double[] Data) throws RenvoRaCommunicationError {

    // Private and unsynchronized; reached from setFifoDouble, which holds the instance lock.
    if (adl!=null)
      adl.enter("setFifoFloat ("+FifoNr+", "+Count+", <float[]>)");

    int DestType = getDataType(FifoNr);

    if ((DestType<3) || (DestType>6)) {
      if (adl!=null)
        adl.leave();
      throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 101);
    }

    int type = DestType;
    int bytes_per_value = BytesPerValue(DestType);

    // 8-byte values take two words each, so a block holds half as many of them.
    float SizeFactor = 1;
    if (bytes_per_value == 8)
      SizeFactor = 2;
    // Example with DataBlockSize 4: 1400 words per block, that is 700 doubles or 1400 floats.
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

    // Blocks are counted in words: 1000 doubles are 2000 words, giving (1999/1400)+1 = 2 blocks.
    int NumBlocks = (int) (((Count*SizeFactor)-1)/(DataBlockSize*350)+1);
    int WordsSent = 0;
    int WordsToSend;
    int cnt;
    for (n=0; n<NumBlocks; n++) {
      if (n!=NumBlocks-1) {
        WordsToSend = 350*DataBlockSize;
        cnt = values_per_block;

      } else {
        // The last block carries the remaining words, 2000-1400 = 600, and cnt = 1000 % 700 = 300
        // values.
        WordsToSend = (int) (Count*SizeFactor)-n*350*DataBlockSize;
        cnt = Count %values_per_block;
        if (cnt==0)
          cnt = values_per_block;
      }
      if (WordsToSend==0) {
        WordsToSend = 350*DataBlockSize;
        cnt = values_per_block;
      }
      // Here a block is 350*DataBlockSize words, while setFifoInt uses 350*(DataBlockSize+1).
      writeFifo(FifoNr,type,cnt,WordsToSend,FifoData,WordsSent*4);
      WordsSent += WordsToSend;
    }

    if (adl!=null)
      adl.leave();

  }


  /**
   * UDP reads two idle counters and derives a percentage; TCP returns renvora_tcp_workload's
   * clamped float cut to an int.
   */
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
        Values[0] = 20;
        Values[1] = 0;
        Values[2] = 0;
        // RetOffset 16 with ReturnValues: a nonzero status throws, Values receives the four answer
        // ints, and RetCode is the third of them.
        RetCode = standardCall(k_Auslastung, Values, 16,"Unable to read workload.", "workload", "Kann Auslaustung nicht lesen", "Auslastung", true, null);

        // Costs a second UDP exchange to learn the processor type.
        int processor = getProcessorType();
        if (adl!=null)
          adl.leave();
        // When the third answer value is nonzero, the first value is returned as it is instead of
        // being computed.
        if (RetCode==0) {

          // Example: Values 50 and 1000 give ratio 0.05; processor 11 yields 900*(0.1111-0.05) =
          // 55, other processors 400*(0.25-0.05) = 80.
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


      // Every result other than 0 runs this branch, including 1.
      default:
        if ((Type<0) || (Type>6))
        {
          if (adl!=null)
            adl.leave();
          throw new IllegalArgumentException((Language==1)?"Type may only be 0 - 6":"Type darf nur 0 - 6 sein");
        }

        int processor = getProcessorType();
        int[] Values;
        // Type 0 queries with k_lMemory, types 1..6 with k_MemoryAll and the type in Values[1].
        if (Type==0) {
          Values = new int[4];
          Values[0] = k_lMemory;
          Values[1] = 0;
          Values[2] = 0;
          Values[3] = 0;
          RetVal = standardCall(k_3plus1, Values, 8, "Unable to determine amount of free memory", "amount of free memory", "Kann die Größe des freien Speichers nicht bestimmen", "Größe des freien Speichers", false, null);
            } else {
          Values = new int[4];
          Values[0] = k_MemoryAll;
          Values[1] = Type;
          Values[2] = 0;
          Values[3] = 0;
          RetVal = standardCall(k_3plus1, Values, 8, "Unable to determine amount of free memory", "amount of free memory", "Größe des freien Speichers konnte nicht bestimmt werden", "Größe des freien Speichers", false, null);
        }
        if (adl!=null)
          adl.leave();

        // Example: a reply of 1000 becomes 4000 bytes; for Type 1 on processor 9 or 10 it becomes
        // 6000.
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
        Values[0] = k_Stop;
        Values[1] = ProcessNo;
        Values[2] = 0;
        Values[3] = 0;
        standardCall(k_3plus1, Values, 4, "Unable to stop process "+ProcessNo+".", "stop process "+ProcessNo, "Prozess "+ProcessNo+" konnte nicht angehalten werden", "Process "+ProcessNo+" stoppen", false,null);
        break;

    }
    if (adl!=null)
      adl.leave();

  }


  public synchronized int getProcessState(int ProcessNo) throws RenvoRaCommunicationError
  {
    if (adl!=null)
      adl.enter("getProcessState ("+ProcessNo+")");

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
        Values[0] = k_GetPar;
        // Process status lives at 900+ProcessNo in the parameter space. The TCP branch reaches the
        // same number, since renvora_tcp_process_status asks for -100+n and renvora_tcp_get_par
        // adds 1000.
        Values[1] = ProcessNo+900;
        Values[2] = 0;
        Values[3] = 0;
        RetVal = standardCall(k_3plus1, Values, 8, "Unable to determine state of process "+ProcessNo, "state of process "+ProcessNo, "Status von Prozess "+ProcessNo+" konnte nicht bestimmt werden", "Status von Prozess "+ProcessNo, false, null);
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
        Values[0] = k_ClearProcess;
        Values[1] = ProcessNo;
        Values[2] = 0;
        Values[3] = 0;
        // RetOffset 8 makes a nonzero status throw; the returned value is not used.
        standardCall(k_3plus1, Values, 8, "Unable to clear process "+ProcessNo, "clear process "+ProcessNo, "Prozess "+ProcessNo+" konnte nicht gelöscht werden ", "Löschen von Prozess "+ProcessNo, false, null);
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
        // Source type 3 reads one 32-bit word per parameter.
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

    DataToIntArray dtia = new DataToIntArray(80, 3);
    // No transport check: always read over UDP.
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
          return dtda.getArray();

        }

        // Location of Fpar_1 in the hardware is beginning with element 101
        
        DataToFloatArray dtfa = new DataToFloatArray(Count,5);
        getParBlock(IndexFirst+100,Count,dtfa);
        if (adl!=null)
          adl.leave();
        float[] fpars = dtfa.getArray();
        dpars = new double[Count];
        int i;
        // Each float is widened, so the values keep float precision.
        for (i=0; i<Count; i++)
        {
          dpars[i] = fpars[i];
        }
        return dpars;

    }

  }


    public synchronized float[] getParFloatAll() throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getParFloatAll ()");
        DataToFloatArray dtfa;
        dtfa = new DataToFloatArray(80, 5); // 80 words from 101
        // No transport check: always UDP. FPAR 1..80 are parameters 101..180.
        getParBlock(101, 80, dtfa);
        if (adl != null) adl.leave();
        return dtfa.getArray();
    }


    /**
     * Retrieves the amount of elements that can be written to the fifo without fifo-overflow.
     * "free to write"
     * @param FifoNo The number of the fifo
     * @return The amount of empty elements in the fifo
     */
    public synchronized int getFifoFree(int FifoNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFifoFree (" + FifoNo + ")");
        if (FifoNo < 1 || FifoNo > 200) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1 ? "FifoNo" + " (" + FifoNo + ") is out of range" : "FifoNo" + " (" + FifoNo + ") außerhalb des gültigen Bereichs"));
        }
        if (renvora_tcp_or_udp() == 0) {
            int ret = renvora_tcp_fifo_empty(FifoNo);
            if (adl != null) adl.leave();
            return ret;
        }

        int[] Values = new int[4];
        Values[0] = k_GetFifoEmpty;
        Values[1] = FifoNo;
        Values[3] = 0;
        Values[2] = 0;
        // The free count is the first answer value at byte 8; a nonzero status throws.
        int RetVal = standardCall(k_3plus1, Values, 8, "Unable to determine number of free elements in fifo " + FifoNo, "number of free elements in fifo " + FifoNo, "Anzahl der freien Elemente in Fifo " + FifoNo + " konnte nicht bestimmt werden", "Anzahl der freien Elemente in " + FifoNo, false, null);
        if (adl != null) adl.leave();
        return RetVal;
    }


    /**
     * Retrieves the amount of used elements in a fifo.
     * @param FifoNo The number of the fifo to be queried
     * @return The amount of used elements in the fifo
     */
    public synchronized int getFifoUsed(int FifoNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getFifoUsed (" + FifoNo + ")");
        if (FifoNo < 1 || FifoNo > 200) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1 ? "FifoNo" + " (" + FifoNo + ") is out of range" : "FifoNo" + " (" + FifoNo + ") außerhalb des gültigen Bereichs"));
        }
        if (renvora_tcp_or_udp() == 0) {
            int ret = renvora_tcp_fifo_full(FifoNo);
            if (adl != null) adl.leave();
            return ret;
        }

        int[] Values = new int[4];
        Values[0] = k_GetFifoCount;
        Values[1] = FifoNo;
        Values[3] = 0;
        Values[2] = 0;
        int RetVal = standardCall(k_3plus1, Values, 8, "Unable to determine number of used elements in fifo " + FifoNo, "number of used elements in fifo " + FifoNo, "Anzahl der benutzen Elemente in Fifo " + FifoNo + "konnte nicht bestimmt werden", "Anzahl der benutzten Elemente in Fifo " + FifoNo, false, null);
        if (adl != null) adl.leave();
        return RetVal;
    }


    /**
     * Clears a fifo.
     * @param FifoNo The number of the fifo to be cleared
     */
    public synchronized void clearFifo(int FifoNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("clearFifo (" + FifoNo + ")");
        if (FifoNo < 1 || FifoNo > 200) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1 ? "FifoNo" + " (" + FifoNo + ") is out of range" : "FifoNo" + " (" + FifoNo + ") ist außerhalb des gültigen Bereichs"));
        }
        if (renvora_tcp_or_udp() == 0) {
            renvora_tcp_fifo_clear(FifoNo);
            if (adl != null) adl.leave();
            return;
        }

        int[] Values = new int[4];
        Values[0] = k_ClearFifo;
        Values[1] = FifoNo;
        Values[3] = 0;
        Values[2] = 0;
        // RetOffset 4: any nonzero status throws, and nothing is read back.
        standardCall(k_3plus1, Values, 4, "Unable to clear fifo " + FifoNo, "clear fifo " + FifoNo, "Fifo " + FifoNo + " konnte nicht gelöscht werden.", "Löschen von Fifo " + FifoNo, false, null);
        if (adl != null) adl.leave();
    }


    /**
     * Returns the length of the string.
     * @param DataNo The number of the "String-container" in the RenvoRa-Array
     * @return The length of the string in the RenvoRa-Array
     */
    public synchronized int getStringLength(int DataNo) throws RenvoRaCommunicationError {
        // The range check runs before enter, so an invalid number throws without any listener
        // call.
        if (DataNo < 1 || DataNo > 200) throw new IllegalArgumentException((Language == 1 ? "DataNo is out of range" : "DataNo nicht innerhalb des gültigen Bereichs"));
        if (adl != null) adl.enter("getStringLength (" + DataNo + ")");
        switch (renvora_tcp_or_udp()) {
            case 0: {
                int ret = renvora_tcp_string_length(DataNo);
                if (adl != null) adl.leave();
                return ret;
            }
            case 2:
                if (is_adwinx(version))
                {
                    int[] Values = new int[4];
                    Values[0] = k_GetDataStringSize;
                    Values[1] = DataNo;
                    Values[3] = 0;
                    Values[2] = 0;
                    int ret = standardCall(k_3plus1, Values, 8, "Unable to get stringlength from data " + DataNo + ".", "getStringLength " + DataNo, "StringLength von Data " + DataNo + " kann nicht abgerufen werden", "Data_" + DataNo, false, null);
                    if (adl != null) adl.leave();
                    return ret;
                }
                // Non-X layout: element 1 of the int array holds the length, so one element is
                // read.
                int[] Length = getDataInt(DataNo, 1, 1);
                if (adl != null) adl.leave();
                return Length[0];

            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }


    /**
     * Returns the data contained in the string-container in the RenvoRa-Array.
     * @param DataNo The number of the corresponding String-container
     * @return The contents of the RenvoRa-array as string
     */
    public synchronized String getString(int DataNo) throws RenvoRaCommunicationError {
        if (DataNo < 1 || DataNo > 200) throw new IllegalArgumentException((Language == 1 ? "DataNo is out of range" : "DataNo nicht innerhalb des gültigen Bereichs"));
        if (adl != null) adl.enter("getString (" + DataNo + ")");
        switch (renvora_tcp_or_udp()) {
            case 0: {
                int strlen = renvora_tcp_string_length(DataNo);
                String str = renvora_tcp_get_data_string(DataNo, strlen);
                if (adl != null) adl.leave();
                return str;
            }
            case 2:
                int DataType = getDataType(DataNo);
                if (is_adwinx(version)) {
                    // RenvoRaX strings must be type 8 and are read as bytes from offset 0. The int
                    // layout below needs type 3.
                    if (DataType != 8) {
                        if (adl != null) adl.leave();
                        throw new IllegalArgumentException(Language == 1 ? "DATA_" + DataNo + " is not of type string" : "DATA_" + DataNo + " ist nicht vom Typ string");
                    }
                    // A nested public call; the reentrant lock and its own listener pairing make
                    // that work.
                    int len = getStringLength(DataNo);
                    // Indices 0..len are len+1 elements: the characters plus the terminating zero.
                    DataToByteArray dtba = (DataToByteArray) getDataRenvoRaX(DataNo, 0, len, DataType);
                    if (adl != null) adl.leave();
                    return dtba.getString();
                }
                if (DataType != 3) {
                    if (adl != null) adl.leave();
                    throw new IllegalArgumentException(Language == 1 ? "DATA_" + DataNo + " is not of type int" : "DATA_" + DataNo + " ist nicht vom Typ int");
                }
                // Reads the length element and len characters, indices 1..len+1; the converter
                // builds the text.
                DataToIntArray dtia = (DataToIntArray) getData(DataNo, 1, getStringLength(DataNo) + 1, DataType);
                if (adl != null) adl.leave();
                return dtia.getString();

            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
    }


    /**
     * Writes a text-string to the RenvoRa-Array.
     * @param DataNo The number of the corresponding String-container
     * @param Str The string to be written to the RenvoRa-Array
     */
    public synchronized void setString(int DataNo, String Str) throws RenvoRaCommunicationError {
        if (DataNo < 1 || DataNo > 200) throw new IllegalArgumentException((Language == 1 ? "DataNo is out of range" : "DataNo nicht innerhalb des gültigen Bereichs"));
        if (adl != null) adl.enter("setString (" + DataNo + ", \"" + Str + "\")");
        byte[] stringdata;
        int strlen;
        switch (renvora_tcp_or_udp()) {
            case 0: {
                // TCP passes max_count len+2, never below the string length, so the text is not
                // cut.
                renvora_tcp_set_data_string(DataNo, Str, Str.length() + 2);
                if (adl != null) adl.leave();
                return;
            }
            case 2:
                if (is_adwinx(version)) {
                    // getBytes uses the platform's default charset, so the byte count can exceed
                    // the number of chars.
                    stringdata = Str.getBytes();
                    strlen = stringdata.length + 1;
                    byte[] data = new byte[strlen];
                    System.arraycopy(stringdata, 0, data, 0, strlen - 1);
                    data[strlen - 1] = 0;
                    setDataByteRenvoRaX(DataNo, data, 0, strlen);
                    break;
                }
                // Layout {length, chars..., 0} from index 1. Example: "ab" becomes {2, 97, 98, 0}
                // at indices 1..4.
                int[] StringData = new int[Str.length() + 2];
                StringData[0] = Str.length();
                for (int n = 0; n < Str.length(); n++)
                    StringData[n + 1] = Str.charAt(n);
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
     * Enquires the delay of the corresponding process
     * @param ProcessNo The number of the respective process whose delay will be queried
     * @return The GlobalDelay-value of the corresponding process
     */
    public synchronized int getGlobalDelay(int ProcessNo) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getGlobalDelay (" + ProcessNo + ")");
        if (ProcessNo < 1 || ProcessNo > 10) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1 ? "ProcessNo is out of range" : "ProcessNo nicht innerhalb des gültigen Bereichs"));
        }
        switch (renvora_tcp_or_udp()) {
            case 2:
                int[] Values = new int[4];
                Values[0] = k_GetPar;
                // Process delays sit at 910+ProcessNo; the TCP branch reaches the same number
                // through renvora_tcp_get_processdelay (-90+n, plus 1000).
                Values[1] = 910 + ProcessNo;
                Values[3] = 0;
                Values[2] = 0;
                int RetVal = standardCall(k_3plus1, Values, 8, "Unable to load the GlobalDelay of Process " + ProcessNo + ".", "GlobalDelay of Process " + ProcessNo, "Das GlobalDelay von Prozess " + ProcessNo + " konnte nicht geladen werden.", "GlobalDelay von Prozess " + ProcessNo, false, null);
                if (adl != null) adl.leave();
                return RetVal;
            case 0:
                RetVal = renvora_tcp_get_processdelay(ProcessNo);
                if (adl != null) adl.leave();
                return RetVal;
        }
        // Reached only for transport results other than 0 and 2.
        if (adl != null) adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    }


    /**
     * Sets the process delay of the corresponding process to a new value.
     * @param ProcessNo The number of the process to be altered
     * @param NewGlobalDelay The new process delay
     */
    public synchronized void setGlobalDelay(int ProcessNo, int NewGlobalDelay) throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("setGlobalDelay (" + ProcessNo + ", " + NewGlobalDelay + ")");
        if (ProcessNo < 1 || ProcessNo > 10) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException((Language == 1 ? "ProcessNo is out of range" : "ProcessNo nicht innerhalb des gültigen Bereichs"));
        }
        switch (renvora_tcp_or_udp()) {
            case 0:
                renvora_tcp_set_processdelay(ProcessNo, NewGlobalDelay);
                break;
            case 2: {
                int[] Values = new int[4];
                Values[0] = k_SetPar;
                Values[1] = 910 + ProcessNo;
                Values[2] = NewGlobalDelay;
                Values[3] = 0;
                standardCall(k_3plus1, Values, 4, "Unable to set the GlobalDelay of Process " + ProcessNo + ".", "setting GlobalDelay for Process " + ProcessNo + ".", "Das GlobalDelay für Prozess " + ProcessNo + " konnte nicht gesetzt werden", "Setzen des GlobalDelays von Prozess " + ProcessNo, false, null);
                break;
            }
            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }
        if (adl != null) adl.leave();
    }


    /**
     * Boots a bootfile to the processor.
     * @param FileName The filename of the object file
     * @param Processor The processor number
     */
    public synchronized void bootFile(String FileName, int Processor) throws RenvoRaCommunicationError, IOException {
        if (adl != null) adl.enter("bootFile (" + FileName + ", " + Processor + ")");
        // Accepts names of at least 5 characters ending in "btl" in any letter case; anything else
        // fails with 204 before the file is opened.
        if (FileName == null || (FileName.length() < 5) || ((FileName.charAt(FileName.length() - 1) != 'l' && FileName.charAt(FileName.length() - 1) != 'L') || (FileName.charAt(FileName.length() - 2) != 't' && FileName.charAt(FileName.length() - 2) != 'T') || (FileName.charAt(FileName.length() - 3) != 'b' && FileName.charAt(FileName.length() - 3) != 'B'))) {
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("The file is not a BTL file", "Die Datei ist keine BTL-Datei", Language, 204);
        }
        // Files ending in "121.btl" always take the RenvoRaX boot path, before the transport is
        // checked.
        if (FileName.toLowerCase().endsWith("121.btl")) {
            byte[] Binary;
            try (FileInputStream fis = new FileInputStream(FileName)) {
                Binary = new byte[fis.available()];
                fis.read(Binary);
            }
            if (Binary.length == 0) {
                if (adl != null) adl.leave();
                return;
            }
            bootArrayRenvoRaX(Binary, FileName, Processor);
            if (adl != null) adl.leave();
            return;
        }
        switch (renvora_tcp_or_udp()) {
            case 2: {
                byte[] Binary;
                try (FileInputStream fis = new FileInputStream(FileName)) {
                    Binary = new byte[fis.available()];
                    fis.read(Binary);
                }
                if (Binary.length == 0) {
                    if (adl != null) adl.leave();
                    return;
                }
                bootArray(Binary, FileName, Processor);
                break;
            }
            case 0:
                // Over TCP, boot_or_loadprocess reads the file itself.
                renvora_tcp_boot(FileName);
                break;

            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }

        if (adl != null) adl.leave();
    }


    /**
     * Returns the interfaces that are up and not loopback; a SocketException is printed and what
     * was collected until then is returned.
     */
    public static List<NetworkInterface> getAllInterfaces() {
        List<NetworkInterface> ret = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces;
            interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback()) continue;    // Do not want to use the loopback interface.
                if (!networkInterface.isUp()) continue; // only enabled interfaces
                ret.add(networkInterface);
            }
        } catch (SocketException ex) {
            System.err.println("SocketException: " + ex);
        }
        return ret;
    }


    /**
     * Broadcasts the device address, port and password to UDP port 7000 from each local address in
     * the device's subnet, each through its own short-lived socket. bootArrayRenvoRaX calls it
     * when the device does not answer the version query.
     */
    private void sendRenvoRaXBootBroadcast() {
        // Broadcast packet to UDP port 7000: 4 header bytes, device IP, port, password
        int BufLen = 100;
        // Only the first BufLen bytes, 100, are sent; the password starts at byte 10.
        byte[] data = new byte[108];
        data[0] = 0x33;
        data[1] = 0x00;
        data[2] = 0x12;

        data[3] = 0x76;

        // Bytes 4..7 hold the IPv4 address as getAddress returns it, in network order.
        System.arraycopy(Connection.getAddress(), 0, data, 4, 4);
        // The port goes high byte first, unlike setInteger's low-byte-first order. Example: 8001
        // (0x1F41) gives 1F 41.
        data[8] = (byte) ((Port >> 8) & 0xff);
        data[9] = (byte) (Port & 0xff);
        System.arraycopy(Password.getBytes(), 0, data, 10, Password.length());

        List<NetworkInterface> nil = getAllInterfaces();
        // ByteBuffer reads big-endian by default, so the first address byte becomes the top of the
        // int.
        int dev_ip_as_int = ByteBuffer.wrap(Connection.getAddress()).getInt();
        for (NetworkInterface ni : nil) {
            try {
                if (ni.isLoopback()) continue;  // no loopback
                if (!ni.isUp()) continue; // only enabled interfaces

                List<InterfaceAddress> inal = ni.getInterfaceAddresses();
                for (InterfaceAddress ia : inal) {
                    int prefixlen = ia.getNetworkPrefixLength();
                    if ((prefixlen <= 1) || (prefixlen >= 32)) continue;
                    // Example: prefix length 24 gives 0xFFFFFF00, so two addresses match when
                    // their first three bytes agree. Prefix lengths of 0, 1 and 32 or more are
                    // skipped.
                    int prefix = (0xffffffff) << (32 - prefixlen);
                    int net_ip_as_int = ByteBuffer.wrap(ia.getAddress().getAddress()).getInt();
                    // only send on interfaces in the device's subnet
                    if ((dev_ip_as_int & prefix) == (net_ip_as_int & prefix)) {
                        // Binding to the interface address makes the broadcast leave through that
                        // interface.
                        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ia.getAddress(), 0))) {
                            socket.setBroadcast(true);
                            socket.send(new DatagramPacket(data, BufLen, new InetSocketAddress("255.255.255.255", 7000)));
                        }
                    }
                }
            } catch (SocketException ex) {
                // An error on one interface is printed and the loop goes on with the next.
                System.err.println("SocketException: " + ex);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public synchronized void bootArrayRenvoRaX(byte[] OS, String FileName, int Processor) throws RenvoRaCommunicationError, IOException {
        // Probes the version quickly, wakes the device by broadcast if it stays silent, then sends
        // the image with k_Boot and waits for a confirmation, all with a temporarily changed
        // MaxPacketDelay.
        if (adl != null) adl.enter("bootArrayRenvoRaX (<byte[]>, " + FileName + ", " + Processor + ")");

        // MaxPacketDelay is put back to _timeout on the exits below, including those that throw.
        int _timeout = MaxPacketDelay;
        // A 100 ms packet delay lets the version probe fail quickly when the device is not running
        // yet.
        MaxPacketDelay = 100;

        // Forces getArmVersion to query instead of returning the cached value.
        version = 0;    // reset to no version detected
        try {
            getArmVersion();
            if (version < 400)
            {
                // Firmware below 400 is not RenvoRa-X; code 205 is caught just below and rethrown
                // with the processor message.
                throw new RenvoRaCommunicationError("", "", Language, 205);
            }
            System.out.print(" (getArmVersion: " + version + ") ");
        }
        catch (RenvoRaCommunicationError awce)
        {

            if (awce.getCode() == 205)
            {
                if (adl != null) adl.leave();
                MaxPacketDelay = _timeout;
                throw new RenvoRaCommunicationError("The binary file has been built for a different processor.", "Diese BTL ist für einen anderen Prozessor.", Language, 205);
            }
            // other errors are ignored ...
            MaxPacketDelay = 300;
            // No answer: the device is woken with four broadcasts 300 ms apart, then given 4 s
            // before the boot request.
            try {
                // send the broadcast four times
                for (int i=0; i<4; i++) {sendRenvoRaXBootBroadcast(); if (i<3) Thread.sleep(300);}

                Thread.sleep(4000);
            } catch (InterruptedException e) {
                MaxPacketDelay = _timeout;
                e.printStackTrace();
                // Restores the interrupt flag and goes on with the boot.
                Thread.currentThread().interrupt();
            }
        }
        // The boot exchanges use at least 1500 ms per packet.
        if (_timeout < 1500) MaxPacketDelay = 1500;
        else MaxPacketDelay = _timeout;

        byte[] ConfirmationData = new byte[8 * 4]; // 8 integer
        DatagramPacket ConfPacket = new DatagramPacket(ConfirmationData, ConfirmationData.length);

        int[] requestPacketIndex = new int[1];
        int[] Values = new int[4];
        // Values[0] 1000, Processor in Values[2] and the image size in Values[3], the same layout
        // bootArray uses.
        Values[0] = 1000;
        Values[1] = (DataBlockSize << 16);
        Values[2] = Processor;
        Values[3] = OS.length;

        synchronized (ds) {
            try {
                // On success only requestPacketIndex is used, to tie the payload packets to this
                // request.
                standardCall(k_Boot, Values, 4, "Unable to start booting.", "starting to boot", "Es konnte nicht mit dem Booten begonnen werden", "Start des Bootens", false, requestPacketIndex);
                DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
                dft.send(OS.length, OS, "operating system " + FileName, requestPacketIndex[0]);
            } catch (RenvoRaCommunicationError awce) {
                MaxPacketDelay = _timeout;
                if (adl != null) adl.leave();
                throw awce;
            }
            int TimeoutsOccured = 0;
            do {
                try {
                    ds.receive(ConfPacket);
                    TimeoutsOccured = 0;
                } catch (SocketTimeoutException ste) {
                    TimeoutsOccured++;
                    if (adl != null) adl.message("Timeout...", 100);

                    // AllowedErrors+1 timeouts in a row fail with 2001.
                    if (TimeoutsOccured > AllowedErrors) {
                        if (adl != null) adl.leave();
                        MaxPacketDelay = _timeout;
                        throw new RenvoRaCommunicationError("RenvoRa system could not be booted, " + ste.getMessage(), "RenvoRa-System konnte nicht gebootet werden, " + ste.getMessage(), Language, 2001);
                    }
                } catch (IOException ioe){
                    MaxPacketDelay = _timeout;
                    if (adl != null) {adl.message("IOException -> RenvoRaCommunicationError", 1); adl.leave();}
                    throw new RenvoRaCommunicationError("I/O-Error: "+ioe.getMessage(), "E/A-Fehler: "+ioe.getMessage(), Language, 2000);
                }
            } while (TimeoutsOccured > 0);
        }
        // no exception? -> extract the value
        if (extractInt(ConfirmationData, 0) != 0) {
            if (adl != null) { adl.message("Error Code: " + extractInt(ConfirmationData, 0), 1); adl.leave(); }
            MaxPacketDelay = _timeout;
            throw new RenvoRaCommunicationError("Error " + extractInt(ConfirmationData, 0) + " occured after loading operating system " + FileName + ".", "Fehler " + extractInt(ConfirmationData, 0) + " nach dem Laden von Betriebssystem " + FileName + " aufgetreten", Language, extractInt(ConfirmationData, 0));
        }
        MaxPacketDelay = _timeout;
        if (adl != null) adl.leave();
    }

    
  public synchronized void bootArray(byte[] OS, String FileName, int Processor) throws RenvoRaCommunicationError, IOException {
    if(adl!=null) adl.enter("bootArray (<byte[]>, "+FileName+", "+Processor+")");
    switch(renvora_tcp_or_udp()) {
      case 0:
        renvora_tcp_boot(OS);
        break;
      case 2:
        byte[] ConfirmationData=new byte[32];
        DatagramPacket ConfPacket=new DatagramPacket(ConfirmationData, 32); int[] requestPacketIndex=new int[1];
        int[] Values=new int[4];
        Values[0]=1000;
        Values[1]=DataBlockSize<<16; Values[2]=Processor; Values[3]=OS.length;
        synchronized(ds) {
          // Same flow as bootArrayRenvoRaX, without the version probe, the broadcast and the delay
          // change.
          standardCall(k_Boot, Values, 4, "Unable to start booting.", "starting to boot", "Es konnte nicht mit dem Booten begonnen werden","Start des Bootens", false, requestPacketIndex);
          DataFieldTransfer dft=new DataFieldTransfer(Connection, ds, this);
          dft.send(OS.length, OS, "operating system "+FileName, requestPacketIndex[0]);
          int TimeoutsOccured=0;
          do
            try { ds.receive(ConfPacket); TimeoutsOccured=0; } catch(SocketTimeoutException ste) {
              TimeoutsOccured++;
              if(adl!=null) adl.message("Timeout...", 100);
              if(TimeoutsOccured>AllowedErrors) {
                if(adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("RenvoRa system could not be booted, "+ste.getMessage(), "RenvoRa-System konnte nicht gebootet werden, "+ste.getMessage(), Language, 2001);
              }
            } catch(IOException ioe) {
              if(adl!=null) { adl.message("IOException -> RenvoRaCommunicationError", 1); adl.leave(); }
              throw new RenvoRaCommunicationError("I/O-Error: "+ioe.getMessage(), "E/A-Fehler: "+ioe.getMessage(), Language, 2000);
            }
          while(TimeoutsOccured>0);
        }
        if(extractInt(ConfirmationData, 0)!=0) {
          if(adl!=null) {
            adl.message("Error Code: "+extractInt(ConfirmationData, 0), 1);
            adl.leave();
          }
          throw new RenvoRaCommunicationError("Error "+extractInt(ConfirmationData, 0)+" occured after loading operating system "+FileName+".", "Fehler "+extractInt(ConfirmationData, 0)+" nach dem Laden von Betriebssystem "+FileName+" aufgetreten", Language, extractInt(ConfirmationData, 0));
        }
        break;
      default:
        if(adl!=null) adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    }
    if(adl!=null) adl.leave();
  }

        
  int renvora_tcp_process_status(int processnumber) throws RenvoRaCommunicationError {
    // -100+n plus the 1000 added by renvora_tcp_get_par addresses 900+n, the same number
    // getProcessState sends over UDP.
    return renvora_tcp_get_par(-100 + processnumber);
  }

  int renvora_tcp_get_processdelay(int processnumber) throws RenvoRaCommunicationError {
    // -90+n plus 1000 is 910+n, as in getGlobalDelay's UDP branch.
    return renvora_tcp_get_par(-90 + processnumber);
  }

  void renvora_tcp_set_processdelay(int processnumber, int delay) throws RenvoRaCommunicationError {
    renvora_tcp_set_par(-90 + processnumber, delay);
  }

  void new_socket() throws SocketException {
    // A fresh unconnected socket with 128 KiB buffers, read timeout timeout_ms and Nagle's
    // algorithm off, so small requests leave at once.
    ati.socket=new Socket();
    ati.socket.setSendBufferSize(131072);
    ati.socket.setReceiveBufferSize(131072);
    ati.socket.setSoTimeout(ati.timeout_ms);
    ati.socket.setTcpNoDelay(true);
  }

  final void renvora_tcp_construct() throws SocketException {
    // Resets all TCP state: processortype -1 means unknown, initialized is true and connected
    // stays false, so renvora_tcp_or_udp connects later.
    ati=new renvora_tcp_info_t();
    ati.server_addr=Connection;
    ati.req=new renvora_tcp_buffer_t();
    ati.resp=new renvora_tcp_buffer_t();
    ati.error_number=0;
    ati.firmware_version=0;
    ati.firmware_version_beta=0;
    ati.processortype=-1;
    ati.initialized=true;
    ati.timeout_size=1024*1024*10;
    
    // request buffer, guard word behind the data
    ati.req.max=10240;
    ati.req.data=new byte[10240+4];
    // A guard word sits right after the 10240 usable bytes of each buffer; init_ati reads both
    // guards back.
    setInteger(ati.req.data, 10240, 0x12348765);

    // response buffer, guard word behind the data
    ati.resp.max=10240;
    ati.resp.data= new byte[10240+4];
    setInteger(ati.resp.data, 10240, 0x22334455);
    
    ati.dll_version=1;  // version with do_convert, 3 values read
    // Copied from ADwTimeout, so changing ADwTimeout later does not reach ati or the socket.
    ati.timeout_ms=ADwTimeout;   // receive timeout (ms)
    new_socket();
  }


  /* init with given command */
  void init_ati(int command) {
    // Prepares the shared ati for one request. Callers write their parameters into ati.req only
    // after this call, since it resets req.used to 0.
    ati.command=command;
    if(extractInt(ati.req.data, 10240)!=0x12348765) {
      //POISON SPOILED
    }
    if(extractInt(ati.resp.data, 10240)!=0x22334455) {
      //RESPONSE BUFFER POISON SPOILED;
      
    }
    
    // Mode 1 on req and mode 2 on resp both make do_convert pass each int through ntohl; mode 0
    // leaves the bytes alone.
    ati.req.do_convert=1;	// int32
    ati.req.used=0;
    ati.resp.do_convert=2;	// uint32
    ati.resp.used=0;

    // Placeholder until tcp_read_response stores the mapped device status.
    ati.status=-1111;
  }


  /**
   * Returns 0 when ret equals ref. Otherwise it closes streams and socket, clears connected and
   * returns 1. check_tcp_ret(0,1) is used as a forced disconnect, and the next renvora_tcp_or_udp
   * reconnects.
   */
  int check_tcp_ret(int ret, int ref) throws RenvoRaCommunicationError {
    if(ret==ref) return 0;
    
    // close failed sockets to avoid multiple nested connections
    try {
      // The socket is closed here, so renvora_tcp_connect creates a new one with new_socket before
      // it reconnects.
      if(ati.stream_in!=null) ati.stream_in.close();
      if(ati.stream_out!=null) ati.stream_out.close();
      ati.socket.close();
    } catch(IOException e) {
      System.out.println(e.getMessage());
      ati.connected=false;
      throw new RenvoRaCommunicationError("I/O-Error: "+e.getMessage(), "E/A-Fehler: "+e.getMessage(), Language, 2000);
    }
    ati.connected=false;
    return 1;
  }


  public int htonl( int value ){ 
    // Swaps the bytes on a little-endian host and returns the value unchanged on a big-endian one;
    // ntohl below does the same, since the swap is its own inverse. Example on little-endian:
    // 0x00000010 becomes 0x10000000.
    if(ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN))
      {return value;}
    else
    {return(Integer.reverseBytes(value)); } 
  }

 
  public int ntohl(int value){ 
  if(ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) 
  {return value;} 
  else 
  {return (Integer.reverseBytes(value));} 
  }

  
  int tcp_discard_pending(renvora_tcp_info_t ati) throws RenvoRaCommunicationError {
    int discard;

    // Nothing pending: returns 0 without reading.
    if(ati.rx_pending<=0)
      return(0);

    /* discard this data in chunks (allocate tmp each time) */
    discard=0;
    // A throwaway buffer no larger than resp.max. tcp_read_pending either reads a chunk and
    // returns 0, which keeps the loop going, or throws.
    renvora_tcp_buffer_t tmp = new renvora_tcp_buffer_t();
    tmp.max=Math.min(ati.rx_pending, ati.resp.max);
    tmp.used=0;
    tmp.do_convert=0;
    tmp.data=new byte[tmp.max];
    while(ati.rx_pending>0 && discard==0) {
      discard=tcp_read_pending(ati, Math.min(ati.rx_pending, tmp.max), tmp);
    }

    return(discard);
  }


  public synchronized void renvora_tcp_connect() throws RenvoRaCommunicationError {
    // here we are connecting
    InetSocketAddress isa=new InetSocketAddress(Connection, Port);
   
    ati.connected=false; // connection is still not established
    // Connect timeout is 1000 ms. On failure the socket is closed and connected stays false, so
    // renvora_tcp_or_udp reports 1.
    try { ati.socket.close(); new_socket(); ati.socket.connect(isa, 1000); } catch(IOException e) {
      check_tcp_ret(0,1); return;
    }
    // The authenticate request is 24 bytes: dll_version at byte 0, the password from byte 4,
    // 5*timeout_ms at 16 and timeout_size at 20. These ints are already swapped with htonl, so
    // do_convert is switched off below to avoid a second swap.
    init_ati(k_Authenticate); // connect command
    setInteger(ati.req.data, 0, htonl(ati.dll_version));
    setInteger(ati.req.data, 16, htonl(5*ati.timeout_ms));
    setInteger(ati.req.data,20, htonl(ati.timeout_size));
    int n;
    //copy Password
    for(n=0;n<10&&n<Password.length();n++) {
      ati.req.data[n+4]=(byte)Password.charAt(n);
    }
    // Terminates the password after at most 10 chars. Example: "abc" fills bytes 4..6, and the
    // zero goes to byte 7.
    ati.req.data[n+4]=0;
    ati.req.used=24;
    ati.req.do_convert=0;
    try {
      ati.stream_in=ati.socket.getInputStream();
      ati.stream_out=ati.socket.getOutputStream();
    } catch(IOException e) {
      check_tcp_ret(0, 1);
      throw new RenvoRaCommunicationError("socket-error: "+e.getMessage(), "Socket-Fehler: "+e.getMessage(), Language, 2000);
    }
    if(tcp_write_request(ati, null)==-1) {
      check_tcp_ret(0,1); return;
    }
    // The 16 reply bytes land in ati.resp and are swapped by the resp mode 2 from init_ati.
    if(tcp_read_response(ati, 16, null)==-1) {
      check_tcp_ret(0,1); return;
    }
    // The processor comes as an offset from 9. Example: 3 gives 12, which the switch turns into
    // PROCESSOR_T12 (1012).
    ati.processortype=extractInt(ati.resp.data, 0)+9;
    // The second reply value is read and discarded.
    extractInt(ati.resp.data, 4);
    ati.firmware_version=extractInt(ati.resp.data, 8);
    ati.firmware_version_beta=extractInt(ati.resp.data, 12);
    switch(ati.processortype) {
        case 9: ati.processortype=PROCESSOR_T9; break;
        case 10: ati.processortype=PROCESSOR_T10; break;
        case 11: ati.processortype=PROCESSOR_T11; break;
        case 12: ati.processortype=PROCESSOR_T12; break;
    }

    ati.connected=(ati.error_number==0);
  }

  public synchronized int renvora_tcp_or_udp() throws RenvoRaCommunicationError {
    Date now=new Date();
    // Fast path: a live TCP connection less than 5 s after last_access was set. last_access is
    // updated only below, so after 5 s the second test runs even during steady TCP use.
    if(ati.initialized &&ati.connected && last_access.getTime()+5000>now.getTime()) return 0;
    // With version known and last_access more than 5 s old, the version query is skipped;
    // otherwise getArmVersion runs, answering from cache when version is positive and not 299.
    // Example: on the first call last_access is 0, so getArmVersion is always called.
    if(((version!=0 && last_access.getTime()!=0 && last_access.getTime()+5000<=now.getTime()) || getArmVersion()!=0)) {
        last_access=now;
        if(supports_tcp) {
          if(!ati.initialized) return 1;
          // A dropped connection is re-established here, at most once per call.
          if(!ati.connected) renvora_tcp_connect();
          return ati.connected?0:1; // according to connect status
        } else return 2;
    }
    return 1;
  }


  void do_convert(renvora_tcp_buffer_t buf) {
    int i;
    if(buf==null) {
      return;
    }
    // Both modes swap each whole int of buf.used in place through ntohl; bytes past the last
    // multiple of 4 stay as they are. Example: used 18 converts 4 ints. Since the swap is in
    // place, a buffer must not be converted twice.
    switch(buf.do_convert) {
      case 1: // convert int32
        for(i=0;i<buf.used/4;i++) setInteger(buf.data, i*4, ntohl(extractInt(buf.data, i*4)));
        break;
      case 2: // convert uint32
        for(i=0;i<buf.used/4;i++) setInteger(buf.data, i*4, ntohl(extractInt(buf.data, i*4)));
        break;
      default: break;
    }
  }

  int tcp_write_request(renvora_tcp_info_t ati, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
    int bytes_already_send,bytes_current_transfer;
    renvora_tcp_buffer_t tmp = new renvora_tcp_buffer_t();
    if(buf==null) buf=tmp;

    // Counts requests; the value goes into the header.
    ati.req_count++;

    // Header length field: parameter bytes plus payload bytes. Example: command_4p4 sends no
    // parameter bytes and a 16-byte payload, so the length is 16.
    int req_len=ati.req.used+buf.used;

    bytes_already_send=0;

    // Both buffers are swapped in place before sending when their do_convert is 1 or 2.
    do_convert(ati.req);
    do_convert(buf);

    // first packet is sent after the header
    bytes_current_transfer=Math.min(buf.used,ati.timeout_size);

    int header_len =16+ati.req.used;
    
    byte[] buffers= new byte[header_len];

    // htonl followed by setInteger's low-byte-first write puts each header int on the wire most
    // significant byte first on a little-endian host.
    setInteger(buffers, 0,htonl(RENVORA_TCP_MAGIC_FLAG_REQUEST)); // request magic
    setInteger(buffers, 4,htonl(ati.req_count));
    setInteger(buffers, 8,htonl(req_len));
    setInteger(buffers, 12,htonl(ati.command));
    System.arraycopy(ati.req.data, 0, buffers, 16, ati.req.used);
    try {
      ati.stream_out.write(buffers,0,header_len);
     }
    catch (IOException ex){
      check_tcp_ret(0, 1);
      throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);
    }

    // The payload follows the header in pieces of at most timeout_size bytes.
    if(bytes_current_transfer>0){
      try {
        ati.stream_out.write(buf.data,0,bytes_current_transfer);
        bytes_already_send=bytes_current_transfer;  
      }
      catch (IOException ex){
        check_tcp_ret(0, 1);
        throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);          
      }
      /* now we have at least one packet in xfer */
      /* send next packets */
      while(bytes_already_send<buf.used){
       if(bytes_already_send+ati.timeout_size<=buf.used){
          //still need to write full packet
          bytes_current_transfer=ati.timeout_size;
        }else{
          //still to write which not is a full length
          bytes_current_transfer=buf.used-bytes_already_send;
        }
        try {
            ati.stream_out.write(buf.data,bytes_already_send,bytes_current_transfer);
            bytes_already_send+=bytes_current_transfer;        
        }
        catch (IOException ex){
          check_tcp_ret(0, 1);
          throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);          
        }
      }
    }
    // Returns 0 or throws.
    return(0);
  }

  int tcp_read_response(renvora_tcp_info_t ati, int min_bytes, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
    byte[] header_bytes  = new byte[40];
    renvora_tcp_header_t ath = new renvora_tcp_header_t();
    renvora_tcp_buffer_t resp;
    // A null buf reads the payload into the shared ati.resp.
    if(buf==null) {
      resp=ati.resp;
    } else { resp=buf; }

    /* read header */
    try{
      // Reads until 16 bytes are in; fewer at the end of the stream counts as failure and closes
      // the connection.
      int ret=0, n;
      while(ret<16 && (n=ati.stream_in.read(header_bytes,ret,16-ret))>0) ret+=n;
      if(check_tcp_ret(ret, 16)==1) throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    }catch(IOException ex){
      check_tcp_ret(0, 1); // a late answer must not be taken for the next request's
      throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);
    }
    // checking bytes from header
    ath.magic_flag=ntohl(extractInt(header_bytes, 0));
    ath.req_count=ntohl(extractInt(header_bytes, 4));
    ath.length=ntohl(extractInt(header_bytes, 8));
    ath.command_or_status=ntohl(extractInt(header_bytes, 12));
    /* TODO: compare ath.req_count <-> send.req_count */
    if(check_tcp_ret(ath.magic_flag, RENVORA_TCP_MAGIC_FLAG_RESPONSE)==1) throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

    // The whole payload length is recorded as pending; only min_bytes are read here, and the rest
    // waits for tcp_read_pending or tcp_discard_pending.
    ati.rx_pending=ath.length;

    /* map device network error codes */
    ati.status=map_error_code(ath.command_or_status);

    // The payload is read before the status is checked, so the requested bytes are consumed even
    // when an error is thrown.
    int ret=tcp_read_pending(ati, min_bytes, resp);

    if(ati.status!=0) {
      // ati.status holds mapped codes, so the device's -5 arrives here as 2002 and -31 as 100.
      if(ati.status==2002) throw new RenvoRaCommunicationError("Wrong Password", "Falsches Passwort", Language, 2002);
      if(ati.status==-30) throw new RenvoRaCommunicationError("Wrong Version", "Falsche Version", Language, 20);
      if(ati.status==1) throw new RenvoRaCommunicationError("Timeout to link", "Timeout beim Schreiben zum Link", Language, 1);
      if(ati.status==2) throw new RenvoRaCommunicationError("Timeout from link", "Timeout beim Lesen vom Link", Language, 2);

      if(ati.status==100) throw new RenvoRaCommunicationError("The Data is too small", "Das Data ist zu klein", Language, 100);
      if(ati.status==101) throw new RenvoRaCommunicationError("There is not enough space left in fifo", "Nicht genug Platz \u00fcbrig in Fifo", Language, 101);
      if(ati.status==102) throw new RenvoRaCommunicationError("The Fifo has not enough values", "Das Fifo-Feld hat nicht genug Daten", Language, 102);
      throw new RenvoRaCommunicationError("status error: "+ati.status, "Status-Fehler: "+ati.status, Language, ati.status);
    }
    return ret;
  }

  public static int readInputStreamWithTimeout(InputStream is, byte[] b, int offset, int timeoutMillis, int maxBytes)
      throws IOException {
    // Reads only what available() reports, so read never blocks for long; with nothing available,
    // read is asked for 0 bytes, returns 0, and the loop checks the deadline again. The result is
    // the number of bytes stored, fewer than maxBytes on deadline or end of stream.
    int bufferOffset = 0;
    long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < maxBytes) {
      int readLength = java.lang.Math.min(is.available(), maxBytes - bufferOffset);
      readLength = java.lang.Math.min(readLength, maxBytes);
      int readResult = is.read(b, bufferOffset + offset, readLength);
      if (readResult == -1) {
        break;
      }
      bufferOffset += readResult;
    }
    return bufferOffset;
  }

  /**
   * Needs resp.max >= min_bytes and rx_pending >= min_bytes. Reads in chunks of timeout_size into
   * resp.data at the running offset. A short chunk closes the link and throws 2001, an I/O error
   * closes it and throws 2000. min_bytes 0 reads nothing and sets used to 0.
   */
  int tcp_read_pending(renvora_tcp_info_t ati, int min_bytes, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
    renvora_tcp_buffer_t resp;
    int bytes_already_read;
    int bytes_current_transfer;
    int ret;
    bytes_already_read=0;

    if(buf==null) {
      resp=ati.resp;
    } else {
      resp=buf;
    }

    if(resp.max<min_bytes)
      throw new RenvoRaCommunicationError("memory-error: not enough room in destination memory", "Speicher-Fehler!", Language, 0);
    if(ati.rx_pending<min_bytes) {
      System.err.println("*** error: read pending ");
      throw new RenvoRaCommunicationError("memory-error: not enough room in destination memory", "Speicher-Fehler!", Language, 0);
    }
    // Example with timeout_size 10 MiB and min_bytes 16: one chunk of 16 bytes. Each chunk gets
    // its own timeout_ms deadline.
    while(min_bytes>bytes_already_read) {
      if(min_bytes>bytes_already_read+ati.timeout_size) {
        /* multiple transfers */
        bytes_current_transfer=ati.timeout_size;
      } else {
        /* last chunk, may smaller than others */
        bytes_current_transfer= min_bytes-bytes_already_read;
      }
      try  {
        // Each chunk is written at the running offset bytes_already_read in resp.data.
        ret=readInputStreamWithTimeout(ati.stream_in,resp.data,bytes_already_read,ati.timeout_ms,bytes_current_transfer);
        if(check_tcp_ret(ret, bytes_current_transfer)==1) {
          System.err.println("*** readInputStreamWithTimeout returned: " + ret + " expected " + bytes_current_transfer);
          throw new RenvoRaCommunicationError("Network timeout", "Netzwerk Timeout: ", Language, 2001);
        }
      }
      catch(IOException ex){
        System.err.println(ex.getMessage());
        check_tcp_ret(0, 1);
        throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);
      }
      bytes_already_read+=bytes_current_transfer;
    }
    resp.used=bytes_already_read;
    ati.rx_pending-=bytes_already_read;
    // The conversion runs once, after all chunks, over the used bytes.
    do_convert(resp);
    return(0);
  }

  void renvora_tcp_boot(String filename) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(filename,k_Boot);}

  void renvora_tcp_boot(byte[] Binary) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(Binary,k_Boot);}

  void renvora_tcp_load_process(String filename) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(filename,k_LadeBin);}

  void renvora_tcp_load_process(byte[] Binary) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(Binary,k_LadeBin);}

  
  void boot_or_loadprocess(String filename, int command) throws IOException, RenvoRaCommunicationError {
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();
    req.max=0;
    req.used=0;
    req.do_convert=0;
    req.data=null;
    // init_ati comes before the file read, so the command is set even when an empty file ends the
    // call early.
    init_ati(command);
    byte[] Binary;
    try (FileInputStream fis= new FileInputStream(filename)) {
      Binary=new byte[fis.available()];
      fis.read(Binary);
    }
    if(Binary.length==0) return; // empty file
    req.data=Binary;
    // The whole image is the payload, with no parameter bytes; tcp_write_request splits it into
    // timeout_size chunks.
    req.max=req.used=Binary.length;
    if(tcp_write_request(ati, req)==-1) {
      check_tcp_ret(0, 1);
      return;
    }
    // The response carries debug text, so its bytes stay unconverted; the text is dropped.
    ati.resp.do_convert=0;	/* for debug text */
    // Reads the header with no payload bytes, then drains the pending text; the finally drains it
    // even when a status error is thrown, so the next reply starts at a header.
    try { tcp_read_response(ati, 0, null); } finally { tcp_discard_pending(ati); }
  }

  
  void boot_or_loadprocess(byte[] Binary, int command) throws IOException, RenvoRaCommunicationError {
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();
    req.max=0;
    req.used=0;
    req.do_convert=0;
    req.data=null;
    init_ati(command);
    if(Binary.length==0) return; // empty file
    req.data=Binary;
    req.max=req.used=Binary.length;
    if(tcp_write_request(ati, req)==-1) {
      check_tcp_ret(0, 1);
      return;
    }
    ati.resp.do_convert=0;	/* for debug text */
    try { tcp_read_response(ati, 0, null); } finally { tcp_discard_pending(ati); }
  }


  /**
   * Sends four ints as payload under k_3plus1 and reads a 16-byte answer. req mode 1 swaps them to
   * network order on the way out, and resp mode 2 swaps the answer back before extractInt reads
   * it.
   */
  void command_4p4(int to_values[], int[] from_values) throws RenvoRaCommunicationError {
    renvora_tcp_buffer_t req= new renvora_tcp_buffer_t();
    renvora_tcp_buffer_t resp= new renvora_tcp_buffer_t();
    /* send 4 int32  receive 4 uint32 data */
    req.max=4*4;
    req.used=4*4;
    req.do_convert=1;
    req.data=new byte[16];
    setInteger(req.data, 0, to_values[0]);
    setInteger(req.data, 4, to_values[1]); // int32 #1
    setInteger(req.data, 8, to_values[2]); // int32 #2
    setInteger(req.data, 12, to_values[3]); // int32 #3

    resp.max=4*4;
    resp.used=0;
    resp.do_convert=2;	// uint32
    resp.data=new byte[16];

    // Called after req is built; it resets ati.req, not this local req, so the payload is not
    // affected.
    init_ati(k_3plus1);

    // send
    if(tcp_write_request(ati, req)==-1) return;
    // receive
    if(tcp_read_response(ati, 4*4, resp)==-1) return;

    // copy the result
    from_values[0]=extractInt(resp.data, 0); // uint32
    from_values[1]=extractInt(resp.data, 4); // int32 -> uint32 ADBasic cardinal
    from_values[2]=extractInt(resp.data, 8); // int32 -> uint32 ADBasic cardinal
    from_values[3]=extractInt(resp.data, 12); // int32 -> uint32 ADBasic cardinal
  }


  void renvora_tcp_start_process(int processnumber) throws RenvoRaCommunicationError {
    int[] from_values=new int[4];
    int[] to_values={k_Start,processnumber,0,0}; // start
    command_4p4(to_values,from_values);
  }

  void renvora_tcp_stop_process(int processnumber) throws RenvoRaCommunicationError {
    int[] from_values=new int[4];
    int[] to_values={k_Stop,processnumber,0,0}; // stop
    command_4p4(to_values,from_values);
  }

  void renvora_tcp_clear_process(int processnumber) throws RenvoRaCommunicationError {
    int[] from_values=new int[4];
    int[] to_values={k_ClearProcess,processnumber,0,0}; // clear
    command_4p4(to_values,from_values);
  }

	
	float renvora_tcp_workload() throws RenvoRaCommunicationError 
	{
	  int val1, t1, workload_calculated_by_dsp;
	  float workload = -1, idle_ratio;
	
	  init_ati (k_Auslastung);
	  if (tcp_write_request (ati, null) == -1)
	    return -1;
	  if (tcp_read_response (ati, 16, null) == -1)
	    return -1;
	
	  // Other processors send an idle count, a total and a flag telling whether the first value is
	  // already a percentage; T12 sends the percentage directly.
	  if (ati.processortype != PROCESSOR_T12)
	    {
	      val1 = extractInt (ati.resp.data, 0);
	      t1 = extractInt (ati.resp.data, 4);
	
	      workload_calculated_by_dsp = extractInt (ati.resp.data, 8);
	      if (workload_calculated_by_dsp==0)
		{ /* workload not calculated by dsp: derive it from the two values */
		  if (t1 == 0)
		    return 100.0f;
		  idle_ratio = (float) val1 / t1;
		  if (idle_ratio == 0)
		    return 100.0f;
		  // Example: val1 50 and t1 1000 give ratio 0.05; T11 yields 100*(0.1111-0.05)*9 = 55,
		  // other processors 100*(0.2/0.25) = 80.
		  if (ati.processortype == PROCESSOR_T11)
		    workload =
		      100.0f * ((1.0f / 9 - idle_ratio) * 9.0f);
		  else
		    workload =
		      100.0f * ((0.25f - idle_ratio) / 0.25f);
		}
	      else
		{
		  workload = val1; /* this is already the workload in % */
		}
	    }
	  else
	    {
	      workload = extractInt (ati.resp.data, 0);
	    }
	
	  // Clamped to 0..100; getWorkload then cuts it to an int.
	  if (workload > 100)
	    return 100;
	  else if (workload < 0)
	    return 0;
	  else
	    return workload;
	}

	
	int renvora_tcp_get_par (int par_no) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  // Example: PAR_7 becomes parameter number 1007, the same number getPar sends over UDP.
	  int[] params = { k_GetPar, par_no + 1000, 0, 0 };
	
	  command_4p4 (params, result);
	  return result[0];
	}

	
	void renvora_tcp_set_par (int par_no, int value) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_SetPar, par_no + 1000, value, 0 };
	
	  command_4p4 (params, result);
	}

	
	float renvora_tcp_get_fpar (int par_no) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_GetPar, par_no + 1100, 0, 0 };
	
	  command_4p4 (params, result);
	  return Float.intBitsToFloat(result[0]);
	}

	
	void renvora_tcp_set_fpar (int par_no, float value) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_SetPar, par_no + 1100, Float.floatToIntBits(value), 0 };
	
	  command_4p4 (params, result);
	}

	
	double renvora_tcp_get_fpar_double (int par_no) throws RenvoRaCommunicationError
	{
	  // Processors other than T12 have float parameters only, and the value is widened.
	  if (ati.processortype != PROCESSOR_T12)
	    return renvora_tcp_get_fpar (par_no);
	  else
	    {
		  byte bdata[] = new byte[8];
	      int[] from_values = new int[4];
	      int[] params = { k_GetPar, par_no + 1200, 0, 0 };

	      command_4p4 (params, from_values);
	      /* The double arrives as two ints; join them into one little-endian value */
	      setInteger(bdata, 0, from_values[0]);
	      setInteger(bdata, 4, from_values[1]);
	      
	      ByteBuffer bb = ByteBuffer.wrap(bdata);
	      bb.order(ByteOrder.LITTLE_ENDIAN);
	      
	      return bb.getDouble();
	    }
	}

	
	void renvora_tcp_set_fpar_double (int par_no,double value) throws RenvoRaCommunicationError
	{
	  if (ati.processortype != PROCESSOR_T12)
	    renvora_tcp_set_fpar (par_no, (float)value);
	  else
	    {
	      int[] result = new int[4];
	      /* The double is sent as two ints: low half, then high half, as get_fpar_double reads it */
	      long bits;
	      int[] params = {
		k_SetPar, par_no + 1200, 0, 0
	      };

	      // doubleToLongBits maps every NaN to one canonical bit pattern.
	      bits = Double.doubleToLongBits(value);
	      params[2] = (int) (bits);
	      params[3] = (int) (bits >> 32);

	      command_4p4 (params, result);
	    }
	}

	
	void renvora_tcp_get_par_block (int start, int count, int[] pars) throws RenvoRaCommunicationError
	{
	  int i;
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	  init_ati (k_GetParAll);
	  // Parameters are written with setInteger; the req mode 1 from init_ati swaps them to network
	  // order when sent.
	  setInteger(ati.req.data, 0, start);
	  setInteger(ati.req.data, 4, count);
	  ati.req.used = 8;
	
	  if (tcp_write_request (ati, null) == -1)
	    return;
	
	  resp.data = new byte[count * 4];
	  resp.max = count * 4;
	  resp.used = 0;
	  // do_convert 0 keeps the parameter values little-endian, as extractInt reads them.
	  resp.do_convert = 0;
	  if (tcp_read_response (ati, resp.max, resp) == -1)
	    return;
	
	  for (i = 0; i < count; i++)
	    pars[i] = extractInt (resp.data, i * 4);
	}

	
	void renvora_tcp_get_par_all (int[] pars) throws RenvoRaCommunicationError
	{
	  renvora_tcp_get_par_block (1, 80, pars);
	}

	
	void renvora_tcp_get_fpar_block (int start, int count, float[] fpars) throws RenvoRaCommunicationError 
	{
	  int i;
	
	  int[] pars = new int[count];
	
	  // Float parameters start at 101 in the parameter space, so FPAR_start is 100+start.
	  renvora_tcp_get_par_block (100 + start, count, pars);
	
	
	  for (i = 0; i < count; i++)
	    fpars[i] = Float.intBitsToFloat(pars[i]);
	}

	
	void renvora_tcp_get_fpar_all (float[] fpars) throws RenvoRaCommunicationError
	{
	  int i;
	
	  int[] pars = new int[80];
	
	  renvora_tcp_get_par_block (101, 80, pars);
	
	  for (i = 0; i < 80; i++)
	    fpars[i] = Float.intBitsToFloat(pars[i]);
	}

	
	void renvora_tcp_get_fpar_block_double (int start, int count, double[] dpars)
			throws RenvoRaCommunicationError 
	{
	  int i;
	
	  if (ati.processortype != PROCESSOR_T12)
	    {
	      int[] pars = new int[count];
	      renvora_tcp_get_par_block (100 + start, count, pars);
	      for (i = 0; i < count; i++)
		dpars[i] = Float.intBitsToFloat(pars[i]);
	    }
	  else
	    {
	      renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	      // T12 doubles start at 201 and take two words each; count*2 words are requested and each
	      // 8-byte group is read little-endian.
	      init_ati (k_GetParAll);
	      setInteger(ati.req.data, 0, 200 + start);
	      setInteger(ati.req.data, 4, count * 2);
	      ati.req.used = 8;
	
	      if (tcp_write_request (ati, null) == -1)
		return;
	
	      resp.data = new byte[count * 8];
	      resp.max = count * 8;
	      resp.used = 0;
	      resp.do_convert = 0;
	      if (tcp_read_response (ati, resp.max, resp) == -1)
		return;

	      for (i = 0; i < count; i++)
		{
		  ByteBuffer bb = ByteBuffer.wrap(resp.data, i*8, 8);
		  bb.order(ByteOrder.LITTLE_ENDIAN);
		  dpars[i] = bb.getDouble();
		}
	  }
	}

	
	void renvora_tcp_get_fpar_all_double (double[] dpars) throws RenvoRaCommunicationError 
	{
	  if (ati.processortype != PROCESSOR_T12)
	    {
	      int i;
	      int[] pars = new int[80];
	
	      renvora_tcp_get_par_block (101, 80, pars);
	
	      for (i = 0; i < 80; i++)
		dpars[i] = Float.intBitsToFloat(pars[i]);
	    }
	  else
	    renvora_tcp_get_fpar_block_double (1, 80, dpars);
	}

	
	int renvora_tcp_free_mem (int mem_spec) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_MemoryAll, mem_spec, 0, 0 };
	
	  command_4p4 (params, result);
	
	  return result[0];
	}

	
	void renvora_tcp_peek (int address, int count, int[] pc_array)
			throws RenvoRaCommunicationError 
	{
	  int i;
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	  init_ati (k_GetMemoryDSP);
	
	  // Address and count are the two parameter ints.
	  ati.req.used = 8;
	  setInteger(ati.req.data, 0, address);
	  setInteger(ati.req.data, 4, count);
	
	  if (tcp_write_request (ati, null) == -1)
	    return;
	
	  resp.data = new byte[count * 4];
	  resp.max = count * 4;
	  resp.used = 0;
	  resp.do_convert = 0;
	  if (tcp_read_response (ati, resp.max, resp) == -1)
	    return;
	
	  // A 4-byte trailer follows the data and is read into ati.resp.
	  if (tcp_read_pending (ati, 4, null) == -1)
	    return;
	
	  for (i = 0; i < count; i++)
	    pc_array[i] = extractInt (resp.data, i * 4);
	}

	
	int bytes_per_value (renvora_data_type_t adt) 
	{
	  // -1 marks types without a fixed size; the TCP readers drain the reply when they get it.
	  switch (adt)
	    {
	    case RENVORA_BYTE:
	    case RENVORA_STRING:
	      return 1;
	    case RENVORA_SHORT:
	      return 2;
	    case RENVORA_LONG:
	    case RENVORA_INTEGER:
	    case RENVORA_FLOAT:
	      return 4;
	    case RENVORA_DOUBLE:
	    case RENVORA_INT64:
	      return 8;
	    default:
	      return -1;
	    }
	}

	
	/**
	 * Codes 9 to 19 and anything not listed map to INVALID, and so does the 0 returned by
	 * renvora_tcp_get_data_type on failure.
	 */
	renvora_data_type_t int_to_renvora_data_type (int type) 
	{
	  switch (type)
	    {
	    case 1:
	      return renvora_data_type_t.RENVORA_BYTE;
	    case 2:
	      return renvora_data_type_t.RENVORA_SHORT;
	    case 3:
	      return renvora_data_type_t.RENVORA_LONG;
	    case 4:
	      return renvora_data_type_t.RENVORA_INTEGER;
	    case 5:
	      return renvora_data_type_t.RENVORA_FLOAT;
	    case 6:
	      return renvora_data_type_t.RENVORA_DOUBLE;
	    case 7:
	      return renvora_data_type_t.RENVORA_INT64;
	    case 8:
	      return renvora_data_type_t.RENVORA_STRING;
	    case 20:
	      return renvora_data_type_t.RENVORA_VARIANT;
	    default:
	      return renvora_data_type_t.RENVORA_DATA_TYPE_INVALID;
	    }
	}

	
	int renvora_tcp_get_data_type (int datanumber) throws RenvoRaCommunicationError 
	{
	  // Returns the raw type code from the device, or 0 on the -1 paths.
	  init_ati (k_GetDataType);
	  setInteger(ati.req.data, 0, datanumber);
	  ati.req.used = 4;
	
	  if (tcp_write_request (ati, null) == -1)
	    return 0;
	
	  if (tcp_read_response (ati, 4, null) == -1)
	    return 0;
	
	  return extractInt (ati.resp.data, 0);
	}

	
	int renvora_tcp_get_data_length (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_GetDataLength, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	  return result[0];
	}

	
	void renvora_tcp_clear_data (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_Clear_Data, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	}

	
	int renvora_tcp_fifo_full (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_GetFifoCount, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	  return result[0];
	}

	
	int renvora_tcp_fifo_empty (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_GetFifoEmpty, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	  return result[0];
	}

	
	void renvora_tcp_fifo_clear (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { k_ClearFifo, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	}

	
	void renvora_tcp_get_data_or_fifo_int32 (int datanumber, int[] data, int start,
					    int count, int get_fifo)
			throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	  if (count < 1)
	    throw new IllegalArgumentException("get_data count < 1");
	
	  if (get_fifo == 1)
	    init_ati (k_GetFifo);
	  else
	    init_ati (k_GetData);
	  // Request parameters: DATA or FIFO number, start index and count.
	  ati.req.used = 12;
	  setInteger(ati.req.data, 0, datanumber);
	  setInteger(ati.req.data, 4, start);
	  setInteger(ati.req.data, 8, count);
	  ati.req.max = count * 4;
	
	  if (tcp_write_request (ati, null) == -1)
	    return;
	
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	
	  // The first 12 reply bytes went into ati.resp and were swapped; the first int is the type of
	  // the source array.
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type (extractInt (ati.resp.data, 0));
	
	  /* Translate this with the datatype information later */
	
	  int count_b = count * bytes_per_value (renvora_datatype);
	
	  // Unsized type: status 150 is stored, the pending payload is drained so the stream stays
	  // aligned, and the call returns with data untouched.
	  if (bytes_per_value (renvora_datatype) < 0)
	    {
	      ati.status = 150;
	      tcp_discard_pending (ati);
	      return;
	    }
	
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
	    throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	
	  // Raw payload, not swapped: count elements of the source type, little-endian.
	  if (tcp_read_pending (ati, count_b, resp) == -1)
	    return;
	
	  // A 4-byte status trailer follows the data; a nonzero value leaves data unchanged.
	  if (tcp_read_pending (ati, 4, null) == -1)
	    return;
	
	  if (extractInt (ati.resp.data, 0) != 0)
	    return;
	
	  // Int sources are copied as they are; float and double sources are truncated toward zero.
	  switch (renvora_datatype) {
	  case RENVORA_LONG:
	  case RENVORA_INTEGER:
  		convert_data_from_stream_to_int(buf, data, count);
	    break;
	  case RENVORA_FLOAT:
	  {
	  	float[] fdata = new float[count];
	  	convert_data_from_stream_to_float(buf, fdata, count);
		convert_data_from_float_to_int(fdata, data, count);
  		break;
  	  }
	  case RENVORA_DOUBLE:
	  {
	  	double[] ddata = new double[count];
	  	convert_data_from_stream_to_double(buf, ddata, count);
		convert_data_from_double_to_int(ddata, data, count);
	    break;
	  }
	  default:
	    break;
	}  
	}

	
	void renvora_tcp_get_data_or_fifo_int64 (int datanumber, long[] data, int start,
			int count, int get_fifo)
						throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
	  	throw new IllegalArgumentException("get_data count < 1");
	  
	  if (get_fifo == 1)
	    init_ati (k_GetFifo);
	  else
	    init_ati (k_GetData);
	  
	  ati.req.used = 12;
	  setInteger (ati.req.data, 0, datanumber);
	  setInteger (ati.req.data, 4, start);
	  setInteger (ati.req.data, 8, count);
	  ati.req.max = count * 4;
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt (ati.resp.data, 0));
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value(renvora_datatype);
	  
	  if (bytes_per_value(renvora_datatype) < 0)
	    {
	    ati.status = 150;
	    tcp_discard_pending(ati);
	    return;
	    }
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending(ati, 4, null) == -1)
	    return;
	  
	  if (extractInt(ati.resp.data, 0) != 0)
	    return;
	  
	  switch (renvora_datatype) {
	  	case RENVORA_LONG:
	  	case RENVORA_INTEGER:
	  	{
		  	int[] idata = new int[count];
		  	convert_data_from_stream_to_int(buf, idata, count);
			// Int sources are sign-extended to long.
			convert_data_from_int_to_long(idata, data, count);
			break;
	  	}
	  	case RENVORA_FLOAT:
	  	{
		  	float[] fdata = new float[count];
		  	convert_data_from_stream_to_float(buf, fdata, count);
			convert_data_from_float_to_long(fdata, data, count);
	  		break;
	  	}
	  	case RENVORA_DOUBLE:
	  	{
		  	double[] ddata = new double[count];
		  	convert_data_from_stream_to_double(buf, ddata, count);
			convert_data_from_double_to_long(ddata, data, count);
	  		break;
	  	}
	  	default:
	  		break;
	  }  
	}


	void renvora_tcp_get_data_or_fifo_int8 (int datanumber, byte[] data, int start, int count, int get_fifo)
		throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
	  	throw new IllegalArgumentException("get_data count < 1");

	  if (get_fifo == 1)
	    init_ati (k_GetFifo);
	  else
	    init_ati (k_GetData);
	  ati.req.used = 12;
	  setInteger (ati.req.data, 0, datanumber);
	  setInteger (ati.req.data, 4, start);
	  setInteger (ati.req.data, 8, count);
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt(ati.resp.data, 0));
	  
	  // Only 1-byte types, byte and string, are accepted; any other type drains the payload and
	  // returns without setting a status.
	  if (bytes_per_value(renvora_datatype) != 1)
	    { tcp_discard_pending (ati); return; }
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value (renvora_datatype);
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending(ati, 4, null) == -1)
	    return;
	  
	  if (extractInt(ati.resp.data, 0) != 0)
	    return;
	  
	  // Copies exactly count bytes; no terminator is added.
	  System.arraycopy(buf, 0, data, 0, count);
	}

	
	void renvora_tcp_get_data_or_fifo_float (int datanumber, float[] data, int start, int count, int get_fifo)
			throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
		throw new IllegalArgumentException("get_data count < 1");
	  
	  if (get_fifo == 1)
	    init_ati (k_GetFifo);
	  else
	    init_ati (k_GetData);
	  ati.req.used = 12;
	  setInteger( ati.req.data, 0, datanumber);
	  setInteger(ati.req.data, 4, start);
	  setInteger(ati.req.data, 8, count);
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type (extractInt (ati.resp.data, 0));
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value(renvora_datatype);
	  
	  if (bytes_per_value(renvora_datatype) < 0)
	    {
	    ati.status = 150;
	    tcp_discard_pending(ati);
	    return;
	    }
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending (ati, 4, null) == -1)
	    return;
	  
	  if (extractInt (ati.resp.data, 0) != 0)
	    return;
	  
	  switch (renvora_datatype)
	    {
	    	case RENVORA_LONG:
	    	case RENVORA_INTEGER:
	    	{
	    		int[] idata = new int[count];
	    		convert_data_from_stream_to_int(buf, idata, count);
	    		// Ints above 2^24 may round: 16777217 becomes 16777216.0f.
	    		convert_data_from_int_to_float(idata, data, count);
	    		break;
	    	}
	    	case RENVORA_FLOAT:
	    	{
	  		 	convert_data_from_stream_to_float(buf, data, count);
	  			break;
	    	}
	    	case RENVORA_DOUBLE:
	    	{
			  	double[] ddata = new double[count];
			  	convert_data_from_stream_to_double(buf, ddata, count);
				convert_data_from_double_to_float(ddata, data, count);
				break;
	    	}
	    	default:
	    		break;
	    }
	}

	
	void renvora_tcp_get_data_or_fifo_double (int datanumber, double[] data, int start, int count, int get_fifo)
			throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
	  	throw new IllegalArgumentException("get_data count < 1");

	  if (get_fifo == 1)
	    init_ati (k_GetFifo);
	  else
	    init_ati (k_GetData);
	  ati.req.used = 12;
	  setInteger(ati.req.data, 0, datanumber);
	  setInteger(ati.req.data, 4, start);
	  setInteger(ati.req.data, 8, count);
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type (extractInt (ati.resp.data, 0));
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value(renvora_datatype);
	  
	  if (bytes_per_value(renvora_datatype) < 0)
	    {
	    ati.status = 150;
	    tcp_discard_pending(ati);
	    return;
	    }
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending(ati, 4, null) == -1)
	    return;
	  
	  if (extractInt(ati.resp.data, 0) != 0)
	    return;
	  
	  switch (renvora_datatype)
	    {
	    	case RENVORA_LONG:
	    	case RENVORA_INTEGER:
	    	{
	    		int[] idata = new int[count];
	    		convert_data_from_stream_to_int(buf, idata, count);
	    		convert_data_from_int_to_double(idata, data, count);
	    		break;
	    	}
	    	case RENVORA_FLOAT:
	    	{
			  	float[] fdata = new float[count];
			  	convert_data_from_stream_to_float(buf, fdata, count);
				convert_data_from_float_to_double(fdata, data, count);
	    		break;
	    	}
	    	case RENVORA_DOUBLE:
	    	{
	  		 	convert_data_from_stream_to_double(buf, data, count);
	  			break;
	    	}
	    	default:
	    		break;
	    }
	}


    String renvora_tcp_get_data_string(int datanumber, int max_count) throws RenvoRaCommunicationError
    {
    	byte[] str = new byte[max_count];

    	if (max_count < 1)
    		return "";

    	// T12 reads raw bytes from index 0.
    	if (ati.processortype == PROCESSOR_T12)
    	{
    		renvora_tcp_get_data_or_fifo_int8(datanumber, str, 0, max_count, 0);
    		return new String(str);
    	}

    	str = new byte[4 * (max_count + 1)];
    	int[] idata = new int[max_count + 1];

    	// One extra value is read because element 1 holds the length and the characters follow it.
    	// This matches the layout written by renvora_tcp_set_data_string.
    	renvora_tcp_get_data_or_fifo_int32(datanumber, idata, 1, max_count + 1, 0);

    	int i;
    	for (i=0; i<max_count + 1; i++)
    	{
    		str[i] = (byte)idata[i];
    	}

    	// the first value holds the string length
    	int strlen = idata[0];

    	char[] tmp = new char[strlen];
    	for (i=0; i<strlen; i++)
    	{
    		int val;
    		val = idata[i + 1];
    		// each value is one UTF-16 unit, as renvora_tcp_set_data_string writes it
    		if ((val > 0) && (val < 65536))
    			tmp[i] = (char)val;
			else
			{
				// a value outside 1..65535 ends the string
				tmp[i] = 0;
				break;
			}
    	}

    	// new String keeps zero chars as characters instead of stopping at the first one, so the
    	// result is always strlen characters long.
    	return new String(tmp);
    }


    int renvora_tcp_string_length(int datanumber) throws RenvoRaCommunicationError
    {
    	int[] from_values = new int[4];

    	// T12 asks for the size with k_GetDataStringSize; other processors read element 1 of the
    	// int array.
    	if (ati.processortype == PROCESSOR_T12)
    	{
    		int to_values[] = new int[] {k_GetDataStringSize,  datanumber, 0, 0};
    		command_4p4(to_values, from_values);
    	}
    	else
    	{
    		// Element 1 of the array holds the string length, as written by
    		// renvora_tcp_set_data_string.
    		renvora_tcp_get_data_or_fifo_int32(datanumber, from_values, 1, 1, 0);
    	}
    	return from_values[0];
    }


    void renvora_tcp_get_data_info(int datanumber, int[] values) throws RenvoRaCommunicationError
    {
    	// Reply ints: type code, size, FIFO flag and FIFO fill level, in the order the set methods
    	// read them.
    	init_ati(k_GetDataInfo);
    	setInteger(ati.req.data, 0, datanumber);
    	ati.req.used = 4; 											// used bytes in Buffer
    	if (tcp_write_request(ati, null) == -1)
    		return; //Error
    	// The reply lands in ati.resp, whose mode 2 from init_ati swaps the four ints into host
    	// order.
    	if (tcp_read_response(ati, 4*4, null) == -1)          		// don't convert anything
    		return; //Error

    	// convert the received 4*4 bytes to the 4 integers
    	values[0] = extractInt(ati.resp.data, 0);
    	values[1] = extractInt(ati.resp.data, 4);
    	values[2] = extractInt(ati.resp.data, 8);
    	values[3] = extractInt(ati.resp.data, 12);
    }


    void renvora_tcp_set_data_or_fifo_int8(int datanumber, byte[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    	if (count < 1)
    		throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return;

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check array size
        if (data_size < start - 1 + count)
        {
        	// Example: size 100, start 95 and count 10 need 104 elements, so the write fails.
        	throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == PROCESSOR_T12)
        {
        	// The free room is size minus fill: size 1000 and fill 950 leave 50, so 60 values fail
        	// with 101.
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("There is not enough space left in fifo "+datanumber, "Nicht genug Platz übrig in Fifo "+datanumber, Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_BYTE:
        	case RENVORA_STRING:
        		// Byte destinations send the caller's array as it is; req.used below limits what
        		// is sent to count_b bytes.
        		req.data = data;
        		break;
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		int[] idata = new int[count];
        		// Each byte is sign-extended: 0xC8 becomes -56.
        		convert_data_from_byte_to_int(data, idata, count);
        		convert_data_from_int_to_stream(idata, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		float[] fdata = new float[count];
        		for (int i = 0; i < count; i++) {
        			fdata[i] = (float)data[i];
        		}
        		convert_data_from_float_to_stream(fdata, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		double[] ddata = new double[count];
        		for (int i = 0; i < count; i++) {
        			ddata[i] = (double)data[i];
        		}
        		convert_data_from_double_to_stream(ddata, req.data, count);
        		break;
        	default:
        		break;
        }

        if (set_fifo == 1)
        	init_ati(k_SetFifo);
        else
        	init_ati(k_SetData);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        // The fourth parameter repeats the destination type code from the info reply.
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        // Reads only the header; a nonzero status throws, and any payload stays pending.
        tcp_read_response(ati, 0, null);           // don't convert anything
    }


    void renvora_tcp_set_data_or_fifo_int32(int datanumber, int[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    	if (count < 1)
    		throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return;

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check if array is declared
        if (adt == renvora_data_type_t.RENVORA_DATA_TYPE_INVALID)
        {
        	throw new RenvoRaCommunicationError("The Data array is not declared", "Das Data ist nicht deklariert", Language, 103);
        }
    	// check array size
        if (data_size < start - 1 + count)
        {
        	if (set_fifo == 0)
        		throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        	else
        		throw new RenvoRaCommunicationError("The Fifo is too small or not enough values", "Das Fifo-Feld ist zu klein oder nicht genug Daten", Language, 101);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == PROCESSOR_T12)
        {
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("The Fifo is too small or not enough values", "Das Fifo-Feld ist zu klein oder nicht genug Daten", Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		convert_data_from_int_to_stream(data, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		float[] fdata = new float[count];
        		for (int i = 0; i < count; i++) {
        			fdata[i] = (float)data[i];
        		}
        		convert_data_from_float_to_stream(fdata, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		double[] ddata = new double[count];
        		for (int i = 0; i < count; i++) {
        			ddata[i] = (double)data[i];
        		}
        		convert_data_from_double_to_stream(ddata, req.data, count);
        		break;
        	case RENVORA_BYTE:
        	case RENVORA_STRING:
        		// Byte destinations keep the low 8 bits: 300 becomes 44.
        		convert_data_from_int_to_byte(data, req.data, count);
        		break;
        	case RENVORA_SHORT:
        		for (int i = 0; i < count; i++) {
        			// Shorts go low byte first.
        			req.data[2 * i] = (byte)data[i];
        			req.data[2 * i + 1] = (byte)(data[i] >> 8);
        		}
        		break;
        	case RENVORA_INT64:
        		long[] ldata = new long[count];
        		// Sign-extended to long, then written as 8 little-endian bytes.
        		convert_data_from_int_to_long(data, ldata, count);
        		convert_data_from_long_to_stream(ldata, req.data, count);
        		break;
        	default:
        		break;
        }

        if (set_fifo == 1)
        	init_ati(k_SetFifo);
        else
        	init_ati(k_SetData);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        tcp_read_response(ati, 0, null);           // don't convert anything
    }


    void renvora_tcp_set_data_or_fifo_float(int datanumber, float[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

        if (count < 1)
        	throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return;

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check array size
        if (data_size < start - 1 + count)
        {
        	throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == PROCESSOR_T12)
        {
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("There is not enough space left in fifo "+datanumber, "Nicht genug Platz übrig in Fifo "+datanumber, Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		int[] idata = new int[count];
        		// Float to int truncates toward zero.
        		convert_data_from_float_to_int(data, idata, count);
        		convert_data_from_int_to_stream(idata, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		convert_data_from_float_to_stream(data, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		double[] ddata = new double[count];
        		convert_data_from_float_to_double(data, ddata, count);
        		convert_data_from_double_to_stream(ddata, req.data, count);
        		break;
        	default:
        		break;
        }

        if (set_fifo == 1)
        	init_ati(k_SetFifo);
        else
        	init_ati(k_SetData);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        tcp_read_response(ati, 0, null);           // don't convert anything
    }


    void renvora_tcp_set_data_or_fifo_double(int datanumber, double[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

        if (count < 1)
        	throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return; //Error

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check array size
        if (data_size < start - 1 + count)
        {
        	throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == PROCESSOR_T12)
        {
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("There is not enough space left in fifo "+datanumber, "Nicht genug Platz übrig in Fifo "+datanumber, Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		int[] idata = new int[count];
        		for (int i = 0; i < count; i++) {
        			// The cast truncates and clamps to the int range.
        			idata[i] = (int)data[i];
        		}
        		convert_data_from_int_to_stream(idata, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		float[] fdata = new float[count];
        		convert_data_from_double_to_float(data, fdata, count);
        		convert_data_from_float_to_stream(fdata, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		convert_data_from_double_to_stream(data, req.data, count);
        		break;
        	default:
        		break;
        }

        if (set_fifo == 1)
        	init_ati(k_SetFifo);
        else
        	init_ati(k_SetData);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        tcp_read_response(ati, 0, null);           // don't convert anything
    }


    void renvora_tcp_set_data_string(int datanumber, String s, int max_count) throws RenvoRaCommunicationError
    {
        int length = s.length();
        if (length > max_count)
        	length = max_count;

        // T12 writes bytes plus a zero from index 0; others write {length, chars, 0} from index 1.
        // max_count caps the length before either layout is built.
        if (ati.processortype == PROCESSOR_T12)
        {
        	// the string bytes from the 0. index, followed by a terminating zero
        	byte[] stringdata =  s.substring(0, length).getBytes();
        	int strlen = stringdata.length + 1;
        	byte[]data = new byte[strlen];
        	System.arraycopy(stringdata, 0, data, 0, strlen - 1);
        	data[strlen - 1] = 0;
        	renvora_tcp_set_data_or_fifo_int8(datanumber, data, 0, strlen, 0);
        }
        else
        {
        	// the string length first, then the string from the 1. index
        	int[] data = new int[length + 2];    // +1 for the additional char and +1 for the length
        	data[0] = length;
        	for (int i = 0; i < length; ++i)
        		data[i + 1] = s.charAt(i);
        	data[length + 1] = 0;
        	renvora_tcp_set_data_or_fifo_int32(datanumber, data, 1, length + 2, 0);
        }
    }


    void convert_data_from_stream_to_int(byte[] from_data, int[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		// Little-endian, 4 bytes per int.
    		to_data[i] = extractInt(from_data, i * 4);
    	}
    }


    void convert_data_from_stream_to_long(byte[] from_data, long[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		// extractLong reads 8 bytes with the first byte most significant.
    		to_data[i] = extractLong(from_data, i * 8);
    	}
    }


    void convert_data_from_stream_to_float(byte[] from_data, float[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		to_data[i] = Float.intBitsToFloat(extractInt(from_data, i * 4));
    	}
    }


    void convert_data_from_stream_to_double(byte[] from_data, double[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		// 8 bytes per value, little-endian; wrap with offset and length views part of the
    		// array without copying it.
    		to_data[i] = ByteBuffer.wrap(from_data, i * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    	}
    }


	void convert_data_from_int_to_stream(int[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			setInteger(to_data, i * 4, from_data[i]);
		}
	}


	void convert_data_from_long_to_stream(long[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			setLong(to_data, i * 8, from_data[i]);
		}
	}


	void convert_data_from_float_to_stream(float[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			setInteger(to_data, i * 4, Float.floatToIntBits(from_data[i]));
		}
	}


	void convert_data_from_double_to_stream(double[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Writes through a view of to_data, so the bytes land in the caller's array.
			ByteBuffer.wrap(to_data, i * 8, 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(from_data[i]);
		}
	}


	void convert_data_from_float_to_int(float[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Truncates toward zero; NaN gives 0, and values beyond the int range give
			// Integer.MIN_VALUE or MAX_VALUE. Example: 3e10f becomes 2147483647.
			to_data[i] = (int)from_data[i];
		}
	}


	void convert_data_from_float_to_long(float[] from_data, long[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (long)(from_data[i]);
		}
	}


	void convert_data_from_float_to_double(float[] from_data, double[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (double)from_data[i];
		}
	}


	void convert_data_from_byte_to_int(byte[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Sign extension: byte 0xFF becomes -1.
			to_data[i] = from_data[i];
		}
	}


	void convert_data_from_int_to_byte(int[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Keeps the low 8 bits: 300 becomes 44, 255 becomes -1.
			to_data[i] = (byte)from_data[i];
		}
	}


	void convert_data_from_int_to_float(int[] from_data, float[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Exact up to 2^24; larger magnitudes round to the nearest float.
			to_data[i] = (float)from_data[i];
		}
	}


	void convert_data_from_int_to_double(int[] from_data, double[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (double)from_data[i];
		}
	}


	void convert_data_from_int_to_long(int[] from_data, long[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (long)from_data[i];
		}
	}


	void convert_data_from_long_to_int(long[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Keeps the low 32 bits: 0x100000005 becomes 5.
			to_data[i] = (int)from_data[i];
		}
	}


	void convert_data_from_double_to_float(double[] from_data, float[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Rounds to the nearest float; magnitudes beyond float's range become infinity.
			to_data[i] = (float)from_data[i];
		}
	}


	void convert_data_from_double_to_int(double[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Truncates toward zero and clamps to the int range; NaN gives 0.
			to_data[i] = (int)from_data[i];
		}
	}


	void convert_data_from_double_to_long(double[] from_data, long[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Truncates toward zero and clamps to the long range; NaN gives 0.
			to_data[i] = (long)from_data[i];
		}
	}


	int map_error_code(int renvora_error)
	{
	  // Translates device status codes from the TCP header into the driver's codes: -100 and -31
	  // to 100, -35 to 205, -32 to 102, -5 to 2002, -1 to 2001. Other codes, 0 included, pass
	  // through, so tcp_read_response throws them as they are.
	  switch(renvora_error) {
	    case -100:
	    case -31:
	      renvora_error = 100;
	      break;
	    case -35:
	      renvora_error = 205;
	      break;
	    case -32:
	      renvora_error = 102;
	      break;
	    case -5:
	      renvora_error = 2002;
	      break;
	    case -1:
	      renvora_error = 2001;
	      break;
	    default:
	      break;
	  }
	  return renvora_error;
	}

}
