package com.dranodex.sonara.data

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * StateHolder для обложек (ByteArray вместо Bitmap).
 */
object CoverArtStateHolder {

    private val _coverArts = MutableStateFlow<Map<String, ByteArray?>>(emptyMap())
    val coverArts: StateFlow<Map<String, ByteArray?>> = _coverArts.asStateFlow()
    private const val LOGTAG = "Sonara/CoverArt"

    /**
     * Обновляет обложку для трека.
     *
     * @param uri URI трека
     * @param bytes ByteArray обложки (может быть null)
     */
    fun updateCoverArt(uri: String, bytes: ByteArray?) {
        Log.d(LOGTAG, "📸 Обложка для $uri: ${bytes?.size ?: 0} байт")
        // Assigning a new map is what makes StateFlow emit. Mutating the current value in place
        // would not notify collectors.
        val currentMap = _coverArts.value.toMutableMap()
        // A null value records a track that has no cover, which differs from a key that is absent.
        currentMap[uri] = bytes
        _coverArts.value = currentMap
    }

    /**
     * Очищает все обложки.
     */
    fun clearAll() {
        _coverArts.value = emptyMap()
    }
}
