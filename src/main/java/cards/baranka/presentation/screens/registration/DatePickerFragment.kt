/*
 * Shows a dialog with three vertically scrolling wheels for day, month and year, and sends the
 * chosen date to a flow held by the application object. newInstance stores a start date and a key
 * in the arguments. onCreateView works out the start positions and fills the lookup lists. onStart
 * then wires the buttons and, on first start, builds the adapters and scrolls each wheel to the
 * start date. The scroll listeners snap each wheel to a whole row when it stops, highlight the
 * selected row and keep currentMonth, currentYear and currentDayOfMonth in step, rebuilding the
 * day wheel when month or year changes; the selected value is always the row just below the first
 * fully visible one.
 */
package cards.baranka.presentation.screens.registration

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.JumpApplication
import cards.baranka.R
import cards.baranka.presentation.adapters.CalendarRecyclerAdapter
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Call order matters: onCreateView fills the lateinit lists and start positions, which onStart and
 * setAdapters read, so they must not be touched before the view is created.
 */
class DatePickerFragment : DialogFragment() {
    /**
     * Zero-based month index, as Calendar.MONTH uses it; it indexes the two day-list tables
     * directly.
     */
    private var currentMonth = 0
    /**
     * Year of the year wheel's selection; it decides whether the leap or non-leap day table is
     * used.
     */
    private var currentYear = 0
    /**
     * One-based day of the selection, kept across day-list swaps so the day wheel can be put back
     * on the same day after a month or year change.
     */
    private var currentDayOfMonth = 0
    /**
     * Day list now shown on the day wheel; its size picks which base position dayScrollListener
     * subtracts.
     */
    private var currentDayList = ArrayList<Int>()

    /**
     * Year and zero-based month of the date passed in; only setAdapters uses them, to build the
     * first day list.
     */
    private var startYear = 0
    private var startMonth = 0
    /**
     * TextViews of the rows now highlighted, kept so the next drag or settle can dim them back to
     * the semitransparent color.
     */
    private var dayTextView: TextView? = null
    private var monthTextView: TextView? = null
    private var yearTextView: TextView? = null
    /**
     * Start day minus one, added to the base position for the month's length; day 15 gives 14.
     */
    private var dayScrollStartPositionOffset = 0

    /**
     * Day lists per month, indexed by zero-based month; February is the only entry that differs
     * between the two tables.
     */
    private lateinit var dayInMonthListLeapYear: List<ArrayList<Int>>
    private lateinit var dayInMonthListNonLeapYear: List<ArrayList<Int>>
    private lateinit var monthList: ArrayList<Int>
    private lateinit var yearList: ArrayList<Int>

