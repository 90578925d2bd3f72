import javax.microedition.lcdui.Graphics;

/**
 * Slide-in/play/slide-out minigame: the player stops a scrolling marker over board cells to move
 * up to three parts into a panel, and the parts must match one of the PATTERNS rows or be three
 * equal parts.
 */
public final class PatternGame extends Drawable
{
	private static final int     
					ST_START = 0, ST_PLAY = 1, ST_SLIDE_OUT = 2;
	
	/**
	 * Each row lists three part ids in pick order; ids start at 1 because 0 marks an empty cell on
	 * the board and in the panel.
	 */
	private static final byte[][] PATTERNS = 
	{
		{1,2,1}, {1,2,2}, {1,3,3}, {2,3,2},	{2,4,3}, {4,1,4},
		{1,3,5}, {4,1,5}	
	};

	/**
	 * Both are negative, so drawRow's cell index can never equal them; HINT_PRESSED highlights
	 * every cell instead.
	 */
	private static final int HINT_PRESSED = 0xFFFFFFFE, 
									NO_HINT = 0xFFFFFFFF;
	
	//patterns still possible during
	//current match
	private boolean[] enabled;
	//tells whether any hint
	//can be valid anymore
	private boolean hintAvailable;
	
	private static CharFont[] frames = null;
	private CharFont marker;
	private int markerOffset;
	
	private int screenWidth, screenHeight;
	private int offsetX, state, difficulty;
	//game board
	private byte[] board;
	//board position
	private int boardX, boardY;
	//width of entire board, size of 1 cell
	private int boardPixelHeight, cellSize;
	private boolean scrollable;
	//side margin, scroll pos, speed step, 
	//speed (px/frame), speed divisor, 
	//marker padding inside a cell
	private int margin, scrollPos, scrollStep, scrollSpeed, 
											 rowHeight, leftPad, topPad;
	
	//chosen parts (max. 3)
	private static byte[] picked = null;
	private static int pickedCount = 0;
	
	private int panelX, panelY;	
	private int panelWidth;
	
	//sine easing
	private int easing;
	//animation frame
	private int animStep;
	//MOVEMENT
	private int fromX, toX;
	private int fromY, toY;
	
	private int highlightColor;
	//pulse effect phase and step
	private int pulse, pulseStep = 50;
	

	private MenuScreen overlay;
	private LayoutNode[] menuItems;
	
	/**
	 * Each pattern takes three nodes (title, parts or spacer, description), so the array holds
	 * PATTERNS.length*3 entries; skipped patterns leave blank nodes in their slots.
	 */
	static LayoutNode[] buildMenu(LayoutNode[] nodes)
	{
		LayoutNode[] spaceNodes=
				new LayoutNode[PATTERNS.length*3];
		
		for(int i = 0; i<spaceNodes.length; i++)
			if(spaceNodes[i]==null)
				spaceNodes[i] = new LayoutNode();
		
		int lastEntry = -1;
		for(int i = 0; i<PATTERNS.length; i++)
		{
			//hide unplayable patterns
			if(i==6 ||i==7) continue;
			
			// The title node for pattern i sits at i*3; lastEntry then moves to the last node
			// written for that pattern, which gets the bottom padding.
			lastEntry = i*3;
			spaceNodes[lastEntry].setInput
											(0, RichText.addToOffset(65580, i), 0);
			
			if(! isPatternEnabled(i))
			{
				//greyed out pattern
				spaceNodes[lastEntry+1].setSpacer();
				lastEntry += 2;
				spaceNodes[lastEntry].setInput
						(0, 65597, 0);
			}
			else
			{
				// The pre-increment happens before the right side is evaluated, so buildItem fills
				// and returns the same node that is being replaced.
				spaceNodes[++lastEntry]=
					buildItem(i, false, false, spaceNodes[lastEntry]);
				spaceNodes[++lastEntry].setInput
							(0, RichText.addToOffset(65588, i), 0);
			}
			
			spaceNodes[lastEntry].padBottom = 4;
		}
		
		//last entry should have no padding at bottom
		if(lastEntry >= 0)
			spaceNodes[lastEntry].padBottom = 0;

		return spaceNodes;
	}

