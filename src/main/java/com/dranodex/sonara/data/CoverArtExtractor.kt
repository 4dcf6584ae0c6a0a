package com.dranodex.sonara.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Извлечение обложки из аудиофайла через MediaMetadataRetriever.
 * Возвращает Bitmap или null если обложки нет.
 */
object CoverArtExtractor {

    /**
     * Извлекает обложку из трека по URI.
     * Уменьшает изображение до максимум 512x512.
     */
    fun extractCoverArt(context: Context, uri: Uri): Bitmap? {
        // Any exception thrown while reading or decoding ends in null instead of propagating.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            
            val coverBytes = retriever.embeddedPicture
            
            // No embedded picture means no cover, and null is returned.
            if (coverBytes != null) {
                val bitmap = BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.size)
                
                // Уменьшаем
                val maxSize = 512
                // Downscales so that neither side exceeds 512 and the aspect ratio is kept.
                scaleBitmap(bitmap, maxSize)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Released on every path, a failed read or decode included.
            retriever.release()
        }
    }

    /**
     * Масштабирует Bitmap до заданного размера.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        // Images already within bounds are returned as is and are never enlarged.
        if (width <= maxSize && height <= maxSize) {
            return bitmap
        }
        
        // The ratio fits the longer side: 1024x768 gives 0.5, so the result is 512x384.
        val ratio = if (width > height) {
            maxSize.toFloat() / width
        } else {
            maxSize.toFloat() / height
        }
        
        // toInt truncates, so the scaled sides round down.
        val newWidth = (width * ratio).toInt()
        val newHeight = (height * ratio).toInt()
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
}