    //Начальные значения
    private var day28ScrollStartPosition = 1511
    /**
     * Base adapter positions: one per day-list length for the day wheel, plus month and year bases
     * that calculationStartPositions shifts by the start month and year.
     */
    private var day29ScrollStartPosition = 1507
    private var day30ScrollStartPosition = 1499
    private var day31ScrollStartPosition = 1487
    private var monthScrollStartPosition = 1499
    private var yearScrollStartPosition = 1506
    /**
     * Row height in pixels, read in onStart; the IDLE branches divide scroll distances by it.
     */
    private var itemHeight: Float = 0f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, because the dialog window hosts the layout; the no-title
        // feature must be requested before the dialog's content view is set.
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.dialog_calendar, null)

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Start positions first, then the value lists; both must be ready before onStart calls
        // setAdapters.
        calculationStartPositions()
        fillDateArrays()

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Read here rather than in a field initializer, because resources need an attached
        // context.
        itemHeight = resources.getDimension(R.dimen.item_dialog_calendar_height)
        requireView().findViewById<TextView>(R.id.buttonCancelCalendar).setOnClickListener {
            dialog?.dismiss()
        }

        // OK reads, on each wheel, the row below the first fully visible one, which is the same
        // row the scroll listeners highlight.
        requireView().findViewById<TextView>(R.id.buttonOkCalendar).setOnClickListener {
            val dayRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay)
            val dayLayoutManager = dayRecyclerView.layoutManager as LinearLayoutManager
            val dayCurrentPosition = dayLayoutManager.findFirstCompletelyVisibleItemPosition()

            val monthRecyclerView =
                requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth)
            val monthLayoutManager = monthRecyclerView.layoutManager as LinearLayoutManager
            val monthCurrentPosition = monthLayoutManager.findFirstCompletelyVisibleItemPosition()

            val yearRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewYear)
            val yearLayoutManager = yearRecyclerView.layoutManager as LinearLayoutManager
            val yearCurrentPosition = yearLayoutManager.findFirstCompletelyVisibleItemPosition()

            val dayAdapter = dayRecyclerView.adapter as CalendarRecyclerAdapter
            val monthAdapter = monthRecyclerView.adapter as CalendarRecyclerAdapter
            val yearAdapter = yearRecyclerView.adapter as CalendarRecyclerAdapter

            val day = dayAdapter.getItemText(dayCurrentPosition + 1)
            val month = monthAdapter.getItemText(monthCurrentPosition + 1)
            val year = yearAdapter.getItemText(yearCurrentPosition + 1)

            // The month value is zero-based, which is what the GregorianCalendar constructor
            // expects; rows 15, 2 and 2023 give 15 March 2023.
            val calendar = GregorianCalendar(year, month, day)
            // The key from newInstance is sent back with the date so the receiver can match the
            // result to its request; a missing key becomes an empty string.
            val fieldKey = requireArguments().getString(DATE_FIELD_KEY)

            Timber.e("set result $calendar $fieldKey")

            // Emission runs in lifecycleScope and is launched before dismiss, into the flow held
            // by JumpApplication.
            lifecycleScope.launch {
                requireActivity()
                    .let { activity ->
                        (activity.application as JumpApplication).datePickerFlow.flow
                    }.emit(Pair(fieldKey ?: "", calendar))
            }

            dismiss()
        }

        // Only the first onStart sets up the wheels; a later one, after the app returns from the
        // background, keeps their positions and scroll listeners.
        val dayRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay)
        if (dayRecyclerView.adapter == null) setAdapters(monthList, yearList)
    }

    /**
     * Вычисляем стартовые позиции scrollY и currentMonth, currentYear
     */
    private fun calculationStartPositions() {
        // The cast requires the GregorianCalendar stored by newInstance under DATE_KEY; anything
        // else throws.
        val startCalendarDate = requireArguments().getSerializable(DATE_KEY) as GregorianCalendar
        startMonth = startCalendarDate.get(Calendar.MONTH)
        startYear = startCalendarDate.get(Calendar.YEAR)
        currentMonth = startMonth
        currentYear = startYear
        dayScrollStartPositionOffset = startCalendarDate.get(Calendar.DAY_OF_MONTH) - 1
        currentDayOfMonth = startCalendarDate.get(Calendar.DAY_OF_MONTH)
        // Example: 15 March 2023 gives startMonth 2, month position 1499 + 2 = 1501, year position
        // 1506 + 23 = 1529 and day offset 14.
        monthScrollStartPosition += startMonth
        yearScrollStartPosition += startYear - 2000
    }

    /**
     * Builds the values the wheels show: day lists of 28 to 31 entries, months 0 to 11 as Calendar
     * indexes, and years 1900 to 2100, which is 201 entries. Both month tables reuse the same four
     * day-list objects.
     */
    private fun fillDateArrays() {
        val day28 = ArrayList<Int>()
        for (day in 1..28) {
            day28.add(day)
        }
        val day29 = ArrayList<Int>()
        for (day in 1..29) {
            day29.add(day)
        }
        val day30 = ArrayList<Int>()
        for (day in 1..30) {
            day30.add(day)
        }
        val day31 = ArrayList<Int>()
        for (day in 1..31) {
            day31.add(day)
        }
        monthList = ArrayList()
        for (month in 0..11) {
            monthList.add(month)
        }
        yearList = ArrayList()
        for (year in 1900..2100) {
            yearList.add(year)
        }
        dayInMonthListLeapYear = mutableListOf(
            day31, day29, day31, day30, day31, day30,
            day31, day31, day30, day31, day30, day31
        )
        dayInMonthListNonLeapYear = mutableListOf(
            day31, day28, day31, day30, day31, day30,
            day31, day31, day30, day31, day30, day31
        )
    }

    /**
     * Обновляем значения для дней в зависимости от високосного ли года
     */
    private fun updateDayListInAdapter() {
        // Dims the old highlight first, because the row it points at will show a different day
        // once the list changes.
        dayTextView?.setTextColor(resources.getColor(R.color.semitransparent))
        val dayRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay)
        val layoutManager = dayRecyclerView.layoutManager as LinearLayoutManager

        val adapter =
            requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).adapter as CalendarRecyclerAdapter

        var startDayScrollPosition = 0
        var daysCountInCurrentMonth = 0
        // isLeapYear follows Gregorian rules here, so 2000 is leap while 1900 and 2100 are not.
        if (GregorianCalendar().isLeapYear(currentYear)) {
            adapter.setList(dayInMonthListLeapYear[currentMonth])
            daysCountInCurrentMonth = dayInMonthListLeapYear[currentMonth].size
        } else {
            adapter.setList(dayInMonthListNonLeapYear[currentMonth])
            daysCountInCurrentMonth = dayInMonthListNonLeapYear[currentMonth].size
        }
        // A day past the new month's end is reduced by the month's length rather than clamped: 31
        // moving into a 28-day February becomes 3.
        if (currentDayOfMonth > daysCountInCurrentMonth) {
            currentDayOfMonth -= daysCountInCurrentMonth
        }
        // The target is the base for this length plus day minus one; day 10 in a 30-day month
        // gives 1499 + 9 = 1508.
        when (daysCountInCurrentMonth) {
            28 -> {
                startDayScrollPosition = day28ScrollStartPosition + currentDayOfMonth - 1
            }
            29 -> {
                startDayScrollPosition = day29ScrollStartPosition + currentDayOfMonth - 1
            }
            30 -> {
                startDayScrollPosition = day30ScrollStartPosition + currentDayOfMonth - 1
            }
            31 -> {
                startDayScrollPosition = day31ScrollStartPosition + currentDayOfMonth - 1
            }
        }

        // Offset 0 puts the target at the top, so the selected row is target + 1, whose distance
        // from the base equals currentDayOfMonth.
        layoutManager.scrollToPositionWithOffset(startDayScrollPosition, 0)

        // The highlight waits 100 ms so the RecyclerView can lay out the new position. Before
        // that, findViewByPosition returns null and nothing is colored. The null check skips the
        // work if the view was destroyed in the meantime.
        val h = Handler()
        h.postDelayed({
            if (view?.findViewById<RecyclerView?>(R.id.recyclerViewDay) != null) {
                val dayRecyclerView =
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewDay)
                val dayLayoutManager = dayRecyclerView.layoutManager as LinearLayoutManager

                val view = dayLayoutManager.findViewByPosition(startDayScrollPosition + 1)
                dayTextView = view?.findViewById(R.id.itemCalendarText)
                dayTextView?.setTextColor(Color.BLACK)
            }
        }, 100)

    }

    private fun setAdapters(monthList: ArrayList<Int>, yearList: ArrayList<Int>) {
        // Uses the start date rather than currentMonth and currentYear; on first setup the two
        // pairs are equal.
        val dayList = if (GregorianCalendar().isLeapYear(startYear)) {
            dayInMonthListLeapYear[startMonth]
        } else {
            dayInMonthListNonLeapYear[startMonth]
        }

        currentDayList = dayList

        // Example: a start date of 15 March picks the 31-day base, 1487 + 14 = 1501, so the
        // selected row 1502 is day 15.
        val dayScrollStartPosition = when (dayList.size) {
            28 -> day28ScrollStartPosition + dayScrollStartPositionOffset
            29 -> day29ScrollStartPosition + dayScrollStartPositionOffset
            30 -> day30ScrollStartPosition + dayScrollStartPositionOffset
            31 -> day31ScrollStartPosition + dayScrollStartPositionOffset
            else -> 0
        }

        val context = activity as Context
        val dayLayoutManager = LinearLayoutManager(context)
        val monthLayoutManager = LinearLayoutManager(context)
        val yearLayoutManager = LinearLayoutManager(context)

        val dayAdapter = CalendarRecyclerAdapter(dayList, false)
        val monthAdapter = CalendarRecyclerAdapter(monthList, true)
        val yearAdapter = CalendarRecyclerAdapter(yearList, false)

        val dayRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay)
        dayRecyclerView.layoutManager = dayLayoutManager
        dayRecyclerView.adapter = dayAdapter
        // Only the top row is placed here; the highlight waits for layout in
        // setBlackColorToTextInStart.
        dayRecyclerView.layoutManager?.scrollToPosition(dayScrollStartPosition)
        // Listeners are added only here, and onStart calls setAdapters only while the adapter is
        // null, so each wheel gets its listener once per view.
        dayRecyclerView.addOnScrollListener(dayScrollListener)

        val monthRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth)
        monthRecyclerView.layoutManager = monthLayoutManager
        monthRecyclerView.adapter = monthAdapter
        monthRecyclerView.layoutManager?.scrollToPosition(monthScrollStartPosition)
        monthRecyclerView.addOnScrollListener(monthScrollListener)

        val yearRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewYear)
        yearRecyclerView.layoutManager = yearLayoutManager
        yearRecyclerView.adapter = yearAdapter
        yearRecyclerView.layoutManager?.scrollToPosition(yearScrollStartPosition)
        yearRecyclerView.addOnScrollListener(yearScrollListener)

        setBlackColorToTextInStart(
            dayScrollStartPosition,
            monthScrollStartPosition,
            yearScrollStartPosition
        )
    }

    private fun setBlackColorToTextInStart(
        dayScrollStartPosition: Int,
        monthScrollStartPosition: Int,
        yearScrollStartPosition: Int
    ) {

        // The no-argument Handler posts to the current thread's looper, which here is the main
        // thread onStart runs on. The 100 ms delay gives the first layout time to create the rows
        // that findViewByPosition looks up.
        val h = Handler()
        h.postDelayed({
            // Returns early if the view was destroyed during the delay, because requireView would
            // throw.
            if (view == null) return@postDelayed
            val dayRecyclerView =
                requireView().findViewById<RecyclerView>(R.id.recyclerViewDay)
            val dayLayoutManager = dayRecyclerView.layoutManager as LinearLayoutManager

            val view = dayLayoutManager.findViewByPosition(dayScrollStartPosition + 1)
            dayTextView = view?.findViewById(R.id.itemCalendarText)
            dayTextView?.setTextColor(Color.BLACK)

            val monthRecyclerView =
                requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth)
            val monthLayoutManager = monthRecyclerView.layoutManager as LinearLayoutManager

            val monthView = monthLayoutManager.findViewByPosition(monthScrollStartPosition + 1)
            monthTextView = monthView?.findViewById(R.id.itemCalendarText)
            monthTextView?.setTextColor(Color.BLACK)

            val yearRecyclerView =
                requireView().findViewById<RecyclerView>(R.id.recyclerViewYear)
            val yearLayoutManager = yearRecyclerView.layoutManager as LinearLayoutManager

            val yearView = yearLayoutManager.findViewByPosition(yearScrollStartPosition + 1)
            yearTextView = yearView?.findViewById(R.id.itemCalendarText)
            yearTextView?.setTextColor(Color.BLACK)

        }, 100)
    }

    /**
     * Snaps the month wheel to whole rows and, once it stops, updates currentMonth and rebuilds
     * the day wheel for the new month length.
     */
    private val monthScrollListener = object : RecyclerView.OnScrollListener() {
        // Captured when a drag begins; the IDLE branch measures the whole move, fling included,
        // from these values.
        var startYOffset = 0
        var draggingFirstCompleteVisiblePosition = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    val newOffset = recyclerView.computeVerticalScrollOffset()

                    // Signed: negative when the scroll offset grew, that is, when the list moved
                    // toward higher positions.
                    val distance = (startYOffset - newOffset)
                    Timber.tag("DatePickerFragment").e(" offset $distance ")

                    // Less than half a row returns to the starting row; otherwise whole rows are
                    // counted, at least one. With itemHeight 48 and distance -130, 130 / 48
                    // truncates to 2, so the position is start + 2. With distance 30, the count
                    // truncates to 0 and is raised to 1.
                    val position = if (abs(distance) > itemHeight / 2) {
                        var positions = (abs(distance) / itemHeight).toInt()
                        if (positions == 0) positions++
                        Timber.tag("DatePickerFragment").e(" positions $positions ")
                        if (distance < 0) {
                            draggingFirstCompleteVisiblePosition + positions
                        } else {
                            draggingFirstCompleteVisiblePosition - positions
                        }
                    } else {
                        draggingFirstCompleteVisiblePosition
                    }

                    // Re-scrolls with offset 0 so a partly scrolled row never stays at the top and
                    // the selection stays one row below it.
                    layoutManager.scrollToPositionWithOffset(position, 0)

                    val view = layoutManager.findViewByPosition(position + 1)
                    monthTextView = view?.findViewById(R.id.itemCalendarText)
                    monthTextView?.setTextColor(Color.BLACK)
                    val adapter = recyclerView.adapter as CalendarRecyclerAdapter
                    val gregorianCalendar = GregorianCalendar()
                    // The month value is zero-based and used directly as an index into the day
                    // tables.
                    currentMonth = adapter.getItemText(position + 1)

                    currentDayList = if (gregorianCalendar.isLeapYear(currentYear)) {
                        dayInMonthListLeapYear[currentMonth]
                    } else {
                        dayInMonthListNonLeapYear[currentMonth]
                    }

                    // Rebuilds the day wheel because month lengths differ; the current day is kept
                    // or wrapped there.
                    updateDayListInAdapter()
                }
                // A new drag records its start and dims the highlight, which belongs to a row that
                // is about to move.
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    draggingFirstCompleteVisiblePosition =
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    startYOffset = recyclerView.computeVerticalScrollOffset()
                    monthTextView?.setTextColor(resources.getColor(R.color.semitransparent))
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    monthTextView?.setTextColor(resources.getColor(R.color.semitransparent))
                }
                else -> {
                    Timber.tag("DatePickerFragment").e(" SCROLL_STATE else ")
                }
            }
        }
    }

    /**
     * Snaps the day wheel the same way, taking the direction from comparing offsets, then turns
     * the snapped position back into currentDayOfMonth.
     */
    private val dayScrollListener = object : RecyclerView.OnScrollListener() {
        var startYOffset = 0
        var draggingFirstCompleteVisiblePosition = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            when (newState) {
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    dayTextView?.setTextColor(resources.getColor(R.color.semitransparent))
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    draggingFirstCompleteVisiblePosition =
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    startYOffset = recyclerView.computeVerticalScrollOffset()
                    dayTextView?.setTextColor(resources.getColor(R.color.semitransparent))
                }
                RecyclerView.SCROLL_STATE_IDLE -> {
                    val newOffset = recyclerView.computeVerticalScrollOffset()
                    val distance = abs(startYOffset - newOffset)

                    val position = if (distance > itemHeight / 2) {
                        var positions = (distance / itemHeight).toInt()
                        if (positions == 0) positions++
                        if (startYOffset < newOffset) {
                            draggingFirstCompleteVisiblePosition + positions
                        } else {
                            draggingFirstCompleteVisiblePosition - positions
                        }
                    } else {
                        draggingFirstCompleteVisiblePosition
                    }

                    layoutManager.scrollToPositionWithOffset(position, 0)
                    val view = layoutManager.findViewByPosition(position + 1)
                    dayTextView = view?.findViewById(R.id.itemCalendarText)
                    dayTextView?.setTextColor(Color.BLACK)

                    // Distance of the selected row from the base for the current month length; in
                    // a 31-day month, position 1501 gives 1502 - 1487 = 15.
                    val dayScrollPositionFromCurrentMonth = when (currentDayList.size) {
                        28 -> position + 1 - day28ScrollStartPosition
                        29 -> position + 1 - day29ScrollStartPosition
                        30 -> position + 1 - day30ScrollStartPosition
                        31 -> position + 1 - day31ScrollStartPosition
                        else -> position + 1
                    }

                    // Wraps the distance into the month with modulo. A positive 15 in a 31-day
                    // month stays 15. A negative -3 in a 30-day month gives 30 + (-3) = 27.
                    if (dayScrollPositionFromCurrentMonth > 0) {
                        currentDayOfMonth = dayScrollPositionFromCurrentMonth % currentDayList.size
                    } else if (dayScrollPositionFromCurrentMonth < 0) {
                        currentDayOfMonth =
                            currentDayList.size + dayScrollPositionFromCurrentMonth % currentDayList.size
                    } else {
                        currentDayOfMonth = 0
                    }
                }
                else -> {
                    Timber.tag("DatePickerFragment").e(" SCROLL_STATE else ")
                }
            }
        }
    }

    /**
     * Snaps the year wheel like the day wheel, then reads currentYear and rebuilds the day list,
     * since February's length depends on the year.
     */
    private val yearScrollListener = object : RecyclerView.OnScrollListener() {
        var startYOffset = 0
        var draggingFirstCompleteVisiblePosition = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            when (newState) {
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    yearTextView?.setTextColor(resources.getColor(R.color.semitransparent))
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    draggingFirstCompleteVisiblePosition =
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    startYOffset = recyclerView.computeVerticalScrollOffset()
                    yearTextView?.setTextColor(resources.getColor(R.color.semitransparent))
                }
                RecyclerView.SCROLL_STATE_IDLE -> {
                    val newOffset = recyclerView.computeVerticalScrollOffset()
                    val distance = abs(startYOffset - newOffset)

                    val position = if (distance > itemHeight / 2) {
                        var positions = (distance / itemHeight).toInt()
                        if (positions == 0) positions++
                        if (startYOffset < newOffset) {
                            draggingFirstCompleteVisiblePosition + positions
                        } else {
                            draggingFirstCompleteVisiblePosition - positions
                        }
                    } else {
                        draggingFirstCompleteVisiblePosition
                    }

                    layoutManager.scrollToPositionWithOffset(position, 0)
                    val view = layoutManager.findViewByPosition(position + 1)
                    yearTextView = view?.findViewById(R.id.itemCalendarText)
                    yearTextView?.setTextColor(Color.BLACK)
                    // The year value is read from the selected row, one below the snapped top row.
                    currentYear = (recyclerView.adapter as CalendarRecyclerAdapter).getItemText(position + 1)
                    val gregorianCalendar = GregorianCalendar()
                    currentDayList = if (gregorianCalendar.isLeapYear(currentYear)) {
                        dayInMonthListLeapYear[currentMonth]
                    } else {
                        dayInMonthListNonLeapYear[currentMonth]
                    }
                    updateDayListInAdapter()
                }
                else -> {
                    Timber.tag("DatePickerFragment").e(" SCROLL_STATE else ")
                }
            }
        }
    }

    /**
     * Scales by densityDpi divided by DENSITY_DEFAULT, which is 160: 10 dp at 480 dpi gives 30 px.
     * Without an activity the factor is 0, so the result is 0.
     */
    private fun dpToPx(dp: Float): Float {
        return dp * ((activity?.resources?.displayMetrics?.densityDpi?.toFloat()
            ?: 0f) / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Callback shape for receiving a chosen date as a GregorianCalendar.
     */
    interface OkButtonListener {
        fun dateIsSelected(calendar: GregorianCalendar)
    }

    companion object {
        /**
         * Packs the start date, stored as a Serializable, and the key into the arguments that
         * calculationStartPositions and the OK handler read back.
         */
        fun newInstance(
            startCalendarDate: GregorianCalendar, key: String
        ): DatePickerFragment {
            val pickerFragment = DatePickerFragment()
            pickerFragment.arguments = bundleOf(
                DATE_KEY to startCalendarDate,
                DATE_FIELD_KEY to key,
            )

            return pickerFragment
        }

        /**
         * Argument keys for the start date and for the key that is returned with the result.
         */
        const val DATE_KEY = "DATE_KEY"
        const val DATE_FIELD_KEY = "DATE_FIELD_KEY"
        const val DATE_RESULT = "DATE_RESULT"
    }

    /**
     * Holds a MutableSharedFlow of key and date pairs. Created with the defaults, it has no replay
     * and no buffer, so emit suspends until every current collector has taken the value, and a
     * value emitted with no collectors is lost.
     */
    class DateFlow {
        val flow: MutableSharedFlow<Pair<String, GregorianCalendar>> = MutableSharedFlow()
    }
}
