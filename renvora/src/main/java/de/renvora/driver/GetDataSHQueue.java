package de.renvora.driver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Receives an array in numbered packets of 336 values over UDP. It keeps a sliding window of
 * outstanding packet numbers and re-requests missing ones. Packet numbers start at 1, so 0 can
 * mark a free queue slot.
 */
class GetDataSHQueue {

	// numbers of requested packets not yet received (0 = free slot)
	private final int[] queue;
	private int requestNumber;
	private int lastReceived;
	private final int packetIndex;
	private int queueInsertPointer;
	private int queueDeletePointer;

	private final DatagramSocket ds;
	private final RenvoRaDirectDevice add;
	private final InetAddress addr;
	private final int port;

	class GetDataSHRequest {
		static final int REQ_SINGLE = 0; // single packet
		static final int REQ_RANGE = 1; // packet range
		static final int REQ_END = 2; // request end

		int isRange = 0;
		int p1_firstRequested = 0;
		int p2_lastRequested = 0;
		int packetIndex = 0;
		int requestNumber = 0;
		int completePackets = 0;

		GetDataSHRequest() {
		}

		// create an single packet request
		GetDataSHRequest(int packetIndex, int requestNumber, int completePackets, int p1) {
			this.isRange = REQ_SINGLE;
			this.p1_firstRequested = p1;
			this.packetIndex = packetIndex;
			this.requestNumber = requestNumber;
			this.completePackets = completePackets;
		}

		// create a range request
		GetDataSHRequest(int packetIndex, int requestNumber, int completePackets, int p1, int p2) {
			this.isRange = REQ_RANGE;
			this.p1_firstRequested = p1;
			this.p2_lastRequested = p2;
			this.packetIndex = packetIndex;
			this.requestNumber = requestNumber;
			this.completePackets = completePackets;
		}

		// create an end request
		GetDataSHRequest(int packetIndex, int requestNumber) {
			this.isRange = REQ_END;
			this.requestNumber = requestNumber;
			this.packetIndex = packetIndex;
		}

		/**
		 * Builds a 64-byte request: six byte-reversed ints at offsets 0 to 20, with the rest zero.
		 */
		DatagramPacket getPacket(InetAddress address, int port) {

			// put parameters in reversed byte order for the RenvoRa receiver
			byte[] b = new byte[64];
			Arrays.fill(b, (byte) 0);

			RenvoRaDirectDevice.setInteger(b, 0, RenvoRaDirectDevice.reverseByteOrder(packetIndex));
			RenvoRaDirectDevice.setInteger(b, 4, RenvoRaDirectDevice.reverseByteOrder(requestNumber));
			RenvoRaDirectDevice.setInteger(b, 8, RenvoRaDirectDevice.reverseByteOrder(completePackets));
			RenvoRaDirectDevice.setInteger(b, 12, RenvoRaDirectDevice.reverseByteOrder(isRange));
			RenvoRaDirectDevice.setInteger(b, 16, RenvoRaDirectDevice.reverseByteOrder(p1_firstRequested));
			RenvoRaDirectDevice.setInteger(b, 20, RenvoRaDirectDevice.reverseByteOrder(p2_lastRequested));
			return new DatagramPacket(b, 64, address, port);
		}
	}

	/**
	 * A received packet is a 12-byte header (packet index at 0, packet number at 4) followed by
	 * 336 four-byte values, 1356 bytes in all.
	 */
	class GetDataSHData {

		/** size of the data part of a received packet */
		static final int PACKAGE_SIZE = 336 * 4;
		/** size of GETDATASH parameters */
		static final int PARAM_SIZE = 3 * 4;
		/** total size of received packets */
		static final int PACKET_SIZE = PARAM_SIZE + PACKAGE_SIZE;

		byte[] packetData;
		int packetIndex = 0;

		GetDataSHData(DatagramPacket dp) {
			// getData returns the reception buffer itself, so the header must be read before the
			// next receive overwrites it.
			packetData = dp.getData();
		}

		int getPacketIndex() {
			return RenvoRaDirectDevice.reverseByteOrder(RenvoRaDirectDevice.extractInt(packetData, 0));
		}

		int getPacketNumber() {
			return RenvoRaDirectDevice.reverseByteOrder(RenvoRaDirectDevice.extractInt(packetData, 4));
		}
	}

