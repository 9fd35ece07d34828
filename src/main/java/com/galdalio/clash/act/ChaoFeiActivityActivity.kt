/*
 * Shows a bare screen holding one text view built in code.
 */
package com.galdalio.clash.act

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** The activity page: shows its title. */
class ChaoFeiActivityActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The text is the activity's title, taken from its label.
        setContentView(TextView(this).apply { text = title })
    }
}
