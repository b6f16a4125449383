/*
 * Holds the list of transactions Gson reads from a response's data key.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ModelTransactionWrapper {
    @SerializedName("data")
    var data: ArrayList<ModelTransaction>? = null
}
