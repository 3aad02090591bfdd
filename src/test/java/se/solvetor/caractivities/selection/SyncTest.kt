/*
 * Tests sharing the plan through a Firestore document in the appState collection, keyed by
 * MainActivity.sharedFirebaseId. Turning on the sync switch opens a SyncModal that shows the id as
 * a QR code and as its first four characters. Closing the modal saves the id and pushes the state,
 * and a scanned code makes the app join another device's document instead. The tests write to the
 * document as another device would and check that the screen follows those writes while sync is
 * on, and that it stops following them after switching off, cancelling the modal, or recreating
 * the screen.
 */
package se.solvetor.caractivities.selection

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.solvetor.caractivities.R
import se.solvetor.caractivities.SelectedCarActivity
import se.solvetor.caractivities.SubGoal
import se.solvetor.caractivities.idle
import se.solvetor.caractivities.launchApp
import se.solvetor.caractivities.pick
import se.solvetor.caractivities.planCaptions
import se.solvetor.caractivities.saved
import se.solvetor.caractivities.text

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val gson = Gson()

    /** The shared document, as another device reaches it. */
    private fun document(id: String) = Firebase.firestore.collection("appState").document(id)

    /**
     * The listener is removed right after it is added, so this returns only what it delivered
     * before remove, or null if nothing came.
     */
    private fun read(id: String): Map<String, Any>? {
        var data: Map<String, Any>? = null
        document(id).addSnapshotListener { snapshot, _ -> data = snapshot?.data }.remove()
        return data
    }

    /**
     * The cast fails the test if the latest dialog is not a SyncModal.
     */
    private fun modal() = ShadowDialog.getLatestDialog() as SyncModal

    private fun SyncModal.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads the modal's QR bitmap back into text with ZXing, so it can be compared with the id.
     */
    private fun SyncModal.qrCodeText(): String {
        val bitmap = (findViewById<ImageView>(R.id.qrCodeImage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val luminance = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance))).text
    }

    private fun SyncModal.preview() = findViewById<TextView>(R.id.textCodePreview).text.toString()

    @Test
    fun syncSharesThePlanBothWaysUntilSwitchedOff() {
        val app = launchApp()
        app.pick("Listen")
        app.findViewById<View>(R.id.syncSwitch).performClick()
        val modal = modal()
        assertTrue(modal.isShowing)
        val id = MainActivity.sharedFirebaseId!!
        // A new id is 20 letters and digits.
        assertTrue(id.matches(Regex("[a-zA-Z0-9]{20}")))
        assertEquals(id, modal.qrCodeText())
        assertEquals(id.substring(0, 4), modal.preview())

        modal.click(R.id.actionCloseSync)
        assertFalse(modal.isShowing)
        assertEquals(id, app.saved("firebaseSharedId"))
        // The document holds four fields, each a JSON string: the plan as Gson writes it, "null"
        // for no trip and no total goal, and "[]" for no sub goals.
        assertEquals(
            mapOf(
                "selectedCarActivities" to gson.toJson(MainActivity.selectedCarActivities),
                "ongoinActivity" to "null",
                "totalTimeInMs" to "null",
                "subgoals" to "[]",
            ),
            read(id),
        )

        app.pick("Read")
        // A later local pick is pushed to the document without reopening the modal.
        assertEquals(gson.toJson(MainActivity.selectedCarActivities), read(id)!!["selectedCarActivities"])

        // A remote write that adds Toys, a two-hour total goal and a 45-minute sub goal. Once the
        // looper runs, all three show up on this screen.
        val remote = MainActivity.selectedCarActivities + SelectedCarActivity(7, R.drawable.baseline_toys_24, "Toys")
        document(id).set(hashMapOf(
            "selectedCarActivities" to gson.toJson(remote),
            "ongoinActivity" to "null",
            "totalTimeInMs" to gson.toJson(2 * 60 * 60_000L),
            "subgoals" to gson.toJson(listOf(SubGoal(3, 45 * 60_000L, 0))),
        ))
        idle()
        assertEquals(listOf("Listen", "Read", "Toys"), app.planCaptions())
        assertEquals("2:00", app.text(R.id.actionEditTrip))
        assertEquals(listOf(45 * 60_000L), MainActivity.subGoals.map { it.goalTimeInMs })

        // After switching off, the id is cleared, local picks no longer reach the document, and
        // remote writes no longer change the plan.
        app.findViewById<View>(R.id.syncSwitch).performClick()
        idle()
        assertNull(MainActivity.sharedFirebaseId)
        val lastShared = read(id)
        app.pick("Meal")
        assertEquals(lastShared, read(id))
        document(id).set(hashMapOf("selectedCarActivities" to "[]"))
        idle()
        assertEquals(listOf("Listen", "Read", "Toys", "Meal"), app.planCaptions())
    }

    @Test
    fun switchingSyncOnAgainSharesUnderANewId() {
        val app = launchApp()
        app.pick("Listen")
        app.findViewById<View>(R.id.syncSwitch).performClick()
        val firstId = MainActivity.sharedFirebaseId!!
        modal().click(R.id.actionCloseSync)
        app.findViewById<View>(R.id.syncSwitch).performClick()
        idle()

        app.findViewById<View>(R.id.syncSwitch).performClick()
        val modal = modal()
        val id = MainActivity.sharedFirebaseId!!
        assertNotEquals(firstId, id)
        assertTrue(id.matches(Regex("[a-zA-Z0-9]{20}")))
        assertEquals(id, modal.qrCodeText())
        assertEquals(id.substring(0, 4), modal.preview())
        modal.click(R.id.actionCloseSync)
        assertEquals(gson.toJson(MainActivity.selectedCarActivities), read(id)!!["selectedCarActivities"])
    }

    @Test
    fun cancellingTheModalDropsTheId() {
        val app = launchApp()
        app.findViewById<View>(R.id.syncSwitch).performClick()
        val id = MainActivity.sharedFirebaseId!!
        modal().cancel()
        idle()
        assertNull(MainActivity.sharedFirebaseId)
        assertFalse(app.findViewById<Switch>(R.id.syncSwitch).isChecked)
        assertEquals("", app.saved("firebaseSharedId"))

        document(id).set(hashMapOf("selectedCarActivities" to gson.toJson(listOf(SelectedCarActivity(1, R.drawable.baseline_toys_24, "Toys")))))
        idle()
        assertEquals(emptyList<String>(), app.planCaptions())
    }

    @Test
    fun scanningAnotherDevicesCodeJoinsItsPlan() {
        val otherId = "JoinMe0123456789abcd"
        val otherPlan = listOf(SelectedCarActivity(5, R.drawable.baseline_menu_book_24, "Read"))
        document(otherId).set(hashMapOf(
            "selectedCarActivities" to gson.toJson(otherPlan),
            "ongoinActivity" to "null",
            "subgoals" to "[]",
        ))
        val app = launchApp()
        app.pick("Snack")
        app.findViewById<View>(R.id.syncSwitch).performClick()
        val modal = modal()

        modal.click(R.id.actionScan)
        val scan = shadowOf(app).nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode)
        shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", otherId))
        assertEquals(otherId, MainActivity.sharedFirebaseId)
        assertEquals(otherId, modal.qrCodeText())
        assertEquals("Join", modal.preview())

        modal.click(R.id.actionCloseSync)
        assertEquals(otherId, app.saved("firebaseSharedId"))
        assertEquals(listOf("Read"), app.planCaptions())
        assertEquals(gson.toJson(otherPlan), read(otherId)!!["selectedCarActivities"])
    }

    @Test
    fun aScanThatGivesNoIdKeepsTheCodeShown() {
        val app = launchApp()
        app.findViewById<View>(R.id.syncSwitch).performClick()
        val modal = modal()
        val id = MainActivity.sharedFirebaseId!!
        for (result in listOf(Intent().putExtra("SCAN_RESULT", "x/y"), null)) {
            modal.click(R.id.actionScan)
            val scan = shadowOf(app).nextStartedActivityForResult
            shadowOf(app).receiveResult(scan.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            assertEquals(id, MainActivity.sharedFirebaseId)
            assertEquals(id, modal.qrCodeText())
        }
        modal.click(R.id.actionCloseSync)
        assertEquals(id, app.saved("firebaseSharedId"))
    }

    @Test
    fun aRecreatedScreenLeavesNoListenerBehind() {
        launchApp()
        // A screen of its own, which is recreated as on rotation.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = screen.get()
        old.pick("Listen")
        old.findViewById<View>(R.id.syncSwitch).performClick()
        modal().click(R.id.actionCloseSync)
        val id = MainActivity.sharedFirebaseId!!

        screen.recreate()
        document(id).set(hashMapOf("totalTimeInMs" to gson.toJson(2 * 60 * 60_000L)))
        idle()
        assertEquals("2:00", screen.get().text(R.id.actionEditTrip))
        assertEquals("0:30", old.text(R.id.actionEditTrip))
    }
}
