/*
 * Builds the home screen view from the style provider's home screen. It picks a layout definition
 * by night mode and device class, inflates the matching XML layout and loads the background image
 * into it. It then renders each supported widget into the widget container and passes the inflated
 * root to the caller's callback. `isTablet()` is read several times, so the layout resource, the
 * background view id and the chosen definition only match while `screenSizeManager` gives the same
 * answer throughout one call.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreen
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenDefinition
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders.ViewBuilderFactory
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.ScreenSizeManager
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import java.io.File

class HomeScreenManagerImpl(private val activity: AppCompatActivity,
                            private val viewBuilderFactory: ViewBuilderFactory,
                            private val screenSizeManager: ScreenSizeManager,
                            private val styleProvider: StyleProvider,
                            imageProvider: HomeScreenWidgetImageProvider) : HomeScreenManager {


    private fun getLayoutResId() = if (isTablet()) R.layout.homescreen_layout_tablet else R.layout.homescreen_layout

    /**
     * In night mode the dark variant for the current device class is preferred, and the light one
     * is used when no dark one is set. The light layout must be non-null whenever it is reached,
     * or `!!` throws.
     */
    private fun selectLayout(screen: HomeScreen): HomeScreenDefinition {
        val definition: HomeScreenDefinition

        // `uiMode` also carries the UI type bits, so only the night bits are kept before the
        // comparison.
        val mode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        if (mode == Configuration.UI_MODE_NIGHT_YES) {
            definition = if (!isTablet()) {
                // fall back to the light layout when no dark one is defined
                screen.smartphoneLayoutDark ?: screen.smartphoneLayout!!
            } else {
                // tablet
                screen.tabletLayoutDark ?: screen.tabletLayout!!
            }

        } else {
            definition = if (!isTablet()) {
                screen.smartphoneLayout!!
            } else {
                screen.tabletLayout!!
            }
        }


        return definition
    }

    /**
     * Throws if the style provider returns no home screen or the screen has no marker. The
     * callback runs synchronously at the end with a root view that has not been added to `parent`.
     */
    override fun initHomeScreen(height: Int, width: Int, parent: ViewGroup, pharmacy: PharmacyDetails, onHomeScreenReady: (view: View) -> Unit) {
        val screen = styleProvider.getHomeScreen()!!
        val definition = selectLayout(screen)

        // Passing `parent` with attachToRoot false resolves layout params from it, but leaves
        // adding the view to the callback's receiver.
        val layout = LayoutInflater.from(activity).inflate(getLayoutResId(), parent, false)

        val bgImageId = if (isTablet()) R.id.uiHomeScreenTabletBackgroundImage else R.id.uiHomeScreenPhoneBackgroundImage
        val imageView = layout.findViewById<ImageView>(bgImageId)

        ImageLoader.load(imageView) {
            // The background path is relative to the marker's root path. A missing
            // `backgroundImage` resolves to the root path itself.
            setFile(File(screen.marker!!.rootPath, definition.backgroundImage ?: ""))
            width(width)
            height(if (isTablet()) height else 0)
            cropped(isTablet())
        }

        // Only the phone layout has the FrameLayout id, so a null lookup falls through to the
        // tablet RelativeLayout. The result is used as a plain ViewGroup.
        val parentLayout = layout.findViewById<FrameLayout>(R.id.uiHomeScreenPhoneWidgetLayout) ?: layout.findViewById<RelativeLayout>(R.id.uiHomeScreenWidgetTabletLayout)

        val widgetList = ArrayList<Widget>()
        // The first pass drops UNKNOWN kinds and kinds without a renderer. That is why the second
        // pass can call `getRenderer` without a null check.
        for (widget in definition.widgetsProper) {

            // ignore unknown widgets and those that do not have a view builder
            if (!widget.isKnownWidget() || viewBuilderFactory.getRenderer(widget) == null) {
                AppLog.d(null, "Not found  ViewBuilder for ${widget.kind}")
            } else {
                widgetList.add(widget)
            }
        }
        for (widget in widgetList) {
            // A renderer may return no view, and then only that widget is skipped. Views are added
            // in definition order and tagged with their widget kind.
            val widgetView = viewBuilderFactory.getRenderer(widget).render(widget, parentLayout, activity, pharmacy) ?: continue
            widgetView.tag = widget.kind
            parentLayout.addView(widgetView)
        }

        onHomeScreenReady.invoke(layout)
    }


    private fun Widget.isKnownWidget(): Boolean {
        return (kind != WidgetKind.UNKNOWN)
    }


    private fun isTablet(): Boolean {
        return screenSizeManager.isTablet
    }


}
