package com.dranodex.sonara.playback

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7's rule: the picture of an ID3v2 tag at the start of a stream. */
@RunWith(RobolectricTestRunner::class)
class CoverTagTest {
    private val service = PlaybackService()
    private val picture = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)

    private fun ascii(text: String) = text.toByteArray(Charsets.ISO_8859_1)
    private fun syncsafe(n: Int) = ByteArray(4) { ((n shr (7 * (3 - it))) and 0x7F).toByte() }
    private fun bigEndian(n: Int, bytes: Int) = ByteArray(bytes) { (n shr (8 * (bytes - 1 - it))).toByte() }
    private fun tag(version: Int, frames: ByteArray): ByteArray {
        val body = frames + ByteArray(16) // padding
        return ascii("ID3") + byteArrayOf(version.toByte(), 0, 0) + syncsafe(body.size) + body
    }
    private fun parse(data: ByteArray) = service.parseId3ApicFrame(data, data.size)

    @Test
    fun findsV23ApicAfterOtherFrames() {
        val title = byteArrayOf(0) + ascii("Song")
        val apic = byteArrayOf(0) + ascii("image/png") + byteArrayOf(0, 3) + ascii("front") + byteArrayOf(0) + picture
        val frames = ascii("TIT2") + bigEndian(title.size, 4) + byteArrayOf(0, 0) + title +
            ascii("APIC") + bigEndian(apic.size, 4) + byteArrayOf(0, 0) + apic
        assertArrayEquals(picture, parse(tag(3, frames)))
    }

    @Test
    fun findsV24ApicWithUtf16Description() {
        val description = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 'c'.code.toByte(), 0, 0, 0)
        val apic = byteArrayOf(1) + ascii("image/jpeg") + byteArrayOf(0, 3) + description + picture
        val frames = ascii("APIC") + syncsafe(apic.size) + byteArrayOf(0, 0) + apic
        assertArrayEquals(picture, parse(tag(4, frames)))
    }

    @Test
    fun findsV22Pic() {
        val pic = byteArrayOf(0) + ascii("PNG") + byteArrayOf(3) + ascii("front") + byteArrayOf(0) + picture
        assertArrayEquals(picture, parse(tag(2, ascii("PIC") + bigEndian(pic.size, 3) + pic)))
    }

    @Test
    fun givesNullWithoutTagOrPicture() {
        assertNull(parse(ascii("\u00FF\u00FBno tag here, only audio")))
        val title = byteArrayOf(0) + ascii("Song")
        assertNull(parse(tag(3, ascii("TIT2") + bigEndian(title.size, 4) + byteArrayOf(0, 0) + title)))
    }
}
