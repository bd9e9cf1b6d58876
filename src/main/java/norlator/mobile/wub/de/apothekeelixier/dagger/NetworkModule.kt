/*
 * Builds the single Retrofit client the app uses to talk to its server and creates each service
 * interface from it. Every provider is a singleton, so all services share one OkHttp client, one
 * Gson and one base url.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger

import android.app.Application
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.endpoints.InteractionService
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.AppVersionService
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

/** The app's server: one Retrofit on the base url of the setting server_base_url, and its services. */
@Module
object NetworkModule {

    @Provides
    @Singleton
    fun gson(): Gson = Gson()

    /**
     * A default OkHttpClient with no interceptors and the builder's default timeouts. As a
     * singleton, its connection pool is shared by all services.
     */
    @Provides
    @Singleton
    fun okHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

    /**
     * Retrofit rejects a base url that does not end in '/', so server_base_url must end with one.
     * The RxJava2 adapter lets service methods return RxJava types such as Single, and Gson parses
     * the bodies.
     */
    @Provides
    @Singleton
    fun retrofit(application: Application, client: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(application.getString(R.string.server_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    /**
     * retrofit.create builds a proxy whose methods turn into HTTP calls against the shared base
     * url.
     */
    @Provides
    @Singleton
    fun pharmacyService(retrofit: Retrofit): PharmacyService = retrofit.create(PharmacyService::class.java)

    @Provides
    @Singleton
    fun appVersionService(retrofit: Retrofit): AppVersionService = retrofit.create(AppVersionService::class.java)

    @Provides
    @Singleton
    fun drugService(retrofit: Retrofit): DrugService = retrofit.create(DrugService::class.java)

    @Provides
    @Singleton
    fun interactionService(retrofit: Retrofit): InteractionService = retrofit.create(InteractionService::class.java)
}
