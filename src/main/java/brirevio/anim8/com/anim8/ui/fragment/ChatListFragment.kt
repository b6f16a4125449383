/*
 * Shows a horizontal row of channels held by a ChatListViewModel and is nested inside the chat
 * tab. After the view exists, init gets the view model scoped to this fragment and asks it to load
 * the next page of channels. It then binds the RecyclerView to the adapter that the view model
 * owns, so the loaded channels reach the list through that shared adapter.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.activity.MainActivity
import brirevio.anim8.com.anim8.ui.viewmodel.ChatListViewModel
import brirevio.anim8.com.anim8.utils.RecyclerItemClickListenr
import kotlinx.android.synthetic.main.fragment_chat_list.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class ChatListFragment : Fragment() {

    private lateinit var viewModel: ChatListViewModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_chat_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    /**
     * Must run after the view exists, because setupRecyclerView reads view!!. The view model must
     * also be created before loadNextChannelList is called.
     */
    fun init(){
        initViewModel()
        viewModel.loadNextChannelList()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        view!!.rvRecyclerView.setHasFixedSize(true)
        val manager = LinearLayoutManager(activity)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        view!!.rvRecyclerView.layoutManager = manager
        view!!.rvRecyclerView.adapter = viewModel.channelListAdapter
        // The cast requires the host activity to be MainActivity. ChatFragment adds this fragment
        // as a child, so the activity here is the one holding ChatFragment.
        view!!.rvRecyclerView.addOnItemTouchListener(RecyclerItemClickListenr(activity as MainActivity, view!!.rvRecyclerView, object :
            RecyclerItemClickListenr.OnItemClickListener {
            override fun onItemLongClick(view: View?, position: Int) {

            }
            override fun onItemClick(view: View, position: Int) {
            }
        }))
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ChatListViewModel::class.java)
    }

    companion object {
        fun newInstance() = ChatListFragment()
    }
}
