package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Style stats computed from the user's items (colours, styles, prices), check-ins and the
 * community's items and likes; and the bulk price updates of the pricing screen. The app shows a
 * section only above its own thresholds (10 items, 5 check-ins, 20 priced items) and a lock
 * otherwise, so every section is answered as computed. Check-ins are the rows of table checkins
 * {user_id, date "yyyy-MM-dd", item_ids [] or outfit_id}.
 */
final class Stats {

    static final String CHECKINS = "checkins";
    private static final int TOP = 5;
    private static final int WORN = 3;
    private static final int LIKED = 4;

    private final Store store;

    Stats(Router router, Store store) {
        this.store = store;
        router.get("/users/{}/style_stats", this::styleStats);
        router.post("/bulk_item_updates", this::bulkUpdates);
    }

    private static double price(ObjectNode item) {
        JsonNode price = item.path("price");
        try {
            return price.isNumber() ? price.asDouble() : price.asText().isEmpty() ? 0 : Double.parseDouble(price.asText());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Instant created(ObjectNode row) {
        return Store.time(row.get("created_at").asText());
    }

    private static int days(LocalDate since) {
        return since == null ? 0 : (int) ChronoUnit.DAYS.between(since, LocalDate.now());
    }

    private static LocalDate date(String text) {
        return text == null || text.length() < 10 ? null : LocalDate.parse(text.substring(0, 10));
    }

    private Map<Long, JsonNode> colors() {
        Map<Long, JsonNode> colors = new HashMap<>();
        store.data("colors").forEach(c -> colors.put(c.get("id").asLong(), c));
        return colors;
    }

    /** The colours of an item: its color_ids, else the colour named base_color_name. */
    private List<JsonNode> colorsOf(ObjectNode item, Map<Long, JsonNode> colors) {
        List<JsonNode> found = new ArrayList<>();
        item.path("color_ids").forEach(id -> {
            if (colors.containsKey(id.asLong())) {
                found.add(colors.get(id.asLong()));
            }
        });
        if (found.isEmpty()) {
            colors.values().stream().filter(c -> c.get("name").asText().equalsIgnoreCase(item.path("base_color_name").asText()))
                    .findFirst().ifPresent(found::add);
        }
        return found;
    }

    /** The item's shelf: its placement, else the type of its style. */
    private String shelf(ObjectNode item) {
        if (!item.path("placement").asText().isEmpty()) {
            return item.path("placement").asText();
        }
        for (JsonNode style : store.data("styles")) {
            if (style.get("id").asLong() == item.path("item_style_id").asLong()
                    || style.get("name").asText().equalsIgnoreCase(item.path("item_style_name").asText())) {
                return style.get("style_type_name").asText();
            }
        }
        return "Other";
    }

    /** Counts by key, the largest first, at most TOP. */
    private static <T> List<Map.Entry<String, Long>> top(List<T> things, Function<T, String> key) {
        return things.stream().map(key).filter(k -> !k.isEmpty()).collect(Collectors.groupingBy(k -> k, LinkedHashMap::new, Collectors.counting()))
                .entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(TOP).collect(Collectors.toList());
    }

    /** The top colours of all items, then of each of the three fullest shelves, as shares 0..1. */
    private ArrayNode topColors(List<ObjectNode> items) {
        Map<Long, JsonNode> colors = colors();
        Map<String, List<ObjectNode>> categories = new LinkedHashMap<>();
        categories.put("all items", items);
        top(items, this::shelf).stream().limit(3).forEach(e -> categories.put(e.getKey(),
                items.stream().filter(i -> shelf(i).equals(e.getKey())).collect(Collectors.toList())));
        ArrayNode bars = Store.JSON.createArrayNode();
        categories.forEach((category, members) -> {
            List<JsonNode> used = members.stream().flatMap(i -> colorsOf(i, colors).stream()).collect(Collectors.toList());
            if (used.isEmpty()) {
                return;
            }
            ObjectNode bar = bars.addObject().put("category", category);
            ArrayNode list = bar.putArray("colors");
            for (Map.Entry<String, Long> e : top(used, c -> c.get("name").asText())) {
                JsonNode color = used.stream().filter(c -> c.get("name").asText().equals(e.getKey())).findFirst().get();
                list.addObject().put("hex", color.get("hex").asText()).put("percent", (double) e.getValue() / used.size())
                        .put("name", e.getKey());
            }
        });
        return bars;
    }

    /** The public items other users liked most in the last day. */
    private ArrayNode mostLiked() {
        Instant dayAgo = Instant.now().minus(1, ChronoUnit.DAYS);
        List<ObjectNode> liked = new ArrayList<>();
        store.rows("likes").filter(l -> l.path("likable_type").asText().equals(Looks.ITEM) && created(l).isAfter(dayAgo))
                .forEach(l -> {
                    ObjectNode item = store.table("items").get(l.path("likable_id").asLong());
                    if (item != null && item.path("public").asBoolean() && !Store.removed(item, "removed_from_closet")) {
                        liked.add(item);
                    }
                });
        ArrayNode list = Store.JSON.createArrayNode();
        top(liked, i -> i.get("id").asText()).stream().limit(LIKED).forEach(e -> {
            ObjectNode item = store.get("items", e.getKey());
            list.addObject().put("id", Social.id(item)).put("name", item.path("name").asText())
                    .put("image_url", item.path("image_url").asText()).put("user_id", item.path("user_id").asLong());
        });
        return list;
    }

    /** Items that users of the gender added between from and to days ago. */
    private List<ObjectNode> added(String gender, int from, int to) {
        Instant start = Instant.now().minus(from, ChronoUnit.DAYS);
        Instant end = Instant.now().minus(to, ChronoUnit.DAYS);
        return store.rows("items").filter(i -> created(i).isAfter(start) && !created(i).isAfter(end)
                && store.get("users", i.path("user_id").asText()).path("gender").asText().equals(gender)).collect(Collectors.toList());
    }

    /** This week's styles of the community's new items: {style name: percent of them}. */
    private ArrayNode trendingStyles(String gender) {
        List<ObjectNode> week = added(gender, 7, 0);
        ArrayNode list = Store.JSON.createArrayNode();
        top(week, i -> i.path("item_style_name").asText())
                .forEach(e -> list.addObject().put(e.getKey(), Math.round(100.0 * e.getValue() / week.size())));
        return list;
    }

    /** Colours used more in this week's new items than the week before: {name: {increase %, hex}}. */
    private ArrayNode trendingColors(String gender) {
        Map<Long, JsonNode> colors = colors();
        Map<String, Long> last = added(gender, 14, 7).stream().flatMap(i -> colorsOf(i, colors).stream())
                .collect(Collectors.groupingBy(c -> c.get("name").asText(), Collectors.counting()));
        List<JsonNode> week = added(gender, 7, 0).stream().flatMap(i -> colorsOf(i, colors).stream()).collect(Collectors.toList());
        ArrayNode list = Store.JSON.createArrayNode();
        week.stream().collect(Collectors.groupingBy(c -> c.get("name").asText(), Collectors.counting())).entrySet().stream()
                .filter(e -> e.getValue() > last.getOrDefault(e.getKey(), 0L))
                .map(e -> Map.entry(e.getKey(), 100 * (e.getValue() - last.getOrDefault(e.getKey(), 0L)) / Math.max(1, last.getOrDefault(e.getKey(), 0L))))
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(TOP)
                .forEach(e -> list.addObject().putObject(e.getKey()).put("increase", e.getValue())
                        .put("hex", week.stream().filter(c -> c.get("name").asText().equals(e.getKey())).findFirst().get().get("hex").asText()));
        return list;
    }

    /** The items a check-in wore: its item_ids, else those of its outfit. */
    private JsonNode wornItems(ObjectNode checkin) {
        if (checkin.has("item_ids")) {
            return checkin.get("item_ids");
        }
        ObjectNode outfit = store.table("outfits").get(checkin.path("outfit_id").asLong());
        return outfit == null ? Store.JSON.createArrayNode() : outfit.path("item_ids");
    }

    /** Most or least worn items as StatBigImageItem reads them. */
    private ArrayNode worn(List<ObjectNode> items, List<ObjectNode> checkins, long userId, boolean most) {
        Map<Long, Integer> wearings = new HashMap<>();
        Map<Long, LocalDate> lastWorn = new HashMap<>();
        for (ObjectNode checkin : checkins) {
            LocalDate day = date(checkin.path("date").asText());
            wornItems(checkin).forEach(id -> {
                wearings.merge(id.asLong(), 1, Integer::sum);
                if (day != null && (lastWorn.get(id.asLong()) == null || day.isAfter(lastWorn.get(id.asLong())))) {
                    lastWorn.put(id.asLong(), day);
                }
            });
        }
        Function<ObjectNode, Integer> count = i -> wearings.getOrDefault(Social.id(i), 0) + i.path("extra_wearings_count").asInt();
        Comparator<ObjectNode> order = Comparator.comparing(count);
        ArrayNode list = Store.JSON.createArrayNode();
        items.stream().filter(i -> !most || count.apply(i) > 0).sorted(most ? order.reversed() : order).limit(WORN).forEach(i -> {
            long outfits = store.count("outfits", o -> o.path("user_id").asLong() == userId && !Store.removed(o, "deleted_at")
                    && Lists.contains(o.path("item_ids"), Social.id(i)));
            list.addObject().put("id", Social.id(i)).put("wearings_count", count.apply(i)).put("outfits_count", outfits)
                    .put("days_since_last_worn", days(lastWorn.get(Social.id(i))))
                    .put("days_since_bought", days(date(i.path("bought_on").asText())))
                    .put("days_since_added", days(created(i).atZone(ZoneId.systemDefault()).toLocalDate()))
                    .put("large_image_url", i.path("large_image_url").asText());
        });
        return list;
    }

    /** Per shelf of priced items: {shelf: {image_url of its priciest item, price: the average}}. */
    private ArrayNode pricePerShelf(List<ObjectNode> priced) {
        ArrayNode list = Store.JSON.createArrayNode();
        priced.stream().collect(Collectors.groupingBy(this::shelf, LinkedHashMap::new, Collectors.toList())).forEach((shelf, items) -> {
            ObjectNode priciest = items.stream().max(Comparator.comparingDouble(Stats::price)).get();
            double average = items.stream().mapToDouble(Stats::price).average().orElse(0);
            list.addObject().putObject(shelf).put("image_url", priciest.path("image_url").asText())
                    .put("price", Math.round(average * 100) / 100.0);
        });
        return list;
    }

    private Reply styleStats(Request r) {
        ObjectNode user = Social.self(store, r);
        long userId = Social.id(user);
        String gender = user.path("gender").asText();
        List<ObjectNode> items = store.rows("items").filter(Looks.of(userId).and(i -> !Store.removed(i, "removed_from_closet")))
                .collect(Collectors.toList());
        List<ObjectNode> checkins = store.rows(CHECKINS).filter(Looks.of(userId)).collect(Collectors.toList());
        List<ObjectNode> priced = items.stream().filter(i -> price(i) > 0).collect(Collectors.toList());
        ObjectNode stats = Store.JSON.createObjectNode().put("user_items_count", items.size());
        stats.set("top_colors", topColors(items));
        stats.set("most_liked_items", mostLiked());
        stats.set("trending_styles", trendingStyles(gender));
        stats.set("trending_colors", trendingColors(gender));
        stats.put("user_outings_count", checkins.size());
        stats.set("most_worn_items", worn(items, checkins, userId, true));
        stats.set("least_worn_items", worn(items, checkins, userId, false));
        stats.put("user_items_with_price_count", priced.size());
        stats.set("price_per_shelf", pricePerShelf(priced));
        return Reply.json(stats);
    }

    /**
     * The triples updates[][item_id], updates[][field], updates[][value] in the order sent; only
     * price is a field the app updates. All are checked before any is written.
     */
    private Reply bulkUpdates(Request r) {
        long userId = Social.id(store.user(r));
        List<String> ids = r.params("updates[][item_id]");
        List<String> fields = r.params("updates[][field]");
        List<String> values = r.params("updates[][value]");
        if (ids.size() != fields.size() || ids.size() != values.size()) {
            throw new Fail(422, "Each update needs item_id, field and value");
        }
        List<ObjectNode> items = new ArrayList<>();
        List<Double> prices = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            ObjectNode item = Looks.item(store, ids.get(i));
            if (item.path("user_id").asLong() != userId) {
                throw new Fail(403, "Item " + ids.get(i) + " is another user's");
            }
            if (!fields.get(i).equals("price")) {
                throw new Fail(422, "Only price can be updated in bulk");
            }
            try {
                prices.add(Double.parseDouble(values.get(i)));
            } catch (NumberFormatException e) {
                throw new Fail(422, "Price is not a number: " + values.get(i));
            }
            items.add(item);
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).put("price", prices.get(i));
            store.touch(items.get(i));
        }
        return Reply.json(Map.of("success", true));
    }
}
