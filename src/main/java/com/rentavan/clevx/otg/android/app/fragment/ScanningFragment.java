/*
 * Shows a static scanning screen by inflating fragment_scanning; it holds no state or logic.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentavan.clevx.otg.android.R;

public class ScanningFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false lets the fragment manager add the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_scanning, container, false);
    }
}