	private static LayoutNode buildItem
	(int pattern, boolean withResult, boolean owned, LayoutNode dest)
	{	
		if(dest==null)dest = new LayoutNode();

		// owned selects gameImages[2]; otherwise the hero sprite supplies the part images.
		final CharFont imageGame =  owned? 
										Game.gameImages[2]: Game.getHeroSprite();

		// Three part cells, plus a caption node when withResult is true.
		final LayoutNode[] entries = new LayoutNode[3+(withResult?1:0)];
		
		//hint row: the first picked part three times
		if(pattern==HINT_PRESSED)
		{
			final AnimatedSprite curImg = new AnimatedSprite(imageGame);
			// Shows the first picked part; with nothing picked yet the sprite is left animating
			// instead.
			if(pickedCount > 0) curImg.frame = picked[0];
			else curImg.setFrames
						(null, 2048, true);
			
			for(int i= 0; i<3; i++)
			{
				entries[i] = new LayoutNode();
				entries[i].setWidget(curImg);
			}
		}
		
		//regular pattern
		else
			for(int i= 0; i<3; i++)
			{
				entries[i] = new LayoutNode();
				entries[i].setTileset(imageGame, PATTERNS[pattern][i]);
			}
		
		if(withResult)
		{
			entries[entries.length-1] = new LayoutNode();
			entries[entries.length-1].padTop = 4;	
			
			entries[entries.length-1].setInput
				(0, pattern == HINT_PRESSED?
							65613:
								RichText.addToOffset(65580, pattern), 2048);
		}

		dest.setGroup(0,entries, 1048576);
		return dest;
	}

	/**
	 * Resets all per-match state; it must run after loadResources, because frames[1] supplies the
	 * cell size.
	 */
	final void layout()
	{	
		boolean smallLayout = GameScreen.height < 180;
		
		// get screen size	
		screenWidth = GameScreen.viewWidth;
		screenHeight = GameScreen.viewHeight;
		// translate difficulty into mana cost per step
		if(Game.difficulty==0) difficulty = 1;
		else if(Game.difficulty == 1) difficulty = 2;
		else difficulty = 3;

		// undo all currently chosen parts
		if(picked == null)  picked = new byte[3];
		for (int i = 0; i < picked.length; i++) picked[i] = 0;
		
		pickedCount = 0;
		// get cell size and game panel sizes
		cellSize = frames[1].size[2];
		// Two pixels of border plus one cell and a 2-pixel gap per slot; for example, 5 slots with
		// 20-pixel cells give 2 + 5*22 = 112 before scaling.
		boardPixelHeight = Drawable.intToFixed(2 + Player2.slots.length * (cellSize + 2));
		scrollable = boardPixelHeight > screenWidth;
		
		margin = screenWidth / 10;
		rowHeight = 40;

		// initialize scrolling items
		scrollPos = Drawable.intToFixed(2);
		// Base marker speed per frame; e.g. a 112-pixel board with rowHeight 40 moves 2 pixels,
		// and held keys double it.
		scrollStep = boardPixelHeight/rowHeight;

		// center shape within cell
		leftPad = (cellSize - frames[0].size[2])/ 2;
		topPad = (cellSize - frames[0].size[3])/ 2;		
		// update scrolling entries
		updateScroll();

		//panel width & x
		panelWidth = Drawable.intToFixed(2 + picked.length * (cellSize + 2));
		panelX = (screenWidth - panelWidth) / 2;

		// initialize board (copy of the slots)
		board = new byte[Player2.slots.length];
		// The board works on a copy, so Player2.slots changes only when a slide-out with picks
		// finishes.
		System.arraycopy(Player2.slots, 0, board, 0, board.length);

		// shuffle the board
		for(int i = 0; i<30; i++)
		{
			// Thirty random swaps; the same index may be drawn twice, which leaves that cell in
			// place.
			int first = Drawable.randomRange(0, board.length-1);
			int second = Drawable.randomRange(0, board.length-1);
			byte tmp = board[first]; board[first]= board[second];
			board[second] = tmp;
		}
		
		//enable all patterns
		if(enabled == null) enabled = new boolean[PATTERNS.length];
		for(int i = 0; i<enabled.length; i++) enabled[i] = true;
		//reset hint-is-invalid value
		hintAvailable = true;
		
		// offsetX is reused as the vertical gap between the board, the panel and the overlay.
		offsetX = smallLayout? 
									(frames[0].size[2]-frames[1].size[2])/2:
							Drawable.fixedToInt(screenHeight/15); //bigger padding
		
		if(! smallLayout) Game.showOrQueueMessage
											(72);
		
		boardY = Drawable.fixedToInt(posY)+offsetX;
		if(! smallLayout) boardY+= Game.rowHeight;
		panelY = boardY+3+cellSize+1 + offsetX;
		
		//overlay menu listing the possible matches below the panel
		overlay = new MenuScreen();
		// The overlay gets whatever height remains between the panel bottom and the bottom bar.
		int overlayHeight = Drawable.fixedToInt(posY + screenHeight)
				-(panelY+3+cellSize+1 + offsetX)-Game.bottomBarHeight-offsetX;
		overlay.setPreferredSize(panelY+3+cellSize+1 + offsetX+
														 overlayHeight/2,
											overlayHeight);
		
		// Slot 0 is the header, slot 1 the three-equal-parts hint row, and slot 2+i the entry for
		// pattern i.
		menuItems = new LayoutNode[2+PATTERNS.length];
		for(int i=0; i<menuItems.length; i++)
			menuItems[i] = new LayoutNode();
		
		if(smallLayout)
			menuItems[0].setSpacer();
		else
			menuItems[0].setInput
					(0, 73, 0x4000);

		// board slides in from the right
		animStep = 0;
		fromX = screenWidth;
		// boardX still holds the value updateScroll set above, so the slide ends on the scrolled
		// position.
		toX = boardX;

		// panel slides in from the left
		fromY = 0-panelWidth;
		toY = this.panelX;

		// start with the slide-in
		this.state = ST_START;
	}

