package com.valvilio.android.customer.lab.service.model.common

/**
 * One precaution line of a test or package.
 */
data class TestItem(val itemName: String?)
