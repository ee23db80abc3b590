/*
 * Shows the lock's operation log in a list and lets the user choose how many records to load.
 * Every load clears the shared GlobalData.logList, resets mActivity.nextLogRecord to 1, sets
 * GlobalData.LogCount and sends a log search from record 1. After that, onScroll asks for further
 * pages as the last row comes into view. The fragment registers its handler with the activity on
 * attach and on resume. A MESSAGE_LOG_LOADCOMP message hides the spinner and redraws the list.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Lists the lock's operation log. Records are fetched in pages, starting from
 * mActivity.nextLogRecord, and the buttons choose how many records to fetch in total.
 */
public class OperateLogFragment extends BackHandledFragment implements AbsListView.OnScrollListener{
    private static final String TAG = MainActivity.class.getSimpleName();
    private MainActivity mActivity;
    /**
     * Code the handler reacts to by hiding the progress bar and calling notifyDataSetChanged on
     * the current adapter; every other code is ignored.
     */
    public static final int MESSAGE_LOG_LOADCOMP = 20;
    private ListView listLog;
    private Thread mThread;
    private LogAdapter mAdapter;
    private Button btnLog50;
    private Button btnLog100;
    private Button btnLog200;
    private Button btnLogAll;
    private ProgressBar progressBar;
    /**
     * 处理请求回复
     */
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOG_LOADCOMP:
                    try {
                        progressBar.setVisibility(View.GONE);
                        // Exceptions from these view updates are caught and dropped, so a message
                        // that arrives before onStart has looked up the views changes nothing.
                        mAdapter.notifyDataSetChanged();
                    }
                    catch (Exception ex){

                    }
                    break;
                default:
                    break;
            }
        }
    };
    public static OperateLogFragment newInstance() {
        OperateLogFragment fragment = new OperateLogFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up through the activity, not through this fragment's own view, so the
        // inflated layout must already be in the activity's hierarchy when onStart runs.
        progressBar = (ProgressBar)mActivity.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        btnLog100=(Button)mActivity.findViewById(R.id.btnLog100);
        btnLog200=(Button)mActivity.findViewById(R.id.btnLog200);
        btnLog50=(Button)mActivity.findViewById(R.id.btnLog50);
        btnLogAll=(Button)mActivity.findViewById(R.id.btnLogall);
        btnLog50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A total of 50: onScroll asks for the pages from 20 and 40. This button shows no
                // spinner.
                GlobalData.LogCount =50;
                GlobalData.logList.clear();
                // onScroll sends nextLogRecord as the start of the next search, so resetting it
                // to 1 restarts paging from the first record.
                mActivity.nextLogRecord = 1;
                GetLogRecord(GlobalData.LogCount);
            }
        });
        // Loads a total of 100 records with the spinner shown. The 200 button below differs only
        // in the total.
        btnLog100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalData.logList.clear();
                mActivity.nextLogRecord = 1;
                GlobalData.LogCount = 100;
                progressBar.setVisibility(View.VISIBLE);
                GetLogRecord(GlobalData.LogCount);
            }
        });
        btnLog200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalData.logList.clear();
                mActivity.nextLogRecord = 1;
                GlobalData.LogCount = 200;
                progressBar.setVisibility(View.VISIBLE);
                GetLogRecord(GlobalData.LogCount);
            }
        });
        // Uses a total of 500. Like the 50 button, it leaves the spinner hidden.
        btnLogAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalData.logList.clear();
                mActivity.nextLogRecord = 1;
                GlobalData.LogCount = 500;
                GetLogRecord(GlobalData.LogCount);
            }
        });
        // Each start does the same 500-record load as the all button, but with the spinner
        // visible.
        GlobalData.logList.clear();
        mActivity.nextLogRecord = 1;
        GlobalData.LogCount = 500;
        progressBar.setVisibility(View.VISIBLE);
        GetLogRecord(GlobalData.LogCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands this handler back to the shared activity, because the other fragments here call
        // setHandler with their own handlers.
        mActivity.setHandler(handler);
        GlobalData.logList.clear();
    }

    /**
     * Sends the first search from record 1 with the codes 17 and 48. It then builds a new
     * LogAdapter over GlobalData.logList and makes this fragment the scroll listener, so later
     * pages are requested by onScroll. The adapter is replaced on every call, so the handler
     * always refreshes the newest one.
     */
    public void GetLogRecord(int count){
        byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenLogSearch(1);
        mActivity.SendData(sendFrame,(byte) 17,(byte) 48);
        listLog = (ListView) mActivity.findViewById(R.id.listLog);
        // The list switches to the android.R.id.empty view while it has no rows.
        listLog.setEmptyView(mActivity.findViewById(android.R.id.empty));
        mAdapter = new LogAdapter(mActivity,GlobalData.logList);
        listLog.setAdapter(mAdapter);
        listLog.setOnScrollListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_operate_log, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity)activity;
        mActivity.setHandler(handler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected boolean onBackPressed() {
        boolean flag;
        // The first back press pops the back stack and returns true. hadIntercept then makes every
        // later call return false.
        if (hadIntercept) {
            flag = false;
        }else {
            getActivity().getFragmentManager().popBackStack();
            flag = true;
            hadIntercept = true;
        }
        return flag;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Set by the first back press and never cleared in this class.
     */
    private boolean hadIntercept;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            // Asks for the next page only when the last row is visible, nextLogRecord is below
            // LogCount, and nextLogRecord is a multiple of 20. For example, with LogCount 100 and
            // nextLogRecord 40 a request from 40 is sent; with nextLogRecord 45 nothing is sent.
            if ((mActivity.nextLogRecord < GlobalData.LogCount) && (firstVisibleItem + visibleItemCount == totalItemCount)&&mActivity.nextLogRecord%20==0) {
                progressBar.setVisibility(View.VISIBLE);
                // Follow-up pages go through SendDataList, while the first page in GetLogRecord
                // uses SendData.
                byte [] sendFrame = LannomexProtocolOperate.SendCommandOpenLogSearch(mActivity.nextLogRecord);
                mActivity.SendDataList(sendFrame, (byte) 17, (byte) 48);
                // Off a multiple of 20 until the page arrives, so scrolling meanwhile asks for it
                // only once.
                mActivity.nextLogRecord++;
            }
        }
        catch (Exception ex)
        {

        }

    }
}
