/*
 * Keeps one folder per customer number under filesDir/style, holding the downloaded home-screen
 * JSON and the images it names. update fetches the JSON for the current pharmacy and writes it. It
 * then downloads, one at a time, only the images not yet on disk. getHomeScreen reads the saved
 * JSON back and tags it with its folder. The folder is worked out from pharmacyManager's current
 * customer number at each call.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business

import android.app.Application
import io.reactivex.Completable
import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreen
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.Style
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The chosen pharmacy's style on disk (filesDir/style/<customer number>): homescreen.json as the server sends it with
 * the pharmacy, and the images it names.
 */
@Singleton
class StyleProvider @Inject constructor(
    private val application: Application,
    private val pharmacyManager: PharmacyManager,
    private val homeScreenService: HomeScreenService
) {

    /**
     * The path is built at each call, and the folder may not exist yet.
     */
    fun provideStyle(): Style = Style(styleDirectory().absolutePath)

    /** The installed home-screen definition; throws IOException when none was downloaded yet. */
    @Throws(IOException::class)
    fun getHomeScreen(): HomeScreen? {
        val style = provideStyle()
        // readText reads the whole file at once, using UTF-8 by default.
        val json = File(style.rootPath, HOME_SCREEN_FILE).readText()
        // The marker carries the style folder, so the parsed screen knows where its images lie; a
        // null parse stays null.
        return HomeScreenJson.parse(json)?.copy(marker = HomeScreen.Marker(style.rootPath))
    }

    /** Downloads the definition and its images into the style folder; an image that fails is left out. */
    fun update(): Completable = Completable.defer {
        // This runs inside defer, so each subscription uses the customer number current at that
        // moment.
        val directory = styleDirectory()
        homeScreenService.getHomeScreen(pharmacyManager.pharmacySetup.customerNumber)
            .map { body -> body.use { it.string() } }
            .flatMapCompletable { json ->
                directory.mkdirs()
                // The definition is saved before any image is fetched, so until the downloads
                // finish it may name images not yet on disk.
                File(directory, HOME_SCREEN_FILE).writeText(json)
                // Image names come from the freshly downloaded text; a definition that parses to
                // null yields no images.
                val names = HomeScreenJson.parse(json)?.let { HomeScreenJson.imageNames(it) } ?: emptySet()
                // Names whose file already exists are skipped, so a changed image kept under an
                // old name is never fetched again.
                Observable.fromIterable(names)
                    .filter { !File(directory, it).exists() }
                    .concatMapCompletable { name -> downloadImage(directory, name) }
            }
    }

    /**
     * Any error from the request, the copy or the rename is logged and swallowed, so one bad image
     * does not fail update.
     */
    private fun downloadImage(directory: File, name: String): Completable =
        homeScreenService.getImage(name)
            .doOnSuccess { body ->
                body.use {
                    // The image is written to "name.part" and renamed only when complete. A broken
                    // copy therefore never sits under the real name, which the exists check would
                    // then skip.
                    val part = File(directory, "$name.part")
                    part.outputStream().use { out -> it.byteStream().copyTo(out) }
                    // Throwing inside doOnSuccess turns the Single into an error, which is handled
                    // below.
                    if (!part.renameTo(File(directory, name))) throw IOException("Could not store style image $name")
                }
            }
            .ignoreElement()
            .doOnError { AppLog.e(this, "Could not load style image $name", it) }
            .onErrorComplete()

    /**
     * For example, customer number 12345 gives filesDir/style/12345.
     */
    private fun styleDirectory(): File =
        File(application.filesDir, "style/" + pharmacyManager.pharmacySetup.customerNumber)

    companion object {
        // update writes this file and getHomeScreen reads it.
        const val HOME_SCREEN_FILE = "homescreen.json"
    }
}
