/*
 * Each helper starts a Glide request from the given context into the ImageView, and they differ
 * only in options: a circle crop, a placeholder drawable or resource id, or GIF decoding. Glide
 * ties each load to the context's lifecycle and replaces any earlier load into the same view.
 */
package brirevio.anim8.com.anim8.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Loads chat images through Glide.
 */
object ImageUtils {

    fun displayRoundImageFromUrl(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).apply(RequestOptions.circleCropTransform()).into(imageView)
    }

    fun displayImageFromUrl(context: Context, url: String?, imageView: ImageView, placeholderDrawable: Drawable?) {
        Glide.with(context).load(url).apply(RequestOptions().placeholder(placeholderDrawable)).into(imageView)
    }

    fun displayImageFromUrlWithPlaceHolder(context: Context, url: String?, imageView: ImageView, placeholderResId: Int) {
        Glide.with(context).load(url).apply(RequestOptions().placeholder(placeholderResId)).into(imageView)
    }

    /**
     * Plays a GIF, showing the still thumbnail, when there is one, until it has loaded.
     */
    fun displayGifImageFromUrl(context: Context, url: String?, imageView: ImageView, thumbnailUrl: String?, placeholderDrawable: Drawable?) {
        // The thumbnail is requested as a GIF too, and the placeholder shows until either request
        // delivers.
        val request = Glide.with(context).asGif().load(url).apply(RequestOptions().placeholder(placeholderDrawable))
        (if (thumbnailUrl != null) request.thumbnail(Glide.with(context).asGif().load(thumbnailUrl)) else request).into(imageView)
    }
}
