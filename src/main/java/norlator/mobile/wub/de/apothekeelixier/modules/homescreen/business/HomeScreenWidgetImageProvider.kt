package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business

import java.io.File
import javax.inject.Inject

/** Resolves a widget's background image name to its file in the pharmacy style. */
class HomeScreenWidgetImageProvider @Inject constructor(private val styleProvider: StyleProvider) {

    fun provide(name: String): File = File(styleProvider.provideStyle().rootPath, name)
}
