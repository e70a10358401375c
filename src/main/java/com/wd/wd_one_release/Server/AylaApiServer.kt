/*
 * Talks to a device over its local HTTP JSON endpoints to read its status, start a Wi-Fi scan,
 * fetch the scan results and ask it to join a network. Each method builds an OkHttp request
 * against an endpoint string from the companion, enqueues it on the shared client and returns at
 * once. The matching callback class then reports the outcome to the optional listener on OkHttp's
 * background thread. Status and scan-list calls are GETs, while scan-start and connect are POSTs
 * that ask for JSON.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

open class AylaApiServer {
    /**
     * One client per instance serves every call, so all requests share its connection pool and
     * dispatcher.
     */
    private val okHttpClient = OkHttpClient()

    /**
     * 获取device端的状态
     * */
    fun getStatus(
        listener: IServerModelListener? = null) {
        Log.i(TAG, "on scan wifi status")
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val json = ""
        val requestBody = RequestBody.create(mediaType, json)
        /**初始化請求*/
        val request: Request = Request.Builder()
                .url(STATUS)
                .get()
                .build()
        /**準备一个请求队列*/
        val call = okHttpClient.newCall(request)
        /**准备好请求和响应函数，并启动队列中的请求*/
        call.enqueue(StatusCallback(listener)) //请求Handler

    }

    /**
     * 要求device端扫描一次AP列表
     * */
    fun getWifiScanStart(
        listener: IServerModelListener? = null) {
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val json = ""
        // OkHttp's post() needs a body, so an empty body with a JSON media type is sent.
        val requestBody = RequestBody.create(mediaType, json)
        /**初始化請求*/
        val request: Request = Request.Builder()
                .addHeader("Accept", "application/json")
                .url(WIFI_SCAN)
                .post(requestBody)
                .build()
        /**準备一个请求队列*/
        val call = okHttpClient.newCall(request)
        /**准备好请求和响应函数，并启动队列中的请求*/
        call.enqueue(WifiScanStartCallback(listener)) //请求Handler
    }
    /**
     * 获得device端扫描到的AP列表
     * */
    fun getWifiScanList(
            listener: IServerModelListener? = null){
        Log.i(TAG, "on scan wifi list")
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val json = ""
        val requestBody = RequestBody.create(mediaType, json)
        /**初始化請求*/
        val request: Request = Request.Builder()
                .url(WIFI_SCAN_LIST)
                .get()
                .build()
        /**準备一个请求队列*/
        val call = okHttpClient.newCall(request)
        /**准备好请求和响应函数，并启动队列中的请求*/
        call.enqueue(WifiScanListCallback(listener)) //请求Handler
    }
    /**
     * 要求device端连接指定的AP
     * */
    fun getWifiConnect(
            listener: IServerModelListener? = null,
            ssid: String,
            key: String){
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val json = ""
        val requestBody = RequestBody.create(mediaType, json)
        /**初始化請求，ssid和key作为编码后的查询参数*/
        val urlBuilder = HttpUrl.parse(WIFI_CONNECT)!!.newBuilder()
                .addQueryParameter("ssid", ssid)
        // An empty key means no key parameter is sent; for ssid "Home Net" the URL ends in
        // ?ssid=Home%20Net, because addQueryParameter encodes the value.
        val url = if(key == "")
            urlBuilder.build()
        else
            urlBuilder.addQueryParameter("key", key).build()
        // This POST carries only the query parameters; its body is empty.
        val request: Request = Request.Builder()
                .addHeader("Accept", "application/json")
                .url(url)
                .post(requestBody)
                .build()
        /**準备一个请求队列*/
        val call =  okHttpClient.newCall(request)
        /**准备好请求和响应函数，并启动队列中的请求*/
        call.enqueue(WifiConnectCallback(listener)) //请求Handler
    }

    /**
     * TAG is read by the callback classes so that all Wi-Fi setup logging shares one tag.
     */
    companion object {
        var TAG = "AylaApiServer"
        const val app_id = "YOUR_APP_ID"
        const val app_secret = "YOUR_APP_SECRET"
        /**
         * The endpoint strings below are built from URL once, when the companion is initialised.
         * Changing URL later does not update them. The device's address is a setting.
         */
        private var URL = System.getProperty("wd.device.url", "http://192.168.0.1")
        private var STATUS = "$URL/status.json"
        private val REGTOKEN = "$URL/regtoken.json"
        private var WIFI_SCAN = "$URL/wifi_scan.json"
        private var WIFI_SCAN_LIST = "$URL/wifi_scan_results.json"
        private val WIFI_STATUS = "$URL/wifi_status.json"
        private var WIFI_CONNECT = "$URL/wifi_connect.json"
    }


}
