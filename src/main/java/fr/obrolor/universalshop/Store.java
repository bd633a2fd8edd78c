/*
 * Keeps a shop ledger as YAML state, made durable by a checksummed checkpoint (state.yml), a
 * write-ahead journal (pending.yml) and one numbered audit record per finished operation. The
 * constructor loads the checkpoint, confirms the audit record it ends on, replays newer records,
 * and settles any journal left behind. Callers take copy(), edit it, call prepare() to persist a
 * delta journal, then commit() or abort(). Each outcome publishes an audit record, updates the
 * in-memory state and sequence, and deletes the journal. While a journal is held, further prepares
 * are refused, and every 100 finished operations state.yml is rewritten.
 */
package fr.obrolor.universalshop;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Every public method synchronizes on this instance, so prepare, finish and checkpoint steps from
 * different threads run one at a time.
 */
public final class Store implements AutoCloseable {
    /**
     * Number of finished operations after the last checkpoint that triggers a new one in finish,
     * bounding replay on startup; with checkpointSequence 300, finishing operation 400 rewrites
     * state.yml.
     */
    private static final int CHECKPOINT_INTERVAL = 100;

    private final Path directory;
    private final AuditLog audit;
    /**
     * Ledger rebuilt from the checkpoint plus replayed records; its storage section holds the
     * sequence and the id of the last audit record applied.
     */
    private YamlConfiguration state;
    /**
     * Prepared but unfinished journal; while non-null, prepare refuses new work.
     */
    private YamlConfiguration pending;
    /**
     * Sequence of the last audit record reflected in state; each commit, abort or archived legacy
     * transaction advances it by exactly one.
     */
    private long sequence;
    /**
     * Sequence stored in state.yml at its last write; only checkpoint() moves it.
     */
    private long checkpointSequence;

    public Store(Path directory) throws Exception {
        // The absolute normalized form makes relativize and the backups equality check in backup()
        // compare like with like.
        this.directory = directory.toAbsolutePath().normalize();
        Files.createDirectories(this.directory);
        this.state = readCheckpoint(this.directory.resolve("state.yml"));
        // A missing format key marks an old unchecked checkpoint or an empty directory, remembered
        // so the end of the constructor rewrites it in the checksummed form.
        boolean checkpointUpgrade = !state.contains("storage.checkpoint-format");
        if (state.getInt("schema", 1) != 1) throw new IOException("Unsupported state schema.");
        audit = new AuditLog(this.directory.resolve("audit"));
        // Both counters start at the checkpoint's value; replay below advances only sequence.
        sequence = checkpointSequence = state.getLong("storage.sequence", 0L);
        if (sequence < 0) throw new IOException("Invalid storage sequence.");
        if (sequence > 0) {
            String headId = state.getString("storage.last-audit-id", "");
            // Without a stored head id, records are requested after sequence - 1 and the first
            // whose sequence equals the checkpoint's is taken as the head.
            if (headId.isEmpty()) for (Path auditPath : audit.pathsAfter(sequence - 1L)) {
                YamlConfiguration record = AuditLog.read(auditPath);
                if (record.getLong("sequence") == sequence) { headId = record.getString("id"); break; }
            }
            // The record the checkpoint ends on must exist, or the checkpoint and the audit
            // directory come from different points in time.
            if (headId.isEmpty() || !Files.exists(audit.path(sequence, headId)))
                throw new IOException("Checkpoint's final audit record is missing; restore a coordinated backup.");
            YamlConfiguration head = AuditLog.read(audit.path(sequence, headId));
            // The head record's own fields must agree with the checkpoint's sequence and id.
            if (head.getLong("sequence") != sequence || !headId.equals(head.getString("id")))
                throw new IOException("Checkpoint's audit identity is inconsistent.");
            // Keeps the found id so the next checkpoint carries it and the search is not repeated.
            state.set("storage.last-audit-id", headId);
        }
        replay();
        Path journalPath = this.directory.resolve("pending.yml");
        // A journal file here means a run stopped somewhere between prepare and clearPending.
        if (Files.exists(journalPath)) {
            pending = read(journalPath);
            validatePending();
            // First case: the journal's id is already the ledger's last transaction, so its effect
            // is in state; a legacy journal without its own audit record first gets one archived
            // with no changes.
            if (pending.getString("id").equals(state.getString("last-transaction", "none"))) {
                if (!pending.contains("sequence") && (sequence < 1 ||
                        !Files.exists(audit.path(sequence, pending.getString("id")))))
                    archiveLegacyFinal("COMMITTED");
                clearPending();
            } else if (pending.contains("sequence") && pending.getLong("sequence") <= sequence) {
                Path recordPath = audit.path(pending.getLong("sequence"), pending.getString("id"));
                if (!Files.exists(recordPath)) throw new IOException("Pending decision is missing from audit.");
                YamlConfiguration record = AuditLog.read(recordPath);
                if (!pending.getString("id").equals(record.getString("id")))
                    throw new IOException("Pending transaction conflicts with the durable audit record.");
                clearPending();
            } else if (pending.getBoolean("ledger-only", false)) {
                finish(true, "RECOVERED_COMMIT");
            }
        }
        // Legacy history is imported once, and the flag is checkpointed at once so a restart does
        // not import it again.
        if (!state.getBoolean("storage.legacy-imported", false)) {
            audit.importLegacy(state.getStringList("history"));
            state.set("storage.legacy-imported", true);
            checkpoint();
        } else if (checkpointUpgrade) {
            checkpoint();
        }
    }

