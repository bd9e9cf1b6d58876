package norlator.mobile.wub.de.apothekeelixier.ui.start

import com.bumptech.glide.load.Key
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.SplashScreen
import java.security.MessageDigest

/** Glide's cache signature of one splash image: a new url or width loads the image anew. */
data class SplashImageOptions(private val image: SplashScreen.SplashImage) : Key {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("${image.url}#${image.width}".toByteArray(Key.CHARSET))
    }
}
