/*
 * Enumerates the named states a screen's data or flow can be in, covering loading, success
 * variants, errors, navigation outcomes, version checks, timeout and reset.
 */
package brirevio.anim8.com.anim8.ui.viewmodel.state

enum class Status {

    LOADING,
    SUCCESS,
    SUB_SUCCESS1,
    SUB_SUCCESS2,
    SUB_SUCCESS3,
    SUB_SUCCESS4,
    SUB_SUCCESS5,
    COMPLETE,
    UNKNOWN_ERROR,
    ERROR,
    VALIDATION_ERROR,
    RESPONSE_ERROR,
    LIST_EMPTY,
    LOGOUT,
    SPLASH_TO_LOGIN,
    SPLASH_TO_HOME,
    WRONG_VERSION,
    CORRECT_VERSION,

    UNAUTHORIZED,
    VERSION_ERROR,
    TIMEOUT,
    RESET,



}
