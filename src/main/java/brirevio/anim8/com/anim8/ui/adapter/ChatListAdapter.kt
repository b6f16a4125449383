/*
 * Shows SendBird open channels as rows, each with one of two fixed labels, a selection highlight
 * and a cycling accent color. setOpenChannelList replaces the channel list, addLast grows and
 * re-sorts it, and update only refreshes it. All three redraw every row through
 * ChannelHolder.bind, which reads the selected row index from SharedPref.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import brirevio.anim8.com.anim8.CHANNEL_NAME_CUSTOMER_CARE
import brirevio.anim8.com.anim8.CHANNEL_NAME_DESIGNER
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.inflate
import brirevio.anim8.com.anim8.utils.SharedPref

import com.sendbird.android.OpenChannel

class ChatListAdapter( internal var mChannelList: MutableList<OpenChannel>): RecyclerView.Adapter<ChatListAdapter.ChannelHolder>()  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder {

        return ChannelHolder(parent.inflate(R.layout.list_item_open_channel))
    }

    fun getItem(i:Int):OpenChannel{
        return mChannelList.get(i);
    }

    override fun getItemCount(): Int {

     return if (mChannelList==null){
            0
     } else {

            mChannelList.size
        }
    }

    fun setOpenChannelList( channelList: MutableList<OpenChannel>){
        mChannelList=channelList;
        notifyDataSetChanged();
    }

    /**
     * The channel is appended and then the whole list is re-sorted by name in descending order, so
     * its row depends on its name, and a SELECTED_CHAT index saved earlier may then mark a
     * different channel.
     */
    fun addLast(channel:OpenChannel){
        mChannelList.add(channel);
        mChannelList.sortByDescending { it.name }

        notifyDataSetChanged();
    }


    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
        holder.bind(mChannelList.get(position),position)
    }
    fun update(){
        notifyDataSetChanged()
    }

    inner class ChannelHolder(itemView: View):RecyclerView.ViewHolder(itemView){

       internal var nameText:TextView;
        internal var participantCountText:TextView;
        internal var coloredDecorator:ImageView;
        private val colorList = arrayOf(
                "#ff2de3e1",
                "#ff35a3fb",
                "#ff805aff",
                "#ffcf47fb",
                "#ffe248c3")

        init {
            nameText=itemView.findViewById<View>(R.id.text_open_channel_list_name) as TextView
            participantCountText=itemView.findViewById<View>(R.id.text_open_channel_list_participant_count) as TextView
            coloredDecorator=itemView.findViewById<View>(R.id.image_open_channel_list_decorator) as ImageView

        }

        /**
         * Any name other than CHANNEL_NAME_CUSTOMER_CARE is shown as CHANNEL_NAME_DESIGNER, so the
         * label is always one of these two constants.
         */
        internal fun bind(channel:OpenChannel, position:Int){
            if(channel.name == CHANNEL_NAME_CUSTOMER_CARE){
                nameText.text=CHANNEL_NAME_CUSTOMER_CARE
            }else{
                nameText.text=CHANNEL_NAME_DESIGNER
            }


            // The row at the stored SELECTED_CHAT position, with 0 passed as the default, is
            // highlighted. Every other row is reset explicitly, because holders are reused.
            if(SharedPref.getInteger(SharedPref.SELECTED_CHAT,0) ==position){
                itemView.setBackgroundResource(R.drawable.drawable_blue_all_curved)
                nameText.setTextColor(Color.WHITE)
            }else{
                itemView.setBackgroundResource(R.drawable.drawable_light_gray_curved_all)
                nameText.setTextColor(Color.BLACK)
            }
            // Accent colors cycle by position through the five entries: position 7 gives 7 % 5 =
            // 2, the third color.
            coloredDecorator.setBackgroundColor(Color.parseColor(colorList[position % colorList.size]));

        }
    }


}
