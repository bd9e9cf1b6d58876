package norlator.mobile.wub.de.apothekeelixier.modules.onboarding

import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import kotlinx.android.parcel.Parcelize

/** One page of the onboarding tour: its picture and text; the last page offers the start button. */
@Parcelize
data class OnboardingPageInfo(
    @DrawableRes val imageRes: Int,
    @StringRes val titleRes: Int,
    val isLast: Boolean = false
) : Parcelable
