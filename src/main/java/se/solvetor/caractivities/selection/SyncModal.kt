/*
 * A dialog that shows MainActivity.sharedFirebaseId as a QR code, with its first four characters
 * as a text preview. Each showing first asks MainActivity.myStaticSelf to generate an id if none
 * exists. updateScannedQRCode redraws both views from whatever id is current.
 */
package se.solvetor.caractivities.selection

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.util.HashMap

import se.solvetor.caractivities.R

class SyncModal(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sync_modal)
    }

    /**
     * Runs on every showing, while onCreate runs on the first alone: makes an id if there is none,
     * and draws the current one.
     */
    override fun show() {
        if (MainActivity.sharedFirebaseId == null) {
            MainActivity.myStaticSelf.generateFirebaseId()
        }
        super.show()
        updateScannedQRCode()
    }

    /**
     * Re-renders the QR image and the preview from the current shared id; the preview is blank
     * when the id is null.
     */
    fun updateScannedQRCode() {
        findViewById<ImageView>(R.id.qrCodeImage).setImageBitmap(qrCodeBitmap)
        findViewById<TextView>(R.id.textCodePreview).text = MainActivity.sharedFirebaseId?.substring(0, 4) ?: ""
    }

    /**
     * Recomputed on every read: encodes the id into a 512 by 512 QR matrix with a one-module
     * margin and copies each cell to a black or white RGB_565 pixel.
     */
    val qrCodeBitmap: Bitmap
        get() {
            val qrCodeData = MainActivity.sharedFirebaseId
            val hintMap: MutableMap<EncodeHintType, Any?> = HashMap()
            hintMap[EncodeHintType.MARGIN] = 1
            val qrCodeWriter = QRCodeWriter()
            val bitMatrix = qrCodeWriter.encode(qrCodeData, BarcodeFormat.QR_CODE, 512, 512, hintMap)
            val encodedBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565)
            for (x in 0 until 512) {
                for (y in 0 until 512) {
                    encodedBitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return encodedBitmap
        }


}
