/*
 * Holds an order as a plain mutable bean. Each private field has a getter and a setter that read
 * or replace it directly, with no checks, defaults or copies. Whatever a caller last set is
 * exactly what gets serialized or stored.
 */
package com.valvilio.android.customer.order.service.model.request;

import com.valvilio.android.customer.base.service.model.PriceDetails;
import com.valvilio.android.customer.location.service.model.common.address.AddressModel;
import com.valvilio.android.customer.order.service.model.common.ItemOrderRequest;
import com.valvilio.android.customer.order.service.model.common.OrderPickUpType;
import com.valvilio.android.customer.order.service.model.common.TimeSlot;
import com.valvilio.android.customer.order.service.model.request.order_review.Service;

import java.util.List;

/**
 * Body of order create and update, also kept in prefs as the in-process order. Java with getters
 * and setters because Kotlin callers use both the accessor and the property form. Null fields
 * are left out of the JSON.
 */
public class OrderRequest {
    /**
     * Set only when the order already exists (update, pay later).
     */
    private String orderId;
    /**
     * The patient the order is for. FamilyMember keeps the value orders use in its LIMSId.
     */
    private String patientId;
    /**
     * See TimeSlot for the text format of from and to.
     */
    private TimeSlot timeSlot;
    private OrderPickUpType pickUpType;
    private ItemOrderRequest items;
    /**
     * Declared as AddressModel, so any of its subclasses, such as CartAddress, can be stored here.
     */
    private AddressModel location;
    /**
     * City id, for home collection.
     */
    private String city;
    private String pincode;
    /**
     * Held by reference, not copied. A caller that changes the list after setServices also changes
     * what this request will serialize.
     */
    private List<Service> services;
    private String specialInstructions;
    private String couponCode;
    /**
     * A value with its unit. Nothing here recomputes it when items, services or couponCode change,
     * so it stays whatever was last set.
     */
    private PriceDetails totalAmount;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(TimeSlot timeSlot) {
        this.timeSlot = timeSlot;
    }

    public OrderPickUpType getPickUpType() {
        return pickUpType;
    }

    public void setPickUpType(OrderPickUpType pickUpType) {
        this.pickUpType = pickUpType;
    }

    public ItemOrderRequest getItems() {
        return items;
    }

    public void setItems(ItemOrderRequest items) {
        this.items = items;
    }

    public AddressModel getLocation() {
        return location;
    }

    public void setLocation(AddressModel location) {
        this.location = location;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public String getSpecialInstructions() {
        return specialInstructions;
    }

    public void setSpecialInstructions(String specialInstructions) {
        this.specialInstructions = specialInstructions;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public PriceDetails getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(PriceDetails totalAmount) {
        this.totalAmount = totalAmount;
    }
}
