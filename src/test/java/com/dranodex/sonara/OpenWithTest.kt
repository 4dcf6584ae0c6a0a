/*
 * Sends a VIEW intent for a content URI through the real launch path. A fake provider supplies the
 * name and bytes, and a shadow gives Robolectric the embedded picture by running the service's own
 * ID3 parser. The test checks the queue, title, list size and cover, then reopens the screen.
 */
package com.dranodex.sonara

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.dranodex.sonara.playback.PlaybackService
import com.dranodex.sonara.stubs.MusicHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * An audio file opened from a file manager, before the catalogue has loaded, goes first in
 * the list and plays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OpenWithTest.EmbeddedPicture::class])
class OpenWithTest {
    /** A file manager's provider: sunrise.mp3 (ID3v2.3, a 1024x768 cover) under a display name. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query gets one row holding only the display name, whatever the projection asks
         * for; the test expects this name as the track's title.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Утро.mp3")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("stubs/music/tracks/sunrise.mp3"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "audio/mpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Robolectric has no getEmbeddedPicture: this hands it the file's ID3 picture. */
    @Implements(MediaMetadataRetriever::class)
    class EmbeddedPicture : ShadowMediaMetadataRetriever() {
        /**
         * Stays empty until setDataSource reads the whole file through the provider.
         */
        private var file = ByteArray(0)

        @Implementation
        override fun setDataSource(context: Context, uri: Uri) {
            file = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }

        @Implementation
        fun getEmbeddedPicture(): ByteArray? = PlaybackService().parseId3ApicFrame(file, file.size)
    }

    @After
    fun stop() = AppHost.stop()

    @Test
    fun viewedFileGoesFirstAndPlays() {
        MusicHost.start()
        // Registers Files under the authority "files", which the URI below names.
        Robolectric.setupContentProvider(Files::class.java, "files")
        val uri = Uri.parse("content://files/audio/42")
        val activity = AppHost.launch(Intent(Intent.ACTION_VIEW, uri))
        val state = AppHost.viewModel(activity).state
        // Waits until the service's queue starts with the opened URI, which shows that it was put
        // first.
        assertTrue(AppHost.runUntil { AppHost.player?.takeIf { it.mediaItemCount > 0 }?.getMediaItemAt(0)?.localConfiguration?.uri == uri })
        val first = state.value.tracks.first()
        assertEquals("Утро.mp3", first.title)
        // Five tracks: the opened file plus the four catalogue tracks that the host serves.
        assertEquals(5, state.value.tracks.size)
        // The file's 1024x768 cover is expected on the Track at half size, 512x384.
        assertEquals(512 to 384, first.coverArt!!.width to first.coverArt!!.height)

        // Reopened while the service plays on: the new screen lists the service's queue as it is.
        val queue = AppHost.player!!.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).localConfiguration?.uri } }
        // Only the activity is rebuilt, so the service keeps playing the queue captured just
        // above.
        val reopened = AppHost.viewModel(AppHost.reopen()).state
        // currentIndex leaves -1 once the new view model has matched a current track.
        assertTrue(AppHost.runUntil { reopened.value.currentIndex >= 0 })
        assertEquals(queue, reopened.value.tracks.map { it.contentUri })
        assertEquals("Утро.mp3", reopened.value.tracks.first().title)
    }
}
