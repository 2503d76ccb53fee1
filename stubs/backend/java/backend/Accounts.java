package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Accounts: sign-up, sign-in (email and password, or the Facebook id and token a user signed up
 * with), password reset, the signed-in user, users by id or user name, profile and settings
 * updates, and the avatar upload. Users are the rows of table "users"; userJson is the user object
 * every area answers.
 */
final class Accounts {

    /** Fields of the users row that the user object shows as they are. */
    private static final List<String> SHOWN = List.of("id", "user_name", "first_name", "last_name", "email",
            "gender", "birthday", "country", "zip_code", "public_closet", "receives_outfit_email",
            "syncing_calendar");
    private static final List<String> TEXTS = List.of("first_name", "last_name", "country", "zip_code");
    private static final List<String> FLAGS = List.of("public_closet", "receives_outfit_email");
    /** The app sends and reads MM-dd-yyyy; the others are read too. */
    private static final List<DateTimeFormatter> BIRTHDAYS = List.of(DateTimeFormatter.ofPattern("MM-dd-uuuu"),
            DateTimeFormatter.ofPattern("MM/dd/uuuu"), DateTimeFormatter.ISO_LOCAL_DATE);

    private final Store store;

    Accounts(Router router, Store store) {
        this.store = store;
        router.post("/login", this::login);
        router.post("/signup", this::register);
        router.post("/password_resets", this::passwordReset);
        router.get("/me", r -> Reply.json(userJson(store, store.user(r), store.user(r))));
        router.get("/users/{}", this::show);
        router.put("/users/{}", this::update);
        router.post("/users/{}/avatar", this::avatar);
    }

    /** The user object: the row's public fields, the full name, and counts from the other tables. */
    static ObjectNode userJson(Store store, ObjectNode user, ObjectNode viewer) {
        long id = user.get("id").asLong();
        long viewerId = viewer == null ? 0 : viewer.get("id").asLong();
        ObjectNode json = Store.JSON.createObjectNode();
        for (String key : SHOWN) {
            json.set(key, user.get(key));
        }
        json.put("full_name", (user.path("first_name").asText() + " " + user.path("last_name").asText()).trim());
        json.put("followers_count", store.count("follows", f -> f.path("followed_id").asLong() == id));
        json.put("following_count", store.count("follows", f -> f.path("user_id").asLong() == id));
        json.put("items_count", store.count("items",
                i -> i.path("user_id").asLong() == id && !Store.removed(i, "removed_from_closet")));
        json.put("outfits_count", store.count("outfits",
                o -> o.path("user_id").asLong() == id && !Store.removed(o, "deleted_at")));
        // the keys UserModel and UserShortModel read
        json.put("isFollowed", store.count("follows",
                f -> f.path("user_id").asLong() == viewerId && f.path("followed_id").asLong() == id) > 0);
        json.set("avatar_image_url", user.get("avatar_url"));
        return json;
    }

    private Reply login(Request r) {
        String fbId = r.param("fb_id");
        String email = r.param("email");
        ObjectNode user = store.rows("users").filter(u -> fbId != null
                ? !fbId.isEmpty() && fbId.equals(u.path("fb_id").asText()) && u.path("fb_token").asText().equals(r.param("fb_token"))
                : email != null && email.equalsIgnoreCase(u.path("email").asText()) && u.path("password").asText().equals(r.param("password")))
                .findFirst().orElse(null);
        if (user == null) {
            throw new Fail(422, "Invalid email or password");
        }
        return Reply.json(session(user));
    }

    /** What the app keeps of a sign-in: a new token, the user's id and gender. */
    private ObjectNode session(ObjectNode user) {
        ObjectNode json = Store.JSON.createObjectNode();
        json.put("token", store.newToken(user.get("id").asLong()));
        json.put("user_id", user.get("id").asLong());
        json.put("gender", user.get("gender").asText());
        return json;
    }

    private Reply register(Request r) {
        ObjectNode user = Store.JSON.createObjectNode();
        user.put("avatar_url", "");
        user.put("public_closet", true);
        user.put("receives_outfit_email", true);
        user.put("syncing_calendar", false);
        apply(user, r, true);
        String fbId = r.param("user[fb_id]");
        if (fbId != null && !fbId.isEmpty()) {
            if (store.rows("users").anyMatch(u -> fbId.equals(u.path("fb_id").asText()))) {
                throw new Fail(422, "errors", "This Facebook account is already used");
            }
            user.put("fb_id", fbId);
            user.put("fb_token", r.param("user[fb_token]"));
        }
        // the user name is the email's local part, numbered when taken
        String name = user.get("email").asText().replaceAll("@.*", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._]", "");
        String base = name.isEmpty() ? "user" : name;
        String userName = base;
        for (int i = 2; userNameTaken(userName); i++) {
            userName = base + i;
        }
        user.put("user_name", userName);
        store.insert("users", user);
        return Reply.json(session(user));
    }

