/*
 * Stores transaction audit records as checksummed YAML files and reads them back for history
 * listings and CSV export. Each record is wrapped in an envelope holding a format number, a
 * SHA-256 of the serialized payload, and the payload itself, written through AtomicFiles. read
 * verifies the envelope, the required fields, and that a sequenced filename agrees with the
 * record's id and sequence. Sequenced files sit in folders of 1000 sequence numbers, legacy
 * imports in a separate folder, and allPaths puts legacy files ahead of sequenced ones so history
 * can walk backwards from the end.
 */
package fr.obrolor.universalshop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

final class AuditLog {
    private final Path directory;

    AuditLog(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
    }

    Path path(long sequence, String id) {
        // The sequence must be positive and the id 36 hex digits or dashes, so the id part of the
        // name can never hold a path separator.
        if (sequence < 1 || !id.matches("[a-fA-F0-9-]{36}")) {
            throw new IllegalArgumentException("Invalid audit identity.");
        }
        // Example: sequence 12345 goes to folder 00000000000000000012 as
        // 00000000000000012345-<id>.yml; padding to 20 digits makes name order equal numeric
        // order.
        return directory.resolve(number(sequence / 1000L))
                .resolve(number(sequence) + "-" + id + ".yml");
    }

    void publish(YamlConfiguration record) throws Exception {
        Path path = path(record.getLong("sequence"), record.getString("id", ""));
        // Publishing an identical record again is a no-op, so a retry after the file was already
        // written succeeds; any difference in serialized content is reported as a conflict.
        if (Files.exists(path)) {
            YamlConfiguration existing = read(path);
            if (!SafeYaml.write(existing).equals(SafeYaml.write(record))) {
                throw new IOException("Conflicting durable transaction record: " + path.getFileName());
            }
            return;
        }
        write(path, record);
    }

    /**
     * The checksum covers the exact payload text stored inside the envelope, so read can verify it
     * before parsing that text.
     */
    private static void write(Path path, YamlConfiguration record) throws Exception {
        String payload = SafeYaml.write(record);
        YamlConfiguration envelope = new YamlConfiguration();
        envelope.set("format", 1);
        envelope.set("sha256", checksum(payload));
        envelope.set("payload", payload);
        AtomicFiles.write(path, SafeYaml.write(envelope));
    }

    static YamlConfiguration read(Path path) throws Exception {
        YamlConfiguration envelope = new YamlConfiguration();
        envelope.load(path.toFile());
        String payload = envelope.getString("payload");
        // Unknown format, missing payload or checksum mismatch are rejected before the payload is
        // parsed.
        if (envelope.getInt("format") != 1 || payload == null
                || !checksum(payload).equals(envelope.getString("sha256"))) {
            throw new IOException("Corrupt audit record (checksum/format): " + path);
        }
        YamlConfiguration record = new YamlConfiguration();
        record.loadFromString(payload);
        if (record.getString("id", "").isEmpty()
                || record.getString("outcome", "").isEmpty()) {
            throw new IOException("Incomplete audit record: " + path);
        }
        String fileName = path.getFileName().toString();
        // Only names in the sequenced pattern are cross-checked, so legacy files named by index
        // and hash pass; characters 21 to 56 are the id after the 20-digit sequence and its dash.
        if (fileName.matches("[0-9]{20}-[a-fA-F0-9-]{36}\\.yml")
                && (!fileName.substring(21, 57).equals(record.getString("id"))
                || Long.parseLong(fileName.substring(0, 20)) != record.getLong("sequence"))) {
            throw new IOException("Audit filename/identity mismatch: " + path);
        }
        return record;
    }

