package de.renvora.driver;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.ByteBuffer;

/**
 * Talks to one RenvoRa system over a single UDP socket. Every request/reply exchange holds the lock
 * on ds, so exchanges from different threads never interleave on the socket.
 * <p>
 * Direct datagram access to RenvoRa data arrays and FIFOs. Every request/reply exchange on ds runs
 * inside synchronized (ds) so that threads sharing the socket cannot interleave packets. Each
 * adl.enter is matched by adl.leave on every exit path, including before each throw.
 * <p>
 * Each public call brackets its work with adl.enter and adl.leave when a debug listener is set,
 * and calls leave before returning or throwing so the listener's nesting stays balanced. The value
 * of renvora_tcp_or_udp() picks the path: 0 uses the renvora_tcp_* helpers, 2 packs a four-int request
 * for standardCall, and anything else is reported as a network error with code 2000.
 * <p>
 * Device access over a DatagramSocket, with a parallel renvora_tcp_* path. Every public method
 * brackets its work with adl.enter and adl.leave when a listener is set. Language 1 selects the
 * English text of argument errors.
 * <p>
 * Each operation dispatches on renvora_tcp_or_udp(): 0 calls the matching renvora_tcp_ helper, 2 sends
 * a four-int request through standardCall, and any other value fails with RenvoRaCommunicationError
 * code 2000. When adl is set, it receives enter at the start of a call and leave on the way out.
 * <p>
 * Every transfer builds its header in the one shared ati and reads its reply through it, so a
 * reply's fields hold only until the next call.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants
{

    private final int k_3plus1 = 0;

    private final int k_GetPar = 1;
    private final int k_Start = 2;
    private final int k_Stop = 3;
    private final int k_lMemory = 5;
    private final int k_SetPar = 6;

    private final int k_Clear_Data = 9;

    private final int k_GetDataLength = 11;
    private final int k_MemoryAll = 12;

    private final int k_ClearProcess = 14;
    private final int k_ADC = 15;
    private final int k_DAC = 16;
    private final int k_GetDigin = 17;
    private final int k_SetDigout = 18;
    private final int k_GetDigout = 19;
    private final int k_Auslastung = 20;
    private final int k_ClearFifo = 21;
    private final int k_GetFifoEmpty = 22;
    private final int k_GetFifoCount = 23;
    private final int k_LadeBin = 4;
    private final int k_GetDataStringSize = 44;
    private final int k_GetDataInfo = 45;
    private final int k_GetDataType = 100;
    private final int k_GetData = 7;
    private final int k_GetDataShiftedHandshake = 107;
    private final int k_GetDatasmall = 207;
    private final int k_SetData = 8;
    private final int k_SetDataLastStatus = 108;
    private final int k_CreateData = 10;
    private final int k_GetParAll = 13;
    private final int k_GetFifo = 24;
    private final int k_GetFifoRetry = 124;
    private final int k_SetFifo = 25;
    private final int k_SetFifoRetry = 125;
    private final int k_Boot = 50;
    private final int k_ARMVersion = 1000;
    private final int k_TestVersion = 255;
    private final int k_Authenticate = 300;
    private final int k_GetMemoryDSP = 1000000;
	
	// Interne Fehlercodes:
    private final int k_ok = 0;
    private final int k_Data_is_to_small = 100;
    private final int k_Fifo_is_to_small = 101;
    private final int k_Fifo_to_less_data = 102;
    private final int k_Mem_Error = 150;
    private final int k_File_not_found = 200;
    private final int k_File_not_binaer = 202;
    private final int k_File_not_valid = 203;
    private final int k_File_not_btl = 204;
    private final int k_WrongBinFile = 205;
    // Fehlercodes der Kommunikation:
    private final int k_error_tcp_error = 2000;
    // timeout while read
    private final int k_error_tcp_timout_read = 2001;
    // password is not accepted
    private final int k_error_tcp_password = 2002;
    
    // data types which may be transferred to the RenvoRa-System as constants:
    static final int DATATYPE_INT = 3;
    static final int DATATYPE_LONG = 4;
    static final int DATATYPE_FLOAT = 5;
    static final int DATATYPE_DOUBLE = 6;
    static final int DATATYPE_PACKED_INT = 2;
    private final DatagramSocket ds;
    /**
     * Starts at 1 and stays within 1 to Integer.MAX_VALUE - 1, so index 0 never goes out. The
     * zero-filled reply buffer in sendAndWaitForAnswer32Byte therefore cannot match a request
     * before a real reply has arrived.
     */
    private volatile int currentPacketIndex = 1;
    private final InetAddress Connection;
    final String Password;
    final static int GETDATASH_MIN_REQ = 6;
    final static int GETDATASH_MAX_REQ = 30;
    /**
     * 40 slots: GETDATASH_MAX_REQ requests plus 10 more.
     */
    final static int GETDATASH_QUEUE_SIZE = GETDATASH_MAX_REQ + 10;
	/*
	 * Configuration parameters:
	 * 
	 * - maximum number of errors which can occur until program aborts, - maximum waiting time the
	 * library should accept without a packet from the RenvoRa-hardware, - maximum size of a real data
	 * block that can be transferred in one packet, - maximum time the RenvoRa hardware should accept
	 * without sending a packet back.
	 */
    
    final int AllowedErrors; // Defines how much UDP packets can get lost in
                             // this direction
    final int MaxPacketDelay;
    final int DataBlockSize;
    final int ADwTimeout;
    final int NumWaits;
    final int WaitTime;
    final int Hostlink;
    final int Port;

    // Prozessortypen
    final int PROCESSOR_T2 = 2;
    final int PROCESSOR_T4 = 4;
    final int PROCESSOR_T5 = 5;
    final int PROCESSOR_T8 = 8;
    final int PROCESSOR_T9 = 9;
    final int PROCESSOR_T10 = 1010;
    final int PROCESSOR_T11 = 1011;
    final int PROCESSOR_T12 = 1012;

    // Debug-Listener, null, so lange niemand einen Listener haben will:
    /**
     * Null disables tracing, and every trace call is guarded by a null check.
     */
    RenvoRaDebugListener adl = null; //only for debug purposes

    // Message Language
    /**
     * A value of 1 selects the English message texts; any other value selects the German ones.
     * Any value other than 1 selects German messages, including 0 and negative values.
     */
    int Language = 1; // 1: English messages, otherwise German

    // Firmware version number of the RenvoRa system
    /**
     * 0 means not yet queried; getArmVersion fills it in.
     */
    volatile int version = 0;

    // Version number of the driver, sent with each command
    final int DLLVersion = 3000447;

    public class myVARIANT
    {

        public short typ;
        public int idummy;
        public short sdummy;
        public long val;

    }

    // Type codes for myVARIANT
    final int MY_VARIANT_EMPTY = 0;
    final int MY_VARIANT_NULL = 1;
    final int MY_VARIANT_INT16 = 2;
    final int MY_VARIANT_INT32 = 3;
    final int MY_VARIANT_FLOAT = 4;
    final int MY_VARIANT_DOUBLE = 5;
    final int SMALL_REQ_SIZE = 0x00002800;
    final int RENVORA_TCP_MAGIC_FLAG_REQUEST = 1118650900;
    final int RENVORA_TCP_MAGIC_FLAG_RESPONSE = 1118650963;
    final int RENVORA_HTONL = 1;
    final int RENVORA_NTOHL = 2;

    enum renvora_data_type_t
    {

      /** Value is not defined */
      RENVORA_DATA_TYPE_INVALID,
      RENVORA_BYTE, /* 8 bit signed integer */
      RENVORA_SHORT, /* 16 bit signed integer */
      RENVORA_LONG, /* 32 bit signed integer */
      RENVORA_INTEGER, /* 32 bit signed integer */
      RENVORA_FLOAT, /* 32 bit IEEE Float (single) */
      RENVORA_DOUBLE, /* 64 bit IEEE Double */
      RENVORA_INT64, /* 64 bit signed integer */
      RENVORA_STRING, /* string, one byte per value */
      RENVORA_VARIANT;
    }

    public class renvora_tcp_header_t
    {

        /** magic flag */
        public int magic_flag;
        /**
         * request-number (to reliable catch message status and to avoid messing
         * up frames)
         */
        public int req_count;
        /**
         * bytes following this header
         */
        public int length;
        /**
         * command on client request, status on server reply
         */
        public int command_or_status;
    }

    /**
     * Response buffer for the TCP helpers: data holds max bytes, and used counts how many of them
     * have been filled.
     * <p>
     * Describes one request or reply buffer. used must not exceed max, and data must hold at least
     * max bytes.
     * <p>
     * This is the payload buffer passed alongside ati: max is its capacity and used is the byte
     * count to send or receive. All calls here set do_convert to 0, and data may be the caller's own
     * array.
     */
    public class renvora_tcp_buffer_t
    {

        /**
         * allocated buffer size, the maximum number of bytes that can be stored in this buffer
         */
        public int max;
        /**
         * real amount of initialized data, the number of bytes that have been stored in this buffer
         */
        public int used;
        /**
         * conversion mode of the data: 0=no convertion, 1 and 2 = 4-byte byte order convertion
         */
        public int do_convert;
        /**
         * the data itself, a [max]-sized buffer for real data
         */
        public byte[] data;
        /**
         * data holds character data, as char field for TCP answer
         */
        public boolean as_char;

    }

    public class renvora_tcp_info_t
    {

        /**
         * connected RenvoRa server system
         */
        public InetAddress server_addr;
        /**
         * RenvoRa firmware version
         */
        public int firmware_version;
        /**
         * RenvoRa beta-firmware version
         */
        public int firmware_version_beta;
        /**
         * error number
         */
        public int error_number;
        /**
         * processor type
         */
        public int processortype;
        /**
         * ok to go or not ...
         */
        public boolean connected;
		/**
		 * true after call to renvora_tcp_construct()
		 */
		public boolean initialized;
		/**
		 * network-connection
		 */
		public Socket socket;
		public int timeout_ms;
		/**
		 * max. size for read()/write() calls
		 */
		public int timeout_size;
		public int dll_version;
        /**
         * request-counter
         */
        public int req_count;
        /**
         * command request will ask server to do
         */
        public int command;
        /**
         * status returned by server
         */
        public int status;
        /**
         * request buffer
         */
        public renvora_tcp_buffer_t req;
        /**
         * number of response bytes pending
         */
        public int rx_pending;
        /**
         * response buffer
         */
        public renvora_tcp_buffer_t resp;
        InputStream stream_in;
        OutputStream stream_out;
    }

    /**
     * Until the version is known, only UDP is assumed.
     */
    volatile boolean supports_tcp = false;

    volatile boolean supports_udp = true;

    static final int RENVORA_TCP_OK = 0;
    static final int RENVORA_TCP_ERROR = 1;
    static final int RENVORA_UDP = 2;
    /**
     * Time 0 means never accessed, which forces a version probe in renvora_tcp_or_udp.
     */
    java.util.Date last_access = new java.util.Date(0);
    int tcp_status;
    /*****************************************
     **** Direct RenvoRaServ access via TCP ***
     *****************************************/
    /**
     * the connection info. Volatile so that a thread reading ati sees the latest assigned
     * reference, not a stale one.
     */
    /* * * * * * * * * *
     *
     * Other routines
     *
     * * * * * * * * */
    volatile renvora_tcp_info_t ati;

    /**
     * MaxPacketDelay and WaitTime are in milliseconds, as used by setSoTimeout and Thread.sleep.
     * Fails with SocketException if no local socket can be opened, and with
     * RenvoRaCommunicationError if the version query fails.
     */
    RenvoRaDirectDevice( InetAddress address, int port, String password, int allowedErrors, int maxPacketDelay,int dataBlockSize,int renvoraTimeout,int maxTryLater, int tryLaterWaitTime, int hostlink) throws SocketException, RenvoRaCommunicationError
    {
        // Initialisierung der Eigenschaften (= Verbindung zum richtigen RenvoRa-System):
        Connection = address;
        Port = port;
        Password = password;
        AllowedErrors = allowedErrors;
        MaxPacketDelay = maxPacketDelay;
        DataBlockSize = dataBlockSize;
        ADwTimeout = renvoraTimeout;
        NumWaits = maxTryLater;
        WaitTime = tryLaterWaitTime;
        Hostlink = hostlink;

        // Allocation of datagramm socket (port 0 = dynamisch vergebene Portadresse)
        ds = new DatagramSocket( 0 ); // Senden und Empfangen von der selben Portadresse
        // Vorsorglich noch etwas Speicher anfordern fuer die potentiell grossen Datenmengen, die wir uebertragen wollen:
        ds.setReceiveBufferSize( 140000 );
        
        renvora_tcp_construct();
        
        // RenvoRa-Systemversion erfragen
        try {
            version = getArmVersion();
        } catch (RenvoRaCommunicationError e) {
            ds.close();
            throw e;
        }
    }
 
    boolean newTryLater()
    {
        int version_local = version;
        // Reads the volatile once, so both range checks see the same value. True for firmware
        // versions 252 to 259 and 264 upward.
        return (version_local >= 252 && version_local <= 259) || version_local >= 264;
    }

    synchronized int incGetCurrentIndex()
    {
        if (adl != null)
        {
            adl.enter( "incCurrentIndex" );
        }

        // Aktueller Index wird zurueckgelesen
        int Result = currentPacketIndex;
        currentPacketIndex++; // fuer den naechsten Aufruf der Procedure incGetCurrentIndex
        // Wraps as soon as the counter reaches Integer.MAX_VALUE. That value is therefore never
        // handed out, and the increment never overflows to a negative number.
        if (currentPacketIndex > Integer.MAX_VALUE - 1)
        { // Wrap-Around kurz vor Integer.MAX_VALUE
            if (adl != null)
            {
                adl.message( "Wrapping Packet-Index around...", 100 );
            }

            currentPacketIndex = 1;
        }
        if (adl != null)
        {
            adl.leave();
        }

        // Wert von currentPacketIndex vor der Neuvergabe wird an die aufrufende Methode zurueckgegeben
        return Result;
    }

    int readAEIVersionIfUnknown() throws RenvoRaCommunicationError
    {
        if (version == 0)
        {
            // Double-checked under the same lock as all traffic on ds. Concurrent callers then
            // issue at most one version query, and version being volatile makes the result visible
            // to them.
            synchronized (ds)
            {
                if (version == 0)
                {
                    version = getArmVersion();
                }
            }
        }
        return version;
    }

    private void sendCommand( RenvoRaCommand adwc, int Index ) throws RenvoRaCommunicationError
    {
        if (adl != null)
        {
            adl.enter( "sendCommand ( RenvoRaCommand: " + adwc.getCommand() + ", " + Index + ")" );
        }

        // RenvoRaCommand mit den uebergebenen Eigenschaften fuellen
        adwc.setPacketIndex( Index );
        // Hostlink selects the RenvoRa channel and travels with every command.
        adwc.setLink( Hostlink ); // Welcher Kanal des RenvoRa-Systems?

        // Datagramm-Paket vorbereiten und absenden
        try
        {
            DatagramPacket d = adwc.getDatagram( Connection );
            ds.send( d );
        }
        catch (IOException ioe)
        {
            if (adl != null)
            {
                adl.message( "IOException -> RenvoRaCommunicationError in sendCommand", 100 );
                adl.leave();
            }
            throw new RenvoRaCommunicationError( "I/O-Error: " + ioe.getMessage(),
                    "E/A-Fehler: " + ioe.getMessage(), Language, k_error_tcp_error );
        }

        if (adl != null)
        {
            adl.leave();
        }

    }

    /**
     * Sends adwc and returns the first 32-byte reply carrying its index. Resends after a timeout
     * or status 5, and waits WaitTime after each try-later. The socket timeout exception is
     * rethrown once the timeouts exceed AllowedErrors.
     */
    private DatagramPacket sendAndWaitForAnswer32Byte( RenvoRaCommand adwc, int[] sentIndex )
            throws RenvoRaCommunicationError, SocketTimeoutException
    {
        if (adl != null)
        {
            adl.enter( "sendAndWaitForAnswer32Byte ( Command: " + adwc.getCommand() + ")" );
        }

        // Hilfsvariablen:
        int ResultPacketIndex = 0;
        int SocketTimeouts = 0;
        boolean timeoutOccured = false;

        // Standard-Pakete, also normales Paket mit 32 Byte Groesse als Datagramm-Paket anfordern:
        byte[] PacketData = new byte[32];
        // The index field at offset 4 must read 0 before the first receive. Since sent indices are
        // never 0, the inner receive loop always runs at least once.
        for (int n = 0; n < 32; n++)
        {
            PacketData[n] = 0;
        }
        // Replies longer than 32 bytes are cut to 32. Status sits at offset 0 and the index at
        // offset 4, both little-endian.
        DatagramPacket dp = new DatagramPacket( PacketData, 32 );

        // Zur Ueberwachung, wann nicht mehr auf Try-Later-Pakete reagiert werden soll, muessen
        // die Zaehler vermerkt werden:
        int TryLatersLeft = NumWaits;
        boolean TryLater = false;

        // Variable definieren, die nur dann logisch wird, wenn wir beim Empfangen einen falschen Packet-Index erhalten haben 
        boolean InvalidPacketIndex = false;

        // Synchronisation um ds, damit Senden und Empfangen nicht von anderen Threads unterbrochen werden
        synchronized (ds)
        {
            do
            {
                // Nach einem Timeout (ohne Try-Later) wird das erneute Senden gemeldet
                if (timeoutOccured && TryLater == false)
                {
                    if (adl != null)
                    {
                        adl.sendAgain( ResultPacketIndex, 0, adwc.getCommand() );
                    }
                }

                // Nach einem fehlerhaften PacketIndex wird kein neues Kommando gesendet
                if (InvalidPacketIndex == false)
                {
                    // Each send takes a fresh index, so a late reply to an earlier attempt is told
                    // apart from the reply to this one.
                    ResultPacketIndex = incGetCurrentIndex();
                    // Kommando absenden 
                    sendCommand( adwc, ResultPacketIndex );
                }

                // Reset von Variablen        
                InvalidPacketIndex = false;
                timeoutOccured = false;
                TryLater = false;

                // Und empfangen...
                try
                {
                    // Warten bis maximale Verzoegerungszeit bis zum Empfang verstrichen ist (dann Exception)
                    ds.setSoTimeout( MaxPacketDelay );

                    // So lange probieren, bis der richtige Packet-Index vorliegt.
                    // Oder ein Try-Later-Paket zurueckgibt.
                    // Oder ein Fehler auftreten.
                    while (extractInt( PacketData, 4 ) != ResultPacketIndex && TryLater == false)
                    {
                        // Only the packet just received counts as foreign: after a timeout,
                        // try-later or status 5 that follows a stray packet the command is sent again.
                        InvalidPacketIndex = false;
                        // Empfangen, m.a.W: PacketData fuellen mit dem wirklich eingehenden Daten vom Netzwerk
                        ds.receive( dp );

                        // Status und Index extrahieren
                        int status = extractInt( PacketData, 0 ); // Status
                        int packetIndexReceived = extractInt( PacketData, 4 ); // Index

                        if (adl != null)
                        {
                            if (status == -10)
                            {
                                // m.a.W. "Ich habe wieder ein TryLater erhalten":
                                adl.tryLater( ResultPacketIndex, NumWaits - TryLatersLeft );
                            }
                            else
                            {
                                if (packetIndexReceived != ResultPacketIndex)
                                {
                                    // Ein anderes Paket als erwartet ist eingetroffen
                                    adl.recvAgain( ResultPacketIndex, packetIndexReceived, adwc.getCommand() );
                                }
                            }
                        }

                        // Status -10 is a try-later. With newTryLater() firmware only a try-later
                        // carrying this request's index counts; with older firmware any try-later
                        // counts, whatever its index.
                        if (status == -10 && (newTryLater() == false || packetIndexReceived == ResultPacketIndex))
                        {
                            // Erhaltenes Paket beinhaltet aktuellen Zustand: Try-Later
                            if (adl != null)
                            {
                                adl.tryLater( packetIndexReceived, NumWaits - TryLatersLeft );
                            }

                            // Der Kernbefehl:
                            TryLater = true;
                            TryLatersLeft--;
                            try
                            {
                                Thread.sleep( WaitTime );
                            }
                            catch (InterruptedException ie)
                            {
                            }
                        }
                        else
                        {
                            if (packetIndexReceived != ResultPacketIndex)
                            {
                                if (adl != null)
                                {
                                    adl.message( "Erwarteter Paket-Index: " + ResultPacketIndex +
                                            ", erhaltener P.-I.: " + extractInt( PacketData, 4 ), 50 );
                                }

                                // m.a.W.: "Ignoriere dieses Paket und warte auf das naechste."
                                InvalidPacketIndex = true;
                            }
                            // Treiber vermutet hier einen Fehler.
                            // Wir geben ihn allerdings nicht direkt zurueck,
                            // sondern verhalten uns wie bei einem Socket-Timeout:
                            // Also versuchen wir, das Kommando nochmal zu schicken...
                            else if (status == 5)
                            {
                                if (adl != null)
                                {
                                    adl.message( "Fehler 5 aufgetreten, wird behandelt wie Socket-Timeout",
                                            50 );
                                }
                                timeoutOccured = true;
                            }
                        }
                    }

                }
                catch (SocketTimeoutException ste)
                {
                    // Erst nach mehr als AllowedErrors Timeouts den Fehler weitergeben,
                    // damit einzelne verlorene Pakete nicht sofort zum Abbruch fuehren.
                    if (SocketTimeouts > AllowedErrors)
                    {
                        if (adl != null)
                        {
                            adl.message( "SocketTimeoutException", 1 );
                            adl.leave();
                        }

                        // gibt diesen Fehler selbst weiter
                        throw ste;
                    }
                    else
                    {
                        if (adl != null)
                        {
                            adl.message( "Nichts empfangen....", 50 );
                        }
                    }

                    // Wir behandeln den Socket-Timeout gleich dem Fehlerstatus 5:
                    // Wir vermuten einen Fehler, versuchen aber zunaechst nochmal.            	
                    timeoutOccured = true;
                    // Worked example: with AllowedErrors = 3, timeouts one to four each cause a
                    // resend (checks 0 to 3), and the fifth timeout rethrows.
                    SocketTimeouts++;
                }
                catch (IOException ioe)
                {
                    if (adl != null)
                    {
                        adl.message( "I/O-Error: " + ioe.getMessage(), 1 );
                        adl.leave();
                    }

                    throw new RenvoRaCommunicationError( "I/O-Error: " + ioe.getMessage(),
                            "E/A-Fehler: " + ioe.getMessage(), Language, k_error_tcp_error );
                }
            }
			while (
			(timeoutOccured == true || TryLater == true) && TryLatersLeft > 0 &&
                    InvalidPacketIndex == false);
        }

        // Timeouts alone never reach this point, because they are bounded by AllowedErrors
        // instead. If NumWaits is 0, TryLatersLeft starts at 0 and every call fails here after a
        // single round, so NumWaits must be at least 1.
        if (TryLatersLeft <= 0)
        {
            throw new RenvoRaCommunicationError( "Too many Try-Later Packets received",
                    "Zu viele Try-Later-Pakete empfangen", Language, 16 );
        }

        if (adl != null)
        {
            adl.leave();
        }

        // Hands the index of the last request sent back to the caller.
        if (sentIndex != null)
        {
            sentIndex[0] = ResultPacketIndex;
        }

        // The buffer of dp holds the last reply received.
        return dp;
    }

    private DatagramPacket getVersionInfo() throws RenvoRaCommunicationError
    {
        if (adl != null)
        {
            adl.enter( "getVersionInfo ()" );
        }

        int[] Values = new int[4];
        Values[0] = 0;
        Values[1] = 0;
        Values[2] = 0;
        Values[3] = 0;

        // The command carries the currently known firmware version, which is 0 before the first
        // query, and DLLVersion.
        RenvoRaCommand adwc = new RenvoRaCommand( version, DLLVersion, Port );
        adwc.setCommand( k_TestVersion );
        adwc.setTimeout( ADwTimeout );
        adwc.setValues( Values );
        adwc.setPwd( Password );

        // jetzt Kommando senden und Antwort empfangen
        DatagramPacket dp = null;
        try
        {
            dp = sendAndWaitForAnswer32Byte( adwc, null );
        }
        catch (java.net.SocketTimeoutException ste)
        {
            if (adl != null)
            {
                adl.message( "SocketTimeoutException->RenvoRaCommunicationError in getVersionInfo ()", 1 );
                adl.leave();
            }

            // A version query that gets no reply is reported as a read timeout,
            // k_error_tcp_timout_read.
            throw new RenvoRaCommunicationError( "No Answer on request for version info, " + ste.getMessage(),
                    "Keine Antwort auf die Frage nach der Versions-Info, " + ste.getMessage(), Language,
                    k_error_tcp_timout_read );
        }
        if (adl != null)
        {
            adl.leave();
        }

        return dp;
    }

    /**
     * Little-endian: Value 0x01020304 at Index yields bytes 04 03 02 01. Buffer needs at least
     * Index + 4 bytes.
     */
    static void setInteger( byte[] Buffer, int Index, int Value )
    {
        for (int n = 0; n < 4; n++)
        {
            Buffer[n + Index] = (byte) ((Value << ((3 - n) * 8)) >>> 24);
        }
    }

    /**
     * Little-endian like setInteger. Buffer needs at least Index + 8 bytes.
     */
    static void setLong( byte[] Buffer, int Index, long Value )
    {
        for (int n = 0; n < 8; n++)
        {
            Buffer[n + Index] = (byte) ((Value << ((7 - n) * 8)) >>> 56);
        }
    }

    static int extractInt( byte[] b, int IndexFrom )
    {
        // Little-endian, the counterpart of setInteger. The long masks drop the sign extension of
        // each byte, so bytes FF 00 00 00 give 255, not -1.
        return (int) ((0x000000ffL & (long) b[IndexFrom])
                + (0x0000ff00L & ((long) b[IndexFrom + 1]) << 8)
                + (0x00ff0000L & ((long) b[IndexFrom + 2]) << 16)
                + (0xff000000L & ((long) b[IndexFrom + 3]) << 24));
    }

    public static long extractLong( byte[] b, int IndexFrom )
    {
        // Big-endian: b[IndexFrom] becomes the most significant byte, unlike extractInt and
        // setLong, which are little-endian.
        long result = 0;
        for (int i = 0; i < 8; i++)
        {
            result <<= 8;
            result |= (b[IndexFrom + i] & 0xFF);
        }

        return result;
    }

    static int reverseByteOrder( int i )
    {
        int res = 0;
        for (int n = 0; n < 4; n++)
        {
            // Swaps the byte order: 0x11223344 becomes 0x44332211. The mask removes the sign
            // extension of b, which would otherwise set higher bits for bytes of 0x80 and above.
            byte b = (byte) (i >>> 8 * (3 - n));
            res |= (b << (n * 8)) & (0XFF << (8 * n));
        }

        return res;
    }
    // Wir muessen zur Datenverarbeitung unterscheiden zwischen normalen
    // Integer-Daten,
    // die nur eine bestimmte MinBreite benoetigen, ...
    // und komprimierten Integer-Daten, die je Long-Wort 2 Integer setzen

    private DataToArrayConverter getDataFast( int DataNr, int IndexFirst, int IndexLast, int DataType )
            throws RenvoRaCommunicationError
    {
        if (adl != null)
        {
            adl.enter( "getDataFast (" + DataNr + ", " + IndexFirst + ", " + IndexLast + ", " + DataType + ")" );
        }

        // Diesen Parameter brauchen wir (unveraendert), um Feld-Teiluebertragungen anzusteuern:
        int OrigIndexFirst = IndexFirst;

        // Values ist das Array, das - nur das hier und keinerlei weitere Daten - an den ADwinkanal
        // gesandt wird.
        // Alle benoetigten Informationen werden kodiert in diesen uebertragen:
        int[] Values = new int[4];
        Values[0] = DataType;
        // und jetzt die Daten der Blockuebertragung hinein...
        Values[1] = DataNr + ((IndexLast - IndexFirst + 1) << 16);
        Values[2] = IndexFirst;
        Values[3] = IndexLast - IndexFirst + 1;

        // Anforderungen senden:
        RenvoRaCommand adwc = new RenvoRaCommand( version, DLLVersion, Port );
        adwc.setValues( Values );
        adwc.setCommand( k_GetDatasmall );
        adwc.setPwd( Password );

        // Fehlercode angelegt und initialisiert
        int ErrorCode = -10;

        // dtfa wird zum eigentlichen Nachladen der Daten-Pakete benoetigt:
        DataFieldTransfer dtfa = new DataFieldTransfer( Connection, ds, this );

        // Indexvariable, in die die Anzahl nachgeladener Worte geschrieben wird:
        int[] NumWordsReceived = new int[1]; // Integer-Array mit nur einem Feld
        NumWordsReceived[0] = 0; // Initialisiert, dass wir noch gar kein Wort bekommen haben

        // Zielarray je nach Datentyp
        DataToArrayConverter dtac = null;
        // Int and long data both land in an int array, one entry per requested word.
        if (DataType == DATATYPE_INT || DataType == DATATYPE_LONG)
        {
            dtac = new DataToIntArray( IndexLast - IndexFirst + 1, 0 );
        }
        else if (DataType == DATATYPE_FLOAT)
        {
            dtac = new DataToFloatArray( IndexLast - IndexFirst + 1, 0 );
        }
        // Jeweils halbe Anzahl an Integer-Werten...
        else
        {
            // Packed integers carry two values per word. A count of 7 gives 7 / 2 + 1 = 4 ints, so
            // an odd count still fits.
            dtac = new DataToIntArray( ((IndexLast - IndexFirst + 1) / 2) + 1, 0 );
        }

        // Synchronisation um ds, damit Senden und Empfangen nicht von anderen Threads unterbrochen werden
        synchronized (ds)
        {
            // Stops on the first code other than -10, or once NumWaits attempts fail. With
            // NumWaits = 0 no request is sent, and the method throws error 16.
            for (int n = 0; n < NumWaits && ErrorCode == -10; n++)
            {
                // ResultPacketIndex muss IMMER bei einem Requestpacket ausgewechselt werden.
                // Ansonsten beziehen sich die empfangenen Packete auf den falschen Request:
                int ResultPacketIndex = incGetCurrentIndex();
                sendCommand( adwc, ResultPacketIndex );

                // Wir erwarten jetzt einen Stream von Datagrammen mit Daten, die wir uns zusammensammeln
                // muessen
                ErrorCode = dtfa.receiveFast( IndexLast - IndexFirst + 1, // Anzahl gewuenschter Worte
                        dtac, // Zielarray
                        IndexFirst - OrigIndexFirst, // Offset im Zielarray
                		ResultPacketIndex, // PacketIndex zum erhalten
                		NumWordsReceived );

                // The count on the right is the remaining count, since IndexFirst has already
                // moved past the words received earlier.
                if (NumWordsReceived[0] < IndexLast - IndexFirst + 1)
                {
                    // War nicht vollstaendig erfolgreich. Anzeige:
                    if (ErrorCode == -10)
                    {
                        if (adl != null)
                        {
                            adl.tryLater( 0, ResultPacketIndex );
                        }

                        try
                        {
                            Thread.sleep( WaitTime );
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                    else if (ErrorCode != 0)
                    {
                        // Gefundene Fehlertreiberrueckgabewerte werden ebenso
                        // als RenvoRaCommunicationError weitergereicht
                        if (ErrorCode == -5)// Password-Fehler
                        {
                            throw new RenvoRaCommunicationError( "Wrong Password", "Falsches Passwort", Language,
                                    k_error_tcp_password );
                        }
                        else if (ErrorCode == 1)
                        {
                            throw new RenvoRaCommunicationError( "timeout to link", "Timeout beim Schreiben zum Link",
                                    Language, 1 );
                        }
                        else if (ErrorCode == 2)
                        {
                            throw new RenvoRaCommunicationError( "timeout from link", "Timeout beim Lesen vom Link",
                                    Language, 2 );
                        }
                        else
                        {
                            // Positive device codes are passed on as they are; negative ones
                            // become k_error_tcp_error.
                            throw new RenvoRaCommunicationError( "Error on RenvoRa System: " + ErrorCode,
                                    "Fehler " + ErrorCode + " auf dem RenvoRa-System", Language,
                                    ErrorCode > 0 ? ErrorCode : k_error_tcp_error );
                        }
                    }

                    // Empfangene Daten als erledigt rechnen und den Rest neu anfordern
                    IndexFirst += NumWordsReceived[0];
                    Values[2] = IndexFirst;
                    Values[3] = IndexLast - IndexFirst + 1;
                    Values[1] = DataNr + ((IndexLast - IndexFirst + 1) << 16);
                    adwc.setValues( Values );

                    // ErrorCode wird (nachdem er ja nun ausgewertet worden ist) auf den Standardfehlerwert
                    // zurueckgesetzt:
                    ErrorCode = -10;

                    // Wenn also irgendetwas uebertragen wurde, setzen wir n wieder auf 0, damit die Anzahl
                    // der Wiederholungsversuche nicht erschreckend hoch wird...
                    if (NumWordsReceived[0] > 0)
                    {
                        // The loop's n++ follows, so after any progress NumWaits - 1 further
                        // attempts remain. NumWaits thus limits consecutive attempts that bring no
                        // data.
                        n = 0;
                    }
                }
            }
        }

        // The debug leave runs before the throw here, so the listener sees the method end even on
        // failure.
        if (ErrorCode != 0)
        {
            if (adl != null)
            {
                adl.message( "Error Code " + ErrorCode + " -> RenvoRaCommunicationError in getDataFast...",
                        1 );
            }
            if (adl != null)
            {
                adl.leave();
            }

            if (ErrorCode == -5)
            {
                throw new RenvoRaCommunicationError( "Wrong password", "Falsches Passwort", Language,
                        k_error_tcp_password );
            }
            else if (ErrorCode == -31)
            {
                throw new RenvoRaCommunicationError( "Data is too small", "Data zu klein", Language,
                        k_Data_is_to_small );
            }
            else
            {
                throw new RenvoRaCommunicationError( "Unable to load DATA_" + DataNr + " (fast method)",
                        "Kann DATA_" + DataNr + " nicht mit schneller Methode lesen", Language,
                        ErrorCode == -10 ? 16 : k_error_tcp_error );
            }
        }

        if (adl != null)
        {
            adl.leave();
        }

        return dtac;
    }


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
                if (SourceDataType == DATATYPE_LONG) {
                    SourceDataType = DATATYPE_INT;
                }
                if (SourceDataType == DATATYPE_PACKED_INT) {
                    SourceDataType = DATATYPE_INT;
                }

                if (SourceDataType != DATATYPE_INT && SourceDataType != DATATYPE_FLOAT) {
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
                if (DataType == DATATYPE_INT) {
                    dtac = new DataToIntArray(
                            IndexLast - IndexFirst + 1, SourceDataType);
                } else if (DataType == DATATYPE_FLOAT) {
                    dtac = new DataToFloatArray(
                            IndexLast - IndexFirst + 1, SourceDataType);
                } else if (DataType == DATATYPE_PACKED_INT) {
                    dtac = new DataToIntArray(
                            (IndexLast - IndexFirst + 1) / 2 + 1, SourceDataType);
                } else {
                    if (adl != null) {
                        adl.leave();
                    }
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

                int RequestState = standardCall(k_GetData, Values, 0,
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
                                k_error_tcp_password);
                    }
                    throw new RenvoRaCommunicationError("Unable to load DATA_"
                            + DataNr, "Kann DATA_" + DataNr + " nicht laden",
                            Language,
                            (RequestState == -10) ? 16
                                    : 2000);
                }

                DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
                if (DataType == DATATYPE_PACKED_INT) {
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
        synchronized (ds) {
            int r1_status = standardCall(k_GetDataShiftedHandshake, values, 0,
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

            boolean processorT11 = (reverseByteOrder(values[1]) == 2);

            // Any source type other than 5 is handled as 3.
            int sourceType = values[0];
            if (sourceType != DATATYPE_FLOAT) {
                sourceType = DATATYPE_INT;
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
            if (DataType == DATATYPE_INT) {
                dtac = new DataToIntArray(IndexLast
                        - IndexFirst + 1, sourceType);
            } else if (DataType == DATATYPE_PACKED_INT) {
                dtac = new DataToIntArray((IndexLast
                        - IndexFirst + 1) / 2 + 1, sourceType);
            } else if (DataType == DATATYPE_FLOAT) {
                dtac = new DataToFloatArray(IndexLast
                        - IndexFirst + 1, sourceType);
            } else {
                if (adl != null) {
                    adl.leave();
                }
                throw new IllegalArgumentException("invalid data type given.");
            }

            // Skips the extra leading words fetched for alignment, so the first stored element is
            // IndexFirst. The offset is 1 in the example above and 0 on the unaligned path.
            dtac.setOffset(IndexFirst - start);

            DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
            if (DataType == DATATYPE_PACKED_INT) {
                dft.getArraySH(sentPacketIndex[0], length / 2, dtac,
                        Connection, Port);
            } else {
                dft.getArraySH(sentPacketIndex[0], length, dtac,
                        Connection, Port);
            }

            if (adl != null) {
                adl.leave();
            }

            return dtac;
        }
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
                        standardCall(k_SetData, Values,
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
                                if (adl != null) {
                                    adl.leave();
                                }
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


	private void writeFifo(int FifoNr, int Typ, int NumWords, byte[] Data, int DataOffset)
			throws RenvoRaCommunicationError {

		if (adl != null) {

			adl.enter("writeFifo (" + FifoNr + ", " + Typ + ", " + NumWords + ", <byte[]>, " + DataOffset + ")");

		}

		int[] Values = new int[4];
		Values[0] = Typ;

		// FifoNr goes in the low 16 bits and DataBlockSize + 2 in the bits above. For example,
		// FifoNr 3 with DataBlockSize 350 gives 3 + (352 << 16).
		Values[1] = FifoNr + ((DataBlockSize + 2) << 16);
		Values[2] = 0;
		Values[3] = NumWords;
		RenvoRaCommand adwc = new RenvoRaCommand(version, DLLVersion, Port);

		adwc.setTimeout(ADwTimeout);
		adwc.setPwd(Password);

		int TryLatersLeft;

		boolean EverythingSent = false; // Zeigt an, ob alle Daten gesendet wurden.
		boolean ConfirmationReceived = true; // Zeigt an, ob eine Bestaetigung erhalten wurde (auch false, falls ein Timeout
												// auftrat).
		byte[] ConfirmData = new byte[32];
		TryLatersLeft = this.NumWaits;
		int SentIndex = 0, ExpectedPacketIndex = 0; // Enthaelt den Paketindex des Paketes, welches gesendet wurde.

		final DatagramPacket ConfirmPacket = new DatagramPacket(ConfirmData, 32);
		int NumAttemptsLeft = this.AllowedErrors; // Zaehlt, wieviele Fehlversuche noch zulaessig sind.
		int ErrorsOccured = 0;
		// Number of 350-word packets, rounded up: 700 words give 2 packets and 701 give 3. Because
		// Java division truncates toward zero, NumWords of 0 still gives 1.
		final int NumPacketsToSend = (NumWords - 1) / 350 + 1;
		boolean RetryActive = false, IllegalPacketIndexRecvd = false;

		// The socket stays locked for the whole exchange of request, data packets and
		// confirmation, so no other call on this device can send or take replies in between.
		synchronized (this.ds) {

			// The loop ends when everything is sent, when NumAttemptsLeft drops below 0, or when
			// try-laters run out (the break below). Each way except success leads to the throw
			// after the loop.
			while (!EverythingSent && (NumAttemptsLeft >= 0)) {

				if (ErrorsOccured > this.AllowedErrors) {

					if (adl != null) {

						adl.message("Too many errors in writeFifo...", 1);

						adl.leave();

					}

					throw new RenvoRaCommunicationError(

							"Number of errors occured exceeded AllowedErrors in writeFifo when writing to fifo "

									+ FifoNr + ".",

							"Anzahl der aufgetretenen Fehler \u00c3\u00bcbersteigt AllowedErrors beim Schreiben in Fifo " + FifoNr

									+ ".",

							this.Language, 2001);

				}

				if (TryLatersLeft <= 0)
					break;

				// After a rejected reply, no new request goes out. That round only reads the next
				// reply.
				if (!IllegalPacketIndexRecvd) {

					if (!RetryActive) {

						adwc.setCommand(k_SetFifo);
						ExpectedPacketIndex = SentIndex = incGetCurrentIndex();
						Values[2] = 0;
						adwc.setPacketIndex(SentIndex);

					} else {

						if (adl != null)
							adl.sendAgain(SentIndex, 0, k_SetFifoRetry);
						// A retry uses command 125 and a fresh packet index. Values[2] carries the
						// index of the first request, so SentIndex keeps that value while
						// ExpectedPacketIndex moves on to the new index.
						adwc.setCommand(k_SetFifoRetry);
						Values[2] = SentIndex;
						adwc.setPacketIndex(ExpectedPacketIndex = incGetCurrentIndex());
						RetryActive = false;

					}

					adwc.setValues(Values);
					adwc.setLink(this.Hostlink);

					try {

						ds.send(adwc.getDatagram(this.Connection));

					} catch (java.io.IOException ioe) {

						if (adl != null) {

							adl.message("IOException -> RenvoRaCommunicationError when sending in writeFifo", 1);

							adl.leave();

						}

						throw new RenvoRaCommunicationError(

								"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
								2000);

					}

				}

				IllegalPacketIndexRecvd = false;
				ConfirmationReceived = true;

				try {

					// Set again on every round because the confirmation wait below uses a longer
					// timeout.
					ds.setSoTimeout(MaxPacketDelay);
					ds.receive(ConfirmPacket);

				} catch (java.net.SocketTimeoutException ste) {

					if (adl != null)
						adl.message("Timeout...", 100);

					ConfirmationReceived = false;

				} catch (java.io.IOException ioe) {

					if (adl != null) {

						adl.message("IOException -> RenvoRaCommunicationError when receiving in writeFifo", 1);

						adl.leave();

					}

					throw new RenvoRaCommunicationError(

							"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
							2000);

				}

				// Packetindex auf Gueltigkeit pruefen.

				if (ConfirmationReceived && (!newTryLater() && (extractInt(ConfirmData, 0) != -10) && (extractInt(ConfirmData, 4) != ExpectedPacketIndex)

						|| newTryLater() && (extractInt(ConfirmData, 4) != ExpectedPacketIndex))) {

					if (adl != null) {

						adl.message("Vor'm Schreiben der Datenpakete: Erwarteter Paket-Index: " + ExpectedPacketIndex

								+ ", erhaltener: " + extractInt(ConfirmData, 4) + ".", 1);

					}

					IllegalPacketIndexRecvd = true;

					// A reply with a foreign index counts neither as an error nor as an attempt.
					// The next round sends nothing and only receives again.
					continue;

				} else
					IllegalPacketIndexRecvd = false;

				// Wenn eine Bestaetigung vorliegt, diese auswerten
				if (ConfirmationReceived) {

					// Wenn nur Try Laters vorliegen (Rechner beschaeftigt)
					if (extractInt(ConfirmData, 0) == -10) {

						if (adl != null)
							adl.tryLater(SentIndex, this.NumWaits - TryLatersLeft);

						try {

							Thread.sleep(this.WaitTime);

						} catch (java.lang.InterruptedException e) {
							Thread.currentThread().interrupt();
						}

						TryLatersLeft--;

						// Wenn -41 vorliegt: nochmal ohne Retry versuchen
					} else if (extractInt(ConfirmData, 0) == -41) {

						ErrorsOccured++;

						if (adl != null)

							adl.message(
									"Fehler -41 beim Warten auf Best\u00c3\u00a4tigung in writeFifo - wird "
											+ "nochmal ohne Retry versucht",
									50);

						// Wenn -40 vorliegt: ohne Fehler beenden
					} else if (extractInt(ConfirmData, 0) == -40) {

						if (adl != null) {

							adl.message("Fehler -40: -> Mache weiter...", 50);

							adl.leave();

						}

						// -40 ends the call normally without any data packet being sent.
						return;

						// Wenn ein anderer negativer Code oder 5 vorliegt: nochmal mit Retry versuchen
					} else if (extractInt(ConfirmData, 0) < 0 || extractInt(ConfirmData, 0) == 5) {

						ErrorsOccured++;
						RetryActive = true;

						if (adl != null) {

							adl.message(
									"Fehler " + extractInt(ConfirmData, 0)
											+ " beim Warten auf Best\u00c3\u00a4tigung zum Anfangen in writeFifo...",
									50);
						}

						// Sonst: Erfolg (0) oder RenvoRa-Fehler (> 0)
					} else {

						if (extractInt(ConfirmData, 0) != 0) {

							if (adl != null) {

								adl.message("Error code " + extractInt(ConfirmData, 0) + " -> RenvoRaCommunicationError",
										1);

								adl.leave();

							}

							throw new RenvoRaCommunicationError(

									"error " + extractInt(ConfirmData, 0) + " on RenvoRa System when writing to fifo "
											+ FifoNr,

									"Fehler " + extractInt(ConfirmData, 0) + " auf dem RenvoRa-System "

											+ "beim Schreiben von Fifo " + FifoNr + ".",

									this.Language, extractInt(ConfirmData, 0));

						}

						// Start accepted: the error count before data begins again at 0.
						ErrorsOccured = 0;
						// Each packet has 8 header bytes (fifo packet index, packet number) and up
						// to 350 words, 1408 bytes in all. Every send uses the full length.
						byte[] FifoBytes = new byte[(350 + 2) * 4];

						final java.net.DatagramPacket dp = new java.net.DatagramPacket(FifoBytes, (350 + 2) * 4,
								this.Connection, this.Port);

						int Packet = 0;

						while (Packet < NumPacketsToSend) {

							// Fifo-Paket-Index schreiben.
							setInteger(FifoBytes, 0, ExpectedPacketIndex);

							// Paket-Index schreiben.
							setInteger(FifoBytes, 4, Packet);

							int NumDataWords;
							if (Packet != NumPacketsToSend - 1) {
								NumDataWords = 350;
							} else {
								// The last packet carries the remainder. A remainder of 0, as with
								// 700 words, means the last packet is full with 350 words.
								NumDataWords = NumWords % 350;
							}
							if (NumDataWords == 0)
								NumDataWords = 350;

							// 4 bytes per word. Packet p starts at Data byte DataOffset + p *
							// 1400, so Data must reach DataOffset + NumWords * 4.
							for (int n = 0; n < NumDataWords * 4; n++)
								FifoBytes[n + 8] = Data[n + (Packet * 350 * 4) + DataOffset];

							try {

								ds.send(dp);

								Packet++;

							} catch (java.io.IOException ioe) {

								if (adl != null) {

									adl.message(
											"IOException -> RenvoRaCommunicationError" + " when sending Data in writeFifo",
											1);

									adl.leave();

								}

								throw new RenvoRaCommunicationError(

										"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(),
										this.Language, 2000);

							}

						}

						ConfirmationReceived = true;

						try {

							// The confirmation may take longer than a single reply. For example,
							// MaxPacketDelay 100 and ADwTimeout 1000 give 1200 ms.
							ds.setSoTimeout(MaxPacketDelay * 2 + this.ADwTimeout);
							ds.receive(ConfirmPacket);

						} catch (java.net.SocketTimeoutException ste) {

							if (adl != null)
								adl.message("Timeout when waiting for confirmation....", 100);

							ConfirmationReceived = false;

						} catch (java.io.IOException ioe) {

							if (adl != null) {

								adl.message("IOException -> RenvoRaCommunicationError when receiving confirmation in writeFifo",
										1);

								adl.leave();

							}

							throw new RenvoRaCommunicationError(

									"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(),
									this.Language, 2000);

						}

						if (ConfirmationReceived && (extractInt(ConfirmData, 0) == -32)) {

							if (adl != null)
								adl.message("Fifo zu klein", 1);

							throw new RenvoRaCommunicationError(

									"There is not enough space left in fifo " + FifoNr,
									"Nicht genug Platz \u00c3\u00bcbrig in Fifo " + FifoNr, this.Language,
									k_Fifo_is_to_small);

						} else if (ConfirmationReceived && ((extractInt(ConfirmData, 0) < 0) || (extractInt(ConfirmData, 0) == 5))) {

							if (adl != null)
								adl.message("Error " + extractInt(ConfirmData, 0) + " in confirmation", 50);

							// Confirmation errors use up NumAttemptsLeft rather than
							// ErrorsOccured. RetryActive makes the next round send command 125.
							NumAttemptsLeft--;
							RetryActive = true;

						} else if ((ConfirmationReceived) && (extractInt(ConfirmData, 0) > 0)) {

							if (adl != null) {

								adl.message("Error " + extractInt(ConfirmData, 0) + " -> RenvoRaCommunicationError in "

										+ "confirmation...", 1);

								adl.leave();

							}

							throw new RenvoRaCommunicationError(

									"error on RenvoRa System when writing Bytes to Fifo " + FifoNr + ", - error "

											+ extractInt(ConfirmData, 0),

									"Fehler " + extractInt(ConfirmData, 0) + " auf dem RenvoRa-System "

											+ "beim Schreiben von Fifo " + FifoNr + ".",

									this.Language, extractInt(ConfirmData, 0));

						} else if (ConfirmationReceived)
							EverythingSent = true;
						else {

							// A missing confirmation uses up an attempt, like an error in it.
							EverythingSent = false;
							NumAttemptsLeft--;
							RetryActive = true;

						}

					}

					// Wenn keine Bestaetigung vorliegt
				} else if (!ConfirmationReceived) {

					if (adl != null)
						adl.message("one attempt less left......", 50);

					// RenvoRa wird dieses Paket nicht mehr bestaetigen
					NumAttemptsLeft--;

					RetryActive = true;

					IllegalPacketIndexRecvd = false;

				}

			}

		}

		if (adl != null)
			adl.leave();

		if (!EverythingSent)
			throw new RenvoRaCommunicationError("Could not send everything...", "Es konnte nicht alles gesendet werden...",
					this.Language, 2000);

	}

	
	private int getArmVersion() throws RenvoRaCommunicationError {

		int[] Values = { 1000, 0, 0, 0 };

		// A positive version is cached, except 299, which calls for another query.
		if (version > 0 && version != 299)
			return version;

		int supports;
		if (version == 299) {
			standardCall(k_ARMVersion, Values, 0, "Unable to determine the version of the ethernet interface",
					"version of the ethernet interface",
					"Version des Ethernet-Interfaces konnte nicht bestimmt werden",
					"Version des Ethernet-Interfaces", true, null);
			version = Values[0];
			supports = Values[2];
		} else {
			// Set before the query because standardCall builds its command with the current
			// version.
			this.version = -1;
			standardCall(k_ARMVersion, Values, 0, "Unable to determine the version of the ethernet interface",
					"version of the ethernet interface",
					"Version des Ethernet-Interfaces konnte nicht bestimmt werden",
					"Version des Ethernet-Interfaces", true, null);
			version = Values[0];
			supports = Values[2];
			// If the answer is 299, the query is repeated, now with version 299, and its reply sets
			// the flags.
			if (version == 299)
				return getArmVersion();
		}

		// Bit 0: TCP, Bit 1: UDP
		if (version >= 304) {

			supports_tcp = (supports & 0x01) == 1;
			supports_udp = ((supports >> 1) & 0x01) == 1;

		} else {
			supports_udp = true;
			supports_tcp = false;
		}

		return version;

	}


	private void getParBlock(int IndexFirst, int NumParams, DataToArrayConverter dtac) throws RenvoRaCommunicationError {

		if (adl != null) {

			adl.enter("getParBlock (" + IndexFirst + ", " + NumParams + ", <DTAC>)");

		}

		// 8 header bytes (code, packet index) followed by the parameter data that storeBytes reads
		// from offset 8.
		byte[] PacketData = new byte[1008];

		int[] Values = new int[4];

		Values[0] = IndexFirst;
		Values[1] = NumParams;
		Values[3] = 0;
		Values[2] = 0;

		RenvoRaCommand adwc = new RenvoRaCommand(version, DLLVersion, Port);

		adwc.setCommand(k_GetParAll);
		adwc.setTimeout(ADwTimeout);
		adwc.setValues(Values);
		adwc.setPwd(Password);

		final DatagramPacket dp = new DatagramPacket(PacketData, 1008);

		int

		TryLatersLeft = this.NumWaits,

				ErrorsOccured = 0;

		boolean SuccessfullyReceived = false;

		while (!SuccessfullyReceived) {

			// Limits are checked at the top, so a round runs before an exceeded count throws.
			if (TryLatersLeft <= 0) {

				if (adl != null) {

					adl.message("Too many try-laters...", 1);

					adl.leave();

				}

				throw new RenvoRaCommunicationError(

						"Number of Try-Later-Packets received exceeded NumWaits", "Zu viele Try-Later-Pakete",
						this.Language, 16);

			}

			if (ErrorsOccured > this.AllowedErrors) {

				if (adl != null) {

					adl.message("Too many errors...", 1);

					adl.leave();

				}

				throw new RenvoRaCommunicationError(

						"Too many packet errors occured", "Zu viele Paket-Fehler", this.Language,
						2000);

			}
			int SentIndex;
			boolean SomethingReceived;

			// Anfrage in ein Paket verpacken und in ein DatagramPacket schreiben

			synchronized (this.ds) {

				try {

					adwc.setLink(this.Hostlink);
					adwc.setPacketIndex(SentIndex = incGetCurrentIndex());
					ds.send(adwc.getDatagram(Connection));
					// Only lets the receive loop start; a timeout clears it.
					SomethingReceived = true;

				} catch (java.io.IOException ioe) {

					if (adl != null) {

						adl.message("IOException -> RenvoRaCommunicationError when sending in getParBlock", 1);

						adl.leave();

					}

					throw new RenvoRaCommunicationError(

							"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
							2000);

				}

				// Replies with another packet index are dropped without a new send, until a match
				// arrives or a timeout occurs.
				do {

					try {

						ds.setSoTimeout(MaxPacketDelay);
						ds.receive(dp);

					} catch (java.net.SocketTimeoutException ste) {

						if (adl != null)
							adl.message("Timeout when receiving...", 50);

						ErrorsOccured++;
						SomethingReceived = false;

					} catch (java.io.IOException ioe) {

						if (adl != null) {

							adl.message("IOException -> RenvoRaCommunicationError when receiving in getParBlock", 1);

							adl.leave();

						}

						throw new RenvoRaCommunicationError(

								"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
								2000);

					}

					// Antwort lesen

					if (SomethingReceived && extractInt(PacketData, 4) != SentIndex) {

						if (adl != null)
							adl.message("Invalid packet index received!", 50);

						// When newTryLater() is false, a -10 reply is given the sent index so the
						// loop accepts it as a try-later.
						if (extractInt(PacketData, 0) == -10 && !this.newTryLater())
							setInteger(PacketData, 4, SentIndex);

					}

				} while (SomethingReceived && extractInt(PacketData, 4) != SentIndex);

			}

			if (SomethingReceived) {

				if (extractInt(PacketData, 0) == 0) {

					dtac.storeBytes(PacketData, 8, 0, NumParams);

					SuccessfullyReceived = true;

				} else if (extractInt(PacketData, 0) == -10) {

					if (adl != null)
						adl.tryLater(SentIndex, this.NumWaits - TryLatersLeft);

					try {

						Thread.sleep(this.WaitTime);

					} catch (java.lang.InterruptedException e) {
					}

					TryLatersLeft--;

				} else {

					if (adl != null)
						adl.message("Error (" + extractInt(PacketData, 0) + ") ...", 50);

					ErrorsOccured++;

				}

			} else {

				// The timeout that left nothing received has already been counted.
				if (adl != null) {

					adl.message("Nothing received.... ", 50);

				}

			}

		}

		if (adl != null)
			adl.leave();

	}


	/**
	 * Sends one command and returns the int at byte RetOffset of the reply. With RetOffset 0,
	 * nonzero codes are never thrown and go back to the caller. With ReturnValues, reply bytes
	 * 8..23 overwrite Values.
	 */
	private int standardCall(int Command, int[] Values, int RetOffset, String ErrorMsg, String RequestString,
			String GerErrorMsg, String GerRequestString, boolean ReturnValues, int[] sentIndex)
			throws RenvoRaCommunicationError {

		if (adl != null) {

			adl.enter("standardCall (" + Command + ", {" + Values[0] + ", " + Values[1] + ", " + Values[2] + ", "

					+ Values[3] + "}, " + RetOffset + ", \"" + ErrorMsg + "\", \"" + RequestString + "\", " + "\""

					+ GerErrorMsg + "\", \"" + GerRequestString + "\", " + ReturnValues + ")");

		}

		RenvoRaCommand adwc = new RenvoRaCommand(version, DLLVersion, Port);

		adwc.setCommand(Command);
		adwc.setTimeout(ADwTimeout);
		adwc.setValues(Values);
		adwc.setPwd(Password);

		DatagramPacket ResultPacket = null;

		try {

			ResultPacket = this.sendAndWaitForAnswer32Byte(adwc, sentIndex);

		} catch (java.net.SocketTimeoutException ste) {

			if (adl != null) {

				adl.message("RenvoRaCommunicationError: No answer... ", 1);

				adl.leave();

			}

			throw new RenvoRaCommunicationError(

					"No answer on request for " + RequestString + ", " + ste.getMessage(),

					"Keine Antwort auf die Anfrage nach " + GerRequestString + ", " + ste.getMessage(), this.Language,
					k_error_tcp_timout_read);

		}

		// Reply layout: code at byte 0, then four values from byte 8.
		byte[] Result = ResultPacket.getData();

		if ((extractInt(Result, 0) != 0) && (RetOffset != 0)) {

			if (adl != null) {

				adl.message("RenvoRaCommunicationError: Error " + extractInt(Result, 0) + " on RenvoRa System", 1);

				adl.leave();

			}

			if (extractInt(Result, 0) == -5) {

				throw new RenvoRaCommunicationError("Wrong Password", "Falsches Passwort", this.Language,
						k_error_tcp_password);

			} else if (extractInt(Result, 0) == -30) {

				throw new RenvoRaCommunicationError("Wrong Version", "Falsche Version", this.Language,
						20);

			} else if (extractInt(Result, 0) == 1) {

				throw new RenvoRaCommunicationError("timeout to link", "Timeout beim Schreiben zum Link", this.Language, 1);

			} else if (extractInt(Result, 0) == 2) {

				throw new RenvoRaCommunicationError("timeout from link", "Timeout beim Lesen vom Link", this.Language,2);

			}

			throw new RenvoRaCommunicationError(

					"Error on RenvoRa System: " + extractInt(Result, 0) + " - " + ErrorMsg,

					"Fehler " + extractInt(Result, 0) + " auf dem RenvoRa-System" + " - " + GerErrorMsg, this.Language,
					((extractInt(Result, 0) > 0) ? extractInt(Result, 0) : 2000));

		}

		if (ReturnValues)
			for (int n = 0; n < 4; n++)
				Values[n] = extractInt(Result, 8 + (n * 4));

		if (adl != null)
			adl.leave();

		return extractInt(Result, RetOffset);

	}


	/**
	 * Reads a parameter.
	 * @param Index Index des Parameters, der gelesen werden soll.
	 * @throws IllegalArgumentException tritt auf, wenn {@code Index} gr&ouml;&szlig;er als 200 ist
	 * @throws RenvoRaCommunicationError tritt bei Kommunikationsfehlern auf.
	 */
	public int getPar(int Index) throws RenvoRaCommunicationError {

		int RetVal = 0;

		if (adl != null) {

			adl.enter("getPar (" + Index + ")");

		}

		// Only the upper bound is checked here.
		if (Index > 200) {

			if (adl != null)
				adl.leave();

			throw new IllegalArgumentException(Language == 1 ? "Index of requested parameter out of range"
					+ " (1 <= index <= 80)." : "Index des verlangten Parameters au"
					+ "\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs (1 <= Index <= 80).");

		}
		// 0 leads to the TCP read and 2 to the packet command; any other result is reported as a
		// network error.
		int method = renvora_tcp_or_udp();
		switch (method) {

		case 0:

			RetVal = renvora_tcp_get_par(Index);

			break;

		case 2:

			int[] Values = new int[4];

			Values[0] = k_GetPar;
			// For example, Index 5 gives 1005. The value comes from reply byte 8 (RetOffset).
			Values[1] = 1000 + Index;
			Values[3] = 0;
			Values[2] = 0;

			RetVal = standardCall(k_3plus1, Values, 8,

					"Unable to load PAR_" + Index + ".", "PAR_" + Index,

					"Kann PAR_" + Index + " nicht laden", "PAR_" + Index, false, null);

			break;

		default:

			if (adl != null)
				adl.leave();

			throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language,
					2000);

		}

		if (adl != null)
			adl.leave();

		return RetVal;

	}

    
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
    		Values[0] = k_GetPar;
    		// The address is built from the index, e.g. Index 7 gives 1107. The setters use the
    		// same formula, so reads and writes hit the same slot.
    		Values[1] = 1100 + Index;
    		Values[3] = 0;
    		Values[2] = 0;
    		RetVal = standardCall(k_3plus1, Values, 8, "Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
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
    			return fRetVal;
    		case 2:
    		Values = new int[4];
    		Values[0] = k_GetPar;
    		Values[1] = 1100 + Index;
    		Values[3] = 0;
    		Values[2] = 0;
    		RetVal = standardCall(k_3plus1, Values, 8, "Unable to load FPAR_" + Index + ".", "FPAR_" + Index,
    		                               "Kann FPAR_" + Index + " nicht laden", "FPAR_" + Index,
    		                               false, null);
			if (adl!=null) adl.leave();
	    	// The device value is a 32-bit float, so widening it to double adds no precision
	    	// beyond float.
	    	return Float.intBitsToFloat(RetVal);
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
    		Values[0] = k_SetPar;
    		// Integer parameters use 1000 + Index, e.g. Index 5 gives 1005, unlike the 1100 +
    		// Index used for float parameters.
    		Values[1] = 1000 + Index;
    		Values[2] = NewValue;
    		standardCall(k_3plus1, Values, 4, "Unable to set PAR_" + Index + ".", "PAR_" + Index,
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
				Values[0] = k_SetPar;
				Values[1] = 1100 + Index;
				// Sends the raw float bits; getFPar reverses this with Float.intBitsToFloat.
				Values[2] = Float.floatToIntBits(NewValue);
				standardCall(k_3plus1, Values, 4, "Unable to set FPAR_" + Index + ".", "FPAR_" + Index,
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
				Values[0] = k_SetPar;
				Values[1] = 1100 + Index;
				// On this path the double is narrowed to float before sending, e.g. 0.1 arrives as
				// 0.10000000149011612.
				Values[2] = Float.floatToIntBits((float)NewValue);
				standardCall(k_3plus1, Values, 4, "Unable to set FPAR_" + Index + ".", "FPAR_" + Index,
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
      if (extractInt(Result, 0) == -5) throw new RenvoRaCommunicationError("Wrong password", "Falsches Passwort", Language, k_error_tcp_password);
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
      if (extractInt(Result, 0) == -5) throw new RenvoRaCommunicationError("Wrong password", "Falsches Passwort", Language, k_error_tcp_password);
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
    		if (extractInt(Result, 0) == -5) throw new RenvoRaCommunicationError("Wrong password", "Falsches Passwort", Language, k_error_tcp_password);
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
		init_ati(k_TestVersion);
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
    	dtia = (DataToIntArray)getData(DataNr, IndexFirst, IndexLast, DATATYPE_INT);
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
    	dtfa = (DataToFloatArray)getData(DataNr, IndexFirst, IndexLast, DATATYPE_FLOAT);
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
    	dtfa = (DataToFloatArray)getData(DataNr, IndexFirst, IndexLast, DATATYPE_FLOAT);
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
    	DataType = standardCall(k_GetDataType, Values, 8, "Unable to determine type of DATA_" + DataNr + ".", "type of DATA_" + DataNr,
    	                                   "Kann Typ von DATA_" + DataNr + " nicht bestimmen", "Typ von DATA_" + DataNr,
    	                                   false, null);
    	// Type 4 is reported as 3, so callers see a single integer code.
    	if (DataType == DATATYPE_LONG) DataType = DATATYPE_INT;
        // On this path only 2, 3 and 5 are accepted; anything else throws error 100. The TCP path
        // returns its type unchecked.
        if ((DataType != DATATYPE_INT) && (DataType != DATATYPE_FLOAT) && (DataType != DATATYPE_PACKED_INT)) {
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
    	Values[0] = k_GetDataLength;
    	Values[1] = DataNr;
    	RetVal = standardCall(k_3plus1, Values, 8, "Unable to determine length of DATA_" + DataNr + ".",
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
    	Values[0] = k_Start;
    	Values[1] = ProcessNo;
    	// Values[3] is never assigned and stays 0 from the array allocation.
    	Values[2] = 0;   /* dummy */
        standardCall(k_3plus1, Values, 4, "Cannot start process " + ProcessNo, "starting process " + ProcessNo,
                            "Kann Prozess " + ProcessNo + " nicht starten", "Starten von Prozess " + ProcessNo,
                            false, null);
    	}
		if (adl!=null) adl.leave();
  	}


    public void loadProcessFile(String FileName) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
        if (adl != null) adl.enter("loadProcess (" + FileName + ")");
        byte[] Binary;
        // The name must end in ".T<x><n>". The third-last char is 't' or 'T' and the second-last
        // is 0-9, A-E or a-e. The last char is never checked. "prog.T91" passes; "prog.X91" is
        // rejected with error 202.
        if (FileName != null && FileName.length() >= 4 && (FileName.charAt(FileName.length() - 3) == 't' || FileName.charAt(FileName.length() - 3) == 'T')) {
            int FileProcID = FileName.charAt(FileName.length() - 2);
            if ((FileProcID >= '0' && FileProcID <= '9') || (FileProcID >= 'A' && FileProcID <= 'E') || (FileProcID >= 'a' && FileProcID <= 'e')) {
                // Result 0 takes the renvora_tcp_* path and 2 the datagram path. Any other value is
                // reported as network error 2000. The same dispatch is used throughout this class.
                switch (renvora_tcp_or_udp()) {
                case 0:
                    renvora_tcp_load_process(FileName);
                    break;
                case 2:
                    try (FileInputStream fis = new FileInputStream(FileName)) {
                        Binary = new byte[fis.available()];
                        fis.read(Binary);
                    }
                    // An empty file loads nothing and is not sent.
                    if (Binary.length == 0) break;
                    loadProcessArray(Binary, FileName);
                    break;
                default:
                    if (adl != null) adl.leave();
                    throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
                }
            } else {
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Filename " + FileName + " not in ADBasic executable file format (<fffff>.T<x><n> - <fff> = program name, <x> = processor, <n> = process no.)", "Dateiname " + FileName + " nicht im Format f\u00c3\u00bcr ADBasic Bin\u00c3\u00a4rdateien (<fffff>.T<x><n> - <fffff> = Programmname, <x> = Prozessor, <n> = Prozessnummer", Language, k_File_not_binaer);
            }
        } else {
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("Filename " + FileName + " not in ADBasic executable file format (<fffff>.T<x><n> - <fff> = program name, <x> = processor, <n> = process no.)", "Dateiname " + FileName + " nicht im Format f\u00c3\u00bcr ADBasic Bin\u00c3\u00a4rdateien (<fffff>.T<x><n> - <fffff> = Programmname, <x> = Prozessor, <n> = Prozessnummer", Language, k_File_not_binaer);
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
                standardCall(k_LadeBin, Values, 4 , "Cannot start loading process " + fileName, "loading process " + fileName, "Kann nicht damit beginnen, Prozess " + fileName + " zu laden", "Laden von Prozess " + fileName, false, requestIndex);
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
                            throw new RenvoRaCommunicationError("Process could not be loaded, " + ste.getMessage(), "Prozess konnte nicht geladen werden, " + ste.getMessage(), Language, k_error_tcp_timout_read);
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
                    throw new RenvoRaCommunicationError("The binary file has been built for different processor", "Die Binaerdatei wurde fuer einen anderen Prozessor erzeugt", Language, k_WrongBinFile);
                else if (extractInt(ConfirmationData, 0) == -100)
                    throw new RenvoRaCommunicationError("Not enough memory or memory damaged", "Nicht genug Speicher frei oder Speicher besch\u00c3\u00a4digt", Language, k_Mem_Error);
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
            if (DestType == DATATYPE_LONG)
                DestType = DATATYPE_INT;
            if (DestType != DATATYPE_INT && DestType != DATATYPE_FLOAT) {
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Data ist too small", "Data zu klein", Language, k_Data_is_to_small);
            }
            byte[] DataBytes = new byte[Count * 4];
            if (DestType == DATATYPE_INT) {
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
            if (DestType == DATATYPE_LONG)
                DestType = DATATYPE_INT;
            if (DestType != DATATYPE_INT && DestType != DATATYPE_FLOAT) {
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Data ist too small", "Data zu klein", Language, k_Data_is_to_small);
            }
            byte[] DataBytes = new byte[Count * 4];
            if (DestType == DATATYPE_FLOAT) {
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
            if (SourceType == DATATYPE_LONG)
                SourceType = DATATYPE_INT;
            // Unlike most methods here, this path and the matching ones in getFifoFloat,
            // setFifoInt and setFifoFloat throw without calling adl.leave().
            if (SourceType != DATATYPE_INT && SourceType != DATATYPE_FLOAT)
                throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);
            DataToIntArray dtia = new DataToIntArray(Count, SourceType);
            // The last argument selects 2 for type-3 FIFOs and 5 for type-5 FIFOs.
            readFifo(FifoNr, Count, dtia, (SourceType == DATATYPE_INT) ? 2 : 5);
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
        if (SourceType == DATATYPE_LONG)
            SourceType = DATATYPE_INT;
        if (SourceType != DATATYPE_INT && SourceType != DATATYPE_FLOAT)
            throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, 102);
        DataToFloatArray dtfa = new DataToFloatArray(Count, SourceType);
        readFifo(FifoNr, Count, dtfa, (SourceType == DATATYPE_INT) ? 2 : 5);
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
        if (DestType == DATATYPE_LONG)
            DestType = DATATYPE_INT;
        if (DestType != DATATYPE_INT && DestType != DATATYPE_FLOAT) {
            throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, k_Fifo_is_to_small);
        }
        byte[] FifoData = new byte[Count * 4];
        if (DestType == DATATYPE_INT) {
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
        // getDataType already reports a type-4 FIFO as 3 on this path.
        if (DestType != DATATYPE_INT && DestType != DATATYPE_FLOAT) {
            throw new RenvoRaCommunicationError("Fifo ist too small", "Fifo zu klein", Language, k_Fifo_is_to_small);
        }
        byte[] FifoData = new byte[Count * 4];
        if (DestType == DATATYPE_FLOAT) {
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
            Values[0] = k_Auslastung;
            Values[1] = 0;
            Values[2] = 0;
            int RetCode = standardCall(k_Auslastung,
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
        if ((Type < 0) || (Type > 4) || (Type == 2)) {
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
            Values = new int[]{k_lMemory, 0, 0, 0};
            RetVal = standardCall(k_3plus1, Values, 8,
                    "Unable to determine amount of free memory" ,
                    "amount of free memory",
                    "Kann die Gr\u00c3\u00b6\u00c3\u0178e des freien Speichers nicht bestimmen",
                    "Gr\u00c3\u00b6\u00c3\u0178e des freien Speichers",
                    false, null);
            if (adl != null) adl.leave();
        } else {
            Values = new int[]{k_MemoryAll, Type, 0, 0};
            RetVal = standardCall(k_3plus1, Values, 8,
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
                int[] Values = new int[]{k_Stop, ProcessNo, 0, 0};
                standardCall(k_3plus1, Values, 4,
                        "Unable to stop process " + ProcessNo + ".",
                        "stop process " + ProcessNo, "Prozess " + ProcessNo +
                        " konnte nicht angehalten werden", "Process " + ProcessNo + " stoppen",
                        false, null);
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
                int[] Values = new int[]{k_GetPar, ProcessNo + 900, 0, 0};
                RetVal = standardCall(k_3plus1, Values, 8,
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
                int[] Values = new int[]{k_ClearProcess, ProcessNo, 0, 0};
                standardCall(k_3plus1, Values, 8,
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
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "All parameters must be positive" : "Alle Parameter m\u00c3\u00bcssen positiv sein");
        }
        // The last index requested must stay within 80. IndexFirst 75 with Count 6 reaches 80 and
        // passes, while Count 7 reaches 81 and is rejected.
        if ((IndexFirst + Count - 1) > 80) {
            if (adl != null) adl.leave();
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
                DataToIntArray dtia = new DataToIntArray(Count, DATATYPE_INT);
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
        DataToIntArray dtia = new DataToIntArray(80, DATATYPE_INT);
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
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "All parameters must be positive" : "Alle Parameter m\u00c3\u00bcssen positiv sein");
        }
        if ((IndexFirst + Count - 1) > 80) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "There are only 80 parameters" : "Es gibt nur 80 Parameter");
        }
        switch (renvora_tcp_or_udp()) {
            case 0:
                float[] fpars = new float[Count];
                renvora_tcp_get_fpar_block(IndexFirst, Count, fpars);
                if (adl != null) adl.leave();
                return fpars;
            case 2:
                DataToFloatArray dtfa = new DataToFloatArray(Count, DATATYPE_FLOAT);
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
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "All parameters must be positive" : "Alle Parameter m\u00c3\u00bcssen positiv sein");
        }
        if ((IndexFirst + Count - 1) > 80) {
            if (adl != null) adl.leave();
            throw new IllegalArgumentException(Language == 1 ? "There are only 80 parameters" : "Es gibt nur 80 Parameter");
        }
        switch (renvora_tcp_or_udp()) {
            case 0:
                double[] dpars = new double[Count];
                renvora_tcp_get_fpar_block_double(IndexFirst, Count, dpars);
                if (adl != null) adl.leave();
                return dpars;
            case 2:
                DataToFloatArray dtfa = new DataToFloatArray(Count, DATATYPE_FLOAT);
                getParBlock(IndexFirst + 100, Count, dtfa);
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
        DataToFloatArray dtfa = new DataToFloatArray(80, DATATYPE_FLOAT);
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
        int[] Values = new int[]{k_GetFifoEmpty, FifoNo, 0, 0};
        RetVal = standardCall(k_3plus1, Values, 8,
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
        int[] Values = new int[]{k_GetFifoCount, FifoNo, 0, 0};
        int RetVal = standardCall(k_3plus1, Values, 8,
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
        int[] Values = new int[]{k_ClearFifo, FifoNo, 0, 0};
        standardCall(k_3plus1, Values, 4,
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
                if (DataType != DATATYPE_INT) {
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
                int[] Values = new int[]{k_GetPar, 910 + ProcessNo, 0, 0};
                RetVal = standardCall(k_3plus1, Values, 8,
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
                int[] Values = new int[]{k_SetPar, 910 + ProcessNo, NewGlobalDelay, 0};
                standardCall(k_3plus1, Values, 4,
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


	public void bootFile(String FileName, int Processor) throws RenvoRaCommunicationError, FileNotFoundException, IOException {
		if (adl != null)
			adl.enter("bootFile (" + FileName + ", " + Processor + ")");
		int l;
		// Only the last three characters are tested, case-insensitively. "x.BtL" passes, while
		// "a.btl" needs the full length of 5.
		if ((FileName != null) && ((l = FileName.length()) >= 5) && ((FileName.charAt(l - 1) == 'l') || (FileName.charAt(l - 1) == 'L')) && ((FileName.charAt(l - 2) == 't') || (FileName.charAt(l - 2) == 'T')) && ((FileName.charAt(l - 3) == 'b') || (FileName.charAt(l - 3) == 'B'))) {
			switch (renvora_tcp_or_udp()) {
			case 0:
				renvora_tcp_boot(FileName);
				break;
			case 2:// UDP:
				FileInputStream fis = new FileInputStream(FileName); // Operating
																		// system
																		// file
				byte[] Binary;
				try {
					Binary = new byte[fis.available()];
					fis.read(Binary);
				} finally {
					fis.close();
				}
				// An empty file returns without booting and without an error.
				if (Binary.length == 0)
					return;
				bootArray(Binary, FileName, Processor);
				break;
			default:
				if (adl != null)
					adl.leave();
				throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}
			if (adl != null)
				adl.leave();
		} else {
			if (adl != null)
				adl.leave();
			throw new RenvoRaCommunicationError("The file is not a BTL file", "Die Datei ist keine BTL-Datei", Language, k_File_not_btl);
		}
	}


	/**
	 * UDP path: command 0x32 announces the boot, the image goes out as a data field, and then a
	 * 32-byte confirmation is awaited.
	 */
	public void bootArray(byte[] OS, String FileName, int Processor) throws RenvoRaCommunicationError, IOException {
		if (adl != null)
			adl.enter("bootArray (<byte[]>, " + FileName + ", " + Processor + ")");
		switch (renvora_tcp_or_udp()) {
		case 0:
			renvora_tcp_boot(OS);
			break;
		case 2:// UDP
			byte[] ConfirmationData = new byte[32];
			DatagramPacket ConfPacket = new DatagramPacket(ConfirmationData, 32);
			int[] requestPacketIndex = new int[1];
			int[] Values = new int[4];
			Values[0] = 1000;
			// The block size goes into the upper 16 bits, so 1024 becomes 0x04000000.
			Values[1] = DataBlockSize << 16;
			Values[2] = Processor;
			Values[3] = OS.length; // Operating system size
			// Holds the shared socket so no other call can interleave packets between the start,
			// the transfer and the confirmation.
			synchronized (ds) {
				standardCall(k_Boot, Values, 4, "Unable to start booting.", "starting to boot", "Es konnte nicht mit dem Booten begonnen werden", "Start des Bootens", false, requestPacketIndex);
				DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
				dft.send(OS.length, OS, "operating system " + FileName, requestPacketIndex[0]);
				int TimeoutsOccured = 0;
				// Any received packet ends the loop. More than AllowedErrors timeouts in a row
				// throw 2001; with AllowedErrors = 3, the fourth timeout throws.
				do {
					try {
						ds.receive(ConfPacket);
						TimeoutsOccured = 0;
					} catch (SocketTimeoutException ste) {
						TimeoutsOccured++;
						if (adl != null)
							adl.message("Timeout...", 100);
						if (TimeoutsOccured > AllowedErrors) {
							if (adl != null)
								adl.leave();
							throw new RenvoRaCommunicationError("RenvoRa system could not be booted, " + ste.getMessage(), "RenvoRa-System konnte nicht gebootet werden, " + ste.getMessage(), Language, k_error_tcp_timout_read);
						}
					} catch (IOException ioe) {
						if (adl != null) {
							adl.message("IOException -> RenvoRaCommunicationError", 1);
							adl.leave();
						}
						throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), Language, 2000);

					}
				} while (TimeoutsOccured > 0);
			}
			// The first int of the confirmation is an error code, and a nonzero value is thrown as
			// the error number.
			if (extractInt(ConfirmationData, 0) != 0) {
				if (adl != null) {
					adl.message("Error Code: " + extractInt(ConfirmationData, 0), 1);
					adl.leave();
				}
				throw new RenvoRaCommunicationError("Error " + extractInt(ConfirmationData, 0) + " occured after loading operating system " + FileName + ".", "Fehler " + extractInt(ConfirmationData, 0) + " nach dem Laden von Betriebssystem " + FileName + " aufgetreten", Language, extractInt(ConfirmationData, 0));
			}
			break;
		default:
			if (adl != null)
				adl.leave();
			throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
		}
		if (adl != null)
			adl.leave();
	}


	final void renvora_tcp_construct() throws SocketException {

		ati = new renvora_tcp_info_t();

		/* construct default objects */
		ati.server_addr = Connection;
		ati.req = new renvora_tcp_buffer_t();
		ati.resp = new renvora_tcp_buffer_t();
		ati.error_number = 0;
		ati.firmware_version = 0;
		ati.firmware_version_beta = 0;
		ati.processortype = -1;

		ati.initialized = true;
		// Chunk limit for single reads and writes: 10485760 = 10 * 1024 * 1024 bytes.
		ati.timeout_size = 10485760;
		ati.req.max = 10240;
		ati.req.data = new byte[ati.req.max + 4];

		// Each data array has 4 bytes beyond max. The magic flag sits at offset 10240, right after
		// the 10240 data bytes.
		setInteger(ati.req.data, 10240, 305432421); // request magic flag
		ati.resp.max = 10240;
		ati.resp.data = new byte[ati.resp.max + 4];
		setInteger(ati.resp.data, 10240, 573785173); // response magic flag
		ati.dll_version = 1;

		ati.timeout_ms = ADwTimeout;
		ati.socket = new Socket();
		ati.socket.setSendBufferSize(128 * 1024);
		ati.socket.setReceiveBufferSize(128 * 1024);
		ati.socket.setSoTimeout(ati.timeout_ms);
	}


	/**
	 * Resets per-request state. Status -1111 stays until a reply header sets it.
	 */
	void init_ati(int command) {
		ati.command = command;

		// check request buffer
		if (extractInt(ati.req.data, 10240) != 305432421) {
		}

		if (extractInt(ati.resp.data, 10240) != 573785173) {
		}

		ati.req.do_convert = 1;
		ati.req.used = 0;

		ati.resp.do_convert = 2;
		ati.resp.used = 0;

		ati.status = -1111;
	}


	/**
	 * Returns 0 when ret equals ref. Otherwise it closes the socket, clears connected and returns
	 * 1. Callers pass (0, 1) to force the close. If the close itself fails, error 2000 is thrown.
	 */
	int check_tcp_ret(int ret, int ref) throws RenvoRaCommunicationError {

		if (ret == ref)
			return 0;

		try {
			System.err.println("*** close socket!");
			ati.socket.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			ati.connected = false;
			throw new RenvoRaCommunicationError("I/O-Error: " + e.getMessage(), "E/A-Fehler: " + e.getMessage(), Language, 2000);
		}
		ati.connected = false;

		return 1;

	}


	/**
	 * On little-endian hosts the bytes are reversed, for example 0x01020304 becomes 0x04030201.
	 * Reversal is its own inverse, so ntohl is identical.
	 */
	public int htonl(int value) {

		ByteOrder nativeOrder = ByteOrder.nativeOrder();

		if (nativeOrder.equals(ByteOrder.BIG_ENDIAN))
			return value;
		return Integer.reverseBytes(value);
	}


	public int ntohl(int value) {
		ByteOrder nativeOrder = ByteOrder.nativeOrder();

		if (nativeOrder.equals(ByteOrder.BIG_ENDIAN))
			return value;
		return Integer.reverseBytes(value);
	}


	/**
	 * Drops leftover reply bytes through a scratch buffer so that ati.resp keeps its contents.
	 * Reading stops at the first nonzero result.
	 */
	int tcp_discard_pending(renvora_tcp_info_t ati) throws RenvoRaCommunicationError {
		if (ati.rx_pending <= 0)
			return 0;

		int chunk = Math.min(ati.rx_pending, ati.resp.max);
		renvora_tcp_buffer_t tmp = new renvora_tcp_buffer_t();
		tmp.max = chunk;
		tmp.used = 0;
		tmp.do_convert = 0;
		tmp.data = new byte[chunk];
		int ret = 0;
		// rx_pending is reduced by tcp_read_pending
		while (ati.rx_pending > 0 && ret == 0)
			ret = tcp_read_pending(ati, Math.min(ati.rx_pending, chunk), tmp);
		return ret;
	}


	/**
	 * Connects with a 1000 ms timeout, on a new socket if a failure has closed the last one. If
	 * that fails, the socket is closed and the method returns with connected false. The 24-byte
	 * login request holds dll_version at 0, the password at
	 * 4..13, 5 * timeout_ms at 16 and timeout_size at 20.
	 */
	public void renvora_tcp_connect() throws RenvoRaCommunicationError {

		InetSocketAddress isa = new InetSocketAddress(Connection, Port);

		ati.connected = false;

		try {
			if (ati.socket.isClosed()) {
				ati.socket = new Socket();
				ati.socket.setSendBufferSize(128 * 1024);
				ati.socket.setReceiveBufferSize(128 * 1024);
				ati.socket.setSoTimeout(ati.timeout_ms);
			}
			ati.socket.connect(isa, 1000);
		} catch (IOException e) {
			check_tcp_ret(0, 1);
			return;
		}

		init_ati(k_Authenticate);
		setInteger(ati.req.data, 0, htonl(ati.dll_version));
		setInteger(ati.req.data, 16, htonl(5 * ati.timeout_ms));
		setInteger(ati.req.data, 20, htonl(ati.timeout_size));

		// password, at most 9 characters, zero terminated
		int n;
		// Each char is cut to its low byte. With at most 9 chars the terminator lands no later
		// than offset 13, so it stays clear of the value at 16.
		for (n = 0; n < 9 && n < Password.length(); n++)
			ati.req.data[4 + n] = (byte) Password.charAt(n);
		ati.req.data[4 + n] = (byte) 0;

		ati.req.used = 24;
		// The fields were already put in network order with htonl, so no further swap is done.
		ati.req.do_convert = 0;

		// need to get streams for read/write:
		try {

			ati.stream_in = ati.socket.getInputStream();
			ati.stream_out = ati.socket.getOutputStream();

		} catch (IOException e) {
			throw new RenvoRaCommunicationError("socket-error: " + e.getMessage(), "Socket-Fehler: " + e.getMessage(), Language, 2000);
		}

		if (tcp_write_request(ati, null) == -1) {
			check_tcp_ret(0, 1);
			return;
		}

		if (tcp_read_response(ati, 16, null) == -1) {
			check_tcp_ret(0, 1);
			return;
		}

		// The reply has 4 ints: processor code, network version, firmware and beta firmware. The
		// code plus 9 gives 9 for raw 0, which is kept, and 10..12 for raw 1..3, which become
		// 1010..1012. Other values are kept as computed.
		ati.processortype = extractInt(ati.resp.data, 0) + 9;
		// network version not used, --> skip
		extractInt(ati.resp.data, 4);
		ati.firmware_version = extractInt(ati.resp.data, 8);
		ati.firmware_version_beta = extractInt(ati.resp.data, 12);

		switch (ati.processortype) {
		case 9:
			ati.processortype = PROCESSOR_T9;
			break;
		case 10:
			ati.processortype = PROCESSOR_T10;
			break;
		case 11:
			ati.processortype = PROCESSOR_T11;
			break;
		case 12:
			ati.processortype = PROCESSOR_T12;
			break;
		}

		// check TCP error/processortype
		if (ati.error_number == 0)
			ati.connected = true;
		else
			ati.connected = false;
	}


	/**
	 * Returns 0 to use TCP, 2 for UDP, and 1 when the host cannot be used. ati must already be
	 * built by renvora_tcp_construct, since it is dereferenced unconditionally.
	 */
	public int renvora_tcp_or_udp() throws RenvoRaCommunicationError {
		/*
		 * 1 - don't have a connection, probably it's not existing
		 */
		/*
		 * 0 - have a TCP-connection, so don't use UDP, because in some cases
		 * communicationa are mixed. Other access to TCP is not possible.
		 */
		/*
		 * 2 - access allowed, but UDP-simulation needed
		 */

		Date now = new Date();

		// Fast path: a live connection used within the last 5000 ms is reused without probing the
		// version.
		if (ati.initialized && ati.connected && last_access.getTime() + 5000L > now.getTime())
			return 0;

		if (version == 0 || last_access.getTime() == 0 || last_access.getTime() + 5000L > now.getTime())
			try {
				if (getArmVersion() == 0) {
					/* host not reachable ... */

					System.out.println("ATOU: Get_Version_TcpIp error\n");
					return 1;
				}
			} catch (RenvoRaCommunicationError e) {
				System.out.println(e.getMessage());
				return 1;

			}

		// last_access is only updated after the version probe has passed or been skipped.
		last_access = now;

		if (supports_tcp) {

			if (ati.initialized)
				ati.initialized = true;
			else
				return 1;

			if (!ati.connected)
				renvora_tcp_connect();

			/* renvora_tcp_connect() updates ati.connected */
			if (ati.connected)
				return 0;
			else
				return 1;
		} else
			return 2;
	}


	/**
	 * Applies ntohl to each whole 4-byte word within used, and trailing used % 4 bytes are left
	 * alone. For example, used = 10 swaps 2 words and leaves 2 bytes.
	 */
	void do_convert(renvora_tcp_buffer_t buf) {
		/*
		 * swaps the byte order of each 4-byte value
		 */

		if (buf == null)
			return;

		switch (buf.do_convert) {
		case 0: /* no convertion */
			break;
		case 1:

			for (int i = 0; i < buf.used / 4; i++)
				setInteger(buf.data, i * 4, ntohl(extractInt(buf.data, i * 4)));
			break;

		case 2:

			for (int i = 0; i < buf.used / 4; i++)
				setInteger(buf.data, i * 4, ntohl(extractInt(buf.data, i * 4)));

			break;
		}
	}


	/**
	 * Sends one request: a 16-byte header (magic flag, req_count, total length, command, all in
	 * network order), then ati.req, then buf. The first write carries the header, ati.req and at
	 * most timeout_size bytes of buf, and the rest of buf follows in chunks. req_count goes up by
	 * one on each call. ati.req and buf are byte-swapped in place, so their data is left swapped
	 * afterwards.
	 */
	int tcp_write_request(renvora_tcp_info_t ati, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
		/*
		 * send request to RenvoRaServ: header, request data and buffer data,
		 * the buffer data in parts of at most timeout_size bytes
		 */

		renvora_tcp_header_t ath = new renvora_tcp_header_t();
		renvora_tcp_buffer_t tmp = new renvora_tcp_buffer_t();

		/* request/response lengths */
		int req_len;
		int bytes_already_send;
		int bytes_current_transfer;
		int num_buffers;

		if (buf == null)
			buf = tmp; // use temporary buffer if none is supplied

		ati.req_count++;
		req_len = ati.req.used + buf.used; // size we send to server
		bytes_already_send = 0;
		num_buffers = 2;

		// full buffer header
		ath.magic_flag = htonl(RENVORA_TCP_MAGIC_FLAG_REQUEST);
		ath.req_count = htonl(ati.req_count);
		ath.length = htonl(req_len);
		ath.command_or_status = htonl(ati.command);

		do_convert(ati.req);
		do_convert(buf);

		// send buffer header specific size exceptions
		if (buf.used > ati.timeout_size)
			bytes_current_transfer = ati.timeout_size;
		else
			bytes_current_transfer = buf.used;

		if (buf.as_char)
			num_buffers = 3;

		// full request header
		final int headerlen = 16;
		// For example, the 24-byte login request with an empty buf gives 16 + 24 + 0 = 40 bytes.
		int buffers_len = headerlen + ati.req.used + bytes_current_transfer;
		byte[] buffers = new byte[buffers_len];
		setInteger(buffers, 0, ath.magic_flag);
		setInteger(buffers, 4, ath.req_count);
		setInteger(buffers, 8, ath.length);
		setInteger(buffers, 12, ath.command_or_status);

		// full request content. up to ati.timeout_size bytes per request
		System.arraycopy(ati.req.data, 0, buffers, headerlen, ati.req.used);
		if (buf.data != null) {
			System.arraycopy(buf.data, 0, buffers, headerlen + ati.req.used, bytes_current_transfer);
		}

		try {
			ati.stream_out.write(buffers, 0, buffers_len);
			bytes_already_send = bytes_current_transfer;
		} catch (IOException ex) {
			check_tcp_ret(0, 1);
			throw new RenvoRaCommunicationError("Network-error: " + ex.getMessage(), "Netzwerk-Fehler: " + ex.getMessage(), Language, 2000);
		}

		// request remaining range of buffer
		while (bytes_already_send < buf.used) {
			if ((bytes_already_send + ati.timeout_size) <= buf.used) { // collect
																		// up
																		// to
																		// timeout_size
																		// bytes
				bytes_current_transfer = ati.timeout_size;
			} else
				bytes_current_transfer = buf.used - bytes_already_send; // finish
																				// send

			try {
				ati.stream_out.write(buf.data, bytes_already_send, bytes_current_transfer);
				bytes_already_send += bytes_current_transfer; // something send,
																// add to bytes
																// already send;
																// try next
																// chunk
			} catch (IOException ex) {
				check_tcp_ret(0, 1);
				throw new RenvoRaCommunicationError("Network-error: " + ex.getMessage(), "Netzwerk-Fehler: " + ex.getMessage(), Language, 2000);
			}

		}

		return 0;
	}


	/**
	 * Reads a 16-byte reply header, which must arrive whole in one read and carry the reply magic
	 * flag; otherwise the socket is closed and error 2000 is thrown. Status -10 means the server
	 * is busy, and another header is read. Any other nonzero status is thrown with its absolute
	 * value as the code. Then min_bytes of the payload are read.
	 */
	int tcp_read_response(renvora_tcp_info_t ati, int min_bytes, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
		/*
		 * read response header from RenvoRaServ, retry while the server is busy,
		 * then read the pending response data
		 */
		int ret;
		byte[] mybytearray = new byte[40];
		renvora_tcp_header_t ath = new renvora_tcp_header_t();

		renvora_tcp_buffer_t resp;
		if (buf == null) {
			resp = ati.resp; // use default response buffer
		} else
			resp = buf;

		boolean tryLater;

		do {

			tryLater = false;

			try {
				ret = ati.stream_in.read(mybytearray, 0, 16);
				if (check_tcp_ret(ret, 16) == 1) {
					throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
				}
			} catch (IOException ex) {
				throw new RenvoRaCommunicationError("Network-error: " + ex.getMessage(), "Netzwerk-Fehler: " + ex.getMessage(), Language, 2000);
			}

			ath.magic_flag = ntohl(extractInt(mybytearray, 0));

			ath.req_count = ntohl(extractInt(mybytearray, 4));
			ath.length = ntohl(extractInt(mybytearray, 8));
			ath.command_or_status = ntohl(extractInt(mybytearray, 12));

			if (check_tcp_ret(ath.magic_flag, RENVORA_TCP_MAGIC_FLAG_RESPONSE) == 1) {
				throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}

			if (ath.length < 0) {
				check_tcp_ret(0, 1);
				throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
			}

			// The whole payload length is recorded. A caller that reads fewer bytes leaves the
			// rest here for a later tcp_read_pending or tcp_discard_pending.
			ati.rx_pending = ath.length;
			ati.status = ath.command_or_status;

			// server busy
			if (ati.status == -10)
				tryLater = true;
		} while (tryLater);

		if (ati.status != 0) {
			throw new RenvoRaCommunicationError("status-error: " + ati.status, "Status-Fehler: " + Math.abs(ati.status), Language, Math.abs(ati.status));
		}

		return tcp_read_pending(ati, min_bytes, resp);

	}


	/**
	 * Polls available() until maxBytes are read, the deadline passes or the stream ends. It
	 * returns the count actually read, which is less than maxBytes on timeout. Bytes land at
	 * b[offset..].
	 */
	public static int readInputStreamWithTimeout(InputStream is, byte[] b, int offset, int timeoutMillis,int maxBytes)
			throws IOException {
		int bufferOffset = 0;
		long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < maxBytes) {

			int readLength = java.lang.Math.min(is.available(), maxBytes - bufferOffset);

			readLength = java.lang.Math.min(readLength, maxBytes);
			int readResult = is.read(b, bufferOffset + offset, readLength);

			if (readResult == -1)
				break;

			bufferOffset += readResult;
		}
		return bufferOffset;
	}


	/**
	 * Requires resp.max >= min_bytes and rx_pending >= min_bytes. Data is read in chunks of at
	 * most timeout_size, and each chunk must be filled completely within timeout_ms; otherwise the
	 * socket is closed and 2001 is thrown. An IOException closes the socket and throws 2000.
	 */
	int tcp_read_pending(renvora_tcp_info_t ati, int min_bytes, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
		/*
		 * read pending response data from RenvoRaServ in parts of at most
		 * timeout_size bytes
		 */
		int bytes_already_read = 0;
		int bytes_current_transfer = 0;

		renvora_tcp_buffer_t resp;
		if (buf == null) {
			resp = ati.resp; // use default response buffer
		} else
			resp = buf;

		if (resp.max < min_bytes) {
			throw new RenvoRaCommunicationError("memory-error: not enough room in destination memory", "Speicher-Fehler!", Language, 0);
		}

		if (ati.rx_pending < min_bytes) { // should have min_bytes pending in
											// this case...
			System.err.println("*** error: read pending ");
			throw new RenvoRaCommunicationError("memory-error: not enough room in destination memory", "Speicher-Fehler!", Language, 0);
		}

		while (min_bytes > bytes_already_read) { // read response buffer

			if (min_bytes > (bytes_already_read + ati.timeout_size))
				bytes_current_transfer = ati.timeout_size;
			else
				bytes_current_transfer = min_bytes - bytes_already_read; // read
																			// next
																			// bytes_current_transfer
																			// chunk
																			// from
																			// tcp
																			// buffer

			try {

				int ret = readInputStreamWithTimeout(ati.stream_in, resp.data, bytes_already_read, ati.timeout_ms,bytes_current_transfer);

				if (check_tcp_ret(ret, bytes_current_transfer) == 1) {

					System.err.println("*** readInputStreamWithTimeout returned: " + ret + " expected " + bytes_current_transfer);

					throw new RenvoRaCommunicationError("Network timeout", "Netzwerk Timeout: ", Language, k_error_tcp_timout_read);

				}
			} catch (IOException ex) {

				System.err.println(ex.getMessage());
				check_tcp_ret(0, 1);
				throw new RenvoRaCommunicationError("Network-error: " + ex.getMessage(), "Netzwerk-Fehler: " + ex.getMessage(), Language, 2000);
			}
			bytes_already_read += bytes_current_transfer; // something
															// received, add
															// to bytes
															// already read;
															// read next chunk
		}

		// count all received bytes (actual count)
		resp.used = bytes_already_read;

		// subtract the really read bytes from pending
		ati.rx_pending -= bytes_already_read;

		// handle format convertions if necessary
		do_convert(resp);
		return 0;
	}


	/**
	 * Command 50 boots and command 4 loads a process, for both file and array input.
	 */
	void renvora_tcp_boot(String filename) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
		boot_or_loadprocess(filename, k_Boot);
	}


	void renvora_tcp_boot(byte[] Binary) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
		boot_or_loadprocess(Binary, k_Boot);
	}


	void renvora_tcp_load_process(String filename) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
		boot_or_loadprocess(filename, k_LadeBin);
	}


	void renvora_tcp_load_process(byte[] Binary) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
		boot_or_loadprocess(Binary, k_LadeBin);
	}

    
    /**
     send a binary file to the RenvoRa system
     * @param filename name of the binary file
     * @param command command passed to init_ati
     * @throws JavaIO.FileNotFoundException on problems with filename
     * @throws RenvoRaCommunicationError if TCP-ERROR occurres
     * @throws JavaIO.IOException if some problems with reading the file occur.
     */
    void boot_or_loadprocess(String filename,int command)	 
	throws java.io.FileNotFoundException, java.io.IOException, RenvoRaCommunicationError {
	// The file variant builds its request from the file bytes rather than from ati.req.
	renvora_tcp_buffer_t req=new renvora_tcp_buffer_t();
	req.max = 0;
	req.used = 0;
	req.do_convert=0;
	req.data=null;
	init_ati (command) ;
	
	byte Binary[];
	try (java.io.FileInputStream fis=new java.io.FileInputStream(filename)) {
	    Binary=new byte [fis.available()];
	    fis.read(Binary);
	}
	// An empty file sends nothing, but init_ati has already run for this command.
	if( Binary.length == 0 ){ // empty file
	    return ;
	}	
	// tcp_write_request
	req.data=Binary;	
	// The whole image goes out in a single request of Binary.length bytes.
	req.max=req.used=Binary.length;
	if (tcp_write_request (ati, req) ==   -1 ){
	    check_tcp_ret (0, 1) ;
	    return ;
	}
	// The response to a boot or load may carry debug text: none of it is converted or kept, so the
	// next response is read from its own header.
	ati.resp.do_convert=0;
	try { tcp_read_response (ati,  0, null); } finally { tcp_discard_pending (ati); }
    }

    
    
    /**
    * send binary data to the RenvoRa system
    * @param Binary the binary data
    * @param command command passed to init_ati
    * @throws JavaIO.FileNotFoundException declared for symmetry with the file variant
    * @throws RenvoRaCommunicationError if TCP-ERROR occurres
    * @throws JavaIO.IOException declared for symmetry with the file variant
    */
    void boot_or_loadprocess(byte []Binary,int command)	
	throws java.io.FileNotFoundException, java.io.IOException, RenvoRaCommunicationError {
	renvora_tcp_buffer_t req=new renvora_tcp_buffer_t();
	req.max = 0;
	req.used = 0;
	req.do_convert=0;
	req.data=null;
	init_ati (command) ;
	
	// An empty array sends nothing after init_ati has reset the connection state.
	if( Binary.length == 0 ){ // nothing to send
	    return ;
	}	
	// tcp_write_request
	req.data=Binary;	
	req.max=req.used=Binary.length;
	if (tcp_write_request (ati, req) ==   -1 ){
	    check_tcp_ret (0, 1) ;
	    return ;
	}
	ati.resp.do_convert=0;
	try { tcp_read_response (ati,  0, null); } finally { tcp_discard_pending (ati); }
    }

    
    

    
    
    /**
    * send four integer parameters to an RenvoRa system and reads four integers of the response
    *@param to integer parameter to be send out to the RenvoRa system
    *@param from integer values to be received from  the RenvoRa system
    @throws RenvoRaCommunicationError on some TCP-problems
    */
    
    void command_4p4(int to[],int from[])
	throws RenvoRaCommunicationError{
	// Every command sent through here is exactly four 32-bit words out and four back. If either
	// transfer returns -1, this returns without writing from, so callers that pass a fresh int[4]
	// read back 0.
	renvora_tcp_buffer_t req=new renvora_tcp_buffer_t(),resp=new renvora_tcp_buffer_t();
	req.max=16;
	req.used=16;
	req.do_convert=1;
	req.data=new byte[16];
	setInteger(req.data,0,to[0]); // save integer to init request block
	setInteger(req.data,4,to[1]);
	setInteger(req.data,8,to[2]);
	setInteger(req.data,12,to[3]);
	
	resp.max=16;
	resp.used=0;
	resp.do_convert=2;
	resp.data=new byte [16];
	init_ati (k_3plus1);
	
	// create tcp_write_request
	if (tcp_write_request (ati,req) ==   -1 ){
	    return;
	}
	
	if (tcp_read_response (ati,  16,resp) ==   -1 ){
	    return;
	}
	from[0]=extractInt(resp.data,0);
	from[1]=extractInt(resp.data,4);
	from[2]=extractInt(resp.data,8);
	from[3]=extractInt(resp.data,12);	
    }

    
    
    /**
     start the process process_number.
     */
    void renvora_tcp_start_process (int processnumber)
	throws RenvoRaCommunicationError {
	int from[]=new int[4];
	int to[]={ k_Start, processnumber, 0, 0};
	command_4p4(to,from);			
	return;
    }


    /**
     stop the process process_number.
     */
    void renvora_tcp_stop_process (int processnumber)
	throws RenvoRaCommunicationError {
	int from[]=new int[4];
	int to[]={ k_Stop, processnumber, 0, 0};
	command_4p4(to,from);			
	return;
    }


    
    /**
     clear the process process_number.
     */
    void renvora_tcp_clear_process (int processnumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_ClearProcess, processnumber, 0, 0};
	command_4p4(to,from);		
	return;
    }


    /**
     Reads the status of the process process_number as an integer value.
     */
    int renvora_tcp_process_status (int processnumber)
	throws RenvoRaCommunicationError{
	// overall status of process is in the par:
	return renvora_tcp_get_par (-100 + processnumber);
    }

    
    /**
     Reads the process delay of the process process_number.
     */
    int renvora_tcp_get_processdelay (int processnumber)
	throws RenvoRaCommunicationError{
	// processdelay is in the par:
	return renvora_tcp_get_par (-90 + processnumber);
    }


    /**
     Sets the process delay of the process process_number to "delay". 
     */
    
    void renvora_tcp_set_processdelay (int processnumber,int delay)
	throws RenvoRaCommunicationError{
	// processdelay is in the par:
	renvora_tcp_set_par (-90 + processnumber, delay);
    }

    
    /**
     Returns the workload of the controller in percent, limited to 0 .. 100.
     Returns -1 on errors.
     */  
    float renvora_tcp_workload()
	throws RenvoRaCommunicationError {
	float workload=-1;
	int val1,t1,workload_calculated_by_dsp;
	float ratio;
	init_ati (k_Auslastung) ;
	// The workload request has no body. The reply of 16 bytes is left in ati.resp.
	if (tcp_write_request (ati,  null) ==   -1 ){		
	    return -1 ;			
	}
	if (tcp_read_response (ati,  16,  null) ==   -1 ){		
	    return -1 ;
	}
	
	if (ati.status != 0) {
	    return -1;
	}
	
	// Type 1012 delivers the workload directly in the first word. Other types send a value, a time
	// and a flag word.
	if (ati.processortype != PROCESSOR_T12 ){
	    
	    val1 = extractInt(ati.resp.data,0);	
	    t1    = extractInt(ati.resp.data,4);
	    workload_calculated_by_dsp = extractInt(ati.resp.data,8); // non-zero if the workload was calculated by the DSP
	    
	    // With no DSP value, the load comes from the ratio r = val1/t1, and a zero time or a zero
	    // ratio counts as 100 percent.
	    if (workload_calculated_by_dsp == 0) {
		if (t1 == 0) {
		    workload = (float)(100.0);
		}else {
		    ratio = val1/((float)t1);
		    if (ratio == 0.0F) {
			workload = (float)(100.0);
		    }else {
			if (ati.processortype == PROCESSOR_T11 ){
			    // Scales so that r = 1/9 gives 0 percent. For example, r = 0.05 gives
			    // 100*(0.1111-0.05)*9 = 55.
			    workload = 100.0F *((0.11111111F-ratio)* 9.0F );
			}  
			else {
			    // Scales so that r = 0.25 gives 0 percent. For example, r = 0.1 gives
			    // 100*(0.25-0.1)/0.25 = 60.
			    workload = 100.0F *((0.25F -ratio)/0.25F  );
			}
		    }
		}
	    }else{
		workload = (float)val1;
	    }
	} else{
	    workload=extractInt(ati.resp.data,0);
	}
	
	// Clamped to 0..100. The -1 error returns above leave before this clamp, so callers can still
	// tell a failure from zero load.
	if (workload > 100.0) {
	    return (float)100.0;
	}else if (workload < 0.0) {
	    return (float)0.0;
	}
	return workload;
    }

    
    /**
    * Gets the value of a process parameter from the RenvoRa system.
    * @param par_no parameter no 1 .. 80
    * @return  parameter value of the parameter specified by par_no
    @throws RenvoRaCommunicationError on some TCP-problems 
    */
    
    int renvora_tcp_get_par(int par_no)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	// Integer parameters are addressed as par_no + 1000, float parameters as + 1100 and double
	// float parameters as + 1200. For example, Par_5 goes out as 1005. Command word 1 reads and 6
	// writes.
	int to[]={ k_GetPar, par_no + 1000, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }

    
    /**
    * Sets the parameter par_no to value.
    * @param par_no parameter no 1 .. 80
    * @param value new value of the parameter
    @throws RenvoRaCommunicationError on some TCP-problems    
*/
    void renvora_tcp_set_par(int par_no,int value)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_SetPar, par_no + 1000, value, 0};
	command_4p4(to,from);
    }

    
    /**
    * Reads the float par par_no.
    * @param par_no parameter no 1 .. 80
    * @return  parameter value of the parameter specified by par_no
    * @throws RenvoRaCommunicationError on some TCP-problems 
    */
    
    float renvora_tcp_get_fpar(int par_no)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_GetPar, par_no + 1100, 0, 0};
	command_4p4(to,from); 
	return Float.intBitsToFloat(from[0]);
	
    }

    /**
    * Sets the float parameter par_no to value.
    * @param par_no no of parameter to be set
    * @param value of parameter
    @throws RenvoRaCommunicationError on some TCP-problems   
     *
     */
    void renvora_tcp_set_fpar(int par_no, float value)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_SetPar, par_no+1100, Float.floatToIntBits(value), 0};
	command_4p4(to,from);
    }

    
    /**
    * Reads the float par par_no as double. Other processor types than 1012 read the single float parameter.
    * @param par_no parameter no 1 .. 80
    * @return  double parameter value of the parameter specified by par_no
    @throws RenvoRaCommunicationError on some TCP-problems   
    */
    
    double renvora_tcp_get_fpar_double (int par_no)
	throws RenvoRaCommunicationError{
	// Any processor type other than 1012 only has single floats, so the value is widened from the
	// float parameter.
	if(ati.processortype != PROCESSOR_T12 )
	    return renvora_tcp_get_fpar(par_no);	
	// The two returned words are laid back into 8 bytes in the order from[0], from[1] and read as
	// a little-endian double.
	byte bdata[]=new byte[8];
	int from[]=new int[4];
	int to[]={ k_GetPar, par_no + 1200, 0, 0};
	command_4p4(to,from); 
	setInteger(bdata,0,from[0]);
	setInteger(bdata,4,from[1]);
	return java.nio.ByteBuffer.wrap(bdata).order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    
    /**
    * Sets the float parameter par_no to a double value. Other processor types than 1012 set the single float parameter. 
    */
    void renvora_tcp_set_fpar_double (int par_no, double value)
	throws RenvoRaCommunicationError{
	if (ati.processortype != PROCESSOR_T12 ){
	    renvora_tcp_set_fpar(par_no, (float)value);	
	    return ;
	}
	int from[]=new int[4];
	long bits= Double.doubleToLongBits(value);
	// The high 32 bits of the double go in to[2] and the low 32 bits in to[3].
	int to[]={ k_SetPar, par_no+1200, (int)(bits>>32), (int)(bits)};
	command_4p4(to,from);
    }

    

    /**
    * Receives count parameters beginning at par no. start and stores them in pars.   
     @param start: The index of the first parameter.
     @param count: Number of parameters to be read.
     @param pars: Array of integer values.It has to have at least the Count value.
     @throws RenvoRaCommunicationError on some TCP-problems
    */
    
    void renvora_tcp_get_par_block(int start, int count,int []pars)
	throws RenvoRaCommunicationError{
	
	init_ati (k_GetParAll) ;
	// Block reads use the raw start number without the 1000 offset. Float blocks add 100 and
	// double blocks add 200, so float par 1 is 101.
	setInteger(ati.req.data,0,start);
	setInteger(ati.req.data,4,count);
	
	ati.req.used = 2*4;
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t();
	// The reply holds count*4 bytes. count 80 gives 320 bytes, and a negative count throws
	// NegativeArraySizeException here. pars needs at least count entries and is left untouched on
	// failure.
	resp.data=new byte[count*4];
	resp.max=count*4;
	resp.used=0;
	resp.do_convert=0;
	
	if (tcp_read_response (ati,  resp.max,  resp) ==   -1 ){		
	    return ;
	}
	// fill the destination array. (from bytestream)
	for (int i=0; i< count;i++){
	    pars[i]=extractInt(resp.data,i*4);	
	}	
    }

    
    
    /**
    * Receives all Parameters and stores it in Pars.
     @param pars: Array of integer values.It has to have at least 80 values.
     @throws RenvoRaCommunicationError on some TCP-problems  
     */
    void renvora_tcp_get_par_all(int  []pars)
	throws RenvoRaCommunicationError{	
	renvora_tcp_get_par_block(1,80,pars);
    }


    
    /**
     * Receives count float parameters beginning at float par no. start and stores them in fPars.
     * 
     @param start: The index of the first float parameter.
     @param count: Number of parameters to be read.
     @param fPars: Array of float values. It has to have at least the Count value.
     @throws RenvoRaCommunicationError on some TCP-problems  
     */
    void renvora_tcp_get_fpar_block(int start, int count, float []fPars)
	throws RenvoRaCommunicationError{
	
	int pars[]=new int[count];
	renvora_tcp_get_par_block(100 + start, count, pars);
	for (int i=0;i<count;i++){	
	    // The device returns float bits in integer words, so they are reinterpreted rather than
	    // converted numerically.
	    fPars[i]=Float.intBitsToFloat(pars[i]);
	}
    }

    
    /**
    * Receives all float Parameters and stores it in fPars.
    *  @param fPars: Array of float values. It has to have at least 80 values.
    @throws RenvoRaCommunicationError on some TCP-problems  
    */
    void renvora_tcp_get_fpar_all(float fPars[])
	throws RenvoRaCommunicationError{	
	int pars[]=new int[80];
	renvora_tcp_get_par_block(101, 80, pars);	
	for (int i=0;i<80;i++){	
	    fPars[i]=Float.intBitsToFloat(pars[i]);
	}	    
    }

    
    /**
    * Receives count float parameters beginning at start as doubles and stores them in dPars.
    */
   
    void renvora_tcp_get_fpar_block_double(int start, int count, double []dPars)
	throws RenvoRaCommunicationError{	
	if (ati.processortype != PROCESSOR_T12 ){
	    int []pars=new int[count];
	    renvora_tcp_get_par_block(100 + start, count, pars);
	    for(int i=0;i<count;i++){
		dPars[i]=Float.intBitsToFloat(pars[i]);
	    }
	    return;
	}
	init_ati (k_GetParAll) ;
	setInteger(ati.req.data,0,200 + start);
	// Each double travels as two 32-bit words. count 80 requests 160 words, which is 640 bytes.
	setInteger(ati.req.data,4,count*2); // x2 to receive double as 2 ints
	
	ati.req.used = 2*4;
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t();
	resp.data=new byte[count*8];
	resp.max=count*8;
	resp.used=0;	
	resp.do_convert=0;
	
	if (tcp_read_response (ati,  resp.max,  resp) ==   -1 ){		
	    return ;
	}
	for (int i=0; i< count;i++){
	    // Each value is its own 8-byte slice, decoded little-endian.
	    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(resp.data,i*8,8 );	// wrap data in bytebuffer
	    dPars[i]=bb.order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble();
	}
    }

    
    
    
    
    /**
    * Receives all float Parameters as doubles and stores it in dPars.
    */
    void renvora_tcp_get_fpar_all_double(double dPars[])
	throws RenvoRaCommunicationError{	
	if (ati.processortype != PROCESSOR_T12 ){
	    int pars[]=new int[80];
	    renvora_tcp_get_par_block(101, 80, pars);	
	    for (int i=0;i<80;i++){	
		dPars[i]=Float.intBitsToFloat(pars[i]);
	    }	    
	    return;
	}
	renvora_tcp_get_fpar_block_double(1, 80, dPars);
    }

    

    
    /**
    * 
    * Requests the free memory specified by mem_spec.
    * @param mem_spec the memory to query
    * @return the value returned by the RenvoRa system
    * @throws RenvoRaCommunicationError 
    */
    int renvora_tcp_free_mem(int mem_spec)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_MemoryAll, mem_spec, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }

    
    /**
     Copies count memory cells from the RenvoRa system starting at address to pc_array.
      Be aware that the function is working with 4 bytes per field.
     @param adr Source address
     @param count number of cells to read
     @param pc_array: integer buffer for received data.
    * @throws RenvoRaCommunicationError */
    void renvora_tcp_peek(int adr,int count,int pc_array[])
	throws RenvoRaCommunicationError{	
	// Peek uses its own command number and sends address and count as two words.
	init_ati (k_GetMemoryDSP) ;	
	ati.req.used =2*4;
	setInteger(ati.req.data,0,adr);
	setInteger(ati.req.data,4,count);	
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return;
	}
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t();
	resp.data=new byte[count*4];
	resp.max=count*4;
	resp.used=0;
	resp.do_convert=0;
	
	if (tcp_read_response (ati,  resp.max,  resp) ==   -1 ){		
	    return;
	}
	// A 4-byte trailer follows the peeked cells and must be read so the connection stays aligned.
	// Its value is not examined.
	if( tcp_read_pending (ati,  4,  null) ==   -1 ){
	    return;
	}  
	for(int i=0;i<count;i++) {
	    pc_array[i]=extractInt(resp.data,(i*4));
	}
    }

    
    /**
     Get number of bytes per element of a specific data type.
     @param adt the data type
     @return the number of bytes per value of the requested data type
    
    */
    
    int bytes_per_value(renvora_data_type_t adt){
	switch (adt){
	    case RENVORA_BYTE: return 1;
	    case RENVORA_SHORT: return 2;      
	    case RENVORA_LONG: return 4;      
	    case RENVORA_INTEGER: return 4;      
	    case RENVORA_FLOAT: return 4;  
	    case RENVORA_DOUBLE: return 8;
	    case RENVORA_INT64: return 8;
	    case RENVORA_STRING: return 1;      
	    // VARIANT and INVALID have no fixed element size. Callers test for a negative result.
	    default: return -1; // unknown
	}
    }


    
    /**
     Convert a value from the type value received via TCP to the renvora_data_type_t
     @param value int value
     @return the renvora_data_type_t
    */
    renvora_data_type_t int_to_renvora_data_type(int value){
	// Wire type codes are 1 to 8 plus 20. Anything else maps to RENVORA_DATA_TYPE_INVALID, which
	// bytes_per_value turns into -1.
	switch (value){
	    case 1: return renvora_data_type_t.RENVORA_BYTE;
	    case 2: return renvora_data_type_t.RENVORA_SHORT;      
	    case 3: return renvora_data_type_t.RENVORA_LONG;      
	    case 4: return renvora_data_type_t.RENVORA_INTEGER;      
	    case 5: return renvora_data_type_t.RENVORA_FLOAT;  
	    case 6: return renvora_data_type_t.RENVORA_DOUBLE;
	    case 7: return renvora_data_type_t.RENVORA_INT64;
	    case 8: return renvora_data_type_t.RENVORA_STRING;      
	    case 20: return renvora_data_type_t.RENVORA_VARIANT;      
	    default: return renvora_data_type_t.RENVORA_DATA_TYPE_INVALID;
	}
    }


    
    /** 
     Get the data type of array Data_Number
     @param datanumber data array number
     @return the data type of Data_Number, 0 on errors
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_get_data_type(int datanumber)
	throws RenvoRaCommunicationError{
	init_ati (k_GetDataType) ;
	setInteger(ati.req.data,0,datanumber);
	ati.req.used = 1*4;
	if (tcp_write_request ( ati,  null) ==   -1 ){
	    return 0;			
	}
	if (tcp_read_response (ati,  4, null)  ==   -1 ){		
	    return 0 ;
	}
	// This is the raw wire code, and int_to_renvora_data_type maps it to the enum. 0 is also what a
	// failed transfer returns.
	return extractInt (ati.resp.data,0);
    }

    
    /** 
     Get the length of the specified data field.
     
     @param datanumber data array number
     @return the Data_Number array length 
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_get_data_length (int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_GetDataLength, datanumber, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }

    
    /** 
     clear data array.
     @throws RenvoRaCommunicationError
     */
    void renvora_tcp_clear_data(int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_Clear_Data, datanumber, 0, 0};
	command_4p4 (to,from);			
    }

    
    
    
    /**
        Check whether fifo is full.
     @param datanumber data array number of the fifo
    
     @return the value returned by the RenvoRa system
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_fifo_full (int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_GetFifoCount, datanumber, 0, 0};
	command_4p4(to,from);			
	return from[0];

    }

    /** 
     Check whether fifo is empty.
     @param datanumber data array number of the fifo
     @return the value returned by the RenvoRa system
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_fifo_empty (int datanumber)
	throws RenvoRaCommunicationError{
	
	int from[]=new int[4];
	int to[]={ k_GetFifoEmpty, datanumber, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }

    
    /** 
     Clear FIFO.
     @param datanumber data array number of the fifo
     @throws RenvoRaCommunicationError
     */
    void renvora_tcp_fifo_clear (int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ k_ClearFifo, datanumber, 0, 0};
	command_4p4(to,from);			
	return;
    }

    

    // throw IllegalArgumentsException if count < 1
    void renvora_tcp_get_data_or_fifo_int32(int datanumber, int []data, int start, int count, int get_fifo)
	throws RenvoRaCommunicationError, IllegalArgumentException{// picks array or fifo
	renvora_data_type_t renvora_datatype;
	float [] fdata;
	double [] ddata;
	int count_b;
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t() ;

	
	// The count is rejected before anything is sent, so a bad argument leaves the connection
	// untouched.
	if (count < 1) {
	    throw(new IllegalArgumentException("get_data count < 1"));
	}
	// Only get_fifo == 1 selects command 24. Every other value, including 2 or -1, reads the data
	// array with command 7.
	if (get_fifo == 1 ) {
	    init_ati ( k_GetFifo) ;
	} else{
	    init_ati ( k_GetData) ;
	}
	
	ati .req.used=3 * 4 ;
	
	setInteger(ati.req.data,0, datanumber); 
	setInteger(ati.req.data,4,   start );
	setInteger(  ati.req.data ,  8, count);
	
	// The expected payload size is recorded in req.max as 4 bytes per element.
	ati .req.max=count * 4 ;
	
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	// get the datatype first:
	if (tcp_read_response ( ati,  3 * 4, null) ==   -1 ){		
	    return ;
	}
	if (ati .status != 0 ) {
	    return ;
	}    
	
	renvora_datatype = int_to_renvora_data_type( extractInt( ati.resp.data, 0));
	// The size is computed before the type is validated, so the check below must stay ahead of the
	// allocation. An unknown type gives -1 bytes per value, and new byte[count*-1] would throw
	// NegativeArraySizeException.
	count_b = count*bytes_per_value( renvora_datatype);
	if (bytes_per_value( renvora_datatype) < 0) {
	    // Status 150 marks an unsupported type. The pending payload is discarded so the next
	    // command does not read leftover bytes as its own reply.
	    ati .status= 150 ;
	    tcp_discard_pending (  ati ) ;
	    return ;		
	}
	// create buffer for datatype 
	resp.data=new byte [count_b];
	byte []buf=	resp.data;
	if ( resp.data == null ) 	{
	    return ;
	}	
	
	resp.max=count_b;  // max length in bytes
	resp.do_convert=0 ;
	resp.used=0 ;   /* keep data as bytes */
	
	// The payload is read separately from the header, count_b bytes kept raw for conversion below.
	if (tcp_read_pending ( ati,  count_b, resp) ==   -1 ){		
	    return ;
	}
	if (tcp_read_pending ( ati,  4, null) ==   -1 ){
	    return ;
	}
	// A 4-byte trailer follows the payload and lands in ati.resp. Any nonzero value aborts before
	// conversion, so data keeps its previous contents.
	if (extractInt( ati .resp.data, 0) != 0) {
	    return ;
	}	
	// convert the received bytes to int values
	switch( renvora_datatype) {
	  case RENVORA_FLOAT:
	      fdata = new float [count];
	      convert_data_from_stream_to_float( buf, fdata, count);
	      convert_data_from_float_to_int(fdata, data, count);
	      break;
	  case RENVORA_DOUBLE:
	      ddata=new double[count];
	      convert_data_from_stream_to_double( buf, ddata, count);
	      convert_data_from_double_to_int( ddata,  data,  count);
	      break;
	  case RENVORA_LONG:
	  case RENVORA_INTEGER:
	      convert_data_from_stream_to_int( buf,  data, count);
	      break;
	  default: 
	      break;
	}
    }

    
    
    void renvora_tcp_get_data_or_fifo_int8(int datanumber, byte []data, int start, int count, int get_fifo)
	throws RenvoRaCommunicationError, IllegalArgumentException {// picks array or fifo, 8 bit
	renvora_data_type_t renvora_datatype;
	int count_b;
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t() ;


	if (count < 1) {
	    throw(new IllegalArgumentException("get_data count < 1"));
	}
	if (get_fifo == 1 ) {
	    init_ati ( k_GetFifo) ;
	} else{
	    init_ati ( k_GetData) ;
	}

	ati .req.used=3 * 4 ;

	setInteger(ati.req.data,0, datanumber); 
	setInteger(ati.req.data,4, start);
	setInteger(ati.req.data,8, count);

	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	/* get the datatype first: */
	if (tcp_read_response ( ati,  3 * 4, null) ==   -1 ){		
	    return ;
	}
	if (ati .status != 0 ) {
	    return ;
	}    

	renvora_datatype = int_to_renvora_data_type( extractInt( ati.resp.data, 0));
	// Only 1-byte types, BYTE or STRING, are accepted. Any other type returns with data unchanged.
	if (bytes_per_value( renvora_datatype) != 1) {
	    return ;
	}
	count_b = count;

	/* create buffer for byte data */

	resp.data=new byte [count_b];
	byte []bbuf=	resp.data;
	if ( resp.data== null ) 	{
	    return ;
	}

	resp.max=count_b;  /* max length in bytes */
	resp.do_convert=0 ;
	resp.used=0 ;   /* keep data as bytes */

	if (tcp_read_pending ( ati,  count_b, resp) ==   -1 ){		
	    return ;
	}
	if (tcp_read_pending ( ati,  4, null) ==   -1 ){
	    return ;
	}
	// A nonzero trailer means failure, and the copy into data is skipped.
	if (extractInt( ati .resp.data, 0) != 0) {
	    return ;
	}

	// data must hold at least count bytes, otherwise arraycopy throws.
	System.arraycopy(bbuf,0,data,0,count);
    }


  /* * * * * * * * * *
   *
   * Convert routines
   *
   * * * * * * * * */

  void convert_data_from_stream_to_int(byte[] from_data, int[] to_data, int count)
  {
    // Value i occupies bytes i*4 to i*4+3, so from_data must hold at least count*4 bytes.
    for (int i = 0; i < count; i++)
      to_data[i] = extractInt(from_data, (i * 4));
  }


  void convert_data_from_stream_to_long(byte[] from_data, long[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = extractLong(from_data, (i * 8));
  }


  void convert_data_from_stream_to_float(byte[] from_data, float[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = Float.intBitsToFloat(extractInt(from_data, (i * 4)));
  }


  void convert_data_from_stream_to_double(byte[] from_data, double[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = ByteBuffer.wrap(from_data, (i * 8), 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
  }


  void convert_data_from_int_to_stream(int[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      setInteger(to_data, (i * 4), from_data[i]);
  }


  void convert_data_from_long_to_stream(long[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      setLong(to_data, (i * 8), from_data[i]);
  }


  void convert_data_from_float_to_stream(float[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      setInteger(to_data, (i * 4), Float.floatToIntBits(from_data[i]));
  }


  void convert_data_from_double_to_stream(double[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++) {
      // This writes 8 little-endian bytes per value, so to_data needs count*8 bytes.
      ByteBuffer.wrap(to_data, (i * 8), 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(from_data[i]);
    }
  }


  /**
   * The cast truncates toward zero. NaN gives 0, and out-of-range values clamp to
   * Integer.MIN_VALUE or MAX_VALUE.
   */
  void convert_data_from_float_to_int(float[] from_data, int[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (int)from_data[i];
  }


  void convert_data_from_float_to_long(float[] from_data, long[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (long) from_data[i];
  }


  void convert_data_from_float_to_double(float[] from_data, double[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }


  /**
   * Sign extension applies: byte -1 (0xFF) becomes int -1, not 255.
   */
  void convert_data_from_byte_to_int(byte[] from_data, int[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }


  /**
   * Only the low 8 bits are kept, so 300 becomes 44 and -1 becomes 0xFF.
   */
  void convert_data_from_int_to_byte(int[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (byte)from_data[i];
  }


  /**
   * Ints above 2^24 in magnitude round to the nearest float.
   */
  void convert_data_from_int_to_float(int[] from_data, float[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }


  void convert_data_from_int_to_double(int[] from_data, double[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }


  /**
   * Values beyond the float range become infinity, and small ones may round to zero.
   */
  void convert_data_from_double_to_float(double[] from_data, float[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (float)from_data[i];
  }


  /**
   * This truncates like the float cast: 2.7 becomes 2, NaN becomes 0, and out-of-range values
   * clamp.
   */
  void convert_data_from_double_to_int(double[] from_data, int[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (int)from_data[i];
  }




  /**
   * Gets data from an RenvoRa system as float values.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param data       the returned data (float values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data
   * @param get_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_get_data_or_fifo_float(int datanumber, float data[], int start, int count, int get_fifo)
          throws RenvoRaCommunicationError, IllegalArgumentException
  {
    renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();

    // Here a count below 1 throws, while the setters return silently for the same input.
    if (count < 1)
      throw new IllegalArgumentException("get_data count < 1");

    if (get_fifo == 1)
      init_ati(k_GetFifo);   // get fifo
    else
      init_ati(k_GetData);    // get data
    // The request header is three int32 words (datanumber, start, count) at offsets 0, 4 and 8,
    // and used must equal their 12 bytes.
    ati.req.used = 12;
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    if (tcp_write_request(ati, null) == -1)
      return;
    if (tcp_read_response(ati, 12, null) == -1)  // read 12 bytes,
      return;                               // 1st word: dataformat (usually long = 3)
    // A nonzero status after the 12-byte header returns before any payload is read.
    if (ati.status != 0)
      return;

    // count_b is computed from the type the device reports, not from the caller's array type. If
    // bytes_per_value gives 8, then count 10 needs 80 bytes.
    renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt(ati.resp.data, 0));
    int count_b = count * bytes_per_value(renvora_datatype);

    // unknown data type: discard the rest of the response
    if (bytes_per_value(renvora_datatype) < 0)
    {
      // The status is set so the caller sees this reply failed, even though no communication call
      // failed.
      ati.status = 150;
      tcp_discard_pending(ati);
      return;
    }

    resp.data = new byte[count_b]; // 4 bytes per value or for 1 byte

    byte[] buf = resp.data;
    if (resp.data == null)
      return;

    resp.max = count_b;
    resp.do_convert = 0;
    resp.used = 0;

    // The payload must be read before the 4-byte return code, because the device sends them in
    // that order. Reading the code first would take payload bytes as the code.
    if (tcp_read_pending(ati, count_b, resp) == -1)
      return;

    // read the return code
    if (tcp_read_pending(ati, 4, null) == -1)
      return;

    // The return code is read into ati.resp.data at offset 0. Any nonzero code returns before
    // conversion, so the caller's array is left untouched.
    if (extractInt(ati.resp.data, 0) != 0)
      return;

    // convert data according to renvora_datatype
    switch (renvora_datatype)
    {
      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        // Going through int32 loses precision in float above 2^24, so 16777217 becomes
        // 16777216.0f.
        int[] idata = new int[count];

        convert_data_from_stream_to_int(buf, idata, count);
        convert_data_from_int_to_float(idata, data, count);
      }
      break;

      case RENVORA_FLOAT:
        convert_data_from_stream_to_float(buf, data, count);
        break;

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        convert_data_from_stream_to_double(buf, ddata, count);

        // Narrowing rounds to float. Values beyond the float range become infinity.
        convert_data_from_double_to_float(ddata, data, count);
      }
      break;

      // Types other than LONG, INTEGER, FLOAT and DOUBLE leave data unchanged and raise no error.
      default: // type error
        break;
    }

  }








  /**
   * Gets data from an RenvoRa system as double values.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param data       the returned data (double values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data
   * @param get_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_get_data_or_fifo_double(int datanumber, double data[], int start, int count, int get_fifo)
          throws RenvoRaCommunicationError, IllegalArgumentException
  {
    // This uses the same exchange as the float variant. Only the final conversion into double
    // differs, and every supported type converts exactly.
    renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();

    if (count < 1)
      throw new IllegalArgumentException("get_data count < 1");

    if (get_fifo == 1)
      init_ati(k_GetFifo);   // get fifo
    else
      init_ati(k_GetData);    // get data
    ati.req.used = 12;
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    if (tcp_write_request(ati, null) == -1)
      return;

    if (tcp_read_response(ati, 12, null) == -1)  // read 12 bytes,
      return;                               // 1st word: dataformat (usually LONG)
    if (ati.status != 0)
      return;

    renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt(ati.resp.data, 0));
    int count_b = count * bytes_per_value(renvora_datatype);

    // unknown data type: discard the rest of the response
    if (bytes_per_value(renvora_datatype) < 0)
    {
      ati.status = 150;
      tcp_discard_pending(ati);
      return;
    }

    resp.data = new byte[count_b]; // 4 bytes per value or for BW 1 byte

    byte[] buf = resp.data;
    if (resp.data == null)
      return;

    resp.max = count_b;
    resp.do_convert = 0;
    resp.used = 0;

    if (tcp_read_pending(ati, count_b, resp) == -1)
      return;

    // read the response
    if (tcp_read_pending(ati, 4, null) == -1)
      return;

    if (extractInt(ati.resp.data, 0) != 0)
      return;

    // convert data according to renvora_datatype
    switch (renvora_datatype) {
      default: // type error
        break;

      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        convert_data_from_stream_to_int(buf, idata, count);
        convert_data_from_int_to_double(idata, data, count);
      }
      break;

      case RENVORA_FLOAT:
      {
        float[] ldata = new float[count];

        convert_data_from_stream_to_float(buf, ldata, count);
        convert_data_from_float_to_double(ldata, data, count);
      }
      break;

      case RENVORA_DOUBLE:
        convert_data_from_stream_to_double(buf, data, count);
        break;
    }

  }



  /**
   * Gets a string from an RenvoRa system.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param max_count  maximum size of the string
   * @return string
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  String renvora_tcp_get_data_string(int datanumber, int max_count) throws RenvoRaCommunicationError
  {
    // A max_count below 1 returns an empty string without contacting the device.
    if (max_count < 1)
      return "";
    byte str[] = new byte[max_count];
    // Processor type 1012 stores strings as one byte per element, so a raw byte read is used.
    if (ati.processortype == PROCESSOR_T12) { /* BW */
      renvora_tcp_get_data_or_fifo_int8(datanumber, str, 0, max_count, 0);
      // The whole max_count buffer becomes the string with the platform default charset, including
      // any zero bytes after the text.
      return new String(str);
    } else {
      str = new byte[4 * (max_count + 1)];
      int idata[] = new int[max_count + 1];

      // The device is asked for max_count + 1 values from element 1, because the first value holds
      // the length and the characters follow it.
      renvora_tcp_get_data_or_fifo_int32(datanumber, idata, 1, max_count + 1, 0);
      int i;
      // Only the low byte of each int32 value is kept.
      for (i = 0; i < max_count + 1; i++)
        str[i] = (byte) idata[i];

      // idata[0] is lenght of string, string begins with idata[1]==s[0]
      int strlen = idata[0];
      char tmp[] = new char[strlen];
      // convert string: each value is one UTF-16 unit, as renvora_tcp_set_data_string writes it
      for (i = 0; i < strlen; i++) {
        int val = idata[i + 1];   // 0<value<65536
        if  ((val <= 0) || (val >= 65536)) {
          // not ended with 0
          tmp[i] = 0;
          break;
        }
        tmp[i]= (char) val;
      }
      return new String(tmp);
    }
  }


  /**
   * Get length of string from an RenvoRa system.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @return lenght of string
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  int renvora_tcp_string_length(int datanumber) throws RenvoRaCommunicationError
  {
    if (ati.processortype == PROCESSOR_T12) { /* BW is using pseudo code! */
      int from_values[] = new int[4];
      // For processor type 1012 the length comes from command_4p4, not from a data read, and only
      // from_values[0] is returned.
      int to_values[] = { k_GetDataStringSize, datanumber, 0, 0 };
      command_4p4(to_values, from_values);
      return from_values[0];
    } else {        /* SW FW */
      int from_values[] = new int[4];
      // The length is the first stored element, element 1, which renvora_tcp_set_data_string fills
      // with the string length.
      renvora_tcp_get_data_or_fifo_int32(datanumber, from_values, 1, 1, 0);
      return from_values[0];
    }
  }



  /** Reads data type, size, fifo flag and fifo count of a variable into values. */
  void renvora_tcp_get_data_info(int datanumber, int values[]) throws RenvoRaCommunicationError
  {
    init_ati(k_GetDataInfo);   // get data info
    setInteger(ati.req.data,0,datanumber);
    ati.req.used = 4;
    if (tcp_write_request(ati, null) == -1)
      return;

    // The reply holds four int32 words, read in order as type, size, FIFO flag and FIFO count. On
    // a failed write or read, values keeps what it held. The setters pass zeros and check
    // ati.error_number afterwards.
    if (tcp_read_response(ati, 16, null) == -1)
      return;

    values[0]= extractInt(ati.resp.data, 0);
    values[1]= extractInt(ati.resp.data, 4);
    values[2]= extractInt(ati.resp.data, 8);
    values[3]= extractInt(ati.resp.data, 12);
  }



  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (byte values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_int8(int datanumber, byte data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[]= new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    // Stops before sending anything when the info request failed.
    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);

    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    // The range check treats start as 1-based, so the last element written is start + count - 1.
    // With data_size 100 and start 95, count 6 reaches element 100 and passes, but count 7 reaches
    // 101 and the call fails without sending.
    if (data_size < (start - 1 + count))
      throw new RenvoRaCommunicationError(set_fifo == 1 ? "Fifo is too small" : "Data is too small",
              set_fifo == 1 ? "Fifo zu klein" : "Data zu klein", Language,
              set_fifo == 1 ? k_Fifo_is_to_small : k_Data_is_to_small);

    if (ati.processortype == PROCESSOR_T12) //BW
    {
      // Only for processortype 1012, a FIFO write must fit the free space data_size - fifo_full.
      // For example, size 1000 with fifo_full 990 allows at most 10 values. Setting a FIFO on a
      // non-FIFO variable is refused here as well. Other processor types skip both checks.
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        throw new RenvoRaCommunicationError("Fifo is too small", "Fifo zu klein", Language, k_Fifo_is_to_small);
      else if ((set_fifo == 1) && (is_fifo == 0))
        throw new RenvoRaCommunicationError("Data " + datanumber + " isn't a fifo", "Data " + datanumber
                + " ist nicht als FIFO deklariert", Language, k_Fifo_is_to_small);
    }


    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);

    // The send buffer is sized by the variable's type on the device, not by the input type. Five
    // bytes written to a variable using 8 bytes per value need 40 bytes.
    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    switch (adt) {
      case RENVORA_BYTE:
      case RENVORA_STRING:
        // send bytes as sended, overwrite req->data
        req.data = data;
        break;

      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        // Bytes are sign-extended, so 0xC8 becomes -56, not 200.
        convert_data_from_byte_to_int(data, idata, count);

        // then convert from int_as_byte to byte stream (int32 little endian)
        convert_data_from_int_to_stream(idata, req.data, count);
        break;
      }

      case RENVORA_FLOAT:
      {
        float[] fdata = new float[count];

        for (int i = 0; i < count; i++)
          fdata[i] = data[i];

        // then convert from float_as_byte to byte stream (float32 little endian)
        convert_data_from_float_to_stream(fdata, req.data, count);
        break;
      }

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        for (int i = 0; i < count; i++)
          ddata[i] = data[i];

        // then convert from double_as_byte to byte stream (float64 little endian)
        convert_data_from_double_to_stream(ddata, req.data, count);
        break;
      }

      // Other types leave req.data as allocated, all zeros, and the request is still sent with
      // that payload.
      default: // type error
        break;
    }

    if (set_fifo == 1)
      init_ati(k_SetFifo);   // set fifo
    else
      init_ati(k_SetData);    // set data

    // The header is 16 bytes: datanumber, start, count and the type code from
    // renvora_tcp_get_data_info. ati.req.used must match it.
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]);
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0;
    req.used = count_b; // number of bytes

    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;

  }




  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (int values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_int32(int datanumber, int data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[]= new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);

    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    if (data_size < (start - 1 + count))
      throw new RenvoRaCommunicationError(set_fifo == 1 ? "Fifo is too small" : "Data is too small",
              set_fifo == 1 ? "Fifo zu klein" : "Data zu klein", Language,
              set_fifo == 1 ? k_Fifo_is_to_small : k_Data_is_to_small);

    if (ati.processortype == PROCESSOR_T12) //BW
    {
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        throw new RenvoRaCommunicationError("Fifo is too small", "Fifo zu klein", Language, k_Fifo_is_to_small);
      else if ((set_fifo == 1) && (is_fifo == 0))
        throw new RenvoRaCommunicationError("Data " + datanumber + " isn't a fifo", "Data " + datanumber
                + " ist nicht als FIFO deklariert", Language, k_Fifo_is_to_small);
    }

    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);
    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    // For float variables, ints above 2^24 lose precision.
    switch (adt)
    {
      default: // type error
        break;
      case RENVORA_LONG:
      case RENVORA_INTEGER:
        // int32 values as little-endian stream
        convert_data_from_int_to_stream(data, req.data, count);
        break;

      case RENVORA_FLOAT:
      {
        float[] fdata = new float[count];

        // int values are converted to floats
        for (int i = 0; i < count; i++)
          fdata[i] = data[i];

        // then convert from float_as_byte to byte stream (float32 little endian)
        convert_data_from_float_to_stream(fdata, req.data, count);
      }
      break;

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        // int values are converted to doubles
        for (int i = 0; i < count; i++)
          ddata[i] = data[i];

        // then convert from double_as_byte to byte stream (float64 little endian)
        convert_data_from_double_to_stream(ddata, req.data, count);
      }
      break;

      case RENVORA_BYTE:
      case RENVORA_STRING:
        convert_data_from_int_to_byte(data, req.data, count);
        break;

      case RENVORA_SHORT:
        for (int i = 0; i < count; i++) {
          req.data[2 * i] = (byte) data[i];
          req.data[2 * i + 1] = (byte) (data[i] >> 8);
        }
        break;

      case RENVORA_INT64:
        for (int i = 0; i < count; i++)
          setLong(req.data, 8 * i, data[i]);
        break;
    }

    if (set_fifo == 1)
      init_ati(k_SetFifo);   // set fifo
    else
      init_ati(k_SetData);    // set data
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]); // data type of the variable
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0; // no convert of data before sending
    req.used = count_b; // number of bytes


    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;

  }



  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (float values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_float(int datanumber, float data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[]= new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);
    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    if (data_size < (start - 1 + count))
      throw new RenvoRaCommunicationError(set_fifo == 1 ? "Fifo is too small" : "Data is too small",
              set_fifo == 1 ? "Fifo zu klein" : "Data zu klein", Language,
              set_fifo == 1 ? k_Fifo_is_to_small : k_Data_is_to_small);

    if (ati.processortype == PROCESSOR_T12) //BW
    {
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        throw new RenvoRaCommunicationError("Fifo is too small", "Fifo zu klein", Language, k_Fifo_is_to_small);
      else if ((set_fifo == 1) && (is_fifo == 0))
        throw new RenvoRaCommunicationError("Data " + datanumber + " isn't a fifo", "Data " + datanumber
                + " ist nicht als FIFO deklariert", Language, k_Fifo_is_to_small);
    }

    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);

    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    switch (adt)
    {
      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        // float values are converted to int32
        convert_data_from_float_to_int(data, idata, count);
        convert_data_from_int_to_stream(idata, req.data, count);
        break;
      }

      case RENVORA_FLOAT:
        // float values can be send as is, little endian
        convert_data_from_float_to_stream(data, req.data, count);
        break;

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        // float values are converted to doubles
        convert_data_from_float_to_double(data, ddata, count);

        // then convert from double_as_byte to byte stream (float64 little endian)
        convert_data_from_double_to_stream(ddata, req.data, count);
        break;
      }

      default: // type error
        break;
    }

    if (set_fifo == 1)
      init_ati(k_SetFifo);   // set fifo
    else
      init_ati(k_SetData);    // set data
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]); // data type of the variable
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0; // no convert of data before sending
    req.used = count_b; // number of bytes

    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;

  }



  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (double values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_double(int datanumber, double data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[] = new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);
    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    if (data_size < (start - 1 + count)) // Datasize ERROR, because not enough space
      throw new RenvoRaCommunicationError(set_fifo == 1 ? "Fifo is too small" : "Data is too small",
              set_fifo == 1 ? "Fifo zu klein" : "Data zu klein", Language,
              set_fifo == 1 ? k_Fifo_is_to_small : k_Data_is_to_small);

    if (ati.processortype == PROCESSOR_T12) //BW
    {
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        throw new RenvoRaCommunicationError("Fifo is too small", "Fifo zu klein", Language, k_Fifo_is_to_small);
      else if ((set_fifo == 1) && (is_fifo == 0))
        throw new RenvoRaCommunicationError("Data " + datanumber + " isn't a fifo", "Data " + datanumber
                + " ist nicht als FIFO deklariert", Language, k_Fifo_is_to_small);
    }

    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);
    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    switch (adt) {
      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        // double values are converted to int32
        for (int i = 0; i < count; i++)
          idata[i] = (int) data[i];

        convert_data_from_int_to_stream(idata, req.data, count);
        break;
      }

      case RENVORA_FLOAT:
      {
        float[] fdata = new float[count];

        // double values are converted to float32
        convert_data_from_double_to_float(data, fdata, count);

        // ad data with byte conversion, little endian
        convert_data_from_float_to_stream(fdata, req.data, count);
        break;
      }

      case RENVORA_DOUBLE:
        // double value are converted to double = float64, no conversion, little endian
        convert_data_from_double_to_stream(data, req.data, count);
        break;

      default:
        break;
    }

    if (set_fifo == 1)
      init_ati(k_SetFifo);   // set fifo
    else
      init_ati(k_SetData);    // set data
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]); // data type of the variable
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0; // no convert of data before sending
    req.used = count_b; // number of bytes

    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;
  }



  /**
   * Sets a string to an RenvoRa system.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param s          String to set
   * @param max_count  maximum size of the string (length +1 !)
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_string(int datanumber, String s, int max_count) throws RenvoRaCommunicationError
  {
    int length = s.length();

    // length is capped at max_count, so at most max_count characters go out in the int branch.
    if (length > max_count)
      length = max_count;
    if (ati.processortype == PROCESSOR_T12) { // BW
      byte stringdata[] = s.substring(0, length).getBytes();
      // One zero byte is appended, so "abc" is sent as 4 bytes.
      int strlen = stringdata.length + 1;  /* + ending */
      byte data[] = new byte[strlen];
      for (int i = 0; i < (strlen - 1); i++)
        data[i] = stringdata[i];
      data[strlen - 1]= 0;
      renvora_tcp_set_data_or_fifo_int8(datanumber, data, 0 , strlen, 0);
    } else {  // SW, FW
      // The int array layout is length, characters, then a zero. For example, "abc" becomes [3,
      // 'a', 'b', 'c', 0], which is length + 2 = 5 values, written from element 1.
      // renvora_tcp_get_data_string and renvora_tcp_string_length read that first element as the
      // length.
      int data[] = new int[length + 2];
      data[0]= length;
      for (int i = 0; i < length; i++)
        data[i + 1] = s.charAt(i);
      data[length + 1] = 0;
      renvora_tcp_set_data_or_fifo_int32(datanumber, data, 1, length + 2, 0);
    }
  }

}