    private boolean userNameTaken(String userName) {
        return store.rows("users").anyMatch(u -> u.path("user_name").asText().equals(userName));
    }

    /**
     * Checks the user[...] fields of the request and only then writes them to the row; a new user
     * must give email, password and gender. A bad field is a 422 with "errors".
     */
    private void apply(ObjectNode user, Request r, boolean creating) {
        ObjectNode changes = Store.JSON.createObjectNode();
        String email = r.param("user[email]");
        if (creating || email != null) {
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Fail(422, "errors", "Email is invalid");
            }
            if (store.rows("users").anyMatch(u -> u != user && email.equalsIgnoreCase(u.path("email").asText()))) {
                throw new Fail(422, "errors", "Email has already been taken");
            }
            changes.put("email", email);
        }
        String password = r.param("user[password]");
        if (creating || password != null) {
            if (password == null || password.length() < 6) {
                throw new Fail(422, "errors", "Password is too short (minimum is 6 characters)");
            }
            if (r.has("user[password_confirmation]") && !password.equals(r.param("user[password_confirmation]"))) {
                throw new Fail(422, "errors", "Password confirmation doesn't match Password");
            }
            changes.put("password", password);
        }
        String gender = r.param("user[gender]");
        if (creating || gender != null) {
            if (gender == null || !gender.equalsIgnoreCase("male") && !gender.equalsIgnoreCase("female")) {
                throw new Fail(422, "errors", "Gender must be male or female");
            }
            changes.put("gender", gender.toLowerCase(Locale.ROOT));
        }
        String birthday = r.param("user[birthday]");
        if (birthday != null && !birthday.isEmpty()) {
            changes.put("birthday", birthday(birthday).format(BIRTHDAYS.get(0)));
        }
        for (String key : TEXTS) {
            if (r.has("user[" + key + "]")) {
                changes.put(key, r.param("user[" + key + "]"));
            }
        }
        for (String key : FLAGS) {
            if (r.has("user[" + key + "]")) {
                changes.put(key, Boolean.parseBoolean(r.param("user[" + key + "]")) || "1".equals(r.param("user[" + key + "]")));
            }
        }
        user.setAll(changes);
    }

    private static LocalDate birthday(String text) {
        for (DateTimeFormatter format : BIRTHDAYS) {
            try {
                return LocalDate.parse(text, format);
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        throw new Fail(422, "errors", "Birthday is invalid");
    }

    private Reply passwordReset(Request r) {
        String email = r.param("user[email]");
        boolean known = email != null && store.rows("users").anyMatch(u -> email.equalsIgnoreCase(u.path("email").asText()));
        // the app shows its own "invalid email" for a reply without "success", and a connection
        // problem for an error status
        return Reply.json(known ? Map.of("success", "Instructions to reset your password were sent to " + email)
                : Map.of("error", "No account with this email"));
    }

    /** A user by id or by user name. */
    private Reply show(Request r) {
        ObjectNode viewer = store.user(r);
        String key = r.var(0);
        ObjectNode user = store.rows("users").filter(u -> key.equals(u.get("id").asText())
                || key.equalsIgnoreCase(u.path("user_name").asText())).findFirst().orElse(null);
        if (user == null) {
            throw new Fail(404, "User not found");
        }
        return Reply.json(userJson(store, user, viewer));
    }

    private ObjectNode self(Request r) {
        ObjectNode user = store.user(r);
        if (!user.get("id").asText().equals(r.var(0))) {
            throw new Fail(403, "Only the signed-in user can be changed");
        }
        return user;
    }

    private Reply update(Request r) {
        ObjectNode user = self(r);
        apply(user, r, false);
        store.touch(user);
        return Reply.json(userJson(store, user, user));
    }

    /** The avatar stays at one URL, the GET of this path; the app drops its cached copy. */
    private Reply avatar(Request r) {
        ObjectNode user = self(r);
        Request.Upload image = r.file("Filedata");
        if (image == null || image.data.length == 0) {
            throw new Fail(422, "No image in Filedata");
        }
        user.put("avatar_url", store.saveFile(r, r.path, image));
        store.touch(user);
        return Reply.json(Map.of("url", user.get("avatar_url").asText()));
    }
}
