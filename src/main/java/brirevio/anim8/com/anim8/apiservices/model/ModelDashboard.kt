/*
 * Gson model for the dashboard summary: a nullable Double balance and three nullable Int job
 * counts, each null when its key is missing.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

class ModelDashboard {
    @SerializedName("balance_due")
    var balance_due: Double? = null

    @SerializedName("completed")
    var completed: Int? = null

    @SerializedName("total_jobs")
    var total_jobs: Int? = null

    @SerializedName("in_progress")
    var in_progress: Int? = null
}
