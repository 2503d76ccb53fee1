package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

/**
 * Lists and packing lists of a user's items and outfits, sharing a list or the wishlist (list 0)
 * by email, and the closet's counts. Tables: lists {user_id, name, item_ids [], outfit_ids []},
 * shares {user_id, list_id, wishlist, emails [], text}: a share is recorded, no mail is sent.
 */
final class Lists {

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final Store store;

    Lists(Router router, Store store) {
        this.store = store;
        router.get("/lists", this::lists);
        router.post("/lists", this::create);
        router.get("/lists/{}", r -> Reply.json(listJson(list(r))));
        router.put("/lists/{}", this::change);
        router.delete("/lists/{}", r -> {
            store.table("lists").remove(Social.id(list(r)));
            return Reply.json(Map.of("destroyed", true));
        });
        // the app names the id by its list's outfits: item_id for an outfit that had no items,
        // outfit_id for an item whose id an outfit of the list also has
        router.post("/lists/{}/items", r -> add(r, "item_ids", r.has("item_id") ? r.param("item_id") : r.param("outfit_id")));
        router.post("/lists/{}/outfits", r -> add(r, "outfit_ids", r.has("outfit_id") ? r.param("outfit_id") : r.param("item_id")));
        router.delete("/lists/{}/items/{}", r -> remove(r, "item_ids"));
        router.delete("/lists/{}/outfits/{}", r -> remove(r, "outfit_ids"));
        router.post("/lists/{}/share", this::share);
        router.get("/closet_stats", this::closetStats);
    }

    /** The signed-in user's list of the path, else a 404. */
    private ObjectNode list(Request r) {
        ObjectNode user = store.user(r);
        ObjectNode list = store.get("lists", r.var(0));
        if (list.path("user_id").asLong() != Social.id(user)) {
            throw new Fail(404, "Not found: lists " + r.var(0));
        }
        return list;
    }

    /** An item or outfit the user may put on a list: their own, or another's public one. */
    private ObjectNode member(ObjectNode user, String key, String id) {
        ObjectNode row = key.equals("item_ids") ? Looks.item(store, id) : Looks.outfit(store, id);
        if (row.path("user_id").asLong() != Social.id(user) && !row.path("public").asBoolean()) {
            throw new Fail(404, "Not found: " + key + " " + id);
        }
        return row;
    }

    /** Replaces the list's members under key with the ids sent as key[] (empty values skipped). */
    private void members(ObjectNode user, ObjectNode list, Request r, String key) {
        ArrayNode ids = list.putArray(key);
        for (String id : r.params(key + "[]")) {
            if (!id.isEmpty() && !contains(ids, Social.id(member(user, key, id)))) {
                ids.add(Long.parseLong(id));
            }
        }
    }

