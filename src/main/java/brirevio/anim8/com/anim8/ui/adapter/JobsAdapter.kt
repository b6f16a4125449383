/*
 * Shows a list of ModelJobData as item_job_com cards in which only the image is bound per row.
 * onCreateViewHolder inflates a card, the ViewHolder finds the image and card views, and
 * onBindViewHolder loads the item's image through AppUtils. The list passed to the constructor is
 * used as given, with no way here to replace it.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.ui.inflate
import brirevio.anim8.com.anim8.utils.AppUtils

import java.util.ArrayList

/**
 * This is Completed adapter also get used in awaiting sub list, CompletedSubJob list and UnpaidSubJob
 *
 */
class JobsAdapter(var context: Context, internal var unpaidJobList: ArrayList<ModelJobData>) : RecyclerView.Adapter<JobsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_job_com))
    }

    /**
     * Indexes unpaidJobList directly and throws for a position outside its range.
     */
    fun getItem(i: Int): ModelJobData = unpaidJobList[i]


    override fun getItemCount() = unpaidJobList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A null image still triggers a load with an empty path, so a recycled card is given a new
        // request on each bind.
        if (getItem(position).image != null)
            AppUtils.loadImageGlide(holder.img.context, getItem(position).image!!, holder.img)
        else AppUtils.loadImageGlide(holder.img.context, "", holder.img)

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img = itemView.findViewById<ImageView>(R.id.ivImage)
        var cv_cardview_com = itemView.findViewById<CardView>(R.id.cv_cardview_com)

    }
}
