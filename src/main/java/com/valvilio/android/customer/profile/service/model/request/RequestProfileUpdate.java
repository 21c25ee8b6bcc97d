package com.valvilio.android.customer.profile.service.model.request;

import com.valvilio.android.customer.profile.service.model.common.Photo;

/**
 * Body of the profile update. Every field is optional and null fields are left out of the JSON;
 * a photo without URLs removes the image. Java with getters and setters because Kotlin callers
 * use both the accessor and the property form.
 */
public class RequestProfileUpdate {
    private String firstName;
    private String lastName;
    private String email;
    /**
     * "yyyy-MM-dd".
     */
    private String DOB;
    private String gender;
    private Photo photo;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }
}
