package com.dranodex.sonara

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.dranodex.sonara.ui.MainScreen
import com.dranodex.sonara.ui.MusicViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val viewModel: MusicViewModel by viewModels { MusicViewModel.Factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen(viewModel) }
        playViewedFile(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        playViewedFile(intent)
    }

    /**
     * An audio file opened from another app ("Open with") arrives as the data of a VIEW intent.
     * playExternalUri plays it only through a connected controller, and the catalogue load that
     * precedes the connection replaces the list, so the file is handed on once currentIndex shows
     * a connection.
     */
    private fun playViewedFile(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        lifecycleScope.launch {
            viewModel.state.first { it.currentIndex >= 0 }
            viewModel.playExternalUri(uri)
        }
    }
}
