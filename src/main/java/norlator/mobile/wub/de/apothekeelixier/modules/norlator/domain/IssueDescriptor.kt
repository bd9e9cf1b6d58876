/*
 * Describes one downloadable issue, both as an ORMLite row keyed by issueId and as a Parcelable
 * passed between screens. The first seven characters of the id are read as year-month, and the
 * eighth character picks the number shown in the display name. The id, together with format and
 * resolution, also names the issue's directory and its .tgz file under the app's files dir.
 * flgShown records whether the issue still counts as new. writeToParcel and CREATOR must keep the
 * same field order, with an int marker before each nullable enum.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Every constructor parameter has a default, so Kotlin also generates the no-argument constructor
 * that ORMLite uses to build rows.
 */
@DatabaseTable
open class IssueDescriptor(

        @field:DatabaseField(columnName = IssueDescriptor.COLUMN_ID, id = true)
        var issueId: String? = null,

        @field:DatabaseField
        var lastOpened: Date? = null,

        @field:DatabaseField
        var format: Format? = null,

        @field:DatabaseField
        var resolution: Resolution? = null,

        @field:DatabaseField(columnName = COLUMN_DOWNLOAD_COMPLETE)
        var isFlgDownloadComplete: Boolean = false,

        @field:DatabaseField
        internal var flgShown: Boolean = false

): Parcelable {

    /**
     * getResolution returns the lowercase value, while getIssueDirectory uses the constant name
     * through toString.
     */
    enum class Resolution(private val resolution:String) {
        NORMAL("normal"), RETINA("retina");

        fun getResolution(): String {
            return resolution
        }
    }

    enum class Format(private val format:String) {
        IPAD("iPad"),ANDROID("android_tablet");

        fun getFormat(): String {
            return format
        }
    }


    /**
     * lastOpened is set to the current instant when the descriptor is created.
     */
    constructor(issueId: String, format: Format, resolution: Resolution): this() {
        this.issueId=issueId
        this.lastOpened= DateTimeUtils.toDate(Instant.now())
        this.format=format
        this.resolution=resolution
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getFormattedName(context: Context, locale: Locale): String {
        try {
            // A null issueId makes get(7) yield null, which falls to the throwing branch; an id
            // shorter than eight characters throws an index exception, which the outer catch also
            // handles.
            val version = when (issueId?.get(7)) {
                'a' -> 1
                'b' -> 15
                else -> throw IllegalStateException("Invalid issue ID format: " + issueId)
            }

            try {
                val dbDateFormat = SimpleDateFormat("yyyy-MM", locale)
                val dateFormat = SimpleDateFormat("MMMM", locale)
                // For example, "2019-03a" gives version 1 and the month name of "2019-03" in the
                // given locale, and both go into the string resource.
                val date = dbDateFormat.parse(issueId?.substring(0, 7))

                return context.getString(R.string.issue_descriptor_title_format, version, dateFormat.format(date))
            } catch (e: Exception) {
                throw IllegalStateException("Invalid issue ID format: " + issueId, e)
            }
        } catch (e: Exception) {
            // Any failure is logged and the raw id is returned instead; when issueId is null the
            // !! throws out of the method.
            AppLog.e(null, "getFormattedName exception", e)
            return issueId!!
        }

    }

    fun getIssueDirectory(context: Context): File {
        // Enum toString gives the constant name, so for example "2019-03a", ANDROID and RETINA
        // give "2019-03a_ANDROID_RETINA", and a null format or resolution is written as "null".
        return File(context.filesDir.absolutePath, "$issueId${"_"}$format${"_"}$resolution")
    }

    open fun getTgzFile(context: Context): File {
        return File(context.filesDir.absolutePath, "$issueId.tgz")
    }

    fun isNewIssue(): Boolean {
        return !flgShown
    }

    fun setShown(){
        flgShown = true
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(issueId)
        out.writeSerializable(lastOpened)

        // Writes 1 followed by the enum name, or 0 alone, so the reader knows whether a string
        // comes next.
        format?.let {
            out.writeInt(1)
            out.writeString(format!!.name)
        } ?: out.writeInt(0)

        resolution?.let {
            out.writeInt(1)
            out.writeString(resolution!!.name)
        } ?: out.writeInt(0)

        out.writeInt(if (isFlgDownloadComplete) 1 else 0)
        out.writeInt(if (flgShown) 1 else 0)
    }

    companion object {

        const val COLUMN_ID = "issue_id"

        const val COLUMN_DOWNLOAD_COMPLETE = "flgDownloadComplete"

        @JvmField
        val CREATOR: Parcelable.Creator<IssueDescriptor> = object : Parcelable.Creator<IssueDescriptor> {

            override fun createFromParcel(source: Parcel): IssueDescriptor {
            // Reads the fields in the order writeToParcel wrote them and restores each enum from
            // its name with valueOf.
            return IssueDescriptor(source.readString(), source.readSerializable() as Date?,
                    source.readInt().let {
                        when(it){
                            0 -> {
                                null
                            }
                            else -> {
                                Format.valueOf(source.readString()!!)
                            }
                        }
                    },
                    source.readInt().let {
                        when(it){
                            0 -> {
                                null
                            }
                            else -> {
                                Resolution.valueOf(source.readString()!!)
                            }
                        }
                    },
                    source.readInt() != 0,
                    source.readInt() != 0
            )
            }

            override fun newArray(size: Int): Array<IssueDescriptor?> {
                return arrayOfNulls(size)
            }
        }
    }
}
