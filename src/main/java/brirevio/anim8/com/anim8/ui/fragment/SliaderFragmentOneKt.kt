@file:JvmName("SliaderFragmentOneKt")

package brirevio.anim8.com.anim8.ui.fragment

/**
 * File-private keys, readable only within this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
