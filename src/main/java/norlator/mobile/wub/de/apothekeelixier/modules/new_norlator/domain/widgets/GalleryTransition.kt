package norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets

/** How a gallery changes pictures: cross-fade or a 3-D card flip. */
enum class GalleryTransition { FADE, FLIP }
