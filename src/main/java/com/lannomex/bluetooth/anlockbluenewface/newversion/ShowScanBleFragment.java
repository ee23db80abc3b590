/*
 * Shows scanned BLE devices in a dialog and reports the one the user taps to the hosting activity.
 * The dialog displays the list the adapter holds: either a fresh empty list filtered by a scan
 * type, or a list handed in by the caller. A timer asks the adapter to redraw once a second, so
 * changes that other holders make to that list show up. Tapping a row calls
 * OnDeviceSelectedListener.onDeviceSelected and closes the dialog; the other buttons either close
 * it or start QR sharing on NewMainActivity.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.beardedhen.androidbootstrap.BootstrapButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShowScanBleFragment extends DialogFragment {
    private static final String TAG = ShowScanBleFragment.class.getSimpleName();
    private static final String BLETAG = "_SCAN";
    public static final ParcelUuid mUuid = ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    private boolean isScaning = false;
    public List<LannomexBleDeviceItem> mDataList = new ArrayList<>();
    private ScanAdapter myAdapter;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private TextView txtTitle;

    private int scanType = -1;

    /**
     * The handler is bound to the looper of the thread that constructs the fragment, so
     * notifyDataSetChanged runs there rather than on the timer's background thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    myAdapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    Timer timer = new Timer();
    /**
     * Runs on the Timer's own thread, which must not touch views, so it only posts message 1 to
     * the handler.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    public static ShowScanBleFragment newInstance(int type) {
        ShowScanBleFragment f = new ShowScanBleFragment();
        // Set directly on the field before InitView hands it to the adapter as its filter.
        f.scanType = type;
        return f;
    }

    public static ShowScanBleFragment newInstance(List<LannomexBleDeviceItem> mdatalist) {
        ShowScanBleFragment f = new ShowScanBleFragment();
        // Keeps the caller's own list, so entries the caller adds later appear on the next timer
        // refresh; scanType stays -1, so the adapter's update accepts every type.
        f.mDataList = mdatalist;
        return f;
    }

    // Container Activity must implement this interface
    public interface OnDeviceSelectedListener {
        public void onDeviceSelected(LannomexBleDeviceItem device);

        public void onDialogCanceled();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
    }

    private OnDeviceSelectedListener mListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            // If the host does not implement the interface, the cast fails, the exception is
            // swallowed and mListener stays null.
            mListener = (OnDeviceSelectedListener) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the Listener interface
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the once-a-second refresh; a cancelled Timer cannot be scheduled again.
        timer.cancel();
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_show_ble, null);

        InitView(dialogView);

        AlertDialog dialog = builder.setView(dialogView).create();
        // Touches outside the dialog do not close it, so it closes only through its buttons, a row
        // selection or the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void InitView(View view) {
        txtTitle = (TextView) view.findViewById(R.id.txtscantitle);
        txtTitle.setText(getString(R.string.scan_ble_list));
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_scanble);
        LinearLayoutManager layout = new LinearLayoutManager(mContext);
        //设置布局管理器
        mRecyclerView.setLayoutManager(layout);
        //item动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter and this fragment share mDataList, so the position the adapter reports
        // indexes the same entry here.
        myAdapter = new ScanAdapter(mContext,mDataList,scanType);
        mRecyclerView.setAdapter(myAdapter);
        myAdapter.setOnItemClickListener(new ScanAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                mListener.onDeviceSelected(mDataList.get(postion));
                dismiss();
            }
        });
        // The first refresh comes after one second, then one each second until onDetach; a
        // TimerTask can be scheduled only once, so InitView may run only once per instance.
        timer.schedule(task, 1000, 1000);
        BootstrapButton btnCancel = (BootstrapButton) view.findViewById(R.id.btnScanCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        BootstrapButton btnQrscan = (BootstrapButton) view.findViewById(R.id.btnScanQrcodeShare);
        // The host must be a NewMainActivity for the share call, and the dialog closes right after
        // starting it.
        btnQrscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewMainActivity) mContext).ShareDeviceQrscan();
                dismiss();
            }
        });
    }



}
