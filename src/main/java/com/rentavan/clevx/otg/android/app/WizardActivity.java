/*
 * Runs a two-page setup wizard in which the user picks a USB storage folder through the system
 * document-tree picker, and the app keeps persistent access to it. The chosen tree URI is saved in
 * private shared preferences under MainActivity.DEVICE_ID. isPermissionGrantedForUsb compares that
 * URI with the app's persisted URI grants. The start button and the page-change listener both rely
 * on that check: on page 0 the button opens the picker until a grant exists, and on page 1 it
 * finishes the activity. onActivityResult saves the URI, takes the grant and moves the pager
 * forward.
 */
package com.rentavan.clevx.otg.android.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentavan.clevx.otg.android.R;

import java.util.List;

public class WizardActivity extends AppCompatActivity implements View.OnClickListener {

    ViewPagerAdapter viewPagerAdapter;
    ViewPager viewPager;
    Button startButton;

    /**
     * onActivityResult uses this code to recognise the picker started by selectUsb; results with
     * other codes are ignored.
     */
    private static final int READ_USB_REQUEST_CODE = 42;

    /**
     * Static and package-private, so it is shared by every instance and readable in the package.
     * It is true only between onStart and onStop.
     */
    static boolean active = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);


        startButton = findViewById(R.id.start_button_view_pager_layout);
        viewPager = findViewById(R.id.view_pager_wizard_activity);


        viewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(viewPagerAdapter);
        // The adapter is also the page-change listener, so the button label is updated on every
        // page switch.
        viewPager.addOnPageChangeListener(viewPagerAdapter);

        startButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // What the single button does depends on the page currently shown.
        switch (viewPager.getCurrentItem()) {
            case 0: {
                // On page 0 with no matching grant the picker opens. With a grant the pager moves
                // to page 1 instead.
                if (!isPermissionGrantedForUsb()) {
                    selectUsb.run();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                break;
            }
            case 1: {
                // The grant is checked again here. Without it the user is sent back to page 0
                // rather than leaving the wizard.
                if (!isPermissionGrantedForUsb()) {
                    viewPager.setCurrentItem(0);
                } else {
                    viewPager.setCurrentItem(1);
                    // The activity finishes with RESULT_FIRST_USER as its result code, after
                    // switching the launching intent's action to ACTION_MAIN.
                    setResult(RESULT_FIRST_USER);
                    getIntent().setAction(Intent.ACTION_MAIN);
                    finish();
                }
                break;
            }
        }

    }


    /**
     * Shows a hint toast, then opens the tree picker. Its result comes back to onActivityResult
     * under READ_USB_REQUEST_CODE.
     */
    Runnable selectUsb = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), "Please select USB storage.", Toast.LENGTH_LONG).show();
            performFileSearch(READ_USB_REQUEST_CODE);
        }
    };

    public void performFileSearch(int requestCode) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // Persistable and prefix grants let the returned tree and everything under it stay
        // reachable across restarts once takePersistableUriPermission is called.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        startActivityForResult(intent, requestCode);
    }


    /**
     * Builds the two pages and reacts to page changes, so the button label always reflects whether
     * storage has been selected.
     */
    class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0: {
                    if (!isPermissionGrantedForUsb())
                        startButton.setText("Let's Select USB Storage");
                    else
                        startButton.setText("USB Storage already Selected, Next to continue");
                    break;
                }
                case 1: {
                    // Reaching page 1 without a grant forces the pager back to 0, which calls this
                    // method again with position 0.
                    if (!isPermissionGrantedForUsb()) {
                        startButton .setText("Go Back to Select USB Storage");
                        viewPager.setCurrentItem(0);
                    } else
                        startButton.setText("Let's Start Photosaver");
                    break;
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Both pages inflate the same layout. Only page 0 fills in the step and title texts;
            // page 1 just swaps the image.
            View subView = LayoutInflater.from(WizardActivity.this).inflate(R.layout.layout_view_pager, container, false);

            ImageView imageView = subView.findViewById(R.id.image_view_layout_view_pager);
            TextView currentStep = subView.findViewById(R.id.step_title);
            TextView clickSelect = subView.findViewById(R.id.click_select);
            TextView selectStorageTitle = subView.findViewById(R.id.select_storage_title);


            switch (position) {
                case 0: {
                    currentStep.setText(String.format(getResources().getString(R.string.step_number), 1));
                    currentStep.setVisibility(View.GONE);
                    clickSelect.setText(getResources().getString(R.string.click_select));
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.wizard_one));
                    // The title format receives step number 1 and the literal storage name.
                    selectStorageTitle.setText(String.format(getResources().getString(R.string.select_storage_title), 1, "USB Storage"));
                    break;
                }

                case 1: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.wizard_done));
                    break;
                }
            }

            container.addView(subView);

            // Each page creation also resets the label and the current page from the grant check.
            // The label is therefore right before any page change has fired.
            if (!isPermissionGrantedForUsb()) {
                startButton.setText("Let's Select USB Storage");
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(2);
                startButton.setText("Let's Start Photosaver");
            }

            return subView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) { //do nothing
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the inflated view itself as the page key, so a reference
            // comparison is enough.
            return view == object;
        }
    }



    /**
     * Returns true only when the text of some persisted grant URI equals the saved string exactly.
     * Each grant is logged while the list is scanned.
     */
    private boolean isPermissionGrantedForUsb() {
        boolean found = false;
        SharedPreferences prefs = getSharedPreferences("uri", MODE_PRIVATE);
        String savedUri = prefs.getString(MainActivity.DEVICE_ID, "null");

        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : permissions) {
            Log.e("Permission", uriPermission.getUri().toString());

            if (uriPermission.getUri().toString().equals(savedUri)) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back steps to the previous page. On page 0 it does nothing, so back alone never closes the
     * wizard.
     */
    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only the picker's result with data is handled. A cancelled picker stores and advances
        // nothing.
        if ( READ_USB_REQUEST_CODE == requestCode && resultData != null) {
            Uri uri = resultData.getData();
            SharedPreferences.Editor editor = getSharedPreferences("uri", MODE_PRIVATE).edit();
            // The URI is saved before the grant is taken, so isPermissionGrantedForUsb finds a
            // match once the persisted grant exists.
            editor.putString(MainActivity.DEVICE_ID, uri.toString());
            editor.apply();
            getApplicationContext().grantUriPermission(getPackageName(), resultData.getData(), (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

            // Only the read and write bits the picker actually granted are persisted. For example,
            // a read-only result persists read access only.
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            getContentResolver().takePersistableUriPermission(uri, takeFlags);

            // Moves from page 0 to page 1, which triggers onPageSelected and updates the label.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

}
