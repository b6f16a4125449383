/*
 * Shows SendBird chat messages in a RecyclerView, picking one of four row types per message and
 * binding each to a holder that fills in text, images and a date divider. The caller supplies the
 * list through setMessageList; addFirst, addLast, delete and update then change that same list and
 * call notifyDataSetChanged so all rows are rebound. getItemViewType derives the type from the
 * message class and, for user messages, from whether the sender is the current SendBird user.
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder casts the holder and
 * message back to it. The adapter's click listener fields are handed to each holder, which
 * attaches them to the row only when they are non-null.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.utils.DateUtils
import brirevio.anim8.com.anim8.utils.FileUtils
import brirevio.anim8.com.anim8.utils.ImageUtils

import com.sendbird.android.AdminMessage
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage

/**
 * Holds the context used for colors, drawables and image loading in the holders; the message list
 * starts null, so getItemCount reports 0 until setMessageList is called.
 */
class ChatAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks for a tap on a row, one per message kind; the holders pass the bound message
     * itself, not its position.
     */
    interface OnItemClickListener {
        fun onUserMessageItemClick(message: UserMessage)

        fun onAdminMessageItemClick(message: AdminMessage)

        fun onFileMessageItemClick(message: FileMessage)
    }

    /**
     * Callback for a long press on user or file rows, given the message and the adapter position
     * the row was bound with.
     */
    interface OnItemLongClickListener {
        fun onBaseMessageLongClick(message: BaseMessage, position: Int)
    }
    var mContext: Context

    /**
     * Keeps a reference to the caller's list rather than a copy, so the mutating methods below
     * edit the caller's list too; it must be called before addFirst, addLast, delete or update,
     * which dereference the list with !! and throw while it is null.
     */
    fun setMessageList(messages: MutableList<BaseMessage>) {
        this.mMessageList = messages
        notifyDataSetChanged()
    }

    /**
     * Inserting at index 0 shifts every other message down one position, so all rows are rebound
     * and their date dividers and positions are worked out again.
     */
    fun addFirst(message: BaseMessage) {
        this.mMessageList!!.add(0, message)
        notifyDataSetChanged()
    }

    fun addLast(message: BaseMessage) {
        this.mMessageList!!.add(message)
        notifyDataSetChanged()
    }

    /**
     * Removes only the first message whose id matches; an id not in the list leaves it unchanged
     * and sends no notification.
     */
    fun delete(msgId: Long) {
        for (msg in this.mMessageList!!) {
            if (msg.messageId == msgId) {
                this.mMessageList!!.remove(msg)
                notifyDataSetChanged()
                // Leaving the loop right after the removal keeps the for-loop's iterator from
                // advancing over a list whose size has just changed.
                break
            }
        }
    }

    /**
     * Replaces the message that has the same id at the same index, so order and size stay as they
     * were; an unknown id does nothing.
     */
    fun update(message: BaseMessage) {
        // Reading the size once is enough, because the remove-then-add pair restores the same size
        // before the loop goes on.
        val messageCount = this.mMessageList!!.size
        var i = 0
        while (i < messageCount) {
            val msg = this.mMessageList!![i]
            if (message.messageId == msg.messageId) {
                this.mMessageList!!.removeAt(i)
                this.mMessageList!!.add(i, message)
                notifyDataSetChanged()
                break
            }
            i++
        }
    }
    init {
        this.mContext = context
    }

    /**
     * Row type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; user
     * messages get two codes, 10 for the current user's own and 15 for everyone else's, so each
     * can use its own layout.
     */
    private val VIEW_TYPE_USER_MESSAGE = 10
    private val VIEW_TYPE_USER_MESSAGE_OTHER = 15


    private val VIEW_TYPE_FILE_MESSAGE = 20
    private val VIEW_TYPE_ADMIN_MESSAGE = 30
    /**
     * Null until setMessageList; index i in this list is adapter position i.
     */
    private var mMessageList: MutableList<BaseMessage>? = null

    private var mItemClickListener: OnItemClickListener? = null
    private var mItemLongClickListener: OnItemLongClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate XML. Construct and return UserMessageHolder, AdminMessageHolder or FileMessageHolder
        val view: View
        // Both user codes build a UserMessageHolder, each from its own layout; any other code,
        // such as the -1 that getItemViewType returns for an unrecognized message class, reaches
        // the else branch, which throws.
        when (viewType) {
            VIEW_TYPE_USER_MESSAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_open_chat_user, parent, false)
                return UserMessageHolder(view)
            }
            VIEW_TYPE_USER_MESSAGE_OTHER ->
            {     view = LayoutInflater.from(parent.context).inflate(R.layout.layout_open_chat_user_left, parent, false)
                return UserMessageHolder(view)}

            VIEW_TYPE_ADMIN_MESSAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_open_chat_admin, parent, false)
                return AdminMessageHolder(view)
            }
            VIEW_TYPE_FILE_MESSAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_open_chat_file, parent, false)
                return FileMessageHolder(view)
            }
            else -> throw NullPointerException()
        }
    }

    /**
     * Chooses the row type by testing the message class in the order UserMessage, AdminMessage,
     * FileMessage.
     */
    override fun getItemViewType(position: Int): Int {
        // Get view type & return view type
        if (this.mMessageList!![position] is UserMessage) {
            // Example: if the signed-in user id is "a" and this sender's id is "a", the row type
            // is 10; any other sender id gives 15. SendBird.getCurrentUser() is dereferenced here,
            // so a user must be connected before rows are laid out.
            return if ((this.mMessageList!![position] as UserMessage).sender.userId.equals(SendBird.getCurrentUser().userId)) {
                VIEW_TYPE_USER_MESSAGE
            }else {
                VIEW_TYPE_USER_MESSAGE_OTHER
            }
        } else if (this.mMessageList!![position] is AdminMessage) {
            return VIEW_TYPE_ADMIN_MESSAGE
        } else if (this.mMessageList!![position] is FileMessage) {
            return VIEW_TYPE_FILE_MESSAGE
        }
        return -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Bind data to view(UserMessageHolder, AdminMessageHolder or FileMessageHolder)
        val currentMsg = this.mMessageList!![position]

        // A date divider is shown when this message's calendar date differs from that of the
        // message at the next index, and always for the last index. Example with three messages
        // dated day A, day A, day B: position 0 compares with 1 and gets false, position 1
        // compares with 2 and gets true, and position 2 is last and gets true.
        var isNewDay = false
        if (position < this.mMessageList!!.size - 1) {
            val nextMsg = this.mMessageList!![position + 1]
            isNewDay = !DateUtils.hasSameDate(currentMsg.createdAt, nextMsg.createdAt)
        } else if (position == this.mMessageList!!.size - 1) {
            isNewDay = true
        }

        // Branches on the holder's own view type, which was produced by getItemViewType for this
        // position, so the casts of holder and message agree; both user types bind the same way.
        val viewType = holder.itemViewType
        if (viewType == VIEW_TYPE_USER_MESSAGE) {
            val userMessageHolder = holder as UserMessageHolder
            userMessageHolder.bind(this.mContext, currentMsg as UserMessage, isNewDay,
                    this.mItemClickListener, this.mItemLongClickListener, position)
        }else if (viewType == VIEW_TYPE_USER_MESSAGE_OTHER) {
            val userMessageHolder = holder as UserMessageHolder
            userMessageHolder.bind(this.mContext, currentMsg as UserMessage, isNewDay,
                    this.mItemClickListener, this.mItemLongClickListener, position)
        }else if (viewType == VIEW_TYPE_ADMIN_MESSAGE) {
            val adminMessageHolder = holder as AdminMessageHolder
            adminMessageHolder.bind(currentMsg as AdminMessage, isNewDay, this.mItemClickListener)
        } else if (viewType == VIEW_TYPE_FILE_MESSAGE) {
            val fileMessageHolder = holder as FileMessageHolder
            fileMessageHolder.bind(this.mContext, currentMsg as FileMessage, isNewDay,
                    this.mItemClickListener, this.mItemLongClickListener, position)
        }
    }

    /**
     * A null list counts as empty, so the RecyclerView can query the adapter before setMessageList
     * is called.
     */
    override fun getItemCount(): Int {
        // Return total count of items
        return if (this.mMessageList == null) {
            0
        } else this.mMessageList!!.size
    }

    /**
     * Serves both user layouts; each must contain all twelve ids below, because a missing view
     * makes a non-null cast in init fail when the holder is built.
     */
    internal inner class UserMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var nicknameText: TextView
        internal var messageText: TextView
        internal var editedText: TextView
        internal var timeText: TextView
        internal var dateText: TextView
        internal var profileImage: ImageView

        internal var nicknameTextRight: TextView
        internal var messageTextRight: TextView
        internal var editedTextRight: TextView
        internal var timeTextRight: TextView
        internal var dateTextRight: TextView
        internal var profileImageRight: ImageView

        init {
            nicknameText = itemView.findViewById(R.id.text_open_chat_nickname) as TextView
            messageText = itemView.findViewById(R.id.text_open_chat_message) as TextView
            editedText = itemView.findViewById(R.id.text_open_chat_edited) as TextView
            timeText = itemView.findViewById(R.id.text_open_chat_time) as TextView
            dateText = itemView.findViewById(R.id.text_open_chat_date) as TextView
            profileImage = itemView.findViewById(R.id.image_open_chat_profile) as ImageView

            nicknameTextRight = itemView.findViewById(R.id.text_open_chat_nickname_right) as TextView
            messageTextRight = itemView.findViewById(R.id.text_open_chat_message_right) as TextView
            editedTextRight = itemView.findViewById(R.id.text_open_chat_edited_right) as TextView
            timeTextRight = itemView.findViewById(R.id.text_open_chat_time_right) as TextView
            dateTextRight = itemView.findViewById(R.id.text_open_chat_date_right) as TextView
            profileImageRight = itemView.findViewById(R.id.image_open_chat_profile_right) as ImageView
        }

        /**
         * Fills the right-hand views with the sender's nickname, text, time and avatar, and the
         * left-hand date view with the divider; click and long-click handlers are attached only
         * for listeners that are non-null.
         */
        internal fun bind(context: Context, message: UserMessage, isNewDay: Boolean,
                          clickListener: OnItemClickListener?,
                          longClickListener: OnItemLongClickListener?, postion: Int) {
            val currentUser = message.sender
            nicknameText.setTextColor(ContextCompat.getColor(context, R.color.btn_color))

            nicknameTextRight.setTextColor(ContextCompat.getColor(context, R.color.btn_color_green))
            this.nicknameTextRight.setText(currentUser.nickname)
            this.messageTextRight.setText(message.message)

            this.timeTextRight.setText(DateUtils.formatTime(message.createdAt))

            // An updatedAt above zero marks the message as edited and shows the edited label; 0
            // hides it.
            if (message.updatedAt > 0) {
                this.editedTextRight.setVisibility(View.VISIBLE)
            } else {
                this.editedTextRight.setVisibility(View.GONE)
            }

            ImageUtils.displayRoundImageFromUrl(context, currentUser.profileUrl, profileImageRight)

            if (isNewDay) {
                dateText.setVisibility(View.VISIBLE)
                dateText.setText(DateUtils.formatDate(message.createdAt))
            } else {
                dateText.setVisibility(View.GONE)
            }

            // Click listener
                if (clickListener != null)
            {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        clickListener.onUserMessageItemClick(message)
                    }
                })
            }


            // Long click listener
                if (longClickListener != null)
            {
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire for the same touch.
                itemView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View): Boolean {
                        longClickListener.onBaseMessageLongClick(message, postion)
                        return true
                    }
                })
            }
        }
    }

    private inner class AdminMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var messageText: TextView
        internal var dateText: TextView

        init {
            messageText = itemView.findViewById(R.id.text_open_chat_message) as TextView
            dateText = itemView.findViewById(R.id.text_open_chat_date) as TextView
        }

        /**
         * The message text is set in both branches; isNewDay only decides whether the date view is
         * filled and shown.
         */
        internal fun bind(message: AdminMessage, isNewDay: Boolean, listener: OnItemClickListener?) {
            if (isNewDay) {
                messageText.text = message.message
                dateText.visibility = View.VISIBLE
                dateText.text = DateUtils.formatDate(message.createdAt)
            } else {
                messageText.text = message.message
                dateText.visibility = View.GONE
            }
        }
    }

    /**
     * Renders one file message: the sender's nickname and avatar, the file name and readable size,
     * a date divider, and a thumbnail chosen from the message's type string.
     */
    inner class FileMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var nicknameText: TextView
        internal var timeText: TextView
        internal var fileNameText: TextView
        internal var fileSizeText: TextView
        internal var dateText: TextView
        internal var profileImage: ImageView
        internal var fileThumbnail: ImageView

        init {
            nicknameText = itemView.findViewById(R.id.text_open_chat_nickname) as TextView
            timeText = itemView.findViewById(R.id.text_open_chat_time) as TextView
            fileNameText = itemView.findViewById(R.id.text_open_chat_file_name) as TextView
            fileSizeText = itemView.findViewById(R.id.text_open_chat_file_size) as TextView
            dateText = itemView.findViewById(R.id.text_open_chat_date) as TextView
            profileImage = itemView.findViewById(R.id.image_open_chat_profile) as ImageView
            fileThumbnail = itemView.findViewById(R.id.image_open_chat_file_thumbnail) as ImageView
        }

        internal fun bind(context: Context, message: FileMessage, isNewDay: Boolean,
                          clickListener: OnItemClickListener?,
                          longClickListener: OnItemLongClickListener?, position: Int) {

            val currentUser = message.sender
            // Own file messages get the green nickname color and all others the default button
            // color, decided per bind because holders are reused across senders.
            if (currentUser.userId == SendBird.getCurrentUser().userId) {
                nicknameText.setTextColor(ContextCompat.getColor(context, R.color.btn_color_green))
            } else {
                nicknameText.setTextColor(ContextCompat.getColor(context, R.color.btn_color))
            }

            // Show a date divider
            if (isNewDay) {
                dateText.text = DateUtils.formatDate(message.createdAt)
                dateText.visibility = View.VISIBLE
            } else {
                dateText.visibility = View.GONE
            }

            // Bind data to view
            ImageUtils.displayRoundImageFromUrl(context, currentUser.profileUrl, profileImage)
            fileNameText.text = message.name
            fileSizeText.text = FileUtils.toReadableFileSize(message.size)
            nicknameText.text = currentUser.nickname

            // The type is lowercased so the prefix tests ignore case; for example "IMAGE/GIF"
            // becomes "image/gif", takes the image branch and then the gif branch.
            val fileType = message.type.toLowerCase()
            if (fileType.startsWith("image")) {
                // Image type file message
                val thumbnails = message.thumbnails as ArrayList<FileMessage.Thumbnail>
                // When there is at least one thumbnail, only the first is used: a gif loads from
                // the full file url with that thumbnail url also supplied, and other images load
                // the thumbnail url alone.
                if (thumbnails.size > 0) {
                    if (message.type.toLowerCase().contains("gif")) {
                        ImageUtils.displayGifImageFromUrl(context, message.url,
                                fileThumbnail, thumbnails[0].url,
                                fileThumbnail.drawable)
                    } else {
                        ImageUtils.displayImageFromUrl(context, thumbnails[0].url,
                                fileThumbnail, fileThumbnail.drawable)
                    }
                } else {
                    // Without thumbnails the full file url is loaded directly, and a gif gets null
                    // where a thumbnail url would go.
                    if (message.type.toLowerCase().contains("gif")) {
                        ImageUtils.displayGifImageFromUrl(context, message.url,
                                fileThumbnail, null, fileThumbnail.drawable)
                    } else {
                        ImageUtils.displayImageFromUrl(context, message.url,
                                fileThumbnail, fileThumbnail.drawable)
                    }
                }

            } else if (fileType.startsWith("video")) {
                // Video type file message
                val thumbnails = message.thumbnails as ArrayList<FileMessage.Thumbnail>
                // A video shows its first thumbnail with the generic file icon as placeholder, or
                // a play icon when the message has no thumbnails.
                if (thumbnails.size > 0) {
                    ImageUtils.displayImageFromUrlWithPlaceHolder(context, thumbnails[0].url,
                            fileThumbnail, R.drawable.ic_file_message)
                } else {
                    fileThumbnail.setImageDrawable(context.resources.getDrawable(R.drawable.ic_play))
                }

            } else {
                // Other type file message
                fileThumbnail.setImageDrawable(context.resources.getDrawable(R.drawable.ic_file_message))
            }

            // Click listener
                if (clickListener != null)
            {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        clickListener.onFileMessageItemClick(message)
                    }
                })
            }


            // Long click listener
                if (longClickListener != null)
            {
                // The position passed to the long-press callback is the one this row was last
                // bound with.
                itemView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View): Boolean {
                        longClickListener.onBaseMessageLongClick(message, position)
                        return true
                    }
                })
            }
        }
    }
}
