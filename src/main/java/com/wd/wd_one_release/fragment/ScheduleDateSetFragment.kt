/*
 * Lets the user choose the weekdays a schedule runs on: every day, days 1 to 5, or a custom set
 * picked with seven checkboxes. The choice is written into the host ScheduleActivity's
 * scheduleDateString as seven underscore-separated fields, each holding its day number when chosen
 * and 0 otherwise. Before a day is accepted, checkDay scans the activity's scheduleFinalData and
 * refuses any day that two other schedules already use, showing a dialog. onViewCreated attaches
 * the radio and checkbox listeners before setOldData runs, because restoring a saved selection
 * works by calling those listeners through callOnClick. The fields day1 to day7 mirror the
 * checkboxes and are the source updateDayStr builds the string from.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.R
import com.wd.wd_one_release.ScheduleActivity
import com.wd.wd_one_release.util.LogUtil

class ScheduleDateSetFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Name of the schedule being edited; checkDay skips rows containing it so the schedule does
     * not count against itself. It keeps this placeholder until setOldData copies the activity's
     * name.
     */
    private var scheduleName = "----"

    /**
     * Each dayN holds N when that day is selected and 0 otherwise, so updateDayStr can join them
     * directly.
     */
    private var day1 = 0
    private var day2 = 0
    private var day3 = 0
    private var day4 = 0
    private var day5 = 0
    private var day6 = 0
    private var day7 = 0

    private var has_old = false

    private var checkBoxList = listOf(
        view?.findViewById<CheckBox>(R.id.day_1_cb),
        view?.findViewById<CheckBox>(R.id.day_2_cb),
        view?.findViewById<CheckBox>(R.id.day_3_cb),
        view?.findViewById<CheckBox>(R.id.day_4_cb),
        view?.findViewById<CheckBox>(R.id.day_5_cb),
        view?.findViewById<CheckBox>(R.id.day_6_cb),
        view?.findViewById<CheckBox>(R.id.day_7_cb)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        // 綁定Layout
        return inflater.inflate(R.layout.fragment_schedule_date_set, container, false)
    }

    /**
     * Listeners must exist before setOldData, which triggers them with callOnClick.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRadioEvent()
        setCheckBoxEvent()
        setOldData()
    }

    //更改
    private fun setOldData() {
        // Restores a previously saved selection, replaying the radio click and re-ticking the
        // saved days.
        val scheduleActivity = activity as? ScheduleActivity
        if (scheduleActivity?.scheduleDateString != "") {
            scheduleName = scheduleActivity?.scheduleNameString + ""
            val old = scheduleActivity?.scheduleDateString + ""
            LogUtil.i(scheduleName)
            if (old == "") {
                //類型1
                view!!.findViewById<RadioButton>(R.id.date_type_1_radio).callOnClick()
            } else if (old == "") {
                //類型2
                view!!.findViewById<RadioButton>(R.id.date_type_2_radio).callOnClick()
            } else {
                //類型3
                view!!.findViewById<RadioButton>(R.id.date_type_3_radio).callOnClick()
                // A saved string such as "1_0_3_0_0_0_0" splits into seven fields; indices 0 and 2
                // are non-zero, so days 1 and 3 are re-ticked.
                val dayFlags = old.split('_')
                var x = 0
                while (x < 7) {
                    LogUtil.i(dayFlags[x])
                    if (dayFlags[x] != "0") {
                        //該日有排程
                        setCheckBox(x + 1)
                    }
                    x++
                }
            }
        }
    }

    //設置radio事件
    private fun setRadioEvent() {
        view!!.findViewById<LinearLayout>(R.id.date_type_1_layout).findViewById<RadioButton>(R.id.date_type_1_radio)
            .setOnClickListener {
                // Every listener unchecks all three radios itself before checking its own, which
                // keeps only one selected.
                clearRadio()
                view!!.findViewById<RadioButton>(R.id.date_type_1_radio).isChecked = true
                // Clearing also zeroes day1 to day7, and this success path does not refill them,
                // so switching to custom afterwards starts from no days.
                clearCheckbox()
                setCheckboxEnabled(false)
                val scheduleActivity = activity as? ScheduleActivity
                // The previous value is kept so it can be put back if any day is rejected below.
                val old = scheduleActivity?.scheduleDateString ?: ""
                // The string is set before checking because checkDay reads only scheduleFinalData,
                // not this value.
                scheduleActivity?.scheduleDateString = "1_2_3_4_5_6_7"
                //----------------------檢查日期----------------------
                for(x in 1..7){
                    //------開始檢查------
                    val result = checkDay(x.toString())
                    // On the first conflicting day, checkDay has already shown its dialog; the
                    // break stops further checks so only one dialog appears.
                    if(!result){
                        //------報錯------
                        clearRadio()
                        setCheckboxEnabled(true)
                        // restore the previous custom days
                        scheduleActivity?.scheduleDateString = old
                        if (old != "") {
                            view!!.findViewById<RadioButton>(R.id.date_type_3_radio).callOnClick()
                            // clearCheckbox zeroed the day fields, so setCheckBox rebuilds both
                            // the ticks and day1 to day7 from the restored string.
                            old.split('_').forEachIndexed { i, d -> if (d != "0") setCheckBox(i + 1) }
                        }
                        break
                    }
                    //------無錯誤------
                }
            }
        view!!.findViewById<LinearLayout>(R.id.date_type_2_layout).findViewById<RadioButton>(R.id.date_type_2_radio)
            .setOnClickListener {
                clearRadio()
                view!!.findViewById<RadioButton>(R.id.date_type_2_radio).isChecked = true
                clearCheckbox()
                setCheckboxEnabled(false)
                val scheduleActivity = activity as? ScheduleActivity
                val old = scheduleActivity?.scheduleDateString ?: ""
                // Days 6 and 7 are stored as 0, and only days 1 to 5 are checked below.
                scheduleActivity?.scheduleDateString = "1_2_3_4_5_0_0"
                //----------------------檢查日期----------------------
                for(x in 1..5){
                    //------開始檢查------
                    val result = checkDay(x.toString())
                    if(!result){
                        //------報錯------
                        clearRadio()
                        setCheckboxEnabled(true)
                        // restore the previous custom days
                        scheduleActivity?.scheduleDateString = old
                        if (old != "") {
                            view!!.findViewById<RadioButton>(R.id.date_type_3_radio).callOnClick()
                            old.split('_').forEachIndexed { i, d -> if (d != "0") setCheckBox(i + 1) }
                        }
                        break
                    }
                    //------無錯誤------
                }
            }
        // Custom mode only enables the checkboxes; the date string changes when a checkbox is
        // clicked.
        view!!.findViewById<LinearLayout>(R.id.date_type_3_layout).findViewById<RadioButton>(R.id.date_type_3_radio)
            .setOnClickListener {
                clearRadio()
                setCheckboxEnabled(true)
                view!!.findViewById<RadioButton>(R.id.date_type_3_radio).isChecked = true
            }
    }

    //設置checkBox事件
    private fun setCheckBoxEvent() {
        // A CheckBox toggles its checked state before the click listener runs, so isChecked here
        // is the new state; the conflict check runs on every click, ticking or unticking.
        view!!.findViewById<CheckBox>(R.id.day_1_cb).setOnClickListener {
            if(checkDay("1")){
                // Ticking day 1 alone yields "1_0_0_0_0_0_0" in updateDayStr.
                day1 = if (view!!.findViewById<CheckBox>(R.id.day_1_cb).isChecked) 1 else 0
                updateDayStr()
            }else{
                // A rejected day is forced back to unchecked, leaving the stored string unchanged.
                view!!.findViewById<CheckBox>(R.id.day_1_cb).isChecked = false
            }
        }
        view!!.findViewById<CheckBox>(R.id.day_2_cb).setOnClickListener {
            if(checkDay("2")){
                day2 = if (view!!.findViewById<CheckBox>(R.id.day_2_cb).isChecked)   2 else 0
                updateDayStr()
            }else{
                view!!.findViewById<CheckBox>(R.id.day_2_cb).isChecked = false
            }
        }
        view!!.findViewById<CheckBox>(R.id.day_3_cb).setOnClickListener {
            if(checkDay("3")){
                day3 = if (view!!.findViewById<CheckBox>(R.id.day_3_cb).isChecked) 3 else 0
                updateDayStr()
            }else{
                view!!.findViewById<CheckBox>(R.id.day_3_cb).isChecked = false
            }
        }
        view!!.findViewById<CheckBox>(R.id.day_4_cb).setOnClickListener {
            if(checkDay("4")){
                day4 = if (view!!.findViewById<CheckBox>(R.id.day_4_cb).isChecked) 4 else 0
                updateDayStr()
            }else{
                view!!.findViewById<CheckBox>(R.id.day_4_cb).isChecked = false
            }
        }
        view!!.findViewById<CheckBox>(R.id.day_5_cb).setOnClickListener {
            if(checkDay("5")){
                day5 = if (view!!.findViewById<CheckBox>(R.id.day_5_cb).isChecked) 5 else 0
                updateDayStr()
            }else{
                view!!.findViewById<CheckBox>(R.id.day_5_cb).isChecked = false
            }
        }
        view!!.findViewById<CheckBox>(R.id.day_6_cb).setOnClickListener {
            if(checkDay("6")){
                day6 = if (view!!.findViewById<CheckBox>(R.id.day_6_cb).isChecked) 6 else 0
                updateDayStr()
            }else{
                view!!.findViewById<CheckBox>(R.id.day_6_cb).isChecked = false
            }
        }
        view!!.findViewById<CheckBox>(R.id.day_7_cb).setOnClickListener {
            if(checkDay("7")){
                day7 = if (view!!.findViewById<CheckBox>(R.id.day_7_cb).isChecked) 7 else 0
                updateDayStr()
            }else{
                view!!.findViewById<CheckBox>(R.id.day_7_cb).isChecked = false
            }
        }
    }

    //清除radio選中狀態
    private fun clearRadio() {
        view!!.findViewById<RadioButton>(R.id.date_type_1_radio).isChecked = false
        view!!.findViewById<RadioButton>(R.id.date_type_2_radio).isChecked = false
        view!!.findViewById<RadioButton>(R.id.date_type_3_radio).isChecked = false
    }

    //更新星期值 (DAY_1_DAY_2_DAY_3_DAY_4_DAY_5_DAY_6_DAY_7)
    private fun updateDayStr() {
        // Builds the seven-field string from the day fields; with days 2 and 4 ticked it is
        // "0_2_0_4_0_0_0".
        val scheduleActivity = activity as? ScheduleActivity
        scheduleActivity?.scheduleDateString =
            "${day1}_${day2}_${day3}_${day4}_${day5}_${day6}_${day7}"
        LogUtil.i(scheduleActivity?.scheduleDateString.toString())

    }

    //勾選指定星期的多選框
    private fun setCheckBox(num: Int) {
        // Ticks the box and sets the matching day field to its own number; values outside 1 to 7
        // match no branch and do nothing.
        when (num) {
            1 -> {
                view!!.findViewById<CheckBox>(R.id.day_1_cb).isChecked = true
                day1 = 1
            }
            2 -> {
                view!!.findViewById<CheckBox>(R.id.day_2_cb).isChecked = true
                day2 = 2
            }
            3 -> {
                view!!.findViewById<CheckBox>(R.id.day_3_cb).isChecked = true
                day3 = 3
            }
            4 -> {
                view!!.findViewById<CheckBox>(R.id.day_4_cb).isChecked = true
                day4 = 4
            }
            5 -> {
                view!!.findViewById<CheckBox>(R.id.day_5_cb).isChecked = true
                day5 = 5
            }
            6 -> {
                view!!.findViewById<CheckBox>(R.id.day_6_cb).isChecked = true
                day6 = 6
            }
            7 -> {
                view!!.findViewById<CheckBox>(R.id.day_7_cb).isChecked = true
                day7 = 7
            }
        }
    }

    //清除多選框
    private fun clearCheckbox() {
        view!!.findViewById<CheckBox>(R.id.day_1_cb).isChecked = false
        view!!.findViewById<CheckBox>(R.id.day_2_cb).isChecked = false
        view!!.findViewById<CheckBox>(R.id.day_3_cb).isChecked = false
        view!!.findViewById<CheckBox>(R.id.day_4_cb).isChecked = false
        view!!.findViewById<CheckBox>(R.id.day_5_cb).isChecked = false
        view!!.findViewById<CheckBox>(R.id.day_6_cb).isChecked = false
        view!!.findViewById<CheckBox>(R.id.day_7_cb).isChecked = false
        day1 = 0
        day2 = 0
        day3 = 0
        day4 = 0
        day5 = 0
        day6 = 0
        day7 = 0
    }

    //設置checkbox是否失效
    private fun setCheckboxEnabled(boolean: Boolean) {
        // Disabled while an every-day or days-1-to-5 preset is active, enabled in custom mode or
        // after a preset is rejected.
        view!!.findViewById<CheckBox>(R.id.day_1_cb).isEnabled = boolean
        view!!.findViewById<CheckBox>(R.id.day_2_cb).isEnabled = boolean
        view!!.findViewById<CheckBox>(R.id.day_3_cb).isEnabled = boolean
        view!!.findViewById<CheckBox>(R.id.day_4_cb).isEnabled = boolean
        view!!.findViewById<CheckBox>(R.id.day_5_cb).isEnabled = boolean
        view!!.findViewById<CheckBox>(R.id.day_6_cb).isEnabled = boolean
        view!!.findViewById<CheckBox>(R.id.day_7_cb).isEnabled = boolean
    }

    //判斷星期
    private fun checkDay(day:String):Boolean{
        // Returns true when day, a digit from "1" to "7", is still free, and false after showing a
        // dialog when two other schedules already use it.
        val scheduleActivity = activity as? ScheduleActivity
        if(scheduleActivity == null){
            throw java.lang.NullPointerException()
        }
        LogUtil.e(scheduleActivity.scheduleFinalData)
        // With no saved schedules there is nothing to conflict with, so every day is allowed.
        if (scheduleActivity.scheduleFinalData != "") {
            var amount = 0

            // Each comma-separated row is read as a name, then "/", then the day fields, then "#"
            // and further data.
            val rows:List<String> = scheduleActivity.scheduleFinalData.split(',')
            //-------------------檢查日期-------------------
            for(row in rows){
                try {
                    // Matching is by substring, so any row whose text contains scheduleName
                    // anywhere is left out of the count.
                    if(!row.contains(scheduleName)){
                        val nameAndDays = row.split('#')[0]
                        // For "A/1_2_0_0_0_0_0#..." this yields "1_2_0_0_0_0_0", which contains
                        // "2", so a check for day 2 counts it once.
                        val dayString = nameAndDays.split('/')[1]
                        if(dayString.contains(day)){
                            amount++
                        }
                    }
                }catch(e :Exception){

                }
            }
            //檢測完畢
            if(amount >= 2){
                //報錯 一天只能有兩個時段
                val dialog = AlertDialog.Builder(scheduleActivity)
                dialog.setTitle("")
                // The message tells the user a day may hold at most two time slots and asks them
                // to set it again; the button only closes the dialog.
                dialog.setMessage("同一天排程最多設定兩個時段，請重新設定。")
                dialog.setPositiveButton("確認"){ _, _ ->

                }
                // Showing is posted to the UI thread; the false result is returned without waiting
                // for the dialog.
                activity?.runOnUiThread {
                    dialog.create().show()
                }
                return false
            }
            return true
            //-------------------檢查日期結束-------------------
        }else{
            //該選項有效
            return true
        }
    }

    /**
     * Forwards the uri to the host only when one was attached as a listener.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only if the host implements the interface; otherwise onButtonPressed
        // does nothing.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach so the fragment holds no reference to a host that is gone.
        listener = null
    }

    /**
     * Implemented by the host activity to receive a uri from onButtonPressed.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG = "ScheduleDateSetFragment"
        /**
         * Takes no arguments; all state comes from the host ScheduleActivity once the view is
         * created.
         */
        fun newInstance(): ScheduleDateSetFragment {
            return ScheduleDateSetFragment()
        }
    }
}
