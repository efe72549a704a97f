/*
 * Checks that a language picked on the first start of the file record store sets the menu titles
 * and is remembered: the next run skips the language list, and choosing another language from the
 * main menu retitles it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LanguageTest {

    /**
     * Points user.home at a new temporary folder, so this class's first run still meets the
     * language list.
     */
    @BeforeClass
    public static void ownRecordStoreFolder() throws Exception {
        SavedGameTest.ownRecordStoreFolder();
    }

    @Test
    public void theChosenLanguageNamesTheMenusAndIsKeptAfterARestart() throws Exception {
        gs60dex m = SavedGameTest.run();
        Phone.waitFor(m, 73, 12000);
        Phone.keys(m, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        MenuList sound = (MenuList) Phone.waitFor(m, 22, 3000);
        assertEquals("Ton", sound.title);
        Phone.key(m, Phone.FIRE);
        MenuList main = (MenuList) Phone.waitFor(m, 6, 3000);
        assertEquals("Hauptmenü", main.title);
        m = SavedGameTest.run();
        sound = (MenuList) Phone.waitFor(m, 22, 12000);
        assertEquals("Ton", sound.title);
        Phone.key(m, Phone.FIRE);
        Phone.keys(m, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(m, 74, 3000);
        Phone.keys(m, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        main = (MenuList) Phone.waitFor(m, 6, 3000);
        assertEquals("Menu principale", main.title);
    }
}
