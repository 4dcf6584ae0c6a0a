/*
 * Runs the app once from start to finish, to look at rather than to assert on. It starts the host,
 * launches, lets four seconds of looper time pass, then prints what it finds and saves a snapshot.
 */
package com.dranodex.sonara

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dranodex.sonara.stubs.MusicHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README: mvn -B -q test -Dtest=AppStart), not part of the test run: the launcher
 * activity with the music host stand-in up; after a few seconds it prints the screen's texts and
 * the player's state and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        MusicHost.start()
        val activity = AppHost.launch()
        AppHost.runUntil(4_000)
        // Maps each content URI to its title so the player's queue, which holds only URIs, prints
        // by title; a URI missing from the list prints as null.
        val titles = AppHost.viewModel(activity).state.value.tracks.associate { it.contentUri to it.title }
        val player = AppHost.player!!
        val queue = (0 until player.mediaItemCount).map { titles[player.getMediaItemAt(it).localConfiguration?.uri] }
        println("Screen: " + AppHost.screenTexts(activity).joinToString(" | "))
        println("Queue: $queue; current: ${queue.getOrNull(player.currentMediaItemIndex)}; playing: ${player.isPlaying}")
        val view = activity.window.decorView
        // Draws the decor view, at the window size set by the Config qualifiers, into an ARGB
        // bitmap and saves it as a lossless PNG.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppHost.stop()
    }
}
