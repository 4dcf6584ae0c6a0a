/*
 * A harness shared by the tests and the start. launch must run first, because it sets the service
 * and activity controllers that reopen, stop and player depend on. stop must end every run so that
 * the next launch can create its session again. Results are read back through the view model, the
 * session's player and the Compose semantics tree.
 */
package com.dranodex.sonara

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.dranodex.sonara.playback.PlaybackService
import com.dranodex.sonara.stubs.MusicHost
import com.dranodex.sonara.ui.MusicViewModel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * What Android does for the app, done through Robolectric for the start (AppStart) and the tests:
 * PlaybackService created, MediaController's bind to it answered with its binder, the activity
 * launched, the clock let run, and all of it ended again.
 */
object AppHost {
    /**
     * It is public so that tests can reach the service instance or destroy it themselves; every
     * launch replaces it.
     */
    lateinit var service: ServiceController<PlaybackService>
    private lateinit var activity: ActivityController<MainActivity>

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val name = ComponentName(app, PlaybackService::class.java)
        // The bind is answered from what is registered when the controller asks, so the service
        // that startForegroundService asks for is created first.
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // Asks the service for the binder it gives a client of the media session interface, which
        // MediaController binds with.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
        // Robolectric has no system server to bind through, so any bindService to this component
        // is answered with this binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        // setup() runs create, start and resume and makes the window visible, so onCreate has
        // already passed a VIEW intent to the view model.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity.get()
    }

    /** Closes the screen and opens it anew, with the service and its queue left as they are. */
    fun reopen(): MainActivity {
        // Destroying the old activity also clears its view model, so the new screen starts from
        // nothing but what the service holds.
        activity.pause().stop().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        return activity.get()
    }

    /** Ends the activity and the service (media3 allows one session of an id at a time), and the host. */
    fun stop() {
        activity.pause().stop().destroy()
        service.destroy()
        MusicHost.stop()
    }

    /**
     * Moves the main looper's clock in 10 ms steps, pausing for ExoPlayer's and the network's real
     * threads, until [done] holds or [timeoutMs] of that clock have passed; tells whether it held.
     */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        // With the default of 10_000 ms this makes 1000 steps; with no condition it runs all of
        // them and returns false.
        repeat((timeoutMs / 10).toInt()) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return done()
    }

    /**
     * Returns the activity's own instance, because the provider looks in the activity's store
     * before it falls back to the factory.
     */
    fun viewModel(activity: MainActivity) = ViewModelProvider(activity, MusicViewModel.Factory)[MusicViewModel::class.java]

    /** The session's player, once a controller has connected. */
    val player: Player? get() = service.get().sessions.firstOrNull()?.player

    /** The texts the screen shows, read from Compose's semantics tree. */
    fun screenTexts(activity: MainActivity): List<String> {
        fun root(view: View): ViewRootForTest? =
            view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { root(it) }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
        // Gives an empty list when no Compose root has been attached to the window.
        return root(activity.window.decorView)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }
}
