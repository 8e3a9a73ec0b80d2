package de.renvora.driver;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Simple "Named Mutex": A system-wide mutex identified by name
 */
class NamedMutex {
    /**
     * Creates a new NamedMutex *in-named-file* in the system
     * temporary directory. System-wide mutex for the given
     * Java process level.
     *
     * @param Slot the slot number which this mutex is used for
     * @param LangID selected language for messages
     */
    public NamedMutex (int Slot, int LangID) throws RenvoRaCommunicationError {
        this.LangID = LangID;
        // One lock file per slot in the temp directory, so every process using the same slot locks
        // the same file, while different slots never block each other.
        String LockFileName = System.getProperty ("java.io.tmpdir") +
                System.getProperty ("file.separator") +
                "RenvoRaDevice" + Slot + "_Lock";
        try {
            // Mode "rw" creates the file if it is missing; a write channel is needed because
            // FileChannel.lock() takes an exclusive lock.
            LockFile = new RandomAccessFile (LockFileName, "rw");
        } catch (IOException ioe) {
            throw new RenvoRaCommunicationError ("Error when synchronizing on the RenvoRa system (" + ioe + ")",
                "Fehler beim Synchronisieren des Zugriffs auf das RenvoRa-System (" + ioe + ")",
                LangID, 4000);
        }
        if (LockFile == null)
            throw new RenvoRaCommunicationError ("Error when synchronizing on the RenvoRa system, File " + LockFileName + " cannot be created",
                "Fehler beim Synchronisieren des Zugriffs auf das RenvoRa-System, Datei " + LockFileName + " kann nicht erstellt werden",
                LangID, 4000);
        fch = LockFile.getChannel();
    }

    /** Enter as a single thread of control
     * @throws RenvoRaCommunicationError
     */
    public synchronized void enter () throws RenvoRaCommunicationError {
        try {
            // Blocks until no other process holds the lock. A second enter() in this process
            // before leave() fails with OverlappingFileLockException, reported as error 4000.
            CurrentLock = fch.lock();
        } catch (Exception e) {
            throw new RenvoRaCommunicationError ("Error when synchronizing on the RenvoRa system (" + e + ")",
                "Fehler beim Synchronisieren des Zugriffs auf das RenvoRa-System (" + e + ")",
                LangID, 4000);
        }
        if (CurrentLock == null)
            throw new RenvoRaCommunicationError ("The underlying operating system does not support file locks",
                "Das Betriebssystem unterst\u00fctzt keine file locks",
                LangID, 4000);
    }

    /** Leave as a single thread of control
     * @throws RenvoRaCommunicationError
     */
    public synchronized void leave () throws RenvoRaCommunicationError {
        try {
            // Must follow a successful enter(); without one CurrentLock is null.
            CurrentLock.release();
        } catch (IOException ioe) {
            throw new RenvoRaCommunicationError ("Error when synchronizing on the RenvoRa system (" + ioe + ")",
                "Fehler beim Synchronisieren des Zugriffs auf das RenvoRa-System (" + ioe + ")",
                LangID, 4000);
        } finally {
            // Cleared even when release fails, so a later enter() starts from a known state.
            CurrentLock = null;
        }
    }

    public void close () {
        try {
            // Closing the file also frees its channel and any lock still held; errors are ignored
            // because there is nothing left to undo.
            LockFile.close ();
        } catch (Exception e) {
        }
    }

    @Override
    protected void finalize () {
        close ();
    }

    private final int LangID;
    private final FileChannel fch;
    private final RandomAccessFile LockFile;
    private FileLock CurrentLock = null;
}
