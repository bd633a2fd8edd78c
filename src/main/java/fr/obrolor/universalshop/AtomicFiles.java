package fr.obrolor.universalshop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/** Whole-file writes that a crash can never leave half written. */
final class AtomicFiles {
    private AtomicFiles() {}

    /**
     * Writes the exact UTF-8 bytes of the text (checksums cover them) through a temp file in the same folder.
     * Parent folders are created here: exports/, recovery/ and audit segments are created nowhere else.
     */
    static void write(Path target, String text) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temp name ends in .tmp: audit segments refuse stray *.yml names and backups skip *.tmp.
        Path temp = Files.createTempFile(parent, "." + target.getFileName(), ".tmp");
        boolean complete = false;
        try {
            Files.write(temp, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
            replace(temp, target);
            complete = true;
        } finally { if (!complete) Files.deleteIfExists(temp); }
    }

    static void replace(Path temp, Path target) throws IOException {
        try { Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException e) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    static void delete(Path target) throws IOException { Files.deleteIfExists(target); }
}