	final void paintBoard(final Graphics g)
	{
		//draw slots
		drawRow(g, board, Drawable.fixedToInt(posX + boardX), boardY, NO_HINT);
		//draw scroll marker
		if(state == ST_PLAY)
			frames[0].paintFrame
				(g, Drawable.fixedToInt(posX + boardX + scrollPos) + leftPad, topPad+ boardY + 2, 
						1, 0);
				
		// While playing, the next free panel cell is highlighted; during slide-out every cell is.
		int highlightIndex = state ==ST_PLAY? pickedCount:
											state ==ST_SLIDE_OUT? HINT_PRESSED: NO_HINT;
		//draw chosen parts
		drawRow(g, picked, Drawable.fixedToInt(posX + panelX), panelY, highlightIndex);
		
			if(overlay != null && 
					overlay.items != null && overlay.primaryOffset > 0)
				overlay.paintExtra(g);
	}

	private void drawRow(final Graphics g,
		final byte[] entries, final int x, final int y, int checkIndex)
	{
		// The row width uses the same formula as boardPixelHeight and panelWidth, but without
		// scaling.
		int drawX = x,	drawY = y, 
			width = 2 + entries.length * (cellSize + 2);
		
		g.setColor(0x605A4E);
		//row border
		Drawable.drawFrame(g, x, y, width, 4 + cellSize, 
					2, 0x605A4E, 0x605A4E);

		drawX+=2;
		drawY+=2;
		
		for (int i = 0; i < entries.length; i++)
		{
			//cell background
			frames[1].paintFrame
				(g, drawX, drawY, 1, 0);
			//cell focused
			if(i == checkIndex || 
					checkIndex==HINT_PRESSED)
			{
				g.setColor(highlightColor);
				g.drawRect //cursor
						(drawX, drawY, cellSize-1, cellSize-1);
			}
			
			if (entries[i] != 0) //cell content
			marker.paintFrame(g, 
					drawX+markerOffset,
					drawY+markerOffset, entries[i], 0);

			drawX += cellSize + 2;
		}
	}

