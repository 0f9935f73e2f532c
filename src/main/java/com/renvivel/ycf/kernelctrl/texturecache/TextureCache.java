/*
 * Keeps a process-wide registry of overlay texture names, each with an id and an extension, and
 * records which textures already have a file at their overlay path. The single instance is built
 * lazily through the holder class. It fills the registry, checks each texture's overlay path on
 * disk to seed the cached-file map, and then builds the id/name lookup maps from that same
 * registry. A download turns a registered name into a TextureRequest and hands it to the
 * NetworkManager the caller supplies. The callback records the file and reports the outcome back
 * to that manager under the texture id.
 */
package com.renvivel.ycf.kernelctrl.texturecache;

import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.OverlayDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TextureCache {

    /**
     * Texture ids start at 1000; nextId is synchronized so that each call returns a distinct
     * value.
     */
    private static int idCounter = 1000;
    private static synchronized int nextId() {
        return idCounter++;
    }
    
    /**
     * Keyed by the file name ending in .jpg, while each value holds a name containing _t_ and the
     * extension on its own. download uses the key as the request name and the value's name as the
     * only dependency.
     */
    private ConcurrentHashMap<String, TextureInfo> textureInfos =  new ConcurrentHashMap<String, TextureInfo>();
  
    /**
     * Maps a texture key to its recorded path and file name; seeded in the constructor and added
     * to by download callbacks.
     */
    private ConcurrentHashMap<String, CachedFile> cachedFiles;
    /**
     * Built once from textureInfos at the end of the constructor and never written again by this
     * class.
     */
    private ConcurrentHashMap<Long, String> textureNamesById;
    private ConcurrentHashMap<String, Long> textureIdsByName;
    
    private TextureCache(){

      // The 42 puts take ids 1000 through 1041 in order. Their keys are all distinct, so none is
      // replaced; for example, 05_grunge_overlay.jpg gets 1002.
      textureInfos.put("01_grunge_multiply.jpg",                    new TextureInfo("01_grunge_t_multiply",   ".jpg", nextId()));
      textureInfos.put("04_grunge_multiply.jpg",                    new TextureInfo("04_grunge_t_multiply",   ".jpg", nextId()));
      textureInfos.put("05_grunge_overlay.jpg",                     new TextureInfo("05_grunge_t_overlay",    ".jpg", nextId()));
      textureInfos.put("06_grunge_overlay.jpg",                     new TextureInfo("06_grunge_t_overlay",    ".jpg", nextId()));
      textureInfos.put("07_grunge_overlay.jpg",                     new TextureInfo("07_grunge_t_overlay",    ".jpg", nextId()));
      textureInfos.put("08_grunge_overlay.jpg",                     new TextureInfo("08_grunge_t_overlay",    ".jpg", nextId()));
      textureInfos.put("10_grunge_multiply.jpg",                    new TextureInfo("10_grunge_t_multiply",   ".jpg", nextId()));
      textureInfos.put("11_grunge_hardlight.jpg",                   new TextureInfo("11_grunge_t_hardlight",  ".jpg", nextId()));
      textureInfos.put("12_grunge_multiply.jpg",                    new TextureInfo("12_grunge_t_multiply",   ".jpg", nextId()));
      textureInfos.put("13_grunge_multiply.jpg",                    new TextureInfo("13_grunge_t_multiply",   ".jpg", nextId()));

      textureInfos.put("01_scratch_screen.jpg",                     new TextureInfo("01_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("02_scratch_screen.jpg",                     new TextureInfo("02_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("03_scratch_screen.jpg",                     new TextureInfo("03_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("04_scratch_screen.jpg",                     new TextureInfo("04_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("05_scratch_screen.jpg",                     new TextureInfo("05_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("06_scratch_screen.jpg",                     new TextureInfo("06_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("07_scratch_screen.jpg",                     new TextureInfo("07_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("08_scratch_screen.jpg",                     new TextureInfo("08_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("09_scratch_screen.jpg",                     new TextureInfo("09_scratch_t_screen",    ".jpg", nextId()));
      textureInfos.put("10_scratch_screen.jpg",                     new TextureInfo("10_scratch_t_screen",    ".jpg", nextId()));

      textureInfos.put("01_lensflare_screen.jpg",                   new TextureInfo("01_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("02_lensflare_screen.jpg",                   new TextureInfo("02_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("03_lensflare_screen.jpg",                   new TextureInfo("03_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("04_lensflare_screen.jpg",                   new TextureInfo("04_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("05_lensflare_screen.jpg",                   new TextureInfo("05_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("06_lensflare_screen.jpg",                   new TextureInfo("06_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("07_lensflare_screen.jpg",                   new TextureInfo("07_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("08_lensflare_screen.jpg",                   new TextureInfo("08_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("09_lensflare_screen.jpg",                   new TextureInfo("09_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("10_lensflare_screen.jpg",                   new TextureInfo("10_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("11_lensflare_screen.jpg",                   new TextureInfo("11_lensflare_t_screen",  ".jpg", nextId()));
      textureInfos.put("12_lensflare_screen.jpg",                   new TextureInfo("12_lensflare_t_screen",  ".jpg", nextId()));
      
      textureInfos.put("01_lightleak_screen.jpg",                   new TextureInfo("01_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("02_lightleak_screen.jpg",                   new TextureInfo("02_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("03_lightleak_screen.jpg",                   new TextureInfo("03_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("04_lightleak_screen.jpg",                   new TextureInfo("04_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("05_lightleak_screen.jpg",                   new TextureInfo("05_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("06_lightleak_screen.jpg",                   new TextureInfo("06_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("07_lightleak_screen.jpg",                   new TextureInfo("07_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("08_lightleak_screen.jpg",                   new TextureInfo("08_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("09_lightleak_screen.jpg",                   new TextureInfo("09_lightleak_t_screen",  ".jpg", nextId()));
      textureInfos.put("10_lightleak_screen.jpg",                   new TextureInfo("10_lightleak_t_screen",  ".jpg", nextId()));
      
      // The scan covers every registered key, using its registry extension.
      Set<String> textureNames = textureInfos.keySet();
      this.cachedFiles = new ConcurrentHashMap<String, TextureCache.CachedFile>();
      
      for (String textureName : textureNames) {
          TextureInfo info = textureInfos.get(textureName);
          // A request with id 0 and no dependencies or URI, built only to ask OverlayDownloadTask
          // for this texture's overlay path.
          TextureRequest request = new TextureRequest(textureName, info.extension, null, null, 0);
          String overlayPath = OverlayDownloadTask.getOverlayPath(request);
          // The folder and the file are both made from the same overlay path, so the entry holds
          // that full path plus its last name segment as the file name.
          File textureFolder = new File(overlayPath);
          if(textureFolder.exists()){
              File file = new File(overlayPath);
              if(file.exists()){
                  this.cachedFiles.put(textureName, new CachedFile(textureFolder.getPath(), file.getName()));
              }       
          }
      }

      // Each registry entry adds one pair in each direction. The ids are distinct, so a name and
      // its id round-trip through getTextureId and getTextureName.
      this.textureNamesById = new ConcurrentHashMap<Long, String>();
      this.textureIdsByName = new ConcurrentHashMap<String, Long>();
      
      Set<Map.Entry<String, TextureInfo>> entries = this.textureInfos.entrySet();
      for (Map.Entry<String, TextureInfo> entry : entries) {
          String textureName = entry.getKey();
          long textureId = entry.getValue().id;
          textureNamesById.put(textureId, textureName);  
          textureIdsByName.put(textureName, textureId);   
      }
    }

    /**
     * Registry entry holding the dependency name, the extension and the id.
     */
    private class TextureInfo{
        public String name;
        public String extension;
        public long id;

        public TextureInfo(String name, String extension, long id){
            this.name = name;
            this.extension = extension;
            this.id = id;
        }
    }
    
    /**
     * Holds the path and file name recorded for one texture.
     */
    public static class CachedFile {
      
      private String path;
      private String fileName;
      
      public CachedFile(String path, String fileName){
          this.path = path;
          this.fileName = fileName;
      }
  }
  
    /**
     * Holder class: the instance, with its disk checks, is created on the first getInstance call
     * and only once.
     */
    private static class InstanceHolder {
      private static final TextureCache instance = new TextureCache();
    }
  
    public static TextureCache getInstance(){
        return InstanceHolder.instance;
    }
  
    /**
     * Returns null for any id outside 1000 to 1041.
     */
    public String getTextureName(long textureId){
        return this.textureNamesById.containsKey(textureId) ? this.textureNamesById.get(textureId) : null;
    }
    
    /**
     * Returns -1 for an unknown name. The key must include the .jpg suffix, so 05_grunge_overlay
     * gives -1. A null name throws NullPointerException from the map.
     */
    public long getTextureId(String textureName){
        return this.textureIdsByName.containsKey(textureName) ? this.textureIdsByName.get(textureName) : -1;
    }
    
    /**
     * Returns null when no file has been recorded for the name.
     */
    public CachedFile getCachedFile(String textureName){
        return this.cachedFiles.containsKey(textureName) ? cachedFiles.get(textureName) : null;
    }
    
    /**
     * Reflects only what was recorded at construction or by a finished download; the disk is not
     * checked again.
     */
    public boolean isCached(String textureName){
        return this.cachedFiles.containsKey(textureName);
    }
    
    /**
     * Value holder passed to NetworkManager and OverlayDownloadTask.
     */
    public static class TextureRequest {
      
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
      
      public TextureRequest(String name, String extension, String[] dependencies, URI uri, long id){
          this.name = name;
          this.extension = extension;
          this.dependencies = dependencies;
          this.uri = uri;
          this.id = id;
      }
    }
    
    /**
     * Returns false for a null or unregistered name, or when the download could not be started;
     * true means only that NetworkManager accepted it. For example, 05_grunge_overlay.jpg becomes
     * a request with that name, extension .jpg, dependency 05_grunge_t_overlay and id 1002.
     */
    public boolean download(final NetworkManager networkManager, String textureName){
        
        if(textureInfos == null || textureName == null)
            return false;

        TextureInfo info = textureInfos.get(textureName);
        if(info == null)
            return false;
        
        String name = info.name;
        long id = info.id;
        String extension = info.extension;
        String[] dependencies = new String[]{name};

        try {
            // The id is passed twice, as the element id and inside the request, so the callback's
            // reports use the same value the manager was given.
            doDownload(networkManager, id, new TextureRequest(textureName, extension, dependencies, null, id));
            return true;
        }
        catch (IOException e) {
            // the download could not be started
        }

        return false;
    }
    
    /**
     * The callbacks report straight to the NetworkManager passed in, with no listener in between.
     * An IOException from downloadElement propagates to download.
     */
    private void doDownload(final NetworkManager networkManager, final long elementId,final TextureRequest request) throws IOException {
        
        networkManager.downloadElement(elementId, request, new NetworkManager.ElementDownloadCallback() {

            @Override
            public void onResult(TextureRequest result) {

                // On success, the recorded file name is the request name itself and the folder is
                // the overlay path for the result.
                if (result != null) {
                    String fontFolder = OverlayDownloadTask.getOverlayPath(result);
                    String fontFile = result.getName();
                            
                    // An earlier entry, whether from the constructor scan or a previous download,
                    // is kept and not replaced.
                    if (!cachedFiles.containsKey(result.getName())) {
                        cachedFiles.put(result.getName(), new CachedFile(fontFolder, fontFile));
                    }
                    // Completion is reported whether or not a new entry was added.
                    networkManager.reportCompleted(request.getId());
                } else {
                    // A null result is reported as an error with no task attached, so the manager
                    // still learns of the failure.
                    Exception t = new Exception("file not exists");
                    networkManager.reportError(request.getId(), new TaskError(null, t));
                }
            }

            @Override
            public void onError(TaskError error) {
                networkManager.reportError(request.getId(), error);
            }

            // Cancellation and progress are forwarded unchanged under the request id.
            @Override
            public void onCancel(Void cancel) {
                networkManager.reportCancelled(request.getId());
            }

            @Override
            public void onProgress(ImmutableFraction progress) {
                networkManager.reportProgress(request.getId(), progress);
            }
        });
    }
}
