/*
 * Shows the idle screen, which asks the user to connect a USB drive; it holds no state or logic.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentavan.clevx.otg.android.R;

public class IdleFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_idle, container, false);
    }
}
