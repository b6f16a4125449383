/*
 * Lists clients as cards showing name, pending count and completed count, and marks the client
 * whose id is stored in SharedPref under SELECTED_CLIENT_ID. The adapter only reads that value and
 * never writes it, so the mark moves only when the stored id changes and the rows are bound again.
 * ViewHolder looks up its views once per holder, and onBindViewHolder restyles and refills them
 * for each position.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.apiservices.model.ModelClient
import brirevio.anim8.com.anim8.ui.inflate
import brirevio.anim8.com.anim8.utils.SharedPref

class ClientsAdapter(var context: Context, internal var clientList: ArrayList<ModelClient>) :
    RecyclerView.Adapter<ClientsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_client))
    }

    /**
     * Indexes the list directly, so an index out of range throws instead of returning a default.
     */
    fun getItem(i: Int): ModelClient {
       return  clientList[i];
    }

    override fun getItemCount(): Int {
        return clientList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        // Styling only runs when a non-empty id is stored. With an empty string neither branch
        // runs, and the card keeps colors from the layout or from the client this holder showed
        // before.
        if (SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "") != "") {
            // A card that doesn't match gets a white background, a hidden check mark and light
            // text on all five text views. The matching card gets a green background, a visible
            // check mark and white text.
            if (SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "") != getItem(position).id) {
                holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.white))
                holder.ivChecked.visibility = View.GONE
                holder.tvName.setTextColor(context.resources.getColor(R.color.text_color_light))
                holder.tvInProgress.setTextColor(context.resources.getColor(R.color.text_color_light))
                holder.tvCompleted.setTextColor(context.resources.getColor(R.color.text_color_light))
                holder.tvLabaleInProgress.setTextColor(context.resources.getColor(R.color.text_color_light))
                holder.tvLabaleCompleted.setTextColor(context.resources.getColor(R.color.text_color_light))


            } else {
                holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.btn_color_green))
                holder.ivChecked.visibility = View.VISIBLE
                holder.tvName.setTextColor(context.resources.getColor(R.color.white))
                holder.tvInProgress.setTextColor(context.resources.getColor(R.color.white))
                holder.tvCompleted.setTextColor(context.resources.getColor(R.color.white))
                holder.tvLabaleInProgress.setTextColor(context.resources.getColor(R.color.white))
                holder.tvLabaleCompleted.setTextColor(context.resources.getColor(R.color.white))

            }
        }

        // Text is filled on every bind whatever the selection state. The pending value goes into
        // the in-progress view.
        holder.tvName.text = this.getItem(position).full_name
        holder.tvInProgress.text = this.getItem(position).pending
        holder.tvCompleted.text = this.getItem(position).completed

    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        var tvName = itemView.findViewById<TextView>(R.id.tvName)
        var tvInProgress = itemView.findViewById<TextView>(R.id.tvInProgress)
        var tvCompleted = itemView.findViewById<TextView>(R.id.tvCompleted)
        var tvLabaleInProgress = itemView.findViewById<TextView>(R.id.tvLableInProgress)
        var tvLabaleCompleted = itemView.findViewById<TextView>(R.id.tvLabaleCompleted)
        var cardView: CardView = itemView.findViewById(R.id.cv_item_card)
        var ivChecked: ImageView = itemView.findViewById(R.id.ivChecked)

    }
}
