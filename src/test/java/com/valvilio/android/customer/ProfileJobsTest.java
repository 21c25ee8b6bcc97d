/*
 * Exercises the profile screens and checkout's patient step under Robolectric through the Backend
 * helper: editing one's own details, adding and editing family members, validation of bad input,
 * photo uploads from the gallery or the camera, and the profile observer count. Static helpers
 * fill the member and profile sheets (typing text, picking a date in the latest DatePickerDialog,
 * choosing the second relation) and read the family list's visible names. Most tests sign in with
 * Backend.signedInUser first, then wait for server replies to show up as names, toasts or
 * dismissed sheets. Photo tests grant the storage and camera permissions, then answer the gallery
 * or camera intent with receiveResult.
 */
package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valvilio.android.customer.order.view.ui.order.OrderActivity;
import com.valvilio.android.customer.profile.view.ui.profile.AttachmentOptionsBottomSheet;

import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import com.valvilio.android.customer.profile.service.enitites.User;
import com.valvilio.android.customer.profile.view.ui.profile.BasicProfileFragment;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel;
import com.valvilio.android.customer.utils.Utils;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Profile with its photo (gallery or camera), and family members from the profile screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * DatePickerDialog months start at zero, so (1960, 2, 9) selects 9 March 1960, which the edit
     * sheet later shows as "09 Mar, 1960". The click must open a DatePickerDialog, or the cast
     * fails.
     */
    static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only after the picker closes does the test go on to touch the sheet behind it.
        Backend.waitFor(() -> !picker.isShowing());
    }

    /**
     * Text is set directly on the view, so no key events or text watchers beyond setText's own are
     * involved.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Checkout's patient step, as the cart opens it. */
    static FragmentActivity checkoutPatients() {
        // Request 30003 opens the patient step inside OrderActivity. The "argExtra1" extra is set
        // to false as the cart sets it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("reqReqFragment", 30003).putExtra("argExtra1", false);
        return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
    }

    /** Fills the add-member sheet and saves it; returns the sheet. */
    static DialogFragment addMember(FragmentActivity activity, String first, String last) {
        return addMember(activity, R.id.btnContinue, first, last);
    }

    static DialogFragment addMember(FragmentActivity activity, int opener, String first, String last) {
        // Opener is the view whose click shows the sheet with tag "40018": continue on the profile
        // family screen, or cv_add_patient in checkout.
        activity.findViewById(opener).performClick();
        DialogFragment sheet = BookingJobsTest.sheet(activity, "40018");
        View v = sheet.getView();
        // The relations spinner fills from the server. The wait for more than one entry makes sure
        // setSelection(1) lands on a loaded entry.
        Backend.waitFor(() -> ((Spinner) v.findViewById(R.id.spinnerRelations)).getCount() > 1);
        type(v, R.id.etFirstName, first);
        type(v, R.id.etLastName, last);
        ((Spinner) v.findViewById(R.id.spinnerRelations)).setSelection(1);
        v.findViewById(R.id.rbMale).performClick();
        pickDate(v.findViewById(R.id.etDob), 1960, 2, 9);
        // The sheet is returned without waiting, so each caller decides whether to wait for it to
        // close or to check that it stayed open.
        v.findViewById(R.id.btnContinue).performClick();
        return sheet;
    }

    /** Clicks the view with this id in the list's row at this position. */
    static void clickRowView(RecyclerView list, int position, int id) {
        // Scrolling to the position first lets the RecyclerView create a holder for a row that is
        // off screen.
        list.scrollToPosition(position);
        Backend.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    /** The camera/gallery options sheet once it is shown. */
    static DialogFragment attachmentOptions(FragmentActivity activity) {
        // The lambda cannot assign a local variable, so a one-element array carries the found
        // sheet out. If several fragments match, the last one found wins.
        DialogFragment[] options = new DialogFragment[1];
        Backend.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof AttachmentOptionsBottomSheet) options[0] = (DialogFragment) f;
            }
            return options[0] != null;
        });
        return options[0];
    }

    static String names(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // Only the rows currently laid out as children are read, each name followed by ';'.
        // Callers therefore test with contains, and rows scrolled out of view are not seen.
        for (int i = 0; i < list.getChildCount(); i++) out.append(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText()).append(';');
        return out.toString();
    }

    @Test
    public void editProfileShowsTheNewDetails() {
        String phone = Backend.signedInUser();
        FragmentActivity activity = BookingJobsTest.profile(40001);
        // The profile loads from the server, so the test waits for the seeded name "Asha Rao"
        // before it edits.
        Backend.waitFor(() -> "Asha Rao".equals(BookingJobsTest.text(activity.findViewById(android.R.id.content), R.id.tvName)));
        activity.findViewById(R.id.tvEditProfile).performClick();
        DialogFragment sheet = BookingJobsTest.sheet(activity, "4009");
        View v = sheet.getView();
        type(v, R.id.etFirstName, "Meera");
        type(v, R.id.etEmail, "meera" + phone + "@mail.test");
        // This picks 20 July 1985, since the month argument 6 counts from zero.
        pickDate(v.findViewById(R.id.etDob), 1985, 6, 20);
        v.findViewById(R.id.btnContinue).performClick();
        Backend.waitFor(() -> "Meera Rao".equals(BookingJobsTest.text(activity.findViewById(android.R.id.content), R.id.tvName)));
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // The sheet counts as closed once it is either being removed or no longer added.
        assertTrue(sheet.isRemoving() || !sheet.isAdded());
    }

    @Test
    public void aSecondAddWaitsForItsOwnMember() {
        Backend.signedInUser();
        FragmentActivity activity = BookingJobsTest.profile(40003);
        RecyclerView list = activity.findViewById(R.id.rvFamily);
        DialogFragment first = addMember(activity, "Ravi", "Rao");
        Backend.waitFor(() -> !first.isAdded() && names(list).contains("Ravi Rao"));
        assertEquals("Member added", ShadowToast.getTextOfLatestToast());
        DialogFragment second = addMember(activity, "Kiran", "Rao");
        // Right after the click, the second sheet must still be added and showing. It closes only
        // after the server's reply for its own member.
        assertTrue("the sheet waits for the server", second.isAdded() && second.getDialog().isShowing());
        Backend.waitFor(() -> !second.isAdded() && names(list).contains("Kiran Rao"));
        // Adding Kiran must leave Ravi in the list. That rules out the second reply replacing the
        // first member.
        assertTrue(names(list).contains("Ravi Rao"));
    }

    @Test
    public void editAMemberShowsTheNewName() {
        Backend.signedInUser();
        FragmentActivity activity = BookingJobsTest.profile(40003);
        RecyclerView list = activity.findViewById(R.id.rvFamily);
        DialogFragment added = addMember(activity, "Ravi", "Rao");
        Backend.waitFor(() -> !added.isAdded() && names(list).contains("Ravi Rao"));
        // The new user's only family member is Ravi, so the first laid-out row is his.
        list.getChildAt(0).findViewById(R.id.familyMemberRowLayout).performClick();
        DialogFragment sheet = BookingJobsTest.sheet(activity, "40018");
        Backend.waitFor(() -> "Ravi".equals(BookingJobsTest.text(sheet.getView(), R.id.etFirstName)));
        // The edit sheet must show the saved date of birth, formatted as "09 Mar, 1960".
        assertEquals("09 Mar, 1960", BookingJobsTest.text(sheet.getView(), R.id.etDob));
        type(sheet.getView(), R.id.etFirstName, "Ravindra");
        sheet.getView().findViewById(R.id.btnContinue).performClick();
        Backend.waitFor(() -> names(list).contains("Ravindra Rao"));
        assertEquals("Member updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNameOrABadEmailIsNotSaved() {
        FragmentActivity activity = SubscriptionJobsTest.signedInProfile();
        activity.findViewById(R.id.tvEditProfile).performClick();
        DialogFragment sheet = BookingJobsTest.sheet(activity, "4009");
        type(sheet.getView(), R.id.etFirstName, "");
        sheet.getView().findViewById(R.id.btnContinue).performClick();
        // Each bad input is checked through the latest toast, and the sheet must stay open after
        // it.
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        type(sheet.getView(), R.id.etFirstName, "Asha");
        type(sheet.getView(), R.id.etEmail, "asha.mail.test");
        sheet.getView().findViewById(R.id.btnContinue).performClick();
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        // The wait's condition already holds. It lets Backend.waitFor run once, so the checks
        // below see the state after any pending work and not just after the click.
        Backend.waitFor(() -> true);
        assertTrue(sheet.isAdded());
        // The header still shows the old name, so neither rejected submit reached the profile.
        assertEquals("Asha Rao", BookingJobsTest.text(activity.findViewById(android.R.id.content), R.id.tvName));
    }

    @Test
    public void checkoutAddsAMemberToChooseFrom() {
        Backend.signedInUser();
        FragmentActivity activity = checkoutPatients();
        RecyclerView list = activity.findViewById(R.id.rv_patient_list);
        addMember(activity, R.id.cv_add_patient, "Leela", "Rao");
        Backend.waitFor(() -> names(list).contains("Leela Rao"));
        assertEquals("Member added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkoutEditsSelf() {
        Backend.signedInUser();
        FragmentActivity activity = checkoutPatients();
        Backend.waitFor(() -> "Asha Rao".equals(BookingJobsTest.text(activity.findViewById(R.id.ll_select_patient), R.id.tvName)));
        activity.findViewById(R.id.btnEditPatient).performClick();
        DialogFragment sheet = BookingJobsTest.sheet(activity, "40018");
        // The edit sheet opens filled in with the signed-in user's seeded date of birth.
        assertEquals("01 May, 1990", BookingJobsTest.text(sheet.getView(), R.id.etDob));
        type(sheet.getView(), R.id.etFirstName, "Ashwini");
        sheet.getView().findViewById(R.id.btnContinue).performClick();
        Backend.waitFor(() -> "Ashwini Rao".equals(BookingJobsTest.text(activity.findViewById(R.id.ll_select_patient), R.id.tvName)));
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // After editing self, the continue bar must stay visible, so checkout can go on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_continue).getVisibility());
    }

    @Test
    public void aRefusedEditOfSelfKeepsTheSheetOpen() {
        // Two users are signed in one after the other. The first user's phone number builds the
        // email given to the second user, and the test expects the server to refuse that edit.
        String other = Backend.signedInUser();
        Backend.signedInUser();
        FragmentActivity activity = checkoutPatients();
        Backend.waitFor(() -> "Asha Rao".equals(BookingJobsTest.text(activity.findViewById(R.id.ll_select_patient), R.id.tvName)));
        activity.findViewById(R.id.btnEditPatient).performClick();
        DialogFragment sheet = BookingJobsTest.sheet(activity, "40018");
        type(sheet.getView(), R.id.etEmail, "u" + other + "@mail.test");
        sheet.getView().findViewById(R.id.btnContinue).performClick();
        // Utils' static "dialog" field is read by reflection, and the test waits for it to become
        // null before checking the sheet.
        Backend.waitFor(() -> ReflectionHelpers.getStaticField(Utils.class, "dialog") == null);
        Backend.waitFor(() -> true);
        assertTrue(sheet.isAdded());
        // A refused edit must keep the sheet open and must not show the success toast.
        assertNotEquals("Profile updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProfileScreenKeepsOneProfileObserverAcrossResumes() {
        Backend.signedInUser();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("reqReqFragment", 40001)).setup();
        LiveData<User> data = ViewModelProviders.of(profile.get()).get(ProfileViewModel.class).getProfile();
        // mObservers is LiveData's private map of observers. Its size is taken once after setup
        // and then again after two pause-resume cycles.
        int observers = ((SafeIterableMap<?, ?>) ReflectionHelpers.getField(data, "mObservers")).size();
        profile.pause().resume().pause().resume();
        // An equal count means resuming does not register another observer on the profile LiveData
        // each time.
        assertEquals(observers, ((SafeIterableMap<?, ?>) ReflectionHelpers.getField(data, "mObservers")).size());
    }

    @Test
    public void aMemberWithoutANameIsNotAdded() {
        Backend.signedInUser();
        FragmentActivity activity = BookingJobsTest.profile(40003);
        // The first name is empty, so the sheet must stay open with the first-name toast, even
        // though every other field is filled.
        DialogFragment sheet = addMember(activity, "", "Rao");
        assertEquals("Please enter the first name", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isAdded());
    }

    /** A picture the gallery hands back. */
    static File png(FragmentActivity activity) throws Exception {
        // The file is written to the cache directory as me.png, and each call overwrites it.
        File png = new File(activity.getCacheDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The 40x40 bitmap is stored as PNG. PNG is lossless, so the quality value 100 has no
            // effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void aFailedPhotoUploadEndsTheLoader() throws Exception {
        FragmentActivity activity = SubscriptionJobsTest.signedInProfile();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.findViewById(R.id.rlUserImage).performClick();
        DialogFragment options = attachmentOptions(activity);
        options.getDialog().findViewById(R.id.tv_option_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Uri picture = Uri.fromFile(png(activity));
        // Only delivering the picked photo happens while the server is down. The options sheet
        // must close inside that block, and afterwards the profile fragment's loader must end up
        // GONE.
        Backend.withServerDown(() -> {
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
            Backend.waitFor(() -> !options.isAdded());
        });
        Backend.waitFor(() -> LocationJobsTest.find(activity.getSupportFragmentManager(), BasicProfileFragment.class)
                .getView().findViewById(R.id.loader).getVisibility() == View.GONE);
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndShown() throws Exception {
        FragmentActivity activity = SubscriptionJobsTest.signedInProfile();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.findViewById(R.id.tvEditProfile).performClick();
        DialogFragment sheet = BookingJobsTest.sheet(activity, "4009");
        sheet.getView().findViewById(R.id.rlUserImage).performClick();
        attachmentOptions(activity).getDialog().findViewById(R.id.tv_option_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(activity))));
        // The image view's tag is set once the upload answers. The test expects it to hold a file
        // address under "/document-service/api/v1/files/".
        Backend.waitFor(() -> activity.findViewById(R.id.rlUserImage).getTag() != null);
        assertTrue(activity.findViewById(R.id.rlUserImage).getTag().toString().contains("/document-service/api/v1/files/"));
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoFromTheCameraIsUploadedAndShown() throws Exception {
        FragmentActivity activity = SubscriptionJobsTest.signedInProfile();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.rlUserImage).performClick();
        attachmentOptions(activity).getDialog().findViewById(R.id.tv_option_camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The capture intent must carry an EXTRA_OUTPUT Uri. Its last path segment names the file
        // the test writes under files/pictures.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the picker's file provider maps "photos" to files/pictures (its paths.xml)
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "pictures/" + output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result comes back with null data, as a capture that used EXTRA_OUTPUT does. The app
        // then reads the JPEG the test wrote at that path.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        Backend.waitFor(() -> activity.findViewById(R.id.rlUserImage).getTag() != null);
        assertTrue(activity.findViewById(R.id.rlUserImage).getTag().toString().contains("/document-service/api/v1/files/"));
    }
}
