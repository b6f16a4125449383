/*
 * Gson model holding only the nullable message field of a response.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

class ModelCommon {
    @SerializedName("message")
    var message: String? = null
}
