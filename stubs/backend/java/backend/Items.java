package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Closet items, the rows of table "items": a user's items as the sync pages through them, and an
 * item's image. Adding, changing and removing items come with the items area.
 */
final class Items {

    Items(Router router, Store store) {
        router.get("/users/{}/items", r -> listing(store, r, "items", "removed_from_closet"));
        router.get("/items/{}/image", r -> image(store, r));
    }

    /**
     * A user's rows of the table (only the public ones for another user). With "since": a bare
     * array of the rows changed since then, removed ones included, marked under removedKey.
     * Without: the page ("page", "page_size", default 1 and 1000) of the rows not removed, as
     * {table: [...], "pagination": {"page", "total_count"}}.
     */
    static Reply listing(Store store, Request r, String table, String removedKey) {
        long viewerId = store.user(r).get("id").asLong();
        long ownerId = store.get("users", r.var(0)).get("id").asLong();
        List<ObjectNode> rows = store.rows(table).filter(row -> row.path("user_id").asLong() == ownerId
                && (ownerId == viewerId || row.path("public").asBoolean())).collect(Collectors.toList());
        String since = r.param("since");
        if (since != null && !since.isEmpty()) {
            Instant from = Store.time(since);
            ArrayNode changed = Store.JSON.createArrayNode();
            rows.stream().filter(row -> !Store.time(row.get("updated_at").asText()).isBefore(from)).forEach(changed::add);
            return Reply.json(changed);
        }
        rows.removeIf(row -> Store.removed(row, removedKey));
        int page = Math.max(1, r.number("page", 1));
        int size = Math.max(1, r.number("page_size", 1000));
        ArrayNode list = Store.JSON.createArrayNode();
        rows.stream().skip((long) (page - 1) * size).limit(size).forEach(list::add);
        ObjectNode reply = Store.JSON.createObjectNode();
        reply.set(table, list);
        reply.putObject("pagination").put("page", page).put("total_count", rows.size());
        return Reply.json(reply);
    }

    /** The image stored at the path of the item's image_url. */
    private static Reply image(Store store, Request r) {
        store.user(r);
        ObjectNode item = store.get("items", r.var(0));
        Store.Blob image = store.file(URI.create(item.path("image_url").asText()).getPath());
        if (image == null) {
            throw new Fail(404, "Item " + r.var(0) + " has no image");
        }
        return Reply.bytes(image.type, image.data);
    }
}
