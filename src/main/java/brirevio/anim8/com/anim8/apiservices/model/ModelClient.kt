/*
 * Gson model for one client record. Each annotated field takes the JSON key named in
 * @SerializedName and stays null when that key is absent.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

class ModelClient {
    @SerializedName("id")
    var id: String? = null

    /**
     * The JSON key "name" fills full_name; every other annotated field uses its own property name
     * as the key.
     */
    @SerializedName("name")
    var full_name: String? = null

    @SerializedName("company")
    var company: String? = null

    @SerializedName("company_code")
    var company_code: String? = null

    @SerializedName("address")
    var address: String? = null

    @SerializedName("contact_tel")
    var contact_tel: String? = null

    @SerializedName("fax")
    var fax: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("stat")
    var stat: String? = null

    @SerializedName("notes")
    var notes: String? = null

    @SerializedName("client_type")
    var client_type: String? = null

    @SerializedName("assigned_to")
    var assigned_to: String? = null

    @SerializedName("tags")
    var tags: String? = null

    @SerializedName("parent_id")
    var parent_id: String? = null

    @SerializedName("parent_name")
    var parent_name: String? = null

    @SerializedName("payment_type")
    var payment_type: String? = null

    @SerializedName("login_name")
    var login_name: String? = null

    @SerializedName("login_pass")
    var login_pass: String? = null

    /**
     * completed, pending and credit_limit are declared as strings, so they must be parsed before
     * any arithmetic.
     */
    @SerializedName("completed")
    var completed: String? = null

    @SerializedName("pending")
    var pending: String? = null

    @SerializedName("credit_limit")
    var credit_limit: String? = null

    /**
     * Not annotated, so Gson matches it by its own name, and it stays false when the JSON has no
     * such key.
     */
    var isSelected: Boolean = false
}
