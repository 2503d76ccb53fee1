package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Looks: the editorial street styles of data file streetstyles.json (each user gets those of their
 * gender; the app searches and filters them itself by keywords and tags), other users' public
 * outfits as community looks, saved looks of both kinds, likes of street styles, items and
 * outfits with the ids each user liked, and each user's wishlist of items. Tables: likes
 * {user_id, likable_type "Streetstyle"|"Item"|"Outfit", likable_id}, saved_looks {user_id,
 * savable_type, savable_id}, wishes {user_id, item_id}. A like of another user's item or outfit
 * becomes a notification for its owner.
 */
final class Looks {

    static final String STREETSTYLE = "Streetstyle";
    static final String ITEM = "Item";
    static final String OUTFIT = "Outfit";
    /** The most community looks one request answers, newest first. */
    private static final int COMMUNITY_LOOKS = 100;

    private final Store store;

    Looks(Router router, Store store) {
        this.store = store;
        router.get("/streetstyles", this::streetStyles);
        router.get("/streetstyles/{}", r -> {
            store.user(r);
            return Reply.json(streetStyle(r, r.var(0)));
        });
        router.post("/streetstyles/{}/like", r -> like(r, STREETSTYLE, r.var(0)));
        router.delete("/streetstyles/{}/like", r -> unlike(r, STREETSTYLE, r.var(0)));
        router.get("/liked_streetstyles", r -> liked(r, STREETSTYLE));
        router.post("/item_likes", r -> like(r, ITEM, r.param("item_id")));
        router.delete("/item_likes/{}", r -> unlike(r, ITEM, r.var(0)));
        router.get("/liked_items", r -> liked(r, ITEM));
        router.post("/outfit_likes", r -> like(r, OUTFIT, r.param("outfit_id")));
        router.delete("/outfit_likes/{}", r -> unlike(r, OUTFIT, r.var(0)));
        router.get("/liked_outfits", r -> liked(r, OUTFIT));
        router.get("/community_outfits", this::communityOutfits);
        router.get("/community_outfits/{}", r -> Reply.json(communityOutfit(store.user(r), r.var(0))));
        router.get("/saved_looks", this::savedLooks);
        router.post("/saved_looks", this::save);
        router.delete("/saved_looks", this::unsave);
        router.get("/wishlist", this::wishlist);
        router.post("/wishlist", this::wish);
        router.delete("/wishlist/{}", this::unwish);
    }

    static long likeCount(Store store, String type, long id) {
        return store.count("likes", l -> l.path("likable_type").asText().equals(type) && l.path("likable_id").asLong() == id);
    }

    static Predicate<ObjectNode> of(long userId) {
        return row -> row.path("user_id").asLong() == userId;
    }

    /** An item that is still in its owner's closet, else a 404. */
    static ObjectNode item(Store store, String id) {
        ObjectNode item = store.get("items", id);
        if (Store.removed(item, "removed_from_closet")) {
            throw new Fail(404, "Item " + id + " is no longer in its closet");
        }
        return item;
    }

    /** An outfit that is not deleted, else a 404. */
    static ObjectNode outfit(Store store, String id) {
        ObjectNode outfit = store.get("outfits", id);
        if (Store.removed(outfit, "deleted_at")) {
            throw new Fail(404, "Outfit " + id + " is deleted");
        }
        return outfit;
    }

    /** A public outfit, not deleted, of a user whose closet is public: what others may see. */
    static boolean shown(Store store, ObjectNode outfit) {
        return outfit.path("public").asBoolean() && !Store.removed(outfit, "deleted_at")
                && store.get("users", outfit.path("user_id").asText()).path("public_closet").asBoolean();
    }

    /**
     * The words the app's search looks in: the outfit's own keywords, else its name, description,
     * tags and its items' names, brands and styles.
     */
    static String keywords(Store store, ObjectNode outfit) {
        if (!outfit.path("keywords").asText().isEmpty()) {
            return outfit.get("keywords").asText();
        }
        List<String> words = new ArrayList<>(List.of(outfit.path("name").asText(), outfit.path("description").asText()));
        outfit.path("tags").forEach(tags -> tags.forEach(tag -> words.add(tag.asText())));
        outfit.path("item_ids").forEach(id -> {
            ObjectNode item = store.table("items").get(id.asLong());
            if (item != null) {
                List.of("name", "brand_name", "item_style_name").forEach(key -> words.add(item.path(key).asText()));
            }
        });
        return words.stream().filter(w -> !w.isEmpty()).collect(Collectors.joining(", "));
    }

    /** An outfit as the community and recommendations show it: with its like count and owner. */
    static ObjectNode outfitJson(Store store, ObjectNode outfit, ObjectNode viewer) {
        ObjectNode json = outfit.deepCopy();
        json.put("keywords", keywords(store, outfit));
        json.put("like_count", likeCount(store, OUTFIT, Social.id(outfit)));
        json.set("user", Social.shortUser(store, store.get("users", outfit.path("user_id").asText()), viewer));
        return json;
    }

