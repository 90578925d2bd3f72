import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The world behind a level started from the main menu. */
public class WorldTest {
	@Test
	public void worldIsLoadedDrawnAndFollowsTheCamera() throws Exception {
		BattleTest.playFromMenu();
		assertEquals(Game.world, Shaker.getCurrentWorld());
		assertEquals(2, Shaker.getCurrentMode());
		// The view starts high above the level and slides down to the player, raising the
		// ground rows into view.
		Harness.waitFor("the view to settle", () -> Drawable.fixedToInt(Shaker.scrollOffset) == 0);

		Image frame = Image.createImage(GameScreen.width, GameScreen.height);
		Shaker.draw(frame.getGraphics());
		int[] pixel = new int[1];
		frame.getRGB(pixel, 0, 1, GameScreen.width / 2, 0, 1, 1);
		assertEquals(Game.skyTop, pixel[0] & 0xFFFFFF);
		// World 1's ground rows lie along the bottom, in the colour of its tiles.
		frame.getRGB(pixel, 0, 1, GameScreen.width / 2, GameScreen.height - 1, 1, 1);
		assertEquals(0xD2C18B, pixel[0] & 0xFFFFFF);

		int camera = Shaker.cameraY;
		Battle.players[0].posX += Drawable.intToFixed(60);
		Harness.waitFor("the view to follow", () -> Shaker.cameraY != camera && Shaker.cameraY == GameScreen.viewCenterX);
		assertNotEquals(camera, Shaker.cameraY);
	}
}
