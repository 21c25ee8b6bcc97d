/*
 * Mutable holder for one patient identifier, null until set.
 */
package com.valvilio.android.customer.order.service.model.common

class PatientId {
    var patientId: String? = null
}
