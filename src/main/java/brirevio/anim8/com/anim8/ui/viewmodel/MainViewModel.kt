/*
 * Loads dashboard, job-list, print and transaction data from the remote API with RxJava and hands
 * the results to the UI through LiveData fields. Each request method reads the stored auth token
 * and selected client id from SharedPref, turns the token into a request token, runs the call on
 * the io scheduler and observes on the main thread. Each subscription is registered through
 * addDisposable. The shared state LiveData reports progress: most calls post loading on subscribe,
 * each call posts its own sub_success variant on success, and every call posts response_error
 * after the error handler runs.
 */
package brirevio.anim8.com.anim8.ui.viewmodel

import android.arch.lifecycle.MutableLiveData

import brirevio.anim8.com.anim8.CONTENT_TYPE
import brirevio.anim8.com.anim8.PRINT_ITEMS_FROM_COMPLETED_ITEM
import brirevio.anim8.com.anim8.PRINT_ITEMS_FROM_IN_PROGRESS_ITEM
import brirevio.anim8.com.anim8.apiservices.model.ModelDashboard
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.apiservices.model.ModelTransactionRequest
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.SharedPref

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

import retrofit2.HttpException

class MainViewModel @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : BaseViewModel() {


    /**
     * Each LiveData is created lazily on first access and written only with postValue.
     */
    val dashData: MutableLiveData<ModelDashboard> by lazy { MutableLiveData<ModelDashboard>() }
    /**
     * The JvmName rename is required: the default getter getCompletedData() would have the same
     * JVM signature as the getCompletedData() method below.
     */
    @get:JvmName("getCompletedData_2")
    val completedData: MutableLiveData<ArrayList<ModelJobData>> by lazy { MutableLiveData<ArrayList<ModelJobData>>() }
    /**
     * The getter is renamed for the same reason, since it would clash with the getInProgress()
     * method.
     */
    @get:JvmName("getInProgress_2")
    val inProgress: MutableLiveData<ArrayList<ModelJobData>> by lazy { MutableLiveData<ArrayList<ModelJobData>>() }
    val unpaid: MutableLiveData<ArrayList<ModelJobData>> by lazy { MutableLiveData<ArrayList<ModelJobData>>() }
    val prints: MutableLiveData<ArrayList<ModelJobItem>> by lazy { MutableLiveData<ArrayList<ModelJobItem>>() }
    /**
     * Print items go here instead of prints when getPrint is called with a from value other than
     * the two item constants.
     */
    val printsToDialog: MutableLiveData<ArrayList<ModelJobItem>> by lazy { MutableLiveData<ArrayList<ModelJobItem>>() }
    /**
     * Only chatUpdated() sets this, and it always posts true; nothing here resets it.
     */
    val chatUpdated: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    init {
        // The state LiveData must exist before any request runs, because every callback below
        // dereferences it with !!.
        state = MutableLiveData()
    }

