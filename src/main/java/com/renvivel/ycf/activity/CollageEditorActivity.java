/*
 * Runs an on-device collage template editor that also serves a small web page over HTTP on port
 * 8080. The web side lists installed templates with thumbnails, serves their files or a zipped
 * copy, and accepts dropped zip uploads, which are registered as new templates and reloaded into
 * the grid. The device side shows the same templates in a horizontal grid. Picking one loads it,
 * builds a panel of editable attribute rows, and writes each edit back onto the template model and
 * its view in the collage layout. Two bottom panels, the template grid and the edit panel, slide
 * in and out, and Back steps from the edit panel to the grid while saving and re-zipping the
 * edited template. Both sides share the adapter's item list and the upload folder.
 */
package com.renvivel.ycf.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torletro.youcammakeup.jniproxy.NativeBridge;
import com.google.common.base.Joiner;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.renvivel.model.ModelX;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageDateHighlightView;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageLayout;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser.Collage;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTextView;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadTemplateTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.ZipUtils;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.PathUtils;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource.ItemDirection;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource.TemplateItem;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialogFragment;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds the HTTP server, the panel stack and the template adapter for the whole life of the
 * activity; the server starts in onCreate and stops in onDestroy.
 */
public class CollageEditorActivity extends BaseActivity {
    /**
     * Shows the template being edited; refreshCollage looks among its children for the one whose
     * tag is the edited model object.
     */
    private CollageLayout collageLayout;

    private View editPanelScroller;
    /**
     * Emptied and rebuilt by showCollageEditor each time a template is opened.
     */
    private LinearLayout editPanel;
    private HorizontalGridView collageList;

    /**
     * Shared by the device grid and the HTTP handlers, which read its items to list templates and
     * find them by tid.
     */
    private CollageAdapter collageAdapter;

    /**
     * Builds a small HTML document in a string builder: subclasses add head content in writeStyles
     * and page content in writeBody, and toString wraps them in head and body. Nesting is tracked
     * with a three-space indentation string that openTag grows and closeTag shrinks, so each
     * openTag needs a matching closeTag to keep later lines aligned.
     */
    private abstract class HtmlPage {
        private StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n");
        
        private String indentation = "";

        private final String title;
        
        protected HtmlPage(String title) {
            this.title = title;
        }
        
        /**
         * Empty by default, so pages without extra head content need not override it.
         */
        protected void writeStyles() {
        }

        protected abstract void writeBody();
        
        /**
         * Writes a start tag. With attributes, each one goes on its own line one level deeper and
         * the closing bracket gets its own line, so openTag("form", a, b) gives <form, then a and
         * b indented, then >. Without attributes it is a plain <ol>-style line. Content written
         * after it is indented one more level until closeTag.
         */
        protected void openTag(String tag, String... attributes) {
            html.append(indentation).append('<').append(tag);
            if (attributes != null && attributes.length > 0) {
                html.append("\n");
                indent();
                for (String attribute : attributes) {
                    writeLine(attribute);
                }
                outdent();
                html.append(indentation).append(">\n");
            } else {
                html.append(">\n");
            }
            indent();
        }
        
        /**
         * Outdents before writing so the end tag lines up with its start tag.
         */
        protected void closeTag(String tag) {
            outdent();
            html.append(indentation).append("</").append(tag).append(">\n");
        }
        
        /**
         * Writes a one-line element with attributes separated by spaces. Null or empty text gives
         * a self-closing tag, e.g. element("br", "") gives <br/>; any other text is placed between
         * a start tag and an end tag.
         */
        protected void element(String tag, String text, String... attributes) {
            html.append(indentation).append('<').append(tag);
            if (attributes != null && attributes.length > 0) {
                for (String attribute : attributes) {
                    html.append(' ').append(attribute);
                }
            }
            if (text == null || text.isEmpty()) {
                html.append("/>\n");
            } else {
                html.append(">").append(text).append("</").append(tag).append(">\n");
            }
        }
        
        protected void writeLine(String line) {
            html.append(indentation).append(line).append("\n");
        }
        
        private void indent() {
            indentation += "   ";
        }

        private void outdent() {
            // Drops one level of three spaces and never goes below empty: six spaces become three,
            // three become empty, and empty stays empty.
            indentation = indentation.length() > 3 ? indentation.substring(3) : "";
        }
        
        @Override
        public String toString() {
            // The head gets the UTF-8 meta and the title before any page-specific styles.
            openTag("head");
            element("meta", null, "charset=\"UTF-8\"");
            element("title", title);
            writeStyles();
            closeTag("head");
            
            openTag("body");
            {
                writeBody();
            }
            closeTag("body");
            
            // The closing html tag is appended here, not through closeTag, because the html start
            // tag is part of the builder's initial text and never raised the indentation.
            return html + "</html>";
        }
    }
    
