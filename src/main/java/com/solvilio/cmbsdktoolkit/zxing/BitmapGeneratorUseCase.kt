/*
 * Renders text as a square Data Matrix bitmap: ZXing encodes the content into a 600-by-600 bit
 * matrix, which is copied pixel by pixel into a bitmap, black for set bits and white otherwise.
 */
package com.solvilio.cmbsdktoolkit.zxing

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.datamatrix.encoder.SymbolShapeHint

class BitmapGeneratorUseCase {
    fun generateDMCode(dmContent: String?): Bitmap?  {
        val multiFormatWriter = MultiFormatWriter()
        try {
            val hintMap = HashMap<EncodeHintType, Any>()
            // Limits ZXing to square Data Matrix symbols rather than rectangular ones.
            hintMap[EncodeHintType.DATA_MATRIX_SHAPE] = SymbolShapeHint.FORCE_SQUARE
            val bitMatrix = multiFormatWriter.encode(
                dmContent,
                BarcodeFormat.DATA_MATRIX,
                DM_SIZE,
                DM_SIZE,
                hintMap
            )
            // RGB_565 has no alpha channel, which is enough because only black and white are
            // written.
            val bmp = Bitmap.createBitmap(DM_SIZE, DM_SIZE, Bitmap.Config.RGB_565)
            for (x in 0 until DM_SIZE) {
                for (y in 0 until DM_SIZE) {
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return bmp
        } catch (e: WriterException) {
            e.printStackTrace()
            return null
        }
    }

    companion object {
        private const val DM_SIZE = 600
    }
}
