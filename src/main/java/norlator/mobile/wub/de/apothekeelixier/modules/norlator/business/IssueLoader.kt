/*
 * Turns an issue descriptor into an opened IssueContent. fetch first looks for the manifest in the
 * issue directory. Only when the manifest is missing does packedFile supply the tgz and unpack
 * write out its tar entries, using readBlock, tarString and copy. readArticles and readWidgets
 * then parse the manifest into articles, pages and widgets, the result is stored in content, and
 * each step is announced as a FetchSessionStatus. All of this runs on the subscribing thread,
 * including the blocking network call.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.business

import android.app.Application
import android.graphics.Rect
import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.FetchSessionStatus
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueArticle
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueContent
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptorDebug
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssuePage
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Audio
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Gallery
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Opens an issue: fetches its packed file (from the server, or from the URL of a debug issue), unpacks `<id>.tgz` into the issue directory and
 * reads its manifest `issue.json`. Keeps the open issue for the pages that show it.
 */
@Singleton
class IssueLoader @Inject constructor(private val application: Application, private val issueService: IssueService) {

    /** The issue opened last, null before the first one is read. */
    @Volatile
    var content: IssueContent? = null
        /**
         * Only fetch assigns it, and only after the whole manifest has parsed, so a failed fetch
         * leaves the previously opened issue in place.
         */
        private set

    /** Progress of opening [descriptor], from Started to Done (or Error), on the subscribing thread. */
    fun fetch(descriptor: IssueDescriptor): Observable<FetchSessionStatus> = Observable.create { emitter ->
        try {
            emitter.onNext(FetchSessionStatus.Started)
            val directory = descriptor.getIssueDirectory(application)
            // The manifest marks an issue as unpacked: when it exists, nothing is downloaded or
            // unpacked, even if the tgz is gone.
            if (!File(directory, MANIFEST).isFile) {
                unpack(packedFile(descriptor), directory)
                // Only this descriptor object gets the flag; nothing in this method stores it in
                // IssueDatabase.
                descriptor.isFlgDownloadComplete = true
            }
            emitter.onNext(FetchSessionStatus.IssueFile)
            val manifest = JSONObject(File(directory, MANIFEST).readText())
            emitter.onNext(FetchSessionStatus.IssueManifest)
            val issue = IssueContent(directory, readArticles(manifest.getJSONArray("articles"), directory))
            content = issue
            emitter.onNext(FetchSessionStatus.ArticleIssueManifest)
            // These come only after every article is parsed, one per article; three articles give
            // three ArticleComplete items and then Done.
            issue.articles.forEach { _ -> emitter.onNext(FetchSessionStatus.ArticleComplete) }
            emitter.onNext(FetchSessionStatus.Done)
            emitter.onComplete()
        } catch (e: Exception) {
            // Every failure, including a malformed manifest or a failed download, arrives as an
            // Error item followed by onComplete, never as onError, so subscribers must check for
            // Error.
            emitter.onNext(FetchSessionStatus.Error(e))
            emitter.onComplete()
        }
    }

    /**
     * Reuses an existing tgz. A debug descriptor is fetched from its apiSource only when
     * isDownload() is true, and any other descriptor comes from issueService.
     */
    private fun packedFile(descriptor: IssueDescriptor): File {
        val tgz = descriptor.getTgzFile(application)
        // The copy goes to the .part file first and is renamed afterwards, so the tgz path exists
        // only after a complete copy; the next attempt overwrites a leftover .part.
        val part = File(tgz.path + ".part")
        if (!tgz.isFile && descriptor is IssueDescriptorDebug && descriptor.isDownload()) {
            URL(descriptor.apiSource).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(tgz)
        } else if (!tgz.isFile && descriptor !is IssueDescriptorDebug) {
            // execute() blocks until the response arrives; a null issueId throws here and ends the
            // fetch with Error.
            val response = issueService.getIssueFile(descriptor.issueId!!).execute()
            // For example, a missing issue 42 fails with "Issue 42: HTTP 404".
            if (!response.isSuccessful) throw IOException("Issue ${descriptor.issueId}: HTTP ${response.code()}")
            response.body()!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(tgz)
        }
        // Covers every branch, for example a debug issue that is not downloaded and has no tgz, or
        // a rename that did not take place.
        if (!tgz.isFile) throw FileNotFoundException(tgz.absolutePath)
        return tgz
    }

