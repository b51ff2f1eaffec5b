package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun XtreamClient.categoryRequest(
    session: XtreamSession,
    action: String,
    description: String,
): Result<List<XtreamCategory>> = withContext(Dispatchers.IO) {
    runCatching {
        val payload = execute(apiUri(session, mapOf("action" to action)), description)
        val categories = parseArrayPayload(payload, arrayOf("categories"))
        buildList {
            for (index in 0 until categories.length()) {
                // Entries that are not objects or lack an id or name are skipped rather than
                // failing the request, so a success can be an empty list.
                val category = categories.optJSONObject(index) ?: continue
                val id = cleanString(category.optString("category_id")) ?: continue
                val name = cleanString(category.optString("category_name")) ?: continue
                add(XtreamCategory(id, name))
            }
        }
    }
}
