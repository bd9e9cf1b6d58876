/*
 * Binds a gallery widget to a CarouselViewPager according to the widget's visibility on its page.
 * Each visibility emission either installs a fresh adapter and the gallery id, or removes both.
 * The adapter type comes from the widget's looping flag, through createAdapter.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import android.annotation.SuppressLint
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorGalleryWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorScreenWidget
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.GalleryPagerAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.LoopingGalleryAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.abstracts.CarouselViewPager
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class GalleryWidgetRules(
    private val isWidgetVisibleOnPageAutoDisposedOnDestroy: WidgetVisibleOnPageAutoDisposedOnDestroy
) : NorlatorScreenWidgetRules {

    @SuppressLint("CheckResult")
    override fun invoke(viewPager: View, model: NorlatorScreenWidget) {
        val pager = viewPager as? CarouselViewPager
        val galleryWidget = model as? NorlatorGalleryWidget
        // If the view or model type does not match, the pager is left untouched.
        if (pager != null && galleryWidget != null) {

            isWidgetVisibleOnPageAutoDisposedOnDestroy(model)
                .subscribe({ isVisible ->
                    val imagePaths = galleryWidget.imagePaths
                    if (isVisible) {
                        // A new adapter is built on every visible emission, so becoming visible
                        // again rebuilds the gallery from its image paths.
                        val adapter = createAdapter(galleryWidget, imagePaths)
                        pager.adapter = adapter
                        if (galleryWidget.isLooping) {
                            // A looping gallery starts at the position equal to the adapter's
                            // count instead of 0.
                            pager.currentItem = adapter.count
                        }
                        pager.id = R.id.gallery_id
                    } else {
                        // Hiding drops both the adapter and the id. A hidden pager then holds no
                        // pages and no longer matches lookups by R.id.gallery_id.
                        pager.adapter = null
                        pager.id = View.NO_ID
                    }
                }, ErrorConsumer())

        }
    }

    /**
     * The looping flag alone chooses the adapter class. Both adapters receive the same image paths
     * and widget bounds.
     */
    private fun createAdapter(widget: NorlatorGalleryWidget, pages: List<String>): PagerAdapter = when {
        widget.isLooping -> LoopingGalleryAdapter(pages, widget.bounds)
        else -> GalleryPagerAdapter(pages, widget.bounds)
    }

}
