package com.example.dropzone

/** One row of the day's CSV file, in its column order. */
data class Barcode(
    val date: String,
    val time: String,
    val dayOfWeek: String,
    val stockNumber: String,
    val insurer: String
)
