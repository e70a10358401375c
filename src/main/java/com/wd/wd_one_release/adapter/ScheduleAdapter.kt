/*
 * Turns each schedule string into a row showing a task name, a start and end time and a list of
 * day labels, with taps on the row or its delete icon sent to an optional listener.
 * onBindViewHolder splits an entry shaped like "name/flags#start/end" first on '#' and then on
 * '/', reads the times as "hour:minute" and the flags as seven '_'-separated values. If any part
 * is missing or an hour is not a number, the exception is caught and the recycled row is blanked
 * with its click handlers removed. The listener must be set through
 * setOnItemClickAppearanceListener before taps do anything.
 */
package com.wd.wd_one_release.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.wd.wd_one_release.R
import com.wd.wd_one_release.util.LogUtil

//Schedule RecyclerView适配器
class ScheduleAdapter(
    val items : ArrayList<String>,
    var context: Context
) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {
    /**
     * Stays null until setOnItemClickAppearanceListener is called; until then both click handlers
     * do nothing.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    var TAG = "ScheduleAdapter"

    //每项数据显示
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var start_am_pm = view.findViewById<TextView>(R.id.am_pm_1_tv)
        var start_date = view.findViewById<TextView>(R.id.time_1_tv)
        var end_am_pm = view.findViewById<TextView>(R.id.am_pm_2_tv)
        var end_date = view.findViewById<TextView>(R.id.time_2_tv)
        var name_date = view.findViewById<TextView>(R.id.schedule_name_tv)
        var day = view.findViewById<TextView>(R.id.date_tv)
        var layout = view.findViewById<ConstraintLayout>(R.id.schedule_layout)
        var delete = view.findViewById<ImageView>(R.id.delete_img)
    }

    //必须定义被重写的接口
    interface OnItemClickListener {
        //item点击编辑
        fun onClickItem(context: Context, item: String, position: Int)
        //item删除点击
        fun onClickDeleteItem(context: Context, item: String, position: Int)
    }
    /**
     * Seven labels indexed 0..6, matched by position to the seven day flags read in
     * onBindViewHolder.
     */
    private val dayArray = arrayOf("", "", "", "", "", "", "")

    override fun  onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_schedule, parent, false)
        return ViewHolder(view)
    }

    //清空数据
    fun clear(){
        // Empties the list object passed to the constructor, so the caller's list is emptied too,
        // then redraws every row.
        this.items.clear()
        notifyDataSetChanged()
    }

    //1.设置渲染几个item
    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            LogUtil.i(this.items[position])
            //1.截取执行任务，任务时间段
            val parts = this.items[position].split('#')
            val nameAndDays = parts[0].split('/')
            // Gives the same result as parts[1].split('/'); an entry without '#' throws here and
            // ends in the catch block.
            val times = this.items[position].split('#')[1].split('/')
            // For example "Run/1_0_1_0_0_0_0#13:05/9:30" gives nameAndDays ["Run",
            // "1_0_1_0_0_0_0"], start ["13", "05"] and end ["9", "30"].
            val start_time = times[0].split(':')
            val endTime = times[1].split(':')
            LogUtil.i(nameAndDays[0])
            //任务名称
            holder.name_date.text = nameAndDays[0]

            //处理时间数据
            when {
                //大于12点
                start_time[0].toInt() > 12 -> {
                    //上午下午
                    holder.start_am_pm.text = ""
                    //时间

                    holder.start_date.text = "%d".format(start_time[0].toInt() - 12) + ":" + start_time[1]
                }
                //不大于12点
                else -> {
                    //上午下午
                    holder.start_am_pm.text = ""
                    //时间
                    holder.start_date.text = start_time[0] + ":" + start_time[1]
                }
            }
            when {
                //大于12点
                endTime[0].toInt() > 12 -> {
                    //上午下午
                    holder.end_am_pm.text = ""
                    //时间
                    holder.end_date.text = "%d".format(endTime[0].toInt() - 12) + ":" + endTime[1]
                }
                //不大于12点
                else -> {
                    //上午下午
                    holder.end_am_pm.text = ""
                    //时间
                    holder.end_date.text = endTime[0] + ":" + endTime[1]
                }
            }

            //判断日期
            when (nameAndDays[1]) {
                "" -> holder.day.text = ""
                "" -> holder.day.text = ""
                else -> {
                    // Adds the label of each flag that is not "0", with a comma after it when its
                    // index is below 6. For flags 1_0_1_0_0_0_0 this gives dayArray[0] + "," +
                    // dayArray[2] + ",", and the trailing comma is then removed. Fewer than seven
                    // flags throw IndexOutOfBounds, which the catch block handles; any extra flags
                    // are ignored.
                    var text = ""
                    val dayFlags = nameAndDays[1].split('_')
                    for (j in 0..6) {
                        if (dayFlags[j] != "0") {
                            text += dayArray[j]
                            if (j < 6) {
                                text += ","
                            }
                        }
                    }
                    holder.day.text = text.removeSuffix(",")
                }
            }


            //添加编辑功能
            holder.layout.setOnClickListener {
                // The handler reads items[position] when tapped, using the position captured at
                // bind time, and passes the context, that string and the position.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onClickItem(context,this.items[position], position)
                }
            }
            //添加删除功能
            holder.delete.setOnClickListener {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onClickDeleteItem(context,this.items[position], position)
                }
            }

        } catch (e: Exception) {
            // clear the recycled row so it shows nothing of a previous entry
            listOf(holder.name_date, holder.start_am_pm, holder.start_date, holder.end_am_pm, holder.end_date, holder.day).forEach { it.text = "" }
            // Clearing both handlers stops a row that failed to bind from acting on the entry it
            // showed before being recycled.
            holder.layout.setOnClickListener(null)
            holder.delete.setOnClickListener(null)
        }
    }

    //重写的自定义接口方法
    fun setOnItemClickAppearanceListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

}
