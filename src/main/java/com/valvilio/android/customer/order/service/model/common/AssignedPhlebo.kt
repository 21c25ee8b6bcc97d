/*
 * Data holder wrapping exactly one non-null Assignee, compared by value.
 */
package com.valvilio.android.customer.order.service.model.common

data class AssignedPhlebo(val assignee: Assignee)
