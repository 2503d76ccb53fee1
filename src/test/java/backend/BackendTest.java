/*
 * Exercises the account and closet endpoints of a fresh Backend per test: signup, login by
 * password or by Facebook id and token, profile reads and edits, multipart uploads of avatars and
 * item images, reference lists, closet paging and since-queries, the item lifecycle, catalog
 * search and checkins. Two call helpers share one connection path: the byte variant takes absolute
 * URLs and any content type and returns raw bytes, while the JSON variant form-encodes a string
 * and parses the answer. Users come from the signup endpoint, and some rows are inserted straight
 * into backend.store to set flags the API would not expose.
 */
package backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BackendTest {

    private Backend backend;
    private String root;
    /**
     * Overwritten by every call, so a status assertion must come right after the request it
     * checks.
     */
    private int status;

    @Before
    public void start() throws IOException {
        backend = new Backend();
        // Port 0 lets the server choose a free port; start returns it, and ROOT prefixes every
        // relative path.
        root = "http://localhost:" + backend.start(0) + Backend.ROOT;
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Paths starting with http are used as they are, which the avatar and delete checks need
     * because the server answers absolute URLs; the body comes back as raw bytes so binary content
     * compares exactly.
     */
    private byte[] call(String method, String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : root + url).openConnection();
        c.setRequestMethod(method);
        // Every request carries an auth_token header; the tests still pass their real tokens as
        // form or query fields.
        c.setRequestProperty("auth_token", "mirrored-header");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(body);
        }
        status = c.getResponseCode();
        // For statuses of 400 and up, getInputStream throws, so the error stream supplies the body
        // instead.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    private JsonNode call(String method, String path, String form) throws IOException {
        byte[] body = form == null ? null : form.getBytes(StandardCharsets.UTF_8);
        // Form strings go out as application/x-www-form-urlencoded, and every answer is parsed as
        // JSON.
        return Store.JSON.readTree(call(method, path, "application/x-www-form-urlencoded", body));
    }

    private JsonNode signUp(String email, String gender) throws IOException {
        // The birthday is sent month first and is expected back unchanged from /me.
        return call("POST", "/signup", "user[password_confirmation]=secret1&user[first_name]=Ann&user[last_name]=Lee"
                + "&user[email]=" + email + "&user[password]=secret1&user[birthday]=03-15-1990&user[country]=US"
                + "&user[zip_code]=10001&user[gender]=" + gender);
    }

    @Test
    public void signUpSignInAndEditTheProfile() throws IOException {
        JsonNode session = signUp("ann%40example.com", "female");
        assertEquals(200, status);
        assertEquals("female", session.get("gender").asText());
        long id = session.get("user_id").asLong();
        assertTrue(id > 0);

        // An email differing only in letter case counts as taken, and errors comes back as a
        // single string.
        JsonNode taken = signUp("ANN%40example.com", "female");
        assertEquals(422, status);
        assertTrue(taken.get("errors").isTextual());

        call("POST", "/login", "email=ann%40example.com&password=wrong1&source_app=Android");
        assertEquals(422, status);
        String token = call("POST", "/login", "email=ann%40example.com&password=secret1&source_app=Android")
                .get("token").asText();
        assertEquals(200, status);

        JsonNode me = call("GET", "/me?auth_token=" + token + "&user_id=" + id, null);
        assertEquals(id, me.get("id").asLong());
        // user_name is expected to be the part of the email before the at sign, and full_name
        // joins first and last name.
        assertEquals("ann", me.get("user_name").asText());
        assertEquals("Ann Lee", me.get("full_name").asText());
        assertEquals("03-15-1990", me.get("birthday").asText());
        assertEquals(0, me.get("items_count").asInt());
        // Looking a user up by user_name returns exactly the same JSON as /me.
        assertEquals(me, call("GET", "/users/ann?auth_token=" + token, null));

        signUp("bo%40example.com", "male");
        // Taking another user's email fails the edit with 422; the retry without email succeeds
        // and changes the name.
        call("PUT", "/users/" + id, "auth_token=" + token + "&user[email]=bo%40example.com&user[first_name]=Anna");
        assertEquals(422, status);
        JsonNode edited = call("PUT", "/users/" + id, "auth_token=" + token + "&user[first_name]=Anna"
                + "&user[public_closet]=false");
        assertEquals("Anna Lee", edited.get("full_name").asText());
        assertFalse(edited.get("public_closet").asBoolean());

        // An unknown token answers 401, and an unknown user name answers 404.
        call("GET", "/me?auth_token=nope", null);
        assertEquals(401, status);
        call("GET", "/users/nobody?auth_token=" + token, null);
        assertEquals(404, status);
    }

    @Test
    public void facebookSignUpSignsInWithItsIdAndToken() throws IOException {
        // A Facebook signup stores fb_id and fb_token; login then needs both to match, and a wrong
        // token answers 422.
        call("POST", "/signup", "user[email]=cy%40example.com&user[password]=abcdef12&user[gender]=male"
                + "&user[fb_id]=42&user[fb_token]=fbtoken");
        call("POST", "/login", "fb_id=42&fb_token=other&source_app=Android");
        assertEquals(422, status);
        JsonNode session = call("POST", "/login", "fb_id=42&fb_token=fbtoken&source_app=Android");
        assertEquals(200, status);
        assertEquals("male", session.get("gender").asText());
    }

    @Test
    public void uploadedAvatarIsServedBackAtTheUrlItAnswers() throws IOException {
        JsonNode session = signUp("ann%40example.com", "female");
        String token = session.get("token").asText();
        // These bytes are the file content, expected back byte for byte from the served URL.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0, (byte) 0xFF, (byte) 0xD9};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Multipart body with boundary XyZ; the file part comes before the token part, so the
        // server must read the whole body before it can authenticate.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"a.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        body.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
                + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        String url = Store.JSON.readTree(call("POST", "/users/" + session.get("user_id") + "/avatar",
                "multipart/form-data; boundary=XyZ", body.toByteArray())).get("url").asText();
        assertEquals(200, status);
        assertTrue(url.startsWith("http://localhost:"));
        // The absolute URL goes through the byte helper and must return the uploaded bytes
        // unchanged.
        assertArrayEquals(jpeg, call("GET", url, null, null));
        assertEquals(url, call("GET", "/me?auth_token=" + token, null).get("avatar_image_url").asText());
    }

    @Test
    public void referenceListsAreBareArraysAndClosetListingsPageOrGoSince() throws IOException {
        JsonNode session = signUp("bo%40example.com", "male");
        String token = "?auth_token=" + session.get("token").asText();
        long id = session.get("user_id").asLong();
        // Styles come back as a bare array rather than a paged object, and the assertion message
        // names any Dresses style a male user should not get.
        JsonNode styles = call("GET", "/styles" + token + "&page=1&page_size=1000", null);
        assertTrue(styles.isArray());
        for (JsonNode style : styles) {
            assertFalse(style.get("name").asText(), style.get("style_type_name").asText().equals("Dresses"));
        }
        assertTrue(call("GET", "/placements" + token, null).isArray());

        // Inserted directly so that one item is flagged removed_from_closet, a state the paging
        // check needs.
        ObjectNode kept = backend.store.insert("items", Store.JSON.createObjectNode().put("user_id", id));
        backend.store.insert("items", Store.JSON.createObjectNode().put("user_id", id).put("removed_from_closet", true));
        // Paged listings hide removed items, so only the kept item appears and total_count is 1.
        JsonNode page = call("GET", "/users/" + id + "/items" + token + "&page=1&page_size=1000", null);
        assertEquals(1, page.get("items").size());
        assertEquals(kept.get("id").asLong(), page.get("items").get(0).get("id").asLong());
        assertEquals(1, page.get("pagination").get("total_count").asInt());
        // A since-query answers a bare array that includes removed items, so both rows come back;
        // both an ISO form with milliseconds and a space-separated form (+ is a space) are
        // accepted.
        assertEquals(2, call("GET", "/users/" + id + "/items" + token + "&since=2000-01-01T00:00:00.000Z", null).size());
        assertEquals(0, call("GET", "/users/" + id + "/outfits" + token + "&page=1&since=2000-01-01+00:00:00", null).size());
        // Without since, the outfit listing is the paged object with a pagination block.
        assertTrue(call("GET", "/users/" + id + "/outfits" + token + "&page=1", null).has("pagination"));
    }

    @Test
    public void anAddedItemIsListedChangedAndDeletedThenMissing() throws IOException {
        JsonNode session = signUp("ann%40example.com", "female");
        String auth = "auth_token=" + session.get("token").asText();
        String items = "/users/" + session.get("user_id") + "/items";
        // Here the token part comes first; the returned URL is expected to become the item's
        // image_url through item_image_ids[]=1.
        String imageUrl = Store.JSON.readTree(call("POST", "/item_images", "multipart/form-data; boundary=XyZ",
                ("--XyZ\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + session.get("token").asText()
                + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"a.jpg\"\r\n\r\njpeg"
                + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8))).get("url").asText();
        // Empty fields are sent on purpose: an empty price is expected to read back as null, two
        // color ids become color_ids [6,2] with base color Red, item_style jeans places it under
        // Bottoms, and the work tag feeds keywords.
        JsonNode item = call("POST", items, auth + "&item[brand_name]=Northline&item[retailer_name]=&item[color_id]=6"
                + "&item[color2_id]=2&item[item_style]=jeans&item[favorite]=false&item[public]=true&item[fit]=0&item[price]="
                + "&item[sale]=false&item[size]=M&item[name]=&item[archived]=&item[bought_on]=&item[tag_list][]=work"
                + "&item[fabric_id]=2&item[fabric2_id]=&item[pattern_id]=&item[pattern2_id]=&item[item_image_ids][]=1");
        assertEquals(200, status);
        assertEquals("[6,2]", item.get("color_ids").toString());
        assertEquals("Red", item.get("base_color_name").asText());
        assertEquals("Bottoms", item.get("placement").asText());
        assertEquals(imageUrl, item.get("image_url").asText());
        assertTrue(item.get("price").isNull());
        assertTrue(item.get("keywords").asText().contains("work"));
        // The closet listing must return the item exactly as the create call answered it.
        assertEquals(item, call("GET", items + "?" + auth, null).get("items").get(0));

        String path = items + "/" + item.get("id");
        // extra_wearings_count 3 is expected to show as wearings_count 3, and an update without
        // tags keeps the existing tag list.
        JsonNode changed = call("PUT", path, auth + "&item[price]=12.5&item[extra_wearings_count]=3&item[public]=false");
        assertEquals(12.5, changed.get("price").asDouble(), 0);
        assertEquals(3, changed.get("wearings_count").asInt());
        assertEquals("[\"work\"]", changed.get("tag_list").toString());
        JsonNode other = signUp("bo%40example.com", "male");
        // Another user sees the now private item reduced to its id, owner id and public flag.
        assertEquals("{\"id\":1,\"user_id\":1,\"public\":false}",
                call("GET", "/items/1?auth_token=" + other.get("token").asText(), null).toString());
        // The like row is inserted directly with likable_type Item so the likers endpoint has one
        // entry to list.
        backend.store.insert("likes", Store.JSON.createObjectNode().put("user_id", other.get("user_id").asLong())
                .put("likable_type", "Item").put("likable_id", 1));
        JsonNode liker = call("GET", "/items/1/likers?" + auth + "&page=1&page_size=200", null).get(0);
        assertEquals("bo", liker.get("user_name").asText());
        assertTrue(liker.has("isFollowed") && liker.has("avatar_image_url"));

        // The byte helper is used because deleting answers plain OK text, which is not JSON.
        assertEquals("OK", new String(call("DELETE", root + path + "?" + auth, null, null), StandardCharsets.UTF_8));
        // After deletion the item answers 404 and leaves the paged count at 0, but a since-query
        // still returns it flagged removed_from_closet.
        call("GET", path + "?" + auth, null);
        assertEquals(404, status);
        assertEquals(0, call("GET", items + "?" + auth, null).get("pagination").get("total_count").asInt());
        assertTrue(call("GET", items + "?" + auth + "&since=2000-01-01", null).get(0).get("removed_from_closet").asBoolean());

        // Catalog search needs no token and matches the query regardless of case; the jeans query
        // finds one entry for Male and a dress query finds none.
        JsonNode found = call("GET", "/catalog/search?q=JEANS&gender=Male", null);
        assertEquals(1, found.size());
        assertEquals("Lumen Denim", found.get(0).get("brand").asText());
        assertEquals(0, call("GET", "/catalog/search?q=dress&gender=Male", null).size());
    }

    @Test
    public void aCheckinOnADayIsAnEventOfThatMonthAndAWearing() throws IOException {
        JsonNode session = signUp("ann%40example.com", "female");
        String auth = "auth_token=" + session.get("token").asText();
        String items = "/users/" + session.get("user_id") + "/items";
        // Items created with only a name are enough to check in.
        long top = call("POST", items, auth + "&item[name]=Top").get("id").asLong();
        long skirt = call("POST", items, auth + "&item[name]=Skirt").get("id").asLong();
        // One checkin creates the outfit from item_ids in the given order and an outing whose with
        // text splits on commas into people; %2C+ encodes a comma and a space.
        JsonNode checkin = call("POST", "/checkins", auth + "&item_ids[]=" + top + "&item_ids[]=" + skirt + "&date=2024-05-17"
                + "&outfit[source_app]=Android&outfit[name]=Brunch&outfit[favorite]=false&outing[occasion]=Brunch"
                + "&outing[with]=Bo%2C+Cy&outing[location]=Cafe&outfit[tags][weather_tags][]=sunny&outfit[tags][custom_tags]=");
        assertEquals(200, status);
        long outfitId = checkin.get("outfit").get("id").asLong();
        assertEquals("[" + top + "," + skirt + "]", checkin.get("outfit").get("item_ids").toString());

        // Outings are looked up by a date in the month: a date in the same month finds the
        // checkin, a date in the next month finds nothing.
        JsonNode may = call("GET", "/outings?" + auth + "&date=2024-05-01", null);
        assertEquals(1, may.size());
        assertEquals(checkin.get("checkin_id").asLong(), may.get(0).get("id").asLong());
        assertEquals("2024-05-17", may.get(0).get("date").asText());
        assertEquals("Brunch", may.get(0).get("outfit_name").asText());
        assertEquals("[\"Bo\",\"Cy\"]", may.get(0).get("people").toString());
        assertEquals(0, call("GET", "/outings?" + auth + "&date=2024-06-17", null).size());
        // A single checkin reads back the same JSON as its entry in the outings list.
        assertEquals(may.get(0), call("GET", "/checkins/" + checkin.get("checkin_id") + "?" + auth, null));

        // The checkin counts as one wearing of the outfit, and its day becomes last_worn_date.
        JsonNode outfit = call("GET", "/users/" + session.get("user_id") + "/outfits/" + outfitId + "?" + auth, null);
        assertEquals(1, outfit.get("wearings_count").asInt());
        assertEquals("2024-05-17", outfit.get("last_worn_date").asText());
        JsonNode worn = call("GET", items + "/" + top + "?" + auth, null);
        assertEquals(1, worn.get("wearings_count").asInt());
        assertEquals(1, worn.get("outfits_count").asInt());

        // Deleting the checkin is expected to take the item's wearing back, returning its
        // wearings_count to 0.
        assertTrue(call("DELETE", "/checkins/" + checkin.get("checkin_id") + "?" + auth, null).get("deleted").asBoolean());
        assertEquals(0, call("GET", items + "/" + top + "?" + auth, null).get("wearings_count").asInt());
    }
}
