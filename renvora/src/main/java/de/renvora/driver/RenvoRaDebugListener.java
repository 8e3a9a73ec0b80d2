package de.renvora.driver;

/**
 * Receives trace events of the driver. The library's caller hands an implementation in through
 * {@link RenvoRaDevice#setDebugListener(RenvoRaDebugListener)}.
 */
public interface RenvoRaDebugListener {

	/** a driver method is entered; name holds the method and its arguments */
	void enter(String name);

	/** the method last entered is left */
	void leave();

	/** a message of the given priority */
	void message(String text, int prio);

	/** the device answered "try later" to the packet index; count is the number of waits so far */
	void tryLater(int packetIndex, int count);

	/** a command is sent again after the packet index got no answer */
	void sendAgain(int packetIndex, int receivedIndex, int command);

	/** a packet with another index was received while waiting for the expected one */
	void recvAgain(int expectedIndex, int receivedIndex, int command);
}
