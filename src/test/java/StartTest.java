/*
 * Checks that a fresh start passes loading and opens the main menu on item 27.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLoadingToMainMenu() throws Exception {
        GameCanvas canvas = GameDriver.toMainMenu();
        assertEquals(27, canvas.mainMenu.firstItem + canvas.mainMenu.selected);
    }
}
