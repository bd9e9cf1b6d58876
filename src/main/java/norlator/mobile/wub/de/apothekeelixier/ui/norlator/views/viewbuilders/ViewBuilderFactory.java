/*
 * Maps a widget to the renderer that draws it, chosen by the widget's kind. Master, gallery and
 * audio kinds get their own renderer, UNKNOWN gets null, and every other kind falls back to the
 * home screen widget factory. The four renderers come in through the constructor and are shared by
 * all calls.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders;

import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget;
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseWidgetRenderer;
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget.HomeScreenMasterWidgetRenderer;
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget.HomeScreenWidgetFactory;

/** Hands out the renderer of a widget's kind; null for a kind without one. */
public class ViewBuilderFactory {

    private final HomeScreenWidgetFactory homeScreenWidgetFactory;
    private final HomeScreenMasterWidgetRenderer masterWidgetRenderer;
    private final GalleryViewBuilder galleryViewBuilder;
    private final AudioViewBuilder audioViewBuilder;

    public ViewBuilderFactory(HomeScreenWidgetFactory homeScreenWidgetFactory,
                              HomeScreenMasterWidgetRenderer masterWidgetRenderer,
                              GalleryViewBuilder galleryViewBuilder,
                              AudioViewBuilder audioViewBuilder) {
        this.homeScreenWidgetFactory = homeScreenWidgetFactory;
        this.masterWidgetRenderer = masterWidgetRenderer;
        this.galleryViewBuilder = galleryViewBuilder;
        this.audioViewBuilder = audioViewBuilder;
    }

    public BaseWidgetRenderer<Widget> getRenderer(Widget widget) {
        switch (widget.getKind()) {
            case MASTER:
                return of(masterWidgetRenderer);
            case GALLERY:
                return of(galleryViewBuilder);
            case AUDIO:
                return of(audioViewBuilder);
            // Callers must check for null here: an unknown kind has no renderer, while other
            // unlisted kinds reach the default branch.
            case UNKNOWN:
                return null;
            default:
                return of(homeScreenWidgetFactory);
        }
    }

    /**
     * Widens the renderer's type parameter to Widget so that all branches share one return type;
     * the cast is unchecked, so each renderer must only receive widgets of its own kind.
     */
    @SuppressWarnings("unchecked")
    private static BaseWidgetRenderer<Widget> of(BaseWidgetRenderer<? extends Widget> renderer) {
        return (BaseWidgetRenderer<Widget>) renderer;
    }
}
