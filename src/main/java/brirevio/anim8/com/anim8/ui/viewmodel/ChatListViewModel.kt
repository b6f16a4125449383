/*
 * Keeps a ChatListAdapter filled with SendBird open channels whose name is either the one stored
 * in SharedPref under CHANNEL_NAME or CHANNEL_NAME_CUSTOMER_CARE. Construction calls
 * refreshChannelList, which starts a fresh query, replaces the adapter's list with matches from
 * the first page and posts sub_success1 on state. loadNextChannelList then reuses that query to
 * append matches from each later page. An error in either callback is printed and that page is
 * dropped.
 */
package brirevio.anim8.com.anim8.ui.viewmodel

import android.arch.lifecycle.MutableLiveData

import brirevio.anim8.com.anim8.CHANNEL_NAME_CUSTOMER_CARE
import brirevio.anim8.com.anim8.ui.adapter.ChatListAdapter
import brirevio.anim8.com.anim8.ui.viewmodel.state.ViewModelState
import brirevio.anim8.com.anim8.utils.SharedPref

import com.sendbird.android.OpenChannel
import com.sendbird.android.OpenChannelListQuery

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

class ChatListViewModel @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : BaseViewModel() {

    var channelListAdapter: ChatListAdapter
    private var mChannelListQuery: OpenChannelListQuery? = null

    init {
        // Both fields are set before refreshChannelList because its callback uses them with !!.
        state = MutableLiveData()
        channelListAdapter = ChatListAdapter(ArrayList())

        refreshChannelList()

    }

     /**
      * Appends the next pages to the adapter, up to the last. It does nothing until
      * refreshChannelList has created a query.
      */
     fun loadNextChannelList() {
        if (mChannelListQuery != null) {
            // Each call fetches one page, and the callback recurses while hasNext is true, so a
            // single call walks to the last page. Nothing is posted on state from here.
            mChannelListQuery!!.next(OpenChannelListQuery.OpenChannelListQueryResultHandler { list, e ->
                if (e != null) {
                    // Error!
                    e.printStackTrace()
                    return@OpenChannelListQueryResultHandler
                }
                val openChannel = SharedPref.getString(SharedPref.CHANNEL_NAME, "")
                for (channel in list) {
                    if (channel.name == openChannel) {
                        channelListAdapter!!.addLast(channel)

                    }else if(channel.name == CHANNEL_NAME_CUSTOMER_CARE){
                    channelListAdapter!!.addLast(channel)

                }
            }
            // Either channel may lie on a later page.
            if (mChannelListQuery!!.hasNext()) loadNextChannelList()
        })
    }
}

    fun refreshChannelList() {
        // A new query restarts paging, so a later loadNextChannelList continues from this query's
        // second page.
        mChannelListQuery = OpenChannel.createOpenChannelListQuery()
        mChannelListQuery!!.next(OpenChannelListQuery.OpenChannelListQueryResultHandler { list, e ->
            if (e != null) {
                // Error!
                e.printStackTrace()
                return@OpenChannelListQueryResultHandler
            }
            val openChannel = SharedPref.getString(SharedPref.CHANNEL_NAME, "")

            val adapter = ArrayList<OpenChannel>()
            for (channel in list) {
                if (channel.name == openChannel) {
                    adapter!!.add(channel)

                }else if(channel.name == CHANNEL_NAME_CUSTOMER_CARE){
                    adapter!!.add(channel)

                }
            }

            // This replaces rather than appends, so a refresh drops channels added by earlier
            // paging.
            channelListAdapter!!.setOpenChannelList(adapter)
            state!!.postValue(ViewModelState.sub_success1())
        })
    }
}
