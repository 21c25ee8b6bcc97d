/*
 * Shows a bottom sheet for choosing one image attachment from the camera or the gallery, or for
 * removing the current one. A camera or gallery tap first checks runtime permissions. When all are
 * already held, it calls onRequestPermissionsResult itself with a made-up all-granted array, so
 * the direct path and the system-prompt path end in the same branch, which starts a multipicker.
 * The picker's activity result comes back through onActivityResult and is submitted to the picker,
 * which calls onImagesChosen. There the first image goes to the shared static listener and the
 * sheet closes. pickerPath is saved across recreation so a rebuilt camera picker can still find
 * the photo it asked for.
 */
package com.valvilio.android.customer.profile.view.ui.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valvilio.android.customer.R;
import com.valvilio.android.customer.constants.RuntimePermissionsConstants;
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel;
import com.valvilio.android.customer.utils.MyRuntimePermissions;
import com.valvilio.android.customer.utils.Utils;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.Arrays;
import java.util.List;

public class AttachmentOptionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener, FilePickerCallback, ImagePickerCallback {

    private final String TAG = AttachmentOptionsBottomSheet.class.getSimpleName();

    /**
     * Created in initComponents, so the permission checks rely on setupDialog having run first.
     */
    private MyRuntimePermissions runtimePermissions;


    /**
     * Null after recreation until onActivityResult rebuilds it; pickerPath is what lets it be
     * rebuilt.
     */
    private CameraImagePicker cameraPicker;
    private ImagePicker imagePicker;
    /**
     * The value returned by the camera picker's pickImage; it is kept in the saved state and
     * passed to reinitialize.
     */
    private String pickerPath;


    /**
     * Static, so every instance shares it: each newInstance call replaces it, and it outlives
     * recreation of the fragment because it is not stored in the arguments Bundle.
     */
    private static FileAttachmentListener listener;

