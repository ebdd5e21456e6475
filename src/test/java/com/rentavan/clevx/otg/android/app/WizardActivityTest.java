/*
 * Walks the setup wizard under Robolectric through a cancelled folder pick, a granted pick and the
 * final tap. The first tap asks for a document tree with request code 42. A cancelled result
 * followed by back leaves the wizard open on page 0. A granted result stores the tree URI under
 * the device id in the "uri" preferences, persists the grant, moves to page 1 and relabels the
 * button. The last tap finishes the wizard with RESULT_FIRST_USER.
 */
package com.rentavan.clevx.otg.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.UsbHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    @Test
    public void pickedFolderIsKeptAndStartFinishesWizard() {
        // The preference key is this static id, so it is set before the activity is built and is
        // read back by the assertions below.
        MainActivity.DEVICE_ID = "192121863";
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(wizard);
        Button start = wizard.findViewById(R.id.start_button_view_pager_layout);
        assertEquals("Let's Select USB Storage", start.getText().toString());

        start.performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        wizard.onBackPressed();
        assertFalse(wizard.isFinishing());
        assertEquals(0, wizard.viewPager.getCurrentItem());

        start.performClick();
        picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(UsbHost.TREE_URI)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(UsbHost.TREE_URI.toString(), wizard.getSharedPreferences("uri", Context.MODE_PRIVATE)
                .getString(MainActivity.DEVICE_ID, null));
        assertEquals(UsbHost.TREE_URI, wizard.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(1, wizard.viewPager.getCurrentItem());
        assertEquals("Let's Start Photosaver", start.getText().toString());

        start.performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadow.getResultCode());
    }
}
