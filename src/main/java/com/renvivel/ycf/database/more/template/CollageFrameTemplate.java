/*
 * Holds a collage frame template record that carries a frame category reference, and runs a
 * one-time upgrade pass over stored frame templates. A static table maps known frame ids to a
 * category id and an optional parent category id. The upgrade runs only while a preference flag is
 * set. It copies the border image of ten specific frames into the downloaded-frames border folder
 * under fixed file names and deletes those template records. It then gathers the table entries for
 * each template id still in the database and hands them to the category DAO, clearing the flag
 * only when that insert succeeds.
 */
package com.renvivel.ycf.database.more.template;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.unzipped.UnzippedFrameMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedMetadata;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.frame.FrameParser;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A template record that also keeps the category placement of its frame, passed in by the caller.
 */
public class CollageFrameTemplate extends TemplateRecord
{
	/**
	 * Set once by the constructor and public, so callers may replace it later.
	 */
	public FrameRef frameInfo;
	/**
	 * Built once when the class is initialised and shared by all instances; copyFrameFiles reads
	 * it to pick which stored ids get category rows.
	 */
	public static final TreeMap<Long, FrameRef> frameInfoById = buildFrameInfoMap();

	/**
	 * Top-level ids 7420032 to 7420035 and the parent id 7420031 also appear among the default
	 * category ids in TemplateCategoryDb; entries with a null parent have no parent category.
	 */
	private static final TreeMap<Long, FrameRef> buildFrameInfoMap()
	{
		// frame id -> category id and parent category id
		TreeMap<Long, FrameRef> idToParent = new TreeMap<Long, FrameRef>();
		idToParent.put(1400102L, new FrameRef(7420032L, null));
		idToParent.put(1800314L, new FrameRef(7420032L, null));
		idToParent.put(1800315L, new FrameRef(7420032L, null));
		idToParent.put(1800316L, new FrameRef(7420032L, null));
		idToParent.put(1800317L, new FrameRef(7420032L, null));
		idToParent.put(1800318L, new FrameRef(7420032L, null));
		idToParent.put(1400094L, new FrameRef(7420032L, null));
		idToParent.put(3202332L, new FrameRef(7420032L, null));
		idToParent.put(3202339L, new FrameRef(7420032L, null));
		idToParent.put(3202340L, new FrameRef(7420032L, null));
		idToParent.put(3202341L, new FrameRef(7420032L, null));

		idToParent.put(3202117L, new FrameRef(7420033L, null));
		idToParent.put(3202118L, new FrameRef(7420033L, null));
		idToParent.put(3202119L, new FrameRef(7420033L, null));
		idToParent.put(3202120L, new FrameRef(7420033L, null));
		idToParent.put(3200724L, new FrameRef(7420033L, null));
		idToParent.put(3200725L, new FrameRef(7420033L, null));
		idToParent.put(3200726L, new FrameRef(7420033L, null));
		idToParent.put(3200727L, new FrameRef(7420033L, null));
		idToParent.put(200002L, new FrameRef(7420033L, null));
		idToParent.put(200003L, new FrameRef(7420033L, null));
		idToParent.put(200004L, new FrameRef(7420033L, null));

		idToParent.put(200005L, new FrameRef(7420034L, null));
		idToParent.put(1400023L, new FrameRef(7420034L, null));
		idToParent.put(1400145L, new FrameRef(7420034L, null));
		idToParent.put(1400146L, new FrameRef(7420034L, null));
		idToParent.put(1400147L, new FrameRef(7420034L, null));
		idToParent.put(1400148L, new FrameRef(7420034L, null));
		idToParent.put(3200437L, new FrameRef(7420034L, null));
		idToParent.put(3200438L, new FrameRef(7420034L, null));
		idToParent.put(3200439L, new FrameRef(7420034L, null));
		idToParent.put(3200440L, new FrameRef(7420034L, null));
		idToParent.put(1400095L, new FrameRef(7420034L, null));

		idToParent.put(1400100L, new FrameRef(7420035L, null));
		idToParent.put(1400025L, new FrameRef(7420035L, null));
		idToParent.put(1400026L, new FrameRef(7420035L, null));
		idToParent.put(1400027L, new FrameRef(7420035L, null));
		idToParent.put(1400028L, new FrameRef(7420035L, null));

		// From here each frame gets parent category 7420031, e.g. 1400173 maps to category 7420036
		// under parent 7420031.
		idToParent.put(1400173L, new FrameRef(7420036L, 7420031L));
		idToParent.put(1400174L, new FrameRef(7420036L, 7420031L));
		idToParent.put(1400175L, new FrameRef(7420036L, 7420031L));
		idToParent.put(1400183L, new FrameRef(7420036L, 7420031L));
		idToParent.put(1400184L, new FrameRef(7420036L, 7420031L));
		idToParent.put(1400185L, new FrameRef(7420036L, 7420031L));

		idToParent.put(3202233L, new FrameRef(7420037L, 7420031L));
		idToParent.put(3202234L, new FrameRef(7420037L, 7420031L));
		idToParent.put(3202235L, new FrameRef(7420037L, 7420031L));
		idToParent.put(3202236L, new FrameRef(7420037L, 7420031L));

		idToParent.put(3201846L, new FrameRef(7420038L, 7420031L));
		idToParent.put(3201847L, new FrameRef(7420038L, 7420031L));
		idToParent.put(3201848L, new FrameRef(7420038L, 7420031L));
		idToParent.put(3201849L, new FrameRef(7420038L, 7420031L));

		idToParent.put(3201850L, new FrameRef(7420039L, 7420031L));
		idToParent.put(3201851L, new FrameRef(7420039L, 7420031L));
		idToParent.put(3201852L, new FrameRef(7420039L, 7420031L));

		idToParent.put(3201013L, new FrameRef(7420040L, 7420031L));
		idToParent.put(3201015L, new FrameRef(7420040L, 7420031L));

		idToParent.put(3200814L, new FrameRef(7420041L, 7420031L));

		// These ids join category 7420040 with 3201013 and 3201015; a TreeMap orders entries by
		// key, so where a put appears has no effect.
		idToParent.put(3200821L, new FrameRef(7420040L, 7420031L));
		idToParent.put(3200822L, new FrameRef(7420040L, 7420031L));
		idToParent.put(3200823L, new FrameRef(7420040L, 7420031L));

		idToParent.put(3200596L, new FrameRef(7420042L, 7420031L));
		idToParent.put(3200597L, new FrameRef(7420042L, 7420031L));
		idToParent.put(3200598L, new FrameRef(7420042L, 7420031L));
		idToParent.put(3200599L, new FrameRef(7420042L, 7420031L));
		idToParent.put(3200600L, new FrameRef(7420042L, 7420031L));

		return idToParent;
	}

