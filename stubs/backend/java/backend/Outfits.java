package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Outfits, the rows of table "outfits" (each row is the outfit object the app reads): a user's
 * outfits as the sync pages through them, making, showing, changing and deleting one (a deleted
 * outfit keeps its row with deleted_at set), its cover photo, wear history, items and likers.
 * The items' outfits_count follows the outfits that hold them.
 */
final class Outfits {

    static final List<String> TAG_KINDS = List.of("weather_tags", "temperature_tags", "occasion_tags", "custom_tags");

    private final Store store;

    Outfits(Router router, Store store) {
        this.store = store;
        router.get("/users/{}/outfits", r -> Items.listing(store, r, "outfits", "deleted_at"));
        router.post("/users/{}/outfits", this::create);
        router.get("/users/{}/outfits/{}", r -> Reply.json(Items.visible(store.user(r), outfit(r.var(0), r.var(1)))));
        router.put("/users/{}/outfits/{}", this::update);
        router.delete("/users/{}/outfits/{}", this::remove);
        router.get("/outfits/{}", r -> Reply.json(Items.visible(store.user(r), outfit(null, r.var(0)))));
        router.post("/outfits/{}/cover_photo", this::cover);
        router.get("/outfits/{}/history", r -> Items.history(store, r, outfit(null, r.var(0)), "outfit_id"));
        router.get("/outfits/{}/items", this::items);
        router.get("/outfits/{}/likers", r -> Items.likers(store, r, outfit(null, r.var(0)), "Outfit"));
    }

    /** The outfit (of the given user, unless null), else a 404; a deleted outfit is missing too. */
    private ObjectNode outfit(String userId, String outfitId) {
        ObjectNode outfit = store.get("outfits", outfitId);
        if (Store.removed(outfit, "deleted_at") || userId != null && !userId.equals(outfit.path("user_id").asText())) {
            throw new Fail(404, "Outfit not found: " + outfitId);
        }
        return outfit;
    }

    private Reply create(Request r) {
        return Reply.json(create(store, Items.owner(store, r), r, "outfit[item_ids][]"));
    }

    /** A new outfit of the user from the request's outfit[...] fields and the items under itemsKey. */
    static ObjectNode create(Store store, ObjectNode user, Request r, String itemsKey) {
        r.params(itemsKey).forEach(Items::parseId);
        r.number("outfit[extra_wearings_count]", 0);
        ObjectNode outfit = Store.JSON.createObjectNode();
        outfit.put("user_id", user.get("id").asLong()).put("name", "").put("description", "");
        outfit.put("public", true).put("favorite", false).put("like_count", 0).put("wearings_count", 0);
        outfit.put("extra_wearings_count", 0).put("shares_count", 0).put("comments_count", 0);
        outfit.put("last_worn_date", "").put("collage_image_url", "").put("cover_image_url", "").put("keywords", "");
        outfit.putArray("item_ids");
        ObjectNode tags = outfit.putObject("tags");
        TAG_KINDS.forEach(tags::putArray);
        outfit.putNull("deleted_at");
        store.insert("outfits", outfit);
        apply(store, outfit, r, itemsKey);
        return outfit;
    }

    private Reply update(Request r) {
        Items.owner(store, r);
        ObjectNode outfit = outfit(r.var(0), r.var(1));
        apply(store, outfit, r, "outfit[item_ids][]");
        if (r.has("cover_image_url")) {
            outfit.put("cover_image_url", r.param("cover_image_url"));
        }
        return Reply.json(outfit);
    }

    private Reply remove(Request r) {
        Items.owner(store, r);
        ObjectNode outfit = outfit(r.var(0), r.var(1));
        outfit.put("deleted_at", Store.now());
        countOutfits(store, outfit.get("item_ids"));
        store.touch(outfit);
        return Reply.json(outfit);
    }

