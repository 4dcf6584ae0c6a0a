package com.dranodex.sonara.ui

import com.dranodex.sonara.data.Track

/**
 * What MainScreen shows. The screen opens on the loading view; currentIndex is -1 while no track
 * is current. coverArts maps a track's URI string to its ID3 picture bytes.
 */
data class PlayerUiState(
    val tracks: List<Track> = emptyList(),
    val isLoading: Boolean = true,
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isPreloadingNext: Boolean = false,
    val preloadProgress: Float = 0f,
    val coverArts: Map<String, ByteArray?> = emptyMap()
)
