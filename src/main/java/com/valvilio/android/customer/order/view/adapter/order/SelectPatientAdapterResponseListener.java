/*
 * Callbacks that report a FamilyMember being either chosen or opened for editing.
 */
package com.valvilio.android.customer.order.view.adapter.order;

import com.valvilio.android.customer.profile.service.enitites.FamilyMember;

public interface SelectPatientAdapterResponseListener {
    void onPatientSelected(FamilyMember familyMember);

    void onEditPatient(FamilyMember familyMember);
}
