package brirevio.anim8.com.anim8.utils

import java.text.DecimalFormat

object FileUtils {

    /**
     * A byte count in the largest unit that keeps it at least 1, e.g. 1536 gives "1.5 KB".
     */
    fun toReadableFileSize(size: Int): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val group = Math.min((Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt(), units.size - 1)
        return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, group.toDouble())) + " " + units[group]
    }
}
