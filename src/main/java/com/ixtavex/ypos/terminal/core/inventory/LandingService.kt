/*
 * Posts a contact form as a map of four named fields through a Retrofit service. Gson converts the
 * JSON reply and RxJava wraps the call in a Single. A single instance is created lazily on the
 * first getInstance call. Replies arrive on the Android main thread, so callers can update views
 * directly.
 */
package com.ixtavex.ypos.terminal.core.inventory

import com.google.gson.JsonObject
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.api.ContactService
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Single
import rx.android.schedulers.AndroidSchedulers

/**
 * Sends the sign-up form to the contact page of the landing site.
 */
class LandingService private constructor() {

    private val api: ContactService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(ThreadUtils.createOkHttpClient(null))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .build()
        .create(ContactService::class.java)

    /**
     * observeOn moves only where the reply is delivered, not where the request runs.
     */
    fun submitContact(name: String, phone: String, email: String, message: String): Single<JsonObject> =
        api.postContact(mapOf("name" to name, "phone" to phone, "email" to email, "message" to message))
            .observeOn(AndroidSchedulers.mainThread())

    companion object {
        private const val BASE_URL = "https://contact.example/"
        // Kotlin's by lazy is synchronized by default, so concurrent first calls still create just
        // one instance.
        private val shared by lazy { LandingService() }

        @JvmStatic
        fun getInstance(): LandingService = shared
    }
}
