/*
 * Builds the on-screen list of saved audio recordings. onCreate sets up the action bar and list
 * view, takes the audio directory from StorageUtil and calls refreshList. refreshList runs
 * loadRecords on a background thread behind a progress dialog, then copies the result into the
 * records field that the adapter was built with. loadRecords turns each directory entry into a
 * Labels item and reads the date and duration out of file names that carry both the "&&" and "@@"
 * markers.
 */
package cn.dalbenor.luggage_tag.activity.record_audio;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.BaseActivity;
import cn.dalbenor.luggage_tag.adapter.RecordListAdapter;
import cn.dalbenor.luggage_tag.model.Labels;
import cn.dalbenor.luggage_tag.widget.ActionBar;
import cn.dalbenor.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_audioList extends BaseActivity {

    RecordListAdapter adapter;
    ActionBar actionBar;
    ListView listView;
    String dirPath = "";
    /**
     * This is the list handed to the adapter in initViews. refreshList refills this same object
     * rather than assigning a new one.
     */
    List<Labels> records = new ArrayList<Labels>();

    /**
     * Returns an empty list when listFiles gives null, which happens when the path is not a
     * readable directory. Entries come in whatever order listFiles yields them.
     */
    List<Labels> loadRecords(String path) {
        List<Labels> list = new ArrayList<>();
        File dir = new File(path);
        File[] files = dir.listFiles();
        // These are fallback date and time strings. They are declared outside the loop, so an
        // unmarked file takes the values of the most recently parsed marked file, or these
        // defaults if none came before it.
        String time = "9:14";
        String date = "2015-5-7";
        if (files != null) {
            File[] entries = dir.listFiles();
            int count = entries.length;
            for (int index = 0; index < count; ++index) {
                File file = entries[index];
                String filePath = file.getPath();
                String fileName;
                // Only paths containing both markers are parsed. Any other entry keeps its plain
                // file name.
                if (!filePath.contains("&&") || !filePath.contains("@@")) {
                    fileName = file.getName();
                } else {
                    // file names are "<start>&&<date>@@<duration>.wav"
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.indexOf("&&")) + ".wav";
                    // For "<dir>/123&&D@@1:15.wav" this gives the date "D" and the time "1:15",
                    // and the line above gives the name "123.wav".
                    date = filePath.substring(filePath.indexOf("&&") + 2, filePath.indexOf("@@"));
                    time = filePath.substring(filePath.indexOf("@@") + 2, filePath.indexOf(".wav"));
                }

                list.add(new Labels(date, filePath, fileName, time));
            }
        }

        return list;
    }

    void initViews() {
        actionBar = findViewById(R.id.actionbar);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftImage(R.drawable.back);
        actionBar.setTitle(context.getResources().getString(R.string.record_audio_audio_list));
        actionBar.setLeftLayoutListenner(new View.OnClickListener() {
            public void onClick(View view) {
                Activity_audioList.this.finish();
            }
        });
        listView = findViewById(R.id.lv_records);
        adapter = new RecordListAdapter(records, context);
        listView.setAdapter(adapter);
    }

    /**
     * Shows a progress dialog in onPreExecute, loads on a worker thread in doInBackground and
     * updates the list on the main thread in onPostExecute, which forwards to showRecords.
     */
    void refreshList() {
        AsyncTask loadTask = new AsyncTask() {
            ProgressDialog progressDialog;

            protected List<Labels> loadRecordsInBackground(Integer... params) {
                return loadRecords(dirPath);
            }

            protected void showRecords(List<Labels> result) {
                progressDialog.dismiss();
                super.onPostExecute(records);
                // The list is cleared and refilled in place so the object passed to the adapter
                // stays the same. notifyDataSetChanged then makes the list view redraw.
                records.clear();
                records.addAll(result);
                adapter.notifyDataSetChanged();
            }

            protected Object doInBackground(Object[] params) {
                return loadRecordsInBackground((Integer[]) params);
            }

            protected void onPostExecute(Object result) {
                showRecords((List) result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(Activity_audioList.this, "", "Loading file list");
                super.onPreExecute();
            }
        };
        loadTask.execute(new Integer[]{0});
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        // initViews must run first so the adapter exists when the load finishes. dirPath must also
        // be set before refreshList reads it.
        initViews();
        dirPath = StorageUtil.getAudioDirPath();
        refreshList();
    }


}
