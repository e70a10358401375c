package com.wd.wd_one_release

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.wd.wd_one_release.preference.PreferenceMgr

class LauncherActivity : AppCompatActivity() {
    private val handler = Handler()
    private lateinit var next: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        // After a 3000 ms splash, an empty stored accessToken leads to login and any other value
        // leads to home. The launcher is finished on both paths so Back does not return to it.
        // The wait is dropped when the splash stops and begins again when it comes back.
        next = Runnable {
            if(PreferenceMgr.getInstance(thisApp.getInstance()).accessToken == "") {
                val intent = Intent(this@LauncherActivity, LoginActivity::class.java)
                this@LauncherActivity.startActivity(intent)
            } else {
                val intent = Intent(this@LauncherActivity, HomeActivity::class.java)
                intent.putExtra("type", "step1")
                this@LauncherActivity.startActivity(intent)
                finish()
            }

            finish()
        }
        handler.postDelayed(next, 3000)
    }

    override fun onRestart() {
        super.onRestart()
        handler.postDelayed(next, 3000)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(next)
    }
}
