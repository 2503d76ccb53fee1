package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Closet items, the rows of table "items" (each row is the item object the app reads): a user's
 * items as the sync pages through them, adding one from its uploaded photo (table "item_images"),
 * showing, changing and removing it, its wear history and likers, the item's image, shares of
 * items and outfits (table "shares"), and the product catalog of stubs/backend/data/catalog.json.
 */
final class Items {

    private static final List<String> TEXTS = List.of("name", "brand_name", "retailer_name", "size", "archived",
            "bought_on");
    private static final List<String> FLAGS = List.of("favorite", "public", "sale");

    private final Store store;

    Items(Router router, Store store) {
        this.store = store;
        router.get("/users/{}/items", r -> listing(store, r, "items", "removed_from_closet"));
        router.get("/items/{}/image", r -> image(store, r));
        router.post("/item_images", this::upload);
        router.post("/users/{}/items", this::create);
        router.get("/users/{}/items/{}", r -> Reply.json(visible(store.user(r), item(r.var(0), r.var(1)))));
        router.put("/users/{}/items/{}", this::update);
        router.delete("/users/{}/items/{}", this::remove);
        router.get("/items/{}", r -> Reply.json(visible(store.user(r), item(null, r.var(0)))));
        router.get("/items/{}/history", r -> history(store, r, item(null, r.var(0)), "item_ids"));
        router.get("/items/{}/likers", r -> likers(store, r, item(null, r.var(0)), "Item"));
        router.post("/shares", this::share);
        router.get("/catalog/search", this::searchCatalog);
        router.get("/catalog/{}/image", this::catalogImage);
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

    /** The signed-in user, who must be the user of the path's first {}. */
    static ObjectNode owner(Store store, Request r) {
        ObjectNode user = store.user(r);
        if (!user.get("id").asText().equals(r.var(0))) {
            throw new Fail(403, "Only the owner can change these");
        }
        return user;
    }

    /** A row whole for its owner or when public; else only its id, owner and that it is private. */
    static ObjectNode visible(ObjectNode viewer, ObjectNode row) {
        if (row.path("public").asBoolean() || row.path("user_id").asLong() == viewer.get("id").asLong()) {
            return row;
        }
        ObjectNode hidden = Store.JSON.createObjectNode();
        hidden.set("id", row.get("id"));
        hidden.set("user_id", row.get("user_id"));
        return hidden.put("public", false);
    }

    /** The item (of the given user, unless null), else a 404; a removed item is missing too. */
    private ObjectNode item(String userId, String itemId) {
        ObjectNode item = store.get("items", itemId);
        if (Store.removed(item, "removed_from_closet") || userId != null && !userId.equals(item.path("user_id").asText())) {
            throw new Fail(404, "Item not found: " + itemId);
        }
        return item;
    }

    /** Keeps an uploaded photo; its id is then given as item[item_image_ids][]. */
    private Reply upload(Request r) {
        ObjectNode user = store.user(r);
        Request.Upload file = r.file("Filedata");
        if (file == null || file.data.length == 0) {
            throw new Fail(422, "No image in Filedata");
        }
        ObjectNode image = store.insert("item_images", Store.JSON.createObjectNode().put("user_id", user.get("id").asLong()));
        image.put("url", store.saveFile(r, r.path + "/" + image.get("id").asText(), file));
        return Reply.json(Map.of("id", image.get("id").asLong(), "url", image.get("url").asText()));
    }

    private Reply create(Request r) {
        ObjectNode user = owner(store, r);
        ObjectNode item = Store.JSON.createObjectNode();
        item.put("user_id", user.get("id").asLong());
        for (String key : List.of("name", "brand_name", "retailer_name", "item_style_name", "placement", "base_color_name",
                "pattern_name", "size", "archived", "bought_on", "last_worn_date", "image_url", "large_image_url",
                "affiliate_link", "keywords")) {
            item.put(key, "");
        }
        item.put("brand_id", 0).put("item_style_id", 0).putNull("price").put("fit", 0);
        item.put("favorite", false).put("public", true).put("sale", false).put("removed_from_closet", false);
        for (String key : List.of("extra_wearings_count", "wearings_count", "like_count", "shares_count",
                "comments_count", "outfits_count")) {
            item.put(key, 0);
        }
        for (String key : List.of("color_ids", "fabric_ids", "pattern_ids", "tag_list")) {
            item.putArray(key);
        }
        apply(item, r);
        for (String id : r.params("item[item_image_ids][]")) {
            ObjectNode image = store.table("item_images").get(parseId(id));
            if (image != null && image.get("user_id").asLong() == user.get("id").asLong()) {
                item.put("image_url", image.get("url").asText()).put("large_image_url", image.get("url").asText());
                break;
            }
        }
        return Reply.json(store.insert("items", item));
    }

    private Reply update(Request r) {
        owner(store, r);
        ObjectNode item = item(r.var(0), r.var(1));
        apply(item, r);
        Request.Upload photo = r.file("image");
        if (photo != null && photo.data.length > 0) {
            ObjectNode image = store.insert("item_images", Store.JSON.createObjectNode().put("user_id", item.get("user_id").asLong()));
            image.put("url", store.saveFile(r, Backend.ROOT + "/item_images/" + image.get("id").asText(), photo));
            item.put("image_url", image.get("url").asText()).put("large_image_url", image.get("url").asText());
        }
        Checkins.wearings(store, item, "item_ids");
        store.touch(item);
        return Reply.json(item);
    }

    /** The item stays as a row marked removed_from_closet, for the sync; the app waits for OK. */
    private Reply remove(Request r) {
        owner(store, r);
        ObjectNode item = item(r.var(0), r.var(1));
        item.put("removed_from_closet", true);
        store.touch(item);
        return Reply.ok();
    }

    /**
     * Writes the item[...] fields the request has; one it leaves out stays as it was. Names of the
     * brand, style, colours, fabrics and patterns are looked up in the reference data, and the
     * keywords the closet search reads are made from all of them.
     */
    private void apply(ObjectNode item, Request r) {
        for (String key : TEXTS) {
            if (r.has("item[" + key + "]")) {
                item.put(key, r.param("item[" + key + "]"));
            }
        }
        for (String key : FLAGS) {
            if (r.has("item[" + key + "]")) {
                item.put(key, Boolean.parseBoolean(r.param("item[" + key + "]")));
            }
        }
        item.put("fit", r.number("item[fit]", item.get("fit").asInt()));
        item.put("extra_wearings_count", Math.max(0, r.number("item[extra_wearings_count]", item.get("extra_wearings_count").asInt())));
        String price = r.param("item[price]");
        if (price != null && price.isEmpty()) {
            item.putNull("price");
        } else if (price != null) {
            try {
                item.put("price", Double.parseDouble(price));
            } catch (NumberFormatException e) {
                throw new Fail(422, "item[price] is not a number");
            }
        }
        if (r.has("item[tag_list][]")) {
            ArrayNode tags = item.putArray("tag_list");
            r.params("item[tag_list][]").stream().map(String::trim).filter(t -> !t.isEmpty()).forEach(tags::add);
        }
        if (r.has("item[brand_name]")) {
            JsonNode brand = named("brands", item.get("brand_name").asText());
            item.put("brand_id", brand == null ? 0 : brand.get("id").asInt());
        }
        if (r.has("item[item_style]")) {
            JsonNode style = named("styles", r.param("item[item_style]"));
            item.put("item_style_id", style == null ? 0 : style.get("id").asInt());
            item.put("item_style_name", style == null ? r.param("item[item_style]") : style.get("name").asText());
            item.put("placement", style == null ? "" : style.get("style_type_name").asText());
        }
        if (r.has("item[color_id]")) {
            ArrayNode colors = item.putArray("color_ids");
            for (int i = 1; r.has("item[color" + (i > 1 ? i : "") + "_id]"); i++) {
                addId(colors, r.param("item[color" + (i > 1 ? i : "") + "_id]"));
            }
            item.put("base_color_name", colors.isEmpty() ? "" : byId(store, "colors", colors.get(0).asInt()));
        }
        for (String kind : List.of("fabric", "pattern")) {
            if (r.has("item[" + kind + "_id]")) {
                ArrayNode ids = item.putArray(kind + "_ids");
                addId(ids, r.param("item[" + kind + "_id]"));
                addId(ids, r.param("item[" + kind + "2_id]"));
            }
        }
        item.put("pattern_name", item.get("pattern_ids").isEmpty() ? "" : byId(store, "patterns", item.get("pattern_ids").get(0).asInt()));
        List<String> words = new ArrayList<>();
        for (String key : List.of("name", "brand_name", "retailer_name", "item_style_name", "placement", "size")) {
            words.add(item.get(key).asText());
        }
        item.get("color_ids").forEach(id -> words.add(byId(store, "colors", id.asInt())));
        item.get("fabric_ids").forEach(id -> words.add(byId(store, "fabrics", id.asInt())));
        item.get("pattern_ids").forEach(id -> words.add(byId(store, "patterns", id.asInt())));
        item.get("tag_list").forEach(tag -> words.add(tag.asText()));
        item.put("keywords", words.stream().filter(w -> !w.isEmpty()).collect(Collectors.joining(" ")));
    }

    static long parseId(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new Fail(422, "Not an id: " + text);
        }
    }

