/*
 * Checks the effects template database end to end, in order. The first open parses the built-in
 * templates, whose looks, patterns, palettes, masks and colors are read back through
 * FunCamEffects, UIDataType and the DAOs. A downloaded template folder is then parsed with
 * updateTemplates. Finally the stored template version is changed and the database reopened, which
 * reparses without duplicating looks and keeps a download-failed log row. Each stage reads what
 * the earlier ones stored, so the steps cannot be reordered or split apart.
 */
package com.renvivel.ycf.funcamdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.downloader.MultiPartTaskManager;
import com.renvivel.ycf.funcamdatabase.color.ColorItem;
import com.renvivel.ycf.funcamdatabase.downloadfailedlog.DownloadFailedLog;
import com.renvivel.ycf.funcamdatabase.downloadfailedlog.DownloadFailedLogDao;
import com.renvivel.ycf.funcamdatabase.look.Look;
import com.renvivel.ycf.funcamdatabase.mask.Mask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FunCamDatabaseTest {

    /**
     * getDatabaseAsync returns a future; get waits at most 30 seconds and then throws
     * TimeoutException, so a hung first open fails the test.
     */
    private static SQLiteDatabase open() throws Exception {
        return FunCamDatabase.getDatabaseOpenHelper().getDatabaseAsync().get(30, TimeUnit.SECONDS);
    }

    /**
     * One test: the database helper and the template statics live for the whole run, so the
     * first open happens once.
     */
    @Test
    public void firstOpenParsesBuiltinTemplatesAndAReparseKeepsTheDownloadFailedLog() throws Exception {
        // The returned database is not used; the call is made for the first open that parses the
        // built-in templates.
        open();

        // Only the DEFAULT source is asked for, and it holds exactly the one built-in look.
        List<Look> looks = FunCamEffects.getLooks(new UIDataType.SourceType[]{UIDataType.SourceType.DEFAULT});
        assertEquals(1, looks.size());
        assertEquals("look_natural", looks.get(0).getGuid());
        assertTrue(FunCamEffects.isValidPattern("eye_shadow_basic"));
        assertTrue(FunCamEffects.isValidPalette("eye_shadow_plum"));
        assertTrue(FunCamEffects.isValidPalette("blush_peach"));
        List<Mask> masks = FunCamDatabase.getMaskDao().listByPatternId("eye_shadow_basic");
        assertEquals("assets://makeup/eye_shadow/mask_1.png", masks.get(0).getPath());
        List<ColorItem> rose = FunCamDatabase.getColorDao().listByColorGroupId(
                FunCamDatabase.getPaletteDao().find("lipstick_rose").getColorGroupId());
        // Colors are stored as six-digit hex strings without a leading sign, in the palette's
        // order.
        assertEquals("C8405A", rose.get(0).getColor());
        assertEquals("E06850", rose.get(1).getColor());
        // What the effects read back: the mask anchors, the feature's patterns, the palette colors.
        UIDataType.Mask mask = UIDataType.getInstance().getMasks("eye_shadow_basic").get(0);
        assertEquals(UIDataType.Mask.Position.UPPER, mask.getPosition());
        assertEquals(UIDataType.Mask.EyeShadowSide.BOTH, mask.getEyeShadowSide());
        assertEquals(Collections.singletonList("eye_shadow_basic"),
                UIDataType.getInstance().getPatternNames(BeautyMode.EYE_SHADOW, UIDataType.SourceType.DEFAULT));
        // getSecond gives 0xE06850, the palette's second color read as an int with no alpha byte.
        assertEquals(0xE06850, FunCamEffects.getPaletteColors("lipstick_rose").getSecond());
        // A delta of 0 demands exactly the built-in version.
        assertEquals(FunCamEffects.getBuiltinVersion(), DatabasePreferences.getTemplateVersion(), 0f);

        // The built-in look as the look panel and the camera read it: effects with their pattern,
        // palette and colors (the palette's when the effect lists none), the lipstick's tint.
        UIDataType.LookDefinition natural = FunCamEffects.getLookDefinition("look_natural");
        List<UIDataType.EffectItem> items = natural.getEffectItems();
        assertEquals(BeautyMode.EYE_SHADOW, items.get(0).getType());
        assertEquals("eye_shadow_basic", items.get(0).getId());
        assertEquals("eye_shadow_plum", items.get(0).getName());
        // The item's name is the palette id, and 0x60 is the green byte of its first color value.
        assertEquals(0x60, items.get(0).getColorValues().get(0).getGreen());
        UIDataType.Layer lipstick = natural.getLayers().get(1);
        assertEquals(BeautyMode.LIP_STICK, lipstick.getBeautyMode());
        // Layer colors carry full alpha: E06850 becomes 0xFFE06850, unlike the getPaletteColors
        // result above.
        assertEquals(0xFFE06850, lipstick.getColors().get(1).getColor());
        // The tint is the rose palette's first color, C8405A, without alpha.
        assertEquals(0xC8405A, FunCamEffects.getLipStick(lipstick.getPaletteId()).getTint());
        // The default look's label resolves to the same shared instance, not to a copy.
        assertSame(UIDataType.LookDefinition.DefaultLook,
                FunCamEffects.getLookDefinition(UIDataType.LookDefinition.DefaultLook.getLabel()));
        // An unknown id gives null rather than the default look.
        assertNull(FunCamEffects.getLookDefinition("look_unknown"));

        // A downloaded template: a pattern is stored only when all its mask files are there.
        File folder = new File(FunCamEffects.getDownloadFolder(), "t1");
        assertTrue(folder.mkdirs());
        // An empty mask.png is enough, since only its presence is tested: "complete" has its only
        // mask, while "incomplete" points at missing.png.
        assertTrue(new File(folder, "mask.png").createNewFile());
        String xml = "<makeup version=\"2.0\"><eye_shadow><patterns>"
                + "<pattern guid=\"complete\" thumbnail=\"\"><pattern_mask><mask src=\"mask.png\"/></pattern_mask></pattern>"
                + "<pattern guid=\"incomplete\" thumbnail=\"\"><pattern_mask><mask src=\"missing.png\"/></pattern_mask></pattern>"
                + "</patterns></eye_shadow><preset guid=\"look_dl\" thumbnail=\"\"><name def=\"Dl\"/></preset></makeup>";
        try (FileOutputStream out = new FileOutputStream(new File(folder, "template.xml"))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // Parses the download folder, including t1/template.xml written above.
        FunCamEffects.updateTemplates();
        assertTrue(FunCamEffects.isValidPattern("complete"));
        assertFalse(FunCamEffects.isValidPattern("incomplete"));

        // A changed template version reparses on the next open: the templates once each, the log kept.
        DownloadFailedLogDao.getInstance().insert(0, new DownloadFailedLog.DownloadFailedLogBuilder()
                .setGuid("sticker_1").setUri("http://127.0.0.1/sticker_1.zip")
                .setErrors(Collections.<MultiPartTaskManager.PartReport>emptyList()).build());
        // Set before the close, so the reopen compares this stored version with the built-in one.
        DatabasePreferences.setTemplateVersion(0.5f);
        FunCamDatabase.getDatabaseOpenHelper().close();
        // getWritableDatabase reopens synchronously, so the reparse has already run when the next
        // line executes.
        FunCamDatabase.getDatabaseOpenHelper().getWritableDatabase();

        // Still one default look, so the reparse did not add a second copy of the built-in rows.
        assertEquals(1, FunCamEffects.getLooks(new UIDataType.SourceType[]{UIDataType.SourceType.DEFAULT}).size());
        // look_dl from t1 comes back as the only download look, parsed once.
        assertEquals("look_dl", FunCamEffects.getLookIdsOfSources(
                new UIDataType.SourceType[]{UIDataType.SourceType.DOWNLOAD}).get(0));
        assertEquals(1, FunCamEffects.getLookIdsOfSources(
                new UIDataType.SourceType[]{UIDataType.SourceType.DOWNLOAD}).size());
        // The log row inserted before the reopen survives the reparse.
        assertEquals(1, DownloadFailedLogDao.getInstance().getLogs().size());
        // The reopen stored the built-in version again.
        assertEquals(FunCamEffects.getBuiltinVersion(), DatabasePreferences.getTemplateVersion(), 0f);
    }
}
