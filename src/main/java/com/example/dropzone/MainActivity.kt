/*
 * Records stock numbers in a CSV file for the current day. A number can come from a barcode read
 * by the back camera or be typed in by hand, and the same file can be listed, pruned or emailed.
 * CameraX delivers frames on a single-thread executor to BarcodeAnalyzer, which runs ML Kit and
 * posts matching raw values to barcodeResult. The main-thread observer strips the display prefix,
 * stores the value in detectedBarcode and calls saveDetectedBarcode, which validates it, checks
 * for duplicates and appends it through Utility. Manual add and delete swap the main buttons for
 * small input panels through paired show/hide methods. Camera permission must be granted before
 * startCameraForBarcode runs, and onDestroy releases the executor and the scanner.
 */
package com.example.dropzone

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.QuoteMode

class MainActivity : AppCompatActivity() {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this same value.
     */
    private val CAMERA_PERMISSION_CODE = 1001
    private lateinit var previewView: PreviewView
    /**
     * Runs BarcodeAnalyzer.analyze calls one at a time on a single thread, so frames are never
     * analysed concurrently.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Holds a scanned value only between the observer setting it and saveDetectedBarcode clearing
     * it through resetDetection.
     */
    private var detectedBarcode: String? = null
    private lateinit var tvBarcodeResult: TextView
    /**
     * Carries each match from the analyzer to the UI; postValue may be called from any thread and
     * delivers to the observer on the main thread.
     */
    private val barcodeResult = MutableLiveData<String>()
    // One scanner client serves every start of scanning; onDestroy closes it.
    private val barcodeScanner = BarcodeScanning.getClient()

    // Buttons
    private lateinit var btnStartScanning: Button
    private lateinit var btnStopScanning: Button
    private lateinit var btnDisplayStocks: Button
    private lateinit var btnAddStockNumber: Button
    private lateinit var btnDeleteStockNumber: Button
    private lateinit var btnSaveStockNumber: Button
    private lateinit var btnCancelStockNumber: Button
    private lateinit var btnConfirmDeleteStockNumber: Button
    private lateinit var btnCancelDeleteStockNumber: Button
    private lateinit var btnSendEmail: Button
    private lateinit var btnExit: Button

    // EditTexts
    private lateinit var etStockNumber: EditText
    private lateinit var etInsurer: EditText
    private lateinit var etDeleteStockNumber: EditText

    /**
     * Binds every view before any listener can fire, because the click handlers and show/hide
     * methods use these lateinit fields without further checks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize views
        previewView = findViewById(R.id.previewView)
        tvBarcodeResult = findViewById(R.id.tvBarcodeResult)
        btnStartScanning = findViewById(R.id.btnStartScanning)
        btnStopScanning = findViewById(R.id.btnStopScanning)
        btnDisplayStocks = findViewById(R.id.btnDisplayStocks)
        btnAddStockNumber = findViewById(R.id.btnAddStockNumber)
        btnDeleteStockNumber = findViewById(R.id.btnDeleteStockNumber)
        btnSaveStockNumber = findViewById(R.id.btnSaveStockNumber)
        btnCancelStockNumber = findViewById(R.id.btnCancelStockNumber)
        btnConfirmDeleteStockNumber = findViewById(R.id.btnConfirmDeleteStockNumber)
        btnCancelDeleteStockNumber = findViewById(R.id.btnCancelDeleteStockNumber)
        btnSendEmail = findViewById(R.id.btnSendEmail)
        btnExit = findViewById(R.id.btnExit)
        etStockNumber = findViewById(R.id.etStockNumber)
        etInsurer = findViewById(R.id.etInsurer)
        etDeleteStockNumber = findViewById(R.id.etDeleteStockNumber)
        // A single worker thread means a slow ML Kit call never overlaps with the next analyze
        // call.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Observe barcode detection
        barcodeResult.observe(this, Observer { result ->
            tvBarcodeResult.text = result
            // Only values built by the analyzer carry this prefix, so other text shown in
            // tvBarcodeResult never triggers a save.
            if (result.startsWith("Barcode detected: ")) {
                // Recovers the raw barcode, for example "Barcode detected: 000-12345678" becomes
                // "000-12345678".
                detectedBarcode = result.removePrefix("Barcode detected: ")
                saveDetectedBarcode()
            }
        })

        // Button listeners
        btnStartScanning.setOnClickListener {
            // Without the permission, scanning starts later from onRequestPermissionsResult once
            // the user grants it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
            } else {
                startCameraForBarcode()
            }
        }

        btnStopScanning.setOnClickListener {
            stopCamera()
        }

        btnDisplayStocks.setOnClickListener {
            displayStockNumbers()
        }

        btnAddStockNumber.setOnClickListener {
            showAddStockNumberFields()
        }

        btnSaveStockNumber.setOnClickListener {
            saveStockNumber()
        }

        btnCancelStockNumber.setOnClickListener {
            hideAddStockNumberFields()
        }

        btnDeleteStockNumber.setOnClickListener {
            showDeleteStockNumberFields()
        }

        btnConfirmDeleteStockNumber.setOnClickListener {
            deleteStockNumber()
        }

        btnCancelDeleteStockNumber.setOnClickListener {
            hideDeleteStockNumberFields()
        }

        btnSendEmail.setOnClickListener {
            sendEmail()
        }

        btnExit.setOnClickListener {
            exitApp()
        }

        // Restrict Stock Number input to 8 digits only
        etStockNumber.filters = arrayOf(
            InputFilter.LengthFilter(8),
            DigitsInputFilter()
        )

        // The delete field gets the same length and digit filters as the add field, so both accept
        // only what deleteStockNumber and saveStockNumber later validate.
        etDeleteStockNumber.filters = arrayOf(
            InputFilter.LengthFilter(8),
            DigitsInputFilter()
        )
    }

    /**
     * The analyzer keeps posting the same code for as long as it stays in view, so each of those
     * frames reaches this path again; the duplicate check in saveBarcode is the only thing in this
     * class that rejects a repeat.
     */
    private fun saveDetectedBarcode() {
        // Save the detected barcode
        detectedBarcode?.let { barcode ->
            saveBarcode(barcode)
            // Cleared after every attempt, valid or not, so the next observed value starts from
            // null.
            resetDetection()
        }
    }

