/*
 * Builds the app's track list by delegating to CloudMusicRepository on the IO dispatcher. Only
 * cloud tracks are returned, and a failed load arrives here as an empty list.
 */
package com.dranodex.sonara.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MusicRepository(
    private val context: Context
) {

    private val LOGTAG = "Sonara/MusicRepo"
    private val cloudRepository = CloudMusicRepository(context)

    suspend fun loadAllTracks(): List<Track> = withContext(Dispatchers.IO) {
        Log.d(LOGTAG, "Загружаю облачные треки...")
        val cloud = cloudRepository.loadCloudTracks()
        Log.d(LOGTAG, "Загружено треков: ${cloud.size}")
        cloud
    }
}
