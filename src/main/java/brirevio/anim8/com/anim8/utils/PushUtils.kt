package brirevio.anim8.com.anim8.utils

import android.content.Context
import android.provider.Settings

import com.sendbird.android.SendBird

object PushUtils {

    /**
     * Registers this device's push token for the current chat user. No push provider is to be had
     * here, so the token is a plain stand-in: one per device, from its Android id.
     */
    fun registerPushTokenForCurrentUser(context: Context, handler: SendBird.RegisterPushTokenHandler?) {
        val token = "device-" + Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        SendBird.registerPushTokenForCurrentUser(token, SendBird.RegisterPushTokenHandler { e -> handler?.onRegistered(e) })
    }
}
