/*
 * Hosts a four-tab pager (home, in progress, completed, chat) with a floating button, asks
 * MainViewModel for each tab's data, and connects the user to SendBird chat. onCreate loads the
 * saved profile, wires the tab and button listeners, gets the view model and subscribes observers
 * that copy each LiveData value into a field. onResume logs into SendBird, and the login and
 * channel-lookup callbacks are what attach the pager adapter, so tabs exist only after that work
 * finishes. View-model status changes drive the progress indicator and chain requests. A payment
 * result from another activity skips the next reconnect and posts a transaction to the view model.
 */
package brirevio.anim8.com.anim8.ui.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Toast

import brirevio.anim8.com.anim8.CHANNEL_NAME_CUSTOMER_CARE
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.RESULT_CODE_LOGOUT
import brirevio.anim8.com.anim8.RESULT_CODE_PAYMENT
import brirevio.anim8.com.anim8.ORDER_ID
import brirevio.anim8.com.anim8.PAYMENT_PARAM_CHARGE_TOTAL
import brirevio.anim8.com.anim8.PAYMENT_PARAM_CODE
import brirevio.anim8.com.anim8.PAYMENT_PARAM_RESP_TOKEN
import brirevio.anim8.com.anim8.PAYMENT_PARAM_TRX_REF_NUMBER
import brirevio.anim8.com.anim8.apiservices.model.ModelClient
import brirevio.anim8.com.anim8.apiservices.model.ModelDashboard
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.apiservices.model.ModelPhoneNumberVerification
import brirevio.anim8.com.anim8.apiservices.model.ModelTransactionRequest
import brirevio.anim8.com.anim8.ui.adapter.HomeViewPageAdapter
import brirevio.anim8.com.anim8.ui.fragment.ChatFragment
import brirevio.anim8.com.anim8.ui.fragment.CompletedFragment
import brirevio.anim8.com.anim8.ui.fragment.HomeFragment
import brirevio.anim8.com.anim8.ui.fragment.InProgressFragment
import brirevio.anim8.com.anim8.ui.viewmodel.MainViewModel
import brirevio.anim8.com.anim8.ui.viewmodel.state.Status
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.ColorSnackBar
import brirevio.anim8.com.anim8.utils.ConnectionManager
import brirevio.anim8.com.anim8.utils.PushUtils
import brirevio.anim8.com.anim8.utils.SharedPref

import com.sendbird.android.OpenChannel
import com.sendbird.android.OpenChannelListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException

import kotlinx.android.synthetic.main.activity_home.*

class MainActivity : BaseActivity() {
    // Set in the init block from the saved phone number, or "Android User" if none is saved; used
    // as the SendBird user id, the nickname and part of the channel name.
    var NAME: String
    private lateinit var viewModel: MainViewModel
    var currentProfile: ModelPhoneNumberVerification? = null

    private var homeViewPageAdapter: HomeViewPageAdapter? = null
    // Gates the SendBird reconnect in onResume; cleared by a payment result and set again on
    // SUB_SUCCESS5 or RESPONSE_ERROR.
    var isOnResumeCall = true
    // Read by the error branches of update, so the view model must post a message before an error
    // state or this lateinit is still unset.
    private lateinit var messageFromResponse: String

    // Each of these is filled only by its matching observer below.
    private lateinit var dashboardDataFromResponse: ModelDashboard
    private lateinit var completedDataFromDashboard: ArrayList<ModelJobData>
    private lateinit var inProgressDartaFromDashboard: ArrayList<ModelJobData>
    private lateinit var unpaidDartaFromDashboard: ArrayList<ModelJobData>
    private lateinit var printsForDashBord: ArrayList<ModelJobItem>

    // Created once as fields so every setStatePageAdapter call adds the same instances and
    // sendMessageWithRequestingAOrder can call chatFragment directly.
    var homeFragment: HomeFragment = HomeFragment.newInstance()
    var inProgressFragment: InProgressFragment = InProgressFragment.newInstance()
    var completedFragment: CompletedFragment = CompletedFragment.newInstance()
    var chatFragment: ChatFragment = ChatFragment.newInstance()


