/*
 * Binds each ModelTransaction in transactionList to an item_transaction row. The list is kept by
 * reference, so a caller that changes it has to notify the adapter for the rows to follow.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelTransaction
import brirevio.anim8.com.anim8.ui.inflate

import java.util.ArrayList

/**
 * The payment history: one row a transaction, under the date headers of
 * RecyclerSelectionItemDecoration.
 */
class TransactionsAdapter(var context: Context, internal var transactionList: ArrayList<ModelTransaction>)
    : RecyclerView.Adapter<TransactionsAdapter.ViewHolder>() {

    fun getItem(i: Int): ModelTransaction = transactionList[i]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_transaction))
    }

    override fun getItemCount() = transactionList.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transaction = getItem(position)
        // Labels are built in code rather than from resources, hence the lint suppression; for
        // example amount 250 and job_id 42 show as Rs 250 and Job #42.
        holder.tvAmount.text = "Rs ${transaction.amount}"
        holder.tvJobId.text = "Job #${transaction.job_id}"
        holder.tvPaymentType.text = transaction.payment_type
        holder.tvDate.text = transaction.payment_date
    }

    /**
     * The four views are found once when the holder is made, so binding only sets text.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvAmount = itemView.findViewById<TextView>(R.id.tvAmount)
        var tvJobId = itemView.findViewById<TextView>(R.id.tvJobId)
        var tvPaymentType = itemView.findViewById<TextView>(R.id.tvPaymentType)
        var tvDate = itemView.findViewById<TextView>(R.id.tvDate)
    }
}
