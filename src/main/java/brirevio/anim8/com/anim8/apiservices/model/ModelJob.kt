/*
 * Gson model for one page of job results. The page numbers, counts and URLs are nullable strings,
 * and data holds that page's ModelJobData entries.
 */
package brirevio.anim8.com.anim8.apiservices.model

import com.google.gson.annotations.SerializedName

/**
 * For Pagination
 */
class ModelJob {
    /**
     * Page numbers are strings, so comparing current_page with last_page needs numeric parsing;
     * compared as strings, "10" sorts before "9".
     */
    @SerializedName("current_page")
    var current_page: String? = null

    @SerializedName("first_page_url")
    var first_page_url: String? = null

    @SerializedName("from")
    var from: String? = null

    @SerializedName("last_page")
    var last_page: String? = null

    @SerializedName("last_page_url")
    var last_page_url: String? = null

    @SerializedName("next_page_url")
    var next_page_url: String? = null

    @SerializedName("path")
    var path: String? = null

    @SerializedName("per_page")
    var per_page: String? = null

    @SerializedName("prev_page_url")
    var prev_page_url: String? = null

    @SerializedName("to")
    var to: String? = null

    @SerializedName("total")
    var total: String? = null

    @SerializedName("data")
    var data: ArrayList<ModelJobData>? = null
}
