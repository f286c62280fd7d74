/*
 * Builds one Retrofit client for the museum API and runs every call through one pipeline. The
 * pipeline unwraps HttpResult, turns a nonzero code into ApiException, does the network work on
 * the IO scheduler and delivers to the HttpSubscriber on the main thread. Callers pass the
 * subscriber plus any query values and get nothing back. Results and failures arrive only through
 * the subscriber's callback.
 */
package com.calvonex.smart.kz.m.repository

import com.calvonex.smart.kz.m.base.BASE_URL
import com.calvonex.smart.kz.m.bean.ExhibitList
import com.calvonex.smart.kz.m.bean.ExhibitPOI
import com.calvonex.smart.kz.m.bean.MapInfo
import com.calvonex.smart.kz.m.bean.MapRoad
import com.calvonex.smart.kz.m.bean.MapService
import com.calvonex.smart.kz.m.repository.subscriber.HttpSubscriber
import com.calvonex.smart.kz.m.util.UserConfig
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The server's reply: code 0 with data, or another code with the reason in msg.
 */
class HttpResult<T>(val code: Int, val msg: String, val data: T)

/**
 * Carries a server refusal through the stream. HttpSubscriber reads the code and message back out
 * of it for the callback.
 */
class ApiException(val code: Int, msg: String) : RuntimeException(msg)

interface MuseumApi {
    @GET("api/exhibits")
    fun exhibitList(@Query("exhibition_id") exhibitionId: Int): Observable<HttpResult<ExhibitList>>

    @GET("api/pois")
    fun pois(): Observable<HttpResult<List<ExhibitPOI>>>

    @GET("api/maps")
    fun maps(): Observable<HttpResult<List<MapInfo>>>

    @GET("api/services")
    fun services(@Query("map_id") floor: Int): Observable<HttpResult<List<MapService>>>

    @GET("api/roads")
    fun roads(@Query("map_id") floor: Int): Observable<HttpResult<List<MapRoad>>>

    @GET("api/visit")
    fun visit(@Query("exhibit_id") exhibitId: Int, @Query("token") token: String): Observable<HttpResult<String>>
}

object HttpManager {
    /**
     * Built on first use and then kept. BASE_URL is read only at that moment, so changing
     * museum.server afterwards does not redirect requests.
     */
    private val api by lazy {
        Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(MuseumApi::class.java)
    }

    fun exhibitList(sub: HttpSubscriber<ExhibitList>, exhibitionId: Int) = request(api.exhibitList(exhibitionId), sub)

    fun reqExhibitsMapId(sub: HttpSubscriber<List<ExhibitPOI>>) = request(api.pois(), sub)

    fun mapList(sub: HttpSubscriber<List<MapInfo>>) = request(api.maps(), sub)

    fun mapServicePoint(sub: HttpSubscriber<List<MapService>>, floor: Int) = request(api.services(floor), sub)

    fun mapRoadList(sub: HttpSubscriber<List<MapRoad>>, floor: Int) = request(api.roads(floor), sub)

    /**
     * Sends the saved token. With no user signed in it is the empty string, so the request still
     * goes out with an empty token.
     */
    fun visitExhibit(sub: HttpSubscriber<String>, exhibitId: Int) = request(api.visit(exhibitId, UserConfig.getToken()), sub)

    /**
     * The subscriber's type parameter must match the data type inside the HttpResult, which the
     * signature ties together.
     */
    private fun <T> request(observable: Observable<HttpResult<T>>, sub: HttpSubscriber<T>) {
        // Example: a reply of code 500 with msg Busy throws ApiException(500, "Busy"), which
        // reaches the subscriber as onError(500, "Busy"). Code 0 passes data on to onNext.
        // observeOn comes after subscribeOn, so the callback runs on the main thread and may touch
        // views.
        observable.map { if (it.code != 0) throw ApiException(it.code, it.msg) else it.data }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sub)
    }
}
