package uk.co.belvalin.desktop.ui.screens
