/*
 * Fills RecyclerView rows from item_common with a list of PropertieListInfo entries, each showing
 * a title, an icon, a temperature and a volume. onBindViewHolder splits the property's value on
 * "/" into volume, temperature and an optional custom name. The names SITUAT_1 to SITUAT_4 select
 * a built-in title string and icon, and a non-empty custom name replaces only the title. The
 * chosen name is written back into the Propertie's display_name, which is left empty when a
 * built-in title is used. Taps are forwarded to the listener from
 * setOnItemClickAppearanceListener, if one is set.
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
import com.wd.wd_one_release.`object`.Propertie
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp

class PropertiesSituatAdapter(
    val items: List<PropertieListInfo>,
    var unitSet: String,
    var context: Context
) :

    RecyclerView.Adapter<PropertiesSituatAdapter.ViewHolder>() {

    var TAG  = "DeviceListAdapter"

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view){
        var common_title = view.findViewById<TextView>(R.id.common_title_tv)
        var common_temp = view.findViewById<TextView>(R.id.common_temp_tv)
        var common_volume = view.findViewById<TextView>(R.id.common_volume)
        var common_icon = view.findViewById<ImageView>(R.id.icon_img)
        var common_layout = view.findViewById<ConstraintLayout>(R.id.common_layout)
    }

    // 添加点击外观项事件接口监听接口
    interface OnItemClickListener {
        fun onClickItem(context: Context, item: Propertie)
    }

    // 添加外观项点击事件接口监听对象
    private var mOnItemClickListener: OnItemClickListener? = null

    // 添加外观项点击事件接口监听设置方法
    fun setOnItemClickAppearanceListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_common, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val item_tmp: Propertie = item.property
        val unit_list = unitSet.split("/")
        if (item_tmp.value != null && item_tmp.value.isNotEmpty()) {
            val value_list: List<String> = item_tmp.value.split("/")
            // An empty third part counts as no custom name: "150/60/" splits into ["150", "60",
            // ""], which has three parts yet still gets the built-in title.
            if (value_list.size < 3 || value_list[2] == "") {
                when (item_tmp.name) {
                    "SITUAT_1" -> {
                        // display_name is cleared so that it holds no name while the built-in
                        // string resource supplies the title.
                        item_tmp.display_name = ""
                        holder.common_title.setText(R.string.common_hot_water)
                        holder.common_icon.setImageResource(R.mipmap.common_set_hot_water)
                    }
                    "SITUAT_2" -> {
                        item_tmp.display_name = ""
                        holder.common_title.setText(R.string.common_coffee)
                        holder.common_icon.setImageResource(R.mipmap.common_set_coffee)
                    }
                    "SITUAT_3" -> {
                        item_tmp.display_name = ""
                        holder.common_title.setText(R.string.common_milk)
                        holder.common_icon.setImageResource(R.mipmap.common_set_milk)
                    }
                    "SITUAT_4" -> {
                        item_tmp.display_name = ""
                        holder.common_title.setText(R.string.common_ice_water)
                        holder.common_icon.setImageResource(R.mipmap.common_set_ice_water)
                    }
                }
            } else {
                // The custom name replaces only the title; the icon for this row is set further
                // down from its SITUAT name.
                item_tmp.display_name = value_list[2]
                holder.common_title.text = item_tmp.display_name
            }
            // Temperature is read before volume, so a one-part value such as "150" throws on index
            // 1 and the catch blanks both fields.
            try {
                holder.common_temp.text = value_list[1]
                holder.common_volume.text = value_list[0]
            }catch (e: Exception) {
                holder.common_temp.text = ""
                holder.common_volume.text = ""
            }
            // The icon is applied again for every row that has a value, because the custom-name
            // branch above sets no icon.
            when (item_tmp.name) {
                "SITUAT_1" -> {
                    holder.common_icon.setImageResource(R.mipmap.common_set_hot_water)
                }
                "SITUAT_2" -> {
                    holder.common_icon.setImageResource(R.mipmap.common_set_coffee)
                }
                "SITUAT_3" -> {
                    holder.common_icon.setImageResource(R.mipmap.common_set_milk)
                }
                "SITUAT_4" -> {
                    holder.common_icon.setImageResource(R.mipmap.common_set_ice_water)
                }
            }
        } else {
            // With no value, the four SITUAT names get their built-in title and icon, and both
            // readings are left empty.
            when (item_tmp.name) {
                "SITUAT_1" -> {
                    item_tmp.display_name = ""
                    holder.common_title.setText(R.string.common_hot_water)
                    holder.common_icon.setImageResource(R.mipmap.common_set_hot_water)
                }
                "SITUAT_2" -> {
                    item_tmp.display_name = ""
                    holder.common_title.setText(R.string.common_coffee)
                    holder.common_icon.setImageResource(R.mipmap.common_set_coffee)
                }
                "SITUAT_3" -> {
                    item_tmp.display_name = ""
                    holder.common_title.setText(R.string.common_milk)
                    holder.common_icon.setImageResource(R.mipmap.common_set_milk)
                }
                "SITUAT_4" -> {
                    item_tmp.display_name = ""
                    holder.common_title.setText(R.string.common_ice_water)
                    holder.common_icon.setImageResource(R.mipmap.common_set_ice_water)
                }
            }
            holder.common_temp.text = ""
            holder.common_volume.text = ""
        }
        // This check comes after the readings are set, so while isConnecting is 0 whatever was
        // filled in above is cleared.
        if (PreferenceMgr.getInstance(thisApp.instance).isConnecting == 0){
            holder.common_temp.text = ""
            holder.common_volume.text = ""
        }
        // Each bind installs a new handler that captures this row's Propertie; the listener is
        // looked up at tap time, so one set after binding still receives the tap.
        holder.common_layout.setOnClickListener {
            mOnItemClickListener?.onClickItem(context, item_tmp)
        }
    }


}