    private JsonNode streetStyleEntry(String id) {
        for (JsonNode entry : store.data("streetstyles")) {
            if (entry.get("id").asText().equals(id)) {
                return entry;
            }
        }
        throw new Fail(404, "Not found: streetstyles " + id);
    }

    private ObjectNode streetStyle(Request r, String id) {
        ObjectNode look = streetStyleEntry(id).deepCopy();
        look.remove("gender");
        look.put("like_count", likeCount(store, STREETSTYLE, look.get("id").asLong()));
        for (String key : List.of("large_image_url", "small_image_url")) {
            look.put(key, Home.served(r, look.path(key).asText()));
        }
        return look;
    }

    private Reply streetStyles(Request r) {
        ObjectNode user = store.user(r);
        ArrayNode list = Store.JSON.createArrayNode();
        for (JsonNode entry : store.data("streetstyles")) {
            if (!entry.has("gender") || entry.get("gender").asText().equals(user.path("gender").asText())) {
                list.add(streetStyle(r, entry.get("id").asText()));
            }
        }
        return Reply.json(list);
    }

    private ObjectNode communityOutfit(ObjectNode viewer, String id) {
        ObjectNode outfit = outfit(store, id);
        if (outfit.path("user_id").asLong() != Social.id(viewer) && !shown(store, outfit)) {
            throw new Fail(404, "Outfit " + id + " is private");
        }
        return outfitJson(store, outfit, viewer);
    }

    /** Other users' outfits that others may see, of owners of the viewer's gender, newest first. */
    private Reply communityOutfits(Request r) {
        ObjectNode user = store.user(r);
        String gender = user.path("gender").asText();
        ArrayNode list = Store.JSON.createArrayNode();
        store.rows("outfits").filter(o -> o.path("user_id").asLong() != Social.id(user) && shown(store, o)
                        && store.get("users", o.path("user_id").asText()).path("gender").asText().equals(gender))
                .sorted(Comparator.comparingLong(Social::id).reversed()).limit(COMMUNITY_LOOKS)
                .forEach(o -> list.add(outfitJson(store, o, user)));
        return Reply.json(list);
    }

    /** The item or outfit a like is for, checked to exist; null for a street style, which has no owner. */
    private ObjectNode likable(String type, String id) {
        if (type.equals(STREETSTYLE)) {
            streetStyleEntry(id);
            return null;
        }
        return type.equals(ITEM) ? item(store, id) : outfit(store, id);
    }

    private List<ObjectNode> likes(long userId, String type, long id) {
        return store.rows("likes").filter(of(userId).and(l -> l.path("likable_type").asText().equals(type)
                && l.path("likable_id").asLong() == id)).collect(Collectors.toList());
    }

    private Reply like(Request r, String type, String id) {
        ObjectNode user = store.user(r);
        long likedId = Social.number(id, type.toLowerCase(Locale.ROOT) + "_id");
        ObjectNode liked = likable(type, String.valueOf(likedId));
        if (likes(Social.id(user), type, likedId).isEmpty()) {
            ObjectNode like = store.insert("likes", Store.JSON.createObjectNode().put("user_id", Social.id(user))
                    .put("likable_type", type).put("likable_id", likedId));
            if (liked != null) {
                counted(liked, type);
                String what = type.toLowerCase(Locale.ROOT);
                String name = liked.path("name").asText();
                Social.notify(store, store.get("users", liked.path("user_id").asText()), user, what, likedId,
                        "likes:" + Social.id(like), "likes_on_closet", " liked your " + what + (name.isEmpty() ? "" : " " + name));
            }
        }
        return Reply.json(Map.of("liked", true, "like_count", likeCount(store, type, likedId)));
    }

    private Reply unlike(Request r, String type, String id) {
        ObjectNode user = store.user(r);
        long likedId = Social.number(id, type.toLowerCase(Locale.ROOT) + "_id");
        for (ObjectNode like : likes(Social.id(user), type, likedId)) {
            store.table("likes").remove(Social.id(like));
            Social.forget(store, "likes:" + Social.id(like));
        }
        ObjectNode unliked = type.equals(STREETSTYLE) ? null : store.table(type.equals(ITEM) ? "items" : "outfits").get(likedId);
        if (unliked != null) {
            counted(unliked, type);
        }
        return Reply.json(Map.of("liked", false, "like_count", likeCount(store, type, likedId)));
    }

    /** An item's or outfit's own like_count, which its owner's closet and others' views read, follows its likes. */
    private void counted(ObjectNode likable, String type) {
        likable.put("like_count", likeCount(store, type, Social.id(likable)));
        store.touch(likable);
    }

