/*
 * Checks both ends of loading: the catalogue titles replace the loading text, or, when every
 * request fails, the empty message appears.
 */
package com.dranodex.sonara

import com.dranodex.sonara.stubs.MusicHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launcher activity shows the loading screen, then the tracks or the empty message. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun stop() = AppHost.stop()

    @Test
    fun showsLoadingThenTheCatalogue() {
        MusicHost.start()
        val activity = AppHost.launch()
        // Read straight after launch, before any looper time passes, so the loading view is still
        // showing.
        assertTrue("Минуточку.." in AppHost.screenTexts(activity))
        assertTrue(AppHost.runUntil { AppHost.screenTexts(activity).any { it in setOf("Рассвет", "Полдень", "Закат", "Полночь") } })
    }

    @Test
    fun showsNoLocalFilesWhenTheHostFails() {
        MusicHost.start(File("stubs/missing")) // every request answers 404
        val activity = AppHost.launch()
        // Read from resources so that the check follows the app's own text.
        val message = activity.getString(R.string.no_local_files)
        assertTrue(AppHost.runUntil { message in AppHost.screenTexts(activity) })
    }
}
