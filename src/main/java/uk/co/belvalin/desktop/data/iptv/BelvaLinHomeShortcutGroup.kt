/*
 * Names the two groups a BelvaLinHomeShortcut can be placed in.
 */
package uk.co.belvalin.desktop.data.iptv

enum class BelvaLinHomeShortcutGroup {
    TOP_RIGHT,
    BOTTOM_RIGHT
}
