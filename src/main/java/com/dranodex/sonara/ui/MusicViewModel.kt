/*
 * Drives the music screen by loading tracks from the repository, shuffling them, publishing them
 * as a PlayerUiState flow, starting PlaybackService and connecting a MediaController to its
 * session. The state combines the track load, the controller's listener callbacks, and the
 * cover-art and preload holders collected in init. Toggle and seek do nothing until the async
 * connection sets controller, and an external file opened earlier only changes the state until
 * then. When the connection completes, the code either sends the shuffled list or takes over the
 * queue the service already holds.
 */
package com.dranodex.sonara.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.dranodex.sonara.data.CoverArtExtractor
import com.dranodex.sonara.data.CoverArtStateHolder
import com.dranodex.sonara.data.MusicRepository
import com.dranodex.sonara.data.PreloadStateHolder
import com.dranodex.sonara.data.Track
import com.dranodex.sonara.playback.PlaybackService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Factory passes the application context, so keeping it for the ViewModel's lifetime does not hold
 * an activity.
 */
class MusicViewModel(private val appContext: Context) : ViewModel() {

    private val repository = MusicRepository(appContext)

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * Stays null until the session connection succeeds, and every playback command checks it
     * first.
     */
    private var controller: MediaController? = null
    /**
     * Kept so onCleared can release the connection even when it has not finished yet.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // The index comes from the controller rather than mediaItem, and -1 means no current
            // item, the same value connectToSession treats as nothing opened.
            val idx = controller?.currentMediaItemIndex ?: -1
            _state.update { it.copy(currentIndex = idx) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only buffering sets this flag, so ready, idle and ended all clear it.
            val isBuffering = playbackState == Player.STATE_BUFFERING
            _state.update { it.copy(isBuffering = isBuffering) }
        }
    }

    private val LOGTAG = "Sonara/ViewModel"

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Needs the extras to carry the Application; the cast throws otherwise.
                val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                return MusicViewModel(app.applicationContext) as T
            }
        }
    }

    /**
     * Each collector runs for the ViewModel's lifetime and writes only its own field through
     * update, so concurrent updates don't overwrite each other's fields.
     */
    init {
        loadTracksAndConnect()
        viewModelScope.launch {
            CoverArtStateHolder.coverArts.collect { coverArts ->
                _state.update { it.copy(coverArts = coverArts) }
            }
        }
        viewModelScope.launch {
            PreloadStateHolder.isPreloading.collect { isPreloading ->
                _state.update { it.copy(isPreloadingNext = isPreloading) }
            }
        }
        viewModelScope.launch {
            PreloadStateHolder.progress.collect { progress ->
                _state.update { it.copy(preloadProgress = progress) }
            }
        }
    }

    private fun loadTracksAndConnect() {
        viewModelScope.launch {
            try {
                Log.d(LOGTAG, "Загружаю треки...")
                val tracks = repository.loadAllTracks()
                Log.d(LOGTAG, "Загружено треков: ${tracks.size}")

                // 🔀 ПЕРЕМЕШИВАЕМ
                val shuffledTracks = tracks.shuffled()

                // 📋 ЛОГ: Покажи все треки
                Log.d(LOGTAG, "🔀 Треки перемешаны:")
                shuffledTracks.forEachIndexed { i, track ->
                    Log.d(LOGTAG, "  [$i] ${track.title}")
                }

                // isLoading is cleared before the service starts, so the list shows even if the
                // session connection fails. A file opened while loading stays first.
                _state.update { it.copy(tracks = it.tracks + shuffledTracks, isLoading = false) }

                // The service is started and not just bound before connecting, and
                // startForegroundService requires PlaybackService to enter the foreground soon
                // after.
                val intent = Intent(appContext, PlaybackService::class.java)
                appContext.startForegroundService(intent)

                connectToSession()
            } catch (e: Exception) {
                // On failure the list is emptied and no session is connected, which also drops a
                // file opened during loading, so the controls stay inert.
                Log.e(LOGTAG, "Ошибка загрузки треков: ${e.message}", e)
                _state.update { it.copy(tracks = emptyList(), isLoading = false) }
            }
        }
    }

