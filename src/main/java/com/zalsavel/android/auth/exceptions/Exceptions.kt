package com.zalsavel.android.auth.exceptions

/** A server answer outside 2xx, with the error body it sent. */
class HttpException(val code: Int, val errorBody: String?) : Exception("HTTP $code: $errorBody")

class LoginCancelledException : Exception("Login cancelled")

class UnauthorizedException : Exception("Not logged in")
