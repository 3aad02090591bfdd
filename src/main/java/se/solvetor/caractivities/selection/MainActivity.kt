/*
 * Plans a car trip: a list of chosen activities, an optional total time goal and sub goals, all
 * held in companion-object state so it outlives any one instance of the screen. User actions
 * change those lists and then call saveState, which writes them as JSON to shared preferences and,
 * when a shared id is set, to the Firestore document appState/<id>. A snapshot listener on that
 * document copies remote changes into the same fields and saves them only to preferences. A
 * one-second handler loop hides selected activities whose slot has already passed on the ongoing
 * trip. onCreate must call loadState before the recycler views are wired up, because loadState is
 * what creates the adapters.
 */
package se.solvetor.caractivities.selection

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import java.security.SecureRandom
import kotlin.math.floor
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlin.time.Duration
import kotlin.time.DurationUnit
import se.solvetor.caractivities.CarActivity
import se.solvetor.caractivities.OngoinActivity
import se.solvetor.caractivities.R
import se.solvetor.caractivities.SelectedCarActivity
import se.solvetor.caractivities.SubGoal
import se.solvetor.caractivities.playback.PlaybackActivity

class MainActivity : AppCompatActivity() {

    /**
     * Drives the one-second refresh loop; onResume replaces it and onPause sets it to null, so the
     * loop's h?.postDelayed stops rescheduling after the next tick.
     */
    var h: Handler? = Handler()

    /**
     * Step for every goal change: 15 minutes, i.e. 900000 ms per press.
     */
    private val GOAL_STEP_TIME = 15 * 60 * 1000

    companion object {
        /**
         * Created in loadState; anything that touches it earlier, such as
         * updateSelectedCarActivitesTimes, throws UninitializedPropertyAccessException.
         */
        private lateinit var selectedCarActivitiesAdapter: CarActivityAdapter
        /**
         * Order matters: the ongoing-trip filter uses each entry's index, and drag reordering
         * changes it.
         */
        var selectedCarActivities = ArrayList<SelectedCarActivity>()
        private lateinit var availableActivitiesAdapter: AvailableActivitiesAdapter
        /**
         * Assigned in onCreate and again in storeFirebaseId before a listener is registered.
         */
        lateinit var firebaseDb: FirebaseFirestore

        // Stores a purposely generated firebase id, used to share state between users.
        var sharedFirebaseId: String? = null
        /**
         * Points to the most recently created instance, set at the start of onCreate.
         */
        lateinit var myStaticSelf: MainActivity
        /**
         * Epoch milliseconds of the last applied remote snapshot; stays 0 until one arrives in
         * this process.
         */
        var lastFirebaseSync = 0L

        // Total trip time:
        var totalTimeInMs: Long? = null

        // Sub Goals:
        var subGoals = ArrayList<SubGoal>()
        /**
         * Rebuilt in onResume with six color resource ids.
         */
        lateinit var subGoalColors: ArrayList<Int>
        private lateinit var subGoalsAdapter: SubGoalAdapter

        /**
         * Null means no trip is running: startActivities creates it, and it is cleared on reset,
         * on removing the last activity, or when loaded already over.
         */
        var ongoinActivity: OngoinActivity? = null

        // These are all available activities.
        var activities: List<CarActivity> = listOf(
            CarActivity(R.drawable.baseline_tablet_24, R.string.activity_screen_time),
            CarActivity(R.drawable.baseline_headphones_24, R.string.activity_listen),
            CarActivity(R.drawable.baseline_toys_24, R.string.activity_toys),
            CarActivity(R.drawable.baseline_question_answer_24, R.string.activity_converse),
            CarActivity(R.drawable.baseline_menu_book_24, R.string.activity_read),
            CarActivity(R.drawable.baseline_directions_run_24, R.string.activity_outdoors),
            CarActivity(R.drawable.baseline_local_cafe_24, R.string.activity_snack),
            CarActivity(R.drawable.baseline_fastfood_24, R.string.activity_meal),
        )

        // Don't update selectedCarActivities while we are dragging!
        var selectedCarActivitiesDragging = false

        // Sync modal.
        lateinit var syncModal: SyncModal
    }