    private static void addId(ArrayNode ids, String text) {
        if (text != null && !text.isEmpty()) {
            ids.add(parseId(text));
        }
    }

    /** The reference entry of that name, any case, or null. */
    private JsonNode named(String list, String name) {
        for (JsonNode entry : store.data(list)) {
            if (entry.get("name").asText().equalsIgnoreCase(name.trim())) {
                return entry;
            }
        }
        return null;
    }

    /** The name of the reference entry with that id, or "". */
    static String byId(Store store, String list, int id) {
        for (JsonNode entry : store.data(list)) {
            if (entry.get("id").asInt() == id) {
                return entry.get("name").asText();
            }
        }
        return "";
    }

    /** The page ("page", "page_size", default 1 and 200) of the rows, as a bare array. */
    static Reply page(Request r, Stream<? extends JsonNode> rows) {
        int page = Math.max(1, r.number("page", 1));
        int size = Math.max(1, r.number("page_size", 200));
        ArrayNode list = Store.JSON.createArrayNode();
        rows.skip((long) (page - 1) * size).limit(size).forEach(list::add);
        return Reply.json(list);
    }

    /** The events of an item or outfit (the owner's check-ins naming it under key), newest first. */
    static Reply history(Store store, Request r, ObjectNode row, String key) {
        if (visible(store.user(r), row) != row) {
            return Reply.json(List.of());
        }
        return page(r, Checkins.of(store, row, key).sorted((a, b) -> b.get("date").asText().compareTo(a.get("date").asText()))
                .map(checkin -> Checkins.event(store, checkin)));
    }

