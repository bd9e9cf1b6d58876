package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.business

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadFirstNorlatorIssueDescriptorUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadFirstMagazineImageCoverUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenWidgetImageProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.WidgetVisibilityRules
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.NewHomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.NorlatorButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.MagazinesButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.StandardButtonWidgetView
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.widgets.WidgetRules
import norlator.mobile.wub.de.apothekeelixier.ui.commons.UrlOpener
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import io.reactivex.disposables.CompositeDisposable
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * This class implements specific widget functionality for [ButtonWidget].
 *
 * @property navigationHelper navigates to the screen behind a widget
 * @property deviceType a class to check whether we are running on a tablet or phone
 * @property loadFirstMagazineImageCoverUseCase loads the image cover for the magazines button widget
 */
class WidgetBinder(
    private val navigationHelper: PharmacyNavigator,
    private val deviceType: DeviceType,
    private val loadFirstMagazineImageCoverUseCase: LoadFirstMagazineImageCoverUseCase,
    private val loadFirstNorlatorIssueDescriptorUseCase: LoadFirstNorlatorIssueDescriptorUseCase,
    private val homeScreenWidgetImageProvider: HomeScreenWidgetImageProvider,
    private val norlatorImageLoader: NorlatorImageLoader
) : WidgetRules {

    /**
     * Holds the subscriptions of the cover and issue image loads started while binding.
     */
    private val disposables = CompositeDisposable()
    
    /**
     * In this method we bind the click listener to the widget button so that we
     * trigger the onclick event of our [StandardButtonWidgetView].
     * @param view the widget view that was inflated and implements our [StandardButtonWidgetView]
     * @param buttonWidget the view model where we get the [AppNavigation]
     * @param pharmacyDetails the pharmacy the home screen acts on
     * @param rules the rules we apply to the widgets
     */
    private fun bindClickListener(
        view: StandardButtonWidgetView,
        buttonWidget: ButtonWidget,
        pharmacyDetails: PharmacyDetails,
        rules: WidgetVisibilityRules
    ) {
        // Read once at bind time, so the click handler uses the rules as they stood when the
        // widget was bound.
        val isButtonVisibleButUnavailable = rules.isVisibleButUnavailable(buttonWidget)

        // Branch order matters: link and chat widgets open their URL before availability is
        // checked, so they open even when the widget is visible but unavailable.
        view.onButtonWidgetClick = { clickedView ->
            val context = clickedView.context

            when {
                buttonWidget is ButtonWidget.LinkWidget -> {
                    val attachedUrl = buttonWidget.url
                    UrlOpener(context, attachedUrl).openUrl()
                }
                buttonWidget is ButtonWidget.ChatButtonWidget -> {
                    // With no chat configured, an empty string is passed to UrlOpener.
                    val chatUrl = pharmacyDetails.appConfig.chat?.url.orEmpty()
                    UrlOpener(context, chatUrl).openUrl()
                }
                // Any other widget navigates only when available; otherwise the "not available"
                // toast is shown.
                !isButtonVisibleButUnavailable -> {
                    val appNavigation = buttonWidget.kind
                    this.navigateTo(appNavigation, pharmacyDetails)
                }
                else -> Toast.makeText(context, R.string.feature_not_available, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Loads the first Norlator issue descriptor and puts its image into the button; on error it is
     * only logged and the button keeps its current image.
     */
    private fun loadNorlatorIssueImage(widget: NorlatorButtonWidget) {
        val disposable = loadFirstNorlatorIssueDescriptorUseCase
            .start()
            .subscribe({ issueDescriptor ->
                // Load the image of the loaded issue descriptor into the button's [ImageView]
                norlatorImageLoader.load(widget.buttonImageLoadTarget, issueDescriptor)
            } ) { e ->
                AppLog.e(this, "Problem with getting descriptor", e)
            }

        // Kept so the load belongs to this binder's subscriptions.
        disposable.addTo(disposables)
    }

    /**
     * This method loads the image cover to our widget view.
     * @param widget the widget view that will load the image cover
     */
    private fun loadMagazineCover(widget: MagazinesButtonWidget) {
        // Errors are only printed, leaving the widget without a cover.
        loadFirstMagazineImageCoverUseCase
            .start()
            .subscribe(
                { imageCover -> widget.buttonImage = imageCover },
                Throwable::printStackTrace
            )
            .addTo(disposables)
    }

    /**
     * This method will navigate to the [AppNavigation] of the widget kind.
     * @param kind the widget kind whose [AppNavigation] we navigate to
     * @param pharmacyDetails the pharmacy the home screen acts on
     */
    private fun navigateTo(kind: WidgetKind, pharmacyDetails: PharmacyDetails?) {
        val navigation = kind.appNavigation

        // A kind without navigation, or a missing pharmacy, makes the click do nothing.
        if (navigation != AppNavigation.NO_NAVIGATION && pharmacyDetails != null) {
            navigationHelper.navigateTo(navigation, pharmacyDetails)
        }
    }

    /**
     * We are using this method to show a background image, optionally with rounded corners.
     * @param view our view
     * @param buttonWidget we are taking out the background image from here
     */
    private fun applyBackgroundImage(view: View, buttonWidget: ButtonWidget) {
        // A null image counts as empty, and a blank or whitespace-only name skips the frame
        // entirely.
        val backgroundImage = buttonWidget.backgroundImage.orEmpty()

        // Only apply the background image when we really have one.
        if (backgroundImage.isBlank()) return

        // The button view must contain hs_function_frame for the background to be shown.
        val widgetFrameView = view.findViewById<ImageView>(R.id.hs_function_frame)

        ImageLoader.load(widgetFrameView) {
            setFile(homeScreenWidgetImageProvider.provide(backgroundImage))
            // Corners are rounded only when the widget asks for it.
            rounded(buttonWidget.rounded)
        }
    }

    /**
     * Based on the buttonWidget, bind the specific content of the button.
     * @param view the widget view to bind the content to
     * @param widget the button widget we chose
     */
    private fun bindButtonContent(
        view: StandardButtonWidgetView,
        widget: ButtonWidget) = when (widget) {
        is ButtonWidget.MagazinesWidget -> loadMagazineCover(view as MagazinesButtonWidget)
        is ButtonWidget.NorlatorWidget -> loadNorlatorIssueImage(view as NorlatorButtonWidget)
        else -> applyBackgroundImage(view, widget)
    }

    /**
     * Binds click handling and content to a [StandardButtonWidgetView] showing a [ButtonWidget].
     */
    override fun invoke(
        widgetView: View,
        widget: NewHomeScreenWidget,
        pharmacyDetails: PharmacyDetails) {
        // Rules are rebuilt on every bind from the pharmacy config and the device type.
        val widgetRules = WidgetVisibilityRules(pharmacyDetails.appConfig, deviceType.isTablet())
        (
                widgetView as? StandardButtonWidgetView)?.let { view ->
            bindClickListener(view, widget as ButtonWidget, pharmacyDetails, widgetRules)
            // bindButtonContent casts the view to MagazinesButtonWidget or NorlatorButtonWidget, so
            // the view builder must supply those types for those widgets. Views that are not a
            // StandardButtonWidgetView get no binding at all.
            bindButtonContent(view, widget)
        }
    }
}
