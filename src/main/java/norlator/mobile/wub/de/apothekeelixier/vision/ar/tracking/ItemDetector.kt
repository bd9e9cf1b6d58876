package norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.SparseArray
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.ar.business.ArPatternStore
import norlator.mobile.wub.de.apothekeelixier.modules.ar.models.ArPattern
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import javax.inject.Inject

/**
 * Recognises the AR patterns (printed pages) in camera frames. A pattern's picture and the frame (whole, and its
 * centre at two sizes, so the page may fill only part of the view) are each reduced to a 64-bit difference hash of
 * a 9 x 8 grid of mean brightness; a frame hash within [MAX_DISTANCE] bits of a pattern's hash finds that pattern.
 * The patterns come from the [ArPatternStore]; their pictures are loaded once, on the frame thread.
 */
class ItemDetector @Inject constructor(
    private val patternStore: ArPatternStore,
    private val client: OkHttpClient
) {

    /** The hash of each pattern's picture by pattern id, null when the picture could not be loaded. */
    private val patternHashes = HashMap<String, Long?>()

    /**
     * The patterns seen in a frame of [width] x [height] pixels whose brightness (0..255) [luminance] gives;
     * [rotation] (0..3, quarter turns clockwise) turns the frame upright. Each is put under its place in the pattern
     * list, which stays its tracking id while it is in view.
     */
    @Synchronized
    fun detect(width: Int, height: Int, rotation: Int, luminance: (x: Int, y: Int) -> Int): SparseArray<DetectionItem> {
        val found = SparseArray<DetectionItem>()
        val patterns = patternStore.patterns
        if (patterns.isEmpty() || width <= 0 || height <= 0) return found
        val frameHashes = CROPS.map { crop ->
            hash(crop) { s, t ->
                // (s, t) is a point of the upright frame, both 0..1; find it in the frame as the camera gave it.
                val (u, v) = when (rotation) {
                    1 -> t to 1f - s
                    2 -> 1f - s to 1f - t
                    3 -> 1f - t to s
                    else -> s to t
                }
                luminance((u * (width - 1)).toInt(), (v * (height - 1)).toInt())
            }
        }
        patterns.forEachIndexed { index, pattern ->
            val patternHash = hashOf(pattern) ?: return@forEachIndexed
            if (frameHashes.any { java.lang.Long.bitCount(it xor patternHash) <= MAX_DISTANCE }) {
                found.put(index, DetectionItem(ArVideoItem(pattern.videoUrl)))
            }
        }
        return found
    }

    private fun hashOf(pattern: ArPattern): Long? {
        // A picture that could not be loaded is not tried again: its id is kept with null.
        if (!patternHashes.containsKey(pattern.id)) {
            patternHashes[pattern.id] = loadPicture(pattern.imageUrl)?.let { bitmap ->
                hash(1f) { s, t ->
                    val pixel = bitmap.getPixel((s * (bitmap.width - 1)).toInt(), (t * (bitmap.height - 1)).toInt())
                    (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                }.also { bitmap.recycle() }
            }
        }
        return patternHashes[pattern.id]
    }

    private fun loadPicture(url: String): Bitmap? =
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) } else null
            }
        } catch (e: IOException) {
            AppLog.w(this, "Could not load AR pattern $url", e)
            null
        } catch (e: IllegalArgumentException) {
            AppLog.w(this, "Bad AR pattern url $url", e)
            null
        }

    /**
     * The difference hash of the centred part of an image, [crop] of each side (1 = all), whose brightness at (s, t),
     * both 0..1, [brightness] gives: a bit is set where a grid cell is darker than its right neighbour.
     */
    private fun hash(crop: Float, brightness: (s: Float, t: Float) -> Int): Long {
        val margin = (1f - crop) / 2f
        val cells = Array(GRID_ROWS) { row ->
            IntArray(GRID_COLUMNS) { column ->
                var sum = 0
                for (i in 0 until SAMPLES) {
                    for (j in 0 until SAMPLES) {
                        val s = margin + crop * (column + (j + 0.5f) / SAMPLES) / GRID_COLUMNS
                        val t = margin + crop * (row + (i + 0.5f) / SAMPLES) / GRID_ROWS
                        sum += brightness(s, t)
                    }
                }
                sum
            }
        }
        var hash = 0L
        for (row in 0 until GRID_ROWS) {
            for (column in 0 until GRID_COLUMNS - 1) {
                hash = hash shl 1
                if (cells[row][column] < cells[row][column + 1]) hash = hash or 1L
            }
        }
        return hash
    }

    private companion object {
        const val GRID_COLUMNS = 9
        const val GRID_ROWS = 8
        const val SAMPLES = 4
        const val MAX_DISTANCE = 10
        val CROPS = listOf(1f, 0.8f, 0.6f)
    }
}
