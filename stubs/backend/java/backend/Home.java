package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * What the home screen asks for: recommendations (other users' public outfits of the user's
 * gender, narrowed to the user's refinement tags, paged), the refinement and its options (data
 * file refinement_options.json), the device's last position, a forecast computed from the place
 * and the dates, the announcements (announcements.json) and partner picks (picks.json), and the
 * placeholder images of data files that name "images/NAME.png". Tables: refinements {user_id,
 * female_refinement_tags [], male_refinement_tags []}, positions {user_id, latitude, longitude}.
 */
final class Home {

    private static final List<String> GENDERS = List.of("female", "male");
    private static final List<String> PICK_IMAGES = List.of("image_url", "large_image_url");
    private static final int FORECAST_DAYS = 8;

    private final Store store;

    Home(Router router, Store store) {
        this.store = store;
        router.get("/recommendations", this::recommendations);
        router.get("/refinement", r -> Reply.json(refinement(Social.id(store.user(r)))));
        router.post("/refinement", this::refine);
        router.get("/refinement_options", r -> {
            store.user(r);
            return Reply.json(store.data("refinement_options"));
        });
        router.post("/positions", this::position);
        router.get("/forecast/{}", r -> Reply.json(forecast(r.var(0))));
        router.get("/announcements", r -> {
            store.user(r);
            return Reply.json(store.data("announcements"));
        });
        router.get("/picks", this::picks);
        router.get("/images/{}", Home::image);
    }

    /** A data file's image path made an absolute URL of this server; full URLs stay. */
    static String served(Request r, String path) {
        return path.isEmpty() || path.startsWith("http") ? path : r.base + Backend.ROOT + "/" + path;
    }

    private static Reply image(Request r) throws IOException {
        String name = r.var(0);
        try (InputStream in = name.matches("[a-z_]+\\.png") ? Home.class.getResourceAsStream("/backend/" + name) : null) {
            if (in == null) {
                throw new Fail(404, "Not found: image " + name);
            }
            return Reply.bytes("image/png", in.readAllBytes());
        }
    }

    private ObjectNode refinementRow(long userId) {
        ObjectNode fresh = Store.JSON.createObjectNode();
        GENDERS.forEach(g -> fresh.putArray(g + "_refinement_tags"));
        return Social.ofUser(store, "refinements", userId, fresh);
    }

    /** The refinement as UserRefinementModel reads it; a new updated_at makes the app reload. */
    private ObjectNode refinement(long userId) {
        ObjectNode row = refinementRow(userId);
        ObjectNode json = Store.JSON.createObjectNode();
        for (String key : List.of("id", "user_id", "created_at", "updated_at", "female_refinement_tags", "male_refinement_tags")) {
            json.set(key, row.get(key));
        }
        return json;
    }

    /** Replaces the tags of each gender sent; a single empty value clears them. */
    private Reply refine(Request r) {
        long userId = Social.id(store.user(r));
        ObjectNode row = refinementRow(userId);
        for (String gender : GENDERS) {
            String key = gender + "_refinement_tags";
            if (r.has(key + "[]")) {
                ArrayNode tags = row.putArray(key);
                r.params(key + "[]").stream().filter(tag -> !tag.isEmpty()).distinct().forEach(tags::add);
            }
        }
        store.touch(row);
        return Reply.json(refinement(userId));
    }

    /** True when the outfit's tags or keywords hold one of the tags. */
    private boolean matches(ObjectNode outfit, List<String> tags) {
        StringBuilder text = new StringBuilder();
        outfit.path("tags").forEach(list -> list.forEach(tag -> text.append(' ').append(tag.asText())));
        String words = (text + " " + Looks.keywords(store, outfit)).toLowerCase(Locale.ROOT);
        return tags.stream().anyMatch(tag -> words.contains(tag.toLowerCase(Locale.ROOT)));
    }

    /** A shop link for an item with none of its own: a catalog product of its style, if the catalog is there. */
    private String shopLink(ObjectNode item, String gender) {
        if (!item.path("affiliate_link").asText().isEmpty() || Home.class.getResource("/backend/catalog.json") == null) {
            return item.path("affiliate_link").asText();
        }
        for (JsonNode product : store.data("catalog")) {
            if (product.path("item_style").asText().equalsIgnoreCase(item.path("item_style_name").asText())
                    && (!product.has("gender") || product.get("gender").asText().equalsIgnoreCase(gender))) {
                return product.path("detail_page").asText();
            }
        }
        return "";
    }

    /** An outfit as RecommendationModel reads it, with its author and its items. */
    private ObjectNode recommendation(ObjectNode outfit, String gender) {
        ObjectNode author = store.get("users", outfit.path("user_id").asText());
        ObjectNode json = Store.JSON.createObjectNode().put("id", Social.id(outfit)).put("user_id", Social.id(author))
                .put("user_username", author.path("user_name").asText()).put("gender", author.path("gender").asText())
                .put("user_first_name", author.path("first_name").asText()).put("user_last_name", author.path("last_name").asText())
                .put("user_avatar_url", author.path("avatar_url").asText())
                .put("like_count", Looks.likeCount(store, Looks.OUTFIT, Social.id(outfit)))
                .put("wearings_count", outfit.path("wearings_count").asInt());
        for (String key : List.of("created_at", "updated_at", "description")) {
            json.put(key, outfit.path(key).asText());
        }
        json.put("keywords", Looks.keywords(store, outfit));
        json.put("image_url", outfit.path("collage_image_url").asText()).put("cover_image_url", outfit.path("cover_image_url").asText());
        json.set("tags", outfit.path("tags").isObject() ? outfit.get("tags") : Store.JSON.createObjectNode());
        ArrayNode ids = json.putArray("item_ids");
        ArrayNode items = json.putArray("items");
        for (JsonNode id : outfit.path("item_ids")) {
            ObjectNode item = store.table("items").get(id.asLong());
            if (item != null && !Store.removed(item, "removed_from_closet")) {
                ids.add(id.asLong());
                items.addObject().put("id", id.asLong()).put("name", item.path("name").asText())
                        .put("closet_default_image_url", item.path("image_url").asText())
                        .put("large_image_url", item.path("large_image_url").asText())
                        .put("affiliate_link", shopLink(item, gender));
            }
        }
        return json;
    }

