package com.dranodex.sonara.playback

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.media3.common.Player
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import com.dranodex.sonara.AppHost
import com.dranodex.sonara.data.CoverArtStateHolder
import com.dranodex.sonara.data.PreloadStateHolder
import com.dranodex.sonara.stubs.MusicHost
import com.dranodex.sonara.ui.MusicViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playback through MusicViewModel -> MediaController -> PlaybackService's ExoPlayer. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var viewModel: MusicViewModel
    private val state get() = viewModel.state.value
    /**
     * Throws if no controller has connected yet; it is only read after launchPlaying has waited
     * for playback.
     */
    private val player get() = AppHost.player!!

    private fun launchPlaying() {
        PreloadStateHolder.cancelPreload()
        CoverArtStateHolder.clearAll()
        MusicHost.start()
        viewModel = AppHost.viewModel(AppHost.launch())
        assertTrue(AppHost.runUntil { state.isPlaying })
    }

    /**
     * Lists the queue's URIs in the player's order, for comparison with the screen's tracks.
     */
    private fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri }

    @After
    fun stop() = AppHost.stop()

    @Test
    fun queuesTheScreensTracksAndPlays() {
        launchPlaying()
        assertEquals(state.tracks.map { it.contentUri }, queue())
        assertEquals(player.currentMediaItemIndex, state.currentIndex)

        // Two tracks on, so that the pager's scroll passes a page it must not select.
        val target = (state.currentIndex + 2) % state.tracks.size
        // The call goes to the service directly, so the screen's index has to follow the player
        // rather than drive it.
        AppHost.service.get().loadPlaylist(state.tracks, target)
        AppHost.runUntil(1_000)
        assertEquals(state.tracks.map { it.contentUri }, queue())
        assertEquals(target, player.currentMediaItemIndex)
        assertEquals(target, state.currentIndex)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun togglePausesResumesAndRequeuesAnEmptyQueue() {
        launchPlaying()
        viewModel.togglePlayPause()
        assertTrue(AppHost.runUntil { !state.isPlaying })
        viewModel.togglePlayPause()
        assertTrue(AppHost.runUntil { state.isPlaying })

        // Empties the queue on the player side; toggling afterwards must queue the screen's tracks
        // again.
        player.clearMediaItems()
        assertTrue(AppHost.runUntil { !state.isPlaying })
        viewModel.togglePlayPause()
        assertTrue(AppHost.runUntil { state.isPlaying && queue() == state.tracks.map { it.contentUri } })
    }

    @Test
    fun seekKeepsPlayOrPauseAndTheIndexFollowsThePlayer() {
        launchPlaying()
        viewModel.seekToTrack(2)
        assertTrue(AppHost.runUntil(1_000) { state.currentIndex == 2 })
        assertTrue(AppHost.runUntil { state.isPlaying })
        viewModel.togglePlayPause()
        assertTrue(AppHost.runUntil { !state.isPlaying })
        viewModel.seekToTrack(1)
        assertTrue(AppHost.runUntil(1_000) { state.currentIndex == 1 })
        // Expects no playback to start within 500 ms after a seek made while paused.
        assertFalse(AppHost.runUntil(500) { state.isPlaying })

        // The index is one past the end; the test expects it to be ignored and the index to stay
        // at 1.
        viewModel.seekToTrack(state.tracks.size)
        AppHost.runUntil(500)
        assertEquals(1, state.currentIndex)

        viewModel.togglePlayPause()
        // Resumed on track 1, the test waits up to six seconds for the player to reach track 2 by
        // itself.
        assertTrue(AppHost.runUntil(6_000) { state.currentIndex == 2 })
    }

    @Test
    fun playingPreloadsTheNextTrack() {
        launchPlaying()
        if (player.currentMediaItemIndex == state.tracks.lastIndex) viewModel.seekToTrack(0) // the last has no next
        // 1f means full progress; the view model's state and the holder must agree once preloading
        // ends.
        assertTrue(AppHost.runUntil { state.preloadProgress == 1f && !state.isPreloadingNext })
        assertEquals(1f, PreloadStateHolder.progress.value)
        assertFalse(PreloadStateHolder.isPreloading.value)
    }

    @Test
    fun currentTracksCoverComesFromItsId3Tag() {
        launchPlaying()
        // Expected cover widths by file name; a track missing from this map must get no entry at
        // all.
        val sizes = mapOf("sunrise.mp3" to 1024, "noon.mp3" to 64, "sunset.mp3" to 64)
        state.tracks.forEachIndexed { index, track ->
            viewModel.seekToTrack(index)
            val uri = track.contentUri.toString()
            val size = sizes[track.contentUri.lastPathSegment]
            if (size == null) {
                AppHost.runUntil(1_000)
                assertFalse(state.coverArts.containsKey(uri))
            } else {
                assertTrue(AppHost.runUntil { state.coverArts[uri] != null })
                val picture = state.coverArts.getValue(uri)!!
                assertEquals(size, BitmapFactory.decodeByteArray(picture, 0, picture.size).width)
                // assertEquals on arrays compares references, so the state must hold the very
                // array that the holder holds.
                assertEquals(picture, CoverArtStateHolder.coverArts.value[uri])
            }
        }
    }

    @Test
    fun swipingAwayStopsAndDestroyingReleases() {
        launchPlaying()
        val service = AppHost.service.get()
        val exoPlayer = player as ExoPlayer
        // Stands in for the user swiping the app away from recents; the service must pause, go
        // idle and stop itself.
        service.onTaskRemoved(Intent())
        assertFalse(exoPlayer.playWhenReady)
        assertEquals(Player.STATE_IDLE, exoPlayer.playbackState)
        assertTrue(shadowOf(service).isStoppedBySelf)

        AppHost.service.destroy()
        assertTrue(exoPlayer.isReleased)
        assertTrue(service.sessions.isEmpty())
        // After release the cache folder must be unlocked, so that a later SimpleCache on
        // media_cache can open it.
        assertFalse(SimpleCache.isCacheFolderLocked(File(service.cacheDir, "media_cache")))
    }
}
