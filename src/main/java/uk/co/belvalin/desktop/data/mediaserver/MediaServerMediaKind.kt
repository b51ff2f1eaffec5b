/*
 * Enumerates the categories stored in each media item's kind field.
 */
package uk.co.belvalin.desktop.data.mediaserver

enum class MediaServerMediaKind { MOVIE, SERIES, VIDEO, EPISODE, OTHER }