    /**
     * Random for each load of the class; it is passed with the chosen image ids to the status
     * manager when a template is opened.
     */
    public final static UUID SESSION_ID = UUID.randomUUID();

    /**
     * Panels in back-navigation order, filled in onCreate: index 0 is the template grid and index
     * 1 the edit panel. onKeyUp steps to the previous index.
     */
    private List<View> panels = new ArrayList<View>();
    
    /**
     * The running slide animation, kept so that the next switch can cancel it first.
     */
    private AnimatorSet animatorSet = null;
    
    /**
     * The panel last slid in, or null before the first switch; onKeyUp finds its position in
     * panels to decide where Back goes.
     */
    private View currentPanel = null;
    
    private com.koushikdutta.async.http.server.AsyncHttpServer server = new com.koushikdutta.async.http.server.AsyncHttpServer();

    /**
     * Receives uploaded zips, plus the zips built for downloads and after edits; onCreate makes
     * sure it is a directory.
     */
    private File uploadDir = new File(NetworkManager.getDataFolder(), "collage_editor/upload");

    private HttpServerRequestCallback listHandler = new CollageListHandler();

    private HttpServerRequestCallback resourceHandler = new ResourceHandler();

    private HttpServerRequestCallback uploadHandler = new UploadHandler();

    /**
     * Answers GET / with a page that holds an upload drop area posting to /upload?type=collage,
     * followed by an ordered list giving each template's thumbnail and a link to its zip, both
     * pointing at /res by tid.
     */
    private class CollageListHandler implements HttpServerRequestCallback {
        @Override
        public void onRequest(com.koushikdutta.async.http.server.AsyncHttpServerRequest request, com.koushikdutta.async.http.server.AsyncHttpServerResponse response) {
            Log.d("BC_LOG", request.getPath());
            response.send(new HtmlPage("Collage List") {
                @Override
                protected void writeStyles() {
                    // Given a single space as text so that element writes a separate end tag
                    // instead of a self-closing script tag.
                    element("script", " ", "src=\"https://files.example/dropzone/dropzone.js\"");
                    element("link", null, "rel=\"stylesheet\"", "href=\"https://files.example/dropzone/dropzone.css\"");
                    element("STYLE", "<!-- BODY { color:black; font-family:verdana; } -->", "TYPE=\"text/css\"");
                }

                @Override
                protected void writeBody() {
                    {
                        element("br", "");
                        element("h3", String.format("Collage Editor Center - %s (%s)", Build.MODEL, Build.MANUFACTURER), "style=\"text-align: center;\"");
                        openTag("form", "action=\"/upload?type=collage\"", "class=\"dropzone\"", "id=\"collage-dropzone\"");
                        closeTag("form");
                        element("p", "Drop collage template package zip files into below area to upload to YCP collage editor.", "style=\"text-align: center;\"");
                        element("br", "");
                    }
                    
                    openTag("ol");
                    {
                        // Reads the adapter's current items, so uploads and deletes show up on the
                        // next page load.
                        for (int i = 0; i < collageAdapter.getCount(); i++) {
                            TemplateItem item = collageAdapter.getItem(i);
                            openTag("li");
                            {
                                element("img", null, "src='/res?tid=" + item.tid + "&res=" + item.thumbnailName + "'", "alt='tinyPreview'");
                                element("a", "download", "href='/res?tid=" + item.tid + "&res=zip'");
                            }
                            closeTag("li");
                        }
                    }
                    closeTag("ol");
                }
                
            }.toString());
        }
        
    }
    
    /**
     * Answers GET /res?tid=..&res=.. by finding the adapter item with that tid. res=zip returns
     * the template folder as a zip attachment, building the zip in the upload folder only when no
     * file of that name exists yet. Any other res is sent as a file from the template folder. A
     * missing or non-numeric tid, a missing res, an unknown tid, or a path outside the folder all
     * end in the 404 page.
     */
    private class ResourceHandler implements HttpServerRequestCallback {
        @Override
        public void onRequest(com.koushikdutta.async.http.server.AsyncHttpServerRequest request, com.koushikdutta.async.http.server.AsyncHttpServerResponse response) {
            Multimap parameters = request.getQuery();
            try {
                long tid = Long.parseLong(parameters.getString("tid"));
                String name = parameters.getString("res");
                Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(tid, "; ", name)));
    
