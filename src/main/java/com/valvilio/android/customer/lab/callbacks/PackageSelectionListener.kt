/*
 * Callback for package rows: selecting one, or opening its details.
 */
package com.valvilio.android.customer.lab.callbacks

interface PackageSelectionListener {
    fun onPackageSelected(packageDetail: Any, position: Int)

    fun onPackageDetailSelected(packageDetail: Any, position: Int)
}
