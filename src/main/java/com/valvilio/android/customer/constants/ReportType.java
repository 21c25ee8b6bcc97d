package com.valvilio.android.customer.constants;

/**
 * Report type strings for individual reports, consolidated reports and individual invoices.
 */
public interface ReportType {
    // report type
    String reportTypeIndividual = "indi_report";
    String reportTypeConsolidated = "con_report";
    String invoiceOrder = "indi_invoice";
}
