/*
 * Binds a list of ModelJobItem into rows built from item_job_sub_item, showing start and
 * completion dates, an image, a description, a status text and a five-segment progress bar driven
 * by the item's stage. The adapter reads every row field through getItem, which indexes mList, and
 * setItems swaps that list. Each ViewHolder finds its views once and keeps the list it was given
 * at creation. When the holder's reorder area is tapped, it asks the hosting MainActivity to send
 * a message naming the item, so rows must be inflated with a MainActivity context.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.ui.inflate
import brirevio.anim8.com.anim8.ui.activity.MainActivity
import brirevio.anim8.com.anim8.utils.AppUtils

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

/**
 * This is JobItem sub list
 *
 */
class JobItemsAdapter(var context: Context, internal var inprogressList: ArrayList<ModelJobItem>)
    : RecyclerView.Adapter<JobItemsAdapter.ViewHolder>() {

    var mContext: Context = context
    /**
     * Starts as the constructor list; getItem, getItemCount and every newly created holder read
     * this reference.
     */
    var mList: ArrayList<ModelJobItem> = inprogressList

    /**
     * viewType is ignored, so every row uses item_job_sub_item. Each holder gets the list
     * held at creation time so its click handler can look up the tapped item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_job_sub_item), mList)
    }

    /**
     * Indexes mList directly, so a position outside 0 until size throws IndexOutOfBoundsException.
     */
    fun getItem(i: Int): ModelJobItem = mList[i]

    fun setItems(list: ArrayList<ModelJobItem>) {
        // Only the reference is replaced and nothing is notified here, so the caller must trigger
        // a refresh; holders created earlier keep the list they were built with for their click
        // lookups.
        mList = list
    }

    override fun getItemCount() = mList?.size ?: 0

    /**
     * Every field is written on each bind, including the fallbacks, because RecyclerView reuses
     * holders and any field left untouched would keep the previous row's value.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //started date
        if (getItem(position).est_print_start != null)
            // The raw value goes through toString(), is read with the pattern yyyy-MM-dd HH:mm:ss
            // and is shown as day, short month name and year; a null date shows N/A.
            holder.tvStartedDate.text = AppUtils.changeTimeFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", getItem(position).est_print_start.toString())
        else holder.tvStartedDate.text = "N/A"

        //completed date
        if (getItem(position).est_print_complete != null)
            holder.tvCompletedDate.text = AppUtils.changeTimeFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", getItem(position).est_print_complete.toString())
        else holder.tvCompletedDate.text = "N/A"

        //image
        if (getItem(position).image != null)
            // Both branches call loadImageGlide on the same view with the same placeholder, so
            // each bind issues a load, with an empty path when the item has no image.
            AppUtils.loadImageGlide(holder.civImage.context, getItem(position).image!!, holder.civImage, R.drawable.img_placeholder_small)
        else AppUtils.loadImageGlide(holder.civImage.context, "", holder.civImage, R.drawable.img_placeholder_small)

        //name or ID
        holder.tvItemName.text = getItem(position).descr
        holder.tvLineItemCode.text = getItem(position).id
        // This write replaces the id set on the line above, so the status is what tvLineItemCode
        // ends up showing; the field note on the holder matches this.
        holder.tvLineItemCode.text = getItem(position).status

        //show the job status Vertical progress view
        when (getItem(position).stage) {
            "0" -> {
                // Stage "n" fills segments 1 to n+1, so "0" fills one and "4" fills all five. Any
                // other value, or null, fills none.
                holder.view_progress_1.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_2.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_3.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_4.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_5.setBackgroundResource(R.drawable.drawable_progress_not_selected)
            }
            "1" -> {
                holder.view_progress_1.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_2.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_3.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_4.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_5.setBackgroundResource(R.drawable.drawable_progress_not_selected)
            }
            "2" -> {
                holder.view_progress_1.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_2.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_3.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_4.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_5.setBackgroundResource(R.drawable.drawable_progress_not_selected)
            }
            "3" -> {
                holder.view_progress_1.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_2.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_3.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_4.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_5.setBackgroundResource(R.drawable.drawable_progress_not_selected)
            }
            "4" -> {
                holder.view_progress_1.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_2.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_3.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_4.setBackgroundResource(R.drawable.drawable_progress_selected)
                holder.view_progress_5.setBackgroundResource(R.drawable.drawable_progress_selected)
            }
            else -> {
                // Each branch sets all five segments, not just the filled ones, so a recycled row
                // never keeps segments from an earlier stage; for example, stage "2" fills
                // segments 1 to 3 and clears 4 and 5.
                holder.view_progress_1.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_2.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_3.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_4.setBackgroundResource(R.drawable.drawable_progress_not_selected)
                holder.view_progress_5.setBackgroundResource(R.drawable.drawable_progress_not_selected)
            }
        }
    }

    /**
     * View lookups run once per holder; RecyclerView then reuses the holder for many positions.
     */
    class ViewHolder(itemView: View, mList: ArrayList<ModelJobItem>) : RecyclerView.ViewHolder(itemView) {
        var view_progress_1 = itemView.findViewById<View>(R.id.view_progress_1)
        var view_progress_2 = itemView.findViewById<View>(R.id.view_progress_2)
        var view_progress_3 = itemView.findViewById<View>(R.id.view_progress_3)
        var view_progress_4 = itemView.findViewById<View>(R.id.view_progress_4)
        var view_progress_5 = itemView.findViewById<View>(R.id.view_progress_5)
        var civImage = itemView.findViewById<CircleImageView>(R.id.civImage)
        var tvLineItemCode = itemView.findViewById<TextView>(R.id.tvLineItemCode)  //is used to show the STATUS OF THE JOB
        var tvItemName = itemView.findViewById<TextView>(R.id.tvItemName)
        var tvPaymentStatus2 = itemView.findViewById<TextView>(R.id.tvPaymentStatus2)
        var tvStartedDate = itemView.findViewById<TextView>(R.id.tvStartedDate)
        var tvCompletedDate = itemView.findViewById<TextView>(R.id.tvCompletedDate)
        var rlReorderItems = itemView.findViewById<RelativeLayout>(R.id.rlReorderItems)

        init {
            // The listener is attached once in init and reads adapterPosition only at click time,
            // so it follows whatever position the holder is bound to at that moment.
            rlReorderItems.setOnClickListener {
                // The cast throws ClassCastException if the row was inflated in any context other
                // than MainActivity.
                val mContext = itemView.context as MainActivity
                // The message is "Item " followed by the item id. A null id throws here, and a
                // row already removed (position -1) sends nothing.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    mContext.sendMessageWithRequestingAOrder("Item " + mList[adapterPosition].id!!)
            }
        }
    }
}
