package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.AppVersionCheck
import retrofit2.http.GET
import retrofit2.http.Query

/** Asks the server whether this app version is still served or must be upgraded. */
interface AppVersionService {

    @GET("app/version")
    fun checkVersion(@Query("version") version: String): Single<AppVersionCheck>
}
