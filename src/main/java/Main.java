/*
 * Runs the application on one background thread. startApp hands the MIDlet to GameState and starts
 * that thread at most once. run initialises GameState, Ui, Player and Economy with a resolution
 * derived from the screen scale, loads a save slot or asks for one, sets settings[0] from a dialog
 * and plays the splash animation. It then loops over the menu until a command other than the two
 * level commands ends it, and always reaches notifyDestroyed, whether the loop breaks or an
 * Exception is caught and shown.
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
		Resources.release();
		this.notifyDestroyed();
	}

	protected void pauseApp() {
		GameState.setPaused( true);
		this.notifyPaused();
	}
    

	/**
	 * Starts the game thread once.
	 */
	protected void startApp() {
		GameState.setMidlet( this);

		if ( thread == null) {


			try {

				thread = new Thread( this);
				thread.start();
			} catch ( Exception e) {
				e.printStackTrace();
				GameState.showError( e.toString());
				this.notifyDestroyed();
			}


		}
	}
	
	public void run() {
		
		try {
			// Every init call gets a sixth of the scale; for example, a scale of 240 gives 40.
			int S_RES = GameState.getScale(  false) / 6;
			
			GameState.init( S_RES);

			Ui.init( S_RES);

			
			Player.init( S_RES);

			Economy.init( S_RES);
			
			
			Player.settings[ 0] = 1;

			// load the current slot, or let the user pick one when there are several
			int CURR_SLOT = Player.findSlot( 3);
			// With exactly one slot, that slot is loaded even when findSlot found nothing.
			if ( CURR_SLOT >= 0 || Economy.slotCount == 1) {
				Economy.load( CURR_SLOT, S_RES); 
			}

			// When there are several slots and none was found, the user picks one, which is then
			// loaded and saved.
			if ( CURR_SLOT < 0 && Economy.slotCount > 1) {


				GameState.refresh( true, true);
				int SLOT = Ui.selectSlot( null, 0);
				Economy.load( SLOT, GameState.getScale( false));
				Player.save( 3, SLOT, 0, true, true);
			}


			GameState.started = true;
			GameState.refresh( true, true);

			if ( Ui.showDialog( 17, Ui.dialogOptions, -1, null, 0)== 18) {
				
				Player.settings[ 0] = 0;
				
			}
			else { 
				Player.settings[ 0] = 1;
			}

			int seed = GameState.getScale(  false);

			Animation logo = new Animation( ResourceLoader.load( "/splash.s2", (byte[][]) null, seed));

			GameState.refresh( true, true);
			logo.setFlag( 0x20, true);
			logo.setFlag( 0x10, true);

			GameState.setOffset( 0, -24);
			GameState.show( logo, 3);

			// play the splash frame by frame, flagging the last one
			while ( logo.frame <= logo.data.lastFrame) {
				if ( logo.frame == logo.data.lastFrame) {
					GameState.splashFinished =  true;
				}

				GameState.play( logo, 40, 1, 3000);

				logo.frame++;
			}



			logo = null;

			// showMenu gets true only until the first level has started.
			Boolean R_DOWN = null;
			boolean NEXT = false;

			Level.setup( true, 0);

			BREAK_MENU :

				while ( true) {



					int icmd;

					if ( NEXT) {
						icmd = 0x100001D;
						NEXT = false;
					}   
					else
					{

						icmd =  Ui.showMenu( R_DOWN == null);
					}

					// Either command starts a level, with R_DOWN recording whether it was the
					// second one; any other command finishes the player and leaves the loop.
					if ( icmd == 0x100001D || icmd == 0x1000025) {

						R_DOWN = icmd == 0x1000025 ? Boolean.TRUE : Boolean.FALSE;

						int R_WLV =  GameState.getScale( true);

						Ui.clear();

						Level.start( R_DOWN.booleanValue(), R_WLV); 

					}
					else {

						Player.finish(  GameState.getScale( true));
						GameState.refresh( true, false);
						break BREAK_MENU;
					}

					GameState.refresh( true, true);

					Level.update();



					GameState.setOffset( 0, -1);
					GameState.setOffset( 1, -1);

					if (  GameState.exitRequested) {
						// The request is cleared before confirming, so declining returns to the
						// menu on the next pass.
						GameState.exitRequested = false;
						if ( Ui.confirm( 65783, false)) {
							break BREAK_MENU;
						}
					}

					// Only levels started with the second command are reset and restored once
					// complete.
					if ( R_DOWN.booleanValue() && Level.isComplete()) {
						GameState.reset();
						Level.restore( null, 0);
					}

					Level.finish();


				} 
		} catch (Exception e) {
			e.printStackTrace();
			GameState.showError( e.toString());
		}

		this.notifyDestroyed();
		
	}

}
