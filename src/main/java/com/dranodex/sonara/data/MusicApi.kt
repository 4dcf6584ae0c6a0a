/*
 * Retrofit endpoint that GETs manifest.json relative to the client's base URL.
 */
package com.dranodex.sonara.data

import retrofit2.http.GET

interface MusicApi {
    @GET("manifest.json")
    suspend fun getManifest(): CloudManifest
}
