/*
 * Declares an activity that adds nothing but an empty nested PageInfo class.
 */
package com.galdalio.clash.act

import androidx.appcompat.app.AppCompatActivity

class ExpensesRecordActivity : AppCompatActivity() {
    class PageInfo
}
