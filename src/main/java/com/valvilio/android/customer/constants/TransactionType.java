/*
 * Transaction type labels with capitalised words and spaces, matched as written.
 */
package com.valvilio.android.customer.constants;

public interface TransactionType {
    String TRANS_TYPE_ADDED_BALANCE = "Added balance";
    String TRANS_TYPE_CASH_BACK = "Cashback";
    String TRANS_TYPE_PAID = "Paid";
}
