/*
 * Shows jobs from the activity-scoped MainViewModel in one list, switched between an ongoing tab
 * (every job) and an unpaid tab (jobs whose payment status is pending). Tapping a row or its pay
 * action asks MainActivity to fetch that job's items, passing a constant for the target. Items
 * that arrive through prints fill the adapter's selected row, and items through printsToDialog
 * open a payment dialog that can start the payment web view. The adapter's current selected
 * position, where -1 means none, and selectedModelJobData carry the pending request until the
 * items come back.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import brirevio.anim8.com.anim8.CLICK_PAY_FOR_THIS_ITEM
import brirevio.anim8.com.anim8.CLICK_THE_FULL_ITEM
import brirevio.anim8.com.anim8.PAYMENT_STATUS_PENDING
import brirevio.anim8.com.anim8.PRINT_ITEMS_FROM_IN_PROGRESS_ITEM
import brirevio.anim8.com.anim8.PRINT_ITEMS_FROM_PAYMENT_DIALOG
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.REQUEST_CODE_ACTivITY_START_GENERAL
import brirevio.anim8.com.anim8.apiservices.model.ModelClient
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.apiservices.model.ModelPhoneNumberVerification
import brirevio.anim8.com.anim8.ui.activity.MainActivity
import brirevio.anim8.com.anim8.ui.activity.PayementWebViewActivity
import brirevio.anim8.com.anim8.ui.adapter.InProgressAdapter
import brirevio.anim8.com.anim8.ui.adapter.PaymentDialogItemAdapter
import brirevio.anim8.com.anim8.ui.viewmodel.MainViewModel
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.RecyclerItemClickListenr
import brirevio.anim8.com.anim8.utils.SharedPref

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

/**
 * Receives row and pay clicks from InProgressAdapter through OnItemEvents, with itself passed to
 * the adapter as the listener.
 */
class InProgressFragment : Fragment(), InProgressAdapter.OnItemEvents {

    lateinit var inProgressAdapter: InProgressAdapter
    lateinit var rvRecyclerview: RecyclerView

    /**
     * Rebuilt in place by the inProgress observer from inProgressList, so the adapter sees new
     * contents whenever it holds this same reference.
     */
    var unPaidInProgressList = ArrayList<ModelJobData>()
    var inProgressList = ArrayList<ModelJobData>()
    var currentSelectedItem: Int = 0

    /**
     * Set by a pay click and cleared once its dialog is shown, so items arriving on printsToDialog
     * without a preceding pay click are ignored.
     */
    var selectedModelJobData: ModelJobData? = null

