/*
 * Shows a device's sterilization schedule as a calendar with dots for on-time, delayed and
 * reserved days, plus date and time labels coloured by a status flag. When the stored connection
 * state is 1, the fragment shows a loading dialog and asks PropertiesPresenter for all properties
 * of the stored device id. The presenter answers through the IPropertiesDataView callbacks, and
 * each callback wraps its view work in runOnUiThread. The three CalendarDay lists are shared
 * state: they are filled while the property list is parsed and read when the calendar decorators
 * are rebuilt. The all-properties success, fail, network-error and token-fail callbacks each
 * dismiss the loading dialog.
 */
package com.wd.wd_one_release.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.WaterSetActivity
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.EventDecorator
import com.wd.wd_one_release.util.LogUtil

class SterilizationFragment : Fragment(), IPropertiesDataView {

    companion object {
        val TAG: String = "SterilizationFragment"
        /**
         * Creates the fragment with no arguments; its data comes later from stored preferences and
         * the presenter.
         */
        fun newInstance(): SterilizationFragment {
            return SterilizationFragment()
        }

    }
    private var listener: OnFragmentInteractionListener? = null
    private var mPropertiesPresenter: PropertiesPresenter? = null
    /**
     * Holds the last property whose name contains CLEAR_DATE, assigned while a full property list
     * is parsed.
     */
    lateinit var item: PropertieListInfo
    /**
     * Days whose dot-list entry has type 0; rebuilt from scratch on each setDateDot call.
     */
    val dates_on_time = ArrayList<CalendarDay>()
    /**
     * Days whose dot-list entry has any type other than 0.
     */
    val dates_delay = ArrayList<CalendarDay>()
    /**
     * Holds at most one day, taken from the CLEAR_MIND property, because the list is cleared
     * before each add.
     */
    val dates_reservation = ArrayList<CalendarDay>()
    /**
     * Created in onCreate from the fragment's context; it must exist before onViewCreated or
     * onResume calls show on it.
     */
    lateinit var htLoading : HTLoading


