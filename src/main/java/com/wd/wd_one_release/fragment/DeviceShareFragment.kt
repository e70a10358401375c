/*
 * Lists the users a device is shared with and lets the user edit or delete each share.
 * DevicePresenter does the fetching and reports back through the IDeviceDataView callbacks.
 * setEvent starts each load: it shows the loading overlay and requests the share list.
 * getDeviceShareListSuccess names each entry from local ItemDAO data, then binds the adapter or
 * shows the empty-state text. A row's info tap opens ShareActivity in edit mode, while its other
 * tap asks to confirm a deletion; a successful delete calls setEvent again. The htLoading overlay
 * created in onCreate is shared by all of these steps, and the host activity must implement
 * OnFragmentInteractionListener.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.R
import com.wd.wd_one_release.ShareActivity
import com.wd.wd_one_release.adapter.ShareListAdapter
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareInfo
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.presenter.DevicePresenter
import com.wd.wd_one_release.presenter.IDeviceDataView
import com.wd.wd_one_release.util.ItemDAO
import com.wd.wd_one_release.util.LogUtil

class DeviceShareFragment : Fragment(), IDeviceDataView,ShareListAdapter.OnItemClickListener {
    companion object {
        val TAG = "DeviceShareFragment"
        fun newInstance(): DeviceShareFragment = DeviceShareFragment()
    }

    private var listener: OnFragmentInteractionListener? = null
    private var mDevicePresenter: DevicePresenter? = null
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Lazy, so the DAO is built only on first use inside the list callback. The activity!! there
     * throws if the fragment is detached by then.
     */
    private val itemDAO by lazy {
        ItemDAO(activity!!.applicationContext)
    }
    /**
     * Assigned in onCreate only when context is non-null, so any use before that point throws
     * UninitializedPropertyAccessException.
     */
    lateinit var htLoading: HTLoading

    override fun getTokenFail() {
        TODO("not implemented")
    }

    override fun getDeviceNull() {
        TODO("Not yet implemented")
    }

    override fun getDeviceSuccess(item: DeviceListInfo) {
        TODO("not implemented")
    }

    override fun getDevicePropertiesAllByPositionSuccess(items: MutableList<PropertieListInfo>, position: Int) {
        TODO("not implemented")
    }

    /**
     * Wrapped in runOnUiThread so the overlay is dismissed and the toast is shown on the main
     * thread, whichever thread the presenter calls from.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread{
            htLoading!!.dismiss()
            Toast.makeText(context, "目前行動裝置連線已斷開，請確認網路連線狀態", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends type "edit" together with the share's id, name and email; when ShareActivity closes,
     * onResume reloads the list so edits show up.
     */
    override fun onInfoClickItem(context: Context, item: ShareInfo) {
        activity?.let {
            var intent = Intent(it, ShareActivity::class.java)
            intent.putExtra("type","edit")
            intent.putExtra("id",item.id)
            intent.putExtra("name",item.share_name)
            intent.putExtra("email",item.user_email)
            it.startActivity(intent)
        }
    }
    /**
     * Reloads the list so the deleted entry disappears.
     */
    override fun getDeviceShareDeleteSuccess() {
        setEvent()
    }
    /**
     * Confirming sends the delete and shows the overlay, which stays up until the reloaded list or
     * a network error dismisses it; cancelling only closes the dialog.
     */
    override fun onClickItem(context: Context, item: ShareInfo) {
        activity?.let {
            var builder = AlertDialog.Builder(it)
            builder.setTitle("刪除人員")
            builder.setMessage("確認要將「${item.share_name}」刪除嗎？")
            builder.setPositiveButton("確認") { dialog, i ->
                mDevicePresenter?.let {
                    it.getDevideShareDelete(item.id)
                }
                htLoading.setLoadingText("Loading...").show()
            }
            builder.setNegativeButton("取消") { dialog, i ->
                dialog.dismiss()
            }
            activity?.runOnUiThread{
                builder.create().show()
            }
        }
    }
    /**
     * Runs on the UI thread because it touches the overlay and the views.
     */
    override fun getDeviceShareListSuccess(items: MutableList<ShareUserInfo>) {
        activity?.runOnUiThread {
            htLoading!!.dismiss()
            if (items.isNotEmpty()) {
                for (shareUser in items) {
                    // Looks up the stored record for this share id; a missing record makes stored
                    // null, so user_name reads as null below.
                    var stored = itemDAO.get(0, shareUser.share.id)
                    LogUtil.i("user name is ${stored?.user_name}")
                    // Fall back to the e-mail when no local user name is stored
                    if (stored?.user_name.isNullOrEmpty()) {
                        shareUser.share.share_name = shareUser.share.user_email
                    } else {
                        shareUser.share.share_name = stored?.user_name.toString()
                    }
                }
                // The adapter is null when context is null; otherwise it wraps the same list whose
                // names were just filled in.
                var adapter = context?.let { it1 -> ShareListAdapter(items,it1) }
                mRecyclerView!!.adapter = adapter
                (mRecyclerView!!.adapter as ShareListAdapter).setOnItemClickAppearanceListener(this)
                mRecyclerView!!.visibility = View.VISIBLE
                // shre_null_tv is the empty-state text and is always toggled opposite to the
                // list's visibility.
                view!!.findViewById<TextView>(R.id.shre_null_tv).visibility = View.GONE
            } else {
                mRecyclerView!!.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.shre_null_tv).visibility = View.VISIBLE
            }

        }
    }

    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        TODO("not implemented")
    }

    override fun getDeviceShareSuccess(id: String) {
        TODO("not implemented")
    }

    override fun getDeviceShareFail() {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this as the view makes the presenter's results arrive in the callbacks above.
        mDevicePresenter = DevicePresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before the first load so the RecyclerView has a layout manager when the adapter is
        // set.
        mRecyclerView = view.findViewById(R.id.share_list_recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(context)
        setEvent()
    }

    /**
     * Reloads whenever the fragment returns, so changes made in ShareActivity appear.
     */
    override fun onResume() {
        super.onResume()
        setEvent()
    }

    /**
     * Every load shows the overlay before the request; only getDeviceShareListSuccess or
     * getNetworkError dismisses it.
     */
    private fun setEvent() {
        activity?.runOnUiThread {
            htLoading!!.setLoadingText("Loading...").show()
            mDevicePresenter?.let {
                it.getDeviceShareList()
            }
        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Fails fast with a RuntimeException if the host activity does not implement
     * OnFragmentInteractionListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Clears the host reference so onButtonPressed does nothing after detachment.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
