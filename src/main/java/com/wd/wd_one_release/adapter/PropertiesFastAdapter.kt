/*
 * Fills RecyclerView rows from item_customer with a list of PropertieListInfo entries, each
 * showing its 1-based position, a title, a temperature and a volume. onBindViewHolder splits the
 * property's value on "/" into volume, temperature and an optional name. It writes the chosen
 * title back into the Propertie's display_name, so the shared Propertie objects change as rows are
 * bound. Row taps go to the listener last passed to setOnItemFastClickAppearanceListener; with
 * none set, taps do nothing.
 */
package com.wd.wd_one_release.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.Propertie
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp

class PropertiesFastAdapter(
    val items: List<PropertieListInfo>,
    var unitSet: String,
    var context: Context
) :

    RecyclerView.Adapter<PropertiesFastAdapter.ViewHolder>() {

    var TAG = "DeviceListAdapter"

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var customer_count = view.findViewById<TextView>(R.id.customer_count_tv)
        var customer_title = view.findViewById<TextView>(R.id.customer_title_tv)
        var customer_temp = view.findViewById<TextView>(R.id.customer_temp_tv)
        var customer_volume = view.findViewById<TextView>(R.id.customer_volume)
        var customer_layout = view.findViewById<ConstraintLayout>(R.id.customer_layout)
    }

    // 添加点击外观项事件接口监听接口
    interface OnItemFastClickListener {
        fun onClickItemFast(context: Context, item: Propertie)
    }

    // 添加外观项点击事件接口监听对象
    private var mOnItemFastClickListener: OnItemFastClickListener? = null

    // 添加外观项点击事件接口监听设置方法
    fun setOnItemFastClickAppearanceListener(listener: OnItemFastClickListener) {
        this.mOnItemFastClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_customer, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val item_tmp: Propertie = item.property
        holder.customer_count.text = (position + 1).toString()
        val unit_list = unitSet.split("/")
        // The value is laid out as volume/temperature/name, so "200/85/Tea" gives volume 200,
        // temperature 85 and title Tea.
        if (item_tmp.value != null && item_tmp.value.isNotEmpty()) {
            val value_list: List<String> = item_tmp.value.split("/")
            // With fewer than three parts the title falls back to the row number, so "200/85" at
            // position 0 is titled 1.
            if (value_list.size < 3) {
                item_tmp.display_name = "" + (position + 1)
                holder.customer_title.text = item_tmp.display_name
            } else {
                item_tmp.display_name = value_list[2]
                holder.customer_title.text = item_tmp.display_name
            }
            // Temperature is read before volume, so a one-part value such as "200" throws on index
            // 1 and the catch blanks both fields instead of leaving a half-filled row.
            try {
                holder.customer_temp.text = value_list[1]
                holder.customer_volume.text = value_list[0]
            } catch (e: Exception) {
                holder.customer_temp.text = ""
                holder.customer_volume.text = ""
            }

        } else {
            // Without a value, names containing FAST get the row number as their title, and any
            // other name is shown as it stands.
            if (item_tmp.name.contains("FAST")) {
                item_tmp.display_name = "" + (position + 1)
                holder.customer_title.text = item_tmp.display_name
            } else {

                holder.customer_title.text = item_tmp.name
            }
            holder.customer_temp.text = ""
            holder.customer_volume.text = ""

        }
        // This runs after the value fields are set, so while isConnecting is 0 the readings filled
        // in above are cleared from the row.
        if (PreferenceMgr.getInstance(thisApp.instance).isConnecting == 0) {
            holder.customer_temp.text = ""
            holder.customer_volume.text = ""
        }

        holder.customer_layout.visibility = View.VISIBLE
        // The handler captures this bind's Propertie, and the listener field is read at tap time,
        // so a listener set after binding still receives the tap.
        holder.customer_layout.setOnClickListener {
            mOnItemFastClickListener?.onClickItemFast(context, item_tmp)
        }
    }

}
