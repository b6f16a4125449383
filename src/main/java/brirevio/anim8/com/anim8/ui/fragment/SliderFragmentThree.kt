/*
 * Displays the third slider picture: onCreateView inflates the layout, then onViewCreated calls
 * init to pass the img_slider_three drawable and the ivImage view to AppUtils.loadImageGlide.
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

class SliderFragmentThree : Fragment() {

    companion object {
        /**
         * Takes no arguments bundle; the picture is fixed by init.
         */
        fun newInstance() = SliderFragmentThree()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_slider_fragment_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun init() {
        // Uses activity!! and view!!, so it may run only while attached to an ImageSliderAvtivity
        // and after the view exists.
        AppUtils.loadImageGlide(activity as ImageSliderAvtivity,
                activity!!.resources.getDrawable(R.drawable.img_slider_three),
                view!!.findViewById<ImageView>(R.id.ivImage))
    }
}
