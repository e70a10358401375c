/*
 * Drives one command exchange over a GATT connection opened elsewhere with mSendValue already set.
 * On connection it discovers services and enables notifications on the UUID_0/UUID_1
 * characteristic through descriptor UUID_2. Once that descriptor write completes, it writes
 * mSendValue to the channel characteristic. The device's notification is decoded to ASCII and,
 * unless it reads "nack", routed by the fragment's click_type to a property update or to
 * updateData. Each failed step disconnects and dismisses the loading view on the UI thread, and a
 * reported disconnected state closes the connection.
 */
package com.wd.wd_one_release.fragment

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

class HomeGattCallback(private val homeFragment: HomeFragment) : BluetoothGattCallback() {

    override fun onConnectionStateChange(
        gatt: BluetoothGatt?,
        status: Int,
        newState: Int
    ) {
        super.onConnectionStateChange(gatt, status, newState)
        // Service discovery is started only here; its result arrives in onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            LogUtil.i(
                "HERE",
                "Connected to GATT server."
            )
            gatt?.discoverServices()
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Closing releases the GATT client after each exchange, so the next command needs a
            // fresh connectGatt.
            gatt?.close()
        }
    }

    // New services discovered
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (gatt == null) {
            return
        }

        // A device without the service or characteristic leaves descriptor null as well.
        val characteristic =
            gatt.getService(BluetoothUtils.UUID_0)?.getCharacteristic(
                BluetoothUtils.UUID_1
            )
        val descriptor = characteristic?.getDescriptor(BluetoothUtils.UUID_2)
        if (descriptor == null) {
            LogUtil.e(
                "descriptor == null"
            )
            gatt.disconnect()
            homeFragment.activity?.runOnUiThread { homeFragment.htLoading.dismiss() }
            return
        }
        // Notifications must be enabled both locally and on the device through the descriptor
        // below; a failure in either aborts the exchange.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            LogUtil.e("setCharacteristicNotification disconnect")
            gatt.disconnect()
            homeFragment.activity?.runOnUiThread { homeFragment.htLoading.dismiss() }
            return
        }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(descriptor)) {
            LogUtil.e("writeDescriptor disconnect")
            gatt.disconnect()
            homeFragment.activity?.runOnUiThread { homeFragment.htLoading.dismiss() }
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        var characteristic: BluetoothGattCharacteristic? =
            null
        // This callback runs after the descriptor write requested in onServicesDiscovered. The
        // command is sent only then, to a separate channel service and characteristic.
        val service = gatt?.getService(BluetoothUtils.UUID_SERVICE_CHANNEL)
        if (service != null) {
            characteristic =
                service.getCharacteristic(BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL)
        }
        if (characteristic == null) {
            LogUtil.e("characteristic disconnect")
            gatt?.disconnect()
            homeFragment.activity?.runOnUiThread { homeFragment.htLoading.dismiss() }
            return
        }
        // mSendValue is read at this point, so it has to be set before connecting, as
        // CallBleRunnable does.
        characteristic.value = homeFragment.mSendValue
        if (!gatt!!.writeCharacteristic(characteristic)) {
            LogUtil.e(
                "writeCharacteristic disconnect"
            )
            gatt.disconnect()
            homeFragment.activity?.runOnUiThread { homeFragment.htLoading.dismiss() }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        val hex = StringBuilder()
        if (characteristic != null) {
            val value = characteristic.value
            if (value != null) {
                val bytes: MutableList<Byte> = ArrayList<Byte>()
                for (b in value) {
                    // Only bytes above 0 are logged, so signed bytes such as 0xfb (-5) and zero
                    // are dropped; fb 12 7e logs "127e".
                    if (b > 0) {
                        bytes.add(b)
                    }
                }
                for (b in bytes) {
                    hex.append(String.format("%02x", b))
                }
            }
        }
        LogUtil.i(hex.toString())
    }

    // Notification of a characteristic value change
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        LogUtil.e("onCharacteristicChanged")
        val value = StringBuilder()
        val str = StringBuilder()
        var responseStr = ""
        if (characteristic != null) {
            val bytes = characteristic.value
            if (bytes != null)
                for (b in bytes) {
                    // toHexString of a negative byte has eight digits (0xfb gives "fffffffb"), so
                    // only bytes 0x00 to 0x7f reach responseStr, each as two hex digits.
                    if (Integer.toHexString(b.toInt()).length <= 2) {
                        if (Integer.toHexString(b.toInt()) != "") {
                            responseStr += String.format("%02x", b)
                        }
                    }
                    str.append(Integer.toHexString(b.toInt()))
                }
        }
        LogUtil.e(
            "responseStr: $responseStr"
        )
        LogUtil.e(
            "text: ${homeFragment.hexToAscii(responseStr)}"
        )
        LogUtil.e(
            "result: ${homeFragment.hexToAscii(responseStr).toLowerCase() != "nack"}"
        )
        // The exchange ends after the first notification; disconnecting here leads to close() in
        // onConnectionStateChange.
        gatt?.disconnect()
        if (homeFragment.hexToAscii(responseStr).toLowerCase() != "nack") {
            // "temp" sends newVoleum and newTemperature as one slash-joined value for
            // direct_set_id. Any other click_type gets no further handling.
            if (homeFragment.click_type == "temp") {
                homeFragment.mCommonSetPresenter?.getPropertyUpdate(
                    homeFragment.direct_set_id,
                    "${homeFragment.newVoleum}/${homeFragment.newTemperature}"
                )
            } else if (homeFragment.click_type == "checkFast") {
                homeFragment.updateData(
                    "checkFast",
                    homeFragment.hexToAscii(responseStr).toLowerCase()
                )
            } else if (homeFragment.click_type == "checkOpMode") {
                homeFragment.updateData(
                    "checkOpMode",
                    homeFragment.hexToAscii(responseStr).toLowerCase()
                )
            }
        } else {
            // A "nack" reply only dismisses the loading view; nothing is retried here.
            homeFragment.activity?.runOnUiThread {
                homeFragment.htLoading.dismiss()
            }
        }
    }
}
