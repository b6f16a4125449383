/*
 * Carries transaction fields with no SerializedName annotations, so a serializer uses the property
 * names unchanged as keys.
 */
package brirevio.anim8.com.anim8.apiservices.model

class ModelTransactionRequest {
    var amount: String? = null
    var app_transaction_id: String? = null
    var bank_transaction_id: String? = null
    var client_id: String? = null
    var contact_id: String? = null
    var job_id: String? = null
    var status: String? = null
}
