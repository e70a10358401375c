/*
 * Builds and shows the operating-mode dialog for DeviceSetFragment, storing both its view and the
 * dialog on the fragment. Three rows, each with a radio button, write mode 0, 1 or 2 into the
 * fragment's op_mode_type, and that same field picks the radio checked on opening. The confirm
 * button shows the loading indicator, marks the pending update as "op_mode" and dismisses the
 * dialog. When connectMode is 1 it then asks the presenter for a property update; in any other
 * mode it opens a Bluetooth GATT connection to the saved address with a command frame for the
 * chosen mode. The cancel button only dismisses the dialog.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

class ModeDialogRunnable(private val fragment: DeviceSetFragment) : Runnable {

    override fun run() {
        // The inflated view is kept on the fragment, so every handler below finds its radios
        // through fragment.mModeDialogView.
        fragment.mModeDialogView =
            LayoutInflater.from(fragment.context).inflate(R.layout.dialog_mode, null)
        val builder = AlertDialog.Builder(fragment.context)
            .setView(fragment.mModeDialogView)
        // 顯示dialog
        fragment.mModeAlertDialog = builder.show()

        // Preselects the radio for the current mode; a value outside 0 to 2 leaves all three
        // unchecked.
        when (fragment.op_mode_type) {
            0 -> fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked =
                true

            1 -> fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked =
                true

            2 -> fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked =
                true
        }

        // The row and its radio button set the same state, so a tap anywhere on the row selects
        // the mode; the same pair follows for modes 1 and 2.
        fragment.mModeDialogView.findViewById<LinearLayout>(R.id.mode_1_layout)
            .setOnClickListener {
                // 清除其它項圓鈕的勾選狀態。
                fragment.clearModeRadio()
                fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked =
                    true
                fragment.op_mode_type = 0
            }
        fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton1)
            .setOnClickListener {
                // 清除其它項圓鈕的勾選狀態。
                fragment.clearModeRadio()
                fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked =
                    true
                fragment.op_mode_type = 0
            }

        fragment.mModeDialogView.findViewById<LinearLayout>(R.id.mode_2_layout)
            .setOnClickListener {
                // 清除其它項圓鈕的勾選狀態。
                fragment.clearModeRadio()
                fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked =
                    true
                fragment.op_mode_type = 1
            }
        fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton2)
            .setOnClickListener {
                // 清除其它項圓鈕的勾選狀態。
                fragment.clearModeRadio()
                fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked =
                    true
                fragment.op_mode_type = 1
            }

        fragment.mModeDialogView.findViewById<LinearLayout>(R.id.mode_3_layout)
            .setOnClickListener {
                // 清除其它項圓鈕的勾選狀態。
                fragment.clearModeRadio()
                fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked =
                    true
                fragment.op_mode_type = 2
            }
        fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton3)
            .setOnClickListener {
                // 清除其它項圓鈕的勾選狀態。
                fragment.clearModeRadio()
                fragment.mModeDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked =
                    true
                fragment.op_mode_type = 2
            }

        fragment.mModeDialogView.findViewById<TextView>(R.id.temp_unit_confirm_btn)
            .setOnClickListener {
                fragment.htLoading.setLoadingText("Loading...").show()
                fragment.is_click_update = "op_mode"
                fragment.mModeAlertDialog?.dismiss()

                // connectMode 1 sends the change through the presenter as the op_mode property
                // with the mode as text, e.g. mode 2 becomes "2"; every other connectMode goes
                // over Bluetooth.
                if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1) {
                    fragment.mCommonSetPresenter?.getPropertyUpdate(
                        fragment.op_mode, fragment.op_mode_type.toString()
                    )
                } else {
                    fragment.activity?.let {
                        try {
                            LogUtil.i("set hot water button")
                            val mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(it)
                            fragment.mDevice =
                                mBluetoothAdapter.getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).macAddress)
                            // set op mode commend
                            if (fragment.op_mode_type == 1) {
                                // Only the third byte differs: 48, 49 or 50 for mode 0, 1 or 2;
                                // for any other mode mSendValue keeps whatever frame it held
                                // before.
                                fragment.mSendValue = fragment.byteArrayOfInts(253, 101, 49, 126)
                            } else if (fragment.op_mode_type == 2) {
                                fragment.mSendValue = fragment.byteArrayOfInts(253, 101, 50, 126)
                            } else if (fragment.op_mode_type == 0) {
                                fragment.mSendValue = fragment.byteArrayOfInts(253, 101, 48, 126)
                            }

                            // The frame stays on the fragment, and the connection is opened with
                            // the fragment's shared callback and without autoConnect.
                            fragment.mBluetoothGatt = fragment.mDevice?.connectGatt(
                                it,
                                false,
                                fragment.mBluetoothGattCallback
                            )
                        } catch (e: Exception) {
                            // A failure, such as getRemoteDevice rejecting an invalid saved
                            // address, hides the loading indicator and shows a toast on the UI
                            // thread; the presenter path does not hide the loading here.
                            LogUtil.e(e.toString())
                            fragment.activity?.runOnUiThread {
                                fragment.htLoading.dismiss()
                                Toast.makeText(
                                    fragment.context,
                                    "藍芽裝置錯誤",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            }
        // Cancel restores nothing: op_mode_type keeps any option tapped while the dialog was open.
        fragment.mModeDialogView.findViewById<TextView>(R.id.temp_unit_cancel_btn)
            .setOnClickListener {
                fragment.mModeAlertDialog?.dismiss()
            }
    }
}
