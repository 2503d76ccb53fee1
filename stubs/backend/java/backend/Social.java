package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Social: following and unfollowing, a user's followers and following, the signed-up Facebook
 * friends, the notifications other users' likes and follows make, notification settings, and the
 * lifestyle and sizing profile. Tables: follows {user_id, followed_id}; notifications {user_id
 * (who gets it), notable_type "item"|"outfit"|"user", notable_id, notable_user_id,
 * responsible_user_id (who did it), text, unread, source (the like or follow it came from)};
 * notification_settings and profiles, one row per user_id.
 */
final class Social {

    private static final List<String> SETTINGS = List.of("likes_on_closet", "new_followers");
    private static final List<String> PROFILE_FLAGS = List.of("busy", "small_closet", "has_kids", "socially_active");
    private static final List<String> PROFILE_SIZES = List.of("dress_size", "shirt_size", "pants_size", "jacket_size",
            "shoe_size", "ring_size", "height", "weight", "cup", "waist", "bust", "hips", "arm", "calf", "shoulders");

    private final Store store;

    Social(Router router, Store store) {
        this.store = store;
        router.post("/users/{}/following", this::follow);
        router.delete("/users/{}/following/{}", this::unfollow);
        router.get("/users/{}/following", r -> people(r, "user_id", "followed_id"));
        router.get("/users/{}/followers", r -> people(r, "followed_id", "user_id"));
        router.post("/users/{}/fb_friends", this::facebookFriends);
        router.get("/notifications", this::notifications);
        router.get("/notifications/clear", this::clear);
        router.put("/notifications/{}", this::read);
        router.get("/users/{}/notification_settings", r -> Reply.json(settings(store, id(self(store, r)))));
        router.put("/users/{}/notification_settings", this::changeSettings);
        router.get("/users/{}/profile", r -> Reply.json(profile(id(self(store, r)))));
        router.put("/users/{}/profile", this::changeProfile);
    }

    static long id(ObjectNode row) {
        return row.get("id").asLong();
    }