                for (int i=0;i<collageAdapter.getCount();i++) {
                    TemplateItem item = collageAdapter.getItem(i);
                    if (tid == item.tid) {
                        File file;
                        if (name.equals("zip")) {
                            file = new File(uploadDir, new File(item.folderPath).getName()+".zip");
                            if (!file.exists()) {
                                ZipUtils.zipDirectory(file, new File(item.folderPath), null);
                                // Success is judged by the file existing after zipDirectory runs;
                                // if it still does not exist, a 500 page is sent.
                                if (!file.exists()) {
                                    response.code(500);
                                    response.send(new HtmlPage("Internal Server Error") {
                                        @Override
                                        protected void writeBody() {
                                            element("h1", "Internal Server Error!");
                                        }
                                    }.toString());
                                    return;
                                }
                            }
                            response.setContentType("application/octet-stream");
                            // The attachment takes the zip's name, so a folder named t12 downloads
                            // as t12.zip.
                            response.getHeaders().set("content-disposition", "attachment; filename=\"" + file.getName() + "\"");
                        } else {
                            file = new File(item.folderPath, name);
                            // Only serve files that lie inside the template folder.
                            if (!file.getCanonicalPath().startsWith(new File(item.folderPath).getCanonicalPath() + File.separator)) {
                                // Leaving the loop falls through to the 404 response below.
                                break;
                            }
                        }
                        // Both branches send the chosen file and return, so only misses and
                        // failures reach the 404 page.
                        response.sendFile(file);
                        return;
                    }
                }
            }catch (Exception ignored) {
            }
            response.code(404);
            response.send(new HtmlPage("File Not Found") {
                @Override
                protected void writeBody() {
                    element("h1", "File Not Found!");
                }
            }.toString());
        }
    }

    /**
     * Accepts POST /upload?type=cover or type=collage as multipart form data and saves each file
     * part into the upload folder; collage uploads are then registered as templates. Any other
     * type is rejected with 400.
     */
    private class UploadHandler implements HttpServerRequestCallback {
        private TemplateFileInfoDao dao = MoreDatabaseProvider.getTemplateFileInfoDao();
        /**
         * Counter for the template ids that registerTemplate hands out, seeded in the constructor.
         */
        private long lastTid;
        
        protected UploadHandler() {
            // Starts from the last id in the list the dao returns, or 0 when there are none. For
            // ids [3, 7, 9] it takes 9, so the next upload is registered as tid 10.
            ArrayList<Long> ids = (ArrayList<Long>) dao.getAllIds();
            lastTid = ids.size()>0 ? ids.get(ids.size()-1) : 0;
        }

        @Override
        public void onRequest(com.koushikdutta.async.http.server.AsyncHttpServerRequest request, final com.koushikdutta.async.http.server.AsyncHttpServerResponse response) {
            Log.d("BC_LOG", request.getPath());
            Multimap parameters = request.getQuery();
            // Read before the switch and captured by the callbacks, so the end callback knows how
            // to treat the finished file.
            final String type = parameters.getString("type");
    
            switch (type) {
                case "cover":
                case "collage":
                    Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("type=", type)));
        
                    com.koushikdutta.async.http.body.MultipartFormDataBody upload = (com.koushikdutta.async.http.body.MultipartFormDataBody) request.getBody();
                    // Parts are handled one at a time as the body streams in; each file part
                    // redirects the body's data into a new file.
                    upload.setMultipartCallback(new com.koushikdutta.async.http.body.MultipartFormDataBody.MultipartCallback() {
                        // The stream of the file part currently being written; it is closed when
                        // the next file part begins.
                        private FileOutputStream outputStream = null;

                        @Override
                        public void onPart(com.koushikdutta.async.http.body.Part part) {
                            if (part.isFile()) {
                                try {
                                    // Closes the previous part's file so that each part writes
                                    // only into its own file.
                                    if (outputStream!=null) {
                                        outputStream.close();
                                        outputStream = null;
                                    }
                                    // Keep only the file name so the upload stays inside the upload folder.
                                    final File file = new File(uploadDir, new File(part.getFilename()).getName());
                                    // From here on, the incoming bytes of this part go into the
                                    // file. The stream is remembered so the next file part can
                                    // close it.
                                    upload.setDataCallback(new com.koushikdutta.async.stream.OutputStreamDataCallback(outputStream = new FileOutputStream(file)));
                                    // Runs once the whole body has ended, after the last part's
                                    // data has been written.
                                    upload.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback() {
                                        @Override
                                        public void onCompleted(Exception e) {
                                            Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(file)));
                                            switch (type) {
                                                case "collage":
                                                    // Only collage uploads become templates; cover files
                                                    // stay in the upload folder as received.
                                                    registerTemplate(file);
                                                    break;
                                                case "cover":
                                                    break;
                                                default:
                                                    if (file.delete()) {
                                                        Log.i("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Delete fail: ", file)));
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                                } catch (Exception ignored) {
                                }
                                Log.d("BC_LOG", part.getFilename());
                                // Replies with the uploaded file name as soon as the part begins,
                                // even when opening the file threw and was ignored.
                                response.send(part.getFilename());
                            } else {
                                Log.d("BC_LOG", "Not a file.");
                            }
                        }
                    });
                    
                    break;
                default:
                    Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Unknown type: ", type)));
                    // Unknown types get a bare 400, and no multipart callback is set on the body.
                    response.code(400);
                    response.end();
                    break;
            }
        }
    
        /**
         * Registers an uploaded zip as a collage template. It builds a record with the next tid,
         * the COLLAGES category, the file name as its name, and NONE for collage type and layout,
         * then lets processDownloadedFile handle the zip as if it had been downloaded for that
         * record. Failures are only logged, and the adapter is reloaded either way so the device
         * grid and the web list show the outcome.
         */
        private void registerTemplate(File file) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Incremented before use, so ids continue after the last one seen, and the counter
                // advances even when the later processing fails.
                jsonObject.put("tid", ++lastTid);
                jsonObject.put("guid", "testGUID_");
                jsonObject.put("type", CategoryType.COLLAGES.name());
                jsonObject.put("name", file.getName());
                jsonObject.put("collagetype", CollageType.NONE);
                jsonObject.put("collagelayout", CollageLayoutType.NONE);
                jsonObject.put("thumbnail", "THUMBNAIL_URL");
                jsonObject.put("downloadurl", "DOWNLOAD_URL");
                jsonObject.put("downloadchecksum", "DOWNLOAD_CHECKSUM");
                StickerRecord record = new StickerRecord(jsonObject);
    
                DownloadTemplateTask.processDownloadedFile(record, file);
            } catch (Exception e) {
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[CollageTemplateSource] generateTestContent()", "occur an error: " + e.toString())));
            }
            collageAdapter.reloadTemplates();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage_editor);

        FontCache.getInstance().downloadDefaults();

        // The upload folder must be a directory. It is created when missing, and a plain file in
        // its place is deleted and replaced; failures are only logged.
        if (!uploadDir.exists()) {
            if (!uploadDir.mkdirs()) {
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("mkdirs fail: ", uploadDir)));
            }
        } else if (!uploadDir.isDirectory()) {
            if (!uploadDir.delete()) {
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("delete fail: ", uploadDir)));
            }
            if (!uploadDir.mkdirs()) {
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("mkdirs fail: ", uploadDir)));
            }
        }
        
        // Registers the routes and listens on port 8080, the port shown in the address dialog of
        // onResume.
        startServer();
        
        collageList = (HorizontalGridView) findViewById(R.id.collage_list);
        // Both panels start hidden; switchEditPanel makes a panel visible as it slides it in.
        collageList.setVisibility(View.INVISIBLE);

        editPanelScroller = findViewById(R.id.edit_panel_scroller);
        editPanelScroller.setVisibility(View.INVISIBLE);

        // This order sets back navigation: the grid comes first and the edit panel second.
        panels.add(collageList);
        panels.add(editPanelScroller);

        editPanel = (LinearLayout)findViewById(R.id.edit_panel);

        // Must come after collageList is looked up, because the adapter's constructor attaches
        // itself to it. The first load fills the grid when it finishes.
        collageAdapter = new CollageAdapter();
        collageAdapter.reloadTemplates();
        
        collageLayout = (CollageLayout)findViewById(R.id.collageLayout);
        collageLayout.setBorderDrawable(Globals.getDrawableCompat(R.drawable.collage_border_background));
    }

    @Override
    protected void onDestroy() {
        // Stops the HTTP server so it does not keep serving once the activity is gone.
        stopServer();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows a dialog with the editor's web addresses on every resume. Pressing OK moves both
        // panels down by their own height and slides in the template grid; the negative button
        // only closes the dialog.
        try {
            // Collect the site-local addresses under which the editor server can be reached.
            List<String> ipList = new ArrayList<>();
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface iff = ifs.nextElement();
                Enumeration<InetAddress> addrs = iff.getInetAddresses();
                while(addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // Keeps only private-network addresses, each turned into an http URL on port
                    // 8080; loopback and link-local addresses are skipped.
                    if ( !addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && addr.isSiteLocalAddress()) {
                        ipList.add("http://" + addr.getHostAddress() + ":8080/");
                    }
                }
            }
            final DialogManager dialogManager = Globals.getInstance().getSharedHelper();
            dialogManager.showMessageDialog(CollageEditorActivity.this);
            dialogManager.setMessageImage(MessageDialogFragment.IconHolder.icon, "Resource management:\n" + TextUtils.join("\n", ipList));
            MessageDialogFragment.MessageDialogParams messageDialogParams
                    = new MessageDialogFragment.MessageDialogParams(true, false, true, false, "OK", "");
            dialogManager.setButtonConfig(messageDialogParams);
            dialogManager.setPositiveListener(new MessageDialogFragment.MessageDialogListener() {
                @Override
                public void onPositiveClick() {
                    dialogManager.closeDialog(CollageEditorActivity.this);
                    for (View panel : panels) {
                        // Moves each panel down by its own height, so the first slide-in starts
                        // below its resting place.
                        panel.setTranslationY(panel.getHeight());
                    }
                    switchEditPanel(collageList);
                }

                @Override
                public void onNegativeClick() {
                    dialogManager.closeDialog(CollageEditorActivity.this);
                }
            });
        } catch (SocketException e) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
        }
    }

    /**
     * Routes are GET / for the list page, GET /res for template files and zips, and POST /upload
     * for new packages.
     */
    private void startServer() {
        server.get("/", listHandler);
        server.get("/res", resourceHandler);
        server.post("/upload", uploadHandler);
        server.listen(8080);
    }
    
    private void stopServer() {
        server.stop();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // Handles Back only when no fragment is on the back stack and the press finished without
        // being canceled; everything else goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() == 0) {
            if (event.isTracking() && !event.isCanceled()) {
                int index = panels.indexOf(currentPanel);
                // From the grid, or before any panel is shown (index -1), Back leaves the
                // activity.
                if (index <= 0) {
                    navigateBack();
                } else {
                    // From the edit panel, Back slides to the grid and persists the edits. The
                    // template is saved, and its folder is zipped into the upload folder as the
                    // folder name plus .zip, the same naming the resource handler uses for
                    // downloads.
                    switchEditPanel(panels.get(index - 1));

                    // Null when no template has been set on the layout, in which case nothing is
                    // saved or zipped.
                    final Collage collage = collageLayout.getTemplate();
                    if (collage != null) {
                        collage.save();

                        File srcFile = new File(collage.templateInfo.basePath);
                        File zipFile = new File(uploadDir, srcFile.getName() + ".zip");
                        ZipUtils.zipDirectory(zipFile, srcFile, null);

                    }
                }
                // The Back press is consumed in both of the branches above.
                result = true;
            } else {
                result = super.onKeyUp(keyCode, event);
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Rebuilds the edit panel for one template. It adds the collage-wide rows first, then layout
     * and zIndex rows for each image, then for each text a type label with its layout, font, size,
     * color, alignment, shadow and multi-line rows, and finally slides the panel in.
     */
    private void showCollageEditor(Collage collage) {
        editPanel.removeAllViews();

        addLabel("Collage:");
        // Passing Color.BLACK as default bits forces full alpha on the background color: #80336699
        // parses to 0x80336699, and OR-ing 0xFF000000 gives 0xFF336699.
        addColorEditor(Color.BLACK, collage, "bgColor");
        addTextAttribute(collage, "width");
        addTextAttribute(collage, "height");
        for (Collage.Image image : collage.images) {
            addLabel("Image Item:");
            addTextAttribute(image, "layout");
            addTextAttribute(image, "zIndex");
        }
        for (Collage.Text text : collage.texts) {
            // Texts that are neither datetime nor normal get no label, but they still get all the
            // rows below.
            if (text.type.isDatetime()) {
                addLabel("DateTime Item:");
                addTextAttribute(text, "format");
            } else if (text.type.isNormal()) {
                addLabel("Text Item:");
            }
            addTextAttribute(text, "layout");
            addTextAttribute(text, "zIndex");
            addTextAttribute(text, "fontFamily");
            addSpinnerAttribute(text, "fontStyle", "normal", "bold", "italic", "bold italic");
            addTextAttribute(text, "size");
            addColorAttribute(text, "color");
            addSpinnerAttribute(text, "align", "left", "center", "right");
            addColorAttribute(text, "shadowColor");
            addTextAttribute(text, "shadowOffset");
            addTextAttribute(text, "shadowRadius");
            addTextAttribute(text, "multiLineNumber");
            addTextAttribute(text, "multiLineSpace");
        }

        switchEditPanel(editPanelScroller);
    }

    private void addLabel(String content) {
        View child = getLayoutInflater().inflate(R.layout.item_collage_editor_label, editPanel, false);
        TextView label = (TextView) child.findViewById(R.id.collage_editor_label);
        label.setText(content);
        editPanel.addView(child);
    }

    /**
     * Inflated against editPanel without attaching, so the layout params come from the panel while
     * the caller decides when to add the row.
     */
    private View inflateEditRow() {
        return getLayoutInflater().inflate(R.layout.item_collage_editor_edit, editPanel, false);
    }

    /**
     * Fills in a row's label and edit box and appends the row to the panel. A null value leaves
     * the edit box as inflated; the listener receives editor actions such as the keyboard's done
     * key.
     */
    private View addEditRow(View child, final String name, final String value, TextView.OnEditorActionListener listener) {
        TextView label = (TextView) child.findViewById(R.id.collage_editor_label);

        // set label
        label.setText(name);

        EditText edit = (EditText)child.findViewById(R.id.collage_editor_edit);
        edit.setOnEditorActionListener(listener);

        // set current value
        if (value != null) {
            edit.setText(value);
        }

        editPanel.addView(child);
        return child;
    }

    // Attributes are looked up by field name on the template model.
    private void addTextAttribute(final ModelX model, final String attrName) {
        // Stays empty when the field is missing or does not hold an attribute, so the row still
        // appears with a blank value.
        String value = "";
        try {
            // getField finds only public fields, inherited ones included, and the field must hold
            // a ModelX.Attribute.
            Field field = model.getClass().getField(attrName);
            ModelX.Attribute attr = (ModelX.Attribute)field.get(model);
            value = attr.value;
        } catch (Exception e) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
        }

        // The listener looks the field up again when it fires, so it writes into whichever
        // Attribute object the field holds at that moment.
        addEditRow(inflateEditRow(), attrName, value, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    Field field = model.getClass().getField(attrName);
                    ModelX.Attribute attr = (ModelX.Attribute)field.get(model);
                    // Stores the text exactly as typed; nothing is parsed or checked here.
                    attr.value = textView.getText().toString();
                } catch (Exception e) {
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
                }
                
                Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList()));
                // Runs even when the write failed. Returning true consumes the action so it is not
                // handled further.
                refreshCollage(model);
                return true;
            }
        });
    }

    /**
     * Builds a row with the edit box hidden and a spinner that offers fixed items, such as left,
     * center and right for align.
     */
    private void addSpinnerAttribute(final ModelX model, final String attrName, final String... items) {
        View child = inflateEditRow();
        TextView label = (TextView) child.findViewById(R.id.collage_editor_label);
        label.setText(attrName);
        child.findViewById(R.id.collage_editor_edit).setVisibility(View.GONE);
        final Spinner spinner = (Spinner)child.findViewById(R.id.collage_editor_spinner);
        ArrayAdapter<String> array_spinner = new ArrayAdapter<String>(this, R.layout.item_collage_editor_spinner, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Sets the drop-down layout each time a view is made, and forces black text on the
                // view of the closed spinner.
                setDropDownViewResource(R.layout.item_collage_editor_spinner_list);
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(Color.BLACK);
                return textView;
            }
        };
        spinner.setAdapter(array_spinner);

        // For the items normal, bold, italic and bold italic, a stored bold selects index 1. A
        // value not in the list, such as oblique, gives -1 and falls back to index 0.
        try {
            Field field = model.getClass().getField(attrName);
            ModelX.Attribute attr = (ModelX.Attribute)field.get(model);
            // The prompt shows the stored value as text even when it matches none of the items.
            spinner.setPrompt(attr.value);
            // Selected at once, before the listener is set, so the spinner shows the template's
            // value and its first selection notice does not overwrite it.
            spinner.setSelection(Math.max(0, Arrays.asList(items).indexOf(attr.value)), false);
        } catch (Exception e) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Field field = model.getClass().getField(attrName);
                    ModelX.Attribute attr = (ModelX.Attribute) field.get(model);
                    // Writes the chosen item's text back, so from here the model only receives one
                    // of the offered strings.
                    attr.value = parent.getSelectedItem().toString();
                    spinner.setPrompt(attr.value);
                    refreshCollage(model);
                } catch (Exception e) {
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        editPanel.addView(child);
    }

    /**
     * No default bits, so the alpha comes from the entered text: #00112233 stays fully
     * transparent, while a six-digit #112233 parses as opaque.
     */
    private void addColorAttribute(final ModelX model, final String attrName) {
        addColorEditor(0x00000000, model, attrName);
    }

    // defaultBits are OR-ed into every parsed color, e.g. to force an opaque alpha.
    private void addColorEditor(final int defaultBits, final ModelX model, final String attrName) {
        // If the current value is missing or cannot be parsed, the row shows the default bits
        // alone, e.g. #ff000000 for the background or #00000000 for text colors.
        int color = defaultBits;
        try {
            Field field = model.getClass().getField(attrName);
            ModelX.Attribute attr = (ModelX.Attribute)field.get(model);
            color |= Color.parseColor(attr.value);
        } catch (Exception e) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
        }

        // Colors are shown as eight lower-case hex digits with alpha first, so 0xFF336699 is shown
        // as #ff336699.
        Log.d("BC_LOG", String.format("#%08x", color));
        final View row = inflateEditRow();
        addEditRow(row, attrName, String.format("#%08x", color), new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView color, int i, KeyEvent keyEvent) {
                int intColor;
                try {
                    // Text that Color.parseColor rejects returns false: the model and the swatch
                    // stay as they were and the action is not consumed.
                    intColor = defaultBits | Color.parseColor(color.getText().toString());
                } catch (Exception e) {
                    return false;
                }
                Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(color.getText())));
                Drawable drawable = new ColorDrawable(intColor);
                ImageView colorImage = (ImageView)row.findViewById(R.id.collage_editor_edit_color);
                colorImage.setImageDrawable(drawable);
                row.findViewById(R.id.collage_editor_edit_color).setVisibility(View.VISIBLE);
                try {
                    Field field = model.getClass().getField(attrName);
                    ModelX.Attribute attr = (ModelX.Attribute)field.get(model);
                    // Stored in the normalized eight-digit form, so entering red saves #ffff0000.
                    attr.value = String.format("#%08x", intColor);
                } catch (Exception e) {
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
                }
                refreshCollage(model);
                return true;
            }
        });

        // The swatch for the starting value is set after the row is added; later edits replace it
        // in the listener above.
        Drawable drawable = new ColorDrawable(color);
        ImageView colorImage = (ImageView)row.findViewById(R.id.collage_editor_edit_color);
        colorImage.setImageDrawable(drawable);
        row.findViewById(R.id.collage_editor_edit_color).setVisibility(View.VISIBLE);
    }

    /**
     * Looks through the collage layout's children for the date highlight view and for the view
     * whose tag is the very model object that was edited, compared by identity. Only when both are
     * found does it act: a text view is given the model again and redrawn, and its text rectangle
     * is flashed by the highlight view. For other models, or when either view is missing, the edit
     * stays in the model and nothing is refreshed here.
     */
    private void refreshCollage(final ModelX model) {
        Rect rect = null;
        CollageDateHighlightView dateView = null;
        View view = null;
        for (int i=0;i<collageLayout.getChildCount();i++) {
            View child = collageLayout.getChildAt(i);
            // A highlight view is only taken as the highlight view and is never matched against
            // the model tag.
            if (child instanceof CollageDateHighlightView) {
                dateView = (CollageDateHighlightView) child;
            } else if (child.getTag() == model) {
                view = child;
            }
            // Checked after every child, so the loop stops as soon as both views have been seen,
            // in whichever order they come.
            if (view!=null && dateView !=null) {
                if (view instanceof CollageTextView) {
                    ((CollageTextView)view).setTemplateItem((Collage.Text) model);
                    view.postInvalidate();
                    rect = ((CollageTextView) view).getTextPainter().getTextRect();
                } else if (view instanceof PanZoomViewer) {
                }
                // The rectangle stays null for views that are not text views, which skips the
                // highlight.
                if (rect != null) {
                    dateView.clearRects();
                    dateView.addRect(rect);
                    dateView.playHighlight();
                }
                break;
            }
        }
        
    }

    /**
     * Slides the given panel in from below. If a panel is already shown, that panel first slides
     * down by its own height; each step takes 300 ms and they play one after the other, so such a
     * switch takes 600 ms. When the target is already the current panel, it slides down and then
     * back up.
     */
    private void switchEditPanel(View show) {
        if (animatorSet != null){
            // A canceled animation leaves the views where they stopped.
            animatorSet.cancel();
            animatorSet = null;
        }
        show.setVisibility(View.VISIBLE);
        List<Animator> animatorList = new ArrayList<>();
        if (currentPanel != null) {
            // With a single target value, the outgoing slide starts from the panel's current
            // offset, for example halfway down after a canceled switch.
            animatorList.add(ObjectAnimator.ofFloat(currentPanel, "translationY", currentPanel.getHeight()).setDuration(300));
        }
        currentPanel = show;
        // With explicit start and end values, the new panel jumps to its full height below its
        // place and then slides up to 0.
        animatorList.add(ObjectAnimator.ofFloat(currentPanel, "translationY", currentPanel.getHeight(), 0).setDuration(300));
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorList);
        animatorSet.addListener(new ViewAnimationUtils.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the slide, the collage layout's bottom margin is set to the shown panel's
                // height so the collage is not covered by it; the cast requires the layout to sit
                // in a RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) collageLayout.getLayoutParams();
                lp.setMargins(0, 0, 0, currentPanel.getHeight());
                collageLayout.setLayoutParams(lp);
            }
        });
        animatorSet.start();
    }

    /**
     * Feeds TemplateItems to the template grid and the HTTP handlers, opens a template when it is
     * tapped, and refills its list from the template source with a PromisedTask.
     */
    private class CollageAdapter extends ArrayAdapter<TemplateItem>
            implements com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView.ItemClickListener {

        protected final CollageTemplateParser parser;

        protected CollageAdapter() {
            // Uses resource id 0 because getView below inflates its own item layout.
            super(CollageEditorActivity.this, 0);
            // Attaches to collageList during construction, so that field must already be set.
            collageList.setAdapter(this);
            collageList.setOnItemClickListener(this);
            parser = new CollageTemplateParser(CollageEditorActivity.this);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TemplateItem item = getItem(position);
            Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(position, item.folderPath, item.templateFile)));
            // Reuses the recycled view when one is given; the visibility calls below adjust it for
            // this item.
            View gridItem = convertView != null ? convertView : View.inflate(CollageEditorActivity.this, R.layout.collage_panel_grid_item, null);
            
            View panelItem;
            gridItem.findViewById(R.id.collagePanelItemMore).setVisibility(View.GONE);
            // Portrait items use the portrait container and hide the landscape one; every other
            // direction uses the landscape container.
            if (item.direction == ItemDirection.PORTRAIT) {
                panelItem = gridItem.findViewById(R.id.collagePanelItemPortrait);
                gridItem.findViewById(R.id.collagePanelItemLandscape).setVisibility(View.GONE);
            } else {
                panelItem = gridItem.findViewById(R.id.collagePanelItemLandscape);
                gridItem.findViewById(R.id.collagePanelItemPortrait).setVisibility(View.GONE);
            }
            panelItem.findViewById(R.id.collagePanelItemNewIcon).setVisibility(View.GONE);
    
            View closeBtn = panelItem.findViewById(R.id.collagePanelItemCloseButton);
            // When pressed, the click rereads the item at this position, deletes its database
            // record and its folder, then reloads the list.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TemplateItem item = getItem(position);
                    MoreDatabaseProvider.getTemplateFileInfoDao().delete(item.tid);
                    PathUtils.deleteRecursively(new File(item.folderPath));
                    reloadTemplates();
                }
            });
    
            ((ImageView)panelItem.findViewById(R.id.collagePanelItemPreviewImage)).setImageURI(Uri.parse(item.folderPath + item.previewName));

            return gridItem;
        }

        @Override
        public void onItemClick(com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView<?> parent, View view, int position, long id) {
            Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(position)));
            TemplateItem item = getItem(position);
            Collage collage = parser.loadTemplate(item.folderPath, item.templateFile);
            showCollageEditor(collage);

            int imageCount = 0;
            for (Collage.Image image : collage.images) {
                // Only dynamic images count, so a template with two dynamic images and one fixed
                // image needs 2 ids.
                imageCount = image.type.isDynamic() ? imageCount+1 : imageCount;
            }
            Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("imageCount: ", imageCount)));

            List<Long> imageIds = new ArrayList<>();
            // Takes ids in the map's key order. The size check comes after each add, so at least
            // one id is taken whenever any image exists, even when imageCount is 0.
            for (Long imageId : DatabaseProvider.getImageDao().queryMap("_id").keySet()) {
                imageIds.add(imageId);
                Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("add imageId: ", imageId)));
                // Each buffer fetched here is released right away.
                ImageBuffer imageBuffer = ViewEngine.getInstance().getImageBuffer(imageId, (NativeBridge) null);
                if (imageBuffer != null) {
                    imageBuffer.release();
                }
                if (imageIds.size() >= imageCount) {
                    break;
                }
            }
            StatusManager.getInstance().setImageIds(imageIds, SESSION_ID);
            
            collageLayout.setTemplate(collage);
        }
        
        /**
         * Reloads the template source and flattens its regular templates, a map of maps of lists,
         * into one list in the maps' iteration order. When the task is done, the adapter is
         * cleared and refilled with that list.
         */
        protected void reloadTemplates() {
            new PromisedTask<Void, Void, List<TemplateItem>>() {
                @Override
                protected List<TemplateItem> run(Void param) {
                    CollageTemplateSource.getInstance().reload();
                    List<TemplateItem> items = new ArrayList<>();
                    for (HashMap<Integer, List<TemplateItem>> origin : CollageTemplateSource.getInstance().regularTemplates.values()) {
                        for (List<TemplateItem> layout : origin.values()) {
                            items.addAll(layout);
                        }
                    }
                    return items;
                }
            }.start(null).then(new PromisedTask.PromisedTaskCallback() {
                @Override
                protected void onDone(Object result) {
                    onTemplatesLoaded((List<TemplateItem>) result);
                }

                protected void onTemplatesLoaded(List<TemplateItem> items) {
                    // Clearing and then adding everything replaces the whole list, so deleted or
                    // newly registered templates appear in the grid and on the next web list.
                    CollageAdapter.this.clear();
                    CollageAdapter.this.addAll(items);
                }
            });
        }
    }

}
