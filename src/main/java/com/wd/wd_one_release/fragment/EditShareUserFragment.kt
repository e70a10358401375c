/*
 * Lets the user edit the display name of a share entry that the host activity passes in through
 * its intent, then saves it. onViewCreated fills the name field and account label from the
 * intent's extras and keeps the id, then wires the text watcher and the confirm button. Each edit
 * recolours the confirm view through checkInputStatus. Confirming with a non-empty name either
 * inserts a new ShareItemInfo or updates the stored item's name, then closes the host if it is a
 * ShareActivity.
 */
package com.wd.wd_one_release.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.wd.wd_one_release.R
import com.wd.wd_one_release.ShareActivity
import com.wd.wd_one_release.`object`.ShareItemInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.ItemDAO
import com.wd.wd_one_release.util.LogUtil

class EditShareUserFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null
    /**
     * Taken from the intent's "id" extra and used as the key for the item lookup, for the new item
     * and in the log output.
     */
    private var shareId = ""

    /**
     * Built on first use from the activity's application context, so it must first be touched
     * while the fragment is attached.
     */
    private val itemDAO: ItemDAO by lazy {
        ItemDAO(activity!!.applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_share_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            val intent = it.intent
            intent.apply {
                with(requireView().findViewById<EditText>(R.id.edit_user_name_et)) {
                    this.text = Editable.Factory.getInstance().newEditable(intent.getStringExtra("name").toString())
                }
                with(requireView().findViewById<TextView>(R.id.share_user_account_tv)) {
                    this.text = intent.getStringExtra("email").toString()
                }
                // Read before the confirm button is wired, so every click sees this screen's id.
                shareId = this.getStringExtra("id")
            }
        }
        setEditTextEvent()
        setButtonEvent()
    }

    private fun setButtonEvent() {
        activity?.apply {
            // The confirm view is looked up in the activity's layout, not in this fragment's own
            // view.
            findViewById<TextView>(R.id.add_confirm_tv).setOnClickListener {
                if (checkInputStatus()) {
                    LogUtil.e("id is $shareId")
                    // When nothing is stored for 0 and shareId, a new item is built and inserted;
                    // otherwise the stored item is edited in place.
                    if (itemDAO[0, shareId] == null) {
                        val dsn = PreferenceMgr.getInstance(thisApp.getInstance()).dsn
                        // With no saved dsn, infoItem is null and nothing is inserted, yet the
                        // activity is still finished below.
                        val infoItem = dsn?.run {
                            ShareItemInfo(
                                0,
                                requireView().findViewById<TextView>(R.id.share_user_account_tv).text.toString(),
                                requireView().findViewById<EditText>(R.id.edit_user_name_et).text.toString(),
                                this,
                                shareId
                            )
                        }
                        infoItem?.apply {
                            itemDAO.insert(this)
                        }
                    }
                    else {
                        // Only user_name changes; the stored email, id and dsn are written back as
                        // they were read.
                        itemDAO[0, shareId]!!.apply {
                            user_name =requireView().findViewById<EditText>(R.id.edit_user_name_et).text.toString()
                            LogUtil.i("name: $user_name, account: $user_email, id: $user_id, dsn: $device_dsn")
                            itemDAO.update(this)
                        }
                    }
                }
                else {
                    LogUtil.e("\u65b0\u589e\u5206\u4eab\u8cc7\u6599\u586b\u5beb\u4e0d\u5b8c\u5168")
                    // an empty name saves nothing, so the screen stays for it to be filled
                    return@setOnClickListener
                }
                (activity as? ShareActivity)?.finish()
            }
        }
    }

    private fun setEditTextEvent() {
        // Rechecks after every edit, so the confirm view's colour follows the name field as it is
        // typed or cleared.
        requireView().findViewById<EditText>(R.id.edit_user_name_et).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                checkInputStatus()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Returns true only for a non-empty name, colouring the confirm view enabled or disabled to
     * match; a detached fragment gives false and recolours nothing. The click handler also calls
     * it, so the colour is refreshed on each press.
     */
    private fun checkInputStatus() : Boolean {
        return activity?.run {
            if (requireView().findViewById<EditText>(R.id.edit_user_name_et).text.toString() != "") {
                findViewById<TextView>(R.id.add_confirm_tv).setTextColor(this@EditShareUserFragment.resources.getColor(R.color.enable))
                true
            }
            else {
                findViewById<TextView>(R.id.add_confirm_tv).setTextColor(this@EditShareUserFragment.resources.getColor(R.color.disable))
                false
            }
        } ?: false
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is kept only when the host implements the interface; onDetach clears it, so
        // onButtonPressed does nothing while the fragment is detached.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    /**
     * Optionally implemented by the host activity to receive interactions
     * from this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG = "EditShareUserFragment"

        fun newInstance() = EditShareUserFragment()
    }
}
