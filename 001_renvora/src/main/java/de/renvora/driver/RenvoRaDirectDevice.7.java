package de.renvora.driver;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Public calls are synchronized and, when a listener is set, wrapped in adl.enter/leave. If
 * renvora_tcp_or_udp() returns 0 the renvora_tcp_* calls are used, 2 selects the packet path through
 * standardCall, and any other value raises a network error with code 2000.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
    /**
     * Only the low 16 bits reach the boot broadcast.
     */
    final int Port;
    private final DatagramSocket ds;
    private final InetAddress Connection;
    final String Password;
    final int AllowedErrors;
    int MaxPacketDelay;
    final int DataBlockSize;
    RenvoRaDebugListener adl = null;
    /**
     * 1 selects English messages; any other value selects German.
     */
    int Language = 1; // initially, language is English
    /**
     * Checked by is_adwinx and reset to 0 at the start of bootArrayRenvoRaX.
     */
    volatile int version;

    public synchronized float[] getParFloatAll() throws RenvoRaCommunicationError {
        if (adl != null) adl.enter("getParFloatAll ()");
        DataToFloatArray dtfa;
        // 80 words starting at 101, that is parameters 101..180.
        dtfa = new DataToFloatArray(80, 5); // 80 words from 101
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
        // The listener is left before the throw so its enter/leave calls stay balanced. Only
        // FifoNo 1..200 is accepted.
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
        Values[0] = 0x16;
        Values[1] = FifoNo;
        Values[3] = 0;
        Values[2] = 0;
        int RetVal = standardCall(0, Values, 8, "Unable to determine number of free elements in fifo " + FifoNo, "number of free elements in fifo " + FifoNo, "Anzahl der freien Elemente in Fifo " + FifoNo + " konnte nicht bestimmt werden", "Anzahl der freien Elemente in " + FifoNo, false, null);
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
        Values[0] = 0x17;
        Values[1] = FifoNo;
        Values[3] = 0;
        Values[2] = 0;
        int RetVal = standardCall(0, Values, 8, "Unable to determine number of used elements in fifo " + FifoNo, "number of used elements in fifo " + FifoNo, "Anzahl der benutzen Elemente in Fifo " + FifoNo + "konnte nicht bestimmt werden", "Anzahl der benutzten Elemente in Fifo " + FifoNo, false, null);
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
        Values[0] = 0x15;
        Values[1] = FifoNo;
        Values[3] = 0;
        Values[2] = 0;
        standardCall(0, Values, 4, "Unable to clear fifo " + FifoNo, "clear fifo " + FifoNo, "Fifo " + FifoNo + " konnte nicht gelöscht werden.", "Löschen von Fifo " + FifoNo, false, null);
        if (adl != null) adl.leave();
    }

    /**
     * Returns the length of the string.
     * @param DataNo The number of the "String-container" in the RenvoRa-Array
     * @return The length of the string in the RenvoRa-Array
     */
    public synchronized int getStringLength(int DataNo) throws RenvoRaCommunicationError {
        // The range check runs before adl.enter, so a bad DataNo throws without any enter/leave
        // pair.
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
                    Values[0] = 0x2C;
                    Values[1] = DataNo;
                    Values[3] = 0;
                    Values[2] = 0;
                    return standardCall(0, Values, 8, "Unable to get stringlength from data " + DataNo + ".", "getStringLength " + DataNo, "StringLength von Data " + DataNo + " kann nicht abgerufen werden", "Data_" + DataNo, false, null);
                }
                // On the int layout the length is element 1, which is the word setString writes
                // first.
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
                    int len = getStringLength(DataNo);
                    DataToByteArray dtba = (DataToByteArray) getDataRenvoRaX(DataNo, 0, len, DataType);
                    if (adl != null) adl.leave();
                    return dtba.getString();
                }
                if (DataType != 3) {
                    if (adl != null) adl.leave();
                    throw new IllegalArgumentException(Language == 1 ? "DATA_" + DataNo + " is not of type int" : "DATA_" + DataNo + " ist nicht vom Typ int");
                }
                // This reads the length word plus the characters, so the terminator is not read.
                // "abc" needs 4 elements.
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
                // Str must not be null. The count Str.length() + 2 matches the int layout below:
                // one length word, the characters and a terminator.
                renvora_tcp_set_data_string(DataNo, Str, Str.length() + 2);
                if (adl != null) adl.leave();
                return;
            }
            case 2:
                if (is_adwinx(version)) {
                    // getBytes uses the platform default charset, so the byte count can differ
                    // from Str.length(). "abc" is written as 4 bytes: a, b, c, 0.
                    stringdata = Str.getBytes();
                    strlen = stringdata.length + 1;
                    byte[] data = new byte[strlen];
                    System.arraycopy(stringdata, 0, data, 0, strlen - 1);
                    data[strlen - 1] = 0;
                    setDataByteRenvoRaX(DataNo, data, 0, strlen);
                    break;
                }
                // The layout is a length word, then one int per UTF-16 char, then 0. "abc" is
                // written as [3, 'a', 'b', 'c', 0] starting at element 1.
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
                Values[0] = 1;
                // Processes 1..10 map to 911..920. setGlobalDelay uses the same index, so a read
                // and a write reach the same value.
                Values[1] = 910 + ProcessNo;
                Values[3] = 0;
                Values[2] = 0;
                int RetVal = standardCall(0, Values, 8, "Unable to load the GlobalDelay of Process " + ProcessNo + ".", "GlobalDelay of Process " + ProcessNo, "Das GlobalDelay von Prozess " + ProcessNo + " konnte nicht geladen werden.", "GlobalDelay von Prozess " + ProcessNo, false, null);
                if (adl != null) adl.leave();
                return RetVal;
            case 0:
                RetVal = renvora_tcp_get_processdelay(ProcessNo);
                if (adl != null) adl.leave();
                return RetVal;
        }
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
                Values[0] = 6;
                Values[1] = 910 + ProcessNo;
                Values[2] = NewGlobalDelay;
                Values[3] = 0;
                standardCall(0, Values, 4, "Unable to set the GlobalDelay of Process " + ProcessNo + ".", "setting GlobalDelay for Process " + ProcessNo + ".", "Das GlobalDelay für Prozess " + ProcessNo + " konnte nicht gesetzt werden", "Setzen des GlobalDelays von Prozess " + ProcessNo, false, null);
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
        // The name must have at least 5 characters and end in "btl" in any case. "a.btl" passes
        // and ".btl" is rejected.
        if (FileName == null || (FileName.length() < 5) || ((FileName.charAt(FileName.length() - 1) != 'l' && FileName.charAt(FileName.length() - 1) != 'L') || (FileName.charAt(FileName.length() - 2) != 't' && FileName.charAt(FileName.length() - 2) != 'T') || (FileName.charAt(FileName.length() - 3) != 'b' && FileName.charAt(FileName.length() - 3) != 'B'))) {
            if (adl != null) adl.leave();
            throw new RenvoRaCommunicationError("The file is not a BTL file", "Die Datei ist keine BTL-Datei", Language, 204);
        }
        // Files ending in "121.btl" always take the RenvoRaX boot path, before the transport is
        // checked.
        if (FileName.toLowerCase().endsWith("121.btl")) {
            FileInputStream fis = new FileInputStream(FileName);
            byte[] Binary = new byte[fis.available()];
            fis.read(Binary);
            fis.close();
            // An empty file returns without booting.
            if (Binary.length == 0) return;
            bootArrayRenvoRaX(Binary, FileName, Processor);
            return;
        }
        switch (renvora_tcp_or_udp()) {
            case 2: {
                FileInputStream fis = new FileInputStream(FileName);
                byte[] Binary = new byte[fis.available()];
                fis.read(Binary);
                fis.close();
                if (Binary.length == 0) return;
                bootArray(Binary, FileName, Processor);
                break;
            }
            case 0:
                renvora_tcp_boot(FileName);
                break;

            default:
                if (adl != null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
        }

        if (adl != null) adl.leave();
    }

    /**
     * Loopback and down interfaces are left out. On a SocketException the list gathered so far is
     * returned, and it may be empty.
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

    private void sendRenvoRaXBootBroadcast() {
        // Broadcast packet to UDP port 7000: 4 header bytes, device IP, port, password
        int BufLen = 100;
        // Only the first BufLen = 100 bytes are sent, which leaves bytes 10..99, that is 90 bytes,
        // for the password.
        byte[] data = new byte[108];
        data[0] = 0x33;
        data[1] = 0x00;
        data[2] = 0x12;

        data[3] = 0x76;

        // Only the first four address bytes are copied, so Connection must be an IPv4 address.
        System.arraycopy(Connection.getAddress(), 0, data, 4, 4);
        // The port is written big-endian and only its low 16 bits count: 6543 becomes 0x19, 0x8F.
        data[8] = (byte) ((Port >> 8) & 0xff);
        data[9] = (byte) (Port & 0xff);
        System.arraycopy(Password.getBytes(), 0, data, 10, Password.length());

        List<NetworkInterface> nil = getAllInterfaces();
        int dev_ip_as_int = ByteBuffer.wrap(Connection.getAddress()).getInt();
        for (NetworkInterface ni : nil) {
            try {
                if (ni.isLoopback()) continue;  // no loopback
                if (!ni.isUp()) continue; // only enabled interfaces

                List<InterfaceAddress> inal = ni.getInterfaceAddresses();
                for (InterfaceAddress ia : inal) {
                    int prefixlen = ia.getNetworkPrefixLength();
                    // Prefixes outside 2..31 are skipped. A prefix of 0 would shift by 32, which
                    // Java treats as a shift of 0 and so gives a full mask. /32 host entries and
                    // IPv6 /64 entries are skipped as well. A /24 gives the mask 0xffffff00.
                    if ((prefixlen <= 1) || (prefixlen >= 32)) continue;
                    int prefix = (0xffffffff) << (32 - prefixlen);
                    int net_ip_as_int = ByteBuffer.wrap(ia.getAddress().getAddress()).getInt();
                    // only send on interfaces in the device's subnet
                    if ((dev_ip_as_int & prefix) == (net_ip_as_int & prefix)) {
                        // Each socket is bound to the matching interface address on an ephemeral
                        // port, so the broadcast goes out from that address.
                        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ia.getAddress(), 0));
                        socket.setBroadcast(true);
                        socket.send(new DatagramPacket(data, BufLen, new InetSocketAddress("255.255.255.255", 7000)));
                        socket.close();
                    }
                }
            } catch (SocketException ex) {
                // A failure on one interface is printed and the loop goes on to the next.
                System.err.println("SocketException: " + ex);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void bootArrayRenvoRaX(byte[] OS, String FileName, int Processor) throws RenvoRaCommunicationError, IOException {
        if (adl != null) adl.enter("bootArrayRenvoRaX (<byte[]>, " + FileName + ", " + Processor + ")");

        // Every exit from this method puts the caller's MaxPacketDelay back. The version probe
        // runs with 100 so an unreachable system fails quickly instead of waiting the full delay.
        int _timeout = MaxPacketDelay;
        MaxPacketDelay = 100;

        // Clearing version first means a stale value cannot pass the check below when
        // getArmVersion gets no answer.
        version = 0;    // reset to no version detected
        try {
            getArmVersion();
            if (version < 400)
            {
                throw new RenvoRaCommunicationError("", "", Language, 205);
            }
            System.out.print(" (getArmVersion: " + version + ") ");
        }
        catch (RenvoRaCommunicationError awce)
        {

            // Code 205 means the system answered with a version below 400, so the file cannot be
            // booted on it. Any other error is taken as no answer, and the boot broadcast is sent
            // instead.
            if (awce.getCode() == 205)
            {
                if (adl != null) adl.leave();
                MaxPacketDelay = _timeout;
                throw new RenvoRaCommunicationError("The binary file has been built for a different processor.", "Diese BTL ist für einen anderen Prozessor.", Language, 205);
            }
            // other errors are ignored ...
            MaxPacketDelay = 300;
            try {
                // send the broadcast four times
                for (int i=0; i<4; i++) {sendRenvoRaXBootBroadcast(); if (i<3) Thread.sleep(300);}

                Thread.sleep(4000);
            } catch (InterruptedException e) {
                MaxPacketDelay = _timeout;
                e.printStackTrace();
            }
        }
        // The transfer gets at least 1500: a saved delay of 1000 becomes 1500, while 2000 is kept.
        if (_timeout < 1500) MaxPacketDelay = 1500;
        else MaxPacketDelay = _timeout;

        byte[] ConfirmationData = new byte[8 * 4]; // 8 integer
        DatagramPacket ConfPacket = new DatagramPacket(ConfirmationData, ConfirmationData.length);

        int[] requestPacketIndex = new int[1];
        int[] Values = new int[4];
        Values[0] = 1000;
        // DataBlockSize goes in the upper 16 bits, so 1024 gives 0x04000000.
        Values[1] = (DataBlockSize << 16);
        Values[2] = Processor;
        Values[3] = OS.length;

        // Holding the socket lock keeps the start request, the data transfer and the confirmation
        // wait in one sequence, so no other exchange on ds can slip a packet between them or take
        // the reply.
        synchronized (ds) {
            standardCall(50, Values, 4, "Unable to start booting.", "starting to boot", "Es konnte nicht mit dem Booten begonnen werden", "Start des Bootens", false, requestPacketIndex);
            DataFieldTransfer dft = new DataFieldTransfer(Connection, ds, this);
            dft.send(OS.length, OS, "operating system " + FileName, requestPacketIndex[0]);
            int TimeoutsOccured = 0;
            // Only consecutive timeouts count: a received packet resets the counter and ends the
            // loop. With AllowedErrors 3, the fourth timeout in a row throws code 2001.
            do {
                try {
                    ds.receive(ConfPacket);
                    TimeoutsOccured = 0;
                } catch (SocketTimeoutException ste) {
                    TimeoutsOccured++;
                    if (adl != null) adl.message("Timeout...", 100);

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
}
