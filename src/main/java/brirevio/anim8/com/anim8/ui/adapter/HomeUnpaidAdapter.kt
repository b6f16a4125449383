/*
 * Shows unpaid jobs as rows with the balance prefixed by "Rs ", the job id and an image loaded
 * through AppUtils.loadImageGlide. The constructor's list is kept as given and has no setter, so
 * rows change only when that list changes and the adapter is notified.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.ui.inflate
import brirevio.anim8.com.anim8.utils.AppUtils

class HomeUnpaidAdapter(internal var unpaidJobList: List<ModelJobData>) : RecyclerView.Adapter<HomeUnpaidAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_job))
    }
    fun getItem(i: Int): ModelJobData {
       return  unpaidJobList[i];
    }

    override fun getItemCount(): Int {
        return if(unpaidJobList ==null){ 0}else unpaidJobList.size
    }

    /**
     * SetTextI18n is suppressed because the amount text joins a fixed "Rs " prefix to the balance.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, postion: Int) {

        holder.tvDueAmount.text="Rs "+getItem(postion).balance;
        holder.tvCode.text=getItem(postion).id;
        // A null image still triggers a load call, with an empty string, so the image view is
        // passed to the loader on every bind.
        if (getItem(postion).image!=null){
            AppUtils.loadImageGlide(holder.ivImage.context, getItem(postion).image!!, holder.ivImage)

        }else{
            AppUtils.loadImageGlide(holder.ivImage.context, "", holder.ivImage)
        }
    }



    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDueAmount=itemView.findViewById<TextView>(R.id.tvDueAmout)
        var tvCode=itemView.findViewById<TextView>(R.id.tvCode)
        var ivImage=itemView.findViewById<ImageView>(R.id.ivImage)
    }

}
