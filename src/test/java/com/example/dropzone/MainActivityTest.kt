/*
 * Drives MainActivity under Robolectric through its buttons and checks what the user would see:
 * which views are visible, the latest toast, dialogs, the day's CSV file and the intents the
 * activity starts. Each test gets a fresh activity and today's file path from launch(), and
 * shutDownCamera() releases the camera provider afterwards so the next test starts with no camera
 * bound. Helpers that click or scan idle the main looper, so toasts and view changes posted by the
 * activity are in place before the assertions read them. Scanning tests build synthetic camera
 * frames with frame() and hand them straight to the activity's BarcodeAnalyzer.
 */
package com.example.dropzone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * CSVFormat.DEFAULT ends records with CRLF, so hand-written files use it too and match what
     * Utility writes, which deleteStockNumber compares exactly.
     */
    private val header = "Date,Time,DayOfWeek,StockNumber,Insurer\r\n"
    /**
     * The main screen's buttons; the tests expect all of them hidden while the add or delete form
     * is open, and shown again afterwards.
     */
    private val mainButtons = listOf(
        R.id.btnStartScanning, R.id.btnDisplayStocks, R.id.btnAddStockNumber,
        R.id.btnDeleteStockNumber, R.id.btnSendEmail, R.id.btnExit
    )
    private val addFields = listOf(R.id.etStockNumber, R.id.etInsurer, R.id.btnSaveStockNumber, R.id.btnCancelStockNumber)
    private val deleteFields = listOf(R.id.etDeleteStockNumber, R.id.btnConfirmDeleteStockNumber, R.id.btnCancelDeleteStockNumber)
    private lateinit var launchIntent: Intent
    private lateinit var activity: MainActivity
    private lateinit var file: File

    /**
     * Builds the file name with the same "MMMM-dd" pattern and directory as
     * Utility.getTodayCsvFile, so the two must change together.
     */
    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        val day = SimpleDateFormat("MMMM-dd", Locale.getDefault()).format(Date())
        file = File(activity.getExternalFilesDir(null), "DropZone-stocks-$day.csv")
    }

    /**
     * shutdown() returns a future; waiting for it keeps a provider from one test from reaching the
     * next.
     */
    @After
    fun shutDownCamera() {
        val done = ProcessCameraProvider.shutdown()
        pumpUntil { done.isDone }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives up after 500 rounds of 20 ms, about ten seconds, without failing, so the caller's next
     * assertion reports the timeout.
     */
    private fun pumpUntil(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Idling after the click runs work the activity posted to the main looper, such as toasts and
     * visibility changes.
     */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * setText passes through the field's filters and watchers, so the field can end up holding
     * less than the text given.
     */
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Only the most recent toast is visible here, so each check must follow the action that showed
     * it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun launcherOpensMainScreen() {
        assertEquals(MainActivity::class.java.name, launchIntent.component!!.className)
        assertTrue((mainButtons + R.id.previewView + R.id.tvBarcodeResult).all(::shown))
        assertFalse((addFields + deleteFields + R.id.btnStopScanning).any(::shown))
    }

    @Test
    fun addStockNumber() {
        click(R.id.btnAddStockNumber)
        assertTrue(addFields.all(::shown))
        assertFalse(mainButtons.any(::shown))
        // Cut to 8 characters first, then the non-digit goes.
        type(R.id.etStockNumber, "12-345678999")
        // "12-345678999" is cut to "12-34567", then the hyphen is dropped, leaving 7 digits, which
        // the save below rejects for length.
        assertEquals("1234567", activity.findViewById<EditText>(R.id.etStockNumber).text.toString())
        click(R.id.btnSaveStockNumber)
        assertEquals("Stock Number must be 8 digits", toast())
        type(R.id.etStockNumber, "12345678")
        // A blank insurer counts as missing, like an empty one.
        type(R.id.etInsurer, " ")
        click(R.id.btnSaveStockNumber)
        assertEquals("Please enter Stock Number and Insurer", toast())
        // Neither rejected save may create the file.
        assertFalse(file.exists())

        type(R.id.etInsurer, "Acme")
        click(R.id.btnSaveStockNumber)
        assertEquals("Stock number saved successfully", toast())
        val rows = file.readLines()
        assertEquals(listOf("Date,Time,DayOfWeek,StockNumber,Insurer"), rows.take(1))
        // The stored stock number carries the "000-" prefix, the same form scanned codes take;
        // only the row's end is checked because date and time vary.
        assertTrue(rows[1], rows[1].endsWith(",000-12345678,Acme"))
        // After a save the insurer field goes back to "DropZone", the insurer scanned rows get
        // too.
        assertEquals("DropZone", activity.findViewById<EditText>(R.id.etInsurer).text.toString())
        assertTrue(mainButtons.all(::shown))
        assertFalse(addFields.any(::shown))

        click(R.id.btnAddStockNumber)
        type(R.id.etStockNumber, "12345678")
        click(R.id.btnSaveStockNumber)
        // The message names the typed digits, though the saved row holds the prefixed form.
        assertEquals("Duplicate barcode detected: 12345678", toast())
        click(R.id.btnAddStockNumber)
        type(R.id.etStockNumber, "87654321")
        click(R.id.btnCancelStockNumber)
        // Cancelling leaves the file exactly as it was.
        assertEquals(rows, file.readLines())
        assertTrue(mainButtons.all(::shown))
    }

    @Test
    fun displayStocksInTimeOrder() {
        click(R.id.btnDisplayStocks)
        assertEquals("No stock numbers found for today.", toast())
        // The rows are written out of time order: 11:00:00 first, 09:05:00 second.
        file.writeText(
            header + "2026-12-16,11:00:00,Wednesday,000-22222222,DropZone\r\n" +
                "2026-12-16,09:05:00,Wednesday,000-11111111,Acme\r\n"
        )
        click(R.id.btnDisplayStocks)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Stock Numbers for Today", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The dialog lists 09:05:00 before 11:00:00, so it sorts by time, one "time, stock number"
        // line per row.
        assertEquals(
            "09:05:00, 000-11111111\n11:00:00, 000-22222222",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
    }

    @Test
    fun deleteStockNumber() {
        click(R.id.btnDeleteStockNumber)
        assertTrue(deleteFields.all(::shown))
        assertFalse(mainButtons.any(::shown))
        type(R.id.etDeleteStockNumber, "1234")
        click(R.id.btnConfirmDeleteStockNumber)
        assertEquals("Please enter a valid 8-digit Stock Number", toast())
        type(R.id.etDeleteStockNumber, "11111111")
        // A well-formed number with no file for today stops at the missing-file check.
        click(R.id.btnConfirmDeleteStockNumber)
        assertEquals("No stock numbers found for today.", toast())

        val kept = "2026-12-16,10:00:00,Wednesday,000-22222222,DropZone"
        val stock = "2026-12-16,09:00:00,Wednesday,000-11111111,Acme\r\n"
        // The number to delete appears twice, before and after the row that must stay.
        file.writeText(header + stock + kept + "\r\n" + stock)
        type(R.id.etDeleteStockNumber, "33333333")
        click(R.id.btnConfirmDeleteStockNumber)
        assertEquals("Stock number not found: 33333333", toast())
        type(R.id.etDeleteStockNumber, "11111111")
        click(R.id.btnConfirmDeleteStockNumber)
        assertEquals("Stock number deleted: 11111111", toast())
        // Both copies are gone, and the rewrite keeps the header and CRLF line ends.
        assertEquals(header + kept + "\r\n", file.readText())
        assertTrue(mainButtons.all(::shown))

        click(R.id.btnDeleteStockNumber)
        click(R.id.btnCancelDeleteStockNumber)
        assertTrue(mainButtons.all(::shown))
        assertFalse(deleteFields.any(::shown))
    }

    @Test
    fun sendEmailAttachesTodaysFile() {
        click(R.id.btnSendEmail)
        assertEquals("No stock numbers found for today.", toast())
        file.writeText(header + "2026-12-16,09:00:00,Wednesday,000-11111111,Acme\r\n")
        // No mail app on the phone.
        shadowOf(activity.application).checkActivities(true)
        click(R.id.btnSendEmail)
        assertEquals("Failed to send email.", toast())
        shadowOf(activity.application).checkActivities(false)
        click(R.id.btnSendEmail)
        assertEquals("Emailing DropZone Stocks", toast())

        // With checking off, the send intent is only recorded, and this takes it off the list.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertArrayEquals(arrayOf("recipient1@mail.example", "recipient2@mail.example"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The subject ends with the file's date part, the "MMMM-dd" text.
        assertEquals("Daily Stock Numbers " + file.name.removePrefix("DropZone-stocks-").removeSuffix(".csv"), sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Please find attached CSV file for today's DropZone Stock Numbers", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading through the content URI works only if the FileProvider authority
        // "<package>.fileprovider" covers the external files directory.
        assertEquals(file.readText(), activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun exitFinishes() {
        click(R.id.btnExit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startAndStopScanning() {
        click(R.id.btnStartScanning)
        // Starting a scan first asks for the camera permission and nothing else.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The test answers the permission request itself, denying it; the activity must log and
        // keep the start button.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Camera permission denied" })
        assertTrue(shown(R.id.btnStartScanning))
        assertFalse(shown(R.id.btnStopScanning))

        // The device: a back camera in the phone's camera service.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // CameraX needs the facing, hardware level, orientation and an output size for the PRIVATE
        // and YUV_420_888 formats that preview and analysis streams use.
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.PRIVATE, Size(320, 240))
                    .addOutputSize(ImageFormat.YUV_420_888, Size(320, 240))
                    .build()
            )
        }
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        // Granting before the callback makes later permission checks inside the activity pass too.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Binding runs after the camera provider's future completes, so the log line appears only
        // after pumping.
        pumpUntil { ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Binding camera to lifecycle" } }
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Binding camera to lifecycle" })
        assertFalse(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Camera binding failed" })
        assertFalse(shown(R.id.btnStartScanning))
        assertTrue(shown(R.id.btnStopScanning))

        click(R.id.btnStopScanning)
        // Stopping may finish asynchronously, so this waits for the start button to return.
        pumpUntil { shown(R.id.btnStartScanning) }
        assertTrue(shown(R.id.btnStartScanning))
        assertFalse(shown(R.id.btnStopScanning))
    }

    /** A camera frame as CameraX hands it to the analyzer: a YUV_420_888 image whose Y plane holds [code]. */
    private fun frame(code: String?, onClose: () -> Unit): ImageProxy {
        // Only a Y plane is built, rows packed with no padding, which is all the analyzer's
        // decoder reads.
        val width = 480
        val height = 120
        val bars = code?.let { Code128Writer().encode(it, BarcodeFormat.CODE_128, width, height) }
        // Index it maps to x = it % 480, y = it / 480; bar pixels become 0, black, and the rest
        // -1, the byte 0xFF, white; with a null code every pixel is white.
        val luminance = ByteArray(width * height) { if (bars?.get(it % width, it / width) == true) 0 else -1 }
        val plane = object : Image.Plane() {
            override fun getRowStride() = width
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
        // A rotation of 0 keeps the frame unturned before decoding; other ImageInfo calls get
        // null.
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, method, _ ->
            if (method.name == "getRotationDegrees") 0 else null
        }
        // close() calls onClose so the test can count that every frame was released.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getImage" -> image
                "getImageInfo" -> info
                "close" -> onClose()
                else -> null
            }
        } as ImageProxy
    }

    @Test
    fun scannedBarcodesAreSaved() {
        // BarcodeAnalyzer is an inner class, so it reaches this activity's file and views; the
        // test calls analyze directly, with no camera.
        val analyzer = activity.BarcodeAnalyzer()
        var closed = 0
        fun scan(code: String?) {
            analyzer.analyze(frame(code) { closed++ })
            // Idling lets the toast and result text posted after detection appear.
            idle()
        }
        scan("000-12345678")
        assertEquals("Barcode detected: 000-12345678", activity.findViewById<TextView>(R.id.tvBarcodeResult).text.toString())
        assertEquals("Barcode saved: 000-12345678", toast())
        val rows = file.readLines()
        // Header plus the one scanned row.
        assertEquals(2, rows.size)
        assertTrue(rows[1], rows[1].endsWith(",000-12345678,DropZone"))

        scan("000-12345678")
        assertEquals("Duplicate barcode detected: 000-12345678", toast())
        scan("000-123")
        // A code without the full 8 digits after the prefix is rejected and not saved.
        assertEquals("Invalid barcode format: 000-123", toast())
        val toasts = ShadowToast.shownToastCount()
        // A frame with no barcode shows no toast at all, so the toast count stays the same.
        scan(null)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(rows, file.readLines())
        // One close per frame, including rejected and empty ones; ImageAnalysis delivers no new
        // frame while one is still open.
        assertEquals(4, closed)

        // A destroyed activity has closed its scanner: a late frame is refused, and still closed.
        val gone = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
        val late = gone.get().BarcodeAnalyzer()
        // Destroying the activity closes its scanner, so process() fails and analyze must log the
        // failure.
        gone.destroy()
        late.analyze(frame("000-87654321") { closed++ })
        idle()
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Barcode detection failed" })
        assertEquals(rows, file.readLines())
        // The failed frame is still closed, making five.
        assertEquals(5, closed)
    }
}
