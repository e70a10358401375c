/*
 * Shows one row per WifiResult with its ssid, a signal icon chosen from three strength bands and a
 * lock icon for entries whose security text contains "WPA". Each bind sets both icons on every
 * path, so a recycled row keeps nothing from the network it showed before. A tap on the row sends
 * the context and the WifiResult to the optional listener set through
 * setOnItemClickAppearanceListener.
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
import com.wd.wd_one_release.`object`.WifiResult

//wifiList RecyclerView适配器
class WifiListAdapter(
    val items : List<WifiResult>,
    var context: Context
) : RecyclerView.Adapter<WifiListAdapter.ViewHolder>() {
    /**
     * Null until set; a tap on a row does nothing while it is null.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    var TAG = "WifiListAdapter"

    //每项数据显示
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var wifi_name: TextView = view.findViewById(R.id.wifi_name_tv)
        var wifi_layout: ConstraintLayout = view.findViewById(R.id.wifi_layout)
        var wifi_lock: ImageView = view.findViewById(R.id.wifi_lock_img)
        var wifi_img: ImageView = view.findViewById(R.id.wifi_img)
    }

    //必须定义被重写的接口
    interface OnItemClickListener {
        //item点击事件
        fun onClickItem(context: Context, item: WifiResult)
    }

    override fun  onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wifi, parent, false)
        return ViewHolder(view)
    }

    //1.设置渲染几个item
    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //信号强度图标
        if (this.items[position].signal.toInt() >= -60) {
            holder.wifi_img.setImageResource(R.mipmap.wifi_status_1)
        } else if (this.items[position].signal.toInt() >= -70) {
            holder.wifi_img.setImageResource(R.mipmap.wifi_status_2)
        } else {
            holder.wifi_img.setImageResource(R.mipmap.wifi_status_3)
        }

        // The match is case-sensitive. INVISIBLE hides the lock but keeps its space in the layout,
        // so the name stays in the same place on every row.
        if (this.items[position].security.contains("WPA") ) {
            holder.wifi_lock.visibility = View.VISIBLE
        } else {
            holder.wifi_lock.visibility = View.INVISIBLE
        }

        holder.wifi_name.text = this.items[position].ssid

        //添加点击功能
        holder.wifi_layout.setOnClickListener {
            if (mOnItemClickListener != null) {
                // Reads items[position] when tapped, using the position captured at bind time.
                mOnItemClickListener!!.onClickItem(context,this.items[position])
            }
        }

    }

    //重写的自定义接口方法
    fun setOnItemClickAppearanceListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

}
