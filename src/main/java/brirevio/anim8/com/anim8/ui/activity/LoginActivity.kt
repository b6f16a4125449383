/*
 * Phone sign-in screen driven by LoginViewModel. Both buttons call vertification with the typed
 * phone and differ only in the code they pass. The view model answers through two LiveData:
 * message, copied into messageFromResponse, and state, which update turns into a spinner, a text,
 * a snackbar or the move to the slides.
 */
package brirevio.anim8.com.anim8.ui.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.viewmodel.LoginViewModel
import brirevio.anim8.com.anim8.ui.viewmodel.state.Status
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.ColorSnackBar
import brirevio.anim8.com.anim8.utils.SharedPref

import kotlinx.android.synthetic.main.activity_login.*

/**
 * Sign-in by phone: the user asks for a verification code, then confirms it. A confirmed user is
 * saved and led to the first-run slides.
 */
class LoginActivity : BaseActivity() {
    private lateinit var viewModel: LoginViewModel
    // Latest text from the view model; update reads it for SUB_SUCCESS1 and RESPONSE_ERROR, so it
    // shows whatever message arrived before that state.
    private var messageFromResponse = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initViewModel()
        initAction()
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        viewModel.message.observe(this, Observer { msg -> messageFromResponse = msg ?: "" })
        // Null states are skipped; the !! throws at startup if the view model has no state
        // LiveData.
        viewModel.state!!.observe(this, Observer { state -> if (state != null) update(state) })
    }

    private fun initAction() {
        btnSendCode.setOnClickListener { viewModel.vertification(etPhone.text.toString(), "") }
        btnConfirm.setOnClickListener { viewModel.vertification(etPhone.text.toString(), etCode.text.toString()) }
    }

    private fun update(viewModelState: ViewModelState) {
        // SUB_SUCCESS2 to SUB_SUCCESS5 have no branch, so they change nothing on this screen, not
        // even the spinner.
        when (viewModelState.status) {
            Status.LOADING -> showProgress()
            Status.SUB_SUCCESS1 -> {
                hideProgress()
                tvMessage.text = messageFromResponse
            }
            Status.SUCCESS -> {
                hideProgress()
                SharedPref.saveString(SharedPref.USER_DETAILS, AppUtils.convertBeanToJson(this, viewModel.userDetails.value))
                SharedPref.saveString(SharedPref.PHONE_NUM, etPhone.text.toString())
                SharedPref.saveBoolean(SharedPref.IS_LOGIN, true)
                AppUtils.startActivityRightToLeft(this, ImageSliderAvtivity::class.java)
                // Finishing removes the login screen, so Back from the slides does not return to
                // it.
                finish()
            }
            Status.RESPONSE_ERROR -> {
                hideProgress()
                showSnakBar(ColorSnackBar.TYPE_ERROR, messageFromResponse, 1500)
            }
        }
    }
}
