/*
 * Drives the playback screen the way a user reaches it: pick activities on the planning screen,
 * add sub goals, then start a trip and open the PlaybackActivity that the start intent names. Both
 * screens read the same static trip in MainActivity.ongoinActivity. Time passes by moving the
 * trip's start back and then running the main looper, so the one-second refresh redraws the icon,
 * countdown, progress bars and sub goal rows. The tests also cover pause, resume, skip and the
 * DPAD keys, and they check that the trip start saved to preferences matches the one in memory.
 */
package se.solvetor.caractivities.playback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.solvetor.caractivities.OngoinActivity
import se.solvetor.caractivities.R
import se.solvetor.caractivities.addSubGoalAt
import se.solvetor.caractivities.click
import se.solvetor.caractivities.idle
import se.solvetor.caractivities.launchApp
import se.solvetor.caractivities.pick
import se.solvetor.caractivities.rows
import se.solvetor.caractivities.saved
import se.solvetor.caractivities.selection.MainActivity
import se.solvetor.caractivities.startTrip
import se.solvetor.caractivities.text

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * The !! makes a test fail at once if no trip was started.
     */
    private fun trip() = MainActivity.ongoinActivity!!

    /**
     * Which drawable resource the big image was made from, so the test can tell the current
     * activity by its icon.
     */
    private fun PlaybackActivity.icon() = shadowOf(findViewById<ImageView>(R.id.image).drawable).createdFromResId

    /**
     * Upcoming activities are counted as the child views of the progressBar layout.
     */
    private fun PlaybackActivity.upcomingIcons() = findViewById<LinearLayout>(R.id.progressBar).childCount

    private fun PlaybackActivity.subGoalRows() = findViewById<RecyclerView>(R.id.subGoalProgressBarWrapper).rows()

    private fun PlaybackActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** Lets [minutes] of the trip pass, then the screen's one-second refresh run. */
    private fun after(minutes: Int) {
        // Elapsed time is measured from playbackStartMs, so moving it back by 31 minutes makes the
        // trip 31 minutes along at once.
        trip().playbackStartMs -= minutes * 60_000L
        idle(1000)
    }

    /** The trip's start time as saved to the preferences. */
    private fun MainActivity.savedStart() = Gson().fromJson(saved("ongoinActivity"), OngoinActivity::class.java).playbackStartMs

    private fun PlaybackActivity.key(keyCode: Int) {
        // A down and an up event together make one full key press.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun playbackFollowsTheTripUntilItIsOver() {
        val app = launchApp()
        app.pick("Listen", "Read", "Meal")
        app.addSubGoalAt(3)
        val playback = app.startTrip()
        // The first picked activity, Listen, is running with about 30 minutes left. The countdown
        // reads 29:59 if a second ticked before the first refresh.
        assertEquals(R.drawable.baseline_headphones_24, playback.icon())
        assertTrue(playback.text(R.id.caption_offset) in setOf("29:59", "30:00"))
        val bar = playback.findViewById<ElaborateProgressBar>(R.id.elaborateProgressBar)
        // Three picked activities at 30 minutes each make a 90-minute bar.
        assertEquals(90, bar.totalInMinutes)
        assertEquals(0, bar.progressInMinutes)
        // The running activity is not counted, so two of the three are upcoming.
        assertEquals(2, playback.upcomingIcons())
        assertEquals(listOf("Sub goal 1"), playback.subGoalRows().map { it.text(R.id.textViewSubGoal) })

        after(31)
        // 31 minutes in, the second activity, Read, is running and one activity is upcoming.
        assertEquals(R.drawable.baseline_menu_book_24, playback.icon())
        assertEquals(31, bar.progressInMinutes)
        assertEquals(1, playback.upcomingIcons())

        after(60)
        // 91 minutes in, the trip is past all 90 minutes, so the screen closes and the shared trip
        // is cleared.
        assertTrue(playback.isFinishing)
        assertNull(MainActivity.ongoinActivity)
    }

    @Test
    fun atMostFiveUpcomingIconsAreShown() {
        val app = launchApp()
        app.pick("Screen time", "Listen", "Toys", "Converse", "Read", "Outdoors", "Snack")
        // Seven are picked and six follow the first, but only five upcoming icons are drawn.
        assertEquals(5, app.startTrip().upcomingIcons())
    }

    @Test
    fun controlsPauseResumeSkipAndReturn() {
        val app = launchApp()
        app.pick("Listen", "Read")
        val playback = app.startTrip()

        playback.click(R.id.pauseButton)
        assertEquals(View.VISIBLE, playback.visibility(R.id.playButton))
        val pausedAt = playback.text(R.id.caption_offset)
        // Paused a minute ago: the minute since then does not count.
        trip().pauseStartMs -= 60_000L
        trip().playbackStartMs -= 60_000L
        idle(1000)
        assertEquals(pausedAt, playback.text(R.id.caption_offset))

        playback.click(R.id.playButton)
        // Resuming clears the pause start, and since the paused minute is not counted, elapsed
        // time is near zero.
        assertEquals(0L, trip().pauseStartMs)
        assertTrue(trip().getMsSinceStart(System.currentTimeMillis()) < 3000L)
        assertEquals(View.VISIBLE, playback.visibility(R.id.pauseButton))

        playback.click(R.id.pauseButton)
        // The skip controls show only while paused. Skipping moves on to Read and saves the new
        // start to preferences.
        assertEquals(View.VISIBLE, playback.visibility(R.id.layoutFF))
        playback.click(R.id.actionFastForward)
        assertEquals(R.drawable.baseline_menu_book_24, playback.icon())
        assertEquals(trip().playbackStartMs, app.savedStart())
        playback.click(R.id.playButton)

        playback.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down takes five minutes off the countdown (29:5x to 24:5x), and up gives them back.
        assertTrue(playback.text(R.id.caption_offset).startsWith("24:5"))
        playback.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(playback.text(R.id.caption_offset).startsWith("29:5"))

        playback.key(KeyEvent.KEYCODE_DPAD_DOWN)
        playback.click(R.id.actionBack)
        assertTrue(playback.isFinishing)
        // Leaving with back finishes the screen, and the saved start again matches the one in
        // memory.
        assertEquals(trip().playbackStartMs, app.savedStart())
    }

    @Test
    fun aReachedSubGoalIsMarkedAndClearedByATap() {
        val app = launchApp()
        app.pick("Listen", "Read")
        app.addSubGoalAt(1)
        app.addSubGoalAt(3)
        val playback = app.startTrip()

        after(16)
        val rows = playback.subGoalRows()
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.subGoalAccomplished).visibility)
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.subGoalAccomplished).visibility)
        rows[0].findViewById<View>(R.id.subGoalAccomplished).performClick()
        assertEquals(listOf("Sub goal 2"), playback.subGoalRows().map { it.text(R.id.textViewSubGoal) })

        playback.click(R.id.actionBack)
        assertEquals(listOf("Sub goal 2"), app.startTrip().subGoalRows().map { it.text(R.id.textViewSubGoal) })
    }

    @Test
    fun aSubGoalAtTheStartIsDrawnAfterSkippingBack() {
        val app = launchApp()
        app.pick("Listen")
        app.addSubGoalAt(0)
        val playback = app.startTrip()
        playback.key(KeyEvent.KEYCODE_DPAD_UP)
        playback.click(R.id.actionBack)
        val returned = app.startTrip()
        after(6)
        val row = returned.subGoalRows().single()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.subGoalAccomplished).visibility)
        row.findViewById<ElaborateProgressBar>(R.id.elaborateProgressBarSubGoal).draw(Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)))
    }
}
