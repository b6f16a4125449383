/*
 * Shows a list of in-progress jobs as rows with dates, status text, two images and an expandable
 * nested list of job items. Whether a row is expanded is stored on the job itself in selectedItem,
 * and its nested items in subItems. setItemSelectionStatus and setItems change these fields but do
 * not notify, so the caller has to notify the adapter before the change shows. Each ViewHolder
 * builds one JobItemsAdapter and refills it on every bind, and taps on the line-items or pay area
 * go to OnItemEvents with a click code, the position and that row's job.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import brirevio.anim8.com.anim8.CLICK_PAY_FOR_THIS_ITEM
import brirevio.anim8.com.anim8.CLICK_THE_FULL_ITEM
import brirevio.anim8.com.anim8.PAYMENT_STATUS_PENDING
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.ui.inflate
import brirevio.anim8.com.anim8.utils.AppUtils

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The list is held by reference, so the caller's later changes to it appear after a notify call.
 */
class InProgressAdapter(
    var context: Context,
    onItemEvents: InProgressAdapter.OnItemEvents,
    internal var inprogressList: ArrayList<ModelJobData>
) : RecyclerView.Adapter<InProgressAdapter.ViewHolder>() {

    var mOnItemEvents: OnItemEvents
    /**
     * Used by ViewHolder to build its nested adapter and layout manager.
     */
    var mContext: Context
    /**
     * Starts at -1, which is not a valid index; binding never reads it, since expansion comes from
     * each job's selectedItem.
     */
    var mCurrentSelectedItem: Int = -1

    init {
        this.mOnItemEvents = onItemEvents
        this.mContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_inprogress_layout))
    }

    /**
     * An index outside 0 until size throws IndexOutOfBoundsException.
     */
    fun getItem(i: Int): ModelJobData {
        return inprogressList!![i]
    }

    fun getCurrentSelectedItem(): Int {
        return mCurrentSelectedItem
    }

    fun setCurrentSelectedItem(itemNo: Int) {
        mCurrentSelectedItem = itemNo
    }

    /**
     * A status of 1 expands the row on its next bind, and any other value collapses it.
     */
    fun setItemSelectionStatus(index: Int , status: Int){
        getItem(index).selectedItem = status
    }

    /**
     * The new subItems show only while that row is expanded.
     */
    fun setItems(selectedItem: Int , subItems: ArrayList<ModelJobItem>){
        getItem(selectedItem).subItems = subItems
    }

    override fun getItemCount(): Int {
        return if (inprogressList == null) 0 else inprogressList!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        run {
            if(getItem(position).job_date != null)
                // Converts the stored date-time to day, short month name and year, and a null
                // job_date shows N/A.
                holder.tvStartedDate.text = AppUtils.changeTimeFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", getItem(position).job_date.toString())
            else
                holder.tvStartedDate.text = "N/A"

            if(getItem(position).due_date != null)
                holder.tvCompletedDate.text = AppUtils.changeTimeFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", getItem(position).due_date.toString())
            else
                holder.tvCompletedDate.text = "N/A"

            // A null image still gets a load call with an empty string, so this ImageView is
            // always given a new load rather than left with whatever the recycled holder showed
            // before.
            if(getItem(position).image != null)
                AppUtils.loadImageGlide(holder.img.context, getItem(position).image!!, holder.img)
            else
                AppUtils.loadImageGlide(holder.img.context, "", holder.img)

            // Builds the job id line as the label text followed by the id, so an id of 42 shows
            // the label then 42.
            holder.tvIJobCode.text = StringBuilder().append(holder.itemView.context.getString(R.string.job_id_lable)).append(getItem(position).id).toString()
            holder.tvDesignerName.text = getItem(position).designer_name
            holder.tvPaymentStatus.text = getItem(position).payment_status
            holder.tvDeliveryStatus.text = getItem(position).delivery_status

            if(getItem(position).designer_photo != null)
                // Both loads use img's context, and the designer photo falls back to
                // img_placeholder.
                AppUtils.loadImageGlide(holder.img.context, getItem(position).designer_photo!!, holder.civDesignerProfileImage, R.drawable.img_placeholder)
            else
                AppUtils.loadImageGlide(holder.img.context, "", holder.civDesignerProfileImage, R.drawable.img_placeholder)

            // Only a selectedItem of exactly 1 expands the row.
            if (getItem(position).selectedItem == 1){
                holder.rl_item_wrapper.visibility = View.VISIBLE
                // Holders are recycled, so the nested adapter gets this row's sub-items on every
                // bind. subItems must be a non-null ArrayList for the cast to succeed.
                holder.jobItemAdapter.setItems(getItem(position).subItems as ArrayList<ModelJobItem>)
                // Setting the same adapter again on every bind is harmless, and the notify that
                // follows refreshes the nested rows.
                holder.rvRecyclerView.adapter = holder.jobItemAdapter
                holder.jobItemAdapter.notifyDataSetChanged()

                // Reads the count after setItems, so an expanded job with no sub-items shows the
                // empty message.
                if(holder.jobItemAdapter.itemCount == 0)
                    holder.tvItemsNotAvilable.visibility = View.VISIBLE
                else
                    holder.tvItemsNotAvilable.visibility = View.GONE
            }
            else
                holder.rl_item_wrapper.visibility = View.GONE

            // The compare ignores case, and a null payment_status throws at the !! before any
            // visibility is set.
            if(getItem(position).payment_status!!.toLowerCase() == PAYMENT_STATUS_PENDING.toLowerCase())
                holder.rlPayForTheJob.visibility = View.VISIBLE
            else
                holder.rlPayForTheJob.visibility = View.GONE
        }
    }

    interface OnItemEvents {
        fun onItemClick(clicked: Int, pos: Int, selectedItem: ModelJobData)
    }

    /**
     * Declared inner so it can reach mContext, mOnItemEvents and getItem of the adapter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var img: ImageView

        lateinit var tvIJobCode: TextView
        lateinit var tvDesignerName: TextView
        lateinit var tvStartedDate: TextView
        lateinit var tvCompletedDate: TextView
        lateinit var tvPaymentStatus: TextView
        lateinit var tvDeliveryStatus: TextView
        lateinit var rlLineItems: RelativeLayout
        lateinit var rl_item_wrapper: RelativeLayout

        lateinit var rvRecyclerView: RecyclerView
        lateinit var tvItemsNotAvilable: TextView
        lateinit var civDesignerProfileImage: CircleImageView

        lateinit var rlPayForTheJob: RelativeLayout

        lateinit var jobItemAdapter: JobItemsAdapter

        init {

            img = itemView.findViewById(R.id.ivLImage) as ImageView
            tvIJobCode = itemView.findViewById(R.id.tvIJobCode) as TextView
            tvDesignerName = itemView.findViewById(R.id.tvDesignerName) as TextView
            tvStartedDate = itemView.findViewById(R.id.tvStartedDate) as TextView
            tvCompletedDate = itemView.findViewById(R.id.tvCompletedDate)as TextView
            tvPaymentStatus = itemView.findViewById(R.id.tvPaymentStatus) as TextView
            tvDeliveryStatus = itemView.findViewById(R.id.tvDeliveryStatus) as TextView
            rlLineItems = itemView.findViewById(R.id.rlLineItems) as RelativeLayout
            rl_item_wrapper = itemView.findViewById(R.id.rl_item_wrapper) as RelativeLayout

            rvRecyclerView = itemView.findViewById(R.id.rvRecyclerView) as RecyclerView
            tvItemsNotAvilable = itemView.findViewById(R.id.tvItemsNotAvilable) as TextView
            civDesignerProfileImage = itemView.findViewById(R.id.civDesignerProfileImage) as CircleImageView
            rlPayForTheJob = itemView.findViewById(R.id.rlPayForTheJob) as RelativeLayout

            // Starts with an empty list, and onBindViewHolder fills it when the row is expanded.
            jobItemAdapter = JobItemsAdapter(mContext , ArrayList() )

            // Tells the nested RecyclerView that its own size does not change when its adapter's
            // contents change.
            rvRecyclerView.setHasFixedSize(true)
            rvRecyclerView.layoutManager = LinearLayoutManager(mContext)

            rvRecyclerView.adapter = jobItemAdapter

            // clicked = 0: line items tapped
            rlLineItems.setOnClickListener {
                // adapterPosition is -1 once the row has been removed, and the tap is then
                // ignored.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    // getItem is read at tap time, so the listener receives the job now at that
                    // position and not the one first bound.
                    mOnItemEvents.onItemClick(CLICK_THE_FULL_ITEM, adapterPosition, getItem(adapterPosition))
            }

            // clicked = 1: pay for the job tapped
            rlPayForTheJob.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    // Same position check as above, reporting the pay click code with the row's
                    // current job.
                    mOnItemEvents.onItemClick(CLICK_PAY_FOR_THIS_ITEM, adapterPosition, getItem(adapterPosition))
            }

        }

    }

}
