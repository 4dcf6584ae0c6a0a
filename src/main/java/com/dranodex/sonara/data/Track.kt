package com.dranodex.sonara.data

import android.graphics.Bitmap
import android.net.Uri

/**
 * One entry of the playlist. The id is the manifest id's hash for cloud tracks and the URI's hash
 * for a file opened from outside; coverArt is the embedded picture of such a file, if it has one.
 */
data class Track(
    val id: Long,
    val contentUri: Uri,
    val title: String,
    val hasMeta: Boolean = false,
    val isCloud: Boolean = false,
    val coverArt: Bitmap? = null
)
