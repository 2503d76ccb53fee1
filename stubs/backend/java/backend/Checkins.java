package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The calendar: check-ins, the rows of table "checkins" {user_id, outfit_id, date, occasion,
 * location, people, item_ids}, each an outfit worn or planned on a day, made with a new outfit or
 * naming one of the user's; the events of a month; and the user's calendar sync flag. The wear
 * counts and last worn dates of outfits and items follow their check-ins up to today.
 */
final class Checkins {

    private final Store store;

    Checkins(Router router, Store store) {
        this.store = store;
        router.post("/checkins", this::create);
        router.get("/checkins/{}", r -> Reply.json(event(store, checkin(r))));
        router.delete("/checkins/{}", this::remove);
        router.get("/outings", this::month);
        router.post("/calendar_sync", r -> sync(r, true));
        router.delete("/calendar_sync", r -> sync(r, false));
    }

    /** The check-ins of the row's owner that name it under key (outfit_id, or item_ids). */
    static Stream<ObjectNode> of(Store store, ObjectNode row, String key) {
        long id = row.get("id").asLong();
        return store.rows("checkins").filter(checkin -> checkin.path("user_id").asLong() == row.path("user_id").asLong()
                && names(checkin.path(key), id));
    }

    /** True when the value is the id, or an array holding it. */
    static boolean names(JsonNode value, long id) {
        if (value.isArray()) {
            for (JsonNode element : value) {
                if (element.asLong() == id) {
                    return true;
                }
            }
            return false;
        }
        return value.asLong() == id;
    }

    /** Sets the row's wearings_count (check-ins up to today plus the extra ones) and last_worn_date. */
    static void wearings(Store store, ObjectNode row, String key) {
        String today = LocalDate.now().toString();
        List<String> dates = of(store, row, key).map(checkin -> checkin.get("date").asText())
                .filter(date -> date.compareTo(today) <= 0).sorted().collect(Collectors.toList());
        row.put("wearings_count", dates.size() + row.path("extra_wearings_count").asInt());
        row.put("last_worn_date", dates.isEmpty() ? "" : dates.get(dates.size() - 1));
    }

    /** The event object of a check-in, with its outfit's name and pictures. */
    static ObjectNode event(Store store, ObjectNode checkin) {
        ObjectNode outfit = store.table("outfits").get(checkin.get("outfit_id").asLong());
        ObjectNode event = Store.JSON.createObjectNode();
        event.set("id", checkin.get("id"));
        event.set("outfit_id", checkin.get("outfit_id"));
        event.set("outfit_name", outfit.get("name"));
        event.set("outfit_collage_image_url", outfit.get("collage_image_url"));
        event.set("outfit_cover_image_url", outfit.get("cover_image_url"));
        for (String key : List.of("date", "occasion", "location", "item_ids", "people")) {
            event.set(key, checkin.get(key));
        }
        return event;
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(String.valueOf(text).trim());
        } catch (DateTimeParseException e) {
            throw new Fail(422, "date must be yyyy-MM-dd: " + text);
        }
    }

    /**
     * Checks an outfit in on the date: the one of outfit[id], changed by the outfit[...] fields
     * and items sent, or else a new one of the items sent (item_ids[]).
     */
    private Reply create(Request r) {
        ObjectNode user = store.user(r);
        LocalDate date = date(r.param("date"));
        ObjectNode outfit;
        if (r.number("outfit[id]", 0) > 0) {
            outfit = store.get("outfits", r.param("outfit[id]"));
            if (Store.removed(outfit, "deleted_at") || outfit.get("user_id").asLong() != user.get("id").asLong()) {
                throw new Fail(404, "Outfit not found: " + r.param("outfit[id]"));
            }
            Outfits.apply(store, outfit, r, "item_ids[]");
        } else if (r.params("item_ids[]").isEmpty()) {
            throw new Fail(422, "A check-in needs an outfit or items");
        } else {
            outfit = Outfits.create(store, user, r, "item_ids[]");
        }
        ObjectNode checkin = Store.JSON.createObjectNode().put("user_id", user.get("id").asLong());
        checkin.set("outfit_id", outfit.get("id"));
        checkin.put("date", date.toString());
        checkin.put("occasion", text(r, "outing[occasion]"));
        checkin.put("location", text(r, "outing[location]"));
        ArrayNode people = checkin.putArray("people");
        for (String name : text(r, "outing[with]").split(",")) {
            if (!name.trim().isEmpty()) {
                people.add(name.trim());
            }
        }
        checkin.set("item_ids", outfit.get("item_ids").deepCopy());
        store.insert("checkins", checkin);
        recount(checkin);
        return Reply.json(Map.of("checkin_id", checkin.get("id").asLong(), "outfit", outfit,
                "collage_image_url", outfit.get("collage_image_url").asText()));
    }

    private static String text(Request r, String name) {
        return r.param(name) == null ? "" : r.param(name);
    }

    /** The signed-in user's check-in of the path, else a 404. */
    private ObjectNode checkin(Request r) {
        ObjectNode checkin = store.get("checkins", r.var(0));
        if (checkin.get("user_id").asLong() != store.user(r).get("id").asLong()) {
            throw new Fail(404, "Check-in not found: " + r.var(0));
        }
        return checkin;
    }

    private Reply remove(Request r) {
        ObjectNode checkin = checkin(r);
        store.table("checkins").remove(checkin.get("id").asLong());
        recount(checkin);
        return Reply.json(Map.of("deleted", true));
    }

    /** Recounts the wearings of the check-in's outfit and items. */
    private void recount(ObjectNode checkin) {
        ObjectNode outfit = store.table("outfits").get(checkin.get("outfit_id").asLong());
        wearings(store, outfit, "outfit_id");
        store.touch(outfit);
        for (JsonNode id : checkin.get("item_ids")) {
            ObjectNode item = store.table("items").get(id.asLong());
            wearings(store, item, "item_ids");
            store.touch(item);
        }
    }

    /** The signed-in user's events in the month of the date, by day. */
    private Reply month(Request r) {
        long userId = store.user(r).get("id").asLong();
        String month = date(r.param("date")).toString().substring(0, 8);
        ArrayNode events = Store.JSON.createArrayNode();
        store.rows("checkins").filter(c -> c.get("user_id").asLong() == userId && c.get("date").asText().startsWith(month))
                .sorted((a, b) -> a.get("date").asText().compareTo(b.get("date").asText()))
                .forEach(c -> events.add(event(store, c)));
        return Reply.json(events);
    }

    /**
     * Starts the user's calendar sync with the one-time code from Google, which is only kept
     * (Google can't be reached here), or stops it; USER_INFO then tells syncing_calendar.
     */
    private Reply sync(Request r, boolean start) {
        ObjectNode user = store.user(r);
        String code = r.param("synchronization[code]");
        if (start && (code == null || code.isEmpty())) {
            return Reply.json(Map.of("success", false));
        }
        user.put("syncing_calendar", start);
        if (start) {
            user.put("calendar_code", code);
        } else {
            user.remove("calendar_code");
        }
        store.touch(user);
        return Reply.json(Map.of("success", true));
    }
}