    /**
     * A failed token check logs the user out: preferences are wiped, the login screen is started
     * and the host activity is finished, then the dialog is dismissed.
     */
    override fun getDeviceTokenFail() {
        activity?.let { it ->
            Log.e(HomeFragment.TAG, "token fail")

            PreferenceMgr.getInstance(thisApp.getInstance()!!).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    override fun getNetworkError() {
        activity?.let { it ->
            it.runOnUiThread {
                htLoading.dismiss()
                // Shown as a long toast after the loading dialog is closed.
                Toast.makeText(context, "目前行動裝置連線已斷開，請確認網路連線狀態", Toast.LENGTH_LONG).show()
            }

        }
    }

    override fun getDevicePropertiesSuccess(
        data_SITUAT: MutableList<PropertieListInfo>,
        data_FAST: MutableList<PropertieListInfo>,
        unitSet: String,
        direct_set: PropertieListInfo
    ) {
        TODO("not implemented")
    }

    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        LogUtil.i(items.toString())
        // Set only when the flag value is exactly "1/0". It keeps a CLEAR_MIND entry from writing
        // the date text only when that entry comes after the CLEAR_FLAG entry in the list.
        var is_delay = false

        activity?.let {
            it.runOnUiThread {
                for (index in items.indices) {
                    // Each property is parsed in its own try, so a malformed value is logged and
                    // the loop goes on with the next one.
                    try {
                        if(items[index].property.name.contains("CLEAR_DATE")) {
                            item = items[index]
                            // setDateDot redraws the reservation dot from dates_reservation as it
                            // stands at this point. If CLEAR_MIND comes later in the list, its new
                            // day appears only on the next load.
                            setDateDot(items[index].property.value)
                        }
                        // Status flag drives the colour and content of the date/time labels
                        if (items[index].property.name.contains("CLEAR_FLAG")) {
                            // The value has the form "type/text". For "2/x", type is 2 and the
                            // text is non-empty, so the date label turns the delay colour and the
                            // time label shows "x". A value without "/" throws on index 1 and is
                            // caught below.
                            val type_time = items[index].property.value.split("/")
                            if(type_time[0].toInt() == 2 && type_time[1] != "") {
                                requireView().findViewById<TextView>(R.id.sterilization_date_tv).setTextColor(resources.getColor(R.color.delay))
                                requireView().findViewById<TextView>(R.id.sterilization_time_tv).apply {
                                    text = type_time[1]
                                }
                            } else if(items[index].property.value != "0/0"
                                && items[index].property.value != "4/0"
                            ) {
                                if (items[index].property.value == "1/0") {
                                    requireView().findViewById<TextView>(R.id.sterilization_date_tv).setTextColor(resources.getColor(R.color.delay))
                                    requireView().findViewById<TextView>(R.id.sterilization_date_tv).apply {
                                        text = ""
                                    }
                                    is_delay = true
                                } else if (items[index].property.value == "3/0") {
                                    requireView().findViewById<TextView>(R.id.sterilization_time_tv).setTextColor(resources.getColor(R.color.delay))
                                    requireView().findViewById<TextView>(R.id.sterilization_time_tv).apply {
                                        text = ""
                                    }
                                } else if (items[index].property.value == "5/0") {
                                    requireView().findViewById<TextView>(R.id.sterilization_time_tv).setTextColor(resources.getColor(R.color.error))
                                    requireView().findViewById<TextView>(R.id.sterilization_time_tv).apply {
                                        text = ""
                                    }
                                }
                            } else {
                                requireView().findViewById<TextView>(R.id.sterilization_time_tv).setTextColor(resources.getColor(R.color.delay))
                                requireView().findViewById<TextView>(R.id.sterilization_time_tv).apply {
                                    visibility = View.GONE
                                }
                            }

                        }

                        if (items[index].property.name.contains("CLEAR_MIND")) {
                            // Expected to hold eight digits: the year in characters 0-3, the month
                            // in 4-5 and the day in 6-7. A shorter string throws and is caught.
                            var date = items[index].property.value
                            LogUtil.i("date: $date")
                            if (!is_delay) {
                                date?.let {
                                    requireView().findViewById<TextView>(R.id.sterilization_date_tv).apply {
                                        text =
                                            date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(
                                                6,
                                                8
                                            )
                                    }
                                }
                                requireView().findViewById<TextView>(R.id.sterilization_date_tv)
                                    .setTextColor(resources.getColor(R.color.black))
                            }

                            // The month is reduced by one before the CalendarDay is built, so "05"
                            // in the string becomes 4.
                            val day = CalendarDay.from(
                                date.substring(0, 4).toInt(),
                                date.substring(4, 6).toInt() - 1,
                                date.substring(6, 8).toInt()
                            )
                            dates_reservation.clear()
                            dates_reservation.add(day)

                        }
                    } catch (e: Exception) {
                        LogUtil.e("" + e.message)
                    }
                }
                // Dismissed once after the whole list is processed, even when some entries failed.
                htLoading.dismiss()
            }
        }

    }


    override fun getDevicePropertiesAllFail() {
        activity?.let {
            it.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter gets this fragment as its view, so its results arrive through the
        // callbacks above.
        mPropertiesPresenter = PropertiesPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sterilization, container, false)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connection state 1 sets up the calendar and the time-layout click, then starts a fetch.
        // Any other value only installs the alternative click handler.
        if (PreferenceMgr.getInstance(thisApp.getInstance()!!).getIsConnecting() == 1) {
            setEvent()
            htLoading.setLoadingText("Loading...").show()
            PreferenceMgr.getInstance(thisApp.getInstance()!!).getDeviceId()?.let {
                mPropertiesPresenter?.getPropertiesAll(it)
            }
        } else {
            setDisableEvent()
        }

    }
    /**
     * onResume also runs right after the first onViewCreated. The same check and fetch therefore
     * run here too, and again on every return to the fragment.
     */
    override fun onResume() {
        super.onResume()

        if (PreferenceMgr.getInstance(thisApp.getInstance()!!).getIsConnecting() == 1) {
            setEvent()
            htLoading.setLoadingText("Loading...").show()
            PreferenceMgr.getInstance(thisApp.getInstance()!!).getDeviceId()?.let {
                mPropertiesPresenter?.getPropertiesAll(it)
            }
        } else {
            setDisableEvent()
        }

    }
    /**
     * Replaces the time-layout click handler so that it no longer starts WaterSetActivity.
     */
    private fun setDisableEvent(){
        requireView().findViewById<ConstraintLayout>(R.id.sterilization_time_layout).setOnClickListener {
            Toast.makeText(context,"",Toast.LENGTH_SHORT).show()
        }
    }
    // Comma-separated entries; type 0 marks an on-time day, any other type a delayed one
    private fun setDateDot(date: String) {
        // Each comma-separated entry is "digits/type", where the digits use the same
        // eight-character layout as CLEAR_MIND. A bad entry is logged and skipped without stopping
        // the others.
        var date_arr = date.split(',')
        // Both lists are cleared first, so the dots reflect only the latest value.
        dates_on_time.clear()
        dates_delay.clear()
        for(index in 0 .. date_arr.size-1){
            try{
                val item_date_arr = date_arr[index].split("/")

                LogUtil.i("data:${item_date_arr[0]}, date_type: ${item_date_arr[1].toInt()}, year:${item_date_arr[0].substring(0,4)}, month: ${item_date_arr[0].substring(4,6).toInt()}, day: ${item_date_arr[0].substring(6,8).toInt()}")
                if(item_date_arr[1].toInt() == 0) {

                    val day = CalendarDay.from(
                        item_date_arr[0].substring(0, 4).toInt(),
                        item_date_arr[0].substring(4, 6).toInt() - 1,
                        item_date_arr[0].substring(6, 8).toInt()
                    )
                    dates_on_time.add(day)
                }  else {
                    val day = CalendarDay.from(
                        item_date_arr[0].substring(0, 4).toInt(),
                        item_date_arr[0].substring(4, 6).toInt() - 1,
                        item_date_arr[0].substring(6, 8).toInt()
                    )
                    dates_delay.add(day)
                }
            } catch (e: Exception) {
                LogUtil.e(e.toString())

            }
        }

        activity?.let {
            it.runOnUiThread() {
                // All decorators are removed before the three new ones are added, so dots from an
                // earlier load are not left drawn.
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).removeDecorators()
                val onTime = EventDecorator(1, dates_on_time)
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(onTime)
                val delay = EventDecorator(2, dates_delay)
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(delay)
                val reservation = EventDecorator(3, dates_reservation)
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(reservation)
                htLoading.dismiss()

            }
        }
    }
    private fun setEvent() {
        // Selection is turned off so taps don't mark days; the listener below only logs the tapped
        // date.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)?.setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE)

        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)?.setOnDateChangedListener { widget, date, selected ->
            LogUtil.i(date.toString())
        }
        requireView().findViewById<ConstraintLayout>(R.id.sterilization_time_layout).setOnClickListener{
            activity?.let {
                // Starts WaterSetActivity with the extra "type" set to "sterilization".
                val intent = Intent(it, WaterSetActivity::class.java)
                intent.putExtra("type", "sterilization")
                it.startActivity(intent)
            }


        }
    }


    /**
     * Reaches the host only when onAttach found that it implements the listener; otherwise the
     * call does nothing.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }

    }

    /**
     * Cleared so the fragment keeps no reference to a detached host.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
