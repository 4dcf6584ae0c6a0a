/*
 * One manifest track entry; the JSON key "url" fills audioUrl.
 */
package com.dranodex.sonara.data

import com.google.gson.annotations.SerializedName

data class CloudTrackDto(
    val id: String,
    val title: String,
    @SerializedName("url")
    val audioUrl: String
)
