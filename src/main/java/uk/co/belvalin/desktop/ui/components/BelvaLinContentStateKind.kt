/*
 * The kinds of content state a component can show: info, empty or error.
 */
package uk.co.belvalin.desktop.ui.components

enum class BelvaLinContentStateKind {
    INFO,
    EMPTY,
    ERROR,
}
