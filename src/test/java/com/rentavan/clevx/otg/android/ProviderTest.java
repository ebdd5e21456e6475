/*
 * Checks under Robolectric that the documents authority resolves to the app's Provider class, and
 * that a query for its roots gives a null cursor rather than rows.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.*;

import android.content.ContentProviderClient;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void registeredProviderExposesNoRoots() throws Exception {
        String authority = "com.rentavan.clevx.otg.android.documents";
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(authority);

        // getLocalContentProvider exposes the instance behind the client, so its class can be
        // checked directly.
        assertTrue(client.getLocalContentProvider() instanceof Provider);
        assertNull(client.query(DocumentsContract.buildRootsUri(authority), null, (Bundle) null, null));
    }
}
