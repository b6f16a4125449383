/*
 * Posts the order's payment fields as a form to the gateway page in a WebView, then watches each
 * navigation. The first navigation whose address begins with the return address is not loaded; its
 * query parameters and the order id go into the result Intent and the activity finishes. orderId
 * is set in onCreate and read again in returnResult.
 */
package brirevio.anim8.com.anim8.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

import brirevio.anim8.com.anim8.ORDER_ID
import brirevio.anim8.com.anim8.PAYMENT_PARAM_CHARGE_TOTAL
import brirevio.anim8.com.anim8.PAYMENT_PARAM_CODE
import brirevio.anim8.com.anim8.PAYMENT_PARAM_INVOICE_NUMBER
import brirevio.anim8.com.anim8.PAYMENT_PARAM_MESSAGE
import brirevio.anim8.com.anim8.PAYMENT_PARAM_RESP_TOKEN
import brirevio.anim8.com.anim8.PAYMENT_PARAM_STATUS
import brirevio.anim8.com.anim8.PAYMENT_PARAM_TRX_DATE_AND_TIME
import brirevio.anim8.com.anim8.PAYMENT_PARAM_TRX_REF_NUMBER
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.RESULT_CODE_PAYMENT

import kotlinx.android.synthetic.main.activity_payement_web_view.*

/**
 * Opens the payment gateway's page for a job's charge. When the gateway sends the browser back to
 * the app's return address, its answer goes back to MainActivity with RESULT_CODE_PAYMENT. Back
 * closes it without a result.
 */
class PayementWebViewActivity : AppCompatActivity() {
    private lateinit var orderId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payement_web_view)
        // A missing extra becomes an empty string, so the form and the result still carry the
        // order id key.
        orderId = intent.getStringExtra("mOrderId") ?: ""
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load every other address itself; the prefix
                // test also catches the return address with a path or query after it.
                if (!url.startsWith(getString(R.string.payment_return_url))) return false
                returnResult(Uri.parse(url))
                return true
            }
        }
        // The builder has no scheme or path, so only its percent-encoded query is used, as the
        // application/x-www-form-urlencoded body that postUrl expects.
        val request = Uri.Builder()
                .appendQueryParameter(ORDER_ID, orderId)
                .appendQueryParameter(PAYMENT_PARAM_INVOICE_NUMBER, intent.getStringExtra("mInvoiceNumber"))
                .appendQueryParameter(PAYMENT_PARAM_CHARGE_TOTAL, intent.getStringExtra("mChargeTotal"))
                .appendQueryParameter("items", intent.getStringExtra("mItemList"))
                .appendQueryParameter("return_url", getString(R.string.payment_return_url))
                .build().encodedQuery!!
        webView.postUrl(getString(R.string.payment_gateway_url), request.toByteArray())
    }

    private fun returnResult(answer: Uri) {
        val data = Intent()
        for (param in arrayOf(PAYMENT_PARAM_INVOICE_NUMBER, PAYMENT_PARAM_CHARGE_TOTAL, PAYMENT_PARAM_STATUS,
                PAYMENT_PARAM_TRX_DATE_AND_TIME, PAYMENT_PARAM_TRX_REF_NUMBER, PAYMENT_PARAM_CODE,
                PAYMENT_PARAM_MESSAGE, PAYMENT_PARAM_RESP_TOKEN)) {
            // A parameter the gateway left out is stored as a null extra.
            data.putExtra(param, answer.getQueryParameter(param))
        }
        data.putExtra(ORDER_ID, orderId)
        setResult(RESULT_CODE_PAYMENT, data)
        finish()
    }
}