	GetDataSHQueue(int size, int sentPacketIndex, DatagramSocket ds, RenvoRaDirectDevice add, InetAddress addr,
			int port) {
		queue = new int[size];
		this.packetIndex = sentPacketIndex;
		this.requestNumber = 0;
		this.ds = ds;
		this.add = add;
		this.addr = addr;
		this.port = port;
	}

	/**
	 * Returns the smallest non-zero entry, or 0 when nothing is outstanding.
	 */
	private int getMin() {
		// get all non-zero numbers
		int min = 0;
		int i = 0;
		for (i = 0; i < queue.length; i++) {
			if (queue[i] != 0) {
				min = queue[i];
				break;
			}
		} // if min is zero, there are no numbers to be found
		if (min == 0)
			return 0;

		// now min is initialized, look for minimum
		for (; i < queue.length; i++) {
			if (queue[i] != 0 && queue[i] < min)
				min = queue[i];
		}
		return min;
	}

	private void deleteAll() {
		Arrays.fill(queue, 0);

	}

	// returns false if the item was found and removed
	private boolean deleteItem(int item) {
		// fastcheck
		if (queue[queueDeletePointer] == item) {
			queue[queueDeletePointer] = 0;
			queueDeletePointer++;

			if (queueDeletePointer >= queue.length)
				queueDeletePointer = 0;
			return false;
		}

		// otherwise:
		for (int i = 0; i < queue.length; i++) {
			if (queue[i] == item) {
				queue[i] = 0;
				queueDeletePointer = i + 1;

				if (queueDeletePointer >= queue.length)
					queueDeletePointer = 0;
				return false;
			}
		}
		return true;
	}

	/**
	 * Searches circularly from queueInsertPointer. If all slots are used it returns false and the
	 * item is not stored; the callers ignore this.
	 */
	private boolean insertItem(int item) {

		// search a free space, setting it to item, return true
		int full = 0;
		do {
			if (queue[queueInsertPointer] == 0) {
				queue[queueInsertPointer] = item;
				queueInsertPointer++;
				if (queueInsertPointer >= queue.length) {
					queueInsertPointer = 0;
				}
				return true;
			}
			queueInsertPointer++;
			if (queueInsertPointer >= queue.length)
				queueInsertPointer = 0;
			full++;
		} while (full != queue.length);
		return false;
	}

	private void sendRequest(int isRange, int p1, int p2, boolean enlist) throws RenvoRaCommunicationError {

		// completePackets is one below the smallest outstanding number, meaning everything before
		// it has arrived. Example: outstanding {7, 9} sends 6.
		int min = 0;
		if ((isRange != GetDataSHRequest.REQ_END)) {
			min = getMin();
			if (min == 0)
				min = lastReceived;
			else
				min--; // bei 0 ja immer min-1
		}// if

		GetDataSHRequest gdshr;
		switch (isRange) {
		case GetDataSHRequest.REQ_SINGLE:
			gdshr = new GetDataSHRequest(packetIndex, ++requestNumber, min, p1);
			break;
		case GetDataSHRequest.REQ_RANGE:
			gdshr = new GetDataSHRequest(packetIndex, ++requestNumber, min, p1, p2);
			break;
		case GetDataSHRequest.REQ_END:
			gdshr = new GetDataSHRequest(packetIndex, ++requestNumber);
			break;

		default:
			throw new RuntimeException("invalid parameter isRange (" + isRange + ")");
		}

		// Resends pass false because their numbers are already in the queue.
		if (enlist) { // if the request list shall be entered into the queue
			if (isRange == GetDataSHRequest.REQ_RANGE)
				for (int i = p1; i <= p2; i++)
					insertItem(i);
			else if (isRange == GetDataSHRequest.REQ_SINGLE)
				insertItem(p1);
		}

		// assemble datagram
		DatagramPacket dp = gdshr.getPacket(addr, port);
		try {
			ds.send(dp);
		} catch (IOException ioe) {
			throw new RenvoRaCommunicationError("I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(),
					add.Language, 2000);
		}
	}

	private void sendAll() throws RenvoRaCommunicationError {
		for (int i = 0; i < queue.length; i++) {
			if (queue[i] != 0)
				sendRequest(GetDataSHRequest.REQ_SINGLE, queue[i], 0, false);
		}
	}

	private void sendAllLessThan(int item) throws RenvoRaCommunicationError {
		for (int i = 0; i < queue.length; i++) {
			if (queue[i] < item)
				if (queue[i] != 0)
					sendRequest(GetDataSHRequest.REQ_SINGLE, queue[i], 0, false);
		}
	}

