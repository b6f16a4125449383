/*
 * Shows a three-page introductory pager with a dot indicator, then leads to
 * ProfileTopLayerActivity on the clients screen. onCreate builds the adapter and sets it on the
 * pager before the listeners are attached. Each page selection moves the selected dot and
 * crossfades between the indicator icon layout and the Next button, which is brought in on the
 * last page. Tapping Next starts the next screen and finishes this one.
 */
package brirevio.anim8.com.anim8.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View

import brirevio.anim8.com.anim8.CLIENTS_SCREEN
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.ui.adapter.ViewPageAdapter
import brirevio.anim8.com.anim8.ui.fragment.SliaderFragmentOne
import brirevio.anim8.com.anim8.ui.fragment.SliderFragmentThree
import brirevio.anim8.com.anim8.ui.fragment.SliderFragmentTwo
import brirevio.anim8.com.anim8.utils.AppUtils

import kotlinx.android.synthetic.main.activity_image_slider_avtivity.*

class ImageSliderAvtivity : AppCompatActivity() {

    // Filled with three fragments by addPagerFragments and then set on viewPager in initData.
    private lateinit var pagerAdapterView: ViewPageAdapter
    private var fragment: SliaderFragmentOne? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider_avtivity)
        init()
    }

    fun init() {
        initData()
        initAction()
    }

    private fun initAction() {
        // The page listener is added only when the pager view is found; btnNext is used without
        // such a check.
        if (viewPager != null)
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    onPageSelectedChange(position)
                }
            })

        // finish removes the slider, so going back from the next screen does not return here.
        btnNext.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, ProfileTopLayerActivity::class.java)
            intent.putExtra("type", CLIENTS_SCREEN)
            AppUtils.startActivityRightToLeft(this, intent)
            finish()
        })


    }

    // Page 0 only moves the dots and leaves the button and icon layout as they are. For example,
    // swiping from page 2 to page 1 finds btnNext visible, fades it out and fades the icons in.
    // Arriving at page 1 from page 0 normally finds the button already hidden, so no animation
    // restarts. Page 2 always runs the swap without a check.
    private fun onPageSelectedChange(position: Int) {
        when (position) {

            0 -> {
                firstDotImageView.setImageResource(R.drawable.drawable_indicator_selected)
                secondDotImageView.setImageResource(R.drawable.drawable_indicator_not_selected)
                thirdDotImageView.setImageResource(R.drawable.drawable_indicator_not_selected)
            }
            1 -> {
                firstDotImageView.setImageResource(R.drawable.drawable_indicator_not_selected)
                secondDotImageView.setImageResource(R.drawable.drawable_indicator_selected)
                thirdDotImageView.setImageResource(R.drawable.drawable_indicator_not_selected)

                if (btnNext.visibility == View.VISIBLE) {
                    hideAnimation(btnNext)
                    visibleAnimation(viewPagerIndicatorIconsLayout)
                }

            }
            2 -> {
                firstDotImageView.setImageResource(R.drawable.drawable_indicator_not_selected)
                secondDotImageView.setImageResource(R.drawable.drawable_indicator_not_selected)
                thirdDotImageView.setImageResource(R.drawable.drawable_indicator_selected)
                hideAnimation(viewPagerIndicatorIconsLayout)
                visibleAnimation(btnNext)
            }
        }
    }

    fun hideAnimation(view: View) {


        // Fades to alpha 0 and sets GONE only when the animation ends, so the view keeps its space
        // during the fade; translationY(0f) holds it at its resting offset.
        view.animate()
                .translationY(0f)
                .alpha(0.0F)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        view.visibility = View.GONE

                    }
                })


    }

    fun visibleAnimation(view: View) {


        // VISIBLE is applied at once, so a page change during the animation sees the view as shown.
        view.visibility = View.VISIBLE
        // Fades back to alpha 1; the end listener applies VISIBLE again once the fade completes.
        view.animate()
                .translationY(0f)
                .alpha(1.0F)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        view.visibility = View.VISIBLE

                    }
                })


    }


    private fun addPagerFragments() {
        // The order of the addFragments calls sets pager positions 0, 1 and 2, which
        // onPageSelectedChange maps to the three dots.
        pagerAdapterView = ViewPageAdapter(supportFragmentManager)
        pagerAdapterView.addFragments(SliaderFragmentOne.newInstance())
        pagerAdapterView.addFragments(SliderFragmentTwo.newInstance())
        pagerAdapterView.addFragments(SliderFragmentThree.newInstance())

    }


    private fun zoomOutTransformation(page: View, position: Float) {

        when {
            position < -1 -> {    // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.alpha = 0f
            }
            position <= 1 -> { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                val scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position))
                page.scaleX = scaleFactor
                page.scaleY = scaleFactor

                // Fade the page relative to its size.
                page.alpha = Math.max(MIN_ALPHA, 1 - Math.abs(position))
            }
            else -> {
                page.alpha = 0f
            }
        }
    }

    private fun initData() {

        fragment = SliaderFragmentOne()
        addPagerFragments()
        // The adapter must be built by addPagerFragments before this assignment, since
        // pagerAdapterView is lateinit.
        viewPager.adapter = pagerAdapterView

    }

    companion object {
        private const val MIN_SCALE = 0.65f
        private const val MIN_ALPHA = 0.3f
    }
}
