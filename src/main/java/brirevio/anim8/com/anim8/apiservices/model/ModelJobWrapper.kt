/*
 * Holds the object Gson reads from the response's jobs key.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

class ModelJobWrapper {
    @SerializedName("jobs")
    var jobs: ModelJob? = null
}
