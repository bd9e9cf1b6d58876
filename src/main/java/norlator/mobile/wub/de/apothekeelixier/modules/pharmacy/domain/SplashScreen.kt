package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/** The pharmacy's own splash screen: one image per screen width. */
@Parcelize
data class SplashScreen(
    @SerializedName("enabled") val isEnabled: Boolean,
    val screens: List<SplashImage>?
) : Parcelable {

    @Parcelize
    data class SplashImage(val width: Int, val url: String) : Parcelable
}
