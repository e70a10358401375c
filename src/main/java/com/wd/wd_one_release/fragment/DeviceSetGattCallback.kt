/*
 * Runs one Bluetooth LE command exchange for DeviceSetFragment. A listener stores the bytes in
 * mSendValue and the mode in is_click_update, then connects with this callback. Once connected,
 * the callback discovers services and enables notifications on one characteristic. When that
 * descriptor write completes, it writes mSendValue to a second characteristic and waits for the
 * reply notification. Each reply ends the connection and is routed by is_click_update to a
 * fragment method, with UI changes posted to the UI thread.
 */
package com.wd.wd_one_release.fragment

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import android.widget.Button

import com.wd.wd_one_release.R
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

import java.util.Locale

class DeviceSetGattCallback(
    private val fragment: DeviceSetFragment
): BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        Log.e("ble test", "onConnectionStateChange:")
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e("ble test", "连接成功:")
            if (gatt != null) {
                gatt.discoverServices()
            }
        }
        // Every exchange ends here after onCharacteristicChanged or a failure calls disconnect;
        // close releases the client, and each click opens a new one through connectGatt.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e("ble test", "断开连接:")
            // 断开连接了
            gatt?.close()
        }
        if (newState == BluetoothProfile.STATE_CONNECTING) {
            Log.e("ble test", "设备在连接中:")
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        Log.e("ble test", "onServicesDiscovered: ${gatt == null}")
        if (gatt == null) return
        val service = gatt.getService(BluetoothUtils.UUID_0)
        val  mNotifyCharacteristic = service?.getCharacteristic(BluetoothUtils.UUID_1)
        val descriptor = mNotifyCharacteristic
            ?.getDescriptor(BluetoothUtils.UUID_2)
        // Notifications cannot be enabled without the service, its characteristic or this
        // descriptor, so the connection is dropped and the loading view closed.
        if (descriptor == null) {
            Log.e("ble test", "descriptor == null")
            gatt.disconnect()
            fragment.activity?.runOnUiThread {
                fragment.htLoading.dismiss()
            }
            return
        }
        // A failed local notification switch is only logged, and the descriptor write still goes
        // ahead; mNotifyCharacteristic is non-null here because the descriptor was found on it.
        if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, true)) {
            Log.e("ble test", "打开失败")
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        // If the write cannot be queued, onDescriptorWrite never fires, so the exchange is
        // abandoned here.
        if (!gatt.writeDescriptor(descriptor)) {
            Log.e("ble test", "写入失败")
            gatt.disconnect()
            fragment.activity?.runOnUiThread {
                fragment.htLoading.dismiss()
            }
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // The command is written only after the descriptor write completes, because BluetoothGatt
        // runs one operation at a time; this also turns notifications on before any reply can
        // arrive.
        val characteristic = gatt?.let {
            it.getService(BluetoothUtils.UUID_SERVICE_CHANNEL)
                ?.getCharacteristic(BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL)
        }
        if (characteristic == null) {
            Log.e("ble test", "characteristic disconnect")
            gatt?.disconnect()
            return
        }
        characteristic.setValue(fragment.mSendValue)
        // characteristic is non-null only when gatt was non-null, so gatt!! cannot throw here.
        if (!gatt!!.writeCharacteristic(characteristic)) {
            Log.e("ble test", "writeCharacteristic disconnect")
            gatt.disconnect()
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        Log.e("ble test", "数据发送了哦")

        // Kotlin bytes are signed, so 0x80 to 0xFF arrive as negative values; for example, 0xC8 is
        // -56, so it is left out like zero.
        val stringBuilder = StringBuilder()
        val data = characteristic?.value
        // Only positive bytes are printed as characters
        data?.filter { it > 0 }?.forEach { single ->
            stringBuilder.append(String.format("%c", single))
        }
        Log.e("ble test", "stringBuilder: $stringBuilder")
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        LogUtil.e("onCharacteristicChanged")
        val stringBuilder = StringBuilder()
        val builder = StringBuilder()
        var responseStr = ""
        // Each byte becomes unpadded hex. A negative byte sign-extends to eight digits (0xC8 gives
        // "ffffffc8"), so the length test drops it, and "7e" bytes are dropped too; bytes 0x41,
        // 0x7E, 0x05 give "415".
        characteristic?.value?.forEach { byteC ->
            if (Integer.toHexString(byteC.toInt()).length <= 2 && Integer.toHexString(byteC.toInt()) != "7e") {
                responseStr += Integer.toHexString(byteC.toInt())
            }
            builder.append(Integer.toHexString(byteC.toInt()))
        }
        LogUtil.e("responseStr: $responseStr")
        LogUtil.e("text: ${fragment.hexToAscii(responseStr)}")

        // Any notification ends the connection, whatever it contains, so one reply is handled per
        // connectGatt call.
        gatt?.disconnect()
        LogUtil.e("click type: ${fragment.is_click_update}")
        // This reply is matched on its raw hex before any mode check and reports water_out as "0",
        // where WaterOutClickListener reports "1".
        if (responseStr == "73300") {
            fragment.mCommonSetPresenter?.getPropertyUpdate(fragment.water_out, "0")
            // Notifications come on a Bluetooth thread; the button changes on the UI thread, if the
            // screen is still shown then.
            fragment.activity?.runOnUiThread {
                fragment.view?.findViewById<Button>(R.id.set_start_btn)?.text = "啟動"
                fragment.view?.findViewById<Button>(R.id.set_start_btn)?.setTextColor(fragment.resources.getColor(R.color.enable))
                fragment.view?.findViewById<Button>(R.id.set_start_btn)?.setBackgroundResource(R.drawable.btn_dusty_bule_out_line_bg)
                fragment.view?.findViewById<Button>(R.id.set_start_btn)?.isEnabled = false
            }
        } else {
            val stringValue = fragment.hexToAscii(responseStr).lowercase(Locale.getDefault())
            // In "check" mode the reply text goes to updateData even when it is "nack"; in other
            // modes a "nack" only closes the loading view, and no set method runs.
            if (stringValue == "nack" || fragment.is_click_update == "check") {
                if (fragment.is_click_update == "check") {
                    fragment.updateData("", fragment.hexToAscii(responseStr).lowercase(Locale.getDefault()))
                } else {
                    fragment.activity?.runOnUiThread {
                        fragment.htLoading.dismiss()
                    }
                }
            } else if (fragment.is_click_update == "op_mode") {
                fragment.setOpMode()
            } else if (fragment.is_click_update == "hot_water") {
                fragment.setHotWater()
            } else if (fragment.is_click_update == "cold_system") {
                fragment.setCold()
            } else if (fragment.is_click_update == "water_out") {
                fragment.setWaterOut()
            }
        }
    }
}
