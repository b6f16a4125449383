/*
 * Shows the messages of one open chat channel in a bottom-up list and sends new ones through the
 * SendBird SDK. When the view is created, it nests the channel row fragment and starts the adapter
 * empty. It then searches the open channel list, page by page, for the channel whose name is
 * stored in SharedPref. Once entered, that channel is kept in a field and its last 30 messages
 * replace the adapter's list. While resumed, a handler under a fixed id prepends incoming messages
 * for that channel. Adapter changes and error snackbars are posted through runOnUiThread.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import brirevio.anim8.com.anim8.CHANNEL_HANDLER_ID
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.activity.BaseActivity
import brirevio.anim8.com.anim8.ui.adapter.ChatAdapter
import brirevio.anim8.com.anim8.utils.ColorSnackBar
import brirevio.anim8.com.anim8.utils.SharedPref

import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.OpenChannel
import com.sendbird.android.OpenChannelListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException

import kotlinx.android.synthetic.main.fragment_chat.*

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

/**
 * The chat tab: the channel row above the messages of the user's own channel, newest at the
 * bottom, and a field to send a message.
 */
class ChatFragment : Fragment() {
    private lateinit var chatAdapter: ChatAdapter
    /**
     * Null until enterChannel succeeds; until then sendUserMessage does nothing and no incoming
     * message can match its url.
     */
    private var channel: OpenChannel? = null

    companion object {
        fun newInstance() = ChatFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.beginTransaction().replace(R.id.flChannelList, ChatListFragment.newInstance()).commit()
        chatAdapter = ChatAdapter(activity!!)
        chatAdapter.setMessageList(ArrayList())
        // The adapter keeps the newest message at index 0, so the list is laid out from the
        // bottom.
        val manager = LinearLayoutManager(activity)
        manager.reverseLayout = true
        rvChat.layoutManager = manager
        rvChat.adapter = chatAdapter
        btnSend.setOnClickListener {
            sendUserMessage(etMessage.text.toString())
            // The field is cleared straight after the call, before the send result arrives, so a
            // failed message's text is not kept.
            etMessage.setText("")
        }
        // The `!!` throws if SharedPref returns null for the stored channel name.
        enterChannel(SharedPref.getString(SharedPref.CHANNEL_NAME, "")!!)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause under the same id, so messages arriving while the
        // fragment is paused are not added.
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, object : SendBird.ChannelHandler() {
            override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {
                // Messages from other channels are dropped; before a channel is entered the right
                // side is null.
                if (baseChannel.url == channel?.url) {
                    activity?.runOnUiThread { chatAdapter.addFirst(baseMessage) }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
    }

    /**
     * Finds the open channel of that name, enters it and loads its latest messages.
     */
    private fun enterChannel(channelName: String) {
        val query = OpenChannel.createOpenChannelListQuery()
        query.next(object : OpenChannelListQuery.OpenChannelListQueryResultHandler { override fun onResult(list: List<OpenChannel>?, e: SendBirdException?) {
            if (e != null) {
                showError(e.message)
                return
            }
            // The channel may lie on a later page.
            val openChannel = list!!.firstOrNull { it.name == channelName }
            if (openChannel == null) {
                // Handing this same handler back to next() repeats the name check on the following
                // page; if no page remains, no channel is entered and no error is shown.
                if (query.hasNext()) query.next(this)
                return
            }
            openChannel.enter(OpenChannel.OpenChannelEnterHandler { enterError ->
                if (enterError != null) {
                    showError(enterError.message)
                    return@OpenChannelEnterHandler
                }
                // Set before the history loads, so sending works as soon as the channel is
                // entered.
                channel = openChannel
                // Loads at most 30 earlier messages; the true flag asks for newest-first order,
                // which matches the adapter's newest-at-index-0 layout.
                openChannel.createPreviousMessageListQuery().load(30, true) { messages, loadError ->
                    if (loadError != null) showError(loadError.message)
                    else activity?.runOnUiThread { chatAdapter.setMessageList(messages.toMutableList()) }
                }
            })
        }})
    }

    /**
     * Sends text to the user's channel and shows it once sent. An empty text sends nothing.
     */
    fun sendUserMessage(text: String) {
        if (text.isEmpty()) return
        // With no channel entered the text is dropped without any message to the user.
        channel?.sendUserMessage(text, BaseChannel.SendUserMessageHandler { userMessage, e ->
            if (e != null) showError(e.message)
            else activity?.runOnUiThread { chatAdapter.addFirst(userMessage) }
        })
    }

    private fun showError(message: String?) {
        // If the fragment is detached the error is dropped; the cast throws if the host is not a
        // BaseActivity.
        val baseActivity = activity as BaseActivity? ?: return
        // A null message is shown as empty text.
        baseActivity.runOnUiThread { baseActivity.showSnakBar(ColorSnackBar.TYPE_ERROR, message ?: "", 1500) }
    }
}
