/*
 * Keeps a process-wide registry of font names, each with a numeric id and a file extension, and
 * tracks which of those fonts already have a file on disk. The single instance is built lazily
 * through the holder class. It fills the registry, scans the fonts folder to seed the cached-file
 * map, and then builds the two id/name lookup maps from that same registry. A download turns a
 * name or FontItem into a FontRequest and hands it to NetworkManager. The callback records the
 * finished file in the cached-file map and relays the outcome to a FontListener, by default one
 * that reports back to NetworkManager under the same id.
 */
package com.renvivel.ycf.kernelctrl.fontcache;

import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.FontDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.textbubble.utility.FontCatalog.FontItem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FontCache {

  /**
   * Shared source of every FontInfo id; the first id handed out is 2000, and each call to nextId
   * uses up one value.
   */
  private static int idCounter = 2000;
  /**
   * Synchronized so that concurrent callers never get the same id; the post-increment returns the
   * current value before advancing it.
   */
  private static synchronized int nextId() {
   return idCounter++;
  }
  
  /**
   * Default listener used by downloadDefaults and download(FontItem); it passes each outcome back
   * to NetworkManager under the font id. The networkManager field is set after this one, but the
   * anonymous class reads it only when a callback runs, by which time construction has finished.
   */
  private final FontListener listener = new FontListener() {
    @Override
    public void onSuccess(long id) {
        networkManager.reportCompleted(id);
    }
    @Override
    public void onError(long id, TaskError error) {
        networkManager.reportError(id, error);
    }
    @Override
    public void onProgress(long id, ImmutableFraction progress) {
        networkManager.reportProgress(id, progress);
    }
    @Override
    public void onCancel(long id) {
        networkManager.reportCancelled(id);
    }
  };
  
  private final NetworkManager networkManager = NetworkManager.getInstance();
  /**
   * Registry keyed by the lookup name. The value's name can differ from the key in case, as key
   * dash7 maps to name Dash7. toRequest uses the key as the request name and the value's name as
   * the single dependency.
   */
  private ConcurrentHashMap<String, FontInfo> fontInfos =  new ConcurrentHashMap<String, FontInfo>();
  /**
   * Names fetched by downloadDefaults and matched by isDefaultFont; this order is the order in
   * which their downloads are started.
   */
  private ArrayList<String> defaultFontNames;

  /**
   * Maps a font name to the folder and file found for it; seeded in the constructor, then added to
   * by download callbacks and setCachedFile.
   */
  private ConcurrentHashMap<String, CachedFile> cachedFiles;
  /**
   * Reverse lookups built once from fontInfos at the end of the constructor; no method of this
   * class writes them afterwards.
   */
  private ConcurrentHashMap<Long, String> fontNamesById;
  private ConcurrentHashMap<String, Long> fontIdsByName;
  
  private FontCache(){

    // This first block takes ids 2000 through 2022, one per put, in this order.
    fontInfos.put("AlphaMacAOE", new FontInfo("AlphaMacAOE", ".ttf", nextId()));
    fontInfos.put("Frijole-Regular", new FontInfo("Frijole-Regular", ".ttf", nextId()));
    fontInfos.put("georgia", new FontInfo("georgia", ".ttf", nextId()));
    fontInfos.put("impact", new FontInfo("impact", ".ttf", nextId()));
    fontInfos.put("LoveYaLikeASister", new FontInfo("LoveYaLikeASister", ".ttf", nextId()));
    fontInfos.put("MarckScript-Regular", new FontInfo("MarckScript-Regular", ".ttf", nextId()));
    fontInfos.put("Montmartre", new FontInfo("Montmartre", ".ttf", nextId()));
    fontInfos.put("papercute", new FontInfo("papercute", ".ttf", nextId()));
    fontInfos.put("ParisBlack", new FontInfo("ParisBlack", ".ttf", nextId()));
    fontInfos.put("Sacramento-Regular", new FontInfo("Sacramento-Regular", ".ttf", nextId()));
    fontInfos.put("Slackey", new FontInfo("Slackey", ".ttf", nextId()));
    fontInfos.put("SpecialElite", new FontInfo("SpecialElite", ".ttf", nextId()));
    fontInfos.put("WalterTurncoat", new FontInfo("WalterTurncoat", ".ttf", nextId()));
    fontInfos.put("datc5", new FontInfo("datc5", ".ttf", nextId()));
    fontInfos.put("datx2", new FontInfo("datx2", ".ttf", nextId()));
    fontInfos.put("daty7", new FontInfo("daty7", ".ttf", nextId()));
    fontInfos.put("datz5", new FontInfo("datz5", ".ttf", nextId()));
    fontInfos.put("pop08", new FontInfo("pop08", ".ttf", nextId()));
    fontInfos.put("dash7", new FontInfo("Dash7", ".ttf", nextId()));
    fontInfos.put("dask5", new FontInfo("Dask5", ".ttf", nextId()));
    fontInfos.put("dast5", new FontInfo("Dast5", ".ttf", nextId()));
    fontInfos.put("dasw5", new FontInfo("Dasw5", ".ttf", nextId()));
    fontInfos.put("dasy5", new FontInfo("Dasy5", ".ttf", nextId()));

    defaultFontNames = new ArrayList<String>();
    defaultFontNames.add("Heffer");
    defaultFontNames.add("Mesquito");
    defaultFontNames.add("Playbill");    
    defaultFontNames.add("roboto_regular");
    defaultFontNames.add("Roboto-Black");
    defaultFontNames.add("Roboto-BlackItalic");
    defaultFontNames.add("Roboto-Light");
    defaultFontNames.add("robotoslab-bold");
    defaultFontNames.add("robotoslablight");
    defaultFontNames.add("robotoslab-regular");
    defaultFontNames.add("Rufscript");
    defaultFontNames.add("verdana_regular");
    defaultFontNames.add("AlphaMacAOE");
    defaultFontNames.add("Frijole-Regular");
    defaultFontNames.add("georgia");
    defaultFontNames.add("impact");
    defaultFontNames.add("LoveYaLikeASister");
    defaultFontNames.add("MarckScript-Regular");
    defaultFontNames.add("Montmartre");
    defaultFontNames.add("papercute");
    defaultFontNames.add("ParisBlack");
    defaultFontNames.add("Sacramento-Regular");
    defaultFontNames.add("Slackey");
    defaultFontNames.add("SpecialElite");
    defaultFontNames.add("WalterTurncoat");

    // Thirteen default names repeat keys from the block above, so their put replaces the earlier
    // entry and keeps the newer id. For example, AlphaMacAOE first gets 2000; it is the thirteenth
    // default after ids 2023 to 2034, so it ends with 2035.
    for(String name : defaultFontNames){
        fontInfos.put(name, new FontInfo(name, ".ttf", nextId()));
    }

    
    // The scan runs over the final registry, so each name is checked once, whatever ids it went
    // through.
    Set<String> fontNames = fontInfos.keySet();
    this.cachedFiles = new ConcurrentHashMap<String, FontCache.CachedFile>();
    for (String fontName : fontNames) {
        FontInfo info = fontInfos.get(fontName);
        // A throwaway request with id 0 and no dependencies or URI, built only to ask
        // FontDownloadTask for this font's folder path.
        FontRequest request = new FontRequest(fontName, info.extension, null, null, 0);
        String folderString =  FontDownloadTask.getFontsFolderPath(request);
        // A null or empty folder path, or a folder that does not exist yet, leaves the font
        // uncached instead of failing construction.
        if(folderString != null && !folderString.isEmpty()){
            File fontFolder = new File(folderString);
            if(fontFolder.exists()){
                // The expected file is the folder plus the key plus the extension, for example
                // georgia.ttf; a file named differently on disk is not found.
                File file = new File(folderString + File.separator + fontName + info.extension);
                if(file.exists()){
                    // Stores the folder path and the bare file name separately, the same shape the
                    // download callback stores.
                    this.cachedFiles.put(fontName, new CachedFile(fontFolder.getPath(), file.getName()));
                }
            }
        }
    }

    this.fontNamesById = new ConcurrentHashMap<Long, String>();
    this.fontIdsByName = new ConcurrentHashMap<String, Long>();
    
    Set<Map.Entry<String, FontInfo>> entries = this.fontInfos.entrySet();
    // Each registry entry gives one pair in each direction. The ids are distinct, so a name and
    // its id round-trip through getFontId and getFontName.
    for (Map.Entry<String, FontInfo> entry : entries) {
        String fontName = entry.getKey();
        long fontId = entry.getValue().id;
        fontNamesById.put(fontId, fontName);  
        fontIdsByName.put(fontName, fontId);   
    }
  }

  public static class CachedFile {
      
      private String path;
      private String fileName;
      
      public CachedFile(String path, String fileName){
          this.path = path;
          this.fileName = fileName;
      }
      
      public String getPath(){
          return this.path;  
      }
      
      public String getFileName(){
          return this.fileName;
      }
  }
  
  public interface FontListener{
      public void onCancel(long fontId);
      public void onProgress(long fontId, ImmutableFraction progress);
      public void onError(long fontId, TaskError error);
      public void onSuccess(long fontId);
  }
  
  /**
   * Initialization-on-demand holder: the instance, and with it the constructor's disk scan, is
   * created on the first getInstance call, and class initialization makes that happen only once.
   */
  private static class InstanceHolder {
      private static final FontCache instance = new FontCache();
  }
  
  public static FontCache getInstance(){
      return InstanceHolder.instance;
  }
  
  /**
   * Returns null for an id that is not in the registry, such as 2000 once AlphaMacAOE has been
   * given a newer id.
   */
  public String getFontName(long fontId){
      return this.fontNamesById.containsKey(fontId) ? this.fontNamesById.get(fontId) : null;
  }
  
  /**
   * Returns -1 for an unknown name. Lookups are exact and case-sensitive, so Dash7 gives -1 while
   * dash7 gives its id. A null name throws NullPointerException, since ConcurrentHashMap rejects
   * null keys.
   */
  public long getFontId(String fontName){
      return this.fontIdsByName.containsKey(fontName) ? this.fontIdsByName.get(fontName) : -1;
  }
  
  /**
   * Returns null when the font has no recorded file.
   */
  public CachedFile getCachedFile(String fontName){
      return this.cachedFiles.containsKey(fontName) ? cachedFiles.get(fontName) : null;
  }
  
  /**
   * A null file clears an existing entry, and a non-null file replaces or adds the entry. A null
   * file for a name with no entry is ignored.
   */
  public void setCachedFile(String fontName, CachedFile file){
      if(this.cachedFiles.containsKey(fontName)){
          if(file == null){
              this.cachedFiles.remove(fontName); 
          }
          else{
              this.cachedFiles.replace(fontName, file);
          }
      }
      else if(file != null){
          this.cachedFiles.put(fontName, file);          
      }
  }

  
  /**
   * True only when a file has been recorded, by the constructor scan, a finished download or
   * setCachedFile; the file is not checked on disk again.
   */
  public boolean isCached(String fontName){
      return this.cachedFiles.containsKey(fontName);
  }
  
  /**
   * Returns null when the item is null or its name has no registry entry. Otherwise the request
   * carries the item's name, the registry extension and id, the registry name as its only
   * dependency, and no URI.
   */
  private FontRequest toRequest(FontItem font) {

          if (fontInfos == null || font == null)
              return null;
          FontInfo info  = fontInfos.get(font.getFontName());
          if (info == null)
              return null;
          return new FontRequest(font.getFontName(), info.extension, new String[]{info.name}, null, info.id);
  }

  /**
   * Starts one download per default name, each through the default listener. The boolean results
   * are dropped, so a name that fails to start produces no report.
   */
  public void downloadDefaults(){
      for(String fontName : defaultFontNames){
          download(fontName, listener);
      }
  }
  
  /**
   * Wraps the bare name in a FontItem and returns doDownload's result, which is false if the name
   * is not registered or the download could not be started.
   */
  public boolean download(String fontName, FontListener fontListener){
      FontItem item = new FontItem(fontName, fontName, "", "", false);
      CachedFile file = getCachedFile(fontName);
      // For a font with a recorded file, the item gets the cached folder as its file path and the
      // cached file name through setDownloadUrl.
      if(file != null){
          item.setFontFilePath(file.getPath());
          item.setDownloadUrl(file.getFileName());   
      }
      return doDownload(item, fontListener);
  }
  
  public  boolean download(FontItem font) {
      return doDownload(font, listener);
  }
  
  /**
   * Returns true once NetworkManager has accepted the request, before any callback runs. Results
   * then arrive through the callback, each guarded against a null listener and reported under the
   * request's id.
   */
  private  boolean doDownload(FontItem font, final FontListener fontListener) {

      final FontRequest request = toRequest(font);
      
      if (request == null)
          return false;

        try {
            networkManager.downloadItem(request.getId(), request, new NetworkManager.ItemDownloadCallback() {

                @Override
                public void onCancel(Void cancel) {
                    if(fontListener != null){
                        fontListener.onCancel(request.getId());
                    }
                }

                @Override
                public void onResult(FontRequest result) {

                    // When the folder path is null or empty, nothing is recorded and the listener
                    // is never called.
                    if (result != null) {
                        String fontFolder = FontDownloadTask.getFontsFolderPath(result);
                        if(fontFolder != null && !fontFolder.isEmpty()){
                            String fontFile = result.getName() + result.getExtension();
                            
                            // An existing entry wins, so a folder and file recorded earlier for
                            // this name stay in place.
                            if(!cachedFiles.containsKey(result.getName())){
                                cachedFiles.put(result.getName(), new CachedFile(fontFolder, fontFile));    
                            }
                            if(fontListener != null){
                                fontListener.onSuccess(request.getId());
                            }
                        }
                    } else {
                        // A null result becomes an error with no task attached, so the listener
                        // still hears of the failure.
                        Exception t = new Exception("file not exists");
                        if(fontListener != null){
                            fontListener.onError(request.getId(), new TaskError(null, t));
                        }
                    }
                }

                @Override
                public void onError(TaskError error) {
                    if(fontListener != null){
                        fontListener.onError(request.getId(), error);
                    }
                }

                // Relays a success that carries no result, under the same request id that onResult
                // uses.
                public void onSuccess(Void success) {
                    if(fontListener != null){
                        fontListener.onSuccess(request.getId());
                    }
                }

                @Override
                public void onProgress(ImmutableFraction progress) {
                    if(fontListener != null){
                        fontListener.onProgress(request.getId(), progress);
                    }
                }
            });
            return true;

        } catch (IOException e) {
            // the download could not be started
        }

        // Reached only when downloadItem threw IOException, so the caller sees false.
        return false;
    }
  
  /**
   * Value holder passed to NetworkManager and FontDownloadTask; the constructor scan builds one
   * with id 0 only to look up a folder.
   */
  public static class FontRequest {
      
      public String getName(){
          return name;
      }
      
      public String getExtension(){
          return extension;
      }

      public String[] getDependencies(){
          return dependencies;
      }

      public URI getUri(){
          return uri;
      }

      public long getId(){
          return this.id;
      }
      
      private String name;
      private String extension;
      private String[] dependencies;
      private java.net.URI uri;
      private long id;
      
      public FontRequest(String name, String extension, String[] dependencies, URI uri, long id){
          this.name = name;
          this.extension = extension;
          this.dependencies = dependencies;
          this.uri = uri;
          this.id = id;
      }
  }
  
  /**
   * Exact, case-sensitive membership in the default list, and a null name gives false; for
   * example, georgia is a default but Georgia is not.
   */
  public boolean isDefaultFont(String fontName){
      return fontName != null && defaultFontNames != null && (defaultFontNames.indexOf(fontName) != -1) ? true : false;
  }
  
  /**
   * Registry entry holding the dependency name, the file extension and the id from nextId.
   */
  private class FontInfo{
      public String name;
      public String extension;
      public long id;
      
      public FontInfo(String name, String extension, long id){
          this.name = name;
          this.extension = extension;
          this.id = id;
      }
  }
}
