/*
 * Shows the signed-in user's profile, the number of available companies and the selected client's
 * completed, pending and total counts, all decoded from JSON strings in SharedPref. Each time the
 * view is created, initData fills the text views and initAction wires two actions. Logout asks for
 * confirmation and then hands off to the host activity. Payment history swaps a
 * PaymentHistoryFragment into rlContent on the back stack. The fragment must be hosted by
 * ProfileTopLayerActivity, because it casts its activity to that type.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.requireView
import brirevio.anim8.com.anim8.apiservices.model.ModelClient
import brirevio.anim8.com.anim8.apiservices.model.ModelPhoneNumberVerification
import brirevio.anim8.com.anim8.ui.activity.ProfileTopLayerActivity
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.SharedPref

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ProfileFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProfileFragment : Fragment() {
    /**
     * Keeps the PaymentHistoryFragment created by the latest tap; each tap replaces it with a new
     * instance.
     */
    var paymentHistoryFragment: PaymentHistoryFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }


    /**
     * This runs on every view creation, so coming back from payment history re-reads SharedPref
     * and refreshes the fields.
     */
    fun init() {
        initData()
        initAction()
    }

    fun initData() {

        // If either conversion yields null, the !! throws NullPointerException before any field is
        // filled.
        val user_details = AppUtils.convertJsonToBean(activity as ProfileTopLayerActivity, SharedPref.getString(SharedPref.USER_DETAILS, "")!!, ModelPhoneNumberVerification::class.java)!!
        var client = AppUtils.convertJsonToBean(activity as ProfileTopLayerActivity, SharedPref.getString(SharedPref.SELECTED_CLIENT, "")!!, ModelClient::class.java)!!

        requireView().findViewById<TextView>(R.id.tvName).text = user_details.name
        requireView().findViewById<TextView>(R.id.tvEmail).text = user_details.email
        // The stored count is shown as a string as it stands, with "0" when the key is absent.
        requireView().findViewById<TextView>(R.id.tvAvilableCompanies).text = SharedPref.getString(SharedPref.CLIENT_COUNT, "0")
        requireView().findViewById<TextView>(R.id.tvCurrentClient).text = client?.full_name
        requireView().findViewById<TextView>(R.id.tvCompleted).text = client?.completed
        requireView().findViewById<TextView>(R.id.tvPending).text = client?.pending
        // The total is completed plus pending parsed as integers; for example, "3" and "4" show
        // "7". A null count throws NullPointerException, and non-numeric text throws
        // NumberFormatException.
        requireView().findViewById<TextView>(R.id.tvTotal).text = "" + (client?.completed?.toInt()!! + client?.pending!!.toInt())
    }

    fun initAction() {
        requireView().findViewById<View>(R.id.viewLogout).setOnClickListener(object : View.OnClickListener {


            override fun onClick(view: View) {
                // Only the positive button logs out; the negative button has no listener and just
                // dismisses the dialog.
                AlertDialog.Builder(activity!!, R.style.AlertDialogCustom)
                        .setTitle(getString(R.string.logout))
                        .setMessage(getString(R.string.logout_conformation_message))
                        .setIcon(R.drawable.ic_warning_black_transparent)
                        .setPositiveButton(getString(R.string.yes), object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                logout()
                            }

                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .show()
            }
        })

        requireView().findViewById<View>(R.id.viewPaymentHistory).setOnClickListener(object : View.OnClickListener {


            override fun onClick(view: View) {
                addFragment(view)

            }
        })
    }

    /**
     * replace removes this profile fragment from rlContent, and addToBackStack(null) lets back
     * restore it, which recreates its view and runs init again.
     */
    fun addFragment(view: View) {
        paymentHistoryFragment = PaymentHistoryFragment.newInstance()
        var transaction = (activity as ProfileTopLayerActivity).supportFragmentManager.beginTransaction()
        transaction.replace(R.id.rlContent, paymentHistoryFragment!!)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Logout is delegated entirely to the host activity.
     */
    fun logout() {
        val callerTopLayerActivity = (activity as ProfileTopLayerActivity)
        callerTopLayerActivity.logout()
    }

    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }
}
