package uk.co.belvalin.desktop.ui.screens

/**
 * Private to this file; each entry's label is its text form.
 */
private enum class FootballFilter(val label: String) { TODAY("Today"), TOMORROW("Tomorrow"), UPCOMING("Upcoming") }