    /**
     * Shows a help dialog when there is nothing to play; otherwise creates or reuses the ongoing
     * activity, saves, and opens PlaybackActivity.
     */
    fun startActivities(view: View) {
        Log.d("Caractivities", "Starting playback")

        // Example: no activities and a null goal gives (0 <= 0), so the dialog shows; no
        // activities but a goal of 900000 ms lets the trip start.
        if (selectedCarActivities.isEmpty() && (totalTimeInMs ?: 0L) <= 0L) {
            // Create alert
            var builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.help_no_act_head)
            builder.setMessage(R.string.help_no_act_body)
            builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->
                // User clicked OK button
            })
            builder.show()

            return
        }

        if (ongoinActivity == null) {
            // A new trip starts at index 0 with the current time; an existing one keeps its start
            // time, so returning to a running trip does not restart its clock.
            ongoinActivity = OngoinActivity(0, System.currentTimeMillis(), selectedCarActivities)
        } else {
            // Assigns the same list object, not a copy, so in-place edits to selectedCarActivities
            // show up here until the companion list is replaced.
            ongoinActivity?.selectedCarActivities = selectedCarActivities
        }

        // Persists the new or updated ongoing activity, and pushes it to Firestore when syncing,
        // before playback opens.
        saveState()

        val intent = Intent(this, PlaybackActivity::class.java)
        startActivity(intent)
    }

    /**
     * Decides by the panel's current visibility. The hide path sets GONE only when the fade ends,
     * so a tap during fade-out still sees VISIBLE.
     */
    fun toggleGoalsList(view: View?) {
        val vis = findViewById<ConstraintLayout>(R.id.layoutGoals).visibility
        if (vis == VISIBLE) {
            hideGoalsList(view)
        } else {
            showGoalsList(view)
        }
    }

    /**
     * The backdrop vanishes at once while the panel fades out and is set GONE at the end of the
     * animation; the button icon goes back to the timelapse drawable.
     */
    private fun hideGoalsList(view: View?) {
        findViewById<LinearLayout>(R.id.layoutBgGoals).alpha = 0.0f
        findViewById<ConstraintLayout>(R.id.layoutGoals).animate().alpha(0.0f)
            .withEndAction {
            findViewById<ConstraintLayout>(R.id.layoutGoals).visibility = GONE
            }

        findViewById<Button>(R.id.actionEditTrip)
            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_timelapse_24, 0, 0, 0);

    }
    /**
     * Alpha is set to 0 before VISIBLE so the panel fades in instead of popping; the activities
     * panel is closed so only one panel shows at a time.
     */
    private fun showGoalsList(view: View?) {
        findViewById<LinearLayout>(R.id.layoutBgGoals).alpha = 1.0f
        findViewById<ConstraintLayout>(R.id.layoutGoals).alpha = 0.0f
        findViewById<ConstraintLayout>(R.id.layoutGoals).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.layoutGoals).animate().alpha(1.0f)
        hideCarActivitiesList(view)

        findViewById<Button>(R.id.actionEditTrip)
            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_cancel_24, 0, 0, 0);

        updateActionBar()
    }

    fun toggleActivitiesList(view: View) {
        val vis = findViewById<ConstraintLayout>(R.id.layoutAvailable).visibility
        if (vis == VISIBLE) {
            hideCarActivitiesList(view)
        } else {
            showCarActivitiesList(view)
        }
    }

    /**
     * Mirrors showGoalsList for the available-activities grid and rotates the add button by 135
     * degrees; hideCarActivitiesList rotates it back to 0.
     */
    fun showCarActivitiesList(view: View?) {
        Log.d("Caractivities", "showCarActivitiesList")
        // Close goals
        hideGoalsList(view)

        findViewById<LinearLayout>(R.id.layoutBgActivities).alpha = 1.0f
        findViewById<ConstraintLayout>(R.id.layoutAvailable).alpha = 0.0f
        findViewById<ConstraintLayout>(R.id.layoutAvailable).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.layoutAvailable).animate().alpha(1.0f)

        findViewById<ImageView>(R.id.actionAddActivity).animate().rotation(135.0f)
    }


    fun hideCarActivitiesList(view: View?) {
        Log.d("Caractivities", "hideCarActivitiesList")
        findViewById<LinearLayout>(R.id.layoutBgActivities).alpha = 0.0f
        findViewById<ConstraintLayout>(R.id.layoutAvailable).animate().alpha(0.0f)
            .withEndAction {
                findViewById<ConstraintLayout>(R.id.layoutAvailable).visibility = GONE
            }
        findViewById<ImageView>(R.id.actionAddActivity).animate().rotation(0.0f)
    }

    /**
     * Gives the entry a random Int id, which removeActivity later matches on, and stores the
     * caption as resolved text rather than a resource id.
     */
    fun addActivity(item: CarActivity) {
        Log.d("CarActivity", "Added car activity ${item}")
        val randomId = Random.nextInt()
        val resString = resources.getString(item.captionId)

        selectedCarActivities.add(
            SelectedCarActivity(
                randomId,
                item.resource,
                resString,
            )
        )
        updateSelectedCarActivitesTimes()
        // The adapter list starts with a placeholder, so size - 1 is the last real entry: with 3
        // activities the list has 4 rows and the scroll goes to position 3.
        findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(selectedCarActivitiesAdapter.list.size - 1)

        saveState()
    }

    /**
     * Removes every entry with this id. Emptying the list also clears the ongoing trip so the
     * action bar offers a start again.
     */
    fun removeActivity(itemId: Int) {
        selectedCarActivities.removeIf {
            it.id == itemId
        }
        updateSelectedCarActivitesTimes()
        if (selectedCarActivities.isEmpty()) {
            ongoinActivity = null
        }
        saveState()
    }

    /**
     * Acts only when an explicit goal exists. It subtracts 15 minutes from a positive goal and
     * clamps at zero: 600000 ms becomes -300000 and then 0.
     */
    fun goalDecTotal() {
        if (totalTimeInMs != null) {
            if ((totalTimeInMs ?: 0L) > 0L) {
                totalTimeInMs = (totalTimeInMs ?: 0L) - GOAL_STEP_TIME
            }
            if ((totalTimeInMs ?: 0L) < 0L) {
                totalTimeInMs = 0L
            }
            // No recycler to update here. Done in updateActionBar which is called in saveState.
        }
        saveState()
        updateActionBar()
    }

    // Increments the TOTAL goal.
    fun goalIncTotal() {
        if (totalTimeInMs == null) {
            totalTimeInMs = selectedCarActivities.map{it.duration.toDouble(DurationUnit.MILLISECONDS)}.sum().toLong()
        }
        totalTimeInMs = (totalTimeInMs ?: 0L) + GOAL_STEP_TIME
        // No recycler to update here. Done in updateActionBar which is called in saveState.
        saveState()
        updateActionBar()
    }

    // Sub Goals:
    fun goalDec(subGoalId: Int) {
        // Looks the sub goal up by id and lowers it by 15 minutes; for an unknown id the safe
        // calls skip the assignments, but saving and the adapter refresh still run.
        subGoals.find { it.id == subGoalId }?.goalTimeInMs = (subGoals.find { it.id == subGoalId }?.goalTimeInMs ?: 0L) - GOAL_STEP_TIME
        // Elvis binds tighter than <, so this reads (value ?: 0) < 0 and clamps a negative result
        // to zero.
        if ((subGoals.find { it.id == subGoalId }?.goalTimeInMs) ?: 0L < 0) {
            subGoals.find { it.id == subGoalId }?.goalTimeInMs = 0L
        }
        saveState()
        subGoalsAdapter.notifyDataSetChanged();
    }

    /**
     * Raises the matching sub goal by 15 minutes with no upper bound; an unknown id changes
     * nothing.
     */
    fun goalInc(subGoalId: Int) {
        subGoals.find { it.id == subGoalId }?.goalTimeInMs = (subGoals.find { it.id == subGoalId }?.goalTimeInMs ?: 0L) + GOAL_STEP_TIME
        saveState()
        subGoalsAdapter.notifyDataSetChanged();
    }

    /**
     * Remaining sub goals keep the third constructor argument they were given when added.
     */
    fun goalRm(subGoalId: Int) {
        subGoals.removeIf {
            it.id == subGoalId
        }
        saveState()
        subGoalsAdapter.notifyDataSetChanged();
    }

    /**
     * Starts at 0 ms with a random id, and passes the current count as the third argument, so the
     * first sub goal gets 0 and the next 1.
     */
    fun addSubGoal(view: View?) {
        val randomId = Random.nextInt()
        subGoals.add(SubGoal(randomId, 0L, subGoals.size))
        saveState()
        subGoalsAdapter.notifyDataSetChanged();
    }

    /**
     * Clears everything only after the user confirms. Because saveState runs last, the cleared
     * state also reaches the shared document when syncing.
     */
    fun resetActivitiesEtc(view: View) {
        // Create alert
        var builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.help_reset_head)
        builder.setMessage(R.string.help_reset_body)
        builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->
            // User clicked OK button
            subGoals.clear()
            selectedCarActivities.clear()
            updateSelectedCarActivitesTimes()

            totalTimeInMs = null;

            ongoinActivity = null

            saveState()
            subGoalsAdapter.notifyDataSetChanged()
        })
        builder.setNegativeButton(R.string.help_reset_cancel, DialogInterface.OnClickListener { dialog, id ->
            // User cancelled the dialog
        })
        builder.show()

        return
    }

    /**
     * Checking the switch opens the sync modal, and unchecking drops the id. Either way
     * storeFirebaseId then persists the id and starts or stops listening.
     */
    fun toggleSync(view: View) {
        val sync = findViewById<Switch>(R.id.syncSwitch)
        if (sync.isChecked) {
            syncModal.show()
        } else {
            // Disable firebase sync.
            sharedFirebaseId = null
        }
        storeFirebaseId()
    }

    /**
     * Builds a 20-character id from a 62-symbol alphabet using SecureRandom, giving 62^20, about
     * 7×10^35, possible ids.
     */
    fun generateFirebaseId() {
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9') // creating a list of characters from 'a' to 'z', 'A' to 'Z', and '0' to '9'
        val random = SecureRandom().asKotlinRandom()
        sharedFirebaseId = List(20) { chars[random.nextInt(0, chars.size)] }.joinToString("") // generating a random 20-character string using the chars list
    }

    // Stores the current sync id and starts syncing, or stops syncing if it is not set.
    fun storeFirebaseId() {
        // A null id is stored as an empty string, and loadState turns an empty string back into
        // null.
        val sharedPrefs = getSharedPreferences("OngoingActivities", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putString("firebaseSharedId", sharedFirebaseId ?: "")
        editor.apply()

        // Tear down and recreate snapshot listener.
        tearDownStateLoader()
        if (sharedFirebaseId != null) {
            firebaseDb = Firebase.firestore
            // Listens before writing, so later changes from other devices on this id flow back
            // into the companion state.
            setupStateLoader(sharedFirebaseId!!)

            // Pushes this device's current state straight away, so the shared document reflects it
            // as soon as syncing starts.
            val gson = Gson()
            val selected = gson.toJson(selectedCarActivities)
            val ongoin = gson.toJson(ongoinActivity)
            val total = gson.toJson(totalTimeInMs)
            val subgoals = gson.toJson(subGoals)
            saveToFirebase(sharedFirebaseId!!, selected, ongoin, total, subgoals)
        }
    }

    /**
     * Refilters the list, rebuilds the sub goal colors and starts a loop that refilters every 1000
     * ms. The loop skips while a drag is active so the adapter list is not replaced mid-drag.
     */
    override fun onResume() {
        super.onResume()

        updateSelectedCarActivitesTimes()

        subGoalColors = ArrayList<Int>()
        subGoalColors.add(R.color.colorProgressSubGoal0);
        subGoalColors.add(R.color.colorProgressSubGoal1);
        subGoalColors.add(R.color.colorProgressSubGoal2);
        subGoalColors.add(R.color.colorProgressSubGoal3);
        subGoalColors.add(R.color.colorProgressSubGoal4);
        subGoalColors.add(R.color.colorProgressSubGoal5);

        h = Handler()

        // The runnable reposts itself through the current h, so it keeps running until onPause
        // sets h to null.
        h?.postDelayed(object : Runnable {
            override fun run() {
                if (!selectedCarActivitiesDragging) {
                    updateSelectedCarActivitesTimes()
                }
                h?.postDelayed(this, 1000)
            }
        }, 1000)
    }

    /**
     * Always prepends a placeholder with id -1, an empty caption and zero duration, so real
     * entries start at adapter position 1: two activities give a three-row list.
     */
    fun getAdaptedList(filteredCarActivities: List<SelectedCarActivity>): ArrayList<SelectedCarActivity> {
        val adaptedList = ArrayList<SelectedCarActivity>()

        // Placeholder entry placed first in the list.
        val firstItem = SelectedCarActivity(
            -1,
            0, "",
            Duration.ZERO, CarActivityAdapter.VIEW_TYPE_NAME)
        adaptedList.add(firstItem)
        adaptedList.addAll(filteredCarActivities)

        return adaptedList
    }

    /**
     * Without an ongoing trip every entry is kept. Otherwise entry i is kept while its own
     * duration times (i + 1) exceeds the elapsed milliseconds.
     */
    private fun updateSelectedCarActivitesTimes() {
        // Hide activities which are already ongoing or over
        val filteredCarActivities : ArrayList<SelectedCarActivity> = ArrayList<SelectedCarActivity>()
        selectedCarActivities.forEachIndexed { index, selectedCarActivity ->
            if (
                // There is no ongoing yet or
                ongoinActivity == null ||
                // the next activity hasn't started yet
                (selectedCarActivity.duration * (index + 1)).inWholeMilliseconds > (ongoinActivity?.getMsSinceStart(System.currentTimeMillis()) ?: 0L)) {
                filteredCarActivities.add(selectedCarActivity)
            }
        }

        // A fresh list, with the placeholder first, replaces the adapter's list on every call.
        selectedCarActivitiesAdapter.list = getAdaptedList(filteredCarActivities);
        selectedCarActivitiesAdapter.notifyDataSetChanged()
    }

    // Stops this screen's remote updates; a new instance's onCreate listens again.
    override fun onDestroy() {
        super.onDestroy()
        tearDownStateLoader()
    }

    override fun onPause() {
        super.onPause()

        // Ends the refresh loop: the pending runnable finds h null and does not post again.
        h = null
    }

    /**
     * setContentView must come before loadState, because loadState ends with updateSyncBar and
     * updateActionBar, which look up views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        myStaticSelf = this;

        setContentView(R.layout.activity_main)

        firebaseDb = Firebase.firestore

        syncModal = SyncModal(this)
        // Cancelling the modal drops the id, stops syncing and unchecks the switch.
        syncModal.setOnCancelListener { dialog ->
            sharedFirebaseId = null
            storeFirebaseId()
            updateSyncBar()
        }

        // Creates the adapters and restores the lists, goal, ongoing trip and sync id from
        // preferences.
        loadState()

        // Resumes listening to the shared document when a sync id was persisted.
        sharedFirebaseId?.let { setupStateLoader(it) }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = selectedCarActivitiesAdapter

        val recyclerViewActivities = findViewById<RecyclerView>(R.id.available_activities)
        // Available activities are laid out four per row.
        recyclerViewActivities.layoutManager = GridLayoutManager(this, 4)
        recyclerViewActivities.adapter = availableActivitiesAdapter
        availableActivitiesAdapter.submitList(activities)

        // Goals
        val recyclerViewGoal = findViewById<RecyclerView>(R.id.subgoalRecycledView)
        recyclerViewGoal.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerViewGoal.adapter = subGoalsAdapter
        subGoalsAdapter.submitList(subGoals)

        // Dynamic goal add button - setup
        val layoutTotalGoal = layoutInflater.inflate(R.layout.goal_edit, findViewById<LinearLayout>(R.id.layoutTotalGoalWrapper), false)
        layoutTotalGoal.findViewById<ImageView>(R.id.goal_remover).visibility = GONE
        layoutTotalGoal.findViewById<Button>(R.id.goal_dec).setOnClickListener {
            goalDecTotal();
        }
        layoutTotalGoal.findViewById<Button>(R.id.goal_inc).setOnClickListener {
            goalIncTotal();
        }

        findViewById<LinearLayout>(R.id.layoutTotalGoalWrapper).addView(layoutTotalGoal)
        // Dynamic goal add button - end

        // Enable drag to reorder the selected activities.
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recycler_view))

        // Cars and goal lists is hidden by default
        findViewById<ConstraintLayout>(R.id.layoutAvailable).visibility = GONE
        findViewById<ConstraintLayout>(R.id.layoutGoals).visibility = GONE
    }

    fun loadState() {
        Log.d("Caractivities", "loadState")

        val sharedPrefs = getSharedPreferences("OngoingActivities", Context.MODE_PRIVATE)
        var jsonString: String?
        val gson = Gson()

        // Firebase id
        jsonString = sharedPrefs.getString("firebaseSharedId", "")
        // An empty string means syncing is off.
        sharedFirebaseId = if (jsonString == "") null else jsonString

        // Total goal time
        val totalTimeMs = sharedPrefs.getLong("totalTimeInMs", -1L)
        if (totalTimeMs > -1L) {
            totalTimeInMs = totalTimeMs
        }

        // Ongoing Activity
        jsonString = sharedPrefs.getString("ongoinActivity", "")
        // Gson writes a null ongoing activity as the text "null", so that text is treated as
        // absent too.
        if (!jsonString.isNullOrEmpty() && jsonString != "null") {
            ongoinActivity = gson.fromJson(jsonString, OngoinActivity::class.java)

            // Remove ongoin if already over!
            if (ongoinActivity!!.isOver(System.currentTimeMillis())) {
                ongoinActivity = null
            }
        }

        // Created before the lists are read, holding only the placeholder, so
        // updateSelectedCarActivitesTimes below has an adapter to fill.
        selectedCarActivitiesAdapter = CarActivityAdapter(this, getAdaptedList(ArrayList<SelectedCarActivity>()))
        availableActivitiesAdapter = AvailableActivitiesAdapter(this)
        subGoalsAdapter = SubGoalAdapter(this)

        // Selected Car Activities
        jsonString = sharedPrefs.getString("selectedCarActivities", "")
        if (!jsonString.isNullOrEmpty()) {
            val type = object : TypeToken<ArrayList<SelectedCarActivity>>() {}.type
            selectedCarActivities = gson.fromJson(jsonString, type)
            updateSelectedCarActivitesTimes()
        }

        // Subgoals
        jsonString = sharedPrefs.getString("subgoals", "")
        // The same "null" check as for the ongoing activity; matching data replaces the subGoals
        // list object.
        if (!jsonString.isNullOrEmpty() && jsonString != "null") {
            val type = object : TypeToken<ArrayList<SubGoal>>() {}.type
            subGoals = gson.fromJson(jsonString, type)
        }

        updateSyncBar()
        updateActionBar()
    }

    /**
     * Always writes preferences, writes Firestore only when a sync id exists, and refreshes the
     * action bar. Every value goes out as a JSON string, and a null ongoing activity becomes
     * "null".
     */
    fun saveState() {
        Log.d("Caractivities", "saveState")

        saveToSharedPrefs()

        val gson = Gson()

        sharedFirebaseId?.let {
            val selected = gson.toJson(selectedCarActivities)
            val ongoin = gson.toJson(ongoinActivity)
            val total = gson.toJson(totalTimeInMs)
            val subgoals = gson.toJson(subGoals)
            saveToFirebase(it, selected, ongoin, total, subgoals)
        }

        updateActionBar()
    }

    /**
     * Writes preferences only. The snapshot listener uses this so that applying remote state does
     * not write back to Firestore.
     */
    private fun saveToSharedPrefs() {
        val sharedPrefs = getSharedPreferences("OngoingActivities", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()

        val gson = Gson()

        // Selected activities
        editor.putString("selectedCarActivities", gson.toJson(selectedCarActivities))

        // Ongoin
        editor.putString("ongoinActivity", gson.toJson(ongoinActivity))

        // Total time
        if (totalTimeInMs != null) {
            // A null goal removes the key instead of storing a value, which loadState reads as no
            // goal.
            editor.putLong("totalTimeInMs", totalTimeInMs!!)
        } else {
            editor.remove("totalTimeInMs")
        }

        // Subgoals
        editor.putString("subgoals", gson.toJson(subGoals))

        // Apply
        editor.apply()
    }

    /**
     * Handle of the current snapshot listener; tearDownStateLoader removes it.
     */
    var firebaseRegistration : ListenerRegistration? = null

    /**
     * Applies each field only when the document has it. Values arrive as the JSON strings
     * saveToFirebase wrote, and the text "null" clears the matching field.
     */
    private fun setupStateLoader(sharedId: String) {
        var gson = Gson()
        firebaseRegistration = firebaseDb.collection("appState").document(sharedId)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w("Caractivities", "Listen failed.", e)
                    return@addSnapshotListener
                }

                if (snapshot != null && snapshot.exists()) {
                    val document = snapshot.data
                    // Skipped while a row is dragged, as the refresh loop is.
                    if (document?.get("selectedCarActivities") != null && !selectedCarActivitiesDragging) {
                        val type = object : TypeToken<ArrayList<SelectedCarActivity>>() {}.type
                        // toString returns the stored JSON text for Gson to parse.
                        selectedCarActivities = gson.fromJson(document.get("selectedCarActivities").toString(), type)
                        updateSelectedCarActivitesTimes()
                    }
                    if (document?.get("totalTimeInMs") != null) {
                        if (document.get("totalTimeInMs") == "null") {
                            totalTimeInMs = null
                        } else {
                            // The goal arrives as the JSON text of a Long, e.g. "4500000", which
                            // becomes 4500000L.
                            totalTimeInMs = document.get("totalTimeInMs").toString().toLong()
                        }
                    }
                    if (document?.get("ongoinActivity") != null) {
                        if (document.get("ongoinActivity") == "null") {
                            ongoinActivity = null
                        } else {
                            ongoinActivity = gson.fromJson(document.get("ongoinActivity").toString(), OngoinActivity::class.java)

                            // Remove ongoin if already over!
                            if (ongoinActivity!!.isOver(System.currentTimeMillis())) {
                                ongoinActivity = null
                            } else {
                                // Links the loaded trip to the list loaded just above in the same
                                // snapshot.
                                ongoinActivity!!.selectedCarActivities = selectedCarActivities
                            }
                        }
                    }
                    if (document?.get("subgoals") != null) {
                        val type = object : TypeToken<ArrayList<SubGoal>>() {}.type
                        // Updated in place, so the list object already handed to the sub goal
                        // adapter stays the one shown.
                        subGoals.clear()
                        subGoals.addAll(gson.fromJson<ArrayList<SubGoal>>(document.get("subgoals").toString(), type))
                        subGoalsAdapter.notifyDataSetChanged()
                    }
                    updateActionBar()
                    // Persists the remote state locally and records when it arrived.
                    saveToSharedPrefs()
                    lastFirebaseSync = System.currentTimeMillis()
                    Log.d("Caractivities", "Current data: ${document}")
                } else {
                    Log.d("Caractivities", "Current data: null")
                }
            }
    }

    /**
     * Stops remote updates; the registration field keeps its old value.
     */
    private fun tearDownStateLoader() {
        firebaseRegistration?.remove()
    }

    /**
     * set replaces the whole document, so a field left out here disappears from it. Every value is
     * a JSON string that the snapshot listener parses back.
     */
    private fun saveToFirebase(sharedId: String, selectedCarActivities: String, ongoinActivity: String, totalTimeInMs: String?, subgoals: String) {
        // State to sync
        var state = hashMapOf(
            "selectedCarActivities" to selectedCarActivities,
            "ongoinActivity" to ongoinActivity,
            "subgoals" to subgoals
        )
        // Gson turns a null goal into the text "null", which the listener reads back as no goal.
        if (totalTimeInMs != null) {
            state.put("totalTimeInMs", totalTimeInMs)
        }

        // Write the state to the shared document
        firebaseDb.collection("appState").document(sharedId)
            .set(state)
            .addOnSuccessListener { documentReference ->
                Log.d("Caractivities", "DocumentSnapshot added with ID: ${documentReference}")
            }
            .addOnFailureListener { e ->
                Log.e("Caractivities", "Error adding document", e)
            }
    }

    /**
     * The switch shows syncing as on exactly when a sync id is set.
     */
    fun updateSyncBar() {
        // Toggle switch
        findViewById<Switch>(R.id.syncSwitch).isChecked = sharedFirebaseId != null
    }

    /**
     * Scans QR codes only; the decoded text arrives in onActivityResult.
     */
    fun scanQRCode(view: View) {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(listOf("QR_CODE"))
        integrator.initiateScan()
    }

    /**
     * Closing the modal is what persists the chosen id and starts or stops listening.
     */
    fun closeSyncModal(view: View) {
        syncModal.hide()
        storeFirebaseId()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The decoded QR text becomes the shared id at once, but it is only persisted and listened
        // to once closeSyncModal calls storeFirebaseId. A cancelled scan, or text that is no id of
        // the form generateFirebaseId makes, keeps the current id.
        val result = IntentIntegrator.parseActivityResult(resultCode, data)
        // contents contains the value encoded in the QR code
        result.contents?.takeIf { it.matches(Regex("[a-zA-Z0-9]{20}")) }?.let { sharedFirebaseId = it }
        syncModal.updateScannedQRCode()
    }

    // Updates the total time and the trip start button.
    fun updateActionBar() {
        // An explicit goal wins over the sum of activity durations. Example: 4500000 ms is 75
        // minutes, so H = 1 and M = 15, shown as "1:15".
        val totalTimeMinuts = if(totalTimeInMs != null)  (totalTimeInMs ?: 0L) / 1000 / 60.0 else selectedCarActivities.map{it.duration.toDouble(DurationUnit.MINUTES)}.sum()

        val H = floor(totalTimeMinuts / 60.0).toInt();
        val M = floor(totalTimeMinuts % 60.0).toInt();

        findViewById<Button>(R.id.actionEditTrip).setText("$H:${String.format("%02d", M)}");
        findViewById<LinearLayout>(R.id.layoutTotalGoalWrapper).findViewById<TextView>(R.id.goal_time)?.setText("$H:${String.format("%02d", M)}");

        // No ongoing trip shows the play icon and start label; a running trip shows the shortcut
        // icon and return label.
        if (ongoinActivity == null) {
            findViewById<ImageView>(R.id.actionTripStart).setImageResource(R.drawable.baseline_play_circle_filled_24)
            findViewById<ImageView>(R.id.actionTripBg).visibility = VISIBLE
            findViewById<TextView>(R.id.textViewTrip).setText(resources.getString(R.string.lbl_start_trip))
        } else {
            findViewById<ImageView>(R.id.actionTripStart).setImageResource(R.drawable.outline_shortcut_24)
            findViewById<ImageView>(R.id.actionTripBg).visibility = GONE
            findViewById<TextView>(R.id.textViewTrip).setText(resources.getString(R.string.lbl_return_to_trip))
        }
    }

    // Drag up or down to reorder the selected activities.
    private val itemTouchHelper: ItemTouchHelper by lazy {
        // Allows only vertical drags; the 0 swipe flags turn swiping off, which is why onSwiped
        // does nothing.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Sets the dragging flag on every selection change, which pauses the one-second
            // refilter; only an actual drag dims the row to half opacity.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                selectedCarActivitiesDragging = true
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder?.itemView?.alpha = 0.5f
                }
            }
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Release lets the refresh loop run again and restores the row's opacity before
                // saving the new order.
                selectedCarActivitiesDragging = false
                viewHolder.itemView.alpha = 1.0f

                saveState() // NOT saveToShared only. Save to firebase and update timings without updating selected.
            }
            // Positions are adapter positions, which count the placeholder at 0, and are passed to
            // the adapter's moveItem before the move is animated.
            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val adapter = recyclerView.adapter as CarActivityAdapter
                val fromPosition = source.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition

                adapter.moveItem(fromPosition, toPosition)
                adapter.notifyItemMoved(fromPosition, toPosition)

                return true
            }
            // The header row is neither dragged nor a drop target: moveItem finds only activity rows.
            override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (viewHolder.itemViewType == CarActivityAdapter.VIEW_TYPE_NAME) 0 else super.getDragDirs(recyclerView, viewHolder)
            }
            override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return target.itemViewType != CarActivityAdapter.VIEW_TYPE_NAME
            }
            override fun onSwiped(source: RecyclerView.ViewHolder, direction: Int) {
                // Do nothing
            }
        }
        ItemTouchHelper(simpleItemTouchCallback)
    }

}
