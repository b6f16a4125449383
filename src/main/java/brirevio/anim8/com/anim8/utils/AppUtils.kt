/*
 * Groups stateless Android helpers: starting or closing activities with paired enter and exit
 * animations, loading images with Glide or Picasso, hiding the keyboard, showing progress and
 * alert dialogs, prefixing tokens, reformatting times, converting between JSON and objects with
 * Gson, and SHA-1 hex hashing. No state is shared between members; each call builds its own
 * dialog, formatter, Gson instance or digest. Only two members depend on others here: showAlert
 * uses the Drawable overload of loadImageGlide for its icon, and sha1 delegates to hashString.
 */
package brirevio.anim8.com.anim8.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.TOKEN_BASE

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

object AppUtils {

    /**
     * overridePendingTransition must run right after startActivity to apply to that launch; the
     * first resource animates the incoming activity and the second the outgoing one.
     */
    fun startActivityRightToLeft(activity: Activity, aClass: Class<out Activity>) {
        activity.startActivity(Intent(activity, aClass))
        activity.overridePendingTransition(
            R.anim.pull_in_right, R.anim.push_out_left
        )
    }

    fun startActivityRightToLeft(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.overridePendingTransition(
            R.anim.pull_in_right, R.anim.push_out_left
        )
    }

    fun startActivityBottomToTop(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.overridePendingTransition(
            R.anim.slide_up, R.anim.bottom_down
        )
    }
    fun startActivityForResultBottomToTop(activity: Activity, intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent,requestCode)
        activity.overridePendingTransition(
            R.anim.slide_up, R.anim.bottom_down
        )
    }

    fun startActivityRightToLeftForResult(
        activity: Activity, aClass: Class<out Activity>, requestCode: Int
    ) {
        activity.startActivityForResult(Intent(activity, aClass), requestCode)
        activity.overridePendingTransition(
            R.anim.pull_in_right, R.anim.push_out_left
        )
    }

    fun startActivityRightToLeftForResult(
        activity: Activity, intent: Intent, requestCode: Int
    ) {
        activity.startActivityForResult(intent, requestCode)
        activity.overridePendingTransition(
            R.anim.pull_in_right, R.anim.push_out_left
        )
    }

    /**
     * Only sets the exit transition and does not finish the activity, so it takes effect when
     * called right after finish().
     */
    fun closeActivityLeftToRight(activity: Activity) {
        activity.overridePendingTransition(
            R.anim.left_in, R.anim.slide_to_right
        )
    }
 fun closeActivityTopToDown(activity: Activity) {
        activity.overridePendingTransition(
            R.anim.keep_active, R.anim.slide_down
        )
    }

    /**
     * Start Logout Activity
     */
    fun startActivityForLogout(activity: Activity, aClass: Class<out Activity>) {
        // The current activity is finished before the target starts, so it is not left on the back
        // stack beneath it.
        activity.finish()
        activity.startActivity(Intent(activity, aClass))
        activity.overridePendingTransition(
            R.anim.left_in, R.anim.slide_to_right
        )
    }

    /**
     * Drawable overload with no placeholder; showAlert uses it for the dialog icon.
     */
    fun loadImageGlide(activity: Context, i: Drawable, iv: ImageView) {
        Glide.with(activity).load(i).into(iv)
    }

    fun loadImageGlide(activity: Context, i: String, iv: ImageView) {
        Glide.with(activity).load(i)
            .placeholder(R.drawable.ic_image_placeholder)
            .into(iv)
    }

    fun loadImageGlide(activity: Context, i: String, iv: ImageView, placeholder: Int) {
        Glide.with(activity).load(i)
            .placeholder(placeholder)
            .into(iv)
    }

    /**
     * fit() scales the image to the ImageView's measured size, so the load waits until the view
     * has been laid out.
     */
    fun loadImagePicaso(activity: Context, i: String, iv: ImageView) {
        Picasso.get().load(i).fit().placeholder(R.drawable.img_sample).into(iv)
    }

    /**
     * The view only supplies its window token, and the flags value 0 requests no special hide
     * behaviour.
     */
    fun hideKeyBord(activity: Context, view: View) {
        val inputManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Returns the already shown dialog so the caller can dismiss it later; because it is
     * cancelable, back press can also close it.
     */
    fun showProgress(activity: Activity): Dialog {
        val dialog = Dialog(activity)
        // A window feature must be requested before setContentView adds content, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.fragment_dialog_progress)
        dialog.setCancelable(true)
        dialog.window!!.decorView.setBackgroundResource(R.color.transparent)
        // With zero dim and transparent backgrounds, only the progress layout is visible over the
        // screen.
        dialog.window!!.setDimAmount(0f)
        dialog.show()
        return dialog
    }

    fun showAlert(
        context: Context, title: String, content: String, btn: String, iconDrawable: Drawable
    ) {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_warning_dialog, null)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvDesc).text = content
        view.findViewById<Button>(R.id.btnOk).text = btn
        val iconView = view.findViewById<ImageView>(R.id.ivIcon)
        AppUtils.loadImageGlide(context, iconDrawable, iconView)

        // The dialog is created before the OK listener is set, because that listener captures it
        // to dismiss it.
        val dialog = AlertDialog.Builder(context).create()

        dialog.setView(view)

        view.findViewById<Button>(R.id.btnOk).setOnClickListener {
            dialog.dismiss()
        }
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val window: Window = dialog.window!!
        // The animation style is set on the window before show() so it applies when the dialog
        // opens.
        window.attributes.windowAnimations = R.style.popup_window_animation_phone
        dialog.show()
    }

    /**
     * Plain concatenation: a token "abc" becomes TOKEN_BASE followed by "abc".
     */
    fun generateToken(token: String): String {
        return TOKEN_BASE + token
    }

    fun changeTimeFormat(
        exisitingFormat: String, newFormat: String, dateString: String
    ): String {
        // Parsing uses the device's default locale and time zone; for example "14:05" with "HH:mm"
        // converted to "hh:mm a" gives "02:05 PM" in an English locale.
        val inputFormat = SimpleDateFormat(exisitingFormat)
        // If parsing fails, the input is returned as it is, so bad input never throws.
        val date: Date
        try {
            date = inputFormat.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
            return dateString
        }

        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.time = date
        val convertedDate = calendar.time

        // Formatting also uses the default time zone and locale of this new formatter.
        val sdf = SimpleDateFormat(newFormat)
        return sdf.format(convertedDate)
    }

    /**
     * time is epoch milliseconds, rendered in the default time zone; 0 with "HH:mm" gives "00:00"
     * on a device set to UTC.
     */
    fun convertMilisecondsToStringTime(time: Long, format: String): String {
        val sdf = SimpleDateFormat(format)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return sdf.format(calendar.time)
    }


    /**
     * generic class function for get converted json array to list of array with the data Bean class
     *
     * @param json is a string object
     * @param cls  data Bean class name.class
     * @param <S>  Bean class name
     * @return ArrayList of Bean class
     */
    fun <S> convertJsonArrayToBeanList(
        context: Context, json: String, cls: TypeToken<ArrayList<S>>
    ): ArrayList<S>?{
        try {
            // The TypeToken keeps the generic element type that Gson would otherwise lose; an
            // empty json string yields null, and any exception is printed and also yields null.
            return Gson().fromJson(json, cls.type)
        } catch (e: Exception) {
            println(e)
        }
        return null
    }

    /**
     * generic class function for converting list to json string
     *
     * @return string json
     */
    fun convertArrayListToJsonArray(context: Context, arrayList: Any): String {
        // Serializes any object, not only lists; the context parameter is not used.
        return GsonBuilder().create().toJson(arrayList)

    }

    /**
     * generic class function for get converted json object to data bean
     *
     * @param json is a string object
     * @param cls  data Bean class name.class
     * @param <S>  Bean class name
     * @return Bean class
     */
    fun <S> convertJsonToBean(context: Context, json: String, cls: Class<S>): S? {
        return try {
            // Parsing through JSONObject first rejects anything that is not a JSON object, such as
            // an array, returning null; Gson mapping errors are not caught and propagate to the
            // caller.
            val jsonData = JSONObject(json)
            Gson().fromJson(jsonData.toString(), cls)
        } catch (je: JSONException) {
            je.printStackTrace()
            null
        }

    }

    /**
     * generic class function for get converted Bean to Json
     *
     * @param cls     Bean class object
     * @return json string
     */
    fun <S> convertBeanToJson(context: Context, cls: S): String {
        // Gson serializes a null argument as the string "null".
        return Gson().toJson(cls)
    }


    /**
     * Returns 40 uppercase hex characters; the input is encoded as UTF-8 by toByteArray.
     */
    fun sha1(input: String) = hashString("SHA-1", input)

    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        // Capacity is two hex characters per digest byte.
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            // A negative byte sign-extends, so masking with 0x0f is needed: byte 0xFF becomes -1,
            // and (-1 shr 4) and 0x0f is 15, giving "FF"; byte 0x3A gives "3A".
            val i = it.toInt()
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
}
