/*
 * Application subclass that stores itself in the companion's instance, initialises the SendBird
 * client and sets the sync manager logger level in onCreate; attachBaseContext, which runs before
 * onCreate, installs MultiDex.
 */
package brirevio.anim8.com.anim8

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex

import com.sendbird.android.SendBird
import com.sendbird.syncmanager.SendBirdSyncManager

class AnimApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        instance = this

        SendBird.init(APP_ID, applicationContext)
        SendBirdSyncManager.setLoggerLevel(98765)

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        private val APP_ID = "YOUR_SENDBIRD_APP_ID"
        val VERSION = "3.0.40"

        /**
         * Assigned only in onCreate; reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AnimApplication
    }
}
