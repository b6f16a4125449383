package brirevio.anim8.com.anim8.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import brirevio.anim8.com.anim8.BACKSTACK_COMPLETED_FRAGMENT
import brirevio.anim8.com.anim8.R

/**
 * These constants are file-private, so repeating the names elsewhere causes no clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The completed tab's container. The grid of completed jobs is the first entry of its own back
 * stack, so a job's details open on top of it and go back to it.
 */
class CompletedFragment : Fragment() {

    companion object {
        fun newInstance() = CompletedFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_completed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                    .add(R.id.rlContent, CompletedAllItemsFragment.newInstance())
                    .addToBackStack(BACKSTACK_COMPLETED_FRAGMENT)
                    .commit()
        }
    }
}
