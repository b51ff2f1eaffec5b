/*
 * Lists home shortcuts, each with a display name and a BelvaLinHomeShortcutGroup. Four sit in
 * TOP_RIGHT, and only ACCOUNTS sits in BOTTOM_RIGHT.
 */
package uk.co.belvalin.desktop.data.iptv

enum class BelvaLinHomeShortcut(
    val displayName: String,
    val group: BelvaLinHomeShortcutGroup
) {
    FAVOURITES("Favourites", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    MULTIVIEW("MultiView", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    /**
     * The SPORTS constant is shown as Football.
     */
    SPORTS("Football", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    SEARCH("Search", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    ACCOUNTS("Accounts", BelvaLinHomeShortcutGroup.BOTTOM_RIGHT)
}
