/*
 * Lists job items in a payment dialog, one row per ModelJobItem from
 * item_laytout_payment_dialog_item, showing the amount and the job number. getItem indexes the
 * constructor list, and onBindViewHolder writes both text fields on every bind.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.ui.inflate

import java.util.ArrayList

/**
 * This is Payment item List of items
 *
 */
class PaymentDialogItemAdapter(var context: Context, internal var inprogressList: ArrayList<ModelJobItem>)
    : RecyclerView.Adapter<PaymentDialogItemAdapter.ViewHolder>() {

    var mContext: Context = context

    fun getItem(i: Int): ModelJobItem = inprogressList[i]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_laytout_payment_dialog_item))
    }

    /**
     * The list is declared non-null, so in practice this returns its size.
     */
    override fun getItemCount() = inprogressList?.size ?: 0

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvAmmount.text = getItem(position).amount
        // The string template gives, for example, "Job #42" when mas_id is 42, and "Job #null"
        // when mas_id is null.
        holder.tvJobId.text = "Job #${getItem(position).mas_id}"
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvAmmount = itemView.findViewById<TextView>(R.id.tvAmmount)
        var tvJobId = itemView.findViewById<TextView>(R.id.tvJobId)
    }
}
