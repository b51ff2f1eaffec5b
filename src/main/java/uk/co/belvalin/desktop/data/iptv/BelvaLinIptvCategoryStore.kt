/*
 * Stores and applies per-section category preferences inside the account state JSON kept by
 * BelvaLinIptvStateStore. Each section's hidden, pinned and ordered ids sit under one shared key,
 * in a child object named by the section's enum name. Every read-modify-write holds the
 * BelvaLinIptvStateStore monitor, so a load, save or reset here never interleaves with another one
 * here. The top-level function then filters and sorts a provider's categories with the loaded
 * preferences.
 */
package uk.co.belvalin.desktop.data.iptv

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hidden, pinned and ordered categories, kept per account and per section in the account's state
 * file beside its favourites and progress.
 */
object BelvaLinIptvCategoryStore {
    /**
     * Top-level key in the state JSON; each section's preferences are a child object under it.
     */
    private const val KEY = "categoryPreferences"

    fun load(session: XtreamSession, section: BelvaLinIptvCategorySection): BelvaLinIptvCategoryPreferences =
        synchronized(BelvaLinIptvStateStore) {
            // optJSONObject gives null for a missing or non-object value, so a missing or
            // malformed entry also falls back to the default preferences.
            val json = BelvaLinIptvStateStore.readJson(session).optJSONObject(KEY)?.optJSONObject(section.name)
                ?: return@synchronized BelvaLinIptvCategoryPreferences()
            // Hidden and pinned become sets because only membership matters; orderedIds stays a
            // list because its index is the sort position.
            BelvaLinIptvCategoryPreferences(
                hiddenIds = json.ids("hiddenIds").toSet(),
                pinnedIds = json.ids("pinnedIds").toSet(),
                orderedIds = json.ids("orderedIds"),
            )
        }

    fun save(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
        preferences: BelvaLinIptvCategoryPreferences,
    ) = synchronized(BelvaLinIptvStateStore) {
        // The whole state is read so the write keeps favourites, progress and the other sections;
        // only this section's object is replaced.
        val json = BelvaLinIptvStateStore.readJson(session)
        val sections = json.optJSONObject(KEY) ?: JSONObject()
        // The section entry is rebuilt whole, so no key from an earlier save survives.
        sections.put(
            section.name,
            JSONObject()
                .put("hiddenIds", JSONArray(preferences.hiddenIds))
                .put("pinnedIds", JSONArray(preferences.pinnedIds))
                .put("orderedIds", JSONArray(preferences.orderedIds)),
        )
        // json.put returns the same object, so the full state with the updated sections is written
        // in one call.
        BelvaLinIptvStateStore.writeJson(session, json.put(KEY, sections))
    }

    fun resetSection(session: XtreamSession, section: BelvaLinIptvCategorySection) = synchronized(BelvaLinIptvStateStore) {
        val json = BelvaLinIptvStateStore.readJson(session)
        // Removing the entry makes load return defaults; the state is written back even when there
        // was nothing to remove.
        json.optJSONObject(KEY)?.remove(section.name)
        BelvaLinIptvStateStore.writeJson(session, json)
    }

    private fun JSONObject.ids(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        // Blank entries are dropped and repeats keep their first place: ["a", "", "b", "a"] gives
        // [a, b].
        return List(array.length()) { array.optString(it) }.filter { it.isNotBlank() }.distinct()
    }
}

/**
 * Hidden categories are dropped; pinned ones come first, then the saved order, then the rest in
 * the provider's order.
 */
fun applyBelvaLinIptvCategoryPreferences(
    categories: List<XtreamCategory>,
    preferences: BelvaLinIptvCategoryPreferences,
): List<XtreamCategory> {
    // Maps each saved id to its index; for a repeated id associate keeps the later index.
    val position = preferences.orderedIds.withIndex().associate { (index, id) -> id to index }
    // sortedWith is stable and false sorts before true, so pinned come first, each group follows
    // saved positions, and unsaved ids all share Int.MAX_VALUE and keep provider order. Categories
    // A, B, C, D with pinned {C} and order [D, A] give C, D, A, B.
    return categories.filterNot { it.id in preferences.hiddenIds }
        .sortedWith(compareBy({ it.id !in preferences.pinnedIds }, { position[it.id] ?: Int.MAX_VALUE }))
}
