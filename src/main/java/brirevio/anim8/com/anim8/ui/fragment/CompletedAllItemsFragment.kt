/*
 * Shows the completed jobs held in the activity-scoped MainViewModel as a three-column grid, and
 * opens a job's details when its cell is tapped. onCreateView builds an empty JobsAdapter and
 * wires up the RecyclerView. onActivityCreated then observes completedData, and each new list
 * replaces the adapter's data and updates the count and empty-state labels. A tap adds
 * CompletedJobFragment over rlContent on the same back stack, with the cell's image as the shared
 * element.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.BACKSTACK_COMPLETED_FRAGMENT
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.ui.activity.MainActivity
import brirevio.anim8.com.anim8.ui.adapter.JobsAdapter
import brirevio.anim8.com.anim8.ui.viewmodel.MainViewModel
import brirevio.anim8.com.anim8.utils.RecyclerItemClickListenr

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class CompletedAllItemsFragment : Fragment() {
    lateinit var jobsAdapter: JobsAdapter
    lateinit var rvAllJobs: RecyclerView
    var completedFragment: CompletedJobFragment? = null
    companion object {
        fun newInstance(): CompletedAllItemsFragment {
            return CompletedAllItemsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_completed_all_items, container, false)
        jobsAdapter = JobsAdapter(activity!!, ArrayList<ModelJobData>())
        rvAllJobs = view.findViewById(R.id.rvAllJobs)
        setupRecyclerView()
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so this fragment gets the same MainViewModel instance as others
        // in that activity.
        val jobsModel = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)
        jobsModel.completedData.observe(this, object : Observer<java.util.ArrayList<ModelJobData>> {
            override fun onChanged(jobList: java.util.ArrayList<ModelJobData>?) {
                // Close any details screen opened on top of this list
                if(fragmentManager!!.backStackEntryCount >1) {
                    // Entry 0 is the grid itself, added to the back stack by its container, and
                    // entry 1 is the first details screen. With 3 entries, popping entry 1
                    // inclusively removes entries 1 and 2 and leaves only the grid.
                    val second_last_id = fragmentManager!!.getBackStackEntryAt(1).id
                    fragmentManager!!.popBackStack(second_last_id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                // The whole list is swapped and the full grid is redrawn, so no per-item change
                // animations run.
                jobsAdapter.unpaidJobList = jobList!!
                jobsAdapter?.notifyDataSetChanged()
                view!!.findViewById<TextView>(R.id.tvOnGoingCount).text = jobList?.size.toString()
                // The no-transactions label is shown only when the list is empty. The count above
                // it reads 0 in that case.
                if (jobList!!.isNotEmpty()){
                    view!!.findViewById<TextView>(R.id.tvNoTransactionsAvailable)!!.visibility = View.GONE
                }else{
                    view!!.findViewById<TextView>(R.id.tvNoTransactionsAvailable)!!.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun setupRecyclerView() {
        rvAllJobs!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Each scroll passes its vertical delta to MainActivity.fabBehavior, so the host
                // must be MainActivity or the cast throws.
                super.onScrolled(recyclerView, dx, dy)
                (activity as MainActivity).fabBehavior(dy)
            }
        })
        rvAllJobs!!.recycledViewPool.clear()
        rvAllJobs!!.setHasFixedSize(true)
        // Three cells per row.
        rvAllJobs!!.layoutManager = GridLayoutManager(context, 3)
        rvAllJobs!!.adapter = jobsAdapter
        rvAllJobs!!.addOnItemTouchListener(
            RecyclerItemClickListenr(
                activity as MainActivity,
                rvAllJobs!!,
                object : RecyclerItemClickListenr.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // The tapped position indexes straight into the adapter's current list.
                        openDetails(jobsAdapter.getItem(position), view)
                    }

                    override fun onItemLongClick(view: View?, position: Int) {

                    }
                })
        )

    }

    fun openDetails( item: ModelJobData, view: View)
    {
        // The transition name is read from the tapped cell's ivImage and must be set, or this
        // throws. It goes to the details fragment and is also used as the shared-element name
        // below.
        val job_id :String = ViewCompat.getTransitionName(view.findViewById<ImageView>(R.id.ivImage))!!
        completedFragment = CompletedJobFragment.newInstance(item, job_id)
        // The details fragment is added rather than replaced, so the grid stays underneath and
        // Back pops straight back to it.
        fragmentManager!!.beginTransaction()
            .addSharedElement(view.findViewById<ImageView>(R.id.ivImage), ViewCompat.getTransitionName(view.findViewById<ImageView>(R.id.ivImage))!!)
            .addToBackStack(BACKSTACK_COMPLETED_FRAGMENT)
            .add(R.id.rlContent, completedFragment!!)
            .commit()
    }
}
