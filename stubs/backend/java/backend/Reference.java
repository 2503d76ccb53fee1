package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * The reference lists the app syncs, each a bare array from stubs/backend/data/NAME.json. An entry
 * with a "gender" key (styles, placements) belongs to that gender only, and the signed-in user
 * gets those of their own.
 */
final class Reference {

    private static final List<String> LISTS = List.of("styles", "colors", "brands", "retailers", "fabrics",
            "patterns", "placements");

    Reference(Router router, Store store) {
        for (String name : LISTS) {
            router.get("/" + name, r -> list(store.data(name), store.user(r).get("gender").asText()));
        }
    }

    private static Reply list(ArrayNode entries, String gender) {
        ArrayNode result = Store.JSON.createArrayNode();
        for (JsonNode entry : entries) {
            if (!entry.has("gender") || entry.get("gender").asText().equals(gender)) {
                ObjectNode copy = entry.deepCopy();
                copy.remove("gender");
                result.add(copy);
            }
        }
        return Reply.json(result);
    }
}
