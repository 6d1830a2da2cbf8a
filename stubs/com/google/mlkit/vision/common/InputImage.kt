// Stand-in for ML Kit's InputImage: com.google.mlkit:barcode-scanning does not run on the JVM
// (see README). It holds a camera frame for the stand-in BarcodeScanner.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
