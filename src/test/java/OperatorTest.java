/*
 * Starts the MIDlet from a temporary JAD carrying Operator-* properties and checks that they add a
 * labelled main-menu item. Its prompt shows the configured text and, once confirmed, the URL is
 * reported through MicroEmulator's message listeners.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class OperatorTest {

    @Test
    public void theOperatorItemLeadsThroughThePromptToTheLinkRequest() throws Exception {
        File jad = File.createTempFile("operator", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: gs60dex,,gs60dex\nMIDlet-Name: gs60dex\nMIDlet-Vendor: gs60dex\nMIDlet-Version: 1.0.0\n"
                + "Operator-Mode: 2\nOperator-Menu: More games\nOperator-Menu-ger: Mehr Spiele\n"
                + "Operator-Prompt: Open the games page?\nOperator-URL: http://localhost:1/games\n"
                + "Operator-Message: Please visit\n");
        w.close();
        gs60dex m = Phone.start("--propertiesjad", jad.getPath());
        Phone.mainMenu(m);
        MenuList main = (MenuList) m.current;
        // One item more than the seven of a plain start; with English chosen, the unsuffixed
        // Operator-Menu label is used rather than the -ger one.
        assertEquals(8, main.count);
        assertEquals("More games", main.items[6].text);
        // From the first item, two UP presses wrap round to index 6 of the eight.
        Phone.keys(m, Phone.UP, Phone.UP, Phone.FIRE);
        DialogScreen prompt = (DialogScreen) Phone.waitFor(m, 77, 3000);
        assertEquals("More games", prompt.title);
        assertEquals("Open the games page?", prompt.text);
        final StringBuffer requests = new StringBuffer();
        // Registered before the confirming FIRE so the message naming the URL is caught; the later
        // sleep gives it time to arrive.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.append(text);
            }
        });
        Phone.key(m, Phone.FIRE);
        Phone.waitFor(m, 6, 3000);
        Thread.sleep(500);
        assertTrue(requests.toString(), requests.toString().indexOf("http://localhost:1/games") >= 0);
    }
}
