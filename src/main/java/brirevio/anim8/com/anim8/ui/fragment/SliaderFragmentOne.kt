/*
 * Shows one fixed slider image: onCreateView inflates the page layout, and onViewCreated then
 * calls init, which passes the img_slider_one drawable and the layout's ivImage to
 * AppUtils.loadImageGlide.
 */
package brirevio.anim8.com.anim8.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.activity.ImageSliderAvtivity
import brirevio.anim8.com.anim8.utils.AppUtils

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SliaderFragmentOne : Fragment() {

    companion object {
        fun newInstance() = SliaderFragmentOne()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sliader_fragment_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs here, not in onCreateView, because it finds ivImage through view, which is set
        // only after onCreateView returns.
        init()
    }

    /**
     * Casts activity, so the host must be an ImageSliderAvtivity.
     */
    fun init() {
        AppUtils.loadImageGlide(activity as ImageSliderAvtivity,
                activity!!.resources.getDrawable(R.drawable.img_slider_one),
                view!!.findViewById<ImageView>(R.id.ivImage))
    }
}
