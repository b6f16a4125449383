/*
 * Shows either the profile or the clients fragment in a full-screen layer, chosen by the "type"
 * intent extra, and reflects the request state of a ProfileTopLayerViewModel as a progress
 * indicator or an error snackbar. Two observers cache the latest message and client list in
 * lateinit fields, and the state observer reads the cached message when an error arrives. Public
 * methods let callers start the client and payment-history loads, show the close button, or leave
 * with a logout result.
 */
package brirevio.anim8.com.anim8.ui.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.widget.Button

import brirevio.anim8.com.anim8.PROFILE_SCREEN
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.RESULT_CODE_LOGOUT
import brirevio.anim8.com.anim8.apiservices.model.ModelClient
import brirevio.anim8.com.anim8.ui.fragment.ClientsFragment
import brirevio.anim8.com.anim8.ui.fragment.ProfileFragment
import brirevio.anim8.com.anim8.ui.viewmodel.ProfileTopLayerViewModel
import brirevio.anim8.com.anim8.ui.viewmodel.state.Status
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.ColorSnackBar
import brirevio.anim8.com.anim8.utils.SharedPref

class ProfileTopLayerActivity : BaseActivity() {
    lateinit var btnClose: Button
    private lateinit var viewModel: ProfileTopLayerViewModel
    lateinit var screenType: String

    private lateinit var messageFromResponse: String
    private lateinit var clientsFromResponse: ArrayList<ModelClient>

    /**
     * Keeps the latest message for the error snackbar; a null value posted here throws at the !!
     * assertion.
     */
    var message: Observer<String> = object : Observer<String> {
        override fun onChanged(msg: String?) {
            messageFromResponse = msg!!
        }
    }

    var clients: Observer<ArrayList<ModelClient>> = object : Observer<ArrayList<ModelClient>> {
        override fun onChanged(data: ArrayList<ModelClient>?) {
            clientsFromResponse = data!!
        }
    }

    var clientsFragment: ClientsFragment = ClientsFragment.newInstance()
    var profileFragment: ProfileFragment = ProfileFragment.newInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_top_layer)

        btnClose = findViewById<Button>(R.id.ibtnClose)
        init()
    }

    /**
     * Order matters: initData sets screenType before initScreens reads it, and initViewModel
     * creates viewModel before initSubscription observes its LiveData.
     */
    fun init() {
        type = intent.getStringExtra("type")
        setToolBar(intent.getStringExtra("type"), 2)
        initData()
        initScreens()
        initViewModel()
        initSubscription()
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ProfileTopLayerViewModel::class.java)
    }

    private fun initSubscription() {
        viewModel.message.observe(this, message)
        viewModel.clients.observe(this, clients)
        // A null state value is skipped rather than passed to update.
        viewModel.state!!.observe(this, object : Observer<ViewModelState> {
            override fun onChanged(state: ViewModelState?) {
                state?.let { update(it) }
            }
        })
    }

    private fun update(state: ViewModelState) {
        when (state.status) {
            Status.LOADING -> {
                showProgress()
            }

            Status.SUB_SUCCESS1 -> {
                hideProgress()
            }
            Status.SUB_SUCCESS2 -> {
                hideProgress()
            }
            Status.RESPONSE_ERROR -> {
                hideProgress()
                // This relies on the message observer having run before the error state; if no
                // message was ever posted, reading the lateinit field throws
                // UninitializedPropertyAccessException.
                showSnakBar(ColorSnackBar.TYPE_ERROR, messageFromResponse, 1500)
            }
            Status.SUB_SUCCESS3 -> {
                hideProgress()
            }
        }
    }

    private fun initData() {
        screenType = intent.getStringExtra("type")
    }

    /**
     * Back closes the whole layer instead of popping fragments, then plays the top-to-down exit
     * transition.
     */
    override fun onBackPressed() {
        finish()
        AppUtils.closeActivityTopToDown(this)
    }

    fun initScreens() {
        // Any type other than PROFILE_SCREEN falls through to the clients list.
        when (screenType) {
            PROFILE_SCREEN -> {
                addFragment(profileFragment, false, type)
            }
            else -> {
                addFragment(clientsFragment, false, type)
            }
        }
    }

    /**
     * Pops the top back-stack entry when there is one, so the stack stays at one entry across
     * calls, then puts the fragment into rlContent in place of the current one and stores the tag
     * in type.
     */
    fun addFragment(fragment: Fragment, addToBackStack: Boolean, tag: String) {
        val fm: FragmentManager = supportFragmentManager
        val backEntry: Int = fm.backStackEntryCount
        if (backEntry != 0) {
            fm.popBackStack()
        }
        var fragmentTransaction: FragmentTransaction = fm.beginTransaction()
        type = tag
        fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.replace(R.id.rlContent, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun showTool() {
        btnClose.visibility = View.VISIBLE
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty selected client id, which is also the default when none is stored,
                // means no client was chosen, so closing logs out; otherwise it behaves like back.
                when (SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")) {
                    "" -> {
                        logoutFromTheApp()
                    }
                    else -> {
                        onBackPressed()
                    }
                }
            }
        })
    }

    /**
     * Returns RESULT_CODE_LOGOUT to the starting activity and closes with a left-to-right
     * transition.
     */
    fun logout() {
        setResult(RESULT_CODE_LOGOUT)
        finish()
        AppUtils.closeActivityLeftToRight(this)
    }

    /**
     * Results come back through the observers; the LOADING state shows progress until a success or
     * error state hides it.
     */
    fun getClientsData() {
        viewModel.getClients()
    }

    fun getTransactions() {
        viewModel.getPaymentHistory()
    }
}
