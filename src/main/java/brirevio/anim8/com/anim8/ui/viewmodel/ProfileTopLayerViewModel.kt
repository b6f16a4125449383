/*
 * Loads two lists for the profile screen: the user's clients, and the payment history of the
 * stored selected client. Each request sends a token that generateToken builds from the saved auth
 * token. Both calls follow one flow: they post loading, then either publish their list with
 * sub_success1, or pass the error to the base handlers and post response_error. Both calls report
 * through the same state LiveData with the same values, so observers tell the results apart by
 * which list LiveData changed.
 */
package brirevio.anim8.com.anim8.ui.viewmodel

import android.arch.lifecycle.MutableLiveData

import brirevio.anim8.com.anim8.CONTENT_TYPE
import brirevio.anim8.com.anim8.apiservices.model.ModelClient
import brirevio.anim8.com.anim8.apiservices.model.ModelTransaction
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.SharedPref

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import retrofit2.HttpException

class ProfileTopLayerViewModel : BaseViewModel() {


    /**
     * Renames the JVM getter, which would otherwise be getClients() and clash with the
     * getClients() function below.
     */
    @get:JvmName("getClients_2")
    val clients: MutableLiveData<ArrayList<ModelClient>> by lazy { MutableLiveData<ArrayList<ModelClient>>() }
    /**
     * Filled by getPaymentHistory. Like clients, it is created only on first access.
     */
    val transactions: MutableLiveData<ArrayList<ModelTransaction>> by lazy { MutableLiveData<ArrayList<ModelTransaction>>() }


    fun getClients() {
        // If no token has been saved, the empty default is passed to generateToken and the request
        // is still sent.
        addDisposable(
                apiCall.clients(CONTENT_TYPE, AppUtils.generateToken(SharedPref.getString(
                        SharedPref.AUTH_TOKEN, "")!!))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(Consumer {
                            state!!.postValue(ViewModelState.loading())
                        })
                        .subscribe(Consumer {
                            clients.postValue(it)
                            state!!.postValue(ViewModelState.sub_success1())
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

    /**
     * SELECTED_CLIENT_ID should be stored before this runs. Otherwise an empty string is sent as
     * the client id, along with the token.
     */
    fun getPaymentHistory() {
        addDisposable(
                apiCall.transactionList(
                        CONTENT_TYPE,
                        AppUtils.generateToken(SharedPref.getString(SharedPref.AUTH_TOKEN, "")!!),
                        SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")!!
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(Consumer {
                            state!!.postValue(ViewModelState.loading())
                        })
                        .subscribe(Consumer {
                            // Only the response's data field is published, and any other fields
                            // are dropped.
                            transactions.postValue(it.data)
                            state!!.postValue(ViewModelState.sub_success1())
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

    init {
        // state is assigned at construction, so the state!! calls in both request methods have a
        // target.
        state = MutableLiveData()
    }
}
