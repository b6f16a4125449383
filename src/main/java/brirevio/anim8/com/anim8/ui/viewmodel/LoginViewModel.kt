/*
 * Drives a two-step phone login against the API: a call without a code validates the number, and a
 * call with a code confirms it and stores the returned token. Each request posts its progress to
 * the state LiveData and its text to message. Only confirmation fills userDetails.
 */
package brirevio.anim8.com.anim8.ui.viewmodel

import android.arch.lifecycle.MutableLiveData

import brirevio.anim8.com.anim8.CONTENT_TYPE
import brirevio.anim8.com.anim8.apiservices.model.ModelPhoneNumberVerification
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState
import brirevio.anim8.com.anim8.utils.SharedPref

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class LoginViewModel : BaseViewModel() {
    /**
     * Holds the confirmed user's data. It is written only on a successful confirm, so it stays
     * empty after validation alone.
     */
    val userDetails: MutableLiveData<ModelPhoneNumberVerification> by lazy { MutableLiveData<ModelPhoneNumberVerification>() }

    /**
     * Both branches post loading on subscribe and response_error on any failure. Each request is
     * handed to addDisposable rather than kept here.
     */
    fun vertification(phone: String, code: String) {
        // Without a code the phone number is validated, with one the code is confirmed
        if (code.isEmpty()) {
            addDisposable(
                    apiCall.validate(CONTENT_TYPE, phone, code)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(Consumer {
                                state!!.postValue(ViewModelState.loading())
                            })
                            .subscribe(Consumer {
                                // Validation shows the server's own message and ends in
                                // sub_success1 rather than success, so observers can tell the
                                // first step from a finished login.
                                message.postValue(it.message)
                                state!!.postValue(ViewModelState.sub_success1())
                            }, { e ->
                                run {
                                    if (e is HttpException)
                                        httpErrorHandle(e)
                                    else
                                        message.postValue("Can not connect to the server")
                                    state!!.postValue(ViewModelState.response_error())
                                }
                            }))

        } else {
            addDisposable(
                    apiCall.confirm(CONTENT_TYPE, phone, code)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(Consumer {
                                state!!.postValue(ViewModelState.loading())
                            })
                            .subscribe(Consumer {
                                message.postValue("Success")
                                userDetails.postValue(it)
                                // The token is saved before success is posted. api_token must be
                                // non-null here, because the !! throws otherwise.
                                SharedPref.saveString(SharedPref.AUTH_TOKEN, it.api_token!!)
                                state!!.postValue(ViewModelState.success())
                            }, { e ->
                                run {
                                    if (e is HttpException)
                                        httpErrorHandle(e)
                                    else
                                        unknownErrorHandle(e)
                                    state!!.postValue(ViewModelState.response_error())
                                }

                            }))
        }

    }

    init {
        // state is assigned at construction, so the state!! calls in the request callbacks find a
        // value once vertification runs.
        state = MutableLiveData()
    }

}
