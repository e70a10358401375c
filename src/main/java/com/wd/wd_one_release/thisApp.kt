/*
 * Sets up app-wide state when the process starts: it publishes the Application object and two
 * system services through companion properties and reads the app's version name. It also keeps a
 * set of activities that are resumed and not yet stopped or destroyed, filled by lifecycle
 * callbacks and read by getForgroundActivity. Companion values are only valid after onCreate has
 * run.
 */
package com.wd.wd_one_release

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

class thisApp : Application() {
    companion object {
        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException. The private
         * setter means only this class assigns it, and the JvmName getter shows it to Java as
         * instance().
         */
        lateinit var instance: thisApp
            @JvmName("instance") get
            private set

        fun getInstance() = instance
        var connectivity_mgr: ConnectivityManager? = null
        var window_mgr: WindowManager? = null
        lateinit var app_version : String
        /**
         * The three display values start at -1f, and nothing in this class assigns them.
         */
        var display_density:Float = -1f
        var display_width:Float = -1f
        var display_height:Float = -1f
        var lat:Float = 0f
        var lon:Float = 0f
    }


    var mApp: thisApp? = null

    private val TAG = "thisApp"
    /**
     * Being a set, it holds an activity only once even if it is resumed again; entries are added
     * in onActivityResumed and dropped on stop or destroy.
     */
    private var mForgroundActivityList: MutableSet<Activity> = mutableSetOf()

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")

        instance = this
        window_mgr = this.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        connectivity_mgr = this.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
        app_version = pInfo.versionName

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(p0: Activity?) {
                /* no ops */
            }

            override fun onActivityPaused(p0: Activity?) {
                /* no ops */
            }

            override fun onActivityStopped(p0: Activity?) {
                Log.i(TAG, "onActivityStopped p0: $p0")
                mForgroundActivityList.remove(p0)
                Log.i(TAG, "size: ${mForgroundActivityList.size}, $mForgroundActivityList")
            }

            override fun onActivityCreated(p0: Activity?, p1: Bundle?) {
                /* no ops */
            }

            override fun onActivitySaveInstanceState(p0: Activity?, p1: Bundle?) {
                /* no ops */
            }

            override fun onActivityDestroyed(p0: Activity?) {
                mForgroundActivityList.remove(p0)
                Log.i(TAG, "size: ${mForgroundActivityList.size}, $mForgroundActivityList")
            }

            override fun onActivityResumed(p0: Activity?) {

                Log.i(TAG, "onActivityResumed p0: $p0")
                if (p0 != null) {
                    mForgroundActivityList.add(p0)
                }
                Log.i(TAG, "size: ${mForgroundActivityList.size}, $mForgroundActivityList")
            }

        })
    }

    fun getForgroundActivity(): Activity? {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (mForgroundActivityList.size > 0) {
            // Returns the first element in iteration order. mutableSetOf keeps insertion order, so
            // this is the earliest resumed activity not yet stopped, or null when the set is
            // empty.
            for (act in mForgroundActivityList) {
                return act
            }
        }
        return null
    }

    fun isNetworkConnected():Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A null active network is not equal to true, so having no network gives false.
        return activeNetwork?.isConnected == true
    }


}
