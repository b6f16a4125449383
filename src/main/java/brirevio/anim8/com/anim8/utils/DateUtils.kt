/*
 * Each call builds a new SimpleDateFormat in the default locale, so the helpers share no formatter
 * state between threads.
 */
package brirevio.anim8.com.anim8.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats message times (epoch milliseconds) in the device's time zone.
 */
object DateUtils {

    fun formatTime(timeInMillis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeInMillis))

    fun formatDate(timeInMillis: Long): String = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date(timeInMillis))

    fun hasSameDate(millisFirst: Long, millisSecond: Long): Boolean {
        // Comparing yyyyMMdd strings tests the calendar day, so 23:59 and 00:01 the next day
        // differ though they are two minutes apart.
        val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return dayFormat.format(Date(millisFirst)) == dayFormat.format(Date(millisSecond))
    }
}