    /**
     * A missing file yields an empty configuration rather than an error.
     */
    private static YamlConfiguration read(Path path) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        if (Files.exists(path)) yaml.load(path.toFile());
        return yaml;
    }

    private static final String CHECKPOINT_FOOTER = "# UniversalShop-checkpoint-sha256: ";

    /**
     * Strict decoding throws on malformed UTF-8 instead of substituting characters, which would
     * otherwise change the text that is hashed.
     */
    private static YamlConfiguration readCheckpoint(Path path) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        if (!Files.exists(path)) return yaml;
        String source = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Files.readAllBytes(path)))
                .toString();
        // Searching for a newline before the prefix means the footer must begin its own line.
        int footer = source.lastIndexOf("\n" + CHECKPOINT_FOOTER);
        if (footer >= 0) {
            // Stepping past the newline keeps it at the end of the payload, matching checkpoint(),
            // which hashes the payload and then appends the footer.
            footer++;
            String line = source.substring(footer);
            // The footer must be the prefix, 64 lowercase hex digits and one newline ending the
            // file; a cut-off digest, a missing final newline or trailing text all fail.
            if (!line.matches(Pattern.quote(CHECKPOINT_FOOTER) + "[a-f0-9]{64}\\n"))
                throw new IOException("Malformed or truncated checkpoint checksum footer.");
            String payload = source.substring(0, footer);
            String expected = line.substring(CHECKPOINT_FOOTER.length(), CHECKPOINT_FOOTER.length() + 64);
            if (!checkpointChecksum(payload).equals(expected))
                throw new IOException("Checkpoint checksum mismatch; restore a coordinated backup.");
            yaml.loadFromString(payload);
            // A valid footer with an unknown format number is still refused.
            if (yaml.getInt("storage.checkpoint-format", -1) != 1)
                throw new IOException("Unsupported checkpoint integrity format.");
        } else {
            // With no footer only an old-style file is accepted; one that declares a checkpoint
            // format but lacks the footer was truncated.
            yaml.loadFromString(source);
            if (yaml.contains("storage.checkpoint-format"))
                throw new IOException("Checkpoint checksum footer is missing or truncated; restore a coordinated backup.");
        }
        return yaml;
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes; 32 bytes give 64 characters, and b & 0xFF turns
     * byte -1 into "ff" rather than a sign-extended value.
     */
    private static String checkpointChecksum(String payload) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(64);
        for (byte b : hash) result.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return result.toString();
    }

    /**
     * Records must follow without gaps: at sequence 5 the next must carry sequence 6 and parent 5,
     * so records 6 then 8 stop replay at 8.
     */
    private void replay() throws Exception {
        for (Path path : audit.pathsAfter(sequence)) {
            YamlConfiguration record = AuditLog.read(path);
            long next = record.getLong("sequence", -1L);
            if (next != sequence + 1L || record.getLong("parent", -1L) != sequence)
                throw new IOException("Ledger audit gap or duplicate sequence at " + path.getFileName());
            String outcome = record.getString("outcome");
            if (!java.util.Arrays.asList("COMMITTED", "ABORTED", "RECOVERED_COMMIT",
                    "RECOVERED_ABORT").contains(outcome))
                throw new IOException("Unknown ledger outcome: " + outcome);
            // Aborted outcomes change no ledger data but still consume their sequence number
            // below.
            if (outcome.equals("COMMITTED") || outcome.equals("RECOVERED_COMMIT")) {
                // Verification checks each change's before value against the current state, so a
                // record that does not fit this checkpoint is rejected instead of applied.
                applyChanges(state, record, true, true);
                state.set("last-transaction", record.getString("id"));
                // Records written by archiveLegacyFinal add no history line.
                if (!record.getBoolean("legacy-finalized", false)) appendHistory(state, record);
            }
            sequence = next;
            state.set("storage.sequence", sequence);
            state.set("storage.last-audit-id", record.getString("id"));
        }
    }

    /**
     * A deep copy that callers may edit freely; prepare requires such an independent object.
     */
    public synchronized YamlConfiguration copy() {
        YamlConfiguration copy = new YamlConfiguration();
        copySection(state, copy);
        return copy;
    }

    /**
     * Nested sections are recreated as sections, while leaf values go through cloneValue.
     */
    private static void copySection(ConfigurationSection source, ConfigurationSection target) {
        for (String key : source.getKeys(false)) {
            Object value = source.get(key);
            if (value instanceof ConfigurationSection) {
                copySection((ConfigurationSection) value, target.createSection(key));
            } else {
                target.set(key, cloneValue(value));
            }
        }
    }

    /**
     * ItemStacks and byte arrays are copied, sections become ordered maps, maps and lists are
     * rebuilt recursively, and any other value is returned as the same object.
     */
    private static Object cloneValue(Object value) {
        if (value instanceof ItemStack) return ((ItemStack) value).clone();
        if (value instanceof ConfigurationSection) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : ((ConfigurationSection) value).getKeys(false)) {
                map.put(key, cloneValue(((ConfigurationSection) value).get(key)));
            }
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), cloneValue(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(cloneValue(item));
            return list;
        }
        if (value instanceof byte[]) return ((byte[]) value).clone();
        return value;
    }

    /**
     * Returns the live ledger, not a copy; prepare rejects it as an argument.
     */
    public synchronized YamlConfiguration state() { return state; }
    public synchronized boolean blocked() { return pending != null; }

    public synchronized String pendingInfo() {
        return pending == null ? "No pending transaction."
                : pending.getString("description") + " [" + pending.getString("id") + "]";
    }

    /**
     * Trade path: ledgerOnly is false, so a crash after this leaves the journal pending for an
     * administrator.
     */
    public synchronized void prepare(YamlConfiguration next, String description, String evidence) throws Exception {
        prepare(next, description, evidence, false);
    }

    private void prepare(YamlConfiguration next, String description, String evidence, boolean ledgerOnly) throws Exception {
        if (blocked()) throw new IllegalStateException(
                "Trading is locked: an administrator must reconcile the pending transaction.");
        // Identity check, because the delta is computed by diffing state against next.
        if (next == state) throw new IllegalArgumentException("Prepare requires an independent ledger copy.");
        // A copy taken at sequence 7 after another operation reached 8 still reads 7 and is
        // rejected.
        if (next.getLong("storage.sequence", 0L) != sequence)
            throw new IllegalStateException("Ledger copy is stale; retry against the current state.");
        // Guards the sequence + 1 below against overflow.
        if (sequence == Long.MAX_VALUE) throw new IOException("Storage sequence exhausted.");
        String id = UUID.randomUUID().toString();
        String created = Instant.now().toString();
        // Bookkeeping is written into next before diffing, so the change list also carries the new
        // sequence, id and last-transaction.
        next.set("schema", 1);
        next.set("last-transaction", id);
        next.set("storage.sequence", sequence + 1L);
        next.set("storage.last-audit-id", id);
        YamlConfiguration journal = new YamlConfiguration();
        journal.set("journal-format", 2);
        journal.set("id", id);
        journal.set("created", created);
        journal.set("sequence", sequence + 1L);
        journal.set("parent", sequence);
        journal.set("description", description);
        journal.set("evidence", evidence);
        journal.set("ledger-only", ledgerOnly);
        // Diff skips top-level history; finish and replay rebuild the history line from the
        // journal instead.
        appendHistory(next, journal);
        List<Map<String, Object>> changes = new ArrayList<>();
        diff(state, next, "", changes);
        journal.set("changes", changes);
        pending = journal;
        // Once this returns the caller may perform external effects, then must call commit or
        // abort.
        AtomicFiles.write(directory.resolve("pending.yml"), SafeYaml.write(journal));
    }

    /**
     * Walks the union of keys; sections on both sides recurse, and a section replacing a scalar or
     * missing key is recorded whole as a map; a price moving from 5 to 6 at shop.a.price yields
     * one change with that path.
     */
    private static void diff(ConfigurationSection before, ConfigurationSection after, String base,
            List<Map<String, Object>> changes) {
        Set<String> keys = new LinkedHashSet<>();
        if (before != null) keys.addAll(before.getKeys(false));
        if (after != null) keys.addAll(after.getKeys(false));
        for (String key : keys) {
            // The top-level `history` list is kept out of the delta.
            if (base.isEmpty() && key.equals("history")) continue;
            Object old = before == null ? null : before.get(key);
            Object value = after == null ? null : after.get(key);
            String path = base.isEmpty() ? key : base + "." + key;
            if (old instanceof ConfigurationSection && value instanceof ConfigurationSection) {
                diff((ConfigurationSection) old, (ConfigurationSection) value, path, changes);
            } else if (value instanceof ConfigurationSection) {
                change(path, cloneValue(old), cloneValue(value), changes);
            } else if (!(old instanceof ConfigurationSection) && equalValue(old, value)) {
                continue;
            } else {
                change(path, cloneValue(old), cloneValue(value), changes);
            }
        }
    }

    /**
     * Presence flags tell a removed or absent key apart from a stored value, since null entries
     * are left out of the map.
     */
    private static void change(String path, Object before, Object after, List<Map<String, Object>> changes) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("path", path);
        change.put("before-present", before != null);
        if (before != null) change.put("before", before);
        change.put("after-present", after != null);
        if (after != null) change.put("after", after);
        changes.add(change);
    }

    /**
     * The after flag picks the direction to apply; both calls in this class pass true for after
     * and verify.
     */
    private static void applyChanges(YamlConfiguration target, YamlConfiguration journal, boolean after,
            boolean verify) throws IOException {
        List<?> changes = journal.getList("changes");
        if (changes == null) throw new IOException("Transaction has no change list.");
        for (Object item : changes) {
            if (!(item instanceof Map)) throw new IOException("Invalid transaction change.");
            Map<?, ?> change = (Map<?, ?>) item;
            Object rawPath = change.get("path");
            if (!(rawPath instanceof String) || ((String) rawPath).isEmpty())
                throw new IOException("Invalid transaction change path.");
            String path = (String) rawPath;
            if (verify) {
                // A missing before value reads as null, which matches a path that is currently
                // absent.
                Object expected = change.get("before");
                Object current = cloneValue(target.get(path));
                if (!equalValue(expected, current))
                    throw new IOException("Ledger/audit state mismatch at " + path
                            + "; restore a coordinated backup.");
            }
            // A change without a true presence flag removes the path.
            Object value = Boolean.TRUE.equals(change.get(after ? "after-present" : "before-present"))
                    ? cloneValue(change.get(after ? "after" : "before")) : null;
            target.set(path, null);  // Remove sections/entries before replaying the
            if (value instanceof Map) // expected after or before value.
                target.createSection(path, (Map<?, ?>) value);
            else target.set(path, value);
        }
    }

    /**
     * Numbers compare by decimal value, so 1 and 1L are equal; maps need equal key sets and equal
     * values, lists equal length and order; anything else falls to deepEquals, which also compares
     * arrays by content.
     */
    private static boolean equalValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> left = (Map<?, ?>) a, right = (Map<?, ?>) b;
            if (!left.keySet().equals(right.keySet())) return false;
            for (Object key : left.keySet()) if (!equalValue(left.get(key), right.get(key))) return false;
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> left = (List<?>) a, right = (List<?>) b;
            if (left.size() != right.size()) return false;
            for (int i = 0; i < left.size(); i++) if (!equalValue(left.get(i), right.get(i))) return false;
            return true;
        }
        return Objects.deepEquals(a, b);
    }

    /**
     * Adds one line of creation time, id and description, dropping the oldest entries so at most
     * 200 remain.
     */
    private static void appendHistory(YamlConfiguration target, YamlConfiguration journal) {
        List<String> history = new ArrayList<>(target.getStringList("history"));
        history.add(journal.getString("created", Instant.now().toString()) + " " + journal.getString("id")
                + " " + journal.getString("description"));
        while (history.size() > 200) history.remove(0);
        target.set("history", history);
    }

    private void validatePending() throws Exception {
        String id = pending.getString("id", "");
        // The id must be 36 characters of hex digits and hyphens, the length of a UUID string.
        if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("Invalid pending transaction ID.");
        if (pending.contains("sequence")) {
            // Structural validation of the delta journal before any change is applied.
            if (pending.getInt("journal-format") != 2 || pending.getLong("sequence") < 1L ||
                    pending.getLong("parent", -1L) != pending.getLong("sequence") - 1L ||
                    pending.getList("changes") == null)
                throw new IOException("Invalid pending delta journal.");
        }
        else {
            // Legacy journals hold full before and after snapshots as YAML text, and the after
            // snapshot must name this id as its last transaction.
            if (pending.getString("after") == null || pending.getString("before") == null)
                throw new IOException("Incomplete legacy pending transaction.");
            YamlConfiguration after = new YamlConfiguration();
            after.loadFromString(pending.getString("after"));
            if (!id.equals(after.getString("last-transaction")))
                throw new IOException("Legacy pending identity mismatch.");
        }
    }

    public synchronized void commit() throws Exception { finish(true, "COMMITTED"); }
    /**
     * Abort with nothing pending does nothing, while commit throws.
     */
    public synchronized void abort() throws Exception { if (pending != null) finish(false, "ABORTED"); }

    /**
     * The in-memory state and sequence change only after the audit record is published, so a
     * failure earlier leaves the journal and memory as they were.
     */
    private void finish(boolean commit, String outcome) throws Exception {
        if (pending == null) throw new IllegalStateException("No prepared transaction.");
        // The legacy journal is converted and rewritten first so a restart sees the delta form.
        if (!pending.contains("sequence")) {
            convertLegacyPending();
            AtomicFiles.write(directory.resolve("pending.yml"), SafeYaml.write(pending));
        }
        long nextSequence = pending.getLong("sequence");
        Path finalPath = audit.path(nextSequence, pending.getString("id"));
        // An existing record means a previous finish published but did not clean up; the same
        // outcome is treated as done after catching up, and a different one is refused.
        if (Files.exists(finalPath)) {
            YamlConfiguration existing = AuditLog.read(finalPath);
            if (!existing.getString("outcome").equals(outcome))
                throw new IOException("Transaction already has a durable " + existing.getString("outcome")
                        + " decision; restart to complete cleanup.");
            if (nextSequence > sequence) replay();
            clearPending();
            return;
        }
        if (nextSequence != sequence + 1L || pending.getLong("parent") != sequence)
            throw new IOException("Pending journal is not based on the current ledger.");
        YamlConfiguration next = null;
        // Changes are applied to a copy, so a verification failure leaves state untouched and
        // nothing is published.
        if (commit) {
            next = copy();
            applyChanges(next, pending, true, true);
            appendHistory(next, pending);
        }
        YamlConfiguration record = new YamlConfiguration();
        // The record holds the whole journal, including its changes, which replay applies again
        // after a restart.
        copySection(pending, record);
        record.set("finished", Instant.now().toString());
        record.set("outcome", outcome);
        audit.publish(record);  // The durable audit record is the commit point.
        // On abort state keeps its data and only the sequence bookkeeping moves.
        if (commit) state = next;
        sequence = nextSequence;
        state.set("storage.sequence", sequence);
        state.set("storage.last-audit-id", pending.getString("id"));
        if (sequence - checkpointSequence >= CHECKPOINT_INTERVAL) checkpoint();
        // The journal is removed only after the decision is durable and memory is updated.
        clearPending();
    }

    /**
     * Both snapshots get the current storage section, so their diff shows the business changes
     * plus storage.sequence moving from n to n + 1, and the before values are checked against the
     * live state in finish.
     */
    private void convertLegacyPending() throws Exception {
        YamlConfiguration before = new YamlConfiguration(), after = new YamlConfiguration();
        before.loadFromString(pending.getString("before"));
        after.loadFromString(pending.getString("after"));
        Object bookkeeping = cloneValue(state.get("storage"));
        before.set("storage", null); after.set("storage", null);
        if (bookkeeping instanceof Map) {
            before.createSection("storage", (Map<?, ?>) bookkeeping);
            after.createSection("storage", (Map<?, ?>) cloneValue(bookkeeping));
        }
        before.set("storage.sequence", sequence); after.set("storage.sequence", sequence + 1L);
        List<Map<String, Object>> changes = new ArrayList<>();
        diff(before, after, "", changes);
        pending.set("changes", changes);
        pending.set("journal-format", 2);
        pending.set("created", Instant.now().toString());
        pending.set("sequence", sequence + 1L);
        pending.set("parent", sequence);
        pending.set("before", null);
        pending.set("after", null);
    }

    /**
     * Records an already applied legacy transaction as a numbered audit entry with no changes, so
     * replay advances the sequence and last-transaction without touching data.
     */
    private void archiveLegacyFinal(String outcome) throws Exception {
        YamlConfiguration record = new YamlConfiguration();
        record.set("id", pending.getString("id"));
        record.set("sequence", sequence + 1L);
        record.set("parent", sequence);
        record.set("created", Instant.now().toString());
        record.set("finished", record.getString("created"));
        record.set("description", pending.getString("description", "Legacy completed transaction"));
        record.set("evidence", pending.getString("evidence", ""));
        record.set("outcome", outcome);
        record.set("legacy-finalized", true);
        record.set("changes", Collections.emptyList());
        audit.publish(record);
        sequence++;
        state.set("storage.sequence", sequence);
        state.set("storage.last-audit-id", pending.getString("id"));
    }

    /**
     * The file is deleted before the field is cleared, so a failed delete leaves the store
     * blocked.
     */
    private void clearPending() throws IOException { AtomicFiles.delete(directory.resolve("pending.yml")); pending = null; }

    /**
     * A ledger change with no outside effects; if the run stops between prepare and commit, the
     * constructor finishes it automatically.
     */
    public synchronized void save(YamlConfiguration next, String description) throws Exception {
        prepare(next, description, "Ledger-only change.", true);
        commit();
    }

    /**
     * The operator's decision is written to recovery/ with the whole journal before finishing, and
     * the RECOVERED outcomes are replayed like COMMITTED and ABORTED.
     */
    public synchronized void reconcile(boolean commit) throws Exception {
        if (pending == null) throw new IllegalStateException("No pending transaction.");
        YamlConfiguration evidence = new YamlConfiguration();
        copySection(pending, evidence);
        evidence.set("operator-decision", commit ? "COMMIT" : "ABORT");
        evidence.set("decision-time", Instant.now().toString());
        AtomicFiles.write(directory.resolve("recovery/" + pending.getString("id") + ".yml"),
                SafeYaml.write(evidence));
        finish(commit, commit ? "RECOVERED_COMMIT" : "RECOVERED_ABORT");
    }

    public synchronized List<String> auditHistory(String filter, int limit) throws Exception {
        return audit.history(filter, limit);
    }
    public synchronized String auditCsv(String filter) throws Exception { return audit.csv(filter); }

    /**
     * The footer is computed over exactly the text written before it, the layout readCheckpoint
     * expects.
     */
    public synchronized void checkpoint() throws Exception {
        state.set("schema", 1);
        state.set("storage.sequence", sequence);
        state.set("storage.checkpoint-format", 1);
        String payload = SafeYaml.write(state);
        AtomicFiles.write(directory.resolve("state.yml"), payload
                + CHECKPOINT_FOOTER + checkpointChecksum(payload) + "\n");
        // Resets the replay window that finish measures against CHECKPOINT_INTERVAL.
        checkpointSequence = sequence;
    }

    public synchronized Path backup() throws Exception {
        // Checkpointing first makes the archived state.yml match the current sequence.
        checkpoint();
        Path backups = directory.resolve("backups");
        Files.createDirectories(backups);
        // Colons in the timestamp are replaced because Windows forbids them in file names, and the
        // random suffix separates backups taken in the same instant.
        String name = "UniversalShop-" + Instant.now().toString().replace(':', '-')
                + "-" + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        // The zip is built in a temporary file and moved to its final name only when complete; the
        // finally block deletes the temporary file on any failure.
        Path target = backups.resolve(name), temp = Files.createTempFile(backups, "backup-", ".tmp");
        boolean complete = false;
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp))) {
                byte[] buffer = new byte[8192];
                Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                    @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        // Skipping the backups directory keeps older archives and this archive's
                        // own temporary file out of the zip.
                        return dir.equals(backups) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                    }
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // Temporary files, the lock file and non-regular files are left out.
                        if (!attrs.isRegularFile() || file.getFileName().toString().endsWith(".tmp")
                                || file.getFileName().toString().equals("ledger.lock")) return FileVisitResult.CONTINUE;
                        // Entry names use forward slashes whatever the platform separator is.
                        ZipEntry entry = new ZipEntry(directory.relativize(file).toString().replace('\\', '/'));
                        entry.setTime(attrs.lastModifiedTime().toMillis());
                        zip.putNextEntry(entry);
                        try (InputStream input = Files.newInputStream(file)) {
                            int read;
                            while ((read = input.read(buffer)) != -1) zip.write(buffer, 0, read);
                        }
                        zip.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            AtomicFiles.replace(temp, target);
            complete = true;
            return target;
        } finally { if (!complete) Files.deleteIfExists(temp); }
    }

    public synchronized List<String> diagnostics() throws Exception {
        List<String> result = new ArrayList<>();
        result.add("Storage: delta write-ahead ledger; sequence=" + sequence
                + ", checkpoint=" + checkpointSequence + ", replay-window=" + (sequence - checkpointSequence));
        result.add("Audit: " + audit.count() + " durable records; checkpoints every "
                + CHECKPOINT_INTERVAL + " final operations.");
        result.add("Directory: " + directory);
        result.add(pendingInfo());
        if (pending != null) {
            result.add("Prepared: " + pending.getString("created", "legacy/unknown")
                    + "; ledger-only=" + pending.getBoolean("ledger-only", false));
            // Evidence is flattened to one line and cut to 400 characters for display.
            String evidence = pending.getString("evidence", "No inventory/provider evidence recorded.")
                    .replace('\n', ' ').replace('\r', ' ');
            result.add("Evidence: " + (evidence.length() > 400
                    ? evidence.substring(0, 400) + "... (see pending.yml)" : evidence));
            result.add("Ledger changes: " + (pending.contains("changes")
                    ? pending.getList("changes").size() : "legacy before/after snapshots"));
            result.add("Back up, reconcile actual inventories/provider effects, then choose recovery commit or abort with confirm.");
        }
        result.add("Backup covers plugin data/configuration/audit; playerdata and external economy require separate backups.");
        return result;
    }

    /**
     * A final checkpoint on close leaves nothing to replay on the next start.
     */
    @Override public synchronized void close() throws Exception { checkpoint(); }
}
