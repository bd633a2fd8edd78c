/*
 * Holds an exclusive operating-system lock on `ledger.lock` inside a data directory for as long as
 * the object stays open, so a second server process pointed at the same directory fails at
 * construction. `close` releases the lock and then the channel, which suits try-with-resources or
 * holding the lease for the server's lifetime.
 */
package fr.obrolor.universalshop;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class LedgerLease implements AutoCloseable {
    private final FileChannel channel;
    private final FileLock lock;

    LedgerLease(Path directory) throws IOException {
        Files.createDirectories(directory);
        FileChannel opened = FileChannel.open(directory.resolve("ledger.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock acquired;
        try {
            // `tryLock` returns null when another process holds the lock and throws
            // `OverlappingFileLockException` when this JVM already does. The `IOException` thrown
            // just below is also caught here, so every failure closes the channel and is rethrown
            // with the second message.
            acquired = opened.tryLock();
            if (acquired == null) {
                throw new IOException("Another server process is using this UniversalShop directory.");
            }
        } catch (IOException | OverlappingFileLockException error) {
            opened.close();
            throw new IOException("UniversalShop data is already in use; each server needs its own directory.", error);
        }
        channel = opened;
        lock = acquired;
    }

    @Override
    public void close() throws IOException {
        // The channel is closed in `finally` even if release fails; `isValid` skips releasing a
        // lock that has already become invalid.
        try {
            if (lock.isValid()) {
                lock.release();
            }
        } finally {
            channel.close();
        }
    }
}
