package brirevio.anim8.com.anim8.ui.fragment

/**
 * These are file-private, so they do not clash with identical names in other files of this
 * package.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
