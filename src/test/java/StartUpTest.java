/*
 * Follows a first start on the memory record store through screens 1, 63 and 2 to the language
 * list, the sound question and a seven-item main menu, checking the English titles after FIRE on
 * each list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void startsThroughTheSplashesLanguageAndSoundToTheMainMenu() throws Exception {
        gs60dex m = Phone.start();
        Phone.waitFor(m, 1, 5000);
        Phone.waitFor(m, 63, 5000);
        Phone.waitFor(m, 2, 5000);
        MenuList languages = (MenuList) Phone.waitFor(m, 73, 8000);
        assertEquals("English", languages.items[0].text);
        Phone.key(m, Phone.FIRE);
        MenuList sound = (MenuList) Phone.waitFor(m, 22, 3000);
        assertEquals("Sound", sound.title);
        Phone.key(m, Phone.FIRE);
        MenuList main = (MenuList) Phone.waitFor(m, 6, 3000);
        assertEquals("Main menu", main.title);
        assertEquals(7, main.count);
    }
}
