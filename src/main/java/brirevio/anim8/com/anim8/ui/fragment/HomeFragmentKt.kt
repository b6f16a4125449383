@file:JvmName("HomeFragmentKt")

package brirevio.anim8.com.anim8.ui.fragment

/**
 * Bundle argument keys, private to this file, so the same names elsewhere don't clash.
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