    /** Unpacks a gzipped tar (plain ustar entries: files and directories). */
    private fun unpack(tgz: File, directory: File) {
        directory.mkdirs()
        GZIPInputStream(tgz.inputStream().buffered()).use { input ->
            val header = ByteArray(BLOCK)
            // Reading stops at the end of the stream or at a header whose first byte is zero, such
            // as the zero blocks that end a tar.
            while (readBlock(input, header) && header[0] != 0.toByte()) {
                // The ustar name (100 bytes at 0) is joined with the prefix (155 bytes at 345);
                // prefix "pages" and name "p1.jpg" give "pages/p1.jpg".
                val name = tarString(header, 0, 100).let { name ->
                    val prefix = tarString(header, 345, 155)
                    if (prefix.isEmpty()) name else "$prefix/$name"
                }
                // The size field is octal ASCII of 12 bytes at 124, cut at the first NUL, with
                // spaces trimmed; "00000001750" gives 1000, and an empty field gives 0.
                val size = tarString(header, 124, 12).trim().ifEmpty { "0" }.toLong(8)
                val target = File(directory, name)
                // An entry that resolves outside the issue directory, such as "../x", stops
                // unpacking with IOException.
                if (!target.canonicalPath.startsWith(directory.canonicalPath)) throw IOException("Bad entry $name")
                // Typeflag at 156: '5' is a directory, '0' or NUL is a regular file, and any other
                // type has its data read and dropped.
                when (header[156].toInt().toChar()) {
                    '5' -> target.mkdirs()
                    '0', '\u0000' -> {
                        // File entries may come before their directory entry, or with none at all.
                        target.parentFile?.mkdirs()
                        target.outputStream().use { out -> copy(input, out, size) }
                    }
                    else -> copy(input, null, size)
                }
                // Entry data is padded to 512 bytes: size 1000 leaves 1000 % 512 = 488, so 24
                // bytes are skipped, while size 1024 skips (512 - 0) % 512 = 0.
                copy(input, null, (BLOCK - size % BLOCK) % BLOCK)
            }
        }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until the block is full; it
     * returns false at end of stream and drops any partial block.
     */
    private fun readBlock(input: InputStream, block: ByteArray): Boolean {
        var read = 0
        while (read < block.size) {
            val n = input.read(block, read, block.size - read)
            if (n < 0) return false
            read += n
        }
        return true
    }

    /**
     * Moves exactly size bytes, or discards them when out is null; size 0 reads nothing, and an
     * early end of stream throws.
     */
    private fun copy(input: InputStream, out: OutputStream?, size: Long) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var left = size
        while (left > 0) {
            // Never reads past size, so the next tar header stays in the stream.
            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (n < 0) throw IOException("Truncated issue file")
            out?.write(buffer, 0, n)
            left -= n
        }
    }

    /**
     * A field ends at its first NUL or at its full length, whichever comes first, and is decoded
     * as UTF-8.
     */
    private fun tarString(header: ByteArray, offset: Int, length: Int): String {
        var end = offset
        while (end < offset + length && header[end] != 0.toByte()) end++
        return String(header, offset, end - offset, Charsets.UTF_8)
    }

    /**
     * Article and page indices are the positions in the JSON arrays, and they are passed to each
     * widget. A missing title becomes "", image is required, and thumbnail is null when it is
     * missing or empty. All paths are made absolute under the issue directory.
     */
    private fun readArticles(articles: JSONArray, directory: File): List<IssueArticle> =
        (0 until articles.length()).map { articleIndex ->
            val article = articles.getJSONObject(articleIndex)
            val pages = article.getJSONArray("pages")
            IssueArticle(article.optString("title"), (0 until pages.length()).map { pageIndex ->
                val page = pages.getJSONObject(pageIndex)
                IssuePage(
                    File(directory, page.getString("image")).absolutePath,
                    page.optString("thumbnail").takeIf { it.isNotEmpty() }?.let { File(directory, it).absolutePath },
                    readWidgets(page.optJSONArray("widgets") ?: JSONArray(), articleIndex, pageIndex, directory)
                )
            })
        }

    /**
     * Widgets of a missing or unknown type are dropped. Only "BLACK" gives a black button and only
     * "FLIP" a flip animation. Missing optional numbers become 0, looping becomes false, and
     * tapArea may be null.
     */
    private fun readWidgets(widgets: JSONArray, articleIndex: Int, pageIndex: Int, directory: File): List<Widget> {
        // The trailing separator lets a widget join directoryPath + path directly.
        val directoryPath = directory.absolutePath + File.separator
        return (0 until widgets.length()).mapNotNull { i ->
            val widget = widgets.getJSONObject(i)
            when (widget.optString("type")) {
                "audio" -> Audio(
                    articleIndex, pageIndex, rect(widget.getJSONArray("frame")), directoryPath, widget.getString("path"),
                    if (widget.optString("color") == "BLACK") Audio.PlayBtnColor.BLACK else Audio.PlayBtnColor.WHITE
                )
                "gallery" -> Gallery(
                    articleIndex, pageIndex, rect(widget.getJSONArray("frame")), widget.optJSONArray("tapArea")?.let { rect(it) },
                    directoryPath, widget.getJSONArray("paths").let { paths -> (0 until paths.length()).map { paths.getString(it) } },
                    widget.optBoolean("looping"), widget.optInt("showTime"), widget.optInt("animationTime"),
                    if (widget.optString("animation") == "FLIP") Gallery.GalleryAnimType.FLIP else Gallery.GalleryAnimType.FADE
                )
                else -> null
            }
        }
    }

    /** `[left, top, right, bottom]` in design units. */
    private fun rect(values: JSONArray) = Rect(values.getInt(0), values.getInt(1), values.getInt(2), values.getInt(3))

    /**
     * BLOCK is the tar block size, used for headers and padding.
     */
    private companion object {
        const val MANIFEST = "issue.json"
        const val BLOCK = 512
    }
}
