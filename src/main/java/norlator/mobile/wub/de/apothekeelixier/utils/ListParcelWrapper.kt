package norlator.mobile.wub.de.apothekeelixier.utils

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/** A list of items carried as one intent extra. */
@Parcelize
class ListParcelWrapper(val list: List<Item>) : Parcelable
