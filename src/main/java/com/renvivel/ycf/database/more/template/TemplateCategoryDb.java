/*
 * Stores localized template category names in the TemplateCategory table, one row per category id
 * and language code. A lazily created singleton holds readable and writable database handles taken
 * when it is built. Both insert methods write all rows in one transaction through a single
 * compiled INSERT OR REPLACE statement and roll back everything on the first failing row.
 * findCategory reads one name back by id and language, and insertDefaultCategories seeds the
 * built-in names once, guarded by a preference flag.
 */
package com.renvivel.ycf.database.more.template;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Joiner;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.category.CollageCategory;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TemplateCategoryDb
{
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static TemplateCategoryDb instance = null;
	/**
	 * Index i here pairs with row i of categoryNames; both hold seven entries.
	 */
	private static long[] categoryIds = {7420029, 7420030, 7420031, 7420032, 7420033, 7420034, 7420035};
	/**
	 * Each row is paired by index with languageCodes.
	 */
	private static String[][] categoryNames = {{"New", "\u6700\u65B0\u7D20\u6750", "\u6700\u65B0\u7D20\u6750", "\u65B0\u898F", "\uCD5C\uC2E0", "Neu", "Nuevo", "Nouveau", "Nuovo", "Nieuw", "\u041D\u043E\u0432\u044B\u0439", "Baru", "Baru", "Novo", "\u0E43\u0E2B\u0E21\u0E48", "Yeni"},
			{"Top", "\u6700\u70ED\u7D20\u6750","\u6700\u71B1\u7D20\u6750", "\u4EBA\u6C17", "\uCD5C\uACE0", "Top", "Principal", "Top", "Pi\u00F9 popolare", "Boven","\u0421\u0432\u0435\u0440\u0445\u0443", "Atas", "Atas", "Melhores", "\u0E22\u0E2D\u0E14\u0E19\u0E34\u0E22\u0E21", "\u00DCst"},
			{"Holidays", "\u8282\u65E5","\u7BC0\u65E5", "\u30DB\u30EA\u30C7\u30FC", "\uD640\uB9AC\uB370\uC774", "Feiertage", "Vacaciones", "Vacances", "Vacanze", "Feestdagen", "\u041F\u0440\u0430\u0437\u0434\u043D\u0438\u043A\u0438", "Hari Libur", "Percutian", "Feriados", "\u0E27\u0E31\u0E19\u0E2B\u0E22\u0E38\u0E14", "Tatiller"},
			{"Love", "\u7231", "\u611B", "\u30E9\u30D6", "\uC0AC\uB791", "Love", "Amor", "Amour", "Love", "Liefde", "\u041B\u044E\u0431\u043E\u0432\u044C", "Cinta", "Sayang", "Amor", "\u0E04\u0E27\u0E32\u0E21\u0E23\u0E31\u0E01", "Sevgi"},
			{"Life Moments","\u751F\u6D3B", "\u751F\u6D3B", "\u751F\u6D3B", "\uC0B6\uC758 \uC21C\uAC04", "Lebensmomente", "Momentos vitales", "Instants de la vie", "Ricordi particolari", "Levensmomenten", "\u041C\u043E\u043C\u0435\u043D\u0442\u044B \u0438\u0437 \u0436\u0438\u0437\u043D\u0438", "Saat Indah", "Detik-Detik Kehidupan", "Momentos da vida", "\u0E0A\u0E48\u0E27\u0E07\u0E40\u0E27\u0E25\u0E32\u0E0A\u0E35\u0E27\u0E34\u0E15", "Ya\u015Famdan Dakikalar"},
			{"Stylish", "\u65F6\u9AE6", "\u6642\u9AE6", "\u30B9\u30BF\u30A4\u30EA\u30C3\u30B7\u30E5", "\uC2A4\uD0C0\uC77C\uB9AC\uC2DC", "Stilvoll", "Con estilo", "\u00C9l\u00E9gant", "Elegante", "Stijlvol", "\u0421\u0442\u0438\u043B\u044C\u043D\u044B\u0439", "Penuh Gaya", "Bergaya", "Estiloso", "\u0E2A\u0E27\u0E22\u0E21\u0E35\u0E2A\u0E44\u0E15\u0E25\u0E4C", "Son Moda"},
			{"Classic","\u7ECF\u5178","\u7D93\u5178", "\u30AF\u30E9\u30B7\u30C3\u30AF", "\uD074\uB798\uC2DD", "Klassisch", "Cl\u00E1sico", "Classique", "Classico", "Klassiek", "\u041A\u043B\u0430\u0441\u0441\u0438\u043A\u0430", "Klasik", "Klasik", "Cl\u00E1ssico", "\u0E04\u0E25\u0E32\u0E2A\u0E2A\u0E34\u0E01", "Klasik"},
	};
	/**
	 * Column j of every categoryNames row is the name for languageCodes[j]; e.g.
	 * categoryNames[0][0], "New", is the ENU name of category 7420029.
	 */
	private static String[]            languageCodes = {"ENU", "CHS", "CHT", "JPN", "KOR", "DEU", "ESP", "FRA", "ITA", "NLD", "RUS", "IND", "MSL", "PTB", "THA", "TRK"};
	
	/**
	 * Both handles are fetched once, when the singleton is constructed.
	 */
	private final SQLiteDatabase      readableDb    = MoreDatabaseProvider.getMoreReadableDb();
	private final SQLiteDatabase      writableDb    = MoreDatabaseProvider.getMoreWritableDb();

	private TemplateCategoryDb()
	{
	}

	public static TemplateCategoryDb getInstance()
	{
		if (instance == null)
		{
			instance = new TemplateCategoryDb();
		}
		return instance;
	}
	
	/**
	 * Returns true only if every row executed; an empty list commits an empty transaction and
	 * returns true.
	 */
	public boolean insertCategories(List<CategoryItem> categories)
	{
		// If a row clashes with a uniqueness constraint of the table, SQLite replaces the old row
		// rather than failing, so repeating the same data does not abort the batch.
		final String query = "INSERT OR REPLACE INTO TemplateCategory (Id,Lang,Name) VALUES (?,?,?);";
		// Compiled once and reused; each iteration overwrites all three bindings before execute.
		final SQLiteStatement stat = writableDb.compileStatement(query);
		writableDb.beginTransaction();
		for (CategoryItem c : categories)
		{
			try
			{
				stat.bindLong(1, c.getId());
				stat.bindString(2, c.getLang());
				stat.bindString(3, c.getName());
				stat.execute();
			}
			catch (Exception e)
			{
				Log.error(
						"BC_LOG",
						Joiner.on("")
								.useForNull("null")
								.join(Arrays.asList("insertOrReplace", "Failed to insertOrReplace: ", "categoryId=" + c.getId(), "lang="
										+ c.getLang(), "name=" + c.getName(), e)));
				// not marked successful, so the transaction is rolled back
				writableDb.endTransaction();
				stat.close();
				return false;
			}
		}
		// Marking the transaction successful before ending it makes endTransaction commit; without
		// it every row would be rolled back.
		writableDb.setTransactionSuccessful();
		writableDb.endTransaction();
		stat.close();
		return true;
	}
	
	/**
	 * Works like insertCategories, but takes ids and names from CollageCategory objects and writes
	 * every row under the single given language.
	 */
	public  boolean insertCategoriesForLang( List<CollageCategory> categoryIDmap , String lang)
	{
		final String query = "INSERT OR REPLACE INTO TemplateCategory (Id,Lang,Name) VALUES (?,?,?);";
		final SQLiteStatement stat = writableDb.compileStatement(query);
		writableDb.beginTransaction();
		for (CollageCategory c : categoryIDmap)
		{
			try
			{
				stat.bindLong(1, c.getCategoryId());
				stat.bindString(2, lang);
				stat.bindString(3, c.getName());
				stat.execute();
			}
			catch (Exception e)
			{
				Log.error(
						"BC_LOG",
						Joiner.on("")
								.useForNull("null")
								.join(Arrays.asList("insertOrReplace", "Failed to insertOrReplace: ", "categoryId=" + c.getCategoryId(), "lang="
										+ lang, "name=" + c.getName(), e)));
				// not marked successful, so the transaction is rolled back
				writableDb.endTransaction();
				stat.close();
				return false;
			}
		}
		writableDb.setTransactionSuccessful();
		writableDb.endTransaction();
		stat.close();
		return true;

	}
	
	/**
	 * Returns null when no row matches, when the Name column is absent, or when the query throws;
	 * otherwise a CategoryItem built from the arguments and the stored name.
	 */
	public CategoryItem findCategory(long categoryId,  String lang )
	{
		CategoryItem record = new CategoryItem() ;
		try
		{
			// With an empty projection the query selects all columns, so Name is included.
			String[] projection = {};
			// Order matches the placeholders in the selection: language first, then id as text.
			String[] selection_args = new String[] { lang, String.valueOf(categoryId) };
			String limit = DatabaseProvider.oneString;

			Cursor cursor = readableDb.query("TemplateCategory", projection, "Lang=? AND Id=?", selection_args, null, null,
					null, limit);

			if (cursor == null)
			{
				Log.error("BC_LOG", "Failed to query: cursor is null");
				return null;
			}
			if (!cursor.moveToFirst())
			{
				Log.debug("BC_LOG", "Failure of cursor.moveToFirst().");
				cursor.close();
				return null;
			}

			final int name_index = cursor.getColumnIndex("Name");

			if (name_index < 0)
			{
				Log.error("BC_LOG", "cursor.getColumnIndex() returned negative number");
				cursor.close();
				return null;
			}

			record = new CategoryItem(categoryId,	lang ,  cursor.getString(name_index));
			cursor.close();
		}
		catch (Exception e)
		{
			record = null;
			e.printStackTrace();
		}
		
		return record;
	}
	
	/**
	 * Seeds seven categories times sixteen languages, 112 rows in one transaction, unless the
	 * preference says this was already done.
	 */
	public void insertDefaultCategories()
	{
		if (!PreferenceHelper.isInsertDefaultTemplateCategory())
		{
			List<CategoryItem> categories = new LinkedList<CategoryItem>();
			for (int i = 0; i < TemplateCategoryDb.categoryIds.length; i++)
			{
				// Checking both lengths keeps a name row shorter than languageCodes from indexing
				// past its end.
				for (int j = 0; j < languageCodes.length && j < categoryNames[i].length; j++)
				{
					CategoryItem category = new CategoryItem(categoryIds[i], languageCodes[j], categoryNames[i][j]);
					categories.add(category);
				}
			}
			insertCategories(categories);
			// Set whatever insertCategories returned, so after a failed insert this method does
			// not try again.
			PreferenceHelper.setInsertDefaultTemplateCategory();
		}
		
		
	}
}