    fun getDashboardData() {
        // The !! assertions throw if SharedPref returns null for the token or the client id.
        addDisposable(apiCall.dash(CONTENT_TYPE, AppUtils.generateToken(SharedPref.getString(SharedPref.AUTH_TOKEN, "")!!), SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")!!).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { state!!.postValue(ViewModelState.loading()) }
                .subscribe({
                    //called when the call get the response
                    dashData.postValue(it)
                    // sub_success1 is the signal that tells observers the dashboard result has
                    // arrived in dashData.
                    state!!.postValue(ViewModelState.sub_success1())
                }, {
                    //called when call generate error
                    if (it is HttpException) {
                        // HTTP status failures go to the shared HTTP handler, while all other
                        // throwables go to unknownErrorHandle.
                        httpErrorHandle(it)
                    } else {
                        unknownErrorHandle(it)
                    }
                    // response_error is posted only after the handler has run, so observers see
                    // the error state last.
                    state!!.postValue(ViewModelState.response_error())
                }))
    }

    fun getCompletedData() {
        // The jobs endpoint is filtered by a status string, here "completed", and the in-progress
        // and unpaid lists reuse the same endpoint.
        addDisposable(apiCall.jobs(CONTENT_TYPE, AppUtils.generateToken(SharedPref.getString(SharedPref.AUTH_TOKEN, "")!!), SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")!!, "completed").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { state!!.postValue(ViewModelState.loading()) }
                .subscribe({
                    //called when the call get the response
                    completedData.postValue(it.jobs!!.data)
                    // If jobs is null, the !! throws inside onNext, and RxJava's lambda observer
                    // routes that exception to the error callback, which then posts
                    // response_error.
                    state!!.postValue(ViewModelState.sub_success3())
                }, {
                    //called when call generate error
                    if (it is HttpException) {
                        httpErrorHandle(it)
                    } else {
                        unknownErrorHandle(it)
                    }
                    state!!.postValue(ViewModelState.response_error())
                }))
    }

    fun getInProgress() {
        addDisposable(apiCall.jobs(CONTENT_TYPE, AppUtils.generateToken(SharedPref.getString(SharedPref.AUTH_TOKEN, "")!!), SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")!!, "in-progress").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { state!!.postValue(ViewModelState.loading()) }
                .subscribe({
                    //called when the call get the response
                    inProgress.postValue(it.jobs!!.data)
                    // sub_success2 marks the in-progress list and sub_success3 the completed list,
                    // so the success number does not follow the order of the methods.
                    state!!.postValue(ViewModelState.sub_success2())
                }, {
                    //called when call generate error
                    if (it is HttpException) {
                        httpErrorHandle(it)
                    } else {
                        unknownErrorHandle(it)
                    }
                    state!!.postValue(ViewModelState.response_error())
                }))
    }

    fun getUnPaid() {
        // There is no doOnSubscribe here, so this request never posts a loading state.
        addDisposable(apiCall.jobs(CONTENT_TYPE, AppUtils.generateToken(SharedPref.getString(SharedPref.AUTH_TOKEN, "")!!), SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")!!, "unpaid").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    //called when the call get the response
                    unpaid.postValue(it.jobs!!.data)
                    // sub_success4 is shared with getPrint, so observers must check which LiveData
                    // changed to tell the two results apart.
                    state!!.postValue(ViewModelState.sub_success4())
                }, {
                    //called when call generate error
                    if (it is HttpException) {
                        httpErrorHandle(it)
                    } else {
                        unknownErrorHandle(it)
                    }
                    state!!.postValue(ViewModelState.response_error())
                }))
    }

    fun getPrint(jobId: String, from: Int) {
        addDisposable(apiCall.prints(CONTENT_TYPE, AppUtils.generateToken(SharedPref.getString(SharedPref.AUTH_TOKEN, "")!!), SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")!!, jobId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { state!!.postValue(ViewModelState.loading()) }
                .subscribe({
                    //called when the call get the response
                    if (from == PRINT_ITEMS_FROM_IN_PROGRESS_ITEM || from == PRINT_ITEMS_FROM_COMPLETED_ITEM) {
                        prints.postValue(it)
                    } else {
                        printsToDialog.postValue(it)
                    }
                    state!!.postValue(ViewModelState.sub_success4())
                }, {
                    //called when call generate error
                    if (it is HttpException) {
                        httpErrorHandle(it)
                    } else {
                        unknownErrorHandle(it)
                    }
                    state!!.postValue(ViewModelState.response_error())
                }))
    }

    fun transaction(modelTransactionRequest: ModelTransactionRequest) {
        addDisposable(apiCall.transaction(CONTENT_TYPE, AppUtils.generateToken(SharedPref.getString(SharedPref.AUTH_TOKEN, "")!!), SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")!!, modelTransactionRequest).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { state!!.postValue(ViewModelState.loading()) }
                .subscribe({
                    //called when the call get the response
                    state!!.postValue(ViewModelState.sub_success5())
                }, {
                    //called when call generate error
                    if (it is HttpException) {
                        httpErrorHandle(it)
                    } else {
                        unknownErrorHandle(it)
                    }
                    state!!.postValue(ViewModelState.response_error())
                }))
    }

    fun chatUpdated() {
        // Posting true again on repeated calls still notifies observers, even though the value
        // does not change.
        chatUpdated.postValue(true)
    }
}
