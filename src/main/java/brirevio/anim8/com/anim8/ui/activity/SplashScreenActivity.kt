package brirevio.anim8.com.anim8.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.ProgressBar

import brirevio.anim8.com.anim8.CLIENTS_SCREEN
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.SharedPref

class SplashScreenActivity : AppCompatActivity() {
    internal var pStatus = 0
    /**
     * Created on the main thread, so posted runnables update views there. The worker thread must
     * not touch views itself.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        init()
    }

    fun init() {
        loadProgressbar()
    }

    fun loadProgressbar() {
        // Start long running operation in a background thread
        Thread(Runnable {
            // The next screen opens only after the progress loop ends, about 100 steps × 16 ms =
            // 1.6 s.
            doWork()
            // A splash closed or recreated meanwhile opens nothing.
            if (!isFinishing && !isDestroyed) {
                startApp()
                finish()
            }
        }).start()

    }


    // Simulating something timeconsuming
    private fun doWork() {
        while (pStatus < 100) {
            pStatus += 1
            // Update the progress bar
            handler.post(Runnable {
                // pStatus is read when the runnable runs, so the bar can show a later value than
                // the one posted.
                findViewById<ProgressBar>(R.id.progressBar).progress = pStatus
            })
            try {
                // Sleep for 16 milliseconds.
                // Just to display the progress slowly
                Thread.sleep(16)
            } catch (e: InterruptedException) {
                // An interrupt only cuts that sleep short. The loop still continues to 100.
                e.printStackTrace()
            }


        }
    }

    /**
     * Logged in with no client goes to the clients list, logged in with a client goes to
     * MainActivity, otherwise to login.
     */
    private fun startApp() {
        /** Check if logged in or not from the shared pref*/
        if (SharedPref.getBoolean(SharedPref.IS_LOGIN, false)) {
            /** if logged in, check if selected any client or not */
            if (SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "").equals("")) {
                val intent = Intent(this, ProfileTopLayerActivity::class.java)
                intent.putExtra("type", CLIENTS_SCREEN)
                AppUtils.startActivityRightToLeft(this, intent)
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
        } else
            startActivity(Intent(this, LoginActivity::class.java))
    }
}