    /**
     * An arguments Bundle that holds a non-null "argExtra1" makes the remove row visible; any
     * other Bundle, or null, leaves that row as the layout defines it.
     */
    public static AttachmentOptionsBottomSheet newInstance(Bundle arguments, FileAttachmentListener fileAttachmentListener) {
        AttachmentOptionsBottomSheet fragment = new AttachmentOptionsBottomSheet();
        fragment.setArguments(arguments);
        listener = fileAttachmentListener;
        return fragment;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        final View bottomSheetView = View.inflate(getContext(), R.layout.bottom_sheet_attachment_options, null);
        dialog.setContentView(bottomSheetView);

        // The parent exists only after setContentView has placed the view inside the dialog's
        // bottom-sheet container, so this lookup must come after it.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                ((View) bottomSheetView.getParent()).getLayoutParams();

        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        // Swiping the sheet fully down hides it; the callback then dismisses the fragment so it
        // does not stay attached while invisible.
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        initComponents(bottomSheetView);
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    dismiss();
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_option_camera:
                checkCameraPermission();
                break;
            case R.id.tv_option_gallery:
                checkStoragePermissions();
                break;

            // The listener is told before the dialog closes, so it can clear the attachment while
            // the sheet is still attached.
            case R.id.tv_option_remove:
                if (listener != null) listener.onAttachmentRemoved();
                getDialog().dismiss();

            case R.id.tv_option_cancel:
                getDialog().dismiss();
                break;
        }
    }

    private void initComponents(View view) {
        TextView cameraOptions = (TextView) view.findViewById(R.id.tv_option_camera);
        TextView galleryOption = (TextView) view.findViewById(R.id.tv_option_gallery);
        LinearLayout llAttachmentRemove = (LinearLayout) view.findViewById(R.id.llOptionRemove);
        TextView tvOptionRemove = (TextView) view.findViewById(R.id.tv_option_remove);
        TextView cancelOption = (TextView) view.findViewById(R.id.tv_option_cancel);

        cameraOptions.setOnClickListener(this);
        galleryOption.setOnClickListener(this);
        tvOptionRemove.setOnClickListener(this);
        cancelOption.setOnClickListener(this);

        // The value's type is not checked; any non-null object under "argExtra1" counts as an
        // existing attachment.
        if (getArguments() != null && getArguments().containsKey("argExtra1")) {
            Object image = getArguments().get("argExtra1");

            if (image != null) llAttachmentRemove.setVisibility(View.VISIBLE);
        }

        runtimePermissions = new MyRuntimePermissions(getActivity());

        ProfileViewModel profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);


    }

    /**
     * Request code 3 ties this to the camera branch of onRequestPermissionsResult. When nothing is
     * missing (null or empty list), a result with one PERMISSION_GRANTED per entry of
     * CAMERA_PERMISSIONS is passed straight to onRequestPermissionsResult. Otherwise only the
     * missing permissions are requested, and the system reply arrives later with the same code.
     */
    private void checkCameraPermission() {
        List<String> missingPermissions = runtimePermissions.checkMissingPermissions(RuntimePermissionsConstants.CAMERA_PERMISSIONS);
        if (missingPermissions == null || missingPermissions.isEmpty()) {
            int[] grantResults = new int[RuntimePermissionsConstants.CAMERA_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(3, RuntimePermissionsConstants.CAMERA_PERMISSIONS, grantResults);
        } else {
            requestPermissions(runtimePermissions.getMissingPermissions(missingPermissions), 3);
        }
    }

    /**
     * Same flow as the camera check, but with EXTERNAL_STORAGE_PERMISSIONS and request code 2,
     * which leads to the gallery picker.
     */
    private void checkStoragePermissions() {
        List<String> missingPermissions = runtimePermissions.checkMissingPermissions(RuntimePermissionsConstants.EXTERNAL_STORAGE_PERMISSIONS);
        if (missingPermissions == null || missingPermissions.isEmpty()) {
            int[] grantResults = new int[RuntimePermissionsConstants.EXTERNAL_STORAGE_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(2, RuntimePermissionsConstants.EXTERNAL_STORAGE_PERMISSIONS, grantResults);
        } else {
            requestPermissions(runtimePermissions.getMissingPermissions(missingPermissions), 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Camera permission request
            case 3:
                boolean cameraAccepted = true;

                // Check any of the permissions is missing
                for (int i = permissions.length - 1; i >= 0; i--) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        cameraAccepted = false;
                        break;
                    }
                }

                if (cameraAccepted) {
                    takePicture();
                } else {
                    // permission_denied
                    Utils.showErrorToast(getActivity(), getString(R.string.error_msg_camera_permission));
                }
                break;

            // Storage permission request
            case 2:
                boolean storageAccepted = true;

                // Check any of the permissions is missing
                for (int i = permissions.length - 1; i >= 0; i--) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        storageAccepted = false;
                        break;
                    }
                }

                if (storageAccepted) {
                    pickImageSingle();
                } else {
                    // permission_denied
                    Utils.showErrorToast(getActivity(), getString(R.string.error_msg_storage_permission));
                }
                break;
        }
    }

    /**
     * pickerPath is captured from pickImage so onSaveInstanceState can keep it; the camera result
     * needs it if the fragment is recreated while the camera app is in front.
     */
    private void takePicture() {
        cameraPicker = new CameraImagePicker(this);
        cameraPicker.setImagePickerCallback(this);
        cameraPicker.shouldGenerateThumbnails(true);
        pickerPath = cameraPicker.pickImage();
    }

    /**
     * The gallery picker needs no saved path, so the return value of pickImage is not kept.
     */
    private void pickImageSingle() {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(this);
        imagePicker.shouldGenerateThumbnails(true);
        imagePicker.pickImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results reach the pickers; a cancelled camera or gallery returns silently
        // and the sheet stays open.
        if (resultCode == Activity.RESULT_OK) {
            // 4222: camera picker result, 3111: device image picker result
            if (requestCode == 4222) {
                // The picker is null when the fragment was rebuilt while the external activity was
                // open; it is rebuilt with the callback and the pickerPath restored in
                // onActivityCreated.
                if (cameraPicker == null) {
                    cameraPicker = new CameraImagePicker(this);
                    cameraPicker.setImagePickerCallback(this);
                    cameraPicker.reinitialize(pickerPath);
                }
                cameraPicker.submit(data);
            } else if (requestCode == 3111) {
                // Rebuilt for the same reason as the camera picker; no path is needed for gallery
                // results.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written even when null, so a restored fragment always finds the key.
        outState.putString("picker_path", pickerPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore required state...for eg, file chooser path
            if (savedInstanceState.containsKey("picker_path")) {
                pickerPath = savedInstanceState.getString("picker_path");
            }
        }
    }


    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first image is passed on. A null or empty list shows the general error toast
        // and leaves the sheet open for another try.
        if (list != null && !list.isEmpty()) {
            if (listener != null) {
                listener.onAttachmentSelected(list.get(0));
            }

            // The dialog may already be gone after recreation, hence the null and isShowing
            // checks.
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        } else {
            Utils.showErrorToast(getActivity(), getString(R.string.error_general));
        }
    }

    @Override
    public void onFilesChosen(List<ChosenFile> list) {
        if (list != null && !list.isEmpty()) {
            listener.onAttachmentSelected(list.get(0));

            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        } else {
            Utils.showErrorToast(getActivity(), getString(R.string.error_general));
        }
    }

    @Override
    public void onError(String s) {
        // String concatenation turns a null message into the text "null" rather than handing null
        // to the toast.
        Utils.showErrorToast(getActivity(), "" + s);
    }

    /**
     * onAttachmentSelected receives either a ChosenImage or a ChosenFile as Object, so
     * implementations must check the type.
     */
    public interface FileAttachmentListener {
        void onAttachmentSelected(Object attachment);

        void onAttachmentRemoved();
    }
}
