/*
 * Click callback giving a request code, item position, and optional clicked view and bundle.
 */
package com.valvilio.android.customer.base.callbacks

import android.os.Bundle
import android.view.View

interface RecyclerViewItemClickListener {
	fun onItemClick(requestCode: Int, position: Int, view: View?, bundle: Bundle?)
}
