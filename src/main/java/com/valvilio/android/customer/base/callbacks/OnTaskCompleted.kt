/*
 * Callback reporting a finished task by request code, with an optional result of any type.
 */
package com.valvilio.android.customer.base.callbacks

interface OnTaskCompleted {
	fun onTaskCompleted(requestCode: Int, any: Any?)
}
