/*
 * Shows an issue cover in an ImageView, preferring cover.png from the unpacked issue over the
 * server image, with a placeholder in both cases.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.business

import android.app.Application
import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import java.io.File
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** Loads an issue's cover: the cover of the unpacked issue when it is on the device, else the server's. */
class NorlatorImageLoader @Inject constructor(private val application: Application) {

    fun load(imageView: ImageView, descriptor: IssueDescriptor) {
        val localCover = File(descriptor.getIssueDirectory(application), COVER_FILE)
        ImageLoader.load(imageView) {
            // Existence is checked once, when the load is set up.
            if (localCover.exists()) {
                setFile(localCover)
            } else {
                // With issueId 42 the tail is "images/issue-42.png", appended directly to the
                // server_base_url string.
                url(application.getString(R.string.server_base_url) + "images/issue-" + descriptor.issueId + ".png")
            }
            placeholder(R.drawable.ic_newsplaceholder)
        }
    }

    companion object {
        private const val COVER_FILE = "cover.png"
    }
}