    /**
     * Other users' outfits that others may see, by authors of the user's gender, those matching
     * the user's refinement tags of that gender when there are any; the most liked first, then the
     * newest; one page ("page", "page_size", default 1 and 50).
     */
    private Reply recommendations(Request r) {
        ObjectNode user = store.user(r);
        String gender = user.path("gender").asText();
        List<String> tags = Store.JSON.convertValue(refinementRow(Social.id(user)).path(gender + "_refinement_tags"),
                Store.JSON.getTypeFactory().constructCollectionType(List.class, String.class));
        int page = Math.max(1, r.number("page", 1));
        int size = Math.max(1, r.number("page_size", 50));
        ArrayNode list = Store.JSON.createArrayNode();
        store.rows("outfits").filter(o -> o.path("user_id").asLong() != Social.id(user) && Looks.shown(store, o)
                        && store.get("users", o.path("user_id").asText()).path("gender").asText().equals(gender)
                        && (tags.isEmpty() || matches(o, tags)))
                .sorted(Comparator.comparingLong((ObjectNode o) -> Looks.likeCount(store, Looks.OUTFIT, Social.id(o)))
                        .thenComparingLong(Social::id).reversed())
                .skip((long) (page - 1) * size).limit(size).forEach(o -> list.add(recommendation(o, gender)));
        return Reply.json(list);
    }

    private Reply position(Request r) {
        long userId = Social.id(store.user(r));
        double latitude = coordinate(r.param("position[latitude]"), 90);
        double longitude = coordinate(r.param("position[longitude]"), 180);
        ObjectNode row = Social.ofUser(store, "positions", userId, Store.JSON.createObjectNode());
        row.put("latitude", latitude).put("longitude", longitude);
        store.touch(row);
        return Reply.json(row);
    }

    private static double coordinate(String text, double limit) {
        try {
            double value = Double.parseDouble(text);
            if (Math.abs(value) <= limit) {
                return value;
            }
        } catch (NumberFormatException | NullPointerException e) {
            // answered below
        }
        throw new Fail(422, "Not a coordinate: " + text);
    }

    /**
     * A daily forecast for "lat,lng" from today on, the same for the same place and day: a
     * seasonal mean by latitude and day of the year, varied by a generator seeded with both.
     * Degrees Fahrenheit ("us") for the United States' box of coordinates, Celsius ("si") elsewhere.
     * Each day's time is noon at the place, in epoch seconds.
     */
    private static ObjectNode forecast(String place) {
        String[] parts = place.split(",");
        if (parts.length != 2) {
            throw new Fail(422, "The forecast wants lat,lng");
        }
        double lat = coordinate(parts[0], 90);
        double lng = coordinate(parts[1], 180);
        boolean us = lat >= 24 && lat <= 50 && lng >= -125 && lng <= -66;
        ObjectNode json = Store.JSON.createObjectNode().put("latitude", lat).put("longitude", lng);
        json.putObject("flags").put("units", us ? "us" : "si");
        ArrayNode days = json.putObject("daily").putArray("data");
        ZoneOffset zone = ZoneOffset.ofHours((int) Math.round(lng / 15));
        LocalDate today = LocalDate.now(zone);
        for (int i = 0; i < FORECAST_DAYS; i++) {
            LocalDate day = today.plusDays(i);
            Random random = new Random(Objects.hash(Math.round(lat * 100), Math.round(lng * 100), day.toEpochDay()));
            double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 15) / 365.25) * Math.min(Math.abs(lat), 60) * 0.3;
            double mean = 28 - 0.4 * Math.abs(lat) - (lat >= 0 ? season : -season) + random.nextGaussian() * 2;
            double spread = 3 + random.nextDouble() * 4;
            double sky = random.nextDouble();
            String icon = sky > 0.75 ? (mean - spread < 0 ? "snow" : "rain") : sky > 0.55 ? "cloudy"
                    : sky > 0.35 ? "partly-cloudy-day" : "clear-day";
            double min = mean - spread;
            double max = mean + spread;
            days.addObject().put("time", day.atTime(12, 0).toEpochSecond(zone)).put("icon", icon)
                    .put("temperatureMin", Math.round((us ? min * 9 / 5 + 32 : min) * 100) / 100.0)
                    .put("temperatureMax", Math.round((us ? max * 9 / 5 + 32 : max) * 100) / 100.0);
        }
        return json;
    }

    private Reply picks(Request r) {
        store.user(r);
        ArrayNode picks = Store.JSON.createArrayNode();
        for (JsonNode entry : store.data("picks")) {
            ObjectNode pick = entry.deepCopy();
            PICK_IMAGES.forEach(key -> pick.put(key, served(r, pick.path(key).asText())));
            picks.add(pick);
        }
        return Reply.json(picks);
    }
}
