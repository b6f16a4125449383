/*
 * Shows a job dashboard: completed, in-progress, balance-due and total counts, plus a list of
 * unpaid jobs. onViewCreated runs init, which wires the list, scroll and tap handlers and fills
 * the user name and an empty list. onActivityCreated then observes LiveData on the activity-scoped
 * MainViewModel and pushes each update into the labels and adapter. The activity is cast to
 * MainActivity for the profile, tab switching and FAB handling, so the fragment must be hosted by
 * one.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelDashboard
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.ui.activity.MainActivity
import brirevio.anim8.com.anim8.ui.adapter.HomeUnpaidAdapter
import brirevio.anim8.com.anim8.ui.viewmodel.MainViewModel
import brirevio.anim8.com.anim8.utils.RecyclerItemClickListenr
import kotlinx.android.synthetic.main.fragment_home.*

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

class HomeFragment : Fragment() {

    /**
     * Built with an empty list so setupRecyclerView can attach it before any data arrives; the
     * observers later replace its list.
     */
    var unpaidAdapter = HomeUnpaidAdapter(arrayListOf())
    private lateinit var viewModel: MainViewModel

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so this is the same instance the activity and its other
        // fragments get, unlike the fragment-scoped field set in initViewModel; throws if the
        // fragment is not attached.
        val viewModel = ViewModelProviders.of(activity!!)[MainViewModel::class.java]

        // Bound to this fragment's lifecycle, so the callback runs only while the fragment is
        // started; a null value throws.
        viewModel.dashData.observe(this, object : android.arch.lifecycle.Observer<ModelDashboard> {
            override fun onChanged(dData: ModelDashboard?) {

                tvCompletedCount.text = dData!!.completed.toString()
                tvInProgressCount.text = dData.in_progress.toString()
                tvDueBalance.text = dData.balance_due.toString()
                tvTotal.text = dData.total_jobs.toString()
            }

        })

        viewModel.unpaid.observe(this, object : android.arch.lifecycle.Observer<ArrayList<ModelJobData>> {
            override fun onChanged(it: ArrayList<ModelJobData>?) {
                // Swaps the whole list and redraws every row; a null value throws.
                unpaidAdapter.unpaidJobList = it!!
                unpaidAdapter.notifyDataSetChanged()
            }

        })
    }

    // Clears the recycler view's scroll flags; the argument is not used
    fun setUpScrollFlag(count: Int) {
        val recyclerLayoutParams = rvRecyclerView
                .layoutParams as AppBarLayout.LayoutParams
        recyclerLayoutParams.scrollFlags = 0
        rvRecyclerView.layoutParams = recyclerLayoutParams
    }

    fun init() {
        initViewModel()
        setupRecyclerView()
        initAction()
        // Runs before onActivityCreated registers the observers; LiveData then delivers any value
        // it already holds, which replaces this empty list.
        setData()
    }

    private fun initAction() {
        rvRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // dy is the vertical scroll delta, positive when the content moves up, so the activity
            // can react to scroll direction.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (activity as MainActivity).fabBehavior(dy)
            }
        })

        // Tab index 1 opens the in-progress tab and index 2 the completed tab.
        viewInProgress.setOnClickListener {
            (activity as MainActivity).moveTheTab(1)
        }

        viewCompleted.setOnClickListener {
            (activity as MainActivity).moveTheTab(2)
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this)[MainViewModel::class.java]
    }

    private fun setData() {
        val unpaidJobList = arrayListOf<ModelJobData>()
        // Throws if the activity has no current profile yet.
        tvName.text = (activity as MainActivity).currentProfile!!.name
        unpaidAdapter.unpaidJobList = unpaidJobList
        unpaidAdapter.notifyDataSetChanged()
    }


    private fun setupRecyclerView() {
        // Declares that item changes never resize the RecyclerView itself, so it skips a layout
        // pass on updates.
        rvRecyclerView.setHasFixedSize(true)
        rvRecyclerView.layoutManager = LinearLayoutManager(activity)
        rvRecyclerView.adapter = unpaidAdapter
        rvRecyclerView.addOnItemTouchListener(
                RecyclerItemClickListenr(activity as MainActivity, rvRecyclerView, object : RecyclerItemClickListenr.OnItemClickListener {
                    override fun onItemLongClick(view: View?, position: Int) {

                    }

                    override fun onItemClick(view: View, position: Int) {


                    }
                }))
    }
}
