/*
 * Builds the Android views for home-screen widgets from HomeScreenWidget models. createView scales
 * the model's frame, applies the visibility rules, and returns null for widgets that must not
 * appear. Otherwise it builds an image widget when the model has no heading font, and a text
 * widget when it has one. Image widgets get a pressed highlight, a click action (open a URL,
 * navigate, or show a toast) and, for some kinds, cover images loaded asynchronously through
 * RxJava use cases. Text widgets fill their heading and body by kind, then TextAutoSizer shrinks
 * the text when it overflows the frame.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.TextViewCompat

import com.devspark.robototextview.widget.RobotoTextView

import org.threeten.bp.LocalDate

import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetIssueDescriptorsUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadFirstMagazineImageCoverUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenWidgetImageProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.WidgetVisibilityRules
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseWidgetRenderer
import norlator.mobile.wub.de.apothekeelixier.ui.commons.UrlOpener
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionCallback
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionHelper
import norlator.mobile.wub.de.apothekeelixier.utils.ScreenSizeManager
import norlator.mobile.wub.de.apothekeelixier.utils.hours.MissingOpeningElementsException
import norlator.mobile.wub.de.apothekeelixier.utils.hours.PharmacyHoursFormatter

import com.devspark.robototextview.RobotoTypefaces

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer

import java.text.ParseException

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * One factory can render many widgets, but it keeps a single disposable. Each magazine cover load
 * therefore cancels the previous one on the same factory.
 */
