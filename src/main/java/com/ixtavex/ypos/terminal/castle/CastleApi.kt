/*
 * Retrofit endpoint that posts one fail report as JSON; callers ignore the response body.
 */
package com.ixtavex.ypos.terminal.castle

import retrofit2.http.Body
import retrofit2.http.POST
import rx.Observable

interface CastleApi {

    @POST("api/reportPsFail")
    fun reportPsFail(@Body request: ReportPsFailRequest): Observable<Any>

}
