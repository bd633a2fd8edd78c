/*
 * Checks that Store keeps a ledger on disk: a YAML state, a journal that is replayed at start,
 * checkpoints in state.yml, audit records in a directory, and a pending transaction that locks
 * trading. Each test writes through one Store, then opens a new Store on the same directory to see
 * what a restart replays, finishes or rejects after files are changed by hand.
 */
package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LedgerTest {
    @TempDir Path dir;

    /**
     * Every save gets a copy taken just before it with only key a changed, so it is never older
     * than the ledger.
     */
    static YamlConfiguration with(Store s, Object a) { YamlConfiguration next = s.copy(); next.set("a", a); return next; }
    static void fails(String start, Executable e) { String m = assertThrows(Exception.class, e).getMessage(); assertTrue(m.startsWith(start), m); }
    void edit(String file, String from, String to) throws Exception { Path p = dir.resolve(file); Files.writeString(p, Files.readString(p).replace(from, to)); }

    @Test void journalReplayAndCheckpoint() throws Exception {
        Store s = new Store(dir);
        YamlConfiguration stale = s.copy();
        for (int i = 1; i <= 102; i++) s.save(with(s, i), "SET");
        // stale was copied before the 102 saves, so saving it is refused rather than overwriting
        // newer values.
        fails("Ledger copy is stale", () -> s.save(stale, "X"));
        assertTrue(Files.readString(dir.resolve("state.yml")).contains("\na: 100\n"), "checkpoint every 100 records");
        assertEquals(102, new Store(dir).state().getLong("a")); // no close: 101 and 102 replayed
        // Sorted names follow save order, so index 100 holds the 101st save and index 101 the
        // 102nd.
        var records = Files.list(dir.resolve("audit/00000000000000000000")).sorted().toList();
        String text = Files.readString(records.get(101));
        Files.writeString(records.get(101), text.replace("102", "103"));
        fails("Corrupt audit record", () -> new Store(dir));
        Files.writeString(records.get(101), text);
        Files.delete(records.get(100));
        fails("Ledger audit gap", () -> new Store(dir));
        // The audit gap is still there, yet the checksum error is the one reported, so the
        // checkpoint is checked before the audit records.
        edit("state.yml", "a: 100", "a: 99");
        fails("Checkpoint checksum mismatch", () -> new Store(dir));
    }

    @Test void pendingTransactionLocksUntilRecovery() throws Exception {
        Store s = new Store(dir); s.save(with(s, 10), "A");
        s.prepare(with(s, 3), "BUY", "items moved");
        fails("Trading is locked", () -> s.save(with(s, 1), "X"));
        Store restarted = new Store(dir);
        // Characters 5 to 40 are 36 long, the length of a UUID string, and serve as the pending
        // transaction's id.
        String id = restarted.pendingInfo().substring(5, 41);
        restarted.reconcile(false);
        assertFalse(restarted.blocked() || Files.exists(dir.resolve("pending.yml")));
        assertEquals(10, restarted.state().getLong("a"));
        assertTrue(Files.readString(dir.resolve("recovery/" + id + ".yml")).contains("operator-decision: ABORT"));
        // A crash left a ledger-only journal (nothing outside the ledger moved): the next start finishes it.
        restarted.prepare(with(restarted, 6), "SET", "e");
        // The prepared value 6 is applied by the next start alone, with no reconcile call.
        edit("pending.yml", "ledger-only: false", "ledger-only: true");
        assertEquals(6, new Store(dir).state().getLong("a"));
    }

    @Test void auditQueries() throws Exception {
        Store s = new Store(dir);
        s.save(with(s, 1), "BUY stone"); s.save(with(s, 2), "=HYPERLINK(\"x\")");
        s.prepare(with(s, 3), "BUY glass", "e"); s.abort();
        assertTrue(s.auditHistory("", 1).get(0).matches(".* ABORTED \\[.*\\] BUY glass"));
        assertEquals(1, s.auditHistory("status:committed product:BUY", 9).size());
        assertEquals(3, s.auditHistory("from:2021-01-01", 9).size());
        assertEquals(0, s.auditHistory("to:2021-01-01", 9).size());
        fails("History from date must precede", () -> s.auditHistory("from:2021-01-02 to:2021-01-01", 1));
        // Rows end in CRLF and every field is quoted; text beginning with = is written with a
        // leading apostrophe and its quotes doubled.
        assertTrue(s.auditCsv("hyperlink").contains("\r\n\"2\",") && s.auditCsv("").contains(",\"'=HYPERLINK(\"\"x\"\")\","));
    }
}
