/*
 * Wraps one private SharedPreferences file as typed save, get and delete helpers keyed by the
 * string constants below. Every method looks the file up through AnimApplication.instance at call
 * time, so a call made before that instance is set throws. Each write opens an editor, makes one
 * change and commits it synchronously. Reads return the caller's default when the key is absent.
 */
package brirevio.anim8.com.anim8.utils

import android.content.SharedPreferences

import brirevio.anim8.com.anim8.AnimApplication

object SharedPref {
    /**
     * This is the name of the preferences file itself, not a key stored inside it.
     */
    val FILE_KEY = "anim8.file.key"
    val IS_LOGIN = "anim8.is.login.key"
    val AUTH_TOKEN = "anim8.token"
    val PERMISSON_LIST = "anim8.pemission"
    val APP_VERSION = "anim8.app.version"
    val APP_BUILD = "anim8.app.build"
    val GO_BACKGROUND_TIME="anim8.app.back.to.home.time"
    val USER_NAME="anim8.app.user.name"
    val USER_ROLE="anim8.app.user.role"
    val PHONE_NUM="anim8.app.user.phone.num"
    val USER_DETAILS = "anim8.app.user.details"
    val CHAT_REGISTER = "anim8.chat.register"
    val CHAT_USERNAME = "anim8.chat.uername"
    val SELECTED_CHAT = "anim8.chat.selected.chat"
    val SELECTED_CLIENT_ID = "anim8.chat.selected.client.id"
    val SELECTED_CLIENT = "anim8.chat.selected.client"
    val CLIENT_COUNT = "anim8.chat.client.count"
    val CHANNEL_NAME = "anim8.chat.channel.name"

    /**
     * Re-fetched on every access rather than cached, and it opens the same file that the helper
     * methods use.
     */
    val pref: SharedPreferences
        get() = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE)


    fun saveString(key: String, value: String) {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        // commit() writes to disk on the calling thread before returning, so a read made right
        // after this call sees the new value.
        editor.commit()
    }

    fun saveBoolean(key: String, value: Boolean) {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    /**
     * The result is nullable because the platform getter is typed that way, even though a non-null
     * default is passed.
     */
    fun getString(key: String, defaultval: String): String? {
        return AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).getString(key, defaultval)
    }

    fun getBoolean(key: String, defaultval: Boolean): Boolean {
        return AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).getBoolean(key, defaultval)
    }

    fun saveInteger(key: String, value: Int?) {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        // A null value throws NullPointerException here, before anything is written.
        editor.putInt(key, value!!)
        editor.commit()
    }

    /**
     * Reading a key that was stored with a different type, such as one saved with saveString,
     * throws ClassCastException.
     */
    fun getInteger(key: String, defaultval: Int): Int {
        return AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).getInt(key, defaultval)
    }

    fun saveLong(key: String, value: Long) {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        editor.putLong(key, value)
        editor.commit()
    }

    fun getLong(key: String, defaultval: Long): Long {
        return AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).getLong(key, defaultval)
    }

    fun saveFloat(key: String, value: Float) {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        editor.putFloat(key, value)
        editor.commit()
    }

    fun getFloat(key: String, defaultval: Float): Float {
        return AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).getFloat(key, defaultval)
    }

    /**
     * remove() ignores the stored type, so this deletes any key, not only string ones.
     */
    fun deleteString(key: String) {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        editor.remove(key)
        editor.commit()
    }

    /**
     * Behaves exactly like deleteString.
     */
    fun deleteInt(key: String) {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        editor.remove(key)
        editor.commit()
    }

    /**
     * Removes every key in the file, including the login flag and the auth token.
     */
    fun clearSharedPref() {
        val editor = AnimApplication.instance!!.getSharedPreferences(FILE_KEY, android.content.Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.commit()
    }
}