    /**
     * Writes the outfit[...] fields the request has, one left out staying as it was: a tag kind
     * sent as outfit[tags][kind][] is replaced, one sent bare is cleared. Item ids other than the
     * owner's items in the closet are dropped. The collage image is the first item's photo.
     */
    static void apply(Store store, ObjectNode outfit, Request r, String itemsKey) {
        for (String key : List.of("name", "description")) {
            if (r.has("outfit[" + key + "]")) {
                outfit.put(key, r.param("outfit[" + key + "]"));
            }
        }
        for (String key : List.of("public", "favorite")) {
            if (r.has("outfit[" + key + "]")) {
                outfit.put(key, Boolean.parseBoolean(r.param("outfit[" + key + "]")));
            }
        }
        outfit.put("extra_wearings_count", Math.max(0, r.number("outfit[extra_wearings_count]", outfit.get("extra_wearings_count").asInt())));
        ObjectNode tags = (ObjectNode) outfit.get("tags");
        for (String kind : TAG_KINDS) {
            if (r.has("outfit[tags][" + kind + "][]") || r.has("outfit[tags][" + kind + "]")) {
                ArrayNode list = tags.putArray(kind);
                r.params("outfit[tags][" + kind + "][]").stream().filter(t -> !t.isEmpty() && !t.equals("null")).forEach(list::add);
            }
        }
        JsonNode before = outfit.get("item_ids");
        List<ObjectNode> items = new ArrayList<>();
        for (String id : r.params(itemsKey)) {
            ObjectNode item = store.table("items").get(Items.parseId(id));
            if (item != null && item.get("user_id").asLong() == outfit.get("user_id").asLong() && !Store.removed(item, "removed_from_closet")) {
                items.add(item);
            }
        }
        if (!items.isEmpty()) {
            ArrayNode ids = outfit.putArray("item_ids");
            items.forEach(item -> ids.add(item.get("id")));
            outfit.put("collage_image_url", items.get(0).get("image_url").asText());
            countOutfits(store, before);
            countOutfits(store, ids);
        }
        List<String> words = new ArrayList<>(List.of(outfit.get("name").asText(), outfit.get("description").asText()));
        tags.forEach(list -> list.forEach(tag -> words.add(tag.asText())));
        // the lookbook searches by brand, style and colour too: the items' ones are keywords as well
        outfit.get("item_ids").forEach(id -> {
            ObjectNode item = store.table("items").get(id.asLong());
            if (item != null) {
                words.add(item.get("brand_name").asText());
                words.add(item.get("item_style_name").asText());
                item.get("color_ids").forEach(color -> words.add(Items.byId(store, "colors", color.asInt())));
            }
        });
        outfit.put("keywords", words.stream().filter(w -> !w.isEmpty()).collect(Collectors.joining(" ")));
        Checkins.wearings(store, outfit, "outfit_id");
        store.touch(outfit);
    }

    /** Recounts outfits_count, the outfits not deleted that hold it, of each of these items. */
    static void countOutfits(Store store, JsonNode itemIds) {
        Set<Long> ids = new HashSet<>();
        itemIds.forEach(id -> ids.add(id.asLong()));
        for (long id : ids) {
            ObjectNode item = store.table("items").get(id);
            if (item != null) {
                item.put("outfits_count", store.count("outfits", o -> !Store.removed(o, "deleted_at")
                        && Checkins.names(o.get("item_ids"), id)));
                store.touch(item);
            }
        }
    }

    /** The cover photo stays at one URL, the GET of this path; the app drops its cached copy. */
    private Reply cover(Request r) {
        ObjectNode outfit = outfit(null, r.var(0));
        if (store.user(r).get("id").asLong() != outfit.get("user_id").asLong()) {
            throw new Fail(403, "Only the owner can change the cover");
        }
        Request.Upload image = r.file("Filedata");
        if (image == null || image.data.length == 0) {
            throw new Fail(422, "No image in Filedata");
        }
        outfit.put("cover_image_url", store.saveFile(r, r.path, image));
        store.touch(outfit);
        return Reply.json(Map.of("url", outfit.get("cover_image_url").asText()));
    }

    /** The outfit's items in the closet that the viewer may see, as a bare array. */
    private Reply items(Request r) {
        ObjectNode viewer = store.user(r);
        ObjectNode outfit = outfit(null, r.var(0));
        ArrayNode items = Store.JSON.createArrayNode();
        if (Items.visible(viewer, outfit) == outfit) {
            outfit.get("item_ids").forEach(id -> {
                ObjectNode item = store.table("items").get(id.asLong());
                if (item != null && !Store.removed(item, "removed_from_closet") && Items.visible(viewer, item) == item) {
                    items.add(item);
                }
            });
        }
        return Reply.json(items);
    }
}
