/*
 * Shows a grid of the file paths given to newInstance and opens a multi-choice action mode at once
 * so the user can tick files. The adapter is built in onCreate and may restore checked items from
 * the saved state. It is bound to the grid in onViewCreated, and its action mode is then started
 * through reflection. Done passes the checked paths to the registered OnButtonClickListener, and
 * any end of the action mode finishes the host activity.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.manuelpeinado.multichoiceadapter.MultiChoiceAdapterHelper;
import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.ChooseFilesAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ChooseFilesFragment extends Fragment {

    /**
     * Receives the checked paths in the order adapter.getCheckedItems yields them. It is called
     * only when at least one item is checked.
     */
    public interface OnButtonClickListener {
        void onDone(List<String> selectedFiles);
    }

    private ChooseFilesAdapter adapter;


    private final List<String> galleryFilesPaths = new ArrayList<>();
    private OnButtonClickListener onButtonClickListener;

    private static final String GALLERY_FILES_PATHS_KEY = "GALLERY_FILES_PATHS";

    /**
     * The paths are kept in the fragment arguments, so they come back when the system recreates
     * the fragment. A null list throws NullPointerException.
     */
    public static ChooseFilesFragment newInstance(List<String> filesPaths) {
        ChooseFilesFragment fragment = new ChooseFilesFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(GALLERY_FILES_PATHS_KEY, new ArrayList<>(filesPaths));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galleryFilesPaths.addAll(getArguments().getStringArrayList(GALLERY_FILES_PATHS_KEY));

        // The saved state is handed to the adapter so the checked items written by
        // onSaveInstanceState can come back.
        adapter = new ChooseFilesAdapter(getActivity(), savedInstanceState);
        adapter.setMultiChoiceModeListener(multiChoiceModeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_files, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView gvFiles = view.findViewById(R.id.fragment_choose_files_grid);
        gvFiles.setDrawSelectorOnTop(true);
        // The adapter is bound to the grid and filled, then the action mode is started right away,
        // so the selection bar appears as soon as the view exists.
        adapter.setAdapterView(gvFiles);
        adapter.setItems(galleryFilesPaths);

        startActionMode(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        adapter.save(outState);
    }

    private final AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_choose_files, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never needs changing after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_choose_files_cancel: {
                    mode.finish();
                    return true;
                }

                case R.id.menu_choose_files_done: {
                    // If nothing is checked or no listener is set, Done does nothing and the
                    // action mode stays open.
                    if (adapter.getCheckedItemCount() != 0 && onButtonClickListener != null) {
                        List<String> selectedFiles = new ArrayList<>();

                        for (Long i : adapter.getCheckedItems()) {
                            // Each checked id is a position, turned into an int to read its path
                            // back from the adapter.
                            selectedFiles.add(adapter.getItem(i.intValue()));
                            Log.e("TAG", "onActionItemClicked: " + adapter.getItem(i.intValue()));
                        }
                        onButtonClickListener.onDone(selectedFiles);
                    }
                    return true;
                }

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Any end of the action mode, including Cancel, finishes the host activity.
            getActivity().finish();
        }
    };

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        onButtonClickListener = listener;
    }

    // The library keeps startActionMode private, so it is reached through reflection.
    private void startActionMode(final MultiChoiceBaseAdapter multiChoiceAdapter) {
        // Reads the adapter's private helper field and invokes its no-argument startActionMode on
        // it. Any reflection failure, such as a renamed member, is rethrown as RuntimeException
        // out of onViewCreated.
        try {
            Method startActionModeMethod = MultiChoiceAdapterHelper.class.getDeclaredMethod("startActionMode");
            startActionModeMethod.setAccessible(true);
            Field helperField = MultiChoiceBaseAdapter.class.getDeclaredField("helper");
            helperField.setAccessible(true);
            startActionModeMethod.invoke(helperField.get(multiChoiceAdapter));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
