package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import retrofit2.http.GET
import retrofit2.http.Query

/** The server's emergency duty pharmacies of a day (yyyy-MM-dd), nearest first. */
interface EmergencyPharmacyService {

    /** Near the place of a postal code, city or name; HTTP 404 when there is no such place. */
    @GET("emergency-pharmacies")
    fun searchByText(@Query("q") query: String, @Query("date") date: String): Single<List<EmergencyPharmacy>>

    @GET("emergency-pharmacies")
    fun searchByLocation(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("date") date: String
    ): Single<List<EmergencyPharmacy>>
}