	final void update()
	{
		// While flag 1024 is set, all game logic pauses and only the overlay keeps updating.
		if(! Drawable.parent.hasAll(1024))
		{
			//direction control
			if ((GameScreen.getHeldKeys() & 0x2da00024) != 0)
			{
				// Only the size of the speed is reset here; the sign keeps the current direction,
				// which the border checks flip.
				if (scrollSpeed < 0) scrollSpeed = -scrollStep * 2;
				else scrollSpeed = scrollStep * 2;
			}
			else
			{
				if (scrollSpeed < 0) scrollSpeed = -scrollStep;
				else scrollSpeed = scrollStep;
			}
			
			highlightColor = 
						Drawable.blendColor(0x999999, 0xFFFFFF, pulse);
			pulse+=pulseStep;
			
			// The pulse bounces between 0 and 256, stepping 50 per frame, and drives the cursor
			// colour.
			if(pulse>=256)
			{
				pulse = 256;
				pulseStep = -pulseStep;
			}
			else if(pulse<=0)
			{
				pulse = 0;
				pulseStep = -pulseStep;
			}
			
			if(state == ST_START)
			{
				if(stepAnimation(0))
				{
					checkMatches();
					// checkMatches may already have started the slide-out, for example when
					// nothing is playable from the start.
					if(state != ST_SLIDE_OUT)
					{
						state = ST_PLAY;
						overlay.runModal(false);
					}
				}
			}
			else if(state == ST_SLIDE_OUT)
			{
				if(stepAnimation(1))
				{
					//pack the remaining parts and write them back to the slots
					if(pickedCount > 0)
					{
						// Moves the remaining parts to the front of the board in their order, so
						// the slots end up packed with no gaps.
						for(int in=0, j=0; j<board.length; j++)
							if(board[j] != 0) //remove from
							{	//source & add to dest.
								final byte tmp =
										board[j]; board[j] = 0;
								board[in++] = tmp;
							}

						//now copy again(to reflect changes)
						System.arraycopy(board,0,
								Player2.slots,0,Player2.slots.length);
					}

					Drawable.parent.setFlag(131072, true);
				}
			}

			else if(state == ST_PLAY)
			{
				//Hint btn
				if((GameScreen.getTappedKeys()&
						0x20000)!= 0)
				{
					//remove all patterns
					for(int i = 0; i<enabled.length; i++)
						enabled[i] = false;
					
					hintAvailable = false;
					startSlide();
				}
				//spend mana every frame
				if (! Drawable.parent.hasAll(262144)
						&& Player2.mana > 0)
				{
					// Mana drains by the difficulty cost (1 to 3) on every frame while flag 262144
					// is clear.
					Player2.addMana(-difficulty);
					
					// check if no mana left afterwards
					if (Player2.mana <= 0)
					{
						// mark mana as used up
						Player2.mana = -1;
						
						// patterns not matching anymore
						checkMatches();

						Game.showOrQueueMessage(76);
						
						//out of mana and no
						//hint available
						if(! hintAvailable)
							startSlide();
					}
				}

				// fire pressed
				if ((GameScreen.getTappedKeys() &
						0x2000100) != 0)
				{
					// convert marker position to cell index
					final int cellIndex = (Drawable.fixedToInt(scrollPos) + cellSize / 2)
												/ (cellSize + 2);
					//move the part to the panel
					if (board[cellIndex] != 0)
					{
						// pickedCount is at most 2 here, because reaching 3 in checkMatches always
						// starts the slide-out and leaves ST_PLAY.
						picked[pickedCount] = board[cellIndex];
						board[cellIndex] = 0;
						pickedCount++;
						
						checkMatches();
					}
				}

				// add scroll speed
				scrollPos += scrollSpeed;
				// check borders
				if (scrollPos > boardPixelHeight - Drawable.intToFixed(cellSize+2))
				{
					// The marker bounces at either end of the board by flipping the sign of its
					// speed.
					scrollPos = boardPixelHeight - Drawable.intToFixed(cellSize+2);
					scrollSpeed = -scrollSpeed;
				}
				else if (scrollPos < Drawable.intToFixed(2))
				{
					scrollPos = Drawable.intToFixed(2);
					scrollSpeed = -scrollSpeed;
				}

				updateScroll();
			}
		}
		if(overlay != null && 
				overlay.items != null)
			overlay.update();
	}
	
	/**
	 * When hide is true, overlay commands are turned off; otherwise the overlay runs modal again.
	 */
	final void setOverlayVisible(boolean hide)
	{
		if(overlay != null && 
				overlay.items != null)
			if(hide)
			{
				overlay.updateCommands
						(40, false, false);
			}
			else
				overlay.runModal(false);
	}

