/*
 * Shows one row per DeviceListInfo entry, with the device name, its connection state, its
 * operating mode and an icon for its connection type. For each row, onBindViewHolder first scans
 * the entry's property list for OP_MODE and CON_TYPE. It then picks the text, colours, background
 * and icon from the device's connection_status and the CON_TYPE value. Tapping a row hands the
 * device and the derived connection type ("WIFI" or "BLE") to the listener set through
 * setOnItemClickAppearanceListener. The class also implements the IPropertiesDataView callbacks
 * and builds a PropertiesPresenter bound to itself.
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
import com.wd.wd_one_release.`object`.DeviceInfo
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.util.LogUtil

class DeviceListAdapter(
    val items: MutableList<DeviceListInfo>,
    var context: Context
) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>(), IPropertiesDataView {
    var TAG = "DeviceListAdapter"
    /**
     * Reassigned on every create and every bind, so it holds whichever holder was touched last,
     * not any particular row.
     */
    lateinit var viewHolder: ViewHolder
    /**
     * Assigned only in onCreateViewHolder, so reading it before the first row is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPropertiesPresenter: PropertiesPresenter
    /**
     * Stays null until a listener is set; row taps before that do nothing because of the safe call
     * at the click site.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    private var itemDatas: List<PropertieListInfo> = emptyList()
    override fun getDeviceTokenFail() {
    }

    override fun getNetworkError() {
        TODO("not implemented")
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
        LogUtil.e("error test test")

    }

    override fun getDevicePropertiesAllFail() {
        TODO("not implemented")
    }


    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_list, parent, false)
        mPropertiesPresenter = PropertiesPresenter(this)
        viewHolder = ViewHolder(view)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DeviceListAdapter.ViewHolder, position: Int) {
        viewHolder = holder
        var op_mode: PropertieListInfo? = null
        var con_type: PropertieListInfo? = null
        // Every branch below overwrites this value, so it ends as "BLE" only when CON_TYPE is
        // exactly "BLE".
        var connectType = "WIFI"

        // If several properties share a name, the last match in the list wins.
        for (propertie in items[position].propertie) {
            if (propertie.property?.name == "OP_MODE") {
                op_mode = propertie
            } else if (propertie.property?.name == "CON_TYPE") {
                con_type = propertie
            }
        }
        // The click lambda below captures this value, so a tap reports the device from the most
        // recent bind of this holder.
        var device = items[position].device
        holder.device_name.setText(device.product_name)
        LogUtil.e(device.connection_status.toString())
        // Only WIFI devices marked exactly "Offline" show "無連線". Other offline devices fall to the
        // last branch, which clears the status text; both grey the text.
        if (con_type?.property?.value == "WIFI" && device.connection_status == "Offline") {
            // 配網 Offline
            holder.device_status.setText("無連線")
            holder.device_layout.setBackgroundResource(R.drawable.item_device_disable_bg)
            holder.device_name.setTextColor(context.getColor(R.color.disable))
            holder.device_status.setTextColor(context.getColor(R.color.disable))
            holder.device_mode.setTextColor(context.getColor(R.color.disable))
            holder.device_icon.setImageResource(R.mipmap.wifi_dis_icon)
            connectType = "WIFI"
        } else if (device.connection_status != "Offline") { // Online
            holder.device_status.setText("連線中")
            holder.device_layout.setBackgroundResource(R.drawable.item_device_enable_bg)
            holder.device_name.setTextColor(context.getColor(R.color.enable))
            holder.device_status.setTextColor(context.getColor(R.color.enable))
            holder.device_mode.setTextColor(context.getColor(R.color.enable))

            // A missing CON_TYPE (null) or any unlisted value falls to else, showing the WIFI icon
            // and reporting "WIFI".
            when (con_type?.property?.value) {
                "WIFI" -> {
                    holder.device_icon.setImageResource(R.mipmap.wifi_icon)
                    connectType = "WIFI"
                }
                "BLE" -> {
                    holder.device_icon.setImageResource(R.mipmap.bluetooth_icon)
                    connectType = "BLE"
                }
                else -> {
                    holder.device_icon.setImageResource(R.mipmap.wifi_icon)
                    connectType = "WIFI"
                }
            }
        } else {
            holder.device_status.setText("") // BLE Offline
            holder.device_layout.setBackgroundResource(R.drawable.item_device_disable_bg)
            holder.device_name.setTextColor(context.getColor(R.color.disable))
            holder.device_status.setTextColor(context.getColor(R.color.disable))
            holder.device_mode.setTextColor(context.getColor(R.color.disable))
            when (con_type?.property?.value) {
                "WIFI" -> {
                    holder.device_icon.setImageResource(R.mipmap.wifi_dis_icon)
                    connectType = "WIFI"
                }
                "BLE" -> {
                    holder.device_icon.setImageResource(R.mipmap.bluetooth_dis_icon)
                    connectType = "BLE"
                }
                else -> {
                    holder.device_icon.setImageResource(R.mipmap.wifi_dis_icon)
                    connectType = "WIFI"
                }
            }
        }


        // OP_MODE values other than 0, 1 and 2, and a missing one, show "--".
        if (op_mode?.property?.value == null) {
            holder.device_mode.setText("--")
        } else if (op_mode?.property?.value == "0") {
            holder.device_mode.setText("智慧模式")
        } else if (op_mode?.property?.value == "1") {
            holder.device_mode.setText("節能模式")
        } else if (op_mode?.property?.value == "2") {
            holder.device_mode.setText("排程模式")
        } else {
            holder.device_mode.setText("--")
        }

        // Set again on every bind because holders are recycled; without this, a reused row would
        // report the device it showed before.
        holder.device_layout.setOnClickListener {
            mOnItemClickListener?.onClickItem(context, device, connectType)
        }
    }


    /**
     * The click lambdas read this field when a tap happens, so rows bound earlier also use the
     * newest listener.
     */
    fun setOnItemClickAppearanceListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onClickItem(context: Context, item: DeviceInfo, connect_type: String)
        fun onSuccessSet(context: Context)
    }

    /**
     * Looks up the child views once per inflated row so that binding does not repeat findViewById.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var device_name = view.findViewById<TextView>(R.id.device_item_name_tv)
        var device_mode = view.findViewById<TextView>(R.id.device_item_mode_tv)
        var device_status = view.findViewById<TextView>(R.id.device_status_tv)
        var device_icon = view.findViewById<ImageView>(R.id.device_itme_img)
        var device_layout = view.findViewById<ConstraintLayout>(R.id.device_item_layout)
    }


}
