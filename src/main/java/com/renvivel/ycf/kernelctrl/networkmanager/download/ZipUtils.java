/*
 * Static helpers that unpack a zip file into a directory and pack a directory tree into a zip
 * file. extractZip streams each entry through a ZipInputStream and checks it with
 * isWithinDirectory, rejecting any entry whose resolved path leaves the destination. zipDirectory
 * opens the output and hands the walk to the recursive addDirectoryToZip, which names each entry
 * relative to the source root under a prefix ending in a slash. Both return null on failure
 * instead of throwing.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.google.common.base.Joiner;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

public class ZipUtils
{


    @Nullable
    public static File extractZip(final File destinationDirectory, final File zipFile)
    {
        // Made up front so the canonical-path containment check has a real base; an existing
        // directory is kept as is, so extracted files are added to or overwrite what is already
        // there.
        destinationDirectory.mkdirs();

        FileInputStream fis = null;
        try  {
            fis = new FileInputStream(zipFile);
        } catch (FileNotFoundException e) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ",e)));
            return null;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        ZipInputStream zis = new ZipInputStream(bis);

        // One 1 MiB buffer is reused for every entry; the inner read loop below gets -1 at the end
        // of the current entry, not the end of the archive.
        byte[] buffer = new byte[1024 * 1024];
        ZipEntry ze = null;
        try {
            while((ze = zis.getNextEntry())!=null) {
                String filename=ze.getName();
                File file = new File(destinationDirectory,filename);
                // Example: with destination /data/out, an entry named ../x resolves to /data/x and
                // is rejected, and the catch below aborts the whole extraction.
                if (!isWithinDirectory(destinationDirectory, file))
                    throw new IOException("Zip entry is outside of the target directory: " + filename);
                Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Extracting file: ",file.getAbsolutePath())));
                if(ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Entries are not guaranteed to list their parent directories first, so
                    // parents are made here before the file is opened.
                    if (!file.getParentFile().exists())
                    {
                        file.getParentFile().mkdirs();
                    }
                    FileOutputStream fos=new FileOutputStream(file) ;
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    try {
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                        fos.close();
                    }
                    zis.closeEntry();
                }
            }
        } catch (Exception e)  {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
            // Any failure mid-archive returns null, and files written before the failing entry
            // stay on disk.
            return null;
        } finally {
            try  {
                zis.close();
                bis.close();
                fis.close();
            } catch (IOException e) {
                Log.e("BC_LOG","Failed to close file");
            }
        }
        return destinationDirectory;
    }

    private static boolean isWithinDirectory(File directory, File file) throws IOException
    {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is appended before the prefix test so a sibling such as /data/outside does
        // not pass as inside /data/out; the equals case admits an entry that resolves to the
        // directory itself.
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


    public static File zipDirectory(File zipFile, File fileOrFolder, String fileNameStartTag)
    {
        // Normalizes the entry prefix: null becomes content/, and a tag such as data gets a
        // trailing slash and becomes data/.
        if (fileNameStartTag == null)
            fileNameStartTag = "content/";
        else if (!fileNameStartTag.endsWith("/"))
            fileNameStartTag = fileNameStartTag + "/";
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try
        {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);

            addDirectoryToZip(zos, fileOrFolder, fileOrFolder.getAbsolutePath(), fileNameStartTag);
            zos.close();
            return zipFile;
        }
        catch (Exception e)
        {
            // streams are closed in finally; null is returned below
        }
        finally
        {
            if (zos != null)
            {
                try
                {
                    zos.close();
                }
                catch (IOException e) {}

            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e) {}

            }
        }

        return null;
    }

    private static void addDirectoryToZip(ZipOutputStream zos, File fileOrFolder, String rootPath, String fileNameStartTag)
    {
        File[] files = fileOrFolder.listFiles();
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Directories produce no entries of their own, so an empty folder leaves nothing
                // in the archive.
                addDirectoryToZip(zos, file, rootPath, fileNameStartTag);
            }
            else
            {
                try
                {
                    byte[] buffer = new byte[1024];
                    FileInputStream fis = new FileInputStream(file);
                    try
                    {
                        // Example: root /sdcard/pack and file /sdcard/pack/a/b.txt give a/b.txt,
                        // where the +1 drops the separator after the root, so with prefix content/
                        // the entry is content/a/b.txt.
                        zos.putNextEntry(new ZipEntry(fileNameStartTag + file.getAbsolutePath().substring(rootPath.length()+1  )));
                        int length;
                        while ((length = fis.read(buffer)) > 0)
                        {
                            zos.write(buffer, 0, length);
                        }
                        zos.closeEntry();
                    }
                    finally
                    {
                        fis.close();
                    }
                } catch (Exception e)
                {
                }
            }
        }
    }
}
