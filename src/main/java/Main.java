/*
 * Runs the application on one background thread. startApp starts that thread at most once. run
 * shows the GameScreen, loads the packages, the settings, the font and the locale with a share of
 * the loading bar, sets options[0] from the sound dialog and plays the splash animation. It then
 * loops over the menu until a command other than play ends it, and always reaches
 * notifyDestroyed, whether the loop breaks or an Exception is caught and shown.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The Main class implements the MIDP Midlet. It shows the splash screen and runs the menu loop.
 */
public final class Main extends MIDlet implements Runnable{

    
     /**
      * Never reset to null, so a startApp after a pause does not start a second thread.
      */
     Thread thread = null;

	/**
	 * Releases resources and ends the MIDlet.
	 */
	protected void destroyApp(boolean unconditional) {
		SoundPlayer.resetAll();
		this.notifyDestroyed();
	}

	protected void pauseApp() {
		GameScreen.pause();
		this.notifyPaused();
	}
    

	/**
	 * Starts the game thread once.
	 */
	protected void startApp() {
		// GameScreen.show waits until the canvas is current, so the game thread calls it; a
		// resume is re-shown by showNotify.
		if ( thread == null) {


			try {

				thread = new Thread( this);
				thread.start();
			} catch ( Exception e) {
				e.printStackTrace();
				GameScreen.showAlert( e.toString());
				this.notifyDestroyed();
			}


		}
	}
	
	public void run() {
		
		try {
			GameScreen.show( this);

			// Every init call gets a sixth of the scale; for example, a scale of 240 gives 40.
			int S_RES = GameScreen.startProgress(  false) / 6;
			
			GameScreen.loadLevel( S_RES);

			MenuScreen.loadMenuResources( S_RES);

			
			ResourceLoader.initStorage( S_RES);

			RichText.loadFonts( S_RES);
			
			
			ResourceLoader.options[ 0] = 1;

			// load the stored language; this version has one locale, so it is always loaded
			int CURR_SLOT = ResourceLoader.getOption( 3);
			// Locale -1 would load nothing, so the one locale is loaded when none was stored.
			RichText.loadLocale( Math.max( CURR_SLOT, 0), S_RES);


			GameScreen.dynamicLayout = true;
			GameScreen.endProgress( true);

			if ( MenuScreen.runItems( 17, MenuScreen.scrollCommands, -1, null, 0)== 18) {
				
				ResourceLoader.options[ 0] = 0;
				
			}
			else { 
				ResourceLoader.options[ 0] = 1;
			}

			int seed = GameScreen.startProgress(  false);

			AnimatedSprite logo = new AnimatedSprite( CharFont.loadResource( "/splash.s2", (byte[][]) null, seed));

			GameScreen.endProgress( true);
			logo.setFlag( 0x20, true);
			logo.setFlag( 0x10, true);

			GameScreen.assignSlot( 0, -24);
			GameScreen.setScene( logo, 3);

			// play the splash frame by frame, flagging the last one
			while ( logo.frame <= logo.tileset.frameCount) {
				if ( logo.frame == logo.tileset.frameCount) {
					GameScreen.pendingCenter =  true;
				}

				GameScreen.runScene( logo, 40, 1, 3000);

				logo.frame++;
			}



			logo = null;

			// showMenu gets true only until the first level has started.
			Boolean R_DOWN = null;
			boolean NEXT = false;

			Game.loadGame( true, 0);

			BREAK_MENU :

				while ( true) {



					int icmd;

					if ( NEXT) {
						icmd = 37;
						NEXT = false;
					}   
					else
					{

						icmd =  MenuScreen.runMainMenu( R_DOWN == null);
					}

					// The menu returns 37 for play, which starts a level; any other command saves
					// the settings and data and leaves the loop.
					if ( icmd == 37) {

						R_DOWN = Boolean.TRUE;

						int R_WLV =  GameScreen.startProgress( true);

						Game.startLevel( R_DOWN.booleanValue(), R_WLV); 

					}
					else {

						ResourceLoader.synchronizeData(  GameScreen.startProgress( true));
						GameScreen.endProgress( false);
						break BREAK_MENU;
					}

					GameScreen.endProgress( true);

					Game.restartGame();



					GameScreen.assignSlot( 0, -1);
					GameScreen.assignSlot( 1, -1);

					// A game over that beats the table runs the name entry, then shows the table.
					if ( R_DOWN.booleanValue() && Game.addHighScore()) {
						GameScreen.startFade();
						Game.showScoreTable( null, 0);
					}

					SoundPlayer.resetAll();


				} 
		} catch (Exception e) {
			e.printStackTrace();
			GameScreen.showAlert( e.toString());
		}

		this.notifyDestroyed();
		
	}

}
