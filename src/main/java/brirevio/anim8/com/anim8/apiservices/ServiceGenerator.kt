package brirevio.anim8.com.anim8.apiservices

import brirevio.anim8.com.anim8.AnimApplication
import brirevio.anim8.com.anim8.R

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ServiceGenerator {
    /**
     * The server's address. Null reads the setting R.string.base_url; tests may point it at their
     * own server.
     */
    var baseUrl: String? = null

    fun getClient(): Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl ?: AnimApplication.instance.getString(R.string.base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
}
