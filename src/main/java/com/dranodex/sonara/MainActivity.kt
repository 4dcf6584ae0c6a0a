/*
 * Shows the Compose player screen on an activity-scoped MusicViewModel and passes the URI of any
 * VIEW intent to it. This happens both on a fresh launch and when this running activity receives a
 * further intent.
 */
package com.dranodex.sonara

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.dranodex.sonara.ui.MainScreen
import com.dranodex.sonara.ui.MusicViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: MusicViewModel by viewModels { MusicViewModel.Factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen(viewModel) }
        // A recreated activity keeps its intent, and the view model already holds that file.
        if (savedInstanceState == null) playViewedFile(intent)
    }

    /**
     * A later intent delivered to this running activity also plays its file; playViewedFile
     * ignores any action other than VIEW.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        playViewedFile(intent)
    }

    /** An audio file opened from another app ("Open with") arrives as the data of a VIEW intent. */
    private fun playViewedFile(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW) return
        intent.data?.let { viewModel.playExternalUri(it) }
    }
}
