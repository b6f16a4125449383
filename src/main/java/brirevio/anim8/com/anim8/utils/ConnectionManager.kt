package brirevio.anim8.com.anim8.utils

import com.sendbird.android.SendBird

object ConnectionManager {

    /**
     * Connects userId to the chat service, or answers with the current user when already
     * connected as that user.
     */
    fun login(userId: String, handler: SendBird.ConnectHandler) {
        val currentUser = SendBird.getCurrentUser()
        if (currentUser != null && currentUser.userId == userId) {
            handler.onConnected(currentUser, null)
        } else {
            SendBird.connect(userId, handler)
        }
    }
}
