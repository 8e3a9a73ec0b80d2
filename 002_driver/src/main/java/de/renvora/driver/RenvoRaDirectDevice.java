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

/**
 * Talks to one RenvoRa system over a single UDP socket. Every request/reply exchange holds the lock
 * on ds, so exchanges from different threads never interleave on the socket.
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
    private final int VAL_GET_PAR = 1;
    private final int CMD_GET_VERSION = 255;
    private final int CMD_GET_DATA_TYPE = 100;
    private final int CMD_VAL_GET_DATA = 7;
    private final int VAL_GET_DATA_LENGTH = 11;
    // Variant of GetData used by getDataFast
    private final int CMD_GET_DATA_SMALL = 207;
    // Load binary program file
    private final int CMD_LOAD_BINARY = 4;
    private final int VAL_START = 2;
    private final int VAL_STOP = 3;
    private final int CMD_BOOT = 50;
    // Transfer data to DSP
    private final int CMD_SET_DATA = 8;
    // Set a process par in the DSP
    private final int VAL_SET_PAR = 6;
    // Set a fifo of a process
    private final int CMD_SET_FIFO = 25;
    private final int CMD_SET_FIFO_RETRY = 125;
    // Query CPU use of process
    private final int CMD_VAL_WORKLOAD = 20;
    // Query Process Data Memory
    private final int VAL_MEMORY = 5;
    private final int VAL_MEMORY_ALL = 12;
    private final int VAL_CLEAR_PROCESS = 14;
    // Read process pars
    private final int CMD_GET_PAR_BLOCK = 13;
    // Query free space of fifo of a process
    private final int VAL_GET_FIFO_FREE = 22;
    // Query data count of fifo of a process
    private final int VAL_GET_FIFO_COUNT = 23;
    // Clear fifo of a process
    private final int VAL_CLEAR_FIFO = 21;
    // Query AEI version number
    private final int CMD_VAL_ARMVERSION = 1000;
    
    // data types which may be transferred to the RenvoRa-System as constants:
    static final int DATATYPE_INT = 3;
    static final int DATATYPE_LONG = 4;
    static final int DATATYPE_FLOAT = 5;
    static final int DATATYPE_DOUBLE = 6;
    static final int DATATYPE_PACKED_INT = 2;
    private final DatagramSocket ds;
    private final int CMD_SETDATA_STATUS = 108;
    private final int CMD_GET_DATA_SH = 107;
    private final int CMD_AUTHENTICATE = 300;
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
    
    final int AllowedErrors;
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
    RenvoRaDebugListener adl = null;

    // Message Language
    int Language = 1;

    // Firmware version number of the RenvoRa system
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

      RENVORA_DATA_TYPE_INVALID,
      RENVORA_BYTE,
      RENVORA_SHORT,
      RENVORA_LONG,
      RENVORA_INTEGER,
      RENVORA_FLOAT,
      RENVORA_DOUBLE,
      RENVORA_INT64,
      RENVORA_STRING,
      RENVORA_VARIANT;
    }

    public class renvora_tcp_header_t
    {

        public int magic_flag;
        public int req_count;
        public int length;
        public int command_or_status;
    }

    public class renvora_tcp_buffer_t
    {

        public int max;
        public int used;
        public int do_convert;
        public byte[] data;
        public boolean as_char;

    }

    public class renvora_tcp_info_t
    {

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
    java.util.Date last_access = new java.util.Date(0);
    int tcp_status;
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
        version = getArmVersion();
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
                                int t = WaitTime;
                                Thread.sleep( t );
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
        adwc.setCommand( CMD_GET_VERSION );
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
        adwc.setCommand( CMD_GET_DATA_SMALL );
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
}
