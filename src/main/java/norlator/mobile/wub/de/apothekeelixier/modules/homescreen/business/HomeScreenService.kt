package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming

/** The server's pharmacy style: the home-screen definition and the images it names. */
interface HomeScreenService {

    /** The home-screen definition (JSON, kept as homescreen.json); 404 for an unknown customer number. */
    @GET("pharmacies/{customerNumber}/homescreen")
    fun getHomeScreen(@Path("customerNumber") customerNumber: String): Single<ResponseBody>

    /** An image of the style, by the name the definition gives. */
    @Streaming
    @GET("images/{name}")
    fun getImage(@Path("name") name: String): Single<ResponseBody>
}
