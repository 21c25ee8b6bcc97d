/*
 * Wraps a single integer distance as a request model.
 */
package com.valvilio.android.customer.order.service.model.request

class Distance(val distance: Int) {

}
