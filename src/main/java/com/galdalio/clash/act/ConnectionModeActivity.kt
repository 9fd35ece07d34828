/*
 * Offers two buttons, one per proxy mode; a tap stores the mode, broadcasts it inside the app and
 * finishes with RESULT_OK.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.cncat.vpn.common.constants.Intents
import com.galdalio.clash.R
import com.tencent.mmkv.MMKV

/** Chooses Global (button1) or the intelligent mode (button2). */
class ConnectionModeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // Each pair binds a standard button id to its mode, so callers can find the Global button
        // as button1 and the intelligent one as button2.
        for ((buttonId, isGlobal) in listOf(android.R.id.button1 to true, android.R.id.button2 to false)) {
            val button = Button(this)
            button.id = buttonId
            button.setText(if (isGlobal) R.string.GlobalMode else R.string.IntelligentMode)
            button.setOnClickListener { choose(isGlobal) }
            layout.addView(button)
        }
        setContentView(layout)
    }

    private fun choose(isGlobal: Boolean) {
        MMKV.defaultMMKV().encode("global_model", isGlobal)
        // setPackage keeps the broadcast inside this app; the result carries no data, so listeners
        // learn the mode from the extra or from storage.
        sendBroadcast(Intent(Intents.ACTION_Glo_Mode).putExtra("mode", isGlobal).setPackage(packageName))
        setResult(RESULT_OK)
        finish()
    }
}
