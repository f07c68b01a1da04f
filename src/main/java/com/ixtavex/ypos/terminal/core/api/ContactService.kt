/*
 * Declares a Retrofit endpoint that form-encodes a string map, posts it to /contact.php and emits
 * the JSON reply as an RxJava Single.
 */
package com.ixtavex.ypos.terminal.core.api

import com.google.gson.JsonObject
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Single

interface ContactService {

    @FormUrlEncoded
    @Headers("NO-LOGGING-R: true")
    @POST("/contact.php")
    fun postContact(@FieldMap params: Map<String, String>) : Single<JsonObject>

}