class HomeScreenWidgetFactory(
    private val navigationHelper: PharmacyNavigator,
    private val screenSizeManager: ScreenSizeManager,
    private val homeScreenWidgetImageProvider: HomeScreenWidgetImageProvider,
    private val getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase,
    private val loadFirstMagazineImageCoverUseCase: LoadFirstMagazineImageCoverUseCase,
    private val norlatorImageLoader: NorlatorImageLoader
) : BaseWidgetRenderer<HomeScreenWidget>() {

    /**
     * Starts out already disposed, so the first dispose() call in loadMagazineCover does nothing.
     */
    private var disposable: Disposable = Disposables.disposed()

    /**
     * Returns null when the widget is to be skipped. details must be non-null, because the !!
     * throws otherwise.
     */
    override fun createView(model: HomeScreenWidget,
                            parentLayout: ViewGroup, context: Context,
                            details: PharmacyDetails?): View? {
        val config = details!!.appConfig
        val rules = WidgetVisibilityRules(config, screenSizeManager.isTablet)

        // Model units are scaled and then truncated toward zero. For example, a width of 101 with
        // a scale factor of 1.333 gives 134.63, which becomes 134 px.
        val frameWidth = (model.frame.width() * DimensionUtils.scaleFactor()).toInt()
        val frameHeight = (model.frame.height() * DimensionUtils.scaleFactor()).toInt()

        // Replacement rules run before the disabled and unsupported checks, so those checks see
        // the model after the rules have been applied to it.
        rules.applyReplacementRules(model)
        if (rules.isDisabledEntirely(model)
                || rules.isUnsupported(model.kind)) {
            return null
        }
        // Any non-null headingFont makes this a text widget, whatever its kind. A null headingFont
        // makes it an image widget.
        return if (model.headingFont == null) {
            createImageWidgetView(model, rules, parentLayout, context, details, frameWidth, frameHeight)
        } else {
            createTextWidgetView(model, parentLayout, context, details, frameWidth, frameHeight)
        }
    }

    private fun createImageWidgetView(widget: HomeScreenWidget, rules: WidgetVisibilityRules, group: ViewGroup, context: Context,
                                      details: PharmacyDetails,
                                      frameWidth: Int,
                                      frameHeight: Int): View {
        // Evaluated once, when the view is built. The click listener below uses this captured
        // value instead of asking the rules again on each tap.
        val isVisibleNonFunctional = rules.isVisibleButUnavailable(widget)
        val layout = LayoutInflater.from(context)
                .inflate(R.layout.hs_widget_layout, group, false) as FrameLayout

        val layoutParams = RelativeLayout.LayoutParams(frameWidth, frameHeight)
        layout.layoutParams = layoutParams

        // Unanchored widgets take their position from the frame's scaled left and top. Anchored
        // widgets are placed from the anchor type and the already-scaled size.
        if (widget.anchorType == HomeScreenWidget.AnchorType.NONE) {
            layout.x = DimensionUtils.scaledX(widget.frame.left)
            layout.y = DimensionUtils.yPosition(widget.frame.top).toFloat()
        } else {
            layout.x = DimensionUtils.anchoredX(widget.anchorType, frameWidth)
            layout.y = DimensionUtils.anchorToY(widget.anchorType, frameHeight).toFloat()
        }

        // The background image view fills the whole widget and receives the clicks.
        val backgroundFrame: ImageView = layout.findViewById(R.id.hs_function_frame)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        backgroundFrame.layoutParams = params

        loadBackgroundImage(backgroundFrame, widget, homeScreenWidgetImageProvider)
        // LINK_BUTTON opens widget.link, and CHAT opens the chat URL from the app config. Every
        // other kind navigates, or shows a toast if the widget is visible but unavailable. A
        // missing chat config or a null URL makes the tap do nothing.
        backgroundFrame.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val clickUrl: String?
                if (widget.kind == WidgetKind.LINK_BUTTON) {
                    clickUrl = widget.link
                } else if (widget.kind == WidgetKind.CHAT) {
                    val chat = details.appConfig.chat
                    if (chat == null) {
                        return
                    }
                    clickUrl = chat.url
                } else {
                    if (!isVisibleNonFunctional) {
                        navigateTo(widget.kind, details)
                    } else {
                        Toast.makeText(context, R.string.feature_not_available, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                if (clickUrl == null) {
                    return
                }

                UrlOpener(context, clickUrl).openUrl()
            }
        })

        // Only the pressed state has a drawable. The highlight colour therefore appears while the
        // widget is pressed, and nothing is drawn in any other state.
        val bg = StateListDrawable()
        bg.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(widget.highlightColor))
        backgroundFrame.setBackground(bg)

        // The cover's size is truncated to whole pixels, but its x and y offsets inside the widget
        // keep their fractional scaled values.
        if (widget.kind == WidgetKind.NORLATOR || widget.kind == WidgetKind.MAGAZINES) {
            // NORLATOR and MAGAZINES widgets must carry an imageFrame, or this throws.
            val imageFrameWidth = (widget.imageFrame!!.width() * DimensionUtils.scaleFactor()).toInt()
            val imageFrameHeight = (widget.imageFrame!!.height() * DimensionUtils.scaleFactor()).toInt()
            val coverImageFrame: ImageView = layout.findViewById(R.id.hs_image_frame)
            val coverLayoutParams = FrameLayout.LayoutParams(imageFrameWidth, imageFrameHeight)
            coverImageFrame.layoutParams = coverLayoutParams
            coverImageFrame.x = widget.imageFrame!!.left * DimensionUtils.scaleFactor()
            coverImageFrame.y = widget.imageFrame!!.top * DimensionUtils.scaleFactor()
            coverImageFrame.visibility = View.VISIBLE

            // Both cover loads are asynchronous. The image view is returned before its picture
            // arrives.
            if (widget.kind == WidgetKind.MAGAZINES) {
                loadMagazineCover(widget, coverImageFrame)
            }

            if (widget.kind == WidgetKind.NORLATOR) {
                loadNorlatorCover(widget, coverImageFrame)
            }
        }

        // The badge frame is sized and shown only when the model defines one. Otherwise it is left
        // exactly as the inflated layout declares it.
        if(widget.badgeFrame != null){
            val badgeFrameWidth = (widget.badgeFrame!!.width() * DimensionUtils.scaleFactor()).toInt()
            val badgeFrameHeight = (widget.badgeFrame!!.height() * DimensionUtils.scaleFactor()).toInt()
            val badgeImageFrame: FrameLayout = layout.findViewById(R.id.hs_badge_frame)
            val badgeLayoutParams = FrameLayout.LayoutParams(badgeFrameWidth, badgeFrameHeight)
            badgeImageFrame.layoutParams = badgeLayoutParams
            badgeImageFrame.x = widget.badgeFrame!!.left * DimensionUtils.scaleFactor()
            badgeImageFrame.y = widget.badgeFrame!!.top * DimensionUtils.scaleFactor()
            badgeImageFrame.visibility = View.VISIBLE
        }

        return layout
    }

    /**
     * Requires fontAlignment and bodyFont to be set, or the !! below throws. headingFont is
     * already known to be non-null, because createView only sends such models here.
     */
    private fun createTextWidgetView(widget: HomeScreenWidget, group: ViewGroup, context: Context, details: PharmacyDetails, frameWidth: Int, frameHeight: Int): View {
        val layout = LayoutInflater.from(context).inflate(R.layout.hs_openhrs_layout, group, false) as LinearLayout
        layout.layoutParams = RelativeLayout.LayoutParams(frameWidth, frameHeight)
        if (widget.anchorType == HomeScreenWidget.AnchorType.NONE) {
            layout.x = DimensionUtils.scaledX(widget.frame.left)
            layout.y = DimensionUtils.yPosition(widget.frame.top).toFloat()
        } else {
            layout.x = DimensionUtils.anchoredX(widget.anchorType, frameWidth)
            layout.y = DimensionUtils.anchorToY(widget.anchorType, frameHeight).toFloat()
        }

        val headingView: RobotoTextView = layout.findViewById(R.id.hs_widget_heading_text)
        val bodyView: RobotoTextView = layout.findViewById(R.id.hs_widget_body_text)

        // Sizes are shrunk more on tablets than on phones. For example, a heading size of 20
        // becomes 15 dip on a tablet and 17 dip on a phone.
        val fontFactor = if (screenSizeManager.isTablet) 0.75f else 0.85f

        headingView.setGravity(widget.fontAlignment!!.alignment)
        headingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, widget.headingFontSize * fontFactor)
        headingView.setTextColor(widget.headingColor)
        RobotoTypefaces.setUpTypeface(headingView, RobotoTypefaces.obtainTypeface(context, widget.headingFont!!.typeface))
        // Adds no extra spacing and applies a 1.55 line-height multiplier. The body view uses the
        // same values.
        headingView.setLineSpacing(0f, 1.55f)

        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, widget.bodyFontSize * fontFactor)
        bodyView.setGravity(widget.fontAlignment!!.alignment)
        bodyView.setTextColor(widget.bodyColor)
        RobotoTypefaces.setUpTypeface(bodyView, RobotoTypefaces.obtainTypeface(context, widget.bodyFont!!.typeface))
        bodyView.setLineSpacing(0f, 1.55f)

        // Each supported kind fills its own heading and body. Any other kind keeps whatever text
        // the inflated layout contains.
        if (widget.kind == WidgetKind.OPENING_HRS) {
            headingView.setText(R.string.hs_open_hrs_heading)
            AppLog.d(null, "Font sizes for widget " + widget.headingFontSize + " " + widget.bodyFontSize)
            val description = PharmacyHoursFormatter.getOpeningHoursText(details.openingHours, context)
            bodyView.text = (description)
        } else if (widget.kind == WidgetKind.TODAY_OPENING_HRS) {
            // The heading is set only after the formatter succeeds. On either exception, both
            // views keep their layout defaults, and the widget is still returned and shown.
            try {
                val openhrstext = PharmacyHoursFormatter
                        .getTodayOpeningText(LocalDate.now(), details.openingHours, context)
                bodyView.text = (openhrstext)
                headingView.setText(R.string.hs_open_hrs_heading)
            } catch (e: ParseException) {
                e.printStackTrace()
                AppLog.w(null, "Failed to create widget= "+widget.kind+", skipping...")
            } catch (e: MissingOpeningElementsException) {
                AppLog.w(null, "Failed to create widget= "+widget.kind+
                        " due to missing opening elements data - skipping...")
            }

        } else if (widget.kind == WidgetKind.EMERGENCY) {
            headingView.setText((R.string.hs_emergency_heading))
            // The whole text widget is clickable, not just one of its text views.
            layout.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // From Android M onward, the coarse-location request goes through
                            // PermissionHelper, and navigation to the emergency screen runs from
                            // the callback passed to it. On older versions the code navigates
                            // directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The context is cast to Activity, so this throws
                                // ClassCastException if the widget was built with a non-Activity
                                // context.
                                PermissionHelper.instance.requestSinglePermission(context as Activity,
                                        group,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        context.getString(R.string.permission_location),
                                        PermissionCallback { navigateTo(WidgetKind.EMERGENCY_WIDGET, details) })
                            } else {
                                if (bodyView.text != null) {
                                    navigateTo(WidgetKind.EMERGENCY_WIDGET, details)
                                }
                            }
                        }
                    })
        } else if (widget.kind == WidgetKind.INFO) {
            headingView.text = (details.name)
            AppLog.d(null, "Font sizes for widget " + widget.headingFontSize + " " + widget.bodyFontSize)
            // A null compact flag is treated as false, which selects the non-compact address text.
            val address = PharmacyHoursFormatter.getAddressText(details, widget.compact ?: false)
            bodyView.text = (address)
        }
        // A font size of 1 or less hides that text view. This lets a model show only a heading or
        // only a body.
        headingView.setVisible(widget.headingFontSize > 1)
        bodyView.setVisible(widget.bodyFontSize > 1)
        // Must run after the text, fonts and visibility have been set, because it decides by
        // measuring the views' current content.
        TextAutoSizer.autoSizeTexts(headingView, bodyView, layout)

        return layout
    }

    /**
     * Takes only the first descriptor the use case emits, or an error if none arrives. The
     * subscription is not stored in disposable, so loading a magazine cover never cancels it.
     * Errors are only logged.
     */
    @SuppressLint("CheckResult")
    private fun loadNorlatorCover(widget: HomeScreenWidget,
                                 imageView: ImageView) {

        getIssueDescriptorsUseCase
                .start()
                .firstOrError()
                .subscribe(
                        Consumer { issueDescription -> loadIssueImage(issueDescription, imageView) },
                        Consumer { throwable -> AppLog.e(this@HomeScreenWidgetFactory, "Problem with getting descriptor", throwable) }
                )
    }

    companion object TextAutoSizer {
        // Switches on uniform auto-sizing only when heading and body don't fit the layout height
        fun autoSizeTexts(headingView: TextView,
                          bodyView: TextView,
                          layout: ViewGroup) {
            // Each view is measured with its width capped at the layout's width and an unbounded
            // height. If the two heights fit in the layout's height, auto-sizing is turned off.
            // Otherwise both views switch to uniform auto-sizing between 4 and 16 sp in 1 sp
            // steps. For example, with a 120 px layout, a 40 px heading and a 90 px body total 130
            // px, so auto-sizing is turned on.
            val wrap = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val atMost = View.MeasureSpec.makeMeasureSpec(layout.layoutParams.width,
                    View.MeasureSpec.AT_MOST)
            bodyView.measure(atMost, wrap)
            headingView.measure(atMost, wrap)
            if (layout.layoutParams.height >= bodyView.measuredHeight + headingView.measuredHeight) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(headingView, 0)
                TextViewCompat.setAutoSizeTextTypeWithDefaults(bodyView, 0)
            } else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(bodyView, 4, 16, 1, TypedValue.COMPLEX_UNIT_SP)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(headingView, 4, 16, 1, TypedValue.COMPLEX_UNIT_SP)
            }
        }
    }

    /**
     * Nothing is loaded when the model has no background image, so the view shows only its pressed
     * highlight. Loading is delegated to ImageLoader through a BackgroundImageRunnable.
     */
    private fun loadBackgroundImage(view: ImageView, widget: HomeScreenWidget, imageProvider: HomeScreenWidgetImageProvider) {
        val backgroundImage = widget.backgroundImage
        if (backgroundImage != null) {
            ImageLoader.load(view, BackgroundImageRunnable(backgroundImage, view, imageProvider, widget))
        }
    }

    private fun loadMagazineCover(widget: HomeScreenWidget,
                                  coverImageFrame: ImageView) {
        // Cancels any cover load this factory started earlier before it starts the new one.
        disposable.dispose()

        // Errors only print a stack trace, and the cover view stays empty.
        disposable = loadFirstMagazineImageCoverUseCase
                .start()
                .subscribe(Consumer { url: String -> loadImageUrl(url, widget, coverImageFrame) }, Consumer(Throwable::printStackTrace))
    }

    /**
     * orEmpty turns a null issueId into an empty string, so both null and blank ids skip the image
     * load.
     */
    private fun loadIssueImage(descriptor: IssueDescriptor, view: ImageView) {
        if (descriptor.issueId.orEmpty().isNotBlank()) {
            norlatorImageLoader.load(view, descriptor)
        }
    }

    private fun loadImageUrl(url: String, widget: HomeScreenWidget, view: ImageView) {
        // A blank URL from the use case is skipped, and the cover frame stays visible but empty.
        if (url.isNotBlank()) ImageLoader.load(view, MagazineImageRunnable(url, widget))
    }

    /**
     * Kinds mapped to NO_NAVIGATION, and calls with null details, do nothing. The check compares
     * references, so it matches only that exact NO_NAVIGATION instance.
     */
    private fun navigateTo(kind: WidgetKind, details: PharmacyDetails?) {
        val appNavigation = kind.appNavigation
        if (appNavigation !== AppNavigation.NO_NAVIGATION && details != null) {
            navigationHelper.navigateTo(appNavigation, details)
        }
    }

}
