/*
 * Lists the clients of ProfileTopLayerActivity and records which one the user picks. The adapter
 * is created empty in onCreateView. After the view exists, the list is set up and the activity is
 * asked to fetch clients. The clients arrive through the LiveData of the activity-scoped
 * ProfileTopLayerViewModel, observed from onActivityCreated. That observer fills the adapter,
 * toggles the empty text, scrolls to the saved selection and stores the count. The picked client's
 * id and its JSON form are saved in SharedPref.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.annotation.Nullable
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.activity.MainActivity
import brirevio.anim8.com.anim8.ui.activity.ProfileTopLayerActivity
import brirevio.anim8.com.anim8.ui.adapter.ClientsAdapter
import brirevio.anim8.com.anim8.ui.viewmodel.ProfileTopLayerViewModel
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.RecyclerItemClickListenr
import brirevio.anim8.com.anim8.utils.SharedPref
import kotlinx.android.synthetic.main.fragment_clients.view.*

import java.util.ArrayList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ClientsFragment : Fragment(){

    lateinit var clientsAdapter :ClientsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =inflater.inflate(R.layout.fragment_clients, container, false)
        // Created here, before onViewCreated and onActivityCreated, so both the recycler setup and
        // the observer find it.
        clientsAdapter = ClientsAdapter(activity!!, ArrayList())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init(){
        setupRecyclerView()
        initData()
    }

    private fun initData() {
        (activity as ProfileTopLayerActivity).getClientsData()
    }


    private fun setupRecyclerView() {
        view!!.rvRecyclerView.setHasFixedSize(true)
        view!!.rvRecyclerView.layoutManager =  LinearLayoutManager(activity)
        view!!.rvRecyclerView.adapter = clientsAdapter
        view!!.rvRecyclerView.addOnItemTouchListener(RecyclerItemClickListenr(activity as ProfileTopLayerActivity, view!!.rvRecyclerView, object :
            RecyclerItemClickListenr.OnItemClickListener {
            override fun onItemLongClick(view: View?, position: Int) {

            }
            override fun onItemClick(view: View, position: Int) {
                // With no client saved yet, this screen is closed and MainActivity is started;
                // otherwise it goes back. Either way, the new choice is saved after the navigation
                // call.
                if(SharedPref.getString(SharedPref.SELECTED_CLIENT_ID,"").equals("")) {
                    activity!!.finish()
                    val intent = Intent(activity, MainActivity::class.java)
                    AppUtils.startActivityBottomToTop(activity as ProfileTopLayerActivity, intent)
                } else {
                    activity!!.onBackPressed()
                }
                // The `!!` throws if the tapped client has no id.
                SharedPref.saveString(SharedPref.SELECTED_CLIENT_ID, clientsAdapter.getItem(position).id!!)
                SharedPref.saveString(SharedPref.SELECTED_CLIENT, AppUtils.convertBeanToJson(activity as ProfileTopLayerActivity,
                    clientsAdapter.getItem(position)))
                // Rebinds all rows after the saved selection has changed.
                clientsAdapter.notifyDataSetChanged()
            }
        }))
    }

    private fun scrollToSelectedItem() {
        if (SharedPref.getString(SharedPref.SELECTED_CLIENT_ID,"") != "") {
            // The loop does not stop at a match, so if several clients share the id, the last one
            // decides the scroll position.
            clientsAdapter.clientList.forEachIndexed { index, element ->
                if (element.id.equals(SharedPref.getString(SharedPref.SELECTED_CLIENT_ID,""))) {
                    view!!.rvRecyclerView.scrollToPosition(index)
                }
            }
        }
    }

    override fun onActivityCreated(@Nullable savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity!!.run {
            // Scoping the view model to the activity shares one instance with the host. Passing
            // the fragment as lifecycle owner ties the updates to this fragment's lifecycle.
            ViewModelProviders.of(this).get(ProfileTopLayerViewModel::class.java).clients.observe(this@ClientsFragment,
                Observer {
                    clientsAdapter.clientList = it!!

                    // The empty text shows only when the list is empty and no client was saved
                    // before; an empty list with a saved id keeps it hidden.
                    if (clientsAdapter.clientList.isEmpty() && SharedPref.getString(SharedPref.SELECTED_CLIENT_ID,"") == "" ) {
                        view!!.tvNoTransactionsAvailable.visibility = View.VISIBLE
                    } else {
                        view!!.tvNoTransactionsAvailable.visibility = View.GONE
                    }

                    clientsAdapter.notifyDataSetChanged()

                    if (!it.isEmpty()) {
                        scrollToSelectedItem()
                    }

                    // Saved as text, for example "0" for an empty list.
                    SharedPref.saveString(SharedPref.CLIENT_COUNT, it.size.toString())
                })
        }
    }

    companion object {
        fun newInstance() = ClientsFragment()
    }
}
