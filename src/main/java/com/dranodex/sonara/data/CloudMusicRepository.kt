/*
 * Fetches a JSON manifest through a Retrofit client that is built lazily. Each entry in it becomes
 * a cloud Track whose URI points into the tracks folder under the base URL. Any failure is logged
 * and yields an empty list instead of an exception.
 */
package com.dranodex.sonara.data

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class CloudMusicRepository(
    private val context: Context
) {

    companion object {
        private const val TAG = "CloudMusicRepo"
        private const val BASE_URL = "https://media.example/music/"
        private const val TRACKS_FOLDER = "tracks/"
    }

    /**
     * Built on first use. The interceptor logs full request and response bodies, and the connect
     * and read timeouts are 30 seconds each.
     */
    private val api: MusicApi by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MusicApi::class.java)
    }

    suspend fun loadCloudTracks(): List<Track> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Загружаю manifest с $BASE_URL")
            val manifest = api.getManifest()
            Log.d(TAG, "Получено треков: ${manifest.tracks.size}")

            val tracks = manifest.tracks.map { dto ->
                // Объединяем BASE_URL + TRACKS_FOLDER + audioUrl
                val fullUrl = "$BASE_URL$TRACKS_FOLDER${dto.audioUrl}"
                Log.d(TAG, "Трек: ${dto.title} -> $fullUrl")
                
                // Derived from String.hashCode, so equal string ids always give the same Long, and
                // the value stays within Int range.
                Track(
                    id = dto.id.hashCode().toLong(),
                    contentUri = Uri.parse(fullUrl),
                    title = dto.title,
                    isCloud = true
                )
            }
            Log.d(TAG, "Итого треков: ${tracks.size}")
            tracks
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка загрузки: ${e.message}", e)
            emptyList()
        }
    }
}