    // Each observer keeps only the latest value; the `!!` throws if the LiveData posts null.
    var message = Observer<String> { s -> messageFromResponse = s!! }
    var dashboardData = Observer<ModelDashboard> { dashboard ->
        dashboardDataFromResponse = dashboard!!
    }
    var completedData = Observer<ArrayList<ModelJobData>> { list ->
        completedDataFromDashboard = list!!
    }
    var inprogressData = Observer<ArrayList<ModelJobData>> { list ->
        inProgressDartaFromDashboard = list!!
    }
    var unpaid = Observer<ArrayList<ModelJobData>> { list ->
        unpaidDartaFromDashboard = list!!
    }
    var prints = Observer<ArrayList<ModelJobItem>> { list -> printsForDashBord = list!! }


    // Runs at construction, before onCreate, so SharedPref must already be readable here.
    init {
        NAME = SharedPref.getString(SharedPref.PHONE_NUM, "Android User")!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        init()
    }

    // initViewModel must run before initSubscription, which reads the lateinit viewModel; the
    // listeners from initAction touch viewModel only when a tab is selected.
    fun init(){
        initData()
        setToolBar(getString(R.string.app_name),0)
        initAction()
        initViewModel()
        initSubscription()
    }


    // Runs after onCreate, so observers are subscribed before any SendBird callback builds the
    // pager.
    override fun onResume() {
        super.onResume()
        if(isOnResumeCall) {
            connectToSendBird(NAME, NAME)
        }
    }

    /**
     *  Load the saved user info
     */

    private fun initData() {
      // The `!!` throws if the conversion yields null, so user details must be saved before this
      // activity starts.
      currentProfile=AppUtils.convertJsonToBean(this@MainActivity,SharedPref.getString(SharedPref.USER_DETAILS,"")!!,ModelPhoneNumberVerification::class.java)!!
    }



    /**
     *  Load the data of the selected tab
     */


    fun initTabs() {
        // TabLayout reports -1 when no tab is selected, such as before the pager is attached; that
        // case falls to else and loads the dashboard.
        when (tabLayout.selectedTabPosition) {
            0 -> {
                floatingActionButton.show()
                viewModel.getDashboardData()
            }
            1 -> {
                floatingActionButton.show()
                viewModel.getInProgress()

            }
            2 -> {
                viewModel.getCompletedData()
                floatingActionButton.show()

            }
            // The chat tab makes no request and hides the button.
            3 -> {
                floatingActionButton.hide()
            }
            else-> {
                floatingActionButton.show()
                viewModel.getDashboardData()
            }
        }
    }

    /**
     * Set the Action
     */

