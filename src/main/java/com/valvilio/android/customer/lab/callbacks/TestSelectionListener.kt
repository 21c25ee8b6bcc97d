/*
 * Callback for test rows: selecting one, or opening its details.
 */
package com.valvilio.android.customer.lab.callbacks

interface TestSelectionListener {
    fun onTestSelected(testDetail: Any, position: Int)

    fun onTestDetailSelected(testDetail: Any, position: Int)
}
