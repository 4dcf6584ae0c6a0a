/*
 * Gson model of the downloaded manifest: a version number plus its track entries.
 */
package com.dranodex.sonara.data

data class CloudManifest(
    val version: Int,
    val tracks: List<CloudTrackDto>
)
