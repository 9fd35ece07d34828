/*
 * Defines the request kinds and the three statuses a request reports; Loading names no request,
 * the others do.
 */
package com.galdalio.clash.net.http

enum class HttpReqType { SelectNode, AppStartupStatus, AppStopStatus }

/** What a view model's request reports: Loading when it goes out, then Success or Failure. */
sealed class HttpStatus {
    object Loading : HttpStatus()

    class Success(val reqType: HttpReqType, val rsp: Any) : HttpStatus()

    class Failure(val reqType: HttpReqType, val msg: String) : HttpStatus()
}
