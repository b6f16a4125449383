/*
 * Shared top-level constants: click kinds, result and request codes, HTTP header names and values
 * for the API calls, intent extra keys, chat handler IDs and channel names, print-item origins,
 * and payment request parameter keys.
 */
package brirevio.anim8.com.anim8

const val CLICK_THE_FULL_ITEM = 0
const val CLICK_PAY_FOR_THIS_ITEM = 1

const val ERROR_CODE_NOT_FOUND = 404

const val RESULT_CODE_LOGOUT = 200
const val RESULT_CLIENT_CHANGED = 400
/**
 * Ends with a space, so prepending it to a token gives a value like "Bearer abc123" with no
 * further joining.
 */
const val TOKEN_BASE = "Bearer "
const val CLIENT_ID = "Anim8-Client-ID"
const val KEY_AUTHOTICATION = "Authorization"
const val KEY_CONTENT_TYPE = "Content-Type"
const val CONTENT_TYPE = "application/json"

//Image choose request code
const val INTENT_REQUEST_CHOOSE_IMAGE = 300
const val BACKSTACK_COMPLETED_FRAGMENT = "completed_fragment"

//Payment result code
const val RESULT_CODE_PAYMENT = 300

//Activivty start related
const val REQUEST_CODE_ACTivITY_START_GENERAL = 100
const val CLIENTS_SCREEN = "clients_screen"
const val PROFILE_SCREEN = "profile_screen"

//Order related
const val ORDER_ID = "order_id"

//Open Chat related
const val CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_OPEN_CHANNEL_LIST"
const val CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_OPEN_CHAT"
const val CHANNEL = "CHANNEL"
const val CHANNEL_LIST_LIMIT = 30
const val CHANNEL_NAME_CUSTOMER_CARE = "Customer Care"
const val CHANNEL_NAME_DESIGNER = "Designer"

//Transition name
const val EXTRA_TRANSITION_NAME = "transition_name"
const val EXTRA_OPEN_CHANNEL_URL = "OPEN_CHANNEL_URL"

//Where print items are opened from
const val PRINT_ITEMS_FROM_PAYMENT_DIALOG = 1
/**
 * Together with PRINT_ITEMS_FROM_PAYMENT_DIALOG (1), these take the distinct values 1 to 3, so one
 * int can tell where the print item list was opened.
 */
const val PRINT_ITEMS_FROM_IN_PROGRESS_ITEM = 2
const val PRINT_ITEMS_FROM_COMPLETED_ITEM = 3
const val PERMISSION_WRITE_EXTERNAL_STORAGE = 13

//Payment related
const val PAYMENT_STATUS_PENDING = "pending"

//Payment request param related
const val PAYMENT_PARAM_INVOICE_NUMBER = "invoice_number"
/**
 * Snake_case keys for payment request parameters.
 */
const val PAYMENT_PARAM_CHARGE_TOTAL = "charge_total"
const val PAYMENT_PARAM_STATUS = "status"
const val PAYMENT_PARAM_TRX_DATE_AND_TIME = "trx_date_time"
const val PAYMENT_PARAM_TRX_REF_NUMBER = "trx_ref_number"
const val PAYMENT_PARAM_CODE = "code"
const val PAYMENT_PARAM_MESSAGE = "message"
const val PAYMENT_PARAM_RESP_TOKEN = "resp_token"
