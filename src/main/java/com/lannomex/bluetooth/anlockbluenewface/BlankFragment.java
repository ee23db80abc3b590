/*
 * A stateless fragment that only inflates the fragment_blank layout; newInstance passes no
 * arguments, so every instance is alike.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 空白画面(菜单的最后一项)
 */
public class BlankFragment extends Fragment {

    public static BlankFragment newInstance() {
        BlankFragment fragment = new BlankFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }
}
