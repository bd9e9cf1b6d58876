package norlator.mobile.wub.de.apothekeelixier.modules.ar.endpoints

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.ar.models.ArPattern
import retrofit2.http.GET

/** The server's AR data: the pages the scanner recognises. */
interface ArService {

    @GET("ar/patterns")
    fun getPatterns(): Single<List<ArPattern>>
}
