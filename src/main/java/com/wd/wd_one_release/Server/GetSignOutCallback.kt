/*
 * Handles the sign-out reply. On a 200 the stored access token is replaced by an empty string and
 * getSignOutSuccess is called. A 401 calls getSignInFail and leaves the token in place. Any
 * exception inside the try also clears the token and reports a sign-out success.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.thisApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class GetSignOutCallback(listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?
    init {
        this.listener = listener
    }
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : " + e);
        if(this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        try {
            val responseBody = response!!.body()
            val data = responseBody!!.string()
            Log.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
            // The body is parsed before the status is checked. For any status, a body that is not
            // a JSON object, such as an empty one, throws and goes to the catch block, where it
            // counts as a sign-out.
            val jsonObject = JSONObject(data)
            when (response.code()) {
                200 ->{
                    //sign out successful
                    PreferenceMgr.getInstance(thisApp.getInstance()).saveAccessToken("")
                    if(this.listener != null) {
                        listener!!.getSignOutSuccess()
                    }
                }
                401 -> {
                    Log.i(ApiServer.TAG, "sign in fail")
                    if(this.listener != null) {
                        listener!!.getSignInFail()
                    }
                }
            }
        }catch (e :Exception)
        {
            //處理錯誤的response
            PreferenceMgr.getInstance(thisApp.getInstance()).saveAccessToken("")
            if(this.listener != null) {
                listener!!.getSignOutSuccess()
            }
        }

    }
}
