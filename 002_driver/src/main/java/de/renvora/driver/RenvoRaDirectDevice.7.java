package de.renvora.driver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;
import java.util.Date;

class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {

	public class renvora_tcp_header_t {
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

	public class renvora_tcp_buffer_t {

		/**
		 * allocated buffer size
		 */
		public int max;

		/**
		 * real amount of initialized data
		 */
		public int used;

		/**
		 * 0=no convertion, 1 and 2 = 4-byte byte order convertion
		 */
		public int do_convert;

		/**
		 * [max]-sized buffer for real data
		 */
		public byte[] data;

		/**
		 * data holds character data
		 */
		public boolean as_char;
	}

	public class renvora_tcp_info_t {

		/**
		 * connected RenvoRa server system
		 */
		public InetAddress server_addr;

		/**
		 * processor type
		 */
		public int processortype;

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

		InputStream stream_in = null;

		OutputStream stream_out = null;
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
				byte[] Binary = new byte[fis.available()];
				fis.read(Binary);
				fis.close();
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
			throw new RenvoRaCommunicationError("The file is not a BTL file", "Die Datei ist keine BTL-Datei", Language, 204);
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
				standardCall(0x32, Values, 4, "Unable to start booting.", "starting to boot", "Es konnte nicht mit dem Booten begonnen werden", "Start des Bootens", false, requestPacketIndex);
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
							throw new RenvoRaCommunicationError("RenvoRa system could not be booted, " + ste.getMessage(), "RenvoRa-System konnte nicht gebootet werden, " + ste.getMessage(), Language, 2001);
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

	/*****************************************
	 **** Direct RenvoRaServ access via TCP ***
	 *****************************************/

	volatile renvora_tcp_info_t ati = null;

	final String Password;

	final int AllowedErrors; // Defines how much UDP packets can get lost in
								// this direction

	final int DataBlockSize;

	private final InetAddress Connection;

	private final DatagramSocket ds;

	final int Port;

	volatile boolean supports_tcp = false;

	volatile int version = 0;

	/**
	 * Time 0 means never accessed, which forces a version probe in renvora_tcp_or_udp.
	 */
	Date last_access = new Date(0);

	final int ADwTimeout;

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
		ati.req.data = new byte[(int) ati.req.max + 4];

		// Each data array has 4 bytes beyond max. The magic flag sits at offset 10240, right after
		// the 10240 data bytes.
		setInteger(ati.req.data, 10240, 305432421); // request magic flag
		ati.resp.max = 10240;
		ati.resp.data = new byte[(int) ati.resp.max + 4];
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
	 * Connects with a 1000 ms timeout. If that fails, the socket is closed and the method returns
	 * with connected false. The 24-byte login request holds dll_version at 0, the password at
	 * 4..13, 5 * timeout_ms at 16 and timeout_size at 20.
	 */
	public void renvora_tcp_connect() throws RenvoRaCommunicationError {

		InetSocketAddress isa = new InetSocketAddress(Connection, Port);

		ati.connected = false;

		try {
			ati.socket.connect(isa, 1000);
		} catch (IOException e) {
			check_tcp_ret(0, 1);
			return;
		}

		init_ati(300);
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
		ati.processortype = (int) extractInt(ati.resp.data, 0) + 9;
		// network version not used, --> skip
		extractInt(ati.resp.data, 4);
		ati.firmware_version = extractInt(ati.resp.data, 8);
		ati.firmware_version_beta = extractInt(ati.resp.data, 12);

		switch (ati.processortype) {
		case 9:
			ati.processortype = 9;
			break;
		case 10:
			ati.processortype = 1010;
			break;
		case 11:
			ati.processortype = 1011;
			break;
		case 12:
			ati.processortype = 1012;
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
		ath.magic_flag = (int) htonl(1118650900);
		ath.req_count = (int) htonl(ati.req_count);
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
				bytes_current_transfer = (int) buf.used - bytes_already_send; // finish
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

			if (check_tcp_ret(ath.magic_flag, 1118650963) == 1) {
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
	 * socket is closed and 2001 is thrown. An IOException returns -1 without closing.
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

		if ((long) resp.max < min_bytes) {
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

					throw new RenvoRaCommunicationError("Network timeout", "Netzwerk Timeout: ", Language, 2001);

				}
			} catch (IOException ex) {

				System.err.println(ex.getMessage());
				return -1;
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
		boot_or_loadprocess(filename, 50);
	}

	void renvora_tcp_boot(byte[] Binary) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
		boot_or_loadprocess(Binary, 50);
	}

	void renvora_tcp_load_process(String filename) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
		boot_or_loadprocess(filename, 4);
	}

	void renvora_tcp_load_process(byte[] Binary) throws FileNotFoundException, IOException, RenvoRaCommunicationError {
		boot_or_loadprocess(Binary, 4);
	}

	RenvoRaDebugListener adl = null;

	int Language = 1;
}
