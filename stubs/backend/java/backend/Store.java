package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The backend's state, in memory: tables of JSON rows under the ids it assigns, the sign-in
 * tokens, the uploaded files, and the reference data read from /backend/NAME.json on the class
 * path (stubs/backend/data). Every row has id, created_at and updated_at (ISO-8601).
 *
 * Tables that more than one area reads, with the fields they are read by:
 * users (Accounts; gender "male"/"female"), items {user_id, public, removed_from_closet},
 * outfits {user_id, public, deleted_at}, follows {user_id, followed_id}. A removed item or a
 * deleted outfit stays as a marked row, so that a sync "since" a date learns of it.
 */
public final class Store {

    public static final ObjectMapper JSON = new ObjectMapper();

    /** An uploaded file, served back at the path it was stored under. */
    static final class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** ISO-8601 with or without a zone (then the JVM's), "T" or a space, any fraction of seconds. */
    private static final DateTimeFormatter LENIENT = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd[['T'][' ']HH:mm[:ss]]")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd()
            .appendPattern("[XXX][XX][X]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .toFormatter();

    private static final DateTimeFormatter WRITTEN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private final Map<String, Map<Long, ObjectNode>> tables = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Blob> files = new HashMap<>();
    private final Map<String, ArrayNode> data = new HashMap<>();

    /** The rows of a table by id, in id order. */
    public Map<Long, ObjectNode> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    public Stream<ObjectNode> rows(String table) {
        return table(table).values().stream();
    }

    public long count(String table, Predicate<ObjectNode> which) {
        return rows(table).filter(which).count();
    }

    /** Gives the row the next id of its table and its timestamps, and keeps it. */
    public ObjectNode insert(String table, ObjectNode row) {
        long id = lastIds.merge(table, 1L, Long::sum);
        row.put("id", id);
        row.put("created_at", now());
        row.put("updated_at", now());
        table(table).put(id, row);
        return row;
    }

    /** The row whose id is the given path segment, else a 404. */
    public ObjectNode get(String table, String id) {
        ObjectNode row = null;
        try {
            row = table(table).get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // not an id
        }
        if (row == null) {
            throw new Fail(404, "Not found: " + table + " " + id);
        }
        return row;
    }

    public void touch(ObjectNode row) {
        row.put("updated_at", now());
    }

    /** True for a row marked removed under the key: true, or a non-empty date. */
    public static boolean removed(ObjectNode row, String key) {
        JsonNode mark = row.get(key);
        return mark != null && !mark.isNull() && !mark.asText().isEmpty() && !mark.asText().equals("false");
    }

    public String newToken(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** The signed-in user of the request's auth_token (token on uploads), else a 401. */
    public ObjectNode user(Request request) {
        String token = request.has("auth_token") ? request.param("auth_token") : request.param("token");
        Long id = token == null ? null : tokens.get(token);
        if (id == null || !table("users").containsKey(id)) {
            throw new Fail(401, "Invalid or missing auth token");
        }
        return table("users").get(id);
    }

    /** Keeps the upload at the path (below the server's root) and answers its absolute URL. */
    public String saveFile(Request request, String path, Request.Upload upload) {
        files.put(path, new Blob(upload.type, upload.data));
        return request.base + path;
    }

    Blob file(String path) {
        return files.get(path);
    }

    /** The reference list in /backend/NAME.json, a bare JSON array. */
    public ArrayNode data(String name) {
        return data.computeIfAbsent(name, k -> {
            try (InputStream in = Store.class.getResourceAsStream("/backend/" + name + ".json")) {
                if (in == null) {
                    throw new IllegalStateException("no /backend/" + name + ".json on the class path");
                }
                return (ArrayNode) JSON.readTree(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static String now() {
        return OffsetDateTime.now().format(WRITTEN);
    }

    /** Reads a timestamp leniently (see LENIENT); a 422 if it is none. */
    public static Instant time(String text) {
        try {
            TemporalAccessor parsed = LENIENT.parse(text.trim());
            if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
                return OffsetDateTime.from(parsed).toInstant();
            }
            return LocalDateTime.from(parsed).atZone(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException e) {
            throw new Fail(422, "Not a date: " + text);
        }
    }
}
