/*
 * Shows a list of payment transactions grouped under date section headers, inside a
 * ProfileTopLayerActivity host. When the view is created, it asks the host activity for
 * transactions, sets up the RecyclerView and wires the back label. The list itself arrives through
 * the activity-scoped ProfileTopLayerViewModel, which is observed in onActivityCreated. Each
 * emission stores the list, swaps in a fresh header decoration built over it, installs a new
 * TransactionsAdapter and toggles the empty-state text.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.requireView
import brirevio.anim8.com.anim8.apiservices.model.ModelTransaction
import brirevio.anim8.com.anim8.ui.activity.ProfileTopLayerActivity
import brirevio.anim8.com.anim8.ui.adapter.RecyclerSelectionItemDecoration
import brirevio.anim8.com.anim8.ui.adapter.TransactionsAdapter
import brirevio.anim8.com.anim8.ui.viewmodel.ProfileTopLayerViewModel
import brirevio.anim8.com.anim8.utils.RecyclerItemClickListenr

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */
class PaymentHistoryFragment : Fragment() {
    /**
     * Holds the most recent list from the view model and is replaced, not mutated, on each
     * emission; the section callback keeps the list it was given when its decoration was built.
     */
    var listTransaction = ArrayList<ModelTransaction>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * The load request goes out before the observer exists, because onViewCreated runs before
     * onActivityCreated; LiveData hands the latest value to the observer once it becomes active,
     * so a result that lands in between is still delivered.
     */
    fun init() {

        initData()
        setupRecyclerView()
        initAction()
    }

    private fun initData() {
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        val activity = activity as ProfileTopLayerActivity

        activity.getTransactions()
    }

    fun initAction() {
        requireView().findViewById<TextView>(R.id.tvBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Pops the entry at index 1 and every entry above it, which needs at least two
                // entries; for example, with entries A, B, C it leaves only A.
                fragmentManager!!.popBackStack(fragmentManager!!.getBackStackEntryAt(1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoping to the activity makes this the same view model instance the activity and its
        // other fragments get; activity!! throws if the fragment is detached.
        val model = ViewModelProviders.of(activity!!).get(ProfileTopLayerViewModel::class.java)

        // Tied to the view's lifecycle, so a view made again from the back stack has one
        // observer. Each emission rebuilds the header decoration and the adapter from scratch.
        model.transactions.observe(viewLifecycleOwner,
                Observer<ArrayList<ModelTransaction>> { list ->
                    listTransaction = list!!
                    // Runs after listTransaction is assigned, because the new decoration's
                    // callback must index the same list the adapter below displays.
                    setRecyclerView()
                    val transactionsAdapter = TransactionsAdapter(activity as ProfileTopLayerActivity, listTransaction)
                    requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).adapter = transactionsAdapter

                    // An empty list shows the no-transactions text over the otherwise blank list.
                    if (listTransaction == null || listTransaction.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvNoTransactionsAvailable).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoTransactionsAvailable).visibility = View.GONE
                    }
                })
    }

    /**
     * for setting section headers according to the date
     */
    private fun setRecyclerView() {

        // The header height is read from a dimension resource in pixels, and the callback is bound
        // to the list current at this moment.
        val itemDecoration = RecyclerSelectionItemDecoration(resources.getDimensionPixelSize(R.dimen.recycler_section_header_height), true, getSectionCallback(listTransaction))

        // Only the decoration at index 0 is removed, which is the header added by the previous
        // emission since setupRecyclerView adds none; without this, headers would stack once per
        // emission.
        if (requireView().findViewById<RecyclerView>(R.id.rvRecyclerView) != null && requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).itemDecorationCount != 0 && requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).getItemDecorationAt(0) != null) {
            requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).removeItemDecoration(requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).getItemDecorationAt(0))
        }
        requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).addItemDecoration(itemDecoration)
    }

    /**
     * A position starts a section when it is the first item or its payment_date differs from the
     * item before; with dates d1, d1, d2, positions 0 and 2 start sections. A null payment_date
     * makes the !! throw.
     */
    private fun getSectionCallback(jobModel: List<ModelTransaction>): RecyclerSelectionItemDecoration.SectionCallback {
        return object : RecyclerSelectionItemDecoration.SectionCallback {
            override fun isSection(position: Int): Boolean {
                return if (position == jobModel.size) {
                    false
                } else position == 0 || jobModel[position].payment_date!! != jobModel[position - 1].payment_date!!
            }

            override fun getSectionHeader(position: Int): CharSequence {


                // A position one past the end, with more than one item, reuses the last item's
                // date; for example, with size 3, position 3 reads jobModel[2].
                return if (position == jobModel.size && jobModel.size > 1) {
                    jobModel[position - 1].payment_date!!

                } else {
                    jobModel[position].payment_date!!
                }
            }
        }
    }

    /**
     * to set recyclerview properties
     */
    private fun setupRecyclerView() {
        // These setup calls run once per view creation, before any adapter is set.
        requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvRecyclerView).addOnItemTouchListener(RecyclerItemClickListenr(activity as ProfileTopLayerActivity, requireView().findViewById<RecyclerView>(R.id.rvRecyclerView), object : RecyclerItemClickListenr.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {

            }

            override fun onItemLongClick(view: View?, position: Int) {

            }
        }))

    }

    companion object {
        fun newInstance(): PaymentHistoryFragment {
            return PaymentHistoryFragment()
        }
    }
}
