/*
 * Base for fragments that take part in back handling. onCreate casts the host activity to
 * BackHandledInterface, which throws ClassCastException if the host does not implement it. onStart
 * then registers the fragment, so the last fragment started receives back presses first.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Fragment;
import android.os.Bundle;

/**
 * 处理返回键的碎片基类：显示时把自己登记为当前碎片，
 * 返回键先交给当前碎片的onBackPressed，返回false时由MainActivity处理
 */
public abstract class BackHandledFragment extends Fragment {
    protected BackHandledInterface mBackHandledInterface;

    /**
     * 返回true表示已处理返回键
     */
    protected abstract boolean onBackPressed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackHandledInterface = (BackHandledInterface) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 告诉Activity当前显示的是哪个碎片
        mBackHandledInterface.setSelectedFragment(this);
    }
}
