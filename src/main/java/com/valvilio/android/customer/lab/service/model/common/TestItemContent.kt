/*
 * Titled content block; TestDetail holds a list of these as itemContent.
 */
package com.valvilio.android.customer.lab.service.model.common

data class TestItemContent(val content: String?, val title: String?)
