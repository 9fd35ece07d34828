/*
 * Prints three home labels and which of four rows are visible after launch(); nothing here is
 * asserted, so the output is only for reading.
 */
package com.galdalio.clash

import android.view.View
import android.widget.TextView

import org.junit.Test

/** The start (mvn test -Dtest=Launch): opens the home screen against the backend stand-in and prints it. */
class Launch : AppHarness() {
    @Test
    fun start() {
        launch()
        fun text(id: Int) = view<TextView>(id).text
        println("node: ${text(R.id.tvCountStr)}")
        println("mode: ${text(R.id.tvModel)}")
        println("link: ${text(R.id.tvLinkTxt)}")
        val rows = mapOf("nodes" to R.id.clNodes, "mode" to R.id.clModel, "activity" to R.id.clActivity, "recharge" to R.id.clReCharge)
        // INVISIBLE and GONE rows are both left out.
        println("visible rows: " + rows.filterValues { view<View>(it).visibility == View.VISIBLE }.keys.joinToString())
    }
}