	/**
	 * Frames 0..10 ease with a sine quarter-wave in 8.8 fixed point (256 means 1.0); frames 11..15
	 * hold the end position, then it returns true.
	 */
	private boolean stepAnimation(final int dir)
	{
		if( animStep<=10)
		{
			if(dir == 0) //slide in
			easing= Drawable.sin((90*animStep)/10);
			else if(dir == 1) //slide out
				easing= 256+
					Drawable.sin(270+(90*animStep)/10);

		// fromY and toY hold the panel's x coordinates, despite their names.
		boardX = fromX+
										(((toX-fromX)*easing)>>8);
		panelX = fromY+
										(((toY-fromY)*easing)>>8);
		}
	
		if(animStep<=14) //hold the end position for a few frames
			animStep++;
		else return true;
		
		return false;
	}

	private void updateScroll()
	{
		// convert scroll position to board position
		if (scrollable)
		this.boardX = margin + ((screenWidth - (2 * margin)
				- boardPixelHeight) * scrollPos) / (boardPixelHeight - Drawable.intToFixed(cellSize+2));
		
		//board fits: center it
		else boardX= (GameScreen.viewWidth-boardPixelHeight)/2;
	}
	
	/**
	 * Rules out patterns that the picks or the remaining parts can no longer complete, rebuilds
	 * the overlay list, and ends the round when nothing is left or three parts are picked.
	 */
	private void checkMatches()
	{
		int enabledCount = 0;
		for (int i = 0; i < PATTERNS.length; i++) 
		{	
			//skip patterns already ruled out
			if(! enabled[i]) continue;
			else if(isPatternEnabled(i))
			{
				// Once mana is gone, every pattern that is not yet completed drops out.
				if(Player2.mana > 0)
				{
					// Marks board cells already counted, so one part cannot satisfy two required
					// slots of the same pattern.
					boolean[] checked = new boolean[board.length];
					//check match
					for(int k = 0; k<3; k++)
					{
						// Slots not yet picked must still be available on the board; slots already
						// picked must match in order.
						if(k>=pickedCount)
						{
							boolean hasColor = false;
							for (int j=0; j<board.length; j++)
								if (board[j]==PATTERNS[i][k]	&& !checked[j])
								{
									checked[j] = hasColor = true;
									break;
								}
							
							if(!hasColor)
							{
								//needed part no longer on the board
								enabled[i] = false;
								break;
							}
						}
						
						else if(picked[k]!=PATTERNS[i][k])
						{
							enabled[i] = false;
							break;
						}
					}
					if(enabled[i])enabledCount++;
				}
				else
					enabled[i] = false;
			}
			//unplayable pattern
			else
				enabled[i] = false;
		}
		
		//check whether 3 equal parts are still possible
		if(hintAvailable)
		{
			//no picks yet
			if(pickedCount == 0) 
			{	//check for 3 equal shapes minimum 
				boolean foundShapes = false;	
					// Part ids run from 1 to glyphCount.
					for(int i=1; i<=marker.frameCount; i++)
						if(countColor(i) >=3) 
						{
							foundShapes = true; break;
						}
					
					if(! foundShapes)
						hintAvailable = false;
			}

			//all picks must be equal
			else if(pickedCount >= 3)
			{
			for(int i = 1; i<picked.length; i++)
				if(picked[i] != picked[0])
				{
					hintAvailable = false;
					break;
				}
			}
		
			else
			{
				// Only the last pick is compared with the first, because earlier picks were
				// already checked on previous calls.
				final int amtRemaining = 3-pickedCount;
				//if last pick differs from the first
				// or too few of that color are left on the board
				if((picked[pickedCount-1] != picked[0]
						|| countColor(picked[0])<amtRemaining))
						//then no match possible
					hintAvailable = false;
			}
		}
		
		//hint entry
		if(hintAvailable)
			menuItems[1] = 
					buildItem(HINT_PRESSED, true, true, menuItems[1]);
		//disable
		else menuItems[1].setSpacer();
		
		for(int i = 0, pattern; i<PATTERNS.length; i++)
		{
			if(enabled[i])
			{
				pattern = i;
				menuItems[2+i] = 
						buildItem(pattern, true, true, menuItems[2+i]);
			}
			else menuItems[2+i].setSpacer();
		}
		
		// The overlay is rebuilt on every call, so its entries track the enabled array.
		overlay.setItems(menuItems,-1,-1,-1,
				409600, 0);
		
		if(state == ST_PLAY) overlay.setFocusIndex(2);
		
		//no more matches
		if(enabledCount == 0 && !hintAvailable)
		{
			Game.showOrQueueMessage(74);
			startSlide();
		}
		
		//all 3 parts selected
		//	- show the result
		else if(pickedCount == 3)
		{
			final int pattern;
			RichText visualChoice = null;
			
			// Three equal parts take priority over a pattern match; otherwise the first pattern
			// still enabled is shown.
			if((pattern = findHint())==
								HINT_PRESSED)
				visualChoice = RichText.getById
						(65613);
			
			else //show match
				visualChoice = RichText.getById
						(RichText.addToOffset(65580, pattern));
		
		//build message
		RichText.getById(65611).setImages
				(new Object[]{visualChoice});
		
		RichText.setEntry
				(65611, GameScreen.width);
		
		Game.showOrQueueMessage(65611);
		startSlide();
		}
	}
		