    /**
     * A full-item tap on a new row closes the previously open row (status 0, redrawn), requests
     * the new row's items and records it as selected. The row opens only when setItemsForJob later
     * marks it 1. Example: row 2 open and row 5 tapped gives row 2 closed, current selection 5,
     * and row 5 expands when its items arrive. Tapping the already selected row does nothing.
     */
    override fun onItemClick(clicked: Int, pos: Int, selectedItem: ModelJobData) {
        when (clicked) {
            CLICK_THE_FULL_ITEM -> {
                if (inProgressAdapter.getCurrentSelectedItem() != pos) {
                    if (inProgressAdapter.getCurrentSelectedItem() != -1) {
                        inProgressAdapter.setItemSelectionStatus(
                            inProgressAdapter.getCurrentSelectedItem(),
                            0
                        )
                        inProgressAdapter.notifyItemChanged(inProgressAdapter.getCurrentSelectedItem())
                    }
                    (activity as MainActivity).getItem(
                        inProgressAdapter.getItem(pos).id!!,
                        PRINT_ITEMS_FROM_IN_PROGRESS_ITEM
                    )
                    inProgressAdapter.setCurrentSelectedItem(pos)
                }
            }
            // The dialog is not shown here; it opens when the requested items reach the
            // printsToDialog observer.
            CLICK_PAY_FOR_THIS_ITEM -> {
                selectedModelJobData = selectedItem
                (activity as MainActivity).getItem(
                    inProgressAdapter.getItem(pos).id!!,
                    PRINT_ITEMS_FROM_PAYMENT_DIALOG
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_in_progress, container, false)
        // The adapter starts empty because setupRecyclerView attaches it at once, and the
        // inProgress observer supplies the real list later.
        inProgressAdapter = InProgressAdapter(activity!!, this, ArrayList<ModelJobData>())
        rvRecyclerview = root.findViewById(R.id.rvRecyclerview)
        setupRecyclerView()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initActions looks views up through view!!, so it can only run once onCreateView has
        // returned the root.
        init()
    }

    fun init() {
        initActions()
    }

    fun initActions() {
        // Each tab darkens its own pill, lightens the other, drops the open row and points the
        // adapter at that tab's list.
        view!!.findViewById<View>(R.id.viewOnGoing).setOnClickListener {
            view!!.findViewById<View>(R.id.viewOnGoing)
                .setBackgroundResource(R.drawable.drawable_dark_gray_curved_all)
            view!!.findViewById<View>(R.id.viewUnPaid)
                .setBackgroundResource(R.drawable.drawable_light_gray_curved_all)
            closeSelectedItem()
            inProgressAdapter.inprogressList = inProgressList
            inProgressAdapter.notifyDataSetChanged()
            // Scrolling is skipped on an empty list, where there is no position 0.
            if (inProgressList.isNotEmpty())
                rvRecyclerview.scrollToPosition(0)
        }

        view!!.findViewById<View>(R.id.viewUnPaid).setOnClickListener {
            view!!.findViewById<View>(R.id.viewOnGoing)
                .setBackgroundResource(R.drawable.drawable_light_gray_curved_all)
            view!!.findViewById<View>(R.id.viewUnPaid)
                .setBackgroundResource(R.drawable.drawable_dark_gray_curved_all)
            closeSelectedItem()
            inProgressAdapter.inprogressList = unPaidInProgressList
            inProgressAdapter.notifyDataSetChanged()
            if (unPaidInProgressList.isNotEmpty())
                rvRecyclerview.scrollToPosition(0)
        }
    }

    /**
     * A row's position means nothing in another list, so the open row is closed and none is
     * selected before the adapter gets one.
     */
    private fun closeSelectedItem() {
        if (inProgressAdapter.getCurrentSelectedItem() != -1) {
            inProgressAdapter.setItemSelectionStatus(inProgressAdapter.getCurrentSelectedItem(), 0)
            inProgressAdapter.setCurrentSelectedItem(-1)
        }
    }

    /**
     * Items are stored only if a row is still selected. A response that arrives after a tab switch
     * or refresh reset the selection to -1 is dropped.
     */
    fun setItemsForJob(list: ArrayList<ModelJobItem>) {
        if (inProgressAdapter.getCurrentSelectedItem() >= 0) {
            inProgressAdapter.setItems(
                inProgressAdapter.getCurrentSelectedItem(),
                list
            )
            inProgressAdapter.setItemSelectionStatus(
                inProgressAdapter.getCurrentSelectedItem(),
                1
            )
            inProgressAdapter.notifyItemChanged(inProgressAdapter.getCurrentSelectedItem())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each new job list resets the selection, replaces both lists and counts, and returns the
        // screen to the ongoing tab.
        ViewModelProviders.of(activity!!).get(MainViewModel::class.java).inProgress
            .observe(this, object : Observer<ArrayList<ModelJobData>> {
                override fun onChanged(it: ArrayList<ModelJobData>?) {
                    closeSelectedItem()
                    inProgressAdapter.inprogressList = it!!
                    inProgressAdapter.notifyDataSetChanged()
                    // The adapter and inProgressList share the same list object from here on.
                    inProgressList = it
                    if (it.isNotEmpty())
                        rvRecyclerview.scrollToPosition(0)

                    view!!.findViewById<TextView>(R.id.tvOnGoingCount).setText(it.size.toString())
                    // Clicking the ongoing tab runs its listener, which closes the selection again
                    // and keeps the adapter on the full list even if the unpaid tab was showing.
                    view!!.findViewById<View>(R.id.viewOnGoing).performClick()

                    unPaidInProgressList.clear()
                    for (item in inProgressList) {
                        // The status is lower-cased before it is compared, so stored status values
                        // that differ only in case are treated the same.
                        if (item.payment_status!!.toLowerCase().equals(PAYMENT_STATUS_PENDING)) {
                            unPaidInProgressList.add(item)
                        }
                    }
                    view!!.findViewById<TextView>(R.id.tvOnGoinUnPaidCount)
                        .setText(unPaidInProgressList.size.toString())

                    // The empty message follows the full list, so it stays hidden on the unpaid
                    // tab when only unpaid jobs are missing.
                    if (inProgressList.isNotEmpty()) {
                        view!!.findViewById<TextView>(R.id.tvNoTransactionsAvailable).visibility =
                            View.GONE
                    } else {
                        view!!.findViewById<TextView>(R.id.tvNoTransactionsAvailable).visibility =
                            View.VISIBLE
                    }
                }
            })

        ViewModelProviders.of(activity!!).get(MainViewModel::class.java).prints
            .observe(this, Observer {
                // Items for the row are applied only while the activity's current tab is 1; at
                // other times they are ignored.
                if ((activity as MainActivity).getCurrentTab() == 1) {
                    setItemsForJob(it!!)
                }
            })

        ViewModelProviders.of(activity!!).get(MainViewModel::class.java).printsToDialog
            .observe(this, Observer {
                // The activity-scoped ViewModel's dialog prints are acted on only while the
                // activity's currentTab is 1 and a type-1 click has set selectedModelJobData. It
                // is used once, so the value given again to a new observer opens no dialog.
                if ((activity as MainActivity).getCurrentTab() == 1 && selectedModelJobData != null) {
                    val index = currentSelectedItem
                    showPaymentDialog("", selectedModelJobData!!, it!!)
                    selectedModelJobData = null
                }
            })
    }

    private fun setupRecyclerView() {
        // Every scroll delta is passed on to MainActivity so it can move its floating button.
        rvRecyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (activity as MainActivity).fabBehavior(dy)
            }
        })
        rvRecyclerview.setHasFixedSize(true)
        rvRecyclerview.layoutManager = LinearLayoutManager(activity)
        rvRecyclerview.adapter = inProgressAdapter
        rvRecyclerview.addOnItemTouchListener(
            RecyclerItemClickListenr(
                activity as MainActivity, rvRecyclerview,
                object : RecyclerItemClickListenr.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                    }

                    override fun onItemLongClick(view: View?, position: Int) {
                    }
                })
        )
    }

    /**
     * Builds a confirmation dialog from the logged-in user and the selected client stored as JSON
     * in SharedPref, lists the job's items, and starts the payment activity when Proceed is
     * pressed.
     */
    private fun showPaymentDialog(
        title: String,
        selectedItem: ModelJobData,
        jobItems: ArrayList<ModelJobItem>
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_payment_dialog)
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)

        //region ITEMS
        var jobItemsString = ""
        // Items are joined as "descr qty", separated by commas. Example: (Shirt, 2) and (Cap, 1)
        // give "Shirt 2,Cap 1". The length check keeps a leading comma off the first entry.
        for (item in jobItems) {
            if (jobItemsString.length == 0) {
                jobItemsString += item.descr + " " + item.qty
            } else {
                jobItemsString += "," + item.descr + " " + item.qty
            }
        }
        val itemsListAdapter = PaymentDialogItemAdapter(activity as MainActivity, jobItems)
        //endregion

        val model =
            AppUtils.convertJsonToBean(
                activity as MainActivity,
                SharedPref.getString(SharedPref.USER_DETAILS, "")!!,
                ModelPhoneNumberVerification::class.java
            ) as ModelPhoneNumberVerification

        val client = AppUtils.convertJsonToBean(
            activity as MainActivity,
            SharedPref.getString(SharedPref.SELECTED_CLIENT, "")!!,
            ModelClient::class.java
        ) as ModelClient

        dialog.findViewById<TextView>(R.id.tvName).setText(model.name)
        dialog.findViewById<TextView>(R.id.tvEmail).setText(model.email)
        dialog.findViewById<TextView>(R.id.tvPhone).setText(model.mobile)
        dialog.findViewById<TextView>(R.id.tvCurrentClient).setText(client.full_name)

        dialog.findViewById<Button>(R.id.btnCancel)
            .setOnClickListener {
                dialog.dismiss()
            }

        // The button is kept in a local so the checkbox listener can enable and disable it.
        val btnProceed = dialog.findViewById<Button>(R.id.btnProceed)
        btnProceed
            .setOnClickListener {
                // The job's balance becomes the charge total, its id is used as both order and
                // invoice number, and the joined item string goes with them. The result returns to
                // MainActivity under REQUEST_CODE_ACTivITY_START_GENERAL.
                dialog.dismiss()
                val intent = Intent(activity, PayementWebViewActivity::class.java)
                intent.putExtra("mChargeTotal", selectedItem.balance)
                intent.putExtra("mOrderId", selectedItem.id)
                intent.putExtra("mInvoiceNumber", selectedItem.id)
                intent.putExtra("mItemList", jobItemsString)
                AppUtils.startActivityRightToLeftForResult(
                    activity as MainActivity,
                    intent,
                    REQUEST_CODE_ACTivITY_START_GENERAL
                )
            }

        dialog.findViewById<TextView>(R.id.tvCurrentClient).text = client.full_name
        dialog.findViewById<TextView>(R.id.tvFullPayment).text = selectedItem.balance


        val rvRecyclerView = dialog.findViewById<RecyclerView>(R.id.rvRecyclerView)
        val tvNoItemsAvaialble = dialog.findViewById<TextView>(R.id.tvNoItemsAvaialble)

        rvRecyclerView.setHasFixedSize(true)
        rvRecyclerView.layoutManager =
            LinearLayoutManager(activity as MainActivity)
        rvRecyclerView.adapter = itemsListAdapter

        // The empty-items message is shown in place of the list when the job has no items.
        if (jobItems.isNotEmpty()) {
            tvNoItemsAvaialble.visibility = View.GONE
        } else {
            tvNoItemsAvaialble.visibility = View.VISIBLE
        }

        dialog.findViewById<CheckBox>(R.id.checkBox)
            .setOnCheckedChangeListener { compoundButton, isChecked ->
                if (isChecked) {
                    btnProceed.isEnabled = true
                    btnProceed.setTextColor(Color.WHITE)
                } else {
                    btnProceed.isEnabled = false
                    btnProceed.setTextColor(Color.WHITE)
                }
            }

        // This final call overrides the earlier setCancelable(false), so the shown dialog can be
        // dismissed with the back key as well as with Cancel.
        dialog.setCancelable(true)
        dialog.show()
    }

    companion object {
        /**
         * The fragment takes no arguments. All its data comes from the shared MainViewModel.
         */
        fun newInstance(): InProgressFragment {
            return InProgressFragment()
        }
    }
}
