/*
 * Checks that sound switched off stays off after a restart. Both static steps run through
 * Play.startAgain on the same fresh home directory: the first turns sound off through the options
 * screens, and the second checks the first-run screen and sfxEnabled after the new start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundTurnedOffInTheOptionsIsStillOffAtTheNextStart() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        Play.startAgain(OptionsTest.class, "turnSoundOff", home);
        Play.startAgain(OptionsTest.class, "soundIsOff", home);
    }

    public static void turnSoundOff() {
        Play.toMainMenu();
        Play.choose(2);
        Play.screen(1, 3);
        Play.press(Play.FIVE);
        Play.screen(1, 13);
        Play.choose(1);
        Play.screen(1, 3);
        assertFalse(Utils.sfxEnabled);
    }

    public static void soundIsOff() {
        Play.start();
        Play.screen(0, 1);
        // The first-run screen opens on the kept setting.
        assertEquals(1, Utils.layouts[1][1]);
        assertFalse(Utils.sfxEnabled);
    }
}