    /**
     * Swaps the start and stop buttons right away and binds the camera once the provider future
     * completes on the main executor.
     */
    private fun startCameraForBarcode() {
        Log.d("MainActivity", "startCameraForBarcode called")
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.VISIBLE
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            Log.d("MainActivity", "Camera provider future completed")
            // The listener runs only after the future has completed, so get() returns without
            // blocking here.
            val cameraProvider = cameraProviderFuture.get()
            Log.d("MainActivity", "Camera provider acquired")
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }
            // KEEP_ONLY_LATEST drops frames that arrive while an analysis is still open, so the
            // queue never grows behind a slow scan.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    it.setAnalyzer(cameraExecutor, BarcodeAnalyzer())
                }
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // Unbinding first clears use cases left from an earlier start, so pressing start
                // again does not bind the preview and analysis a second time.
                cameraProvider.unbindAll()
                Log.d("MainActivity", "Binding camera to lifecycle")
                // Binding to this activity's lifecycle lets CameraX stop the camera when the
                // activity stops.
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
            } catch (exc: Exception) {
                Log.e("MainActivity", "Camera binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Rejects anything not exactly "000-" plus eight digits, then rejects repeats, and only then
     * appends a timestamped row.
     */
    private fun saveBarcode(barcode: String) {
        // Check if the barcode matches the "000-8digits" format
        val regex = "^000-\\d{8}$".toRegex() // Regex to match "000-8digits"
        // The analyzer checks only the "000-" prefix, so "000-1234567" (seven digits) or "000-ABC"
        // reaches this point and is refused here.
        if (!regex.matches(barcode)) {
            showToast("Invalid barcode format: $barcode")
            return
        }
        val csvFile = Utility.getTodayCsvFile(this)
        // Check if the barcode already exists in the CSV file
        if (Utility.isBarcodeDuplicate(barcode, csvFile)) {
            showToast("Duplicate barcode detected: $barcode")
            return
        }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val dayOfWeekFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        val currentDate = Date()
        val dateStr = dateFormat.format(currentDate)
        val timeStr = timeFormat.format(currentDate)
        val dayOfWeek = dayOfWeekFormat.format(currentDate)
        // The argument order follows the CSV header written in deleteStockNumber: date, time, day
        // of week, stock number, insurer.
        val barcodeData = Barcode(dateStr, timeStr, dayOfWeek, barcode, "DropZone")
        // The toast reflects only the Boolean returned by Utility.addBarcodeToCSV.
        if (Utility.addBarcodeToCSV(barcodeData, csvFile)) {
            showToast("Barcode saved: $barcode")
        } else {
            showToast("Error saving barcode: $barcode")
        }
    }

    /**
     * Unbinding stops both the preview and the analyzer; the buttons are swapped back only after
     * that has happened.
     */
    private fun stopCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            cameraProvider.unbindAll()
            btnStartScanning.visibility = View.VISIBLE
            btnStopScanning.visibility = View.GONE
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Finds today's file by month name and day in the app's external files directory and shows
     * each row as "time, stock number" in a dialog.
     */
    private fun displayStockNumbers() {
        val dateFormat = SimpleDateFormat("MMMM-dd", Locale.getDefault())
        val currentDate = Date()
        val dateStr = dateFormat.format(currentDate)
        val fileName = "DropZone-stocks-$dateStr.csv"
        val file = File(getExternalFilesDir(null), fileName)

        if (!file.exists()) {
            showToast("No stock numbers found for today.")
            return
        }

        val barcodes = Utility.readBarcodesFromCSV(file)
        // Both parts have fixed width and zero padding, so sorting the strings is chronological;
        // for example "09:05:00" sorts before "10:00:00" on the same date.
        val sortedBarcodes = barcodes.sortedBy { "${it.date}${it.time}" }

        val stockNumbers = sortedBarcodes.joinToString("\n") { "${it.time}, ${it.stockNumber}" }

        // A file that exists but has no rows produces an empty join, which falls back to the same
        // message as a missing file.
        val message = if (stockNumbers.isNotEmpty()) stockNumbers else "No stock numbers found for today."

        val dialog = AlertDialog.Builder(this)
            .setTitle("Stock Numbers for Today")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()
        dialog.show()
    }

    /**
     * Hides every main button, including stop, so that only the add panel can be used until save
     * or cancel.
     */
    private fun showAddStockNumberFields() {
        // Hide main buttons
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.GONE
        btnDisplayStocks.visibility = View.GONE
        btnAddStockNumber.visibility = View.GONE
        btnDeleteStockNumber.visibility = View.GONE
        btnSendEmail.visibility = View.GONE
        btnExit.visibility = View.GONE

        // Show fields and buttons for adding a stock number
        etStockNumber.visibility = View.VISIBLE
        etInsurer.visibility = View.VISIBLE
        btnSaveStockNumber.visibility = View.VISIBLE
        btnCancelStockNumber.visibility = View.VISIBLE
    }

    /**
     * Reverses showAddStockNumberFields, but restores btnStartScanning and not btnStopScanning.
     */
    private fun hideAddStockNumberFields() {
        // Hide fields and buttons for adding a stock number
        etStockNumber.visibility = View.GONE
        etInsurer.visibility = View.GONE
        btnSaveStockNumber.visibility = View.GONE
        btnCancelStockNumber.visibility = View.GONE

        // Restore main buttons
        btnStartScanning.visibility = View.VISIBLE
        btnDisplayStocks.visibility = View.VISIBLE
        btnAddStockNumber.visibility = View.VISIBLE
        btnDeleteStockNumber.visibility = View.VISIBLE
        btnSendEmail.visibility = View.VISIBLE
        btnExit.visibility = View.VISIBLE
    }

    /**
     * Uses the same button swap as the add panel, but shows the single delete field and its two
     * buttons.
     */
    private fun showDeleteStockNumberFields() {
        // Hide main buttons
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.GONE
        btnDisplayStocks.visibility = View.GONE
        btnAddStockNumber.visibility = View.GONE
        btnDeleteStockNumber.visibility = View.GONE
        btnSendEmail.visibility = View.GONE
        btnExit.visibility = View.GONE

        // Show fields and buttons for deleting a stock number
        etDeleteStockNumber.visibility = View.VISIBLE
        btnConfirmDeleteStockNumber.visibility = View.VISIBLE
        btnCancelDeleteStockNumber.visibility = View.VISIBLE
    }

    /**
     * Also called by deleteStockNumber after a successful delete, so the panel closes only on
     * success.
     */
    private fun hideDeleteStockNumberFields() {
        // Hide fields and buttons for deleting a stock number
        etDeleteStockNumber.visibility = View.GONE
        btnConfirmDeleteStockNumber.visibility = View.GONE
        btnCancelDeleteStockNumber.visibility = View.GONE

        // Restore main buttons
        btnStartScanning.visibility = View.VISIBLE
        btnDisplayStocks.visibility = View.VISIBLE
        btnAddStockNumber.visibility = View.VISIBLE
        btnDeleteStockNumber.visibility = View.VISIBLE
        btnSendEmail.visibility = View.VISIBLE
        btnExit.visibility = View.VISIBLE
    }

    /**
     * Removes every row for the entered number from today's file by rewriting the whole file
     * without those rows.
     */
    private fun deleteStockNumber() {
        val stockNumber = etDeleteStockNumber.text.toString().trim()
        // Typed input is already limited by the filters, but the text is checked again here before
        // it is used to match rows.
        if (stockNumber.isEmpty() || stockNumber.length != 8 || !stockNumber.all { it.isDigit() }) {
            showToast("Please enter a valid 8-digit Stock Number")
            return
        }

        val dateFormat = SimpleDateFormat("MMMM-dd", Locale.getDefault())
        val currentDate = Date()
        val dateStr = dateFormat.format(currentDate)
        val fileName = "DropZone-stocks-$dateStr.csv"
        val file = File(getExternalFilesDir(null), fileName)

        if (!file.exists()) {
            showToast("No stock numbers found for today.")
            return
        }

        val barcodes = Utility.readBarcodesFromCSV(file)
        // Stored numbers carry the "000-" prefix, so input "12345678" matches the row
        // "000-12345678"; every matching row is dropped, duplicates included.
        val updatedBarcodes = barcodes.filter { it.stockNumber != "000-$stockNumber" }

        // An unchanged size means nothing matched, and the file is left untouched.
        if (updatedBarcodes.size == barcodes.size) {
            showToast("Stock number not found: $stockNumber")
            return
        }

        try {
            // Opening with append set to false empties the file, so the header and the kept rows
            // below make up its whole content.
            val writer = FileWriter(file, false)
            val csvPrinter = CSVPrinter(
                writer,
                CSVFormat.DEFAULT.withQuoteMode(QuoteMode.MINIMAL)
            )
            // The header is written again because the rewrite starts from an empty file.
            csvPrinter.printRecord("Date", "Time", "DayOfWeek", "StockNumber", "Insurer")
            for (barcode in updatedBarcodes) {
                csvPrinter.printRecord(
                    barcode.date,
                    barcode.time,
                    barcode.dayOfWeek,
                    barcode.stockNumber,
                    barcode.insurer
                )
            }
            csvPrinter.flush()
            // Closing the printer also closes the FileWriter it wraps.
            csvPrinter.close()
        } catch (e: IOException) {
            e.printStackTrace()
            showToast("Error updating CSV file.")
            return
        }

        showToast("Stock number deleted: $stockNumber")
        hideDeleteStockNumberFields()
    }

    /**
     * Returning the built text replaces the inserted range, keeping only its digits; pasting
     * "12-34" inserts "1234". Filters run in array order, so with six digits already entered,
     * pasting "a1b2c" is first cut to "a1" by the length filter and then reduced to "1".
     */
    private class DigitsInputFilter : InputFilter {
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // Returning null tells the framework to accept the source unchanged.
            if (source == null) return null
            val result = StringBuilder()
            for (i in start until end) {
                val c = source[i]
                if (c.isDigit()) {
                    result.append(c)
                }
            }
            return result
        }
    }

    /**
     * Uses the same month-name-and-day file name as the list and delete actions, and sends nothing
     * when that file is missing.
     */
    private fun sendEmail() {
        val dateFormat = SimpleDateFormat("MMMM-dd", Locale.getDefault())
        val currentDate = Date()
        val dateStr = dateFormat.format(currentDate)
        val fileName = "DropZone-stocks-$dateStr.csv"
        val file = File(getExternalFilesDir(null), fileName)

        if (!file.exists()) {
            showToast("No stock numbers found for today.")
            return
        }

        // Recipients
        val recipients = arrayOf("recipient1@mail.example", "recipient2@mail.example")

        // Subject and message body
        val subject = "Daily Stock Numbers $dateStr"
        val messageText = "Please find attached CSV file for today's DropZone Stock Numbers"

        try {
            // The success toast means only that this call returned without throwing; any exception
            // is logged and reported instead.
            Utility.sendEmailWithCSV(this, file, subject, messageText, recipients)
            showToast("Emailing DropZone Stocks")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error sending email", e)
            showToast("Failed to send email.")
        }
    }

    /**
     * Both fields must be non-empty and the number exactly eight digits before a row is built.
     */
    private fun saveStockNumber() {
        val stockNumber = etStockNumber.text.toString().trim()
        val insurer = etInsurer.text.toString().trim()

        if (stockNumber.isEmpty() || insurer.isEmpty()) {
            showToast("Please enter Stock Number and Insurer")
            return
        }

        if (stockNumber.length != 8 || !stockNumber.all { it.isDigit() }) {
            showToast("Stock Number must be 8 digits")
            return
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val dayOfWeekFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        val fileNameDateFormat = SimpleDateFormat("MMMM-dd", Locale.getDefault())
        val currentDate = Date()
        val dateStr = dateFormat.format(currentDate)
        val timeStr = timeFormat.format(currentDate)
        val dayOfWeek = dayOfWeekFormat.format(currentDate)
        val fileNameDate = fileNameDateFormat.format(currentDate)

        // Add "000-" prefix to the stock number
        val prefixedStockNumber = "000-$stockNumber"

        // The typed number is stored with the same "000-" prefix as scanned codes, so listing and
        // deleting treat both kinds of entry alike.
        val barcodeData = Barcode(dateStr, timeStr, dayOfWeek, prefixedStockNumber, insurer)
        val fileName = "DropZone-stocks-$fileNameDate.csv"
        val file = File(getExternalFilesDir(null), fileName)
        // Any false result from Utility.addBarcodeToCSV is reported with the duplicate message.
        if (!Utility.addBarcodeToCSV(barcodeData, file)) {
            showToast("Duplicate barcode detected: $stockNumber")
        } else {
            showToast("Stock number saved successfully")
            Log.d("MainActivity", "CSV file saved at: ${file.absolutePath}")
        }

        // Clear input fields and hide them
        etStockNumber.text.clear()
        // Runs whether or not the row was added; the insurer field is refilled with its fixed
        // default instead of being emptied.
        etInsurer.setText("DropZone")
        hideAddStockNumberFields()
    }

    /**
     * finishAffinity closes this activity together with the activities below it in the task that
     * share its affinity.
     */
    private fun exitApp() {
        finishAffinity()
    }

    /**
     * Shows a short toast and schedules toast.cancel on the main looper 3000 ms later.
     */
    private fun showToast(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.show()
        Handler(Looper.getMainLooper()).postDelayed({
            toast.cancel()
        }, 3000)
    }

    /**
     * Only the camera request is handled; a refusal is only logged, and the start button stays
     * visible so the user can try again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // grantResults can be empty when the request is interrupted; index 0 is the camera
            // because it is the only permission requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraForBarcode()
            } else {
                Log.e("MainActivity", "Camera permission denied")
            }
        }
    }

    /**
     * shutdown lets an analyze call already running finish but accepts no new work; the scanner
     * client is then released.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        barcodeScanner.close()
    }

    /**
     * An inner class, so it can reach the activity's scanner client and barcodeResult.
     */
    inner class BarcodeAnalyzer : ImageAnalysis.Analyzer {
        override fun analyze(imageProxy: ImageProxy) {
            Log.d("BarcodeAnalyzer", "Frame received")
            // The wrapped image can be null, and the else branch still closes the proxy so that
            // frames keep arriving.
            val mediaImage = imageProxy.image
            if (mediaImage != null) {
                // The rotation from the frame metadata lets ML Kit read codes whatever the device
                // orientation.
                val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                barcodeScanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        if (barcodes.isNotEmpty()) {
                            // Only the first barcode found in a frame is examined; any others are
                            // ignored.
                            val rawValue = barcodes[0].rawValue
                            // Check if the barcode starts with "000-"
                            if (rawValue != null && rawValue.startsWith("000-")) {
                                Log.d("MainActivity", "Barcode detected: $rawValue")
                                barcodeResult.postValue("Barcode detected: $rawValue")
                            }
                        }
                    }
                    .addOnFailureListener { e -> Log.e("MainActivity", "Barcode detection failed", e) }
                    .addOnCompleteListener { imageProxy.close() }
            } else {
                // Each ImageProxy must be closed, or CameraX stops delivering frames; in the
                // success path this happens in the completion listener after ML Kit finishes.
                imageProxy.close()
            }
        }
    }

    /**
     * Called after each save attempt, so detectedBarcode is null again until the next observed
     * value.
     */
    private fun resetDetection() {
        detectedBarcode = null
    }
}