    static boolean contains(JsonNode ids, long id) {
        for (JsonNode each : ids) {
            if (each.asLong() == id) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the ids that are still there: items in their closet, outfits not deleted. */
    private ArrayNode rows(JsonNode ids, String table, String removedKey) {
        ArrayNode rows = Store.JSON.createArrayNode();
        for (JsonNode id : ids) {
            ObjectNode row = store.table(table).get(id.asLong());
            if (row != null && !Store.removed(row, removedKey)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static ObjectNode entry(JsonNode row, String imageKey) {
        return Store.JSON.createObjectNode().put("id", row.get("id").asLong())
                .put("image_url", row.path(imageKey).asText()).put("name", row.path("name").asText());
    }

    /** A row of LISTS: id, name, the first member's image and the member count. */
    private ObjectNode summary(ObjectNode list) {
        ArrayNode items = rows(list.path("item_ids"), "items", "removed_from_closet");
        ArrayNode outfits = rows(list.path("outfit_ids"), "outfits", "deleted_at");
        String image = items.size() > 0 ? items.get(0).path("image_url").asText()
                : outfits.size() > 0 ? outfits.get(0).path("collage_image_url").asText() : "";
        return Store.JSON.createObjectNode().put("id", Social.id(list)).put("name", list.path("name").asText())
                .put("image_url", image).put("member_count", items.size() + outfits.size());
    }

    /** A list as ListPackingActivity reads it: its items, and its outfits each with their items. */
    private ObjectNode listJson(ObjectNode list) {
        ObjectNode json = Store.JSON.createObjectNode().put("id", Social.id(list)).put("name", list.path("name").asText());
        ArrayNode items = json.putArray("items");
        rows(list.path("item_ids"), "items", "removed_from_closet").forEach(item -> items.add(entry(item, "image_url")));
        ArrayNode outfits = json.putArray("outfits");
        for (JsonNode outfit : rows(list.path("outfit_ids"), "outfits", "deleted_at")) {
            ObjectNode entry = entry(outfit, "collage_image_url");
            ArrayNode children = entry.putArray("items");
            rows(outfit.path("item_ids"), "items", "removed_from_closet").forEach(item -> children.add(entry(item, "image_url")));
            outfits.add(entry);
        }
        return json;
    }

    private Reply lists(Request r) {
        ArrayNode lists = Store.JSON.createArrayNode();
        store.rows("lists").filter(Looks.of(Social.id(store.user(r)))).forEach(list -> lists.add(summary(list)));
        return Reply.json(lists);
    }

    private Reply create(Request r) {
        ObjectNode user = store.user(r);
        ObjectNode list = Store.JSON.createObjectNode().put("user_id", Social.id(user))
                .put("name", r.param("name") == null ? "" : r.param("name"));
        members(user, list, r, "item_ids");
        members(user, list, r, "outfit_ids");
        return Reply.json(summary(store.insert("lists", list)));
    }

    /** A rename (list[name]), or new members when item_ids[] or outfit_ids[] are sent. */
    private Reply change(Request r) {
        ObjectNode user = store.user(r);
        ObjectNode list = list(r);
        if (r.has("list[name]")) {
            list.put("name", r.param("list[name]"));
        }
        for (String key : List.of("item_ids", "outfit_ids")) {
            if (r.has(key + "[]")) {
                members(user, list, r, key);
            }
        }
        store.touch(list);
        return Reply.json(summary(list));
    }

    private Reply add(Request r, String key, String id) {
        ObjectNode user = store.user(r);
        ObjectNode list = list(r);
        long memberId = Social.id(member(user, key, String.valueOf(Social.number(id, key.replace("_ids", "_id")))));
        if (!contains(list.path(key), memberId)) {
            list.withArray(key).add(memberId);
            store.touch(list);
        }
        return Reply.json(summary(list));
    }

    /** Answers removed: false when the id was not on the list, and the app puts its row back. */
    private Reply remove(Request r, String key) {
        ObjectNode list = list(r);
        long memberId = Social.number(r.var(1), key);
        ArrayNode ids = list.withArray(key);
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).asLong() == memberId) {
                ids.remove(i);
                store.touch(list);
                return Reply.json(Map.of("removed", true));
            }
        }
        return Reply.json(Map.of("removed", false));
    }

    /** Records the share of a list, or of the wishlist for id 0 with wishlist=true; answers Shared. */
    private Reply share(Request r) {
        ObjectNode user = store.user(r);
        boolean wishlist = Social.flag(r.param("wishlist"));
        if (!(wishlist && r.var(0).equals("0"))) {
            list(r);
        }
        List<String> emails = r.params("emails[]");
        String text = r.param("text");
        if (emails.isEmpty() || text == null || text.trim().isEmpty()) {
            throw new Fail(422, "Emails and a message are required");
        }
        ArrayNode to = Store.JSON.createArrayNode();
        for (String email : emails) {
            if (!email.matches(EMAIL)) {
                throw new Fail(422, "Invalid email: " + email);
            }
            to.add(email);
        }
        ObjectNode share = Store.JSON.createObjectNode().put("user_id", Social.id(user))
                .put("list_id", Long.parseLong(r.var(0))).put("wishlist", wishlist).put("text", text);
        share.set("emails", to);
        store.insert("shares", share);
        return Reply.json(Map.of("Shared", true));
    }

    /**
     * The closet's counts: the wishlist's size, and the likes other users gave the user's items
     * and outfits. Views and comments are not kept by this backend, so they stay 0.
     */
    private Reply closetStats(Request r) {
        long userId = Social.id(store.user(r));
        long likes = store.count("likes", like -> {
            String table = like.path("likable_type").asText().equals(Looks.ITEM) ? "items"
                    : like.path("likable_type").asText().equals(Looks.OUTFIT) ? "outfits" : null;
            ObjectNode liked = table == null ? null : store.table(table).get(like.path("likable_id").asLong());
            return liked != null && liked.path("user_id").asLong() == userId;
        });
        return Reply.json(Map.of("wish_list_items", Looks.wishCount(store, userId), "views", 0, "likes", likes, "comments", 0));
    }
}
