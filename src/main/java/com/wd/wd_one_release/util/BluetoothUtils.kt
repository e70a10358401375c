/*
 * Wraps classic Bluetooth on Android: getting the adapter, turning it on and making it
 * discoverable, toggling discovery, registering for discovery and bond broadcasts, opening RFCOMM
 * client or server connections, and calling pairing methods through reflection. Connection state
 * lives in the object's shared fields. mSocket is set either by ClientThread's constructor or by
 * ServerThread's accept, and ReadThread reads from whichever socket is stored there.
 * sendMessageHandle writes to that same socket, and shutdownClient or shutdownServer close it and
 * clear the thread fields so a later start call can run again. BluetoothBroadcastReceiver collects
 * discovered unbonded devices whose names contain "WD1" into mDeviceAddress.
 */
package com.wd.wd_one_release.util

import android.annotation.TargetApi
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.ParcelUuid
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.util.UUID

import org.greenrobot.eventbus.EventBus

/**
 * 藍芽工具類
 */
object BluetoothUtils {

    val UUID_SERVICE_CHANNEL: UUID = UUID.fromString("07830005-8535-b5a0-7140-a304d2495cb7")
    val UUID_CHARACTERISTIC_CHANNEL: UUID = UUID.fromString("07830006-8535-b5a0-7140-a304d2495cb7")
    /**
     * Holds the same value as UUID_SERVICE_CHANNEL.
     */
    val UUID_0: UUID = UUID.fromString("07830005-8535-b5a0-7140-a304d2495cb7")
    val UUID_1: UUID = UUID.fromString("07830007-8535-b5a0-7140-a304d2495cb7")
    val UUID_2: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Only one socket is held at a time: the most recent client construction or server accept
     * replaces it, and sendMessageHandle and ReadThread both use whatever is stored here.
     */
    private var mSocket: BluetoothSocket? = null
    private var mServerSocket: BluetoothServerSocket? = null
    private var mServerThread: ServerThread? = null
    private var mClientThread: ClientThread? = null
    private var mReadThread: ReadThread? = null

    const val HANDLER_RECEIVE_MESSAGE = 101

    /**
     * Comma-separated "name/address" entries built by the receiver; an empty string means nothing
     * has been found yet.
     */
    var mDeviceAddress = ""
    /**
     * Only the address most recently appended to mDeviceAddress.
     */
    var mDeviceAddressOnly = ""

    /**
     * 获取手机蓝牙  強烈建議使用這個
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getBluetoothAdapter(context: Context): BluetoothAdapter {
        var mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter comes from the BLUETOOTH_SERVICE system service and is looked up on every
        // call, so the methods below fetch it again each time they use it.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        return mBluetoothAdapter
    }

    fun getDeviceAddress() = mDeviceAddress
    /**
     * JvmName keeps this property's getter from clashing with getDeviceAddress() on the JVM; both
     * return the same string.
     */
    val deviceAddress @JvmName("deviceAddress") get() = mDeviceAddress
    fun getDeviceAddressOnly() = mDeviceAddressOnly
    /**
     * Resets only the list, not mDeviceAddressOnly, so devices seen before are appended again when
     * they are next found.
     */
    fun clearDeviceAddress() { mDeviceAddress = "" }

    /**
     * 判斷藍芽是否可用並已開啟
     * @param context
     * @return
     */
    fun checkBleDevice(context: Context): Boolean {
        // Returns false when there is no adapter; otherwise it reports whether Bluetooth is
        // switched on.
        return if (getBluetoothAdapter(context) == null) {
            false
        } else {
            //藍芽是否開啟
            getBluetoothAdapter(context)!!.isEnabled
        }
    }

    //region 1. 開啟 -> 消失
    fun openBluetooth(context: Context) {
        // Uses a default discoverable duration of 3600 seconds.
        openBluetooth(context, 3600)
    }

