/*
 * Lets the user choose a copy direction, phone to USB or USB to phone, using media counts from a
 * DiscsMediaInfo. A direction whose source holds no media is disabled. A settings popup toggles
 * two boolean options kept in SettingsMenuItem objects, which are written to Preferences on each
 * direction click and on stop. With manual choice on, the source's file URIs go into Preferences
 * and ChooseFilesActivity is started for a result; the picked paths are saved and the direction is
 * reported in onResume. Otherwise the direction goes straight to the OnStorageSelectListener.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.SettingsMenuAdapter;
import com.rentavan.clevx.otg.android.app.ChooseFilesActivity;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.model.SettingsMenuItem;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import java.util.ArrayList;

public class ChooseSourceFragment extends Fragment {

    private static final String TAG = "ChooseSourceFragment";

    /**
     * Receives the chosen direction. It is called only when a listener has been set.
     */
    public interface OnStorageSelectListener {
        void onSelect(CopyProcessManager.Status status);
    }

    /**
     * Public and static, so the last chosen direction is shared by every instance. onResume
     * reports it after files have been picked.
     */
    public static CopyProcessManager.Status status;

    private Button btnChooseSourceToUsb;
    private Button btnChooseSourceToPhone;
    private ImageButton btnSettings;
    private ListPopupWindow popupWindowSettings;
    private SettingsMenuAdapter listAdapter;

    private OnStorageSelectListener onStorageSelectListener;
    private DiscsMediaInfo discsMediaInfo;

    private TextView textChooseSourcePhone;
    private TextView textChooseSourceUsb;

    private Preferences preferences;

    /**
     * Request code for ChooseFilesActivity. Results with any other code are ignored.
     */
    private static final int PICK_FILES_REQUEST_CODE = 111;

    /**
     * The media info is kept in a field rather than in arguments. The explicit check enforces the
     * NonNull contract at runtime.
     */
    public static ChooseSourceFragment newInstance(@NonNull DiscsMediaInfo discsMediaInfo) {
        if (discsMediaInfo == null) {
            throw new NullPointerException("discsMediaInfo cannot be null.");
        }

        ChooseSourceFragment fragment = new ChooseSourceFragment();
        fragment.discsMediaInfo = discsMediaInfo;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = Preferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_source, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textChooseSourcePhone = view.findViewById(R.id.view_choose_source_lbl_phone);
        textChooseSourceUsb = view.findViewById(R.id.view_choose_source_lbl_usb);
        btnChooseSourceToUsb = view.findViewById(R.id.view_choose_source_btn_usb);
        btnChooseSourceToUsb.setOnClickListener(onChooseStorageButtonClickListener);
        btnChooseSourceToPhone = view.findViewById(R.id.view_choose_source_btn_phone);
        btnChooseSourceToPhone.setOnClickListener(onChooseStorageButtonClickListener);
        btnSettings = view.findViewById(R.id.fragment_choose_source_menu_btn);
        btnSettings.setOnClickListener(onClickListener);
    }

    /**
     * The phone button copies from USB to the device, so it offers USB files. The USB button
     * copies gallery files to USB.
     */
    private final View.OnClickListener onChooseStorageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_choose_source_btn_phone: {
                    // Settings are saved first so isChooseFilesManually sees toggles made in the
                    // popup just before this click.
                    savePreferences();
                    if(preferences.isChooseFilesManually()){
                        // status must be set before chooseUsbFiles, which collects files only when
                        // status is TO_DEVICE_SELECTED.
                        status = CopyProcessManager.Status.TO_DEVICE_SELECTED;
                        chooseUsbFiles();
                    }else{
                        status = CopyProcessManager.Status.TO_DEVICE_SELECTED;
                        onStorageSelected(status);
                    }

                    break;
                }

                case R.id.view_choose_source_btn_usb: {
                    savePreferences();
                    if(preferences.isChooseFilesManually()){
                        status = CopyProcessManager.Status.TO_USB_SELECTED;
                        // status was set just above, so chooseInternalFiles collects the gallery
                        // files.
                        chooseInternalFiles();
                    }else{
                        status = CopyProcessManager.Status.TO_USB_SELECTED;
                        onStorageSelected(status);
                    }
                    break;
                }

                default:
                    throw new IllegalArgumentException("Unhandled id.");
            }

        }
    };

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_choose_source_menu_btn: {
                    showPopup();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown id.");
            }

        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Each side's counts fill its label. A side with zero media disables the button that
        // copies from it: no gallery media disables to-USB, and no USB media disables to-phone.
        String format = getString(R.string.photos_videos_format,
                discsMediaInfo.getGalleryImageCounts(),
                discsMediaInfo.getGalleryVideoCounts()
        );

        textChooseSourcePhone.setText(format);
        if (discsMediaInfo.getGalleryMediaCounts() == 0) {
            btnChooseSourceToUsb.setEnabled(false);
        }

        String usbFormat = getString(R.string.photos_videos_usb_format,
                discsMediaInfo.getUsbStorageImageCounts(),
                discsMediaInfo.getUsbStorageVideoCounts()
        );

        textChooseSourceUsb.setText(usbFormat);
        if (discsMediaInfo.getUsbStorageMediaCounts() == 0) {
            btnChooseSourceToPhone.setEnabled(false);
        }
    }

    /**
     * Set by onActivityResult and cleared in onResume. The listener is therefore told once the
     * fragment is resumed, not inside the result callback.
     */
    private boolean filesHasPicked;

    @Override
    public void onResume() {
        super.onResume();

        if (filesHasPicked) {
            filesHasPicked = false;
            onStorageSelected(status);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving on stop keeps popup toggles even when no direction button was pressed.
        savePreferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with PICK_FILES_REQUEST_CODE is handled. A cancelled pick leaves
        // filesHasPicked false, so nothing is reported.
        if (Activity.RESULT_OK == resultCode) {
            if (PICK_FILES_REQUEST_CODE == requestCode) {
                Log.e(TAG, "onActivityResult: " + requestCode);


                ArrayList<String> selectedFiles = data.getStringArrayListExtra(ChooseFilesActivity.SELECTED_FILES_EXTRA_KEY);
                // The picked paths are stored for the copy step, and the flag defers the direction
                // callback to onResume.
                preferences.setFilesPathsForCopy(selectedFiles);
                filesHasPicked = true;

            }
        }
    }

    public void setOnStorageSelectListener(OnStorageSelectListener listener) {
        onStorageSelectListener = listener;
    }

    /**
     * The popup is built once and reused. Its items start from the current preferences and
     * afterwards carry the toggled state.
     */
    private void showPopup() {

        if (popupWindowSettings == null) {
            popupWindowSettings = new ListPopupWindow(getActivity());
            popupWindowSettings.setModal(true);
            popupWindowSettings.setAnchorView(btnSettings);
            int menuWidth = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.settings_menu_width);


            popupWindowSettings.setWidth(menuWidth);

            int horizontalOffset = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.settings_menu_horizontal_offset);
            // The offset is negated so the popup shifts left from the anchor by
            // settings_menu_horizontal_offset pixels.
            popupWindowSettings.setHorizontalOffset(horizontalOffset * -1);
            popupWindowSettings.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // The first argument of each item is the preference key that savePreferences writes
            // the item's state under.
            SettingsMenuItem[] items = new SettingsMenuItem[]{
                    new SettingsMenuItem(Preferences.DELETE_FILES_AFTER_COPY_KEY,
                            getString(R.string.delete_after_copy),
                            preferences.isDeleteFilesAfterCopy()),
                    new SettingsMenuItem(Preferences.CHOOSE_FILES_MANUALLY_KEY,
                            getString(R.string.choose_photo_manually),
                            preferences.isChooseFilesManually())};

            listAdapter = new SettingsMenuAdapter(getActivity(), items);
            popupWindowSettings.setAdapter(listAdapter);
            popupWindowSettings.setOnItemClickListener(onListItemClickListener);
        }

        popupWindowSettings.show();
        // Choice mode and check marks are set after show() because ListPopupWindow creates its
        // list view there.
        popupWindowSettings.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


        // Syncs each row's check mark with its item's selected flag.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            SettingsMenuItem item = listAdapter.getItem(i);
            popupWindowSettings.getListView().setItemChecked(i, item.isSelected());
            popupWindowSettings.getListView();
        }

    }

    private final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SettingsMenuItem item = listAdapter.getItem(position);
            // Only the item's flag is toggled here. It reaches Preferences when savePreferences
            // runs.
            item.setSelected(!item.isSelected());
        }
    };

    private void savePreferences() {

        // Until the popup is first opened listAdapter is null, so nothing is written and the
        // stored values stay as they were.
        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                SettingsMenuItem settingsMenuItem = listAdapter.getItem(i);
                preferences.setBooleanValue(settingsMenuItem.getPreferencesKey(), settingsMenuItem.isSelected());
            }
        }
    }

    private void onStorageSelected(CopyProcessManager.Status status) {
        if (onStorageSelectListener != null) {
            onStorageSelectListener.onSelect(status);
        }
    }

    /**
     * Gallery URIs are collected only when status is TO_USB_SELECTED; otherwise an empty list is
     * stored. The list travels through Preferences, not the intent, and the result returns under
     * PICK_FILES_REQUEST_CODE.
     */
    private void chooseInternalFiles() {
        Intent chooseFilesActivityIntent = new Intent(getActivity(), ChooseFilesActivity.class);

        ArrayList<String> filesPaths = new ArrayList<>();

        if (status == CopyProcessManager.Status.TO_USB_SELECTED) {
            for (DocumentFile documentFile : discsMediaInfo.getGalleryFiles().values()) {
                filesPaths.add(documentFile.getUri().toString());
            }
        }

        preferences.setFilesPathsForSelection(filesPaths);

        startActivityForResult(chooseFilesActivityIntent, PICK_FILES_REQUEST_CODE);
    }

    /**
     * Mirrors chooseInternalFiles for USB files, which are collected only when status is
     * TO_DEVICE_SELECTED.
     */
    private void chooseUsbFiles() {
        Intent chooseFilesActivityIntent = new Intent(getActivity(), ChooseFilesActivity.class);

        ArrayList<String> filesPaths = new ArrayList<>();

        if (status == CopyProcessManager.Status.TO_DEVICE_SELECTED) {
            for (DocumentFile documentFile : discsMediaInfo.getUsbFiles().values()) {
                filesPaths.add(documentFile.getUri().toString());
            }
        }


        preferences.setFilesPathsForSelection(filesPaths);

        startActivityForResult(chooseFilesActivityIntent, PICK_FILES_REQUEST_CODE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
