/*
 * Launches the MIDlet during its splash and polls every 2 ms, up to ten seconds, while the state
 * is -1, noting each of the four splash logo fields as it first turns non-null. The test expects
 * all four in order, then the title menu with its images loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashShowsTheFourLogosThenTheTitleMenu() throws InterruptedException {
        GameCanvas game = Game.launch();
        List<Integer> shown = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 10000;
        while (game.state == -1 && System.currentTimeMillis() < end) {
            Object[] logos = {game.splashLogo1, game.splashLogo2, game.splashLogo3,
                    game.splashLogo4};
            for (int i = 0; i < logos.length; i++) {
                if (logos[i] != null && !shown.contains(i + 1)) {
                    shown.add(i + 1);
                }
            }
            Thread.sleep(2);
        }
        assertEquals(0, game.state);
        assertEquals("[1, 2, 3, 4]", shown.toString());
        assertNotNull(game.xjoyImage);
        assertNotNull(Game.get("titleImage"));
    }
}
