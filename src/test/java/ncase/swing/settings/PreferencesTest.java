/*
 * Checks that each preference page writes its choice into the NCaseUI properties in the form
 * NCaseUI's typed getters read back, and that saving writes a profile that readLocalProps reloads.
 * Each test builds a page and changes it through the page's own control method. It then reads the
 * key from NCaseUI.
 */
package ncase.swing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import ncase.util.NCaseUI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The preference pages: a setting chosen and stored is read back at the next start, in the form
 * its readers expect.
 */
public class PreferencesTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final Dimension size = new Dimension(300, 300);

    @Before
    public void setUp() {
        // Each test gets a fresh, empty home folder, which JUnit deletes afterwards.
        NCaseUI.addProperty("pjuser.home", home.getRoot().getPath() + File.separator);
    }

    @Test
    public void storeSavesTheProfileThatTheNextStartReadsBack() throws Exception {
        ExplorerSearchToolEnabler page = new ExplorerSearchToolEnabler(size);
        page.selectButton(true);
        page.btnSave.doClick();

        // Overwrites the value in memory with false, so the true that follows can only come from
        // the profile the save wrote and readLocalProps reloaded.
        NCaseUI.addProperty("ExplorerTool.search.enabled", "false");
        NCaseUI.readLocalProps();
        assertTrue(NCaseUI.getBoolean("ExplorerTool.search.enabled", false));
    }

    @Test
    public void booleanPagesStoreTheButtonChosen() {
        StatsEnabler page = new StatsEnabler(size);
        page.selectButton(true);
        assertEquals("true", NCaseUI.getString("Stats.enabled"));
        page.selectButton(false);
        assertEquals("false", NCaseUI.getString("Stats.enabled"));
    }

    @Test
    public void opaqueColoursAreStoredAsNCaseUIReadsThem() {
        new TvSelectedColorChooser(size).setCurrentColor(new Color(0x12, 0x34, 0xab));
        // The components 0x12, 0x34 and 0xab come back as the single RGB value 0x1234ab. Red is
        // only the fallback when nothing is stored.
        assertEquals(new Color(0x1234ab), NCaseUI.getColor("TV.selectedColor", Color.red));
    }

    @Test
    public void transparentColoursKeepTheirAlpha() {
        new TooltipBkgColorChooser(size).setCurrentColor(new Color(10, 20, 30, 40));
        // getColorFromInts is the reader that keeps alpha, so the stored value must carry the
        // fourth component, 40.
        assertEquals(new Color(10, 20, 30, 40), NCaseUI.getColorFromInts("diary.tooltip.bg", Color.red));
    }

    @Test
    public void fontPagesStoreAFontThatNCaseUIReadsBack() {
        PatientListFont page = new PatientListFont(size);
        page.setExampleTextFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        java.awt.Font f = NCaseUI.getFont("PatientTree.font", null);
        assertEquals("Dialog", f.getFamily());
        assertTrue(f.isBold());
        assertEquals(14, f.getSize());
    }

    @Test
    public void comboPagesStoreTheValueChosen() {
        MasterClockSelector page = new MasterClockSelector(size);
        page.setSelectedValue("40");
        // The combo holds the string "40", but the key is read as an integer.
        assertEquals(40, NCaseUI.getInteger("TV.MasterClockSpeed", 0));
    }
}
