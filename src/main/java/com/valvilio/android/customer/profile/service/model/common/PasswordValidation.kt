package com.valvilio.android.customer.profile.service.model.common

/*
verification of each parameter of password is done here
we have {name = it's name, isValid = if that parameter matches the pattern}
* */
data class PasswordValidation(val name: String, var isValid: Boolean = false)
