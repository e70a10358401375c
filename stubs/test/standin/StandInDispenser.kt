/*
 * Stand-in for the water dispenser's Bluetooth LE side, for tests only: not the device and not
 * its firmware. It plays dispensers on Robolectric's Bluetooth shadows. While the phone's adapter
 * discovers (DiscoveryShadow, named in robolectric.properties), each dispenser in range is found
 * (ACTION_FOUND) under its name and address. A GATT connection to it finds the service that the
 * app looks for (write characteristic …0006, notify characteristic …0007 with descriptor 2902),
 * and each frame that the app writes is answered with a notification, through the app's own
 * BluetoothGattCallback, from the state kept here: a query `FB cmd 7E` gets the value held under
 * cmd (the bind code under F8 and the DSN under F9), a set `FD cmd payload 7E` stores the payload
 * and gets "ACK"; an unknown query or any other frame gets "NACK". Answers are ASCII text.
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.UUID

class StandInDispenser(val name: String, val address: String) {
    /** Values by command code, as ASCII text. */
    val values = mutableMapOf<Int, String>()
    /** Every frame written to it, in order. */
    val frames = mutableListOf<ByteArray>()
    /** Out of range: not found by discovery and no GATT connection comes up. */
    var inRange = true

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
    }

    /** The reply to one frame, updating the state. */
    fun answer(frame: ByteArray): String {
        frames.add(frame)
        val bytes = frame.map { it.toInt() and 0xFF }
        if (bytes.size < 3 || bytes.last() != 0x7E) return "NACK"
        return when (bytes[0]) {
            0xFB -> if (bytes.size == 3) values[bytes[1]] ?: "NACK" else "NACK"
            0xFD -> {
                values[bytes[1]] = String(bytes.subList(2, bytes.size - 1).map { it.toChar() }.toCharArray())
                "ACK"
            }
            else -> "NACK"
        }
    }

    private fun serve(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                val reply = answer(c.value)
                // The reply reaches the app's callback on the main looper, posted after
                // onCharacteristicWrite; Android calls BluetoothGattCallback on a binder thread
                // unless connectGatt was given a Handler.
                main.post {
                    notify.value = reply.toByteArray()
                    @Suppress("DEPRECATION")
                    app.onCharacteristicChanged(g, notify)
                }
            }
        })
        // Out of range, no connection change is ever reported, so the app waits indefinitely.
        // Android instead reports a failed attempt through onConnectionStateChange after a
        // timeout, which a test must simulate itself.
        if (inRange) main.post { shadow.notifyConnection(address) }
    }

    /** The phone's adapter, found by its discovery while the stand-in dispensers are in range. */
    @Implements(BluetoothAdapter::class)
    class DiscoveryShadow : ShadowBluetoothAdapter() {
        @Implementation
        override fun startDiscovery(): Boolean {
            main.post {
                all.filter { it.inRange }.forEach {
                    RuntimeEnvironment.getApplication().sendBroadcast(
                        Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it.device)
                    )
                }
            }
            return super.startDiscovery()
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("07830005-8535-b5a0-7140-a304d2495cb7")
        val WRITE: UUID = UUID.fromString("07830006-8535-b5a0-7140-a304d2495cb7")
        val NOTIFY: UUID = UUID.fromString("07830007-8535-b5a0-7140-a304d2495cb7")
        val CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val main get() = Handler(Looper.getMainLooper())

        val all = mutableListOf<StandInDispenser>()

        /** A dispenser in range, found by discovery as [name] at [address]. */
        fun add(name: String, address: String) = StandInDispenser(name, address).also { all.add(it) }

        fun reset() = all.clear()
    }
}