    private fun connectToSession() {
        val token = SessionToken(
            appContext,
            ComponentName(appContext, PlaybackService::class.java)
        )
        val future = MediaController.Builder(appContext, token).buildAsync()
        controllerFuture = future

        future.addListener({
            // A failed or cancelled connection leaves controller null without retrying.
            val controller = try {
                future.get()
            } catch (e: Exception) {
                null
            }
            if (controller == null) return@addListener

            this.controller = controller
            controller.addListener(playerListener)

            // Only an empty controller gets the shuffled list, or any controller once a file opened
            // before the connection is current; if the service already holds a queue (for example
            // after this screen is recreated), the UI takes its order, index and play state instead
            // of replacing playback.
            val openedIndex = _state.value.currentIndex
            // For example, with an empty service queue, five tracks and nothing opened, startIndex
            // is a random value from 0 to 4; after playExternalUri ran during loading,
            // currentIndex is 0 and that track plays first.
            if ((controller.mediaItemCount == 0 || openedIndex >= 0) && _state.value.tracks.isNotEmpty()) {
                // 🎲 СЛУЧАЙНЫЙ СТАРТОВЫЙ ТРЕК, unless that opened file goes first
                val startIndex = openedIndex.takeIf { it >= 0 } ?: (0 until _state.value.tracks.size).random()
                Log.d(LOGTAG, "🎲 Случайный трек: $startIndex (${_state.value.tracks[startIndex].title})")
                sendPlaylistToController(startIndex)
            } else {
                // The UI list is rebuilt from the service queue's URIs, and items without a local
                // configuration are skipped.
                val queue = (0 until controller.mediaItemCount).mapNotNull { controller.getMediaItemAt(it).localConfiguration?.uri }
                // Tracks already known by URI keep their metadata, while unknown URIs get a
                // minimal Track with a hash-based id, as in playExternalUri.
                _state.update {
                    it.copy(
                        tracks = queue.map { uri ->
                            it.tracks.find { track -> track.contentUri == uri }
                                ?: Track(id = uri.hashCode().toLong(), contentUri = uri, title = getDisplayName(uri) ?: uri.lastPathSegment ?: "Unknown")
                        },
                        currentIndex = controller.currentMediaItemIndex,
                        isPlaying = controller.isPlaying
                    )
                }
            }
        }, MoreExecutors.directExecutor())
    }

    private fun sendPlaylistToController(startIndex: Int) {
        // Does nothing before connection or with an empty list.
        val c = controller ?: return
        val tracks = _state.value.tracks
        if (tracks.isEmpty()) return

        Log.d(LOGTAG, "Отправляю плейлист: ${tracks.size} треков")

        val items = tracks.map { MediaItem.fromUri(it.contentUri) }
        // Replaces the whole queue and starts at position 0 ms of startIndex.
        c.setMediaItems(items, startIndex, 0)
        c.prepare()
        c.play()
    }

    fun togglePlayPause() {
        val c = controller ?: return
        // An empty service queue is refilled from the UI list, and a currentIndex of -1 is clamped
        // to 0.
        if (c.mediaItemCount == 0) {
            sendPlaylistToController(_state.value.currentIndex.coerceAtLeast(0))
            return
        }
        if (c.isPlaying) {
            c.pause()
        } else {
            c.play()
        }
    }

    fun seekToTrack(index: Int) {
        val c = controller ?: return
        // Indices outside the controller's queue are ignored.
        if (index in 0 until c.mediaItemCount) {
            val wasPlaying = c.isPlaying
            // The play state from before the seek is applied again explicitly afterwards.
            c.seekToDefaultPosition(index)
            if (wasPlaying) {
                c.play()
            } else {
                c.pause()
            }
        }
    }

    override fun onCleared() {
        controller?.removeListener(playerListener)
        // releaseFuture cancels a pending connection or releases the connected controller.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onCleared()
    }
    fun playExternalUri(uri: Uri) {
        viewModelScope.launch {
            // Falls back from the provider's display name to the URI's last path segment, then to
            // "Unknown".
            val title = getDisplayName(uri) ?: uri.lastPathSegment ?: "Unknown"
            val externalTrack = Track(
                id = uri.hashCode().toLong(),
                contentUri = uri,
                title = title,
                hasMeta = false,
                coverArt = CoverArtExtractor.extractCoverArt(appContext, uri)
            )
            val currentTracks = _state.value.tracks.toMutableList()
            // Prepending moves every existing track down one index, which is why the whole queue
            // is sent again below.
            currentTracks.add(0, externalTrack) // добавляем в начало
            _state.update { it.copy(tracks = currentTracks, currentIndex = 0) }
            // Before connection only the state changes; connectToSession later sees currentIndex 0
            // and starts this track.
            val c = controller ?: return@launch
            // Пересоздаём список медиа и начинаем с нового трека
            val items = currentTracks.map { MediaItem.fromUri(it.contentUri) }
            c.setMediaItems(items, 0, 0)
            c.prepare()
            c.play()
        }
    }

    private fun getDisplayName(uri: Uri): String? {
        return try {
            // The query uses a null projection and reads only the first row, and use closes the
            // cursor.
            appContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) {
                    cursor.getString(nameIndex)
                } else null
            }
        } catch (_: Exception) { null }
    }
}
