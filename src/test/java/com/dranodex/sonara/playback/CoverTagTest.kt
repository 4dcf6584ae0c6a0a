/*
 * Passes hand-built byte arrays straight to the service's ID3 parser, with no player or network
 * involved.
 */
package com.dranodex.sonara.playback

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The cover rule where the stand-in's tracks don't reach it: no picture without an ID3v2 tag, nor
 * from a tag whose frames, up to the padding, hold none. PlaybackTest covers the pictures found.
 */
@RunWith(RobolectricTestRunner::class)
class CoverTagTest {
    private fun ascii(text: String) = text.toByteArray(Charsets.ISO_8859_1)
    private fun parse(data: ByteArray) = PlaybackService().parseId3ApicFrame(data, data.size)

    @Test
    fun givesNullWithoutTagOrPicture() {
        assertNull(parse(ascii("\u00FF\u00FBno tag here, only audio")))
        val title = byteArrayOf(0) + ascii("Song")
        // The frame is its id, a 4-byte size of 5 (an encoding byte plus "Song"), two flag bytes
        // and the body, followed by 16 zero bytes of padding: 31 bytes in all.
        val frames = ascii("TIT2") + byteArrayOf(0, 0, 0, title.size.toByte(), 0, 0) + title + ByteArray(16) // padding
        // The header is "ID3", version 3.0 and no flags, then a four-byte size whose last byte,
        // 31, holds the whole size because it is under 128.
        assertNull(parse(ascii("ID3") + byteArrayOf(3, 0, 0, 0, 0, 0, frames.size.toByte()) + frames))
    }
}