    /** The ids of the things of one kind that the signed-in user liked. */
    private Reply liked(Request r, String type) {
        ArrayNode ids = Store.JSON.createArrayNode();
        store.rows("likes").filter(of(Social.id(store.user(r))).and(l -> l.path("likable_type").asText().equals(type)))
                .forEach(l -> ids.add(l.get("likable_id").asLong()));
        return Reply.json(ids);
    }

    /** "Streetstyle" or "Outfit" in any case, as the app names the two kinds of looks. */
    private static String kind(String type) {
        if (STREETSTYLE.equalsIgnoreCase(type)) {
            return STREETSTYLE;
        }
        if (OUTFIT.equalsIgnoreCase(type)) {
            return OUTFIT;
        }
        throw new Fail(422, "savable_type must be Streetstyle or Outfit");
    }

    private ObjectNode savedJson(Request r, ObjectNode viewer, String type, String id) {
        ObjectNode json = Store.JSON.createObjectNode().put("savable_type", type);
        json.set("savable", type.equals(STREETSTYLE) ? streetStyle(r, id) : communityOutfit(viewer, id));
        return json;
    }

    /** The saved looks of both kinds, leaving out outfits their owners since hid or deleted. */
    private Reply savedLooks(Request r) {
        ObjectNode user = store.user(r);
        ArrayNode list = Store.JSON.createArrayNode();
        for (ObjectNode saved : store.rows("saved_looks").filter(of(Social.id(user))).collect(Collectors.toList())) {
            try {
                list.add(savedJson(r, user, saved.get("savable_type").asText(), saved.get("savable_id").asText()));
            } catch (Fail gone) {
                // no longer to be seen
            }
        }
        return Reply.json(list);
    }

    private List<ObjectNode> saved(long userId, String type, long id) {
        return store.rows("saved_looks").filter(of(userId).and(s -> s.path("savable_type").asText().equals(type)
                && s.path("savable_id").asLong() == id)).collect(Collectors.toList());
    }

    private Reply save(Request r) {
        ObjectNode user = store.user(r);
        String type = kind(r.param("savable_type"));
        long id = Social.number(r.param("savable_id"), "savable_id");
        ObjectNode reply = savedJson(r, user, type, String.valueOf(id));
        if (saved(Social.id(user), type, id).isEmpty()) {
            store.insert("saved_looks", Store.JSON.createObjectNode().put("user_id", Social.id(user))
                    .put("savable_type", type).put("savable_id", id));
        }
        return Reply.json(reply);
    }

    private Reply unsave(Request r) {
        ObjectNode user = store.user(r);
        String type = kind(r.param("savable_type"));
        long id = Social.number(r.param("savable_id"), "savable_id");
        saved(Social.id(user), type, id).forEach(s -> store.table("saved_looks").remove(Social.id(s)));
        return Reply.json(Map.of("deleted", true));
    }

    /** A wished item as WishlistItemModel reads it; user_id is the item's owner. */
    private ObjectNode wishJson(ObjectNode wish, ObjectNode item) {
        return Store.JSON.createObjectNode().put("id", Social.id(wish)).put("item_id", Social.id(item))
                .put("user_id", item.path("user_id").asLong()).put("name", item.path("name").asText())
                .put("image_url", item.path("image_url").asText()).put("url", item.path("affiliate_link").asText())
                .put("brand", item.path("brand_name").asText());
    }

    static long wishCount(Store store, long userId) {
        return store.count("wishes", of(userId).and(w -> !Store.removed(store.get("items", w.path("item_id").asText()),
                "removed_from_closet")));
    }

    private Reply wishlist(Request r) {
        ObjectNode user = store.user(r);
        ArrayNode list = Store.JSON.createArrayNode();
        store.rows("wishes").filter(of(Social.id(user))).forEach(w -> {
            ObjectNode item = store.get("items", w.path("item_id").asText());
            if (!Store.removed(item, "removed_from_closet")) {
                list.add(wishJson(w, item));
            }
        });
        return Reply.json(list);
    }

    private Reply wish(Request r) {
        ObjectNode user = store.user(r);
        ObjectNode item = item(store, String.valueOf(Social.number(r.param("item_id"), "item_id")));
        ObjectNode wish = store.rows("wishes").filter(of(Social.id(user)).and(w -> w.path("item_id").asLong() == Social.id(item)))
                .findFirst().orElseGet(() -> store.insert("wishes",
                        Store.JSON.createObjectNode().put("user_id", Social.id(user)).put("item_id", Social.id(item))));
        return Reply.json(wishJson(wish, item));
    }

    private Reply unwish(Request r) {
        long userId = Social.id(store.user(r));
        long itemId = Social.number(r.var(0), "item id");
        store.table("wishes").values().removeIf(w -> w.path("user_id").asLong() == userId && w.path("item_id").asLong() == itemId);
        return Reply.json(Map.of("deleted", true));
    }
}