	public CollageFrameTemplate(long tid, long stamp, UnzippedMetadata metadata, CategoryWeight category, CollageType collageType, CollageLayoutType layoutType, FrameRef frameRef, String bookmarkable)
	{
		super(tid, stamp, metadata, category, collageType, layoutType, bookmarkable);
		frameInfo = frameRef;
	}

	/**
	 * Immutable pair of category and parent ids; the boxed Long fields let the parent be null.
	 */
	public static class FrameRef
	{
		public static final FrameRef EMPTY = new FrameRef(0L,0L);

		public final Long categoryId;
		public final Long parentId;

		public FrameRef(Long categoryId, Long parentId)
		{
			this.categoryId = categoryId;
			this.parentId = parentId;
		}
	}
	
	/**
	 * Same value as getTid, exposed under a different name.
	 */
	public long getId() {
		return getTid();
	}

	public static void upgradeTemplates() {
		copyFrameFiles();
	}

	public static void copyFrameFiles() {
		// The flag is cleared only after a successful category insert, so if that fails the whole
		// pass runs again on the next call, copying any of the ten frames whose records still
		// exist.
		if (PreferenceHelper.isUpgradeFileCategory()) {
			
			// Paired by index with framesFileNames, so both arrays must stay the same length; e.g.
			// frame id 3203091 at index 0 is copied to frame21.png.
			long[] needChangeFramesIds = {3203091,3203090,3203089,3203088,3203087,3203083,3203086,3203085,3203082,3203084};
			String[] framesFileNames = {"frame21.png","frame22.png","frame23.png","frame24.png","frame25.png","frame26.png","frame27.png","frame28.png","frame29.png","frame30.png"};
			
			TemplateFileInfoDao dao = MoreDatabaseProvider.getTemplateFileInfoDao();
			for (int i=0; i<needChangeFramesIds.length; i++) {
				long id = needChangeFramesIds[i];
				// Declared outside the try so the finally block can tell whether a record was
				// found.
				TemplateRecord frame = null;
				try {
					frame = dao.findById(id);
					if (frame != null) {
						// A record whose metadata is not frame metadata throws ClassCastException
						// here, which the catch swallows; the record is still deleted in finally.
						UnzippedFrameMetadata meta = (UnzippedFrameMetadata)frame.getMetadata();
						if (meta != null) {
							String folder = meta.getFile().getAbsolutePath()+File.separator;
							// Fallback name used when the metadata reports no layout file.
							String fileName = "layout.xml";
							File layoutFile = meta.getFileForType(UnzippedFrameMetadata.FileType.LAYOUT_XML);
							if (layoutFile != null) {
								fileName = layoutFile.getName();
							}
							// The parsed layout's borderImage names the image file, relative to
							// the frame's folder.
							String title = new FrameParser(Globals.getInstance()).parseFrameXml(folder+fileName).borderImage;
							String source = folder+title;
							File sourceFile = new File(source);
							if (sourceFile.exists()) {
								String frameFolder = FrameCtrl.DOWNLOADED_FRAME_DIR + FrameCtrl.BORDER_DIR;
								File dstPath = new File(frameFolder);
								if (!dstPath.exists()) {
									dstPath.mkdirs();
								}
								String desFile = frameFolder+framesFileNames[i];
								File delFile = new File(desFile);
								// Removes any earlier copy first; if the file is absent, delete
								// just returns false.
								delFile.delete();
								// Try-with-resources closes both streams even if the transfer
								// throws; transferFrom asks for the whole source, from position 0
								// to its size.
								try (FileInputStream fis = new FileInputStream(source);
									 FileOutputStream fos = new FileOutputStream(desFile)) {
									FileChannel src = fis.getChannel();
									FileChannel dst = fos.getChannel();
									long pos = 0;
									long size = src.size();
									dst.transferFrom(src, pos, size);
								}
							}
						}
					}
				}catch (Exception e) {
					// the frame record is removed in finally
				}finally{
					// Runs whether or not the copy succeeded, so a found record is deleted even
					// when its border image is missing or parsing failed.
					if (frame != null){
						dao.delete(id);
					}
				}
			}
			// Keyed by template id; each list gets the single FrameRef that frameInfoById holds
			// for that id, and ids not in the table are skipped.
			TreeMap<Long, ArrayList<FrameRef>> pathToDBEntries = new TreeMap<Long, ArrayList<FrameRef>>();
			for (Long id : dao.getAllIds())
			{
				if (frameInfoById.containsKey(id))
				{
					if (!pathToDBEntries.containsKey(id))
					{
						pathToDBEntries.put(id, new ArrayList<FrameRef>());
					}
					pathToDBEntries.get(id).add(frameInfoById.get(id));
				}
			}
			
			// If the category DAO is not ready, nothing is inserted and the flag stays set for a
			// later retry.
			if (MoreDatabaseProvider.getTemplateCategoryDao().isReady()){
				if (MoreDatabaseProvider.getTemplateCategoryDao().insertCategories(pathToDBEntries)){
					PreferenceHelper.clearUpgradeFileCategory();
				}
			}
		}
	}

}
