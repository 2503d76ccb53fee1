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
    private int status;

    @Before
    public void start() throws IOException {
        backend = new Backend();
        root = "http://localhost:" + backend.start(0) + Backend.ROOT;
    }

    @After
    public void stop() {
        backend.stop();
    }

    private byte[] call(String method, String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : root + url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("auth_token", "mirrored-header");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(body);
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    private JsonNode call(String method, String path, String form) throws IOException {
        byte[] body = form == null ? null : form.getBytes(StandardCharsets.UTF_8);
        return Store.JSON.readTree(call(method, path, "application/x-www-form-urlencoded", body));
    }

    private JsonNode signUp(String email, String gender) throws IOException {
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
        assertEquals("ann", me.get("user_name").asText());
        assertEquals("Ann Lee", me.get("full_name").asText());
        assertEquals("1990-03-15", me.get("birthday").asText());
        assertEquals(0, me.get("items_count").asInt());
        assertEquals(me, call("GET", "/users/ann?auth_token=" + token, null));

        signUp("bo%40example.com", "male");
        call("PUT", "/users/" + id, "auth_token=" + token + "&user[email]=bo%40example.com&user[first_name]=Anna");
        assertEquals(422, status);
        JsonNode edited = call("PUT", "/users/" + id, "auth_token=" + token + "&user[first_name]=Anna"
                + "&user[public_closet]=false");
        assertEquals("Anna Lee", edited.get("full_name").asText());
        assertFalse(edited.get("public_closet").asBoolean());

        call("GET", "/me?auth_token=nope", null);
        assertEquals(401, status);
        call("GET", "/users/nobody?auth_token=" + token, null);
        assertEquals(404, status);
    }

    @Test
    public void facebookSignUpSignsInWithItsIdAndToken() throws IOException {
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
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0, (byte) 0xFF, (byte) 0xD9};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"a.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        body.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
                + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        String url = Store.JSON.readTree(call("POST", "/users/" + session.get("user_id") + "/avatar",
                "multipart/form-data; boundary=XyZ", body.toByteArray())).get("url").asText();
        assertEquals(200, status);
        assertTrue(url.startsWith("http://localhost:"));
        assertArrayEquals(jpeg, call("GET", url, null, null));
        assertEquals(url, call("GET", "/me?auth_token=" + token, null).get("avatar_url").asText());
    }

    @Test
    public void referenceListsAreBareArraysAndClosetListingsPageOrGoSince() throws IOException {
        JsonNode session = signUp("bo%40example.com", "male");
        String token = "?auth_token=" + session.get("token").asText();
        long id = session.get("user_id").asLong();
        JsonNode styles = call("GET", "/styles" + token + "&page=1&page_size=1000", null);
        assertTrue(styles.isArray());
        for (JsonNode style : styles) {
            assertFalse(style.get("name").asText(), style.get("style_type_name").asText().equals("Dresses"));
        }
        assertTrue(call("GET", "/placements" + token, null).isArray());

        ObjectNode kept = backend.store.insert("items", Store.JSON.createObjectNode().put("user_id", id));
        backend.store.insert("items", Store.JSON.createObjectNode().put("user_id", id).put("removed_from_closet", true));
        JsonNode page = call("GET", "/users/" + id + "/items" + token + "&page=1&page_size=1000", null);
        assertEquals(1, page.get("items").size());
        assertEquals(kept.get("id").asLong(), page.get("items").get(0).get("id").asLong());
        assertEquals(1, page.get("pagination").get("total_count").asInt());
        assertEquals(2, call("GET", "/users/" + id + "/items" + token + "&since=2000-01-01T00:00:00.000Z", null).size());
        assertEquals(0, call("GET", "/users/" + id + "/outfits" + token + "&page=1&since=2000-01-01+00:00:00", null).size());
        assertTrue(call("GET", "/users/" + id + "/outfits" + token + "&page=1", null).has("pagination"));
    }
}
