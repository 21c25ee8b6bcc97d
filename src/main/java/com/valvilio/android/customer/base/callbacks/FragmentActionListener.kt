/*
 * Callback carrying a request code plus an optional Bundle and arbitrary object payload.
 */
package com.valvilio.android.customer.base.callbacks

import android.os.Bundle

interface FragmentActionListener {
	fun onFragmentActionListener(reqCode: Int, bundle: Bundle?, any: Any?)
}
