/*
 * Lists the log files of one log category, newest name first, and opens the chosen file in an
 * external viewer. The category comes from the intent's "type" extra and falls back to XMPP.
 * onCreate sets the type, loadLogFiles maps it to a directory and fills the list, and a tap copies
 * the file to the directory given by the false-argument path overload before handing it to another
 * app as plain text.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.BaseActivity;
import com.torletro.you.R;
import com.torletro.you.utility.FileUtility;
import com.torletro.you.utility.ULogUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class LogBrowserActivity extends BaseActivity {
    /**
     * Defaults to XMPP when no "type" extra is given. loadLogFiles and the click handler both read
     * it to pick directories.
     */
    ULogUtility.LogType logType = ULogUtility.LogType.XMPP;
    String logDirectory = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_log_browser);
        findViewById(R.id.LogBrowserBackBtn).setOnClickListener(backListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String type = extras.getString("type");
            if (type != null) {
                // valueOf needs the exact enum constant name. Any other string throws
                // IllegalArgumentException and stops onCreate. The raw string also becomes the
                // title.
                logType = ULogUtility.LogType.valueOf(type);
                ((TextView) findViewById(R.id.LogBrowserTopBarTitle)).setText(type);
            }
        }

        loadLogFiles();
    }

    private void loadLogFiles() {
        // Each listed type maps to its own directory. Any other type falls through to the general
        // log path.
        if (logType == ULogUtility.LogType.XMPP) {
            logDirectory = ULogUtility.getXmppLogPath();
        } else if (logType == ULogUtility.LogType.GCM) {
            logDirectory = ULogUtility.getGcmLogPath();
        } else if (logType == ULogUtility.LogType.SendPhoto) {
            logDirectory = ULogUtility.getSendPhotoLogPath();
        } else if (logType == ULogUtility.LogType.Heartbeat) {
            logDirectory = ULogUtility.getHeartbeatLogPath();
        } else if (logType == ULogUtility.LogType.Notification) {
            logDirectory = ULogUtility.getNotificationLogPath();
        } else if (logType == ULogUtility.LogType.DB) {
            logDirectory = ULogUtility.getDbLogPath();
        } else if (logType == ULogUtility.LogType.VoiceCall) {
            logDirectory = ULogUtility.getVoiceCallLogPath();
        } else if (logType == ULogUtility.LogType.UnreadCnt) {
            logDirectory = ULogUtility.getUnreadCountLogPath();
        } else if(logType == ULogUtility.LogType.Umodule) {
            logDirectory = ULogUtility.getUmoduleLogPath();
        }else {
            logDirectory = ULogUtility.getGeneralLogPath();
        }

        File[] files = new File(logDirectory).listFiles();
        // Reverse File order sorts by path descending, so with names like "log_2.txt" and
        // "log_1.txt", "log_2.txt" is listed first.
        Arrays.sort(files, Collections.reverseOrder());
        ListView lv = (ListView) findViewById(R.id.LogBrowserFileListView);
        lv.setAdapter(new ArrayAdapter<File>(asActivity(),
                android.R.layout.simple_list_item_1, files) {

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {

                final TextView itemView;

                // check if view is recycle
                if (convertView == null) {
                    // A new row is inflated only when no recycled view is available. The row's
                    // TextView is stored as its tag so recycled rows skip findViewById.
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            android.R.layout.simple_list_item_1, null);
                    itemView = (TextView) convertView
                            .findViewById(android.R.id.text1);
                    itemView.setTextColor(asActivity().getResources().getColor(R.color.you_color_normal));
                    convertView.setTag(itemView);

                } else {
                    itemView = (TextView) convertView.getTag();
                }

                // Each row shows the file name only, without its directory.
                itemView.setText(getItem(position).getName());
                return convertView;
            }

        });
        lv.setOnItemClickListener(itemClickListener);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = (File) parent.getItemAtPosition(position);

                // The (false) path overloads choose where the copy is written.
                String copyDirectory;
                // Same type-to-directory mapping as loadLogFiles, but with the false overloads,
                // which give the folder the copy is written to.
                if (logType == ULogUtility.LogType.XMPP) {
                    copyDirectory = ULogUtility.getXmppLogPath(false);
                } else if (logType == ULogUtility.LogType.GCM) {
                    copyDirectory = ULogUtility.getGcmLogPath(false);
                } else if (logType == ULogUtility.LogType.SendPhoto) {
                    copyDirectory = ULogUtility.getSendPhotoLogPath(false);
                } else if (logType == ULogUtility.LogType.Heartbeat) {
                    copyDirectory = ULogUtility.getHeartbeatLogPath(false);
                } else if (logType == ULogUtility.LogType.Notification) {
                    copyDirectory = ULogUtility.getNotificationLogPath(false);
                } else if (logType == ULogUtility.LogType.DB) {
                    copyDirectory = ULogUtility.getDbLogPath(false);
                } else if (logType == ULogUtility.LogType.VoiceCall) {
                    copyDirectory = ULogUtility.getVoiceCallLogPath(false);
                } else if (logType == ULogUtility.LogType.UnreadCnt) {
                    copyDirectory = ULogUtility.getUnreadCountLogPath(false);
                } else if(logType == ULogUtility.LogType.Umodule) {
                    copyDirectory = ULogUtility.getUmoduleLogPath(false);
                }else {
                    copyDirectory = ULogUtility.getGeneralLogPath(false);
                }

                File cacheFile = new File(copyDirectory, file.getName());
                // The viewer is given this copy, not the original file. The media scan lets other
                // apps find the copy.
                FileUtility.copyFile(file.toString(), cacheFile.toString());

                MediaScannerConnection.scanFile(asActivity(),
                        new String[]{cacheFile.toString()}, null, null);

                intent.setDataAndType(Uri.fromFile(cacheFile), "text/plain");

                startActivity(intent);

            } catch (Exception e) {
                if (e != null) {
                    // Any failure in copying, scanning or launching, such as no app for
                    // text/plain, is shown to the user as the exception text instead of crashing.
                    FileUtility.showMessage(asActivity(), e.toString());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Gives the anonymous adapter and listener a reference to this activity, since "this" inside
     * them means the inner object.
     */
    public Activity asActivity() {
        return this;
    }
}
