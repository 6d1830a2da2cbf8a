// Stand-in for ML Kit's BarcodeScanning and BarcodeScanner: com.google.mlkit:barcode-scanning
// needs its native detector, which does not run on the JVM (see README). This one decodes the
// frame's luminance, the Y plane, with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner : java.io.Closeable {
    @Volatile private var closed = false

    /** The barcodes found in the frame, an empty list when there is none; fails once closed. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        check(!closed) { "This scanner is closed" }
        Tasks.forResult(decode(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {
        closed = true
    }

    private fun decode(image: InputImage): List<Barcode> {
        val frame = image.mediaImage
        val plane = frame.planes[0]
        var width = frame.width
        var height = frame.height
        var luminance = ByteArray(width * height)
        val buffer = plane.buffer
        for (row in 0 until height) {
            buffer.position(row * plane.rowStride)
            buffer.get(luminance, row * width, width)
        }
        // Turned upright a quarter turn; 1D codes read either way, so both quarter turns transpose.
        if (image.rotationDegrees % 180 != 0) {
            val turned = ByteArray(luminance.size)
            for (y in 0 until height) for (x in 0 until width) turned[x * height + y] = luminance[y * width + x]
            luminance = turned
            width = height.also { height = width }
        }
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        return try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
                .map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }
}