    /** The users who like the row, as user objects, from table "likes" {user_id, likable_type, likable_id}. */
    static Reply likers(Store store, Request r, ObjectNode row, String type) {
        ObjectNode viewer = store.user(r);
        return page(r, store.rows("likes").filter(like -> like.path("likable_type").asText().equals(type)
                && like.path("likable_id").asLong() == row.get("id").asLong())
                .map(like -> store.table("users").get(like.path("user_id").asLong())).filter(user -> user != null)
                .map(user -> Accounts.userJson(store, user, viewer)));
    }

    /** Records a share of an item or an outfit and counts it on the row. */
    private Reply share(Request r) {
        ObjectNode user = store.user(r);
        String type = String.valueOf(r.param("type"));
        String table = type.equals("Item") ? "items" : type.equals("Outfit") ? "outfits" : null;
        if (table == null) {
            throw new Fail(422, "response", "Unknown type: " + type);
        }
        ObjectNode row = store.get(table, String.valueOf(r.param("sharable_id")));
        ObjectNode share = Store.JSON.createObjectNode().put("user_id", user.get("id").asLong()).put("type", type);
        share.set("sharable_id", row.get("id"));
        store.insert("shares", share.put("sharing_medium", r.param("sharing_medium")));
        row.put("shares_count", row.path("shares_count").asInt() + 1);
        store.touch(row);
        return Reply.json(Map.of("response", "success"));
    }

    /**
     * The catalog products of the given gender (any case; products without one are for both)
     * whose name, brand, colour, style or retailer hold every word of q, with the URL of their
     * picture.
     */
    private Reply searchCatalog(Request r) {
        String gender = String.valueOf(r.param("gender")).toLowerCase(Locale.ROOT);
        String[] words = String.valueOf(r.param("q")).toLowerCase(Locale.ROOT).trim().split("\\s+");
        ArrayNode found = Store.JSON.createArrayNode();
        for (JsonNode entry : store.data("catalog")) {
            String text = Stream.of("name", "brand", "color", "item_style", "retailer")
                    .map(key -> entry.path(key).asText()).collect(Collectors.joining(" ")).toLowerCase(Locale.ROOT);
            if ((!entry.has("gender") || entry.get("gender").asText().equals(gender))
                    && Stream.of(words).allMatch(text::contains)) {
                ObjectNode product = entry.deepCopy();
                product.remove(List.of("id", "gender"));
                product.put("thumbnail_image", r.base + Backend.ROOT + "/catalog/" + entry.get("id").asText() + "/image");
                found.add(product);
            }
        }
        return Reply.json(found);
    }

    /** A product's picture: a plain PNG in the hex of its colour in the reference colours. */
    private Reply catalogImage(Request r) throws IOException {
        JsonNode product = null;
        for (JsonNode entry : store.data("catalog")) {
            if (entry.get("id").asText().equals(r.var(0))) {
                product = entry;
            }
        }
        if (product == null) {
            throw new Fail(404, "No product " + r.var(0));
        }
        JsonNode color = named("colors", product.path("color").asText());
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(color == null ? "8C8C8C" : color.get("hex").asText(), 16)));
        g.fillRect(0, 0, 120, 160);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.bytes("image/png", png.toByteArray());
    }
}
