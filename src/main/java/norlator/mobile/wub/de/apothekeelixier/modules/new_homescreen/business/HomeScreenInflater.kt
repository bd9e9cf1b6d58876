package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.business

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadWithWidgetVisibilityRulesUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.StyleProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.HomeScreenLayout
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.widgets.ViewBuilderFactory
import norlator.mobile.wub.de.apothekeelixier.modules.widgets.WidgetRulesFactory
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.Disposables
import java.io.File
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * @property activity we need this for the inflation of the layout
 * @property styleProvider this is used to resolve files of the pharmacy style
 * @property loadWithWidgetVisibilityRulesUseCase we use this to get the home screen widgets
 * @constructor create a HomeScreenInflater, that implements the [HomeScreenManager].
 */
class HomeScreenInflater(
    private val activity: AppCompatActivity,
    navigationHelper: PharmacyNavigator,
    private val viewBuilderFactory: ViewBuilderFactory,
    private val widgetRulesFactory: WidgetRulesFactory,
    private val deviceType: DeviceType,
    private val styleProvider: StyleProvider,
    private val loadWithWidgetVisibilityRulesUseCase: LoadWithWidgetVisibilityRulesUseCase
) : HomeScreenManager {

    /**
     * Starts disposed, so that the first dispose()
     * in [initHomeScreen] does nothing.
     */
    private var disposable = Disposables.disposed()

    /**
     * The name is resolved relative to the pharmacy style's root folder; callers here only pass a
     * non-blank name.
     */
    private fun resolveFile(fileName: String?): File {
        return File(styleProvider.provideStyle().rootPath, fileName)
    }

    // The home screen layout depending on the device type.
    private val layoutId: Int
        get() = if (isTablet) R.layout.homescreen_layout_tablet else R.layout.homescreen_layout

    /**
     * An expression that allows access to if this [DeviceType] is explicitly a tablet device, or not.
     */
    private val isTablet: Boolean
        get() = deviceType.isTablet()

    /**
     * This method inflates the home screen with the widgets.
     * @param width the width of the inflated layout
     * @param height the height of the inflated layout
     * @param container here we put our whole layout
     * @param pharmacyDetails we are using it in many places
     * @param layout this is what we are adding to our container
     * @param onHomeScreenReady we know when our home screen is ready
     */
    private fun inflateHomeScreen(
        width: Int,
        height: Int,
        container: ViewGroup,
        pharmacyDetails: PharmacyDetails,
        layout: HomeScreenLayout,
        onHomeScreenReady: (View) -> Unit
    ) {
        // attachToRoot is false: the container only supplies layout params, and the caller
        // receives the view through onHomeScreenReady.
        val contentView = LayoutInflater
            .from(activity)
            .inflate(layoutId, container, false)

        // The phone layout holds a FrameLayout with the phone id, and the tablet layout holds a
        // RelativeLayout with the tablet id. The lookup falls back to the tablet id when the phone
        // id is absent.
        val widgetLayout: ViewGroup = contentView?.findViewById<FrameLayout>(R.id.uiHomeScreenPhoneWidgetLayout)
                ?: contentView.findViewById<RelativeLayout>(R.id.uiHomeScreenWidgetTabletLayout)

        // Create the widget and bind it to the data.
        layout.widgets.forEach { newHomeScreenWidget ->
            // Get the view builder by widget
            // Get the view widget from the view builder
            // Get the binded click listener from the widget rules
            viewBuilderFactory.builderFor(newHomeScreenWidget)
                .getView(
                    newHomeScreenWidget,
                    widgetLayout
                )?.let { widget ->
                    widgetRulesFactory.rulesFor(newHomeScreenWidget)
                        .invoke(
                            widget,
                            newHomeScreenWidget,
                            pharmacyDetails
                        )

                    // Widgets are added in the order of layout.widgets, after their rules are
                    // bound; a widget whose builder returns no view is skipped.
                    widgetLayout.addView(widget)
                }
        }

        val backgroundImage = layout.backgroundImage.orEmpty()

        // Only apply the background image when we really have one.
        if (backgroundImage.isNotBlank()) {
            // The id is chosen by device type to match the layout picked by layoutId.
            val widgetFrameView = contentView.findViewById<ImageView>(
                if (isTablet) {
                    R.id.uiHomeScreenTabletBackgroundImage
                } else {
                    R.id.uiHomeScreenPhoneBackgroundImage
                }
            )

            ImageLoader.load(widgetFrameView) {
                setFile(resolveFile(backgroundImage))
                // The image is sized to the width and height passed into initHomeScreen.
                width(width).height(height)
            }
        }

        // Called even when the layout has no widgets and no background image.
        onHomeScreenReady(contentView)
    }

    /**
     * This method is used to inflate the home screen for either a tablet or a phone.
     * @param parent each widget will be added to this parent view
     * @param pharmacy here we are getting the widget rules, based on the pharmacy
     * @param onHomeScreenReady receives the inflated home screen
     */
    override fun initHomeScreen(
        height: Int,
        width: Int,
        parent: ViewGroup,
        pharmacy: PharmacyDetails,
        onHomeScreenReady: (View) -> Unit
    ) {
        // Dispose any previous loading routine.
        // We can reuse the disposable here
        // as any previous is executed only once anyway.
        disposable.dispose()

        // Replacing the subscription means a later call cancels an earlier load, so only the
        // latest layout is inflated. On error the stack trace is printed and onHomeScreenReady is
        // never called.
        disposable = loadWithWidgetVisibilityRulesUseCase
            .start()
            .subscribe(
                { homeScreenLayout ->
                    inflateHomeScreen(
                        width,
                        height,
                        parent,
                        pharmacy,
                        homeScreenLayout,
                        onHomeScreenReady
                    )
                },
                ErrorConsumer("Could not init home screen") { it.printStackTrace() }
            )
    }
}