    /** A number the app sent as a parameter or path segment, else a 422. */
    static long number(String text, String name) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Fail(422, name + " is missing or not a number");
        }
    }

    static boolean flag(String text) {
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** The signed-in user, who must be the user of the path's first segment. */
    static ObjectNode self(Store store, Request r) {
        ObjectNode user = store.user(r);
        if (!user.get("id").asText().equals(r.var(0))) {
            throw new Fail(403, "Only the signed-in user's own data can be read or changed here");
        }
        return user;
    }

    /** The user's row of a one-row-per-user table, made from the defaults the first time. */
    static ObjectNode ofUser(Store store, String table, long userId, ObjectNode defaults) {
        return store.rows(table).filter(row -> row.path("user_id").asLong() == userId).findFirst()
                .orElseGet(() -> store.insert(table, defaults.put("user_id", userId)));
    }

    static boolean follows(Store store, long userId, long followedId) {
        return store.count("follows", f -> f.path("user_id").asLong() == userId && f.path("followed_id").asLong() == followedId) > 0;
    }

    static String name(ObjectNode user) {
        String full = (user.path("first_name").asText() + " " + user.path("last_name").asText()).trim();
        return full.isEmpty() ? user.path("user_name").asText() : full;
    }

    /** A user as UserShortModel.fromJson reads one, seen by the viewer. */
    static ObjectNode shortUser(Store store, ObjectNode user, ObjectNode viewer) {
        ObjectNode full = Accounts.userJson(store, user, viewer);
        ObjectNode json = Store.JSON.createObjectNode();
        for (String key : List.of("id", "user_name", "full_name", "gender", "public_closet", "followers_count",
                "items_count", "outfits_count")) {
            json.set(key, full.get(key));
        }
        json.put("avatarURL", user.path("avatar_url").asText());
        json.put("avatar_image_url", user.path("avatar_url").asText());
        json.put("isFollowed", follows(store, id(viewer), id(user)));
        json.put("location", user.path("country").asText());
        return json;
    }

    private static ObjectNode settingsRow(Store store, long userId) {
        return ofUser(store, "notification_settings", userId,
                Store.JSON.createObjectNode().put("likes_on_closet", true).put("new_followers", true));
    }

    static ObjectNode settings(Store store, long userId) {
        ObjectNode row = settingsRow(store, userId);
        ObjectNode json = Store.JSON.createObjectNode();
        SETTINGS.forEach(key -> json.set(key, row.get(key)));
        return json;
    }

    /**
     * Tells the owner of a thing that the actor liked or followed it, unless the actor is the
     * owner or the owner's setting turned that kind off. The source names the like or follow, so
     * that undoing it takes the notification back.
     */
    static void notify(Store store, ObjectNode owner, ObjectNode actor, String type, long notableId, String source,
                       String setting, String text) {
        if (id(owner) == id(actor) || !settings(store, id(owner)).path(setting).asBoolean()) {
            return;
        }
        store.insert("notifications", Store.JSON.createObjectNode().put("user_id", id(owner)).put("notable_type", type)
                .put("notable_id", notableId).put("notable_user_id", type.equals("user") ? id(actor) : id(owner))
                .put("responsible_user_id", id(actor)).put("text", name(actor) + text).put("unread", true)
                .put("source", source));
    }

    static void forget(Store store, String source) {
        store.table("notifications").values().removeIf(n -> n.path("source").asText().equals(source));
    }

    private Reply follow(Request r) {
        ObjectNode user = self(store, r);
        ObjectNode followed = store.get("users", r.param("id"));
        if (id(followed) == id(user)) {
            throw new Fail(422, "You can't follow yourself");
        }
        if (!follows(store, id(user), id(followed))) {
            ObjectNode follow = store.insert("follows",
                    Store.JSON.createObjectNode().put("user_id", id(user)).put("followed_id", id(followed)));
            notify(store, followed, user, "user", id(user), "follows:" + id(follow), "new_followers",
                    " started following you");
        }
        return Reply.json(shortUser(store, followed, user));
    }

    private Reply unfollow(Request r) {
        ObjectNode user = self(store, r);
        ObjectNode followed = store.get("users", r.var(1));
        store.rows("follows").filter(f -> f.path("user_id").asLong() == id(user) && f.path("followed_id").asLong() == id(followed))
                .collect(Collectors.toList()).forEach(f -> {
                    store.table("follows").remove(id(f));
                    forget(store, "follows:" + id(f));
                });
        return Reply.json(shortUser(store, followed, user));
    }

    /** The users that the path's user is joined to by follows, one page ("page", "page_size"). */
    private Reply people(Request r, String key, String otherKey) {
        ObjectNode viewer = store.user(r);
        long userId = id(store.get("users", r.var(0)));
        int page = Math.max(1, r.number("page", 1));
        int size = Math.max(1, r.number("page_size", 200));
        ArrayNode list = Store.JSON.createArrayNode();
        store.rows("follows").filter(f -> f.path(key).asLong() == userId).skip((long) (page - 1) * size).limit(size)
                .forEach(f -> list.add(shortUser(store, store.get("users", f.path(otherKey).asText()), viewer)));
        return Reply.json(list);
    }

    /** Those of the given Facebook ids that belong to users who signed up with them. */
    private Reply facebookFriends(Request r) {
        ObjectNode user = self(store, r);
        List<String> fbIds = r.params("fb_friend_ids[]");
        ArrayNode list = Store.JSON.createArrayNode();
        store.rows("users").filter(u -> id(u) != id(user) && fbIds.contains(u.path("fb_id").asText()))
                .forEach(u -> list.addObject().put("id", id(u)).put("avatar_url", u.path("avatar_url").asText())
                        .put("first_name", u.path("first_name").asText()).put("last_name", u.path("last_name").asText())
                        .put("is_followed", follows(store, id(user), id(u))));
        return Reply.json(list);
    }

    private ObjectNode notificationJson(ObjectNode n, ObjectNode viewer) {
        ObjectNode json = Store.JSON.createObjectNode().put("id", id(n));
        for (String key : List.of("notable_id", "notable_type", "text", "notable_user_id", "responsible_user_id", "unread")) {
            json.set(key, n.get(key));
        }
        json.set("updated_at", n.get("updated_at"));
        json.set("user", shortUser(store, store.get("users", n.get("responsible_user_id").asText()), viewer));
        return json;
    }

    /** The signed-in user's unread notifications, newest first. */
    private Reply notifications(Request r) {
        ObjectNode user = store.user(r);
        ArrayNode list = Store.JSON.createArrayNode();
        store.rows("notifications").filter(n -> n.path("user_id").asLong() == id(user) && n.path("unread").asBoolean())
                .sorted(Comparator.comparingLong(Social::id).reversed()).forEach(n -> list.add(notificationJson(n, user)));
        return Reply.json(list);
    }

    private Reply clear(Request r) {
        long userId = id(store.user(r));
        store.rows("notifications").filter(n -> n.path("user_id").asLong() == userId).forEach(n -> {
            n.put("unread", false);
            store.touch(n);
        });
        return Reply.json(Map.of("updated", true));
    }

    private Reply read(Request r) {
        ObjectNode user = store.user(r);
        ObjectNode n = store.get("notifications", r.var(0));
        if (n.path("user_id").asLong() != id(user)) {
            throw new Fail(404, "Not found: notifications " + r.var(0));
        }
        if (r.has("notification[unread]")) {
            n.put("unread", flag(r.param("notification[unread]")));
            store.touch(n);
        }
        return Reply.json(notificationJson(n, user));
    }

    private Reply changeSettings(Request r) {
        long userId = id(self(store, r));
        ObjectNode row = settingsRow(store, userId);
        for (String key : SETTINGS) {
            if (r.has("notification_preferences[" + key + "]")) {
                row.put(key, flag(r.param("notification_preferences[" + key + "]")));
            }
        }
        store.touch(row);
        return Reply.json(settings(store, userId));
    }

    private ObjectNode profileRow(long userId) {
        ObjectNode defaults = Store.JSON.createObjectNode();
        PROFILE_FLAGS.forEach(key -> defaults.put(key, false));
        PROFILE_SIZES.forEach(key -> defaults.put(key, ""));
        return ofUser(store, "profiles", userId, defaults);
    }

    /** The profile as UserProfileModel reads it: user_id, the lifestyle flags and the sizes. */
    private ObjectNode profile(long userId) {
        ObjectNode row = profileRow(userId);
        ObjectNode json = Store.JSON.createObjectNode().put("user_id", userId);
        PROFILE_FLAGS.forEach(key -> json.set(key, row.get(key)));
        PROFILE_SIZES.forEach(key -> json.set(key, row.get(key)));
        return json;
    }

    /** The lifestyle and sizing screens each send only their own closet_space_profile[...] fields. */
    private Reply changeProfile(Request r) {
        long userId = id(self(store, r));
        ObjectNode row = profileRow(userId);
        for (String key : PROFILE_FLAGS) {
            if (r.has("closet_space_profile[" + key + "]")) {
                row.put(key, flag(r.param("closet_space_profile[" + key + "]")));
            }
        }
        for (String key : PROFILE_SIZES) {
            if (r.has("closet_space_profile[" + key + "]")) {
                row.put(key, r.param("closet_space_profile[" + key + "]"));
            }
        }
        store.touch(row);
        return Reply.json(profile(userId));
    }
}