	/**
	 * The window never holds more than 30 outstanding numbers, so a queue smaller than 30 silently
	 * drops entries.
	 */
	void getArraySH(int totalCount, DataToArrayConverter dtac) throws RenvoRaCommunicationError {

		int lastReceived = 0;
		int packetsToBeReceived, maxOpenPackets = RenvoRaDirectDevice.GETDATASH_MAX_REQ;
		int openPackets;

		// calculate packet count (336 values per packet)
		packetsToBeReceived = totalCount / 336;
		// is there a 'rest',therefore...?
		if ((totalCount % 336) != 0)
			packetsToBeReceived++;

		// now allocate maxOpenPackets on the queue
		deleteAll();
		int isRange = GetDataSHRequest.REQ_RANGE;
		int p1 = 1; // these will be changed later
		int lastPacket; // last packet of data set
		int p2 = lastPacket = (packetsToBeReceived <= maxOpenPackets) ? packetsToBeReceived : maxOpenPackets;

		for (int i = 1; i <= p2; i++)
			insertItem(i);
		openPackets = p2;

		byte[] bytes;
		int timeoutCounter = 0;

		// reception buffer
		bytes = new byte[1500];
		DatagramPacket dp = new DatagramPacket(bytes, 1500);

		while (openPackets > 0) {
			// prepare reception
			try {
				// allocate socket with timeout
				ds.setSoTimeout(add.MaxPacketDelay); // Timeout for next
														// datagram
				// receive
				ds.receive(dp);
				// timeout became 0 since we have no error...
				timeoutCounter = 0;
			} catch (SocketTimeoutException ste) {
				// Counts consecutive timeouts only; any received datagram resets it. More than
				// add.AllowedErrors in a row aborts with code 2001.
				timeoutCounter++;
				if (timeoutCounter > add.AllowedErrors)
					throw new RenvoRaCommunicationError("timeout when waiting for the data field",
							"Timeout beim Warten auf das Data", add.Language, 2001);
			}

			catch (IOException ioe) {
				throw new RenvoRaCommunicationError("I/O error: " + ioe.getMessage(),
						"E/A-Fehler: " + ioe.getMessage(), add.Language, 2000);
			}

			// After a timeout dp still holds the previous datagram, so it is not evaluated again.
			// Instead every outstanding number is re-requested singly.
			if (timeoutCounter != 0) { // something went wrong
				sendAll(); // resend all packets in the queue
			} else if (dp.getLength() == GetDataSHData.PACKET_SIZE) {
				GetDataSHData gdshd = new GetDataSHData(dp);
				// regard only this processes' packets...
				if (gdshd.getPacketIndex() == packetIndex) {
					// extract index, delete in queue
					lastReceived = gdshd.getPacketNumber();
					if (deleteItem(lastReceived) == false) {
						openPackets--;
						// Packet n holds values from (n - 1) * 336 onward, so packet 3 starts at
						// 672. The surplus of the last packet is clipped by storeBytes against the
						// converter size.
						dtac.storeBytes(bytes, GetDataSHData.PARAM_SIZE, (lastReceived - 1) * 336, 336);
					}
				}
			} // if

			// maybe send a new REQ, unless everything was requested already
			if (openPackets == maxOpenPackets - 24 && lastPacket != packetsToBeReceived) {
				p1 = lastPacket + 1; // set range for next burst
				// neue Anfrage loschicken, Anzahl openPackets aktualisieren
				if ((packetsToBeReceived - lastPacket) >= 24) {
					p2 = lastPacket + maxOpenPackets - 6;
					openPackets += 24;
				} else if (lastPacket < packetsToBeReceived) {
					p2 = packetsToBeReceived;
					openPackets += (packetsToBeReceived - lastPacket);
				}
				// Agressiv requesting...
				sendAllLessThan(lastPacket - 6);
				lastPacket = p2;

				// A one-packet remainder goes out as a single request.
				isRange = p1 == p2 ? GetDataSHRequest.REQ_SINGLE : GetDataSHRequest.REQ_RANGE;
				sendRequest(isRange, p1, p2, true);
			} // if
		}
		// Reception finished. Poll back to stop packetflooding.
		try {
			sendRequest(GetDataSHRequest.REQ_END, 0, 0, false);
		} // errors are ignored here
		catch (RenvoRaCommunicationError e) {
		}
	}
}
