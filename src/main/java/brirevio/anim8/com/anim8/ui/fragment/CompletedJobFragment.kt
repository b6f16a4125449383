/*
 * Shows one completed job passed in through the fragment arguments and lets the user load its line
 * items, reorder it or go back. newInstance packs the job into the arguments, and once the view
 * exists init reads it, attaches an empty item adapter to the list and fills the header views.
 * Tapping the line-items row asks MainActivity to fetch the items. The result arrives through the
 * prints live data of the activity-scoped MainViewModel, observed in onActivityCreated, and
 * setSubItems shows it only while the activity reports tab 2. onResume hides the items panel, so
 * it appears only after a load delivers items.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import brirevio.anim8.com.anim8.PRINT_ITEMS_FROM_COMPLETED_ITEM
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.EXTRA_TRANSITION_NAME
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.ui.activity.MainActivity
import brirevio.anim8.com.anim8.ui.adapter.JobItemsAdapter
import brirevio.anim8.com.anim8.ui.viewmodel.MainViewModel
import brirevio.anim8.com.anim8.utils.AppUtils

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class CompletedJobFragment : Fragment() {
    lateinit var currentObject: ModelJobData
    lateinit var jobItemAdapter: JobItemsAdapter

    companion object {
        /**
         * The job is stored under the "object" key, which initData reads back, so the two keys
         * must stay in step.
         */
        fun newInstance(item: ModelJobData, transitionName: String): CompletedJobFragment {
            val args = Bundle()
            val fragment = CompletedJobFragment()
            args.putParcelable("object", item)
            args.putString(EXTRA_TRANSITION_NAME, transitionName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared-element transitions only exist from Lollipop on; older devices skip the
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedElementEnterTransition =
                TransitionInflater.from(context).inflateTransition(android.R.transition.move)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_completed_job, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping the view model to the activity lets this fragment see the list the activity
        // loads. Observing with this fragment as owner stops updates once it is destroyed. A null
        // list posted to prints would throw at t!!.
        ViewModelProviders.of(activity!!).get(MainViewModel::class.java).prints.observe(this,
            object : Observer<ArrayList<ModelJobItem>> {
                override fun onChanged(t: ArrayList<ModelJobItem>?) {
                    // Only show the loaded line items while this tab is the current one
                    if((this@CompletedJobFragment.activity as MainActivity).getCurrentTab() == 2)
                        setSubItems(t!!)
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Hides the items panel each time the fragment resumes; only setSubItems makes it visible
        // again.
        view!!.findViewById<RelativeLayout>(R.id.rl_item_wrapper).visibility = View.GONE
    }

    fun init() {
        initData()
        initAction()
    }

    private fun initData() {
        // Throws if the fragment was created without the arguments that newInstance sets.
        currentObject = arguments!!.getParcelable("object")
        // Starts with an empty list so the RecyclerView has an adapter before any items arrive.
        jobItemAdapter = JobItemsAdapter(activity as MainActivity, arrayListOf())
        setSubItemRecyclerView()
        setData()
    }

    fun setSubItemRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.rvRecyclerView)
            .setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.rvRecyclerView).layoutManager =
            LinearLayoutManager(activity as Context)
        view!!.findViewById<RecyclerView>(R.id.rvRecyclerView).adapter =
            jobItemAdapter
    }

    @SuppressLint("SetTextI18n")
    fun setData() {

        view!!.findViewById<TextView>(R.id.tvIJobCode).text =
            activity!!.getString(R.string.job_id_lable) + currentObject.id
        view!!.findViewById<TextView>(R.id.tvPaymentStatus).text =
            currentObject.payment_status
        view!!.findViewById<TextView>(R.id.tvDesignerName).text =
            currentObject.assigned_to_name
        view!!.findViewById<TextView>(R.id.tvDeliveryStatus).text =
            currentObject.delivery_status

        // Without an image, an empty path is passed along with the same placeholder drawable.
        if (currentObject.image != null)
            AppUtils.loadImageGlide(
                activity as MainActivity, currentObject.image!!, view!!.findViewById(
                    R.id.ivLImage
                )
                , R.drawable.ic_image_placeholder
            )
        else
            AppUtils.loadImageGlide(
                activity as MainActivity, "", view!!.findViewById(R.id.ivLImage)
                , R.drawable.ic_image_placeholder
            )

        // Reformats a "yyyy-MM-dd HH:mm:ss" timestamp into day, short month and year. A missing
        // date shows "N/A" instead.
        if (currentObject.job_date != null)
            view!!.findViewById<TextView>(R.id.tvStartedDate).text =
                AppUtils.changeTimeFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    "dd MMM yyyy",
                    currentObject.job_date.toString()
                )
        else
            view!!.findViewById<TextView>(R.id.tvStartedDate).text = "N/A"


        if (currentObject.due_date != null)
            view!!.findViewById<TextView>(R.id.tvCompletedDate).text =
                AppUtils.changeTimeFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    "dd MMM yyyy",
                    currentObject.due_date.toString()
                )
        else
            view!!.findViewById<TextView>(R.id.tvCompletedDate).text = "N/A"

    }

    fun initAction() {
        view!!.findViewById<TextView>(R.id.tvBack).setOnClickListener {
            // Pops the entry at index 1 and everything above it. For a stack A, B, C this leaves
            // only A. The stack needs at least two entries, or the lookup throws.
            val id = fragmentManager!!.getBackStackEntryAt(1).id
            fragmentManager!!.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        view!!.findViewById<RelativeLayout>(R.id.rlLineItems).setOnClickListener {
            // Throws if the job has no id.
            getSubItems(currentObject.id!!)
        }
        view!!.findViewById<Button>(R.id.btnReorder).setOnClickListener {
            (activity as MainActivity).sendMessageWithRequestingAOrder("Job ${currentObject.id!!}")
        }
    }

    /**
     * Nothing is returned here. The fetched items come back later through the prints observer.
     */
    fun getSubItems(id: String) {
        (activity as MainActivity).getItem(id, PRINT_ITEMS_FROM_COMPLETED_ITEM)
    }

    /**
     * Makes the panel visible, swaps in the new items and re-attaches the adapter before notifying
     * it. The empty-state text is shown only when the adapter ends up with zero items.
     */
    fun setSubItems(subItems: ArrayList<ModelJobItem>) {
        view!!.findViewById<RelativeLayout>(R.id.rl_item_wrapper).visibility = View.VISIBLE
        jobItemAdapter.setItems(subItems)
        view!!.findViewById<RecyclerView>(R.id.rvRecyclerView).adapter = jobItemAdapter
        jobItemAdapter.notifyDataSetChanged()
        if (jobItemAdapter.itemCount == 0) {
            view!!.findViewById<TextView>(R.id.tvItemsNotAvilable).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.tvItemsNotAvilable).visibility = View.GONE
        }
    }
}