    private fun initAction() {
        // Replaced at the end of this method by the listener that calls moveTheTab(3).
        floatingActionButton.setOnClickListener {
            val tab = tabLayout.getTabAt(3)
            tab!!.select()
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Same mapping as initTabs but with no default branch.
                when (tab.position) {
                    0 -> {
                        floatingActionButton.show()
                        viewModel.getDashboardData()
                    }
                    1 -> {
                        floatingActionButton.show()
                        viewModel.getInProgress()
                    }
                    2 -> {
                        viewModel.getCompletedData()
                        floatingActionButton.show()
                    }
                    3 -> {
                        floatingActionButton.hide()
                    }
                }
                // Re-applies visibility after the when; for positions 0 to 3 the result matches
                // the branch above.
                if (tab.position == 3) {
                    floatingActionButton.hide()
                }
                else
                {
                    floatingActionButton.show()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // moveTheTab selects tab 3 only when at least four tabs exist, so clicks before the pager
        // is attached do nothing.
        floatingActionButton.setOnClickListener { moveTheTab(3) }
    }


    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
    }


    private fun initSubscription() {
        viewModel.message.observe(this, message)
        viewModel.dashData.observe(this,dashboardData)
        viewModel.completedData.observe(this,completedData)
        viewModel.inProgress.observe(this,inprogressData)
        viewModel.unpaid.observe(this,unpaid)
        viewModel.prints.observe(this,prints)
        // Null states are ignored.
        viewModel.state!!.observe(this, Observer { state -> if (state != null) update(state) })
    }

    /**
     * checking the state of request
     */

    private fun update(viewModelState: ViewModelState) {
        // SUB_SUCCESS1 keeps the progress visible and starts getUnPaid, so the loader stays up
        // until a later status hides it. Any status without its own branch shows the last message
        // but leaves the progress as it is.
        when (viewModelState.status) {
            Status.LOADING -> {
                println("Show Progress")
                showProgress()
            }
            Status.SUB_SUCCESS1 -> viewModel.getUnPaid()
            Status.SUB_SUCCESS2 -> hideProgress()
            Status.SUB_SUCCESS3 ->  hideProgress()
            Status.SUB_SUCCESS4 -> hideProgress()
            Status.SUB_SUCCESS5 -> {
                hideProgress()
                // Re-enables the reconnect on the next resume and reloads the selected tab.
                isOnResumeCall = true
                initTabs()
            }
            Status.RESPONSE_ERROR -> {
                hideProgress()
                isOnResumeCall = true
                showSnakBar(ColorSnackBar.TYPE_ERROR,messageFromResponse,1500)
            }
            else -> showSnakBar(ColorSnackBar.TYPE_ERROR,messageFromResponse,1500)

        }
    }

    /**
     * set the adapter
     */

    private fun setStatePageAdapter() {
        // Insertion order fixes the tab indices used throughout: 0 home, 1 in progress, 2
        // completed, 3 chat. offscreenPageLimit 3 keeps all four pages alive, and
        // setupWithViewPager builds the tabs from the titles. Each call makes a new adapter.
        homeViewPageAdapter = HomeViewPageAdapter(supportFragmentManager)
        homeViewPageAdapter!!.addFragments(homeFragment, "Home")
        homeViewPageAdapter!!.addFragments(inProgressFragment, "InProgress")
        homeViewPageAdapter!!.addFragments(completedFragment, "Completed")
        homeViewPageAdapter!!.addFragments(chatFragment, "Chat")
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = homeViewPageAdapter
        tabLayout.setupWithViewPager(viewPager, true)
    }

    /**
     * to hide or show the floatingActionButton on scroll
     */

    fun fabBehavior(dy: Int) {
        // Positive dy hides the button and negative dy shows it; zero changes nothing.
        if (dy > 0) {
            if (floatingActionButton.visibility == View.VISIBLE) {
                floatingActionButton.hide()

            }
        } else if (dy < 0) {
            if (floatingActionButton.visibility != View.VISIBLE) {
                floatingActionButton.show()

            }
        }
    }
    private fun updateTabs() {
        viewPager.adapter = homeViewPageAdapter
    }

    // A login error still attaches the pager, so the app works without chat, and records
    // CHAT_REGISTER false. On success the channel name joins NAME and the selected client id, e.g.
    // "9876" and "12" give "CHANNEL_9876_12", or "CHANNEL_9876_" when no client is saved; the
    // pager is then attached by checkChannelIsAvailable.
    private fun connectToSendBird(userId: String, userNickname: String) {
        ConnectionManager.login(userId, SendBird.ConnectHandler { user, e ->
            if (e != null) {
                Toast.makeText(this@MainActivity, e.code.toString() + ": " + e.message, Toast.LENGTH_SHORT).show()
                setStatePageAdapter()
                SharedPref.saveBoolean(SharedPref.CHAT_REGISTER, false)
            } else {
                SharedPref.saveBoolean(SharedPref.CHAT_REGISTER, true)

                val channelName = "CHANNEL_" + NAME + "_" + SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")
                SharedPref.saveString(SharedPref.CHANNEL_NAME, channelName)
                checkChannelIsAvailable(channelName)
                updateCurrentUserInfo(userNickname)
                updateCurrentUserPushToken()
            }
        })
    }

    // The handler passes itself to next() for each further page, and the flags it captures
    // accumulate across pages. A query error attaches the pager and creates no channels.
    private fun checkChannelIsAvailable(channelName: String) {
        var openChannelListQuery = OpenChannel.createOpenChannelListQuery()
        var hasChannel = false
        var hasCuStomerCare = false
        openChannelListQuery!!.next(object : OpenChannelListQuery.OpenChannelListQueryResultHandler { override fun onResult(list: List<OpenChannel>?, e: SendBirdException?) {
            if (e != null) {    // Error.
                e.printStackTrace()
                setStatePageAdapter()
                return
            }
            if (list != null) for (channel in list) {
                if (channel.name == channelName) {
                    hasChannel = true
                }
                if (channel.name == CHANNEL_NAME_CUSTOMER_CARE) {
                    hasCuStomerCare = true
                }
            }
            // Both channels are looked for on every page before either is created.
            if (openChannelListQuery.hasNext()) {
                openChannelListQuery.next(this)
                return
            }
            // The customer-care channel is created without touching the view, so the pager is
            // attached exactly once, by the user-channel branch below.
            if (hasCuStomerCare == false) {
                createOpenChannel(CHANNEL_NAME_CUSTOMER_CARE, false)
            }

            if (!hasChannel) {
                createOpenChannel(channelName, true)

            } else {
                setStatePageAdapter()

            }
        }})
    }


    // Channel creation is asynchronous and its result is ignored, so the adapter is attached as
    // soon as the request is sent, before the channel exists.
    private fun createOpenChannel(channelName: String, updateView: Boolean) {
        // If you do not wish to pass in channel info, simply pass in null for the parameter.
        OpenChannel.createChannelWithOperatorUserIds(channelName, null, null, null,
            OpenChannel.OpenChannelCreateHandler { openChannel, e -> if (e != null) return@OpenChannelCreateHandler })

        if (updateView) {
            setStatePageAdapter()
        }
    }


    private fun updateCurrentUserInfo(userNickname: String) {
        // On success the nickname is stored as CHAT_USERNAME; on failure it shows a toast and a
        // snackbar and leaves the stored name unchanged.
        SendBird.updateCurrentUserInfo(userNickname, "https://static.thenounproject.com/png/363633-200.png", SendBird.UserInfoUpdateHandler { e ->
            if (e != null) {
                Toast.makeText(this@MainActivity, e.code.toString() + ":" + e.message, Toast.LENGTH_SHORT).show()
                showSnakBar(ColorSnackBar.TYPE_ERROR, "Update user nickname failed", 2000)
                return@UserInfoUpdateHandler
            }
            SharedPref.saveString(SharedPref.CHAT_USERNAME, NAME)

        })
    }


    private fun updateCurrentUserPushToken() {
        PushUtils.registerPushTokenForCurrentUser(this@MainActivity, null)
    }

    // Results come back through the prints observer.
    fun getItem(id:String, from: Int) {
      viewModel.getPrint(id,from)
    }


    override fun onBackPressed() {

        // Back from any other tab returns to home; only from home does the activity handle back
        // itself, and exceptions from that call are swallowed.
        if(tabLayout.selectedTabPosition!==0)
        {
            moveTheTab(0)
        }
        else
        {
            try {
                super.onBackPressed()
            }
            catch (e:Exception)
            {

            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dispatches on resultCode alone. Android delivers this before onResume, so clearing
        // isOnResumeCall here skips the SendBird reconnect when returning from payment.
        when (resultCode) {
            RESULT_CODE_LOGOUT -> logoutFromTheApp()
            RESULT_CODE_PAYMENT -> {   isOnResumeCall = false
                sendTransactionData(data)
            }
        }
    }

    private  fun sendTransactionData(data: Intent?) {
        // Needs the saved selected-client JSON, a non-null result intent carrying the payment
        // extras, and currentProfile from initData; any missing one throws at its `!!`.
        val clientInfo=AppUtils.convertJsonToBean(this,SharedPref.getString(SharedPref.SELECTED_CLIENT,"")!!,ModelClient::class.java)!!
        val transactionRequest= ModelTransactionRequest()
        transactionRequest.amount=data!!.getStringExtra(PAYMENT_PARAM_CHARGE_TOTAL)
        transactionRequest.status=data.getStringExtra(PAYMENT_PARAM_CODE)
        transactionRequest.bank_transaction_id=data.getStringExtra(PAYMENT_PARAM_TRX_REF_NUMBER)
        transactionRequest.app_transaction_id=data.getStringExtra(PAYMENT_PARAM_RESP_TOKEN)
        transactionRequest.client_id=clientInfo.id
        transactionRequest.contact_id=currentProfile!!.id
        transactionRequest.job_id=data.getStringExtra(ORDER_ID)
        viewModel.transaction(transactionRequest)
    }

    // An index needs tabCount of at least index + 1, e.g. 3 needs four tabs; otherwise nothing
    // happens.
    fun moveTheTab(index:Int){
        if(tabLayout.tabCount>=index+1) {
            val tab = tabLayout.getTabAt(index)
            tab!!.select()
        }
    }

    fun getCurrentTab():Int
    {
        return tabLayout.selectedTabPosition
    }

    // Keeps a loader from staying visible while the activity is paused.
    override fun onPause() {
        super.onPause()
        hideProgress()
    }

    // Selects the chat tab, then sends "Reorder <id>", e.g. "55" gives "Reorder 55". Unlike
    // moveTheTab there is no count check, so tab!! throws if the pager is not yet attached.
    fun sendMessageWithRequestingAOrder(orderId: String) {
        val tab = tabLayout.getTabAt(3)
        tab!!.select()
        chatFragment.sendUserMessage("Reorder $orderId")
    }


}
