package brirevio.anim8.com.anim8.ui.fragment

/**
 * These constants are file-private, so repeating the names elsewhere causes no clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
