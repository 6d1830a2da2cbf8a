// Stand-in for ML Kit's Barcode (see README): the value that the stand-in BarcodeScanner decoded.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
