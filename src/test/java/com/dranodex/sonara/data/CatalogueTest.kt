package com.dranodex.sonara.data

import com.dranodex.sonara.stubs.MusicHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The catalogue from the music host's manifest.json. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private val repository = MusicRepository(RuntimeEnvironment.getApplication())

    @After
    fun stopHost() = MusicHost.stop()

    @Test
    fun loadsTheManifestsTracksInItsOrder() = runBlocking {
        MusicHost.start()
        val tracks = repository.loadAllTracks()
        val ids = listOf("sunrise", "noon", "sunset", "midnight")
        assertEquals(listOf("Рассвет", "Полдень", "Закат", "Полночь"), tracks.map { it.title })
        assertEquals(ids.map { "https://media.example/music/tracks/$it.mp3" }, tracks.map { it.contentUri.toString() })
        // For example, the id of sunrise is "sunrise".hashCode() widened to Long, so ids stay the
        // same from run to run.
        assertEquals(ids.map { it.hashCode().toLong() }, tracks.map { it.id })
    }
}
