package norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.usecase

import android.content.Intent
import android.net.Uri
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import javax.inject.Inject

/** The dialer intent for a phone number; fails when there is no number. */
class GetPhoneIntentUseCase @Inject constructor() : IoMainSingle<Intent, String?> {

    override fun unscheduledStream(param: String?): Single<Intent> = Single.fromCallable {
        require(!param.isNullOrBlank()) { "No phone number" }
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + param.filter { it.isDigit() || it == '+' }))
    }
}
