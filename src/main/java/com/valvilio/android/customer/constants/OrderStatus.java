/*
 * Order status strings written as lower-case phrases with spaces, such as "phlebotomist on the
 * way"; because String equality is case-sensitive, a status compared against these must match the
 * wording, case and spacing exactly.
 */
package com.valvilio.android.customer.constants;

public interface OrderStatus {
    String ORDER_STATUS_RECEIVED = "received";
    String ORDER_STATUS_CANCELLED = "cancelled";
    String ORDER_STATUS_IN_PROGRESS = "in progress";
    String ORDER_STATUS_PHLEBO_ASSIGNED = "phlebotomist assigned";
    String ORDER_STATUS_PHLEBO_ON_WAY = "phlebotomist on the way";
    String ORDER_STATUS_PHLEBO_REACHED = "phlebotomist reached";
    String ORDER_STATUS_SAMPLE_DROPPED = "samples dropped";
    String ORDER_STATUS_ASSERTED = "samples asserted";
    String ORDER_STATUS_COLLECTED = "samples collected";
    String ORDER_STATUS_TESTS_CONDUCTED = "tests conducted";
    String ORDER_STATUS_SIGNED_OFF = "signed off";
    String ORDER_STATUS_REPORT_READY = "report ready";

    /**
     * A separate group of three statuses for centre arrival, room assignment and token generation.
     */
    String ORDER_STATUS_REACHED_CENTRE = "reached centre";
    String ORDER_STATUS_ROOM_ASSIGNED = "room assigned";
    String ORDER_STATUS_TOKEN_GENERATED = "token generated";
}
