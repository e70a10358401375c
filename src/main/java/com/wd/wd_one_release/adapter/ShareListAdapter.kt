/*
 * Shows one row per ShareUserInfo, with the share_name of its share object as the row text. A tap
 * on the delete icon goes to the listener's onClickItem, and a tap on the row goes to
 * onInfoClickItem. Both get the context and the ShareInfo bound to that row. If no listener has
 * been set through setOnItemClickAppearanceListener, taps are ignored.
 */
package com.wd.wd_one_release.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.ShareInfo
import com.wd.wd_one_release.`object`.ShareUserInfo

//分享用户List RecyclerView适配器
class ShareListAdapter(
    val items : List<ShareUserInfo>, var context: Context
) : RecyclerView.Adapter<ShareListAdapter.ViewHolder>() {
    /**
     * Null until set; both click handlers check it before calling.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    var TAG = "DeviceListAdapter"

    //每项数据显示
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var share_user = view.findViewById<TextView>(R.id.user_name_tv)
        var share_delete = view.findViewById<ImageView>(R.id.delete_img)
        var share_layout = view.findViewById<LinearLayout>(R.id.user_layout)
    }

    //必须定义被重写的接口
    interface OnItemClickListener {
        //删除用户
        fun onClickItem(context: Context,item: ShareInfo)
        //查看用户详情
        fun onInfoClickItem(context: Context,item: ShareInfo)
    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the row view to the parent
     * itself.
     */
    override fun  onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_share_user, parent, false)
        return ViewHolder(view)
    }

    //1.设置渲染几个item
    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The ShareInfo is taken once at bind time, so both click handlers pass this object and do
        // not read the list again on a tap.
        val dataShare = this.items[position].share
        //用户名
        holder.share_user.text = dataShare.share_name
        //删除用户
        holder.share_delete.setOnClickListener {
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onClickItem(context,dataShare)
            }
        }
        holder.share_layout.setOnClickListener {
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onInfoClickItem(context,dataShare)
            }
        }
    }

    //重写的自定义接口方法
    fun setOnItemClickAppearanceListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

}
