package backend;

/**
 * Outfits, the rows of table "outfits": a user's outfits as the sync pages through them (a deleted
 * outfit keeps its row with deleted_at set). Making, changing and deleting outfits come with the
 * outfits area.
 */
final class Outfits {

    Outfits(Router router, Store store) {
        router.get("/users/{}/outfits", r -> Items.listing(store, r, "outfits", "deleted_at"));
    }
}
