package com.valvilio.android.customer.profile.service.enitites;

import com.valvilio.android.customer.profile.service.model.response.subscription.SubscriptionDetails;

import java.util.List;

/**
 * A family member of the user, also the body of the add and update calls. Java with getters and
 * setters because Kotlin callers use both the accessor and the property form.
 */
public class FamilyMember {
    private String id;
    private String firstName;
    private String lastName;
    private String name;
    /**
     * Public as well as behind getDOB(): Kotlin reads .DOB from the field and .dob from the getter.
     */
    public String DOB;
    private String gender;
    private String relation;
    /**
     * The patient id that orders use.
     */
    private String LIMSId;
    private List<SubscriptionDetails> subscriptionDetails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public String getDOB() {
        return DOB;
    }

    public void setDOB(String DOB) {
        this.DOB = DOB;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getLIMSId() {
        return LIMSId;
    }

    public List<SubscriptionDetails> getSubscriptionDetails() {
        return subscriptionDetails;
    }
}
