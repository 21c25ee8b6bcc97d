package com.valvilio.android.customer.profile.service.enitites;

import com.valvilio.android.customer.profile.service.model.common.UserDetails;
import com.valvilio.android.customer.profile.service.model.response.subscription.SubscriptionDetails;

import java.util.List;

/**
 * The signed-in user, as login and profile calls return it and as it is kept in prefs. Java with
 * getters because Kotlin callers use both the accessor and the property form.
 */
public class User {
    private String id;
    private String authToken;
    /**
     * The patient id that orders use.
     */
    private String LIMSId;
    private String firstName;
    private String lastName;
    /**
     * Public as well as behind getDOB(): Kotlin reads .DOB from the field and .dob from the getter.
     * Format "yyyy-MM-dd'T'HH:mm:ss".
     */
    public String DOB;
    private String gender;
    private UserDetails user;
    private List<FamilyMember> familyMembers;
    private List<SubscriptionDetails> subscriptionDetails;

    public String getId() {
        return id;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getLIMSId() {
        return LIMSId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDOB() {
        return DOB;
    }

    public String getGender() {
        return gender;
    }

    public UserDetails getUser() {
        return user;
    }

    public List<FamilyMember> getFamilyMembers() {
        return familyMembers;
    }

    public List<SubscriptionDetails> getSubscriptionDetails() {
        return subscriptionDetails;
    }
}