    /**
     * Returns files whose sequence is strictly greater than the argument. Segment folders below
     * sequence/1000 are skipped whole: for 2500, folders 0 and 1 are skipped, and in folder 2 only
     * names above 2500 are kept.
     */
    List<Path> pathsAfter(long sequence) throws IOException {
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> segments = Files.newDirectoryStream(directory)) {
            for (Path segment : segments) {
                String name = segment.getFileName().toString();
                if (!name.matches("[0-9]{20}") || !Files.isDirectory(segment)
                        || Long.parseLong(name) < sequence / 1000L) continue;
                try (DirectoryStream<Path> files = Files.newDirectoryStream(segment, "*.yml")) {
                    for (Path file : files) {
                        String fileName = file.getFileName().toString();
                        // Any other .yml file inside a segment folder aborts the whole listing
                        // instead of being ignored.
                        if (!fileName.matches("[0-9]{20}-[a-fA-F0-9-]{36}\\.yml")) {
                            throw new IOException("Unexpected audit filename: " + file);
                        }
                        if (Long.parseLong(fileName.substring(0, 20)) > sequence) paths.add(file);
                    }
                }
            }
        }
        // Sorting by name yields sequence order because of the zero padding.
        Collections.sort(paths, Comparator.comparing(p -> p.getFileName().toString()));
        return paths;
    }

    /**
     * Each legacy line is read as "created id description". An id already present among sequenced
     * records is skipped but still uses up an index, so file numbering stays the same when the
     * same list is imported again.
     */
    void importLegacy(List<String> history) throws Exception {
        Set<String> existingIds = new HashSet<>();
        for (Path existing : pathsAfter(0L)) existingIds.add(read(existing).getString("id"));
        int index = 0;
        for (String line : history) {
            YamlConfiguration record = new YamlConfiguration();
            String[] fields = line.split(" ", 3);
            // Sequence 0 marks imported entries; path() would reject it, so these are written
            // directly into the legacy folder.
            record.set("sequence", 0);
            record.set("id", fields.length > 1 ? fields[1] : "legacy-" + index);
            if (existingIds.contains(record.getString("id"))) {
                index++;
                continue;
            }
            record.set("created", fields.length > 0 ? fields[0] : Instant.EPOCH.toString());
            record.set("finished", record.getString("created"));
            record.set("outcome", "LEGACY_COMMITTED");
            record.set("description", fields.length > 2 ? fields[2] : line);
            record.set("evidence", "Imported from the legacy 200-entry history; detailed evidence unavailable.");
            record.set("changes", Collections.emptyList());
            // The name is the index padded to four digits plus the SHA-256 of the raw line. An
            // existing file is only read, which throws if it is corrupt.
            Path file = directory.resolve("legacy").resolve(
                    String.format(Locale.ROOT, "%04d-", index++) + checksum(line) + ".yml");
            if (!Files.exists(file)) write(file, record);
            else read(file);
        }
    }

    /**
     * Legacy files are sorted and inserted ahead of every sequenced file.
     */
    private List<Path> allPaths() throws IOException {
        List<Path> result = pathsAfter(0L);
        Path legacy = directory.resolve("legacy");
        if (Files.isDirectory(legacy)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(legacy, "*.yml")) {
                List<Path> imported = new ArrayList<>();
                for (Path file : files) imported.add(file);
                Collections.sort(imported);
                result.addAll(0, imported);
            }
        }
        return result;
    }

    /**
     * Walks the list from the end, so the last files come first, and stops once limit matches are
     * collected. Each line is "finished-or-created outcome [id] description", with line breaks
     * flattened to spaces.
     */
    List<String> history(String filter, int limit) throws Exception {
        if (limit < 1 || limit > 10000) throw new IllegalArgumentException("History limit must be 1 to 10000.");
        Filter matcher = new Filter(filter);
        List<Path> paths = allPaths();
        List<String> result = new ArrayList<>();
        for (int i = paths.size() - 1; i >= 0 && result.size() < limit; i--) {
            YamlConfiguration record = read(paths.get(i));
            if (matcher.matches(record)) result.add(record.getString("finished", record.getString("created", "")) + " "
                    + record.getString("outcome") + " [" + record.getString("id") + "] "
                    + singleLine(record.getString("description", "")));
        }
        return result;
    }

    /**
     * Emits every matching record in list order with a fixed header, CRLF row ends, every field
     * quoted and inner quotes doubled.
     */
    String csv(String filter) throws Exception {
        Filter matcher = new Filter(filter);
        StringBuilder result = new StringBuilder(
                "sequence,transaction_id,created,finished,outcome,description,evidence,changes\r\n");
        for (Path path : allPaths()) {
            YamlConfiguration record = read(path);
            if (!matcher.matches(record)) continue;
            String[] columns = {String.valueOf(record.getLong("sequence")), record.getString("id", ""),
                    record.getString("created", ""), record.getString("finished", ""), record.getString("outcome", ""),
                    record.getString("description", ""), record.getString("evidence", ""),
                    String.valueOf(record.getList("changes", java.util.Collections.emptyList()))};
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) result.append(',');
                String value = columns[i];
                // A value starting with =, +, -, @, tab or CR gets a leading apostrophe so
                // spreadsheets treat it as text rather than a formula; "-5" is written as "'-5".
                if (!value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) value = "'" + value;
                result.append('"').append(value.replace("\"", "\"\"")).append('"');
            }
            result.append("\r\n");
        }
        return result.toString();
    }

    long count() throws IOException { return allPaths().size(); }
    private static String number(long n) { return String.format(Locale.ROOT, "%020d", n); }
    private static String singleLine(String s) { return s.replace('\n', ' ').replace('\r', ' '); }
    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    private static String checksum(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(64);
        for (byte b : digest) result.append(String.format(Locale.ROOT, "%02x", b & 255));
        return result.toString();
    }

    /**
     * Parses whitespace-separated tokens. from: and to: bound the created time, and status: must
     * equal the outcome, ignoring case. Every other token, with any player:, uuid: or product:
     * prefix stripped, is a lowercase substring that must appear.
     */
    private static final class Filter {
        private Instant from, to;
        private String status;
        private final List<String> terms = new ArrayList<>();
        Filter(String filter) {
            if (filter == null || filter.trim().isEmpty()) return;
            for (String token : filter.trim().split("\\s+")) {
                String lower = token.toLowerCase(Locale.ROOT);
                if (lower.startsWith("from:")) from = date(token.substring(5), false);
                else if (lower.startsWith("to:")) to = date(token.substring(3), true);
                else if (lower.startsWith("player:")) terms.add(lower.substring(7));
                else if (lower.startsWith("uuid:")) terms.add(lower.substring(5));
                else if (lower.startsWith("product:")) terms.add(lower.substring(8));
                else if (lower.startsWith("status:")) status = lower.substring(7);
                else terms.add(lower);
            }
            // Equal or reversed bounds would match nothing, so they are rejected when the filter
            // is built.
            if (from != null && to != null && !from.isBefore(to)) {
                throw new IllegalArgumentException("History from date must precede to date.");
            }
        }
        /**
         * created is parsed only when a bound is set, and a malformed timestamp then fails the
         * whole query. The text search covers the serialized record plus description and evidence.
         */
        boolean matches(YamlConfiguration record) throws IOException {
            if (status != null && !status.equals(record.getString("outcome", "").toLowerCase(Locale.ROOT))) return false;
            if (from != null || to != null) {
                Instant time;
                try {
                    time = Instant.parse(record.getString("created", ""));
                } catch (DateTimeParseException ex) {
                    throw new IOException("Invalid audit timestamp.", ex);
                }
                // from is inclusive and to is exclusive.
                if (from != null && time.isBefore(from) || to != null && !time.isBefore(to)) return false;
            }
            String text = (SafeYaml.write(record) + " " + record.getString("description", "") + " "
                    + record.getString("evidence", "")).toLowerCase(Locale.ROOT);
            for (String term : terms) if (!text.contains(term)) return false;
            return true;
        }
        /**
         * A 10-character value is read as a UTC day. As an end bound it moves to the next day's
         * start, so with the exclusive check a to: day includes that whole day.
         */
        private static Instant date(String value, boolean end) {
            try {
                if (value.length() == 10) {
                    LocalDate day = LocalDate.parse(value);
                    return (end ? day.plusDays(1) : day).atStartOfDay().toInstant(ZoneOffset.UTC);
                }
                return Instant.parse(value);
            } catch (DateTimeParseException ex) {
                throw new IllegalArgumentException("History dates use YYYY-MM-DD or an ISO UTC timestamp.");
            }
        }
    }
}
