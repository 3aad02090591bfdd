package se.solvetor.caractivities

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import se.solvetor.caractivities.selection.MainActivity

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun launches() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("0:00", a.findViewById<Button>(R.id.actionEditTrip).text.toString())
        assertEquals("Start trip", a.findViewById<TextView>(R.id.textViewTrip).text.toString())
    }
}
