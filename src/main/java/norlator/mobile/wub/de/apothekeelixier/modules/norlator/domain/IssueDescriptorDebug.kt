/*
 * A debug variant of IssueDescriptor, built either from a local .tgz file or from a URL, which
 * takes its issueId from the file name or from the URL's last path segment. getTgzFile uses the
 * given file if there is one and otherwise falls back to the base location. isDownload is true
 * only for instances built with a URL. It replaces the base parcel layout, so it has to be read
 * back with its own CREATOR.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * Only apiSource, tgzFile and issueId cross a parcel. The other base fields come back at their
 * defaults.
 */
class IssueDescriptorDebug(
        val apiSource: String? = null,
        internal var tgzFile: File? = null
) : IssueDescriptor() {

    companion object {
        fun tgz(tgzFile: File): IssueDescriptorDebug {
            return IssueDescriptorDebug().apply {
                this.tgzFile = tgzFile
                this.issueId = tgzFile.name
            }
        }

        fun url(url: String): IssueDescriptorDebug {
            return IssueDescriptorDebug(apiSource = url).apply {
                val uri = Uri.parse(url)
                // A URL with no path segment, such as a bare host, gets the id "debug_url".
                this.issueId = uri.lastPathSegment ?: "debug_url"
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<IssueDescriptorDebug> = object : Parcelable.Creator<IssueDescriptorDebug> {
            // issueId is set after construction because it is not a constructor parameter here;
            // the read order matches writeToParcel.
            override fun createFromParcel(source: Parcel) = IssueDescriptorDebug(source.readString(), source.readSerializable() as File?)
                    .apply { issueId = source.readString() }

            override fun newArray(size: Int): Array<IssueDescriptorDebug?> = arrayOfNulls(size)
        }
    }

    override fun getTgzFile(context: Context): File = tgzFile ?: super.getTgzFile(context)

    fun isDownload() = apiSource != null

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(apiSource)
        out.writeSerializable(tgzFile)
        out.writeString(issueId)
    }

}
