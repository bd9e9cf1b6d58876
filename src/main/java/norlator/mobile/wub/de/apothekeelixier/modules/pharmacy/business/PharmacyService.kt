package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The server's pharmacy endpoints: search, and one pharmacy's details with its app configuration. */
interface PharmacyService {

    /** Pharmacies whose name, street, city or postal code contain [query]. */
    @GET("pharmacies")
    fun searchByText(@Query("q") query: String): Single<List<PharmacySearch>>

    /** Pharmacies within [radiusKm] of the position, nearest first. */
    @GET("pharmacies")
    fun searchByLocation(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("radius") radiusKm: Double
    ): Single<List<PharmacySearch>>

    /** Fails with HTTP 404 for an unknown customer number. */
    @GET("pharmacies/{customerNumber}")
    fun getPharmacyDetails(@Path("customerNumber") customerNumber: String): Single<PharmacyDetails>
}
