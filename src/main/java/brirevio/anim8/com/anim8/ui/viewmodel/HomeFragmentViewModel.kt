/*
 * Holds the adapter for unpaid jobs and swaps in the lists handed to displayData.
 */
package brirevio.anim8.com.anim8.ui.viewmodel

import brirevio.anim8.com.anim8.apiservices.model.ModelJobData
import brirevio.anim8.com.anim8.ui.adapter.HomeUnpaidAdapter

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

class HomeFragmentViewModel @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : BaseViewModel() {
    var unpaidAdapter: HomeUnpaidAdapter

    init {
        unpaidAdapter = HomeUnpaidAdapter(ArrayList())
    }

    /**
     * Any non-null list, empty included, replaces unpaidJobList and refreshes the adapter, while
     * null leaves the current rows shown. For example, an empty list clears the rows.
     */
    fun displayData(jobs: List<ModelJobData>?) {

        if (jobs==null||jobs.isEmpty()){
            if (jobs != null) {
                unpaidAdapter.unpaidJobList = jobs
                unpaidAdapter.notifyDataSetChanged()
            }

        }else {
            jobs.let {
                unpaidAdapter.unpaidJobList = it
                unpaidAdapter.notifyDataSetChanged()
            }
        }
    }
}
