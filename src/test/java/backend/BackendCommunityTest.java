/*
 * Starts a fresh Backend on a free port for each test and drives its community features over HTTP:
 * likes and follows that become notifications, saved looks, lists and their sharing, style
 * statistics with bulk price updates, recommendations and the forecast. Users are created through
 * the signup endpoint, and their token is passed as a form or query field. Items, outfits and
 * checkins are inserted straight into backend.store, so a test can fix public flags, colors,
 * placements and dates without going through the API. The shared call helper records the last HTTP
 * status in a field that assertions read right after each request.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The looks, social, lists, stats and home services, as the app calls them. */
public class BackendCommunityTest {

    private Backend backend;
    private String root;
    /**
     * Overwritten by every call, so a status assertion must come directly after the request it
     * checks.
     */
    private int status;

    @Before
    public void start() throws IOException {
        backend = new Backend();
        // Port 0 lets the server pick a free port; start returns the bound port, and ROOT is
        // appended so every path below is relative to the API root.
        root = "http://localhost:" + backend.start(0) + Backend.ROOT;
    }

    @After
    public void stop() {
        // Stopping after each test releases the port, and the next test builds a new Backend, so
        // users and rows never carry over between tests.
        backend.stop();
    }

    /**
     * Sends form as the request body only when it is non-null, and parses every response, error or
     * not, as JSON.
     */
    private JsonNode call(String method, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        // For statuses of 400 and up, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead to get the JSON error body.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return Store.JSON.readTree(in);
        }
    }

    /** Signs a user up and answers "auth_token=..." to add to requests. */
    private String signUp(String name, String gender) throws IOException {
        JsonNode session = call("POST", "/signup", "user[email]=" + name + "%40example.com&user[password]=secret1"
                + "&user[first_name]=" + name + "&user[gender]=" + gender);
        return "auth_token=" + session.get("token").asText();
    }

    private long userId(String token) throws IOException {
        // /me answers the user that owns the token, which gives the numeric id that paths and
        // store rows need.
        return call("GET", "/me?" + token, null).get("id").asLong();
    }

    private long insert(String table, ObjectNode row) {
        // Writes through the store directly, bypassing HTTP, and returns the id the store assigned
        // to the new row.
        return backend.store.insert(table, row).get("id").asLong();
    }

    private long item(long userId, String name, int colorId) {
        // Every item is public and placed under Tops with one color id; the stats test relies on
        // that placement for price_per_shelf and expects color id 1 to be reported as Black.
        return insert("items", Store.JSON.createObjectNode().put("user_id", userId).put("name", name).put("public", true)
                .put("image_url", "http://localhost/" + name + ".jpg").put("placement", "Tops")
                .set("color_ids", Store.JSON.createArrayNode().add(colorId)));
    }

    private long outfit(long userId, String keywords, long... itemIds) {
        // The keywords double as the outfit name; the recommendations test matches refinement tags
        // against them.
        ObjectNode outfit = Store.JSON.createObjectNode().put("user_id", userId).put("name", keywords).put("public", true)
                .put("keywords", keywords);
        // valueToTree turns the long varargs into a JSON array of numbers, so an outfit with no
        // item ids gets an empty array.
        outfit.set("item_ids", Store.JSON.valueToTree(itemIds));
        return insert("outfits", outfit);
    }

    @Test
    public void likesAndFollowsBecomeTheOwnersNotificationsAndUndoingTakesThemBack() throws Exception {
        String ann = signUp("ann", "female");
        String bo = signUp("bo", "female");
        long annId = userId(ann);
        long boId = userId(bo);
        long itemId = item(annId, "scarf", 1);
        long outfitId = outfit(annId, "work", itemId);

        // The owner liking her own item must not notify her, which the next assertion checks.
        call("POST", "/item_likes", ann + "&item_id=" + itemId);
        assertEquals(0, call("GET", "/notifications?" + ann, null).size());
        call("POST", "/item_likes", bo + "&item_id=" + itemId);
        call("POST", "/users/" + boId + "/following", bo + "&id=" + annId);
        JsonNode notes = call("GET", "/notifications?" + ann, null);
        // The follow came after the like yet sits at index 0, so notifications are expected newest
        // first.
        assertEquals(2, notes.size());
        JsonNode follow = notes.get(0);
        assertEquals("user", follow.get("notable_type").asText());
        assertEquals(boId, follow.get("notable_id").asLong());
        JsonNode like = notes.get(1);
        assertEquals("item", like.get("notable_type").asText());
        assertEquals(itemId, like.get("notable_id").asLong());
        assertEquals(boId, like.get("user").get("id").asLong());
        // updated_at must parse as a timestamp with a numeric zone offset, not with a Z suffix or
        // milliseconds.
        assertNotNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(like.get("updated_at").asText()));
        assertTrue(call("GET", "/liked_items?" + bo, null).toString().contains(String.valueOf(itemId)));
        JsonNode community = call("GET", "/community_outfits?" + bo, null);
        assertEquals(outfitId, community.get(0).get("id").asLong());
        // The outfit owner shows as followed because the viewer followed her a few lines earlier.
        assertTrue(community.get(0).get("user").get("isFollowed").asBoolean());

        // Taking the like back removes its notification, leaving only the follow.
        call("DELETE", "/item_likes/" + itemId + "?" + bo + "&item_id=" + itemId, null);
        assertEquals(1, call("GET", "/notifications?" + ann, null).size());
        // Setting unread to false hides the follow too, so the listing holds only unread
        // notifications.
        call("PUT", "/notifications/" + follow.get("id").asLong(), ann + "&notification[unread]=false");
        assertEquals(0, call("GET", "/notifications?" + ann, null).size());

        // With likes_on_closet off, the outfit like below still counts toward like_count but
        // creates no notification.
        call("PUT", "/users/" + annId + "/notification_settings", ann + "&notification_preferences[likes_on_closet]=false");
        call("POST", "/outfit_likes", bo + "&outfit_id=" + outfitId);
        assertEquals(0, call("GET", "/notifications?" + ann, null).size());
        assertEquals(1, call("GET", "/community_outfits/" + outfitId + "?" + bo, null).get("like_count").asInt());
    }

    @Test
    public void savedLooksHoldBothKindsWhileTheyCanBeSeen() throws IOException {
        String ann = signUp("ann", "female");
        String bo = signUp("bo", "female");
        long outfitId = outfit(userId(ann), "dinner");
        // Street style looks exist without any setup; the first one listed is the one that gets
        // saved.
        long lookId = call("GET", "/streetstyles?" + bo, null).get(0).get("id").asLong();
        // Saving answers the stored record with the saved look embedded under savable.
        assertTrue(call("POST", "/saved_looks", bo + "&savable_type=Streetstyle&savable_id=" + lookId).has("savable"));
        call("POST", "/saved_looks", bo + "&savable_type=Outfit&savable_id=" + outfitId);
        assertEquals(2, call("GET", "/saved_looks?" + bo, null).size());

        // Makes the outfit private directly in the store; the saved listing is expected to drop it
        // while the street style stays.
        backend.store.table("outfits").get(outfitId).put("public", false);
        JsonNode saved = call("GET", "/saved_looks?" + bo, null);
        assertEquals(1, saved.size());
        assertEquals("Streetstyle", saved.get(0).get("savable_type").asText());
        // Another user's private outfit is answered with 404 rather than a restricted view.
        call("GET", "/community_outfits/" + outfitId + "?" + bo, null);
        assertEquals(404, status);
    }

    @Test
    public void aListMadeWithItemsAndOutfitsReadsBackAndRemovesItsMembers() throws IOException {
        String ann = signUp("ann", "female");
        long annId = userId(ann);
        long shirt = item(annId, "shirt", 1);
        long skirt = item(annId, "skirt", 2);
        long outfitId = outfit(annId, "travel", shirt, skirt);
        // item_ids[] and outfit_ids[] become arrays; member_count counts both kinds, one item plus
        // one outfit giving 2.
        call("POST", "/lists", ann + "&name=Trip&item_ids[]=" + shirt + "&outfit_ids[]=" + outfitId);
        JsonNode lists = call("GET", "/lists?" + ann, null);
        assertEquals(1, lists.size());
        assertEquals(2, lists.get(0).get("member_count").asInt());
        long listId = lists.get(0).get("id").asLong();

        JsonNode list = call("GET", "/lists/" + listId + "?" + ann, null);
        assertEquals("Trip", list.get("name").asText());
        assertEquals(shirt, list.get("items").get(0).get("id").asLong());
        // Outfits inside a list come expanded with their own items, here both the shirt and the
        // skirt.
        assertEquals(2, list.get("outfits").get(0).get("items").size());

        // removed reports whether a member was actually taken out: true the first time, false when
        // the shirt is already gone.
        assertTrue(call("DELETE", "/lists/" + listId + "/items/" + shirt + "?" + ann, null).get("removed").asBoolean());
        assertFalse(call("DELETE", "/lists/" + listId + "/items/" + shirt + "?" + ann, null).get("removed").asBoolean());
        assertTrue(call("DELETE", "/lists/" + listId + "/outfits/" + outfitId + "?" + ann, null).get("removed").asBoolean());
        // A user who does not own the list gets 404 for it.
        call("GET", "/lists/" + listId + "?" + signUp("bo", "male"), null);
        assertEquals(404, status);
        assertTrue(call("DELETE", "/lists/" + listId + "?" + ann, null).get("destroyed").asBoolean());
    }

    @Test
    public void sharingAListOrTheWishlistAnswersSharedAndABadEmailAnError() throws IOException {
        String ann = signUp("ann", "female");
        long listId = call("POST", "/lists", ann + "&name=Gifts").get("id").asLong();
        // The suffix ends with an empty emails[] value so each request appends its own second
        // address.
        String share = "&wishlist=false&text=Look&emails[]=cy%40example.com&emails[]=";
        assertTrue(call("POST", "/lists/" + listId + "/share", ann + share + "dee%40example.com").get("Shared").asBoolean());
        // An address without an at sign fails the whole share with 422, and the error text names
        // the bad address.
        JsonNode bad = call("POST", "/lists/" + listId + "/share", ann + share + "dee");
        assertEquals(422, status);
        assertTrue(bad.get("error").asText().contains("dee"));
        // List id 0 matches no list, so a list share answers 404, but a wishlist share needs no
        // list and succeeds with the same id.
        call("POST", "/lists/0/share", ann + share + "dee%40example.com");
        assertEquals(404, status);
        assertTrue(call("POST", "/lists/0/share", ann + "&wishlist=true&text=Wish&emails[]=cy%40example.com").get("Shared").asBoolean());
        // Only the two successful shares are stored; the rejected address and the missing list add
        // no rows.
        assertEquals(2, backend.store.count("shares", s -> true));
    }

    @Test
    public void styleStatsCountWhatTheScreenUnlocksAndBulkPricesFillTheShelves() throws IOException {
        String ann = signUp("ann", "female");
        long annId = userId(ann);
        StringBuilder prices = new StringBuilder(ann);
        for (int i = 0; i < 10; i++) {
            // Six items take color 1 and four take color 2, so the top color's share is 6 / 10 =
            // 0.6; the prices queued for later run from 10 to 19.
            long id = item(annId, "top" + i, i < 6 ? 1 : 2);
            prices.append("&updates[][item_id]=").append(id).append("&updates[][field]=price&updates[][value]=").append(10 + i);
        }
        JsonNode stats = call("GET", "/users/" + annId + "/style_stats?" + ann, null);
        assertEquals(10, stats.get("user_items_count").asInt());
        assertEquals(0, stats.get("user_outings_count").asInt());
        // No checkins exist yet, so there are no outings and no worn items.
        assertEquals(0, stats.get("most_worn_items").size());
        JsonNode colors = stats.get("top_colors").get(0).get("colors");
        assertEquals("Black", colors.get(0).get("name").asText());
        assertEquals(0.6, colors.get(0).get("percent").asDouble(), 1e-9);

        // Each update is an item_id, field and value triple under updates[], one per item, all
        // sent in a single request.
        assertTrue(call("POST", "/bulk_item_updates", prices.toString()).get("success").asBoolean());
        for (int i = 0; i < 5; i++) {
            // Five checkins on five different days, each wearing item id 1, give five outings and
            // a most-worn item with five wearings.
            insert(Stats.CHECKINS, Store.JSON.createObjectNode().put("user_id", annId).put("date", "2024-01-0" + (i + 1))
                    .set("item_ids", Store.JSON.createArrayNode().add(1)));
        }
        stats = call("GET", "/users/" + annId + "/style_stats?" + ann, null);
        assertEquals(5, stats.get("user_outings_count").asInt());
        assertEquals(5, stats.get("most_worn_items").get(0).get("wearings_count").asInt());
        assertEquals(10, stats.get("user_items_with_price_count").asInt());
        // The Tops shelf averages the ten prices: (10 + 11 + ... + 19) / 10 = 145 / 10 = 14.5.
        assertEquals(14.5, stats.get("price_per_shelf").get(0).get("Tops").get("price").asDouble(), 1e-9);
        // A price that is not a number rejects the bulk update with 422.
        call("POST", "/bulk_item_updates", ann + "&updates[][item_id]=1&updates[][field]=price&updates[][value]=cheap");
        assertEquals(422, status);
    }

    @Test
    public void recommendationsFollowTheGenderAndTheRefinementTags() throws IOException {
        String ann = signUp("ann", "female");
        String bo = signUp("bo", "female");
        String cy = signUp("cy", "male");
        long work = outfit(userId(bo), "work");
        long gym = outfit(userId(bo), "gym");
        outfit(userId(cy), "work");
        outfit(userId(ann), "work");
        // Of the four outfits, only the two from the other female user are recommended; the male
        // user's outfit and the viewer's own are left out.
        assertEquals(2, call("GET", "/recommendations?" + ann, null).size());
        // With the female tag set to work, only the matching work outfit remains; the male tag
        // list is sent empty.
        JsonNode refinement = call("POST", "/refinement", ann + "&female_refinement_tags[]=work&male_refinement_tags[]=");
        assertEquals("work", refinement.get("female_refinement_tags").get(0).asText());
        JsonNode recommended = call("GET", "/recommendations?" + ann, null);
        assertEquals(1, recommended.size());
        assertEquals(work, recommended.get(0).get("id").asLong());
        // Sending one empty tag clears the refinement, so both outfits come back and page 1 of
        // size 1 is expected to hold the gym outfit.
        call("POST", "/refinement", ann + "&female_refinement_tags[]=");
        assertEquals(gym, call("GET", "/recommendations?" + ann + "&page=1&page_size=1", null).get(0).get("id").asLong());
    }

    @Test
    public void theForecastIsTheSameForTheSamePlaceInItsUnits() throws IOException {
        // The forecast needs no token and takes latitude and longitude in the path; it must answer
        // identical JSON for the same point, with us units in New York and si units in Paris.
        JsonNode newYork = call("GET", "/forecast/40.7,-74.0", null);
        assertEquals("us", newYork.get("flags").get("units").asText());
        assertEquals(8, newYork.get("daily").get("data").size());
        JsonNode day = newYork.get("daily").get("data").get(0);
        assertTrue(day.get("temperatureMin").asDouble() < day.get("temperatureMax").asDouble());
        assertEquals(newYork, call("GET", "/forecast/40.7,-74.0", null));
        assertEquals("si", call("GET", "/forecast/48.85,2.35", null).get("flags").get("units").asText());
    }
}
