/*
 * Wraps a UDP socket bound to the given port so that a chance of PercentLoss percent drops a
 * packet in either direction, logging the packet number read at data offset 4 through the device's
 * logger if one is set. Callers must hold this socket's monitor for send and receive.
 */
package de.renvora.driver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

/**
 * Datagram socket that, if a non-zero value of PercentLoss
 * is assigned, randomly simulates a loss of the specified
 * percentage of packets sent in both directions.
 */
class PMDS extends DatagramSocket {
    PMDS (int Port, RenvoRaDirectDevice add) throws SocketException {
        super (Port);
        this.add = add;
    }

    @Override
    public void send (DatagramPacket dp) throws IOException {
        // Without the monitor an Error is thrown before any I/O.
        if (! Thread.holdsLock (this))
            throw new Error ();
        // With PercentLoss 2.5 the bound is 25, so draws 0 to 24 of 1000 (2.5%) drop the packet;
        // at 0 nothing drops.
        if (r.nextInt (1000) >= 10 * PercentLoss)
            super.send (dp);
        else if (add.adl != null)
            add.adl.message ("Verlust von Paket (vom PC) " + RenvoRaDirectDevice.extractInt (dp.getData(),4), 1);
    }

    @Override
    public void receive (DatagramPacket dp) throws IOException {
        if (! Thread.holdsLock (this))
            throw new Error ();
        super.receive (dp);
        if (r.nextInt (1000) < 10 * PercentLoss) {
            if (add.adl != null)
                add.adl.message ("Verlust von Paket (vom RenvoRa-System) " + RenvoRaDirectDevice.extractInt (dp.getData(),4), 1);
            // The replacement packet is not tested again, so each call drops at most one.
            super.receive (dp);
        }
    }

    private final Random r = new Random ();
    private final RenvoRaDirectDevice add;
    double PercentLoss = 0;
}
