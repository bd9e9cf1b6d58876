/*
 * Dagger module that wires the home screen's builders. It provides the ViewBuilderFactory behind
 * HomeScreenManagerImpl, and the HomeScreenInflater, which takes a different ViewBuilderFactory
 * from the widgets module. No provider here has a scope annotation, so each injection builds new
 * objects. The AppCompatActivity that two providers take must be bound by the component that
 * installs this module. The first factory bundles four builders, for widgets, the master widget,
 * gallery and audio.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen

import androidx.appcompat.app.AppCompatActivity
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetIssueDescriptorsUseCase
import norlator.mobile.wub.de.apothekeelixier.events.EventManager
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadFirstMagazineImageCoverUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadWithWidgetVisibilityRulesUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenManagerImpl
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenWidgetImageProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.StyleProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.business.HomeScreenInflater
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.widgets.WidgetRulesFactory
import norlator.mobile.wub.de.apothekeelixier.ui.article.navigation.ArticleNavigationController
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget.HomeScreenMasterWidgetRenderer
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget.HomeScreenWidgetFactory
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.usecase.LoadHomeScreenNewsListUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.usecase.LoadHomeScreenOffersUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders.AudioViewBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders.GalleryViewBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders.ViewBuilderFactory
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import norlator.mobile.wub.de.apothekeelixier.utils.ScreenSizeManager
import norlator.mobile.wub.de.apothekeelixier.modules.widgets.ViewBuilderFactory as NewViewBuilderFactory

/** The two home-screen builders HomeScreenFragment picks from: the old definition's renderers and the new inflater. */
@Module
object HomeScreenModule {

    /**
     * Within one factory, navigationHelper goes to both the widget factory and the master widget
     * renderer, and articleNavigationController and widgetController go to both the gallery and
     * audio builders, so those builders share the same instances. The four builders are passed in
     * a fixed positional order that ViewBuilderFactory's constructor expects.
     */
    @Provides
    fun viewBuilderFactory(
        navigationHelper: PharmacyNavigator,
        screenSizeManager: ScreenSizeManager,
        homeScreenWidgetImageProvider: HomeScreenWidgetImageProvider,
        getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase,
        loadFirstMagazineImageCoverUseCase: LoadFirstMagazineImageCoverUseCase,
        norlatorImageLoader: NorlatorImageLoader,
        loadHomeScreenNewsListUseCase: LoadHomeScreenNewsListUseCase,
        loadHomeScreenOffersUseCase: LoadHomeScreenOffersUseCase,
        articleNavigationController: ArticleNavigationController,
        widgetController: WidgetController,
        eventManager: EventManager
    ): ViewBuilderFactory = ViewBuilderFactory(
        HomeScreenWidgetFactory(
            navigationHelper,
            screenSizeManager,
            homeScreenWidgetImageProvider,
            getIssueDescriptorsUseCase,
            loadFirstMagazineImageCoverUseCase,
            norlatorImageLoader
        ),
        HomeScreenMasterWidgetRenderer(navigationHelper, loadHomeScreenNewsListUseCase, loadHomeScreenOffersUseCase),
        GalleryViewBuilder(articleNavigationController, widgetController),
        AudioViewBuilder(articleNavigationController, widgetController, eventManager)
    )

    /**
     * Takes the ViewBuilderFactory provided above and returns the implementation as the
     * HomeScreenManager interface, so injection sites depend only on the interface.
     */
    @Provides
    fun homeScreenManager(
        activity: AppCompatActivity,
        viewBuilderFactory: ViewBuilderFactory,
        screenSizeManager: ScreenSizeManager,
        styleProvider: StyleProvider,
        imageProvider: HomeScreenWidgetImageProvider
    ): HomeScreenManager =
        HomeScreenManagerImpl(activity, viewBuilderFactory, screenSizeManager, styleProvider, imageProvider)

    /**
     * This viewBuilderFactory is the widgets-module type imported as NewViewBuilderFactory, not
     * the one provided above, so its binding must come from another module of the same component.
     */
    @Provides
    fun homeScreenInflater(
        activity: AppCompatActivity,
        navigationHelper: PharmacyNavigator,
        viewBuilderFactory: NewViewBuilderFactory,
        widgetRulesFactory: WidgetRulesFactory,
        deviceType: DeviceType,
        styleProvider: StyleProvider,
        loadWithWidgetVisibilityRulesUseCase: LoadWithWidgetVisibilityRulesUseCase
    ): HomeScreenInflater = HomeScreenInflater(
        activity,
        navigationHelper,
        viewBuilderFactory,
        widgetRulesFactory,
        deviceType,
        styleProvider,
        loadWithWidgetVisibilityRulesUseCase
    )
}
