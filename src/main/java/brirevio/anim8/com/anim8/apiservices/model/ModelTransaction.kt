/*
 * Maps one payment transaction record from a JSON response onto nullable String properties, each
 * tied to its key by SerializedName. Money values such as amount, tax, tax_amount and total are
 * kept as text, so callers must parse them before doing arithmetic and check for null when the
 * server omits a key. ModelTransactionWrapper collects a list of these under its data key.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

class ModelTransaction {
    @SerializedName("amount")
    var amount: String? = null
    @SerializedName("app_transaction_id")
    var app_transaction_id: String? = null
    @SerializedName("bank")
    var bank: String? = null
    @SerializedName("bank_transaction_id")
    var bank_transaction_id: String? = null
    @SerializedName("branch")
    var branch: String? = null
    @SerializedName("cheque_no")
    var cheque_no: String? = null
    @SerializedName("client_id")
    var client_id: String? = null
    @SerializedName("contact_id")
    var contact_id: String? = null
    @SerializedName("created_at")
    var created_at: String? = null
    @SerializedName("id")
    var id: String? = null
    @SerializedName("job_id")
    var job_id: String? = null
    @SerializedName("payment_date")
    var payment_date: String? = null
    @SerializedName("payment_type")
    var payment_type: String? = null
    @SerializedName("staff_id")
    var staff_id: String? = null
    @SerializedName("tax")
    var tax: String? = null
    @SerializedName("tax_amount")
    var tax_amount: String? = null
    @SerializedName("tax_type")
    var tax_type: String? = null
    @SerializedName("total")
    var total: String? = null
    @SerializedName("updated_at")
    var updated_at: String? = null
}
