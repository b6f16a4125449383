/*
 * Builds a Snackbar on the activity's content view; only TYPE_ERROR changes the background, any
 * other type keeps the default look.
 */
package brirevio.anim8.com.anim8.utils

import android.app.Activity
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat

import brirevio.anim8.com.anim8.R

/**
 * Shows a message in a Snackbar coloured by its type.
 */
object ColorSnackBar {
    const val TYPE_ERROR = "error"

    fun showSnackBar(activity: Activity, message: String, type: String, duration: Int) {
        // duration goes straight to Snackbar.make, so it may be a LENGTH constant or a time in
        // milliseconds, such as the 1500 that LoginActivity passes.
        val snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration)
        if (type == TYPE_ERROR) {
            snackbar.view.setBackgroundColor(ContextCompat.getColor(activity, R.color.snack_bar_error))
        }
        snackbar.show()
    }
}
