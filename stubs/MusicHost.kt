// Stand-in for the music host https://media.example/music/, which these machines cannot reach: a
// static HTTPS file server on this machine's port 443 serving stubs/music. media.example reaches it
// through JVM settings (surefire's argLine): stubs/hosts as jdk.net.hosts.file, and
// stubs/media.example.p12 as the key store it serves with and the trust store the app's clients use.
package com.dranodex.sonara.stubs

import java.io.File
import java.net.InetAddress
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object MusicHost {
    private var server: MockWebServer? = null

    /** Serves the files under [root] as https://media.example/music/...; anything else is a 404. */
    fun start(root: File = File("stubs/music")) {
        stop()
        server = MockWebServer().apply {
            useHttps(SSLContext.getDefault().socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl?.encodedPath.orEmpty()
                    val file = File(root, path.removePrefix("/music/"))
                    if (!path.startsWith("/music/") || !file.isFile) return MockResponse().setResponseCode(404)
                    return MockResponse().setBody(Buffer().write(file.readBytes()))
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    fun stop() {
        server?.shutdown()
        server = null
    }
}
