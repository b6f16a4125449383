/*
 * Base for the app's view models: on construction it builds a Retrofit client and an ApiInterface
 * for subclasses to call, and opens a CompositeDisposable that onCleared disposes. Request
 * failures are turned into text posted on message. Subclasses register Rx subscriptions with
 * addDisposable and supply their own state LiveData, which stays null here.
 */
package brirevio.anim8.com.anim8.ui.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import brirevio.anim8.com.anim8.apiservices.ApiInterface
import brirevio.anim8.com.anim8.apiservices.ServiceGenerator
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState

import com.google.gson.JsonParser

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

import retrofit2.HttpException
import retrofit2.Retrofit

open class BaseViewModel @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : ViewModel() {
    var state: MutableLiveData<ViewModelState>? = null


    private lateinit var disposables: CompositeDisposable
    var msg = "An error occurred"
    val retrofit: Retrofit = ServiceGenerator.getClient()
    val apiCall: ApiInterface = retrofit.create<ApiInterface>(ApiInterface::class.java)!!

    val message: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    init {
        initRx()
    }


    private fun initRx() {
        disposables = CompositeDisposable()
    }

    /**
     * Synchronized so subscriptions added from several threads don't race on the composite, and a
     * null disposable is ignored. Under RxJava, anything added after onCleared is disposed at
     * once.
     */
    @Synchronized
    fun addDisposable(disposable: Disposable?) {
        if (disposable == null) return
        disposables.add(disposable)
    }
    override fun onCleared() {
        super.onCleared()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * Posts the error body's "error" field; for example, {"error":"Invalid token"} posts Invalid
     * token. A body that isn't a JSON object or lacks that field ends in the generic text. The
     * body can be read only once.
     */
    fun httpErrorHandle(x: HttpException) {
        try {
            message.postValue(
                    JsonParser()
                            .parse(x.response()?.errorBody()?.string())
                            .asJsonObject["error"]
                            .asString
            )
        } catch (e: Exception) {
            message.postValue("Something went wrong!")
        }
    }

    fun unknownErrorHandle(x: Throwable) {
        // Falls back to msg when the throwable carries no message.
        message.postValue(x.message ?: msg)
    }

}
