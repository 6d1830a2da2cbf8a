package com.example.dropzone

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.QuoteMode

object Utility {

    // The format that MainActivity.deleteStockNumber writes the file back in.
    private val csvFormat = CSVFormat.DEFAULT.withQuoteMode(QuoteMode.MINIMAL)

    /** Today's file, the same one that MainActivity opens by name. */
    fun getTodayCsvFile(context: Context): File {
        val dateStr = SimpleDateFormat("MMMM-dd", Locale.getDefault()).format(Date())
        return File(context.getExternalFilesDir(null), "DropZone-stocks-$dateStr.csv")
    }

    /** The rows under the header. */
    fun readBarcodesFromCSV(file: File): List<Barcode> =
        FileReader(file).use { reader ->
            csvFormat.parse(reader).drop(1).map { Barcode(it[0], it[1], it[2], it[3], it[4]) }
        }

    fun isBarcodeDuplicate(barcode: String, file: File): Boolean =
        file.exists() && readBarcodesFromCSV(file).any { it.stockNumber == barcode }

    /** Appends the row, with the header first in a new file; false for a duplicate or an I/O error. */
    fun addBarcodeToCSV(barcode: Barcode, file: File): Boolean {
        if (isBarcodeDuplicate(barcode.stockNumber, file)) return false
        return try {
            val isNew = file.length() == 0L
            CSVPrinter(FileWriter(file, true), csvFormat).use { csvPrinter ->
                if (isNew) csvPrinter.printRecord("Date", "Time", "DayOfWeek", "StockNumber", "Insurer")
                csvPrinter.printRecord(barcode.date, barcode.time, barcode.dayOfWeek, barcode.stockNumber, barcode.insurer)
            }
            true
        } catch (e: IOException) {
            Log.e("Utility", "Error writing ${file.absolutePath}", e)
            false
        }
    }

    /** Hands an e-mail with the file attached through the FileProvider to the phone's mail app. */
    fun sendEmailWithCSV(context: Context, file: File, subject: String, messageText: String, recipients: Array<String>) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_EMAIL, recipients)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, messageText)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
