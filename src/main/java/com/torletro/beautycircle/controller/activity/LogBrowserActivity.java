/*
 * Lists the files in the log folder, sorted so names run in descending order, and offers two
 * actions when one is tapped. The first action attaches the file and hands it to LogSender for
 * sending. The second copies the file into LogSender's other log folder, registers the copy with
 * the media scanner and opens it with a plain-text viewer. The dialog field holds the action
 * dialog so that a choice can dismiss it.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.DialogUtils;
import com.renvivel.utility.LogSender;
import com.pf.common.PfCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class LogBrowserActivity extends BaseActivity{
    /**
     * The action dialog currently on screen, or null once a choice has dismissed it.
     */
    private Dialog dialog = null;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_log_browser);
        setTitleRes(R.string.bc_developer_log_browser);
        
        final ListView listView = (ListView) findViewById(R.id.bc_log_browser_list_view);
        final File[] files = LogSender.getLogFolder(true).listFiles();
        // File compares by pathname, so the reversed order puts names in descending order; for
        // example, "log_b" is listed before "log_a".
        Arrays.sort(files, Collections.reverseOrder());
        
        listView.setAdapter(new ArrayAdapter<File>(this, 
                android.R.layout.simple_list_item_1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // With a non-null root, inflate attaches the row to that root and returns the
                    // new LinearLayout, so findViewById searches inside it.
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, new LinearLayout(getContext()));
                    text = (TextView) convertView.findViewById(android.R.id.text1);
                    text.setTextColor(getResources().getColor(R.color.bc_color_black));
                    // The TextView is kept as the tag so that a recycled row can skip the lookup.
                    convertView.setTag(text);
                } else {
                    text = (TextView) convertView.getTag();
                }
                File file = (File) this.getItem(position);
                text.setText(file.getName());
                return  convertView;
            }
        });
        
        listView.setOnItemClickListener(itemClickListener);        
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LogBrowserActivity.this);
            
            String[] actions = {
                    getResources().getString(R.string.bc_log_browser_dialog_email),
                    getResources().getString(R.string.bc_log_browser_dialog_local_browser)
            };
            builder.setTitle(R.string.bc_log_browser_dialog_title);
            // -1 means no action is preselected. The index passed as which follows the order of
            // actions: 0 sends by email and 1 opens the local viewer.
            builder.setSingleChoiceItems(actions, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before running the action, and the field is cleared
                    // so that it is not dismissed twice.
                    if(LogBrowserActivity.this.dialog != null) {
                        LogBrowserActivity.this.dialog.dismiss();
                        LogBrowserActivity.this.dialog = null;
                    }
                    if(which == 0) {
                        shareLogFile(parent, position);
                    } else if(which == 1) {
                        viewLogFile(parent, position);
                    }
                }
            });
            AlertDialog shown = builder.show();
            // Stored so that the choice handler above can dismiss this dialog.
            dialog = shown;
            DialogUtils.setDialogColor(shown, getResources().getColor(R.color.bc_color_main_style));
        }
    };
    
    /**
     * Wraps the tapped file in a one-element list for LogSender. The attach call runs before
     * sendLogs, and any exception ends the action silently.
     */
    private void shareLogFile(AdapterView<?> parent, int position) {
        try {
            File file = (File) parent.getItemAtPosition(position);
            ArrayList<File> files = new ArrayList<>();
            files.add(file);
            LogSender.attachLogFiles(PfCommon.getContext(), files);
            LogSender.sendLogs(this);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Copies the tapped file under the same name into the folder from getLogFolder(false), then
     * asks a viewer app to open the copy as text/plain. If copyFile fails or any exception occurs,
     * nothing is shown.
     */
    private void viewLogFile(AdapterView<?> parent, int position) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = (File) parent.getItemAtPosition(position);
            File destDir = LogSender.getLogFolder(false);
            File destFile = new File(destDir, file.getName());
            destDir.mkdirs();
                      
            if (!copyFile(file.toString(), destFile.toString())) {
                return;
            }
            // Registers the copy with the media store; no scan callback is used.
            MediaScannerConnection.scanFile(this, new String[] { destFile.toString() }, null, null);

            // The viewer is started only when copyFile returned true.
            intent.setDataAndType(Uri.fromFile(destFile), "text/plain");
            startActivity(intent);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns true only when external storage is writable, the source exists and no exception is
     * thrown during the copy.
     */
    public static boolean copyFile(String from, String to) {
        boolean result = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            // When the storage root is not writable nothing is copied and the method returns
            // false.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                File dir = new File(from); 
                File destFile = new File(to);

                // Runs before the source check, so a missing source leaves an empty destination
                // and the method returns false.
                if(!destFile.exists())
                {
                   // Runs before the source check, so a missing source leaves an empty destination
                   // and the result is false.
                   destFile.createNewFile(); // if file already exists will do nothing
                }
                if(dir.exists() ) 
                {
                    in = new FileInputStream(dir);
                    // Opening the stream truncates an existing destination, so the copy replaces
                    // its old content.
                    out = new FileOutputStream(destFile);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; a 3000-byte file is
                    // written in chunks of 1024, 1024 and 952 bytes.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            // False is also returned when an exception is thrown.
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
