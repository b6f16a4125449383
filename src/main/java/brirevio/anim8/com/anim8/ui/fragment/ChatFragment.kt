package brirevio.anim8.com.anim8.ui.fragment

/**
 * File-private keys, so the same names declared in other files of this package do not clash.
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
