package brirevio.anim8.com.anim8.ui

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view, which support-fragment 28 has no requireView() for; throws while there is
 * none.
 */
fun Fragment.requireView(): View = view!!
