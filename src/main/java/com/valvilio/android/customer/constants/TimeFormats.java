package com.valvilio.android.customer.constants;

/**
 * Date and time related constants. Callers pass their date patterns to TimeUtils as literals, so
 * no constant is declared here yet.
 */
public interface TimeFormats {
}
