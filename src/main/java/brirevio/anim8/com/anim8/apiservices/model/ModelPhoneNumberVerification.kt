/*
 * Maps a user record with contact details, verification timestamps, a verification code and an API
 * token onto nullable strings, one per JSON key via SerializedName. The id and timestamps stay raw
 * text, and any key missing from the response leaves its property null.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

class ModelPhoneNumberVerification {
    @SerializedName("api_token")
    var api_token: String? = null
    @SerializedName("created_at")
    var created_at: String? = null
    @SerializedName("email")
    var email: String? = null
    @SerializedName("email_verified_at")
    var email_verified_at: String? = null
    @SerializedName("id")
    var id: String? = null
    @SerializedName("mobile")
    var mobile: String? = null
    @SerializedName("mobile_verified_at")
    var mobile_verified_at: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("updated_at")
    var updated_at: String? = null
    @SerializedName("verification_code")
    var verification_code: String? = null
}
