/*
 * Holds process-wide preload state as two StateFlows: a running flag and a progress fraction.
 * Callers start, report progress, then either finish, which sets progress to 1, or cancel, which
 * resets it to 0.
 */
package com.dranodex.sonara.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PreloadStateHolder {

    private val _isPreloading = MutableStateFlow(false)
    val isPreloading: StateFlow<Boolean> = _isPreloading.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    fun startPreload() {
        _isPreloading.value = true
        _progress.value = 0f
    }

    /**
     * Does nothing when totalBytes is zero or negative; for example, 256 of 1024 bytes gives 0.25.
     */
    fun updateProgress(bytesLoaded: Int, totalBytes: Int) {
        if (totalBytes > 0) {
            _progress.value = bytesLoaded.toFloat() / totalBytes
        }
    }

    fun finishPreload() {
        _isPreloading.value = false
        _progress.value = 1f
    }

    fun cancelPreload() {
        _isPreloading.value = false
        _progress.value = 0f
    }
}
