package uk.co.belvalin.desktop.ui.player

/**
 * Fixes the index so each item gets its own no-argument click handler.
 */
private class QuickChannelItemAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
