/*
 * Builds image URIs for list entries. A drug maps to a CDN image named by its PZN padded by
 * PaddingUtils, and a photo maps to a file URI of its stored path.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.net.Uri
import norlator.mobile.wub.de.apothekeelixier.utils.PaddingUtils
import java.io.File

fun Drug.getImageUrl(): Uri =
        Uri.parse(String.format("https://cdn8.apopixx.de/400/web_schraeg/110/%s.jpg", PaddingUtils.padLeft(pzn, "00000000")))

fun Item.getImageUrl(): Uri? = when (itemType) {
    Item.ItemType.DRUG -> drug?.getImageUrl()
    // A missing photo or path still yields a file URI for an empty path, not null.
    Item.ItemType.PHOTO -> Uri.fromFile(File(photo?.fullPath
            ?: ""))
    else -> null
}

val Item.imageUrl: Uri? @JvmName("itemImageUrl") get() = getImageUrl()
