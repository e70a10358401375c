/*
 * Handles the sign-in reply. A 200 body is parsed by Gson into UserInfo, its access_token is saved
 * through PreferenceMgr, and the listener then gets the whole UserInfo. A 401 or 403 calls
 * getSignInFail, and a transport error calls getNetworkError. The token is stored before the
 * listener runs, so code reacting to getSignInSuccess can already read it from preferences.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.google.gson.Gson
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.thisApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetSignInCallback(listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?
    init {
        this.listener = listener
    }
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "login error : " + e);
        if(this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val responseBody = response!!.body()
        val data = responseBody!!.string()
        // Only the status is logged here, not the body, so the token never appears in this log
        // line.
        Log.i(ApiServer.TAG, "code: " + response.code())
        // Only a 200 body is parsed, so a 401 or 403 with an empty or non-JSON body still fails.
        when (response.code()) {
            200 ->{
                var gson = Gson()
                var userInfo = gson.fromJson(data, UserInfo::class.java)
                Log.i(ApiServer.TAG, "user token received")
                PreferenceMgr.getInstance(thisApp.getInstance()).saveAccessToken(userInfo.access_token)
                if(this.listener != null) {
                    listener!!.getSignInSuccess(userInfo!!)
                }
            }
            401 -> {
                Log.i(ApiServer.TAG, "sign in fail")
                if(this.listener != null) {
                    listener!!.getSignInFail()
                }
            }
            // A 403 is handled exactly like a 401, so the listener cannot tell the two apart.
            403 -> {
                Log.i(ApiServer.TAG, "sign in fail")
                if(this.listener != null) {
                    listener!!.getSignInFail()
                }
            }
        }
    }
}
