/*
 * Holds parsed answers of the node-show and app-start requests; data parts may be null.
 */
package com.galdalio.clash.net.http.entity

class ShowNode(val code: Int, val data: Data?) {
    class Data(val countryFlag: Boolean?, val screenshotFlag: Boolean?)
}

class AppStartupStatus(val data: Data?) {
    class Data(val id: Int?)
}