		final static boolean isFirstEnabled()
		{
			return isPatternEnabled(0);
		}
		
		private final static boolean isPatternEnabled(int pattern)
		{
			//patterns 6 and 7 are never playable
			return pattern == 7? false: pattern==6? false: true;
		}
		
		/**
		 * Returns HINT_PRESSED for three equal parts, else the index of the first enabled pattern,
		 * else NO_HINT; the last two cases need all three parts picked.
		 */
		final int findHint()
		{
			//only once all 3 parts are picked
			if(pickedCount == 3)
			{
				//all 3 parts equal
				if(hintAvailable)
					return HINT_PRESSED;
				
					//first pattern still matching
					if(enabled != null)
					
					for(int i = 0; i<enabled.length; i++)
						if(enabled[i])
				return i;
			}
			return NO_HINT;
		}
		
		//pick a random color, weighted by how often
		//it appears in the playable patterns
		static final int pickRandomPattern()
		{
			final int[] amounts= 
				new int[Game.getHeroSprite().frameCount];
			int totalColors = 0, choiceValue = 0;
			
			for(int i = 0; i<PATTERNS.length; i++)
			{
				//skip if disabled
				if(! isPatternEnabled(i))
				continue;
				
				for(int k = 0;
					k<PATTERNS[i].length; k++)
				{
					// Part ids are 1-based, so id k is counted in amounts[k-1]; this assumes every
					// id is at most glyphCount.
					amounts[PATTERNS[i][k]-1]++;
					totalColors++;
				}
			}
			
			if(totalColors > 0)
			{
				//get random color
				int choice = 
							Drawable.randomRange(0, totalColors-1);
				//select the matching color
				//based on weight/ amount
				for(int i = 0; i<amounts.length; i++)
				{
					// Cumulative weights: with amounts {2,1}, choices 0-1 give 1 and choice 2
					// gives 2.
					choiceValue+= amounts[i];
					if(choice < choiceValue)
					{
						return i+1;
					}
				}
			}
			
			return 0;
		}

	private void startSlide()
	{
		animStep = 0;
		fromX = boardX;
		toX   = screenWidth;

		fromY = panelX;
		toY   = 0-panelWidth;
	
		overlay.updateCommands(40, false, false);
		state = ST_SLIDE_OUT;
	}

		final void loadResources(final int assetId)
		{
			// frames is static and loaded only once; marker and markerOffset belong to each
			// instance, so they are set on every call.
			if(frames == null)
			{
				final ResourceLoader pkg = 
						ResourceLoader.load("/minigame",null,false, assetId);
				
				frames = new CharFont[2];
				pkg.collectObjects(5, 0, frames);
			}
			marker = Game.getHeroSprite();
			//center the marker within a cell
			markerOffset =
							(frames[1].size[2]-
									marker.size[2])/2;
		}

	static void resetPicked(){
		if (picked != null)
			for(int i = 0; i<picked.length; i++)
				picked[i] = 0;
		
		pickedCount = 0;
	}
	
		private int countColor(final int color)
		{
			int matchCount = 0;
			if(board != null) 
				for(int k = 0; k<board.length; k++)
					if(board[k]==color)
						matchCount++;
			
			return matchCount;
		}
}
