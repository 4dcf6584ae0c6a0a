/*
 * Runs the app's background media player as a Media3 session service and adds two side jobs that
 * read through the same on-disk cache as the player. onCreate builds the cache, an HTTP-backed
 * caching data source and an ExoPlayer, then hooks a listener whose events drive the side jobs.
 * When playback starts, the first part of the next queue item is read into the cache and progress
 * goes to PreloadStateHolder. On each track change, the item's ID3 tag is read and its embedded
 * picture goes to CoverArtStateHolder. Coroutines run in serviceScope and move disk and network
 * work to Dispatchers.IO; onDestroy cancels them before releasing the cache.
 */
package com.dranodex.sonara.playback

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.dranodex.sonara.data.CoverArtStateHolder
import com.dranodex.sonara.data.PreloadStateHolder
import com.dranodex.sonara.data.Track

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackService : MediaSessionService() {
    /**
     * Created in onCreate and shared by the player's data source, preloadTrack and
     * extractCoverArt, so bytes fetched by either side job can later be served to the player from
     * disk.
     */
    private var cache: SimpleCache? = null
    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null
    /**
     * Uses the main dispatcher with a SupervisorJob, so one failed preload or cover job does not
     * cancel the others; IO work is switched out explicitly.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        private const val LOGTAG = "Sonara/Playback"
        // 256 * 1024 * 1024 = 268,435,456 bytes; beyond this the least recently used cache spans
        // are evicted.
        private const val MAX_CACHE_SIZE = 256L * 1024 * 1024
        // 512 * 1024 = 524,288 bytes, which is 64 full reads of the 8 KiB preload buffer.
        private const val PRELOAD_SIZE = 512 * 1024
    }

    @UnstableApi
    override fun onCreate() {
        super.onCreate()

        // A SimpleCache locks its folder, and a second instance on the same folder fails until the
        // first is released, which is why onDestroy releases it.
        val cacheDirectory = File(cacheDir, "media_cache")
        val cacheEvictor = LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE)
        cache = SimpleCache(cacheDirectory, cacheEvictor)

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(10000)
            .setAllowCrossProtocolRedirects(true)

        // With FLAG_IGNORE_CACHE_ON_ERROR, a failed cache read makes the source fall back to the
        // network for the rest of the request instead of failing playback.
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(cache!!)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // Minimum buffer 2.5 s, maximum 5 s, 250 ms needed to start and 500 ms after a rebuffer; 2
        // s already played is kept, from a keyframe, for quick short seeks back.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                2500,
                5000,
                250,
                500
            )
            .setBackBuffer(2000, true)
            .build()

        player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                addAnalyticsListener(EventLogger())
            }

        mediaSession = MediaSession.Builder(this, player!!).build()

        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(LOGTAG, "Ошибка воспроизведения: ${error.message}", error)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.d(LOGTAG, "isPlaying: $isPlaying")
                // Each start or resume of playback starts a new preload of the next item, so
                // pausing and resuming repeats the read; the data already in the cache is then
                // served from disk.
                if (isPlaying) preloadNextTrack()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val state = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }
                Log.d(LOGTAG, "Playback state: $state")
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                Log.d(LOGTAG, "🔄 Смена трека: reason=$reason")
                // A null item, for example after the playlist is cleared, starts no cover
                // extraction.
                mediaItem?.let { serviceScope.launch { extractCoverArt(it) } }
            }
        })
    }

    /**
     * Works only on the next position in the queue: at index 2 of 5 it preloads index 3, and at
     * the last index, or with no player, it does nothing.
     */
    private fun preloadNextTrack() {
        val p = player ?: return
        val currentIndex = p.currentMediaItemIndex
        val mediaCount = p.mediaItemCount
        if (currentIndex + 1 < mediaCount) {
            val nextItem = p.getMediaItemAt(currentIndex + 1)
            nextItem.localConfiguration?.uri?.let { uri ->
                serviceScope.launch { preloadTrack(uri) }
            }
        }
    }

    /**
     * Reads up to PRELOAD_SIZE bytes from the start of the URI through a fresh cache-backed
     * source, which stores them in the shared cache; the bytes themselves are discarded. This
     * upstream factory keeps the default HTTP timeouts instead of the player's 10 s ones.
     */
    @UnstableApi
    private suspend fun preloadTrack(uri: Uri) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(LOGTAG, "Начинаю предзагрузку: $uri")
                PreloadStateHolder.startPreload()
                val cacheInstance = cache ?: return@withContext
                val dataSpec = DataSpec(uri)
                val cacheDataSource = CacheDataSource.Factory()
                    .setCache(cacheInstance)
                    .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                    .createDataSource()
                val buffer = ByteArray(8 * 1024)
                var totalRead = 0
                try {
                    cacheDataSource.open(dataSpec)
                    // Stops once at least PRELOAD_SIZE bytes are read or the source reports end of
                    // input (-1), so a file shorter than 512 KiB is read whole.
                    while (totalRead < PRELOAD_SIZE) {
                        val bytesRead = cacheDataSource.read(buffer, 0, buffer.size)
                        if (bytesRead <= 0) break
                        totalRead += bytesRead
                        PreloadStateHolder.updateProgress(totalRead, PRELOAD_SIZE)
                    }
                } finally {
                    cacheDataSource.close()
                }
                Log.d(LOGTAG, "Предзагрузка завершена: $totalRead байт")
                PreloadStateHolder.finishPreload()
            } catch (e: Exception) {
                Log.e(LOGTAG, "Ошибка предзагрузки: ${e.message}", e)
                PreloadStateHolder.cancelPreload()
            }
        }
    }

    /**
     * Reads only the ID3v2 tag at the start of the file, through the cache, and stores the picture
     * found (or null) under the URI string. An entry already present for the URI skips the whole
     * read, so each URI is looked up once per holder state.
     */
    @UnstableApi
    internal suspend fun extractCoverArt(mediaItem: MediaItem) {
        val uri = mediaItem.localConfiguration?.uri?.toString() ?: return
        if (CoverArtStateHolder.coverArts.value.containsKey(uri)) {
            Log.d(LOGTAG, "✅ Обложка уже в кэше: $uri")
            return
        }
        withContext(Dispatchers.IO) {
            try {
                Log.d(LOGTAG, "📥 Извлекаю обложку: $uri")
                val cacheInstance = cache ?: return@withContext
                val dataSpec = DataSpec(Uri.parse(uri))
                val cacheDataSource = CacheDataSource.Factory()
                    .setCache(cacheInstance)
                    .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                    .createDataSource()
                try {
                    cacheDataSource.open(dataSpec)
                    val header = ByteArray(10)
                    val headerRead = cacheDataSource.read(header, 0, 10)
                    // A file shorter than the 10-byte tag header, or a single short first read,
                    // ends the extraction without updating the holder.
                    if (headerRead < 10) {
                        return@withContext
                    }

                    // Files that do not start with an ID3v2 tag, such as many non-MP3 formats, are
                    // left without an entry and will be read again on their next transition.
                    if (header[0].toInt().toChar() != 'I' || header[1].toInt().toChar() != 'D' || header[2].toInt().toChar() != '3') {
                        return@withContext
                    }

                    // Размер тега ID3 хранится в формате syncsafe (по 7 бит на байт)
                    val sizeBytes = (
                        (
                            (header[6].toInt() and 0x7F)
                                shl 21
                            ) or (
                            (header[7].toInt() and 0x7F)
                                shl 14
                            ) or (
                            (header[8].toInt() and 0x7F)
                                shl 7
                            ) or (header[9].toInt() and 0x7F)
                        )
                    // The size in the header excludes the header itself; bytes 6..9 = 00 00 02 01
                    // give (2 shl 7) or 1 = 257, so 267 bytes are read in total.
                    val tagSize = sizeBytes + 10
                    val tagStream = ByteArrayOutputStream()
                    tagStream.write(header, 0, 10)

                    val chunk = ByteArray(8 * 1024)
                    var totalBytesRead = 10
                    // Each read is capped at the bytes still missing from the tag, so no audio
                    // after it is fetched; a tag cut short by end of input is parsed as far as it
                    // goes.
                    while (totalBytesRead < tagSize) {
                        val bytesRead = cacheDataSource.read(
                            chunk,
                            0,
                            minOf(chunk.size, tagSize - totalBytesRead)
                        )
                        if (bytesRead <= 0) break
                        tagStream.write(chunk, 0, bytesRead)
                        totalBytesRead += bytesRead
                    }
                    val tagData = tagStream.toByteArray()
                    // Passes the count actually read, so a truncated tag limits how far the frame
                    // parsers look.
                    val coverArt = parseId3ApicFrame(tagData, totalBytesRead)
                    CoverArtStateHolder.updateCoverArt(uri, coverArt)
                } catch (e: Exception) {
                    Log.e(LOGTAG, "❌ Ошибка чтения: ${e.message}", e)
                } finally {
                    cacheDataSource.close()
                }
            } catch (e: Exception) {
                Log.e(LOGTAG, "❌ Ошибка извлечения: ${e.message}", e)
            }
        }
    }

    /**
     * Returns the raw image bytes of the first usable picture frame, or null when the data is not
     * an ID3v2 tag, has no such frame, or an index runs past the array, which is caught.
     */
    internal fun parseId3ApicFrame(data: ByteArray, length: Int): ByteArray? {
        if (length < 10) return null
        try {
            if (data[0].toInt().toChar() != 'I' ||
                data[1].toInt().toChar() != 'D' ||
                data[2].toInt().toChar() != '3'
            ) {
                return null
            }

            val version = data[3].toInt()
            val tagSize = (
                ((data[6].toInt() and 0x7F) shl 21) or
                    ((data[7].toInt() and 0x7F) shl 14) or
                    ((data[8].toInt() and 0x7F) shl 7) or
                    (data[9].toInt() and 0x7F)
                )
            val headerSize = 10
            // Clamps the frame scan to the bytes present: a header claiming 5,000 bytes with only
            // 1,200 read scans up to 1,200.
            val endPosition = minOf(headerSize + tagSize, length)

            // Version byte 2 uses 3-byte frame ids and 6-byte frame headers; any other value is
            // treated as the 4-byte, 10-byte-header layout.
            if (version == 2) return parseId3v22(data, headerSize, endPosition)
            return parseId3v23v24(data, headerSize, endPosition, version)
        } catch (e: Exception) {
            return null
        }
    }

    private fun parseId3v22(data: ByteArray, startPos: Int, tagEnd: Int): ByteArray? {
        var pos = startPos
        // Stops while fewer than 6 bytes remain, so a frame header always fits before it is read.
        while (pos < tagEnd - 6) {
            val frameId = String(data, pos, 3, Charsets.US_ASCII)
            // Frame size is a plain 24-bit big-endian number: 00 01 00 gives 256.
            val frameSize =
                ((data[pos + 3].toInt() and 0xFF) shl 16) +
                ((data[pos + 4].toInt() and 0xFF) shl 8) +
                (data[pos + 5].toInt() and 0xFF)
            val frameDataStart = pos + 6
            // A zero size marks padding after the last frame, and a size running past the tag end
            // means the rest cannot be trusted; both end the scan.
            if (frameSize <= 0 || frameDataStart + frameSize > tagEnd) break
            if (frameId == "PIC") {
                // The frame body is one encoding byte, a three-byte image format, one picture-type
                // byte, a terminated description and then the image, so four bytes are skipped
                // before the description.
                var extractPos = frameDataStart
                val encoding = data[extractPos].toInt() and 0xFF
                extractPos++
                extractPos += 3
                extractPos++
                // Пропуск описания: в UTF-16 оно завершается двумя нулевыми байтами
                when (encoding) {
                    // UTF-16 text is scanned in two-byte steps from the description start, and
                    // only an aligned 00 00 pair ends it; a single zero byte inside a character
                    // does not.
                    1, 2 -> while (extractPos < frameDataStart + frameSize - 1) {
                        if (data[extractPos].toInt() == 0 && data[extractPos + 1].toInt() == 0) {
                            extractPos += 2
                            break
                        }
                        extractPos += 2
                    }
                    else -> {
                        while (extractPos < frameDataStart + frameSize && data[extractPos].toInt() != 0) {
                            extractPos++
                        }
                        extractPos++
                    }
                }
                val pictureStart = extractPos
                // Everything from after the description to the frame end is the image; a picture
                // with no bytes left is skipped and the scan goes on to the next frame.
                val pictureSize = (frameDataStart + frameSize) - pictureStart
                if (pictureSize > 0 && pictureStart + pictureSize <= data.size) {
                    return data.copyOfRange(pictureStart, pictureStart + pictureSize)
                }
            }
            pos = frameDataStart + frameSize
        }
        return null
    }

    /**
     * Handles ID3v2.3 and v2.4 frames, which differ only in how the frame size is stored.
     */
    private fun parseId3v23v24(
        data: ByteArray,
        startPos: Int,
        tagEnd: Int,
        version: Int
    ): ByteArray? {
        var pos = startPos
        // Leaves room for a full 10-byte frame header: four id bytes, four size bytes and two flag
        // bytes.
        while (pos < tagEnd - 10) {
            val frameId = String(data, pos, 4, Charsets.US_ASCII)
            // v2.4 stores frame sizes syncsafe, v2.3 as plain 32-bit big-endian; bytes 00 00 01 7F
            // mean 255 in v2.4 but 383 in v2.3.
            val frameSize = if (version >= 4) {
                ((data[pos + 4].toInt() and 0x7F) shl 21) +
                ((data[pos + 5].toInt() and 0x7F) shl 14) +
                ((data[pos + 6].toInt() and 0x7F) shl 7) +
                    (data[pos + 7].toInt() and 0x7F)
            } else {
                ((data[pos + 4].toInt() and 0xFF) shl 24) +
                ((data[pos + 5].toInt() and 0xFF) shl 16) +
                ((data[pos + 6].toInt() and 0xFF) shl 8) +
                    (data[pos + 7].toInt() and 0xFF)
            }
            val frameDataStart = pos + 10
            if (frameSize <= 0 || frameDataStart + frameSize > tagEnd) break
            if (frameId == "APIC") {
                var extractPos = frameDataStart
                val encoding = data[extractPos].toInt() and 0xFF
                extractPos++
                while (extractPos < frameDataStart + frameSize && data[extractPos].toInt() != 0) {
                    extractPos++
                }
                // The first step passes the MIME terminator, the second the picture-type byte.
                extractPos++
                extractPos++
                // Пропуск описания: в UTF-16 оно завершается двумя нулевыми байтами
                when (encoding) {
                    1, 2 -> while (extractPos < frameDataStart + frameSize - 1) {
                        if (data[extractPos].toInt() == 0 && data[extractPos + 1].toInt() == 0) {
                            extractPos += 2
                            break
                        }
                        extractPos += 2
                    }
                    else -> {
                        while (extractPos < frameDataStart + frameSize && data[extractPos].toInt() != 0) {
                            extractPos++
                        }
                        extractPos++
                    }
                }
                val pictureStart = extractPos
                val pictureSize = (frameDataStart + frameSize) - pictureStart
                if (pictureSize > 0 && pictureStart + pictureSize <= data.size) {
                    return data.copyOfRange(pictureStart, pictureStart + pictureSize)
                }
            }
            pos = frameDataStart + frameSize
        }
        return null
    }

    /**
     * Replaces the whole queue and starts playing at startIndex and startPositionMs; with no
     * player yet, the call does nothing.
     */
    fun loadPlaylist(tracks: List<Track>, startIndex: Int = 0, startPositionMs: Long = 0L) {
        Log.d(LOGTAG, "Загружаю плейлист: ${tracks.size} треков, startIndex: $startIndex")
        val mediaItems = tracks.map { track ->
            Log.d(LOGTAG, "Трек: ${track.title} -> ${track.contentUri}")
            MediaItem.fromUri(track.contentUri)
        }
        player?.apply {
            setMediaItems(mediaItems, startIndex, startPositionMs)
            prepare()
            play()
        }
    }

    /**
     * Every controller gets the same session; before onCreate or after onDestroy it is null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    /**
     * Swiping the app away stops playback and ends the service rather than keeping it running in
     * the background.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        player?.apply {
            pause()
            stop()
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    @UnstableApi
    override fun onDestroy() {
        // The scope is cancelled first, so preload and cover jobs are not resumed after the cache
        // they read through is released. The cache goes last, after the player that loads
        // through it.
        serviceScope.cancel()
        mediaSession?.run {
            player.release()
            release()
        }
        cache?.release()
        // Clearing the fields makes later calls such as loadPlaylist or preloadNextTrack return
        // without touching released objects.
        player = null
        mediaSession = null
        super.onDestroy()
    }
}