    fun openBluetooth(context: Context, time: Int) {
        // Asks the adapter to turn on, then starts the system discoverability request, passing
        // time in seconds as EXTRA_DISCOVERABLE_DURATION.
        getBluetoothAdapter(context)!!.enable()
        context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).apply {
            this.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, time)
        })
    }
    //endregion

    //region 2. 關閉
    fun closeBluetooth(context: Context) {
        getBluetoothAdapter(context)!!.disable()
    }

    //endregion

    //region 3. 搜尋 吳之前按過搜尋 再按一次 吳視為關閉搜尋
    fun searchBluetooth(context: Context): Boolean {
        // Acts as a toggle. If a scan is running it is cancelled and the result is false;
        // otherwise startDiscovery's result is returned. A false result therefore means either
        // "stopped" or "failed to start".
        return if (getBluetoothAdapter(context)!!.isDiscovering()) {
            stopSearthBltDevice(context)
            false
        } else {
            val startDiscovery: Boolean = getBluetoothAdapter(context)!!.startDiscovery()
            startDiscovery
        }
    }

    fun stopSearthBltDevice(context: Context): Boolean {
        val cancelDiscovery = getBluetoothAdapter(context)!!.cancelDiscovery()
        return cancelDiscovery
    }
    //endregion

    //region 配對
    fun registerBluetoothReceiver(activity: Activity, receiver: BroadcastReceiver) {
        // Listens for discovery, bond, scan-mode, adapter-state and pairing-request broadcasts;
        // BluetoothBroadcastReceiver acts on ACTION_FOUND and ACTION_BOND_STATE_CHANGED and logs
        // the others. Pair each call with unregisterReceiver.
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND)
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
        activity.registerReceiver(receiver, intentFilter)
    }

    //取消注册
    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        // Also cancels discovery, so a scan does not keep running once nobody receives its
        // results.
        context.unregisterReceiver(receiver)
        if (getBluetoothAdapter(context) != null) {
            getBluetoothAdapter(context)!!.cancelDiscovery()
        }
    }
    //endregion

    @Throws(IOException::class)
    fun startClientThread(device: BluetoothDevice) {
        // Double-checked so only one client thread is created; while it is stored, later calls
        // return without connecting, even for another device. A failed connect or shutdownClient
        // clears it.
        if (mClientThread == null) {
            synchronized(this) {
                if (mClientThread == null) {
                    mClientThread = ClientThread(device, getUUID())
                    mClientThread?.start()
                }
            }
        }
    }

    @Throws(IOException::class)
    fun startServerThread(context: Context) {
        // Same single-instance rule as the client thread, cleared by shutdownServer; the listening
        // socket opens during construction, so an IOException reaches the caller.
        if (mServerThread == null) {
            synchronized(this) {
                if (mServerThread == null) {
                    mServerThread = ServerThread(context, getUUID())
                    mServerThread?.start()
                }
            }
        }
    }

    /**
     * Logs the message, then shows a toast and returns when no socket is stored.
     */
    fun sendMessageHandle(context:Context, msg: String) {
        LogUtil.e(msg)
        // A non-null socket is not proof of a connection: ClientThread stores its socket before
        // connect has finished.
        if (mSocket == null) {
            Toast.makeText(context, "沒有連接", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val os: OutputStream? = mSocket?.outputStream
            // Sends the message as UTF-8 bytes. A write error is only printed, so the caller gets
            // no signal that sending failed.
            os?.write(msg.toByteArray())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun shutdownClient() {
        // The work runs on a new thread and the caller returns at once. The fields are cleared
        // only after the close, so a startClientThread call made right after this may still see
        // the old thread and return without connecting.
        object : Thread() {
            override fun run() {
                if (mClientThread != null) {
                    mClientThread?.interrupt()
                }
                if (mReadThread != null) {
                    mReadThread?.interrupt()
                }
                if (mSocket != null) {
                    try {
                        // Interrupting does not unblock a pending socket read; closing the socket
                        // is what makes ReadThread's read throw and exit.
                        mSocket?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                mClientThread = null
                mSocket = null
            }
        }.start()
    }


    fun shutdownServer() {
        // Closing the listening socket makes a pending accept throw, and ServerThread.run catches
        // that; mServerSocket keeps its reference until the next server construction replaces it.
        object : Thread() {
            override fun run() {
                if (mServerThread != null) {
                    mServerThread?.interrupt()
                }
                if (mReadThread != null) {
                    mReadThread?.interrupt()
                }
                try {
                    mSocket?.close()
                    mServerSocket?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                mServerThread = null
                mSocket = null
            }
        }.start()
    }

    /**
     * 獲取MAC地址反射
     *
     * @return
     */
    fun getBtAddressByReflection(): String? {
        // Reads the adapter's hidden mService field and calls its getAddress method by reflection.
        // Any of the four caught reflective errors gives null, as does a null service or a null
        // address.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val field: Field
        try {
            field = BluetoothAdapter::class.java.getDeclaredField("mService")
            // 参数值为true，禁用访问控制检查
            field.isAccessible = true
            val bluetoothManagerService = field.get(bluetoothAdapter) ?: return null
            val method = bluetoothManagerService.javaClass.getMethod("getAddress")
            if (method != null) {
                val address = method.invoke(bluetoothManagerService)
                if (address != null) {
                    return address.toString()
                }
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 獲取UUID
     *
     * @return
     */
    fun getUUID(): UUID = try {
        //利用反射获取本機藍芽的UUID
        val getUuidsMethod = BluetoothAdapter::class.java.getDeclaredMethod("getUuids")
        // Takes the first UUID the local adapter reports. Any failure, such as a missing method, a
        // null result or an empty array, ends in the catch and returns the fixed UUID below. Both
        // the client and the server path get their UUID here.
        val parcelableUuids = getUuidsMethod.invoke(BluetoothAdapter.getDefaultAdapter(), null) as Array<ParcelUuid>
        parcelableUuids.forEach{
            LogUtil.e(it.uuid.toString())
        }
        parcelableUuids[0].uuid
    } catch (e: Exception) {
        e.printStackTrace()
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Listens for one incoming RFCOMM connection under getUUID's UUID and hands the accepted
     * socket to a ReadThread.
     */
    class ServerThread : Thread {
        private var context: Context? = null
        private var uuid: UUID? = null
        private var serverName = "defServerName"

        // 另建一個實例以開啟伺服器Socket
        @Throws(IOException::class)
        constructor(context: Context, uuid: UUID) : super() {
            // Builds a second instance only so that its constructor opens the listening socket and
            // stores it in mServerSocket; this instance keeps the default name and has no context,
            // and its run accepts on that shared socket.
            ServerThread(context, uuid, serverName)
        }

        @Throws(IOException::class)
        constructor(context: Context, uuid: UUID, name: String) : super() {
            this.context = context
            this.uuid = uuid
            this.serverName = name
            // Opening the socket here means an IOException surfaces from the constructor, before
            // the thread is started.
            mServerSocket =
                getBluetoothAdapter(context)!!.listenUsingRfcommWithServiceRecord(serverName, uuid)
        }

        /**
         * Accepts a single connection and then ends. mServerThread stays set, so no further client
         * is accepted until shutdownServer and a new startServerThread.
         */
        override fun run() {
            try {
                LogUtil.e("1")
                mSocket = mServerSocket?.accept()
                // Built with no Handler, so received text reaches subscribers only through
                // EventBus.
                mReadThread = ReadThread()
                mReadThread?.start()
            } catch (e: IOException) {
                e.printStackTrace()
                LogUtil.e("1")
            }
        }
    }


    /**
     * Creating the socket in the constructor means an IOException leaves startClientThread before
     * mClientThread is assigned, so a later call tries again.
     */
    class ClientThread @Throws(IOException::class) constructor(device: BluetoothDevice, private val uuid: UUID) : Thread() {

        init {
            mSocket =
                device.createRfcommSocketToServiceRecord(uuid)
        }

        override fun run() {
            try {
                // Blocks until the connection succeeds or fails; on success only a log line is
                // written.
                mSocket?.connect()
                LogUtil.e("1")
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed connect lets a later start connect again; a connect that a shutdown
                // ended leaves a newer client's thread and socket alone.
                if (mClientThread == this) {
                    mClientThread = null
                    mSocket = null
                }
            }
        }
    }

    /**
     * Reads from the socket stored when run starts and posts every chunk it receives. With the
     * Handler constructor, each chunk is also sent as a Message with what =
     * HANDLER_RECEIVE_MESSAGE and the text as obj.
     */
    class ReadThread : Thread {
        private var handler: Handler? = null

        constructor() : super()

        constructor(handler: Handler) {
            this.handler = handler
        }

        override fun run() {
            var inStream: InputStream? = null
            try {
                LogUtil.e("1")
                // Each read copies exactly the bytes received into a new array; for example, a
                // read of 5 bytes gives a 5-byte chunk decoded as UTF-8. A chunk is whatever one
                // read returned, so one sent message may arrive in several posts.
                var buffer = ByteArray(1024)
                inStream = (mSocket as BluetoothSocket).inputStream
                inStream!!.apply {
                    var bytes = -1
                    // The loop is left only when read throws, for example after a shutdown closes
                    // the socket.
                    while (true) {
                        bytes = read(buffer)
                        if (bytes > 0) {
                            var chunk = ByteArray(bytes)
                            for (i in 0..bytes - 1) {
                                chunk[i] = buffer[i]
                            }
                            var text = String(chunk)
                            if (handler != null) {
                                val message = Message()
                                message.what = HANDLER_RECEIVE_MESSAGE
                                message.obj = text
                                handler!!.sendMessage(message)
                            }
                            // Posted as a plain String, so every EventBus subscriber for String
                            // gets each chunk, whether or not a Handler is set.
                            EventBus.getDefault().post(text)
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (inStream != null) {
                    try {
                        inStream!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Pairing helpers. Apart from createBond, they call BluetoothDevice methods by name through
     * reflection on the Class passed in, and their reflective errors reach the caller; setPin is
     * the exception, catching its errors itself.
     */
    object Bonde {
        //配对
        fun createBond(btDevice: BluetoothDevice): Boolean {
            LogUtil.i("address: ${btDevice.address}, uuid: ${btDevice.uuids}")
            return btDevice.createBond()
        }

        //取消配对
        @Throws(Exception::class)
        fun removeBond(btClass: Class<*>, btDevice: BluetoothDevice): Boolean {
            val removeBond = btClass.getMethod("removeBond")
            return removeBond.invoke(btDevice) as Boolean
        }

        //输入密码
        @Throws(Exception::class)
        fun setPin(btClass: Class<out BluetoothDevice>, btDevice: BluetoothDevice, str: String): Boolean {
            // The result says nothing about the call: the reflective result is only logged, and
            // true is returned in every case.
            try {
                // getDeclaredMethod searches only the class passed in, not its superclasses, so
                // btClass must declare setPin itself.
                val setPinMethod = btClass.getDeclaredMethod("setPin", ByteArray::class.java)
                val returnValue =
                    setPinMethod.invoke(
                        btDevice,
                        *arrayOf<Any>(str.toByteArray())
                    ) as Boolean
                Log.e("returnValue", "" + returnValue)
            } catch (e: SecurityException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }

        // cancel pair dailog when user input work
        @Throws(Exception::class)
        fun cancelPairingUserInput(btClass: Class<*>, device: BluetoothDevice): Boolean {
            val cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput")
            return cancelPairingUserInputMethod.invoke(device) as Boolean
        }

        //取消配对
        @Throws(Exception::class)
        fun cancelBondProcess(btClass: Class<*>, device: BluetoothDevice): Boolean {
            val cancelBondProcessMethod = btClass.getMethod("cancelBondProcess")
            return cancelBondProcessMethod.invoke(device) as Boolean
        }

        //确认配对
        @Throws(Exception::class)
        fun setPairingConfirmation(btClass: Class<*>, device: BluetoothDevice, isConfirm: Boolean) {
            // Boolean::class.java is the primitive boolean type, which this method lookup
            // requires; as with setPin, only btClass's own declared methods are searched.
            val setPairingConfirmation = btClass.getDeclaredMethod("setPairingConfirmation", Boolean::class.java)
            setPairingConfirmation.invoke(device, isConfirm)
        }

        /**
         * Logs every public method, including inherited ones, with its index, then every public
         * field of the class.
         */
        fun printAllInform(clsShow: Class<*>) {
            try {
                // 取得所有方法
                var methods = clsShow.methods
                var i = 0
                while (i < methods.size) {
                    Log.e("method name", methods[i].name + ";and the i is:" + i)
                    ++i
                }
                // 取得所有公開欄位
                val allFields = clsShow.fields
                i = 0
                while (i < allFields.size) {
                    Log.e("Field name", allFields[i].name)
                    ++i
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    class BluetoothBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val bundle = intent.extras
            if (bundle != null) bundle.keySet()
            when (action) {
                BluetoothDevice.ACTION_FOUND-> { //发现设备广播
                    // A device is added only if it is not bonded, has a name and its name contains
                    // "WD1". Example: with mDeviceAddress empty, "WD1-A" at AA gives "WD1-A/AA";
                    // then "WD1-B" at BB gives "WD1-A/AA,WD1-B/BB".
                    val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice
                    // 防止重复添加
                    if(device.bondState != BluetoothDevice.BOND_BONDED && device.name != null){ //未配對 && 有名字
                        var newName = device.name
                        if(newName.contains("WD1")){
                            var newAddress= device.address
                            var currentAddress = mDeviceAddress
                            // Duplicates are detected by searching for the address as a substring
                            // of the whole list.
                            if(!currentAddress.contains(newAddress)){
                                //mDeviceAddress     "name1/address1" or "name1/address1,name2/address2"
                                mDeviceAddress =  if(mDeviceAddress == "")   device.name+ "/" + device.address  else  "${mDeviceAddress},${device.name}/${device.address}"
                                mDeviceAddressOnly = device.address
                            }
                        }

                    }
                }
                // Bond changes are only logged; no state in this object changes.
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> { //状态改变的广播
                    val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice
                    LogUtil.i("device name: ${device.name}, address: ${device.address}")
                    val bondState = device.bondState
                    when (bondState) {
                        BluetoothDevice.BOND_BONDED -> LogUtil.e("完成配對")
                        BluetoothDevice.BOND_BONDING -> LogUtil.e("正在配對......")
                        BluetoothDevice.BOND_NONE -> LogUtil.e("取消配對")
                    }
                }
                else ->{}
            }
            // Logs the collected list after every broadcast, whatever its action.
            LogUtil.i("device name: ${mDeviceAddress}")
        }
    }
}
