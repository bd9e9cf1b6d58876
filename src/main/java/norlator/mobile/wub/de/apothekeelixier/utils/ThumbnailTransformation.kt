/*
 * Adapts RoundedThumbnailTransform to Picasso's Transformation interface. It configures the
 * transform with the secondary widget colour and with the thumbnail edge size and corner radius
 * from resources, then forwards both transform and key to it.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.squareup.picasso.Transformation
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ThumbnailTransformation(context: Context) : Transformation {

    private val transformer = RoundedThumbnailTransform(
        ContextCompat.getColor(context, R.color.widget_secondary),
        context.resources.getDimensionPixelSize(R.dimen.thumbnail_edge_size),
        context.resources.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)
    )

    override fun transform(source: Bitmap): Bitmap {
        return transformer.transform(source)
    }

    /**
     * Picasso caches results by this key, so delegating it keeps cached entries tied to the
     * wrapped transform.
     */
    override fun key(): String {
        return transformer.key()
    }
}
