/*
 * Runs one level of a lane-based run. It builds a queue of waves, each 15018 units deep along the
 * track, gives each wave a lane layout and scatters Pickup items over the wave's three slots.
 * enterLevel loads the layouts, renderer and sprites; startLevel resets the budgets and fills the
 * queue; then update steps a phase counter from 2 to 6 while paint draws the world, the effects
 * and the bonus bar. During play, update tests the hero's bounds against the layout flags of
 * nearby waves and against pickups, which addItem keeps sorted by y so both scans can stop early.
 * Type 2 levels are generated in full up front, while type 4 levels keep six waves queued ahead of
 * the hero until the bonus goal is met.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class FightScreen extends Base {
	
	/**
	 * Two sprites copied from the loaded package: index 0 goes to hero.init and index 1 is drawn
	 * as the bonus panel in paint.
	 */
	private static Sprite[] sprites = null;
	private static Sprite baseSprite;
	
	/**
	 * Layouts indexed by table (world-1, plus 3 for type 4), then by the layout index stored in
	 * spawnQueue, then by slot 0..2; layout 0 is empty in every table. In the code, bits 0 and 1
	 * block placement of ordinary kinds and of kinds 7/8, bits 2 and 3 push the hero, bit 4
	 * advances scanLane, bits 5 and 6 shrink the active y range, bit 7 needs the hero to straddle
	 * its start, bit 8 makes the slot switchable, and bit 9 ties the slot to hero flag 2097152 and
	 * raised z.
	 */
	private static final int[][][] laneFlagTable = new int[][][] {
		{	new int[0], new int[] {0x27,0x27,0x27},new int[] {0x2,0x2,0x2} },
		{	new int[0], new int[] {0x27,0x27,0x27} },
		{	new int[0], new int[] {0x27,0x27,0x27} },
		{	new int[0], new int[] {0x2,0x7c6,0x2}, new int[] {0x7c6,0x7c6,0x2}, new int[] {0x2,0x7c6,0x7c6} },
		{	new int[0], new int[] {0x7c6,0x7c6,0x2}, new int[] {0x2,0x7c6,0x7c6}, new int[] {0x7a6,0x7a6,0x7a6} },
		{	new int[0], new int[] {0x2,0x7c6,0x2}, new int[] {0x7c6,0x7c6,0x7c6} },
	};
	
	/**
	 * Parallel to laneFlagTable: per-slot amounts that update negates and passes to pushTrack or
	 * pushLane when the slot's bit 2 or 3 fires.
	 */
	private static final int[][][] laneValueTable = new int[][][] {
		{	new int[0], new int[] {5,5,5},new int[0] },
		{	new int[0], new int[] {5,5,5} },
		{	new int[0], new int[] {5,5,5} },
		{	new int[0], new int[] {0,10,0}, new int[] {10,10,0}, new int[] {0,10,10} },
		{	new int[0], new int[] {10,10,0}, new int[] {0,10,10}, new int[] {10,10,10} },
		{	new int[0], new int[] {0,10,0}, new int[] {10,10,10} },
	};
	
	
	/**
	 * Per prebuilt group, the layout indices queued for its waves; the row length is the number of
	 * waves the group spans, e.g. group 0 queues three waves using layouts 0, 1, 0.
	 */
	private static final int[][] groupPicks = new int[][] {
		{ 0,1,0 },
		{ 0 },
		{ 0,0 },
		{ 0 }, { 0 }, { 0 }, { 0 },
	};
	/**
	 * Prebuilt pickup groups, four ints per pickup. The static block below rewrites x, y and z in
	 * place to world units, so the percentages exist only during class initialisation. A y of 150
	 * lands halfway into the group's second wave.
	 */
	private static final int[][] spawnTable = new int[][]{
		// kind, x%, y%, z%
		{	8, -66,50,0,
			8, 66,50,0,
			2, 0,150,100,
		},
		{	2, -70,40,0,
			8, -10,50,0,
			0, 60,60,0,
		},
		{	8, -75,50,0,
			8, -5,50,0,
			0, 70,50,0,
			
			0, -70,150,0,
			8, 5,150,0,
			8, 75,150,0,
		},
		{	2, 70,50,0,
			0, -70,50,0,
		},
		{	1, -70,50,0,
			2, 70,50,0,
		},
		{	8, 30,40,0,
			0, -30,60,0,
		},
		{	8, 20,30,0,
			1, -30,60,0,
		},
	};
	/**
	 * Per group, how many pickups of each kind 0..8 it holds; refreshGroups compares these counts
	 * with budget.
	 */
	private static final int[][] groupCounts = new int[spawnTable.length][];
	/**
	 * Reference depth: the mean of the two type 2 zRange bounds. The spawnTable z percentages and
	 * baseZ are taken from it.
	 */
	private static final int baseSize=(Hero.zRange(2,false)+Hero.zRange(2,true))/2;
	static {
		// convert percentages to target world positions and count the kinds used by each group
		for (int n=0;n<spawnTable.length;n++) {
			groupCounts[n]=new int[9];
			for (int i=0;i<spawnTable[n].length;i+=4) {
				int kind=spawnTable[n][i];
				int[] size=Pickup.sizeFor(kind);
				// x is a percentage of 22528, half the width of the three slots, and y is a
				// percentage of one wave depth; e.g. -66 gives -66*22528/100 = -14868 before
				// centring.
				int x=spawnTable[n][i+1]*22528/100;
				int y=spawnTable[n][i+2]*15018/100;
				int z=spawnTable[n][i+3]*baseSize/100;
				// convert position to border
				spawnTable[n][i+1]=x-size[0]/2;
				spawnTable[n][i+2]=y-size[1]/2;
				spawnTable[n][i+3]=z;
				groupCounts[n][kind]++;
			}
		}
	}
	/**
	 * Shared scratch flags for spawnWave: set to true at the start of a fill and cleared for a
	 * group once it no longer fits the budget; nothing sets them back during that fill.
	 */
	private static boolean[] groupAvailable;
	
	private int[][] laneFlags;
	private int[][] laneValues;
	private int lastType=-1,lastState=-1;
	
	/**
	 * Layout index of each queued wave, stored as an Integer; groupAt maps a wave number into this
	 * queue.
	 */
	private Vector spawnQueue;
	
	/**
	 * First wave the lane test in update still has to examine; waves wholly behind the hero, and
	 * empty ones at the front, move it forward.
	 */
	private int scanLane;
	/**
	 * Wave of the most recent push; slots with bit 0x400 do not push again in that wave.
	 */
	private int lastLane;
	private int lastSpawnWave;
	/**
	 * Consecutive slots where placeSpawns declined to place; the count raises the placement chance
	 * until something is placed.
	 */
	private int misses;
	
	/**
	 * Highest y added so far; addItem clamps new items to it so items stays sorted by y.
	 */
	private int nextY;
	
	private int laneCount;
	private int minZ,baseZ; // moving and embedded z
	private int spawnMin,spawnMax;
	private int mode;
	private Vector items;
	private int itemScan;
	/**
	 * Remaining pickups per kind, indexed by Pickup kind; budget[2] holds the coin total, which
	 * waveCounts splits by group.
	 */
	private int[] budget;
	/**
	 * Sum of budget, lowered by one on each takeSpawn; the generators stop at zero.
	 */
	private int remaining;
	private int[] waveCounts;
	/**
	 * Value of remaining right after setBudget; placeSpawns measures progress against it.
	 */
	private int totalBudget;
	int type;
	private int difficulty;
	private int waveCount;
	private int bonusGoal;
	/**
	 * Wave at which the type 4 bonus goal was met, or -1 before that; the hero is stopped at most
	 * six waves later.
	 */
	private int startWave=-1;
	
	int cameraX=0,cameraY=0;
	/**
	 * Linear camera tween state set by tweenTo, plus the type 4 camera bounds from setupScene: y
	 * between restY and raisedY, and x within plus or minus spreadX.
	 */
	private int tweenStartX,tweenStartY,tweenEndX,tweenEndY,tweenStep,tweenLength,restY,raisedY,spreadX;
	/**
	 * Slide-in amount of the bonus panel, 0..255, stepped by updateFade.
	 */
	private int fadeAlpha;
	/**
	 * Frames of bar shake left, set to 8 by triggerShake; shakeFlag flips each frame to alternate
	 * the sign of the offset.
	 */
	private static int shakeLength;
	private static boolean shakeFlag;
	
	Hero hero;
	
	private WorldRenderer worldRenderer;
	
	/**
	 * Level state machine: 2 shows the intro dialog, 3 starts the hero, 4 is play, 5 waits for the
	 * fade and 6 ends the level; enterLevel sets 1, and release or a finished level sets 0.
	 */
	int phase=0;
	
	private int idleLength;
	
	/**
	 * Toggled on each update while the falling effect runs; paint draws the effect only when this
	 * is true, so it blinks.
	 */
	private static boolean state;
	
	final void update() {
		// logic
		Effects.update();
		// Play logic is skipped while this object has flag 1024, the global flag 2097152 is set or
		// the canvas is fading; hero.update and the camera at the bottom still run.
		if (!hasFlag(1024) && !Base.flags.hasFlag(2097152) && !MainCanvas.isFading()) {
			if (phase==2) { // start of level
				Game.showSequenceDialog(false);
				phase=3;
			} else if (phase==3) {
				hero.begin();
				
				Game.fadeOut(false);
				
				phase=4;
			} else if (phase==4) {
				
				// Phase 5 begins once the hero reports flag 32768, but the rest of this frame
				// still runs.
				if (hero.hasFlag(32768))
					phase=5;
				
				
				if (!hero.hasFlag(4194304)) {
					// Resets the move to 0 each frame before the slot tests below can set it
					// again.
					hero.startMove(0);
					// Waves lie back to back, wave w covering y from w*15018 to (w+1)*15018.
					for (int wave=scanLane;wave<waveCount;wave++) {
						int gIndex=groupAt(wave);
						// Waves are in y order, so the first wave starting past the hero ends the
						// scan.
						if (hero.maxY<wave*15018)
							break;
						if (hero.minY>(wave+1)*15018) {
							scanLane++;
							continue;
						}
						final int[] lanes=laneFlags[gIndex];
						// Empty layouts have nothing to test; scanLane skips them only when they
						// are at its front.
						if (lanes==null || lanes.length==0) {
							if (wave==scanLane)
								scanLane++;
							continue;
						}
						for (int slot=0;slot<lanes.length;slot++) {
							final int lf=lanes[slot];
							if (lf==0)
								continue;
							//
							if (hero.maxX<-22528+15018*slot)
								break;
							// Slot s spans x from -22528+15018*s for 15018 units. Slots run left
							// to right, so the break above ends the row once the hero is left of a
							// slot, and this line skips slots the hero is right of.
							if (hero.minX>-22528+15018*(slot+1))
								continue;
							//
							int rangeStart=wave*15018,rangeEnd=rangeStart+15018;
							//
							if ((lf & (1<<5))!=0) {
								// Bit 5 trims 3003 off both ends of the wave's y range; bit 6
								// instead starts the range 5006 later.
								rangeStart+=3003;
								rangeEnd-=3003;
							} else if ((lf & (1<<6))!=0) {
								rangeStart+=5006;
							}
							//
							if (hero.maxY>=rangeStart && hero.minY<=rangeEnd) {
								// While the hero has flag 2097152, only bit 9 slots apply. Each
								// one sets a move toward minZ and has no effect until
								// hero.moveDelay is at most minZ.
								if (hero.hasFlag(2097152)) {
									if ((lf & (1<<9))==0)
										continue;
									hero.startMove(Base.distanceStep(minZ));
									if (hero.moveDelay>minZ)
										continue;
								}
								if ((lf & (1<<4))!=0)
									scanLane++;
								boolean allowThrough=true;
								// Bit 7 lets the slot push only while the hero's bounds straddle
								// the start of the range.
								if ((lf & (1<<7))!=0 && (hero.maxY<rangeStart || hero.minY>rangeStart+hero.height))
									allowThrough=false;
								if ((lf & 0x400)!=0 && wave==lastLane)
									allowThrough=false;
								// handle switchable
								if ((lf & (1<<8))!=0) {
									// Switchable slot: if the hero is more than a quarter slot
									// (3754) off the slot centre and beside a free neighbour, it
									// is placed past the shared edge by half its laneWidth, with
									// its X velocity turned away from this slot; otherwise it
									// idles here.
									boolean leftEdge=false,rightEdge=false;
									final int miss=3754;
									int laneCenter=-22528+15018*slot+7509;
									if (hero.laneX<(laneCenter-miss))
										leftEdge=true;
									else if (hero.laneX>(laneCenter+miss))
										rightEdge=true;
									//
									if (leftEdge && slot>0 && isFreeLane(lanes[slot-1])) {
										hero.setLaneX(laneCenter-7509-hero.laneWidth/2);
										if (hero.velocityX>0)
											hero.reverseX();
									} else if (rightEdge && slot<2 && isFreeLane(lanes[slot+1])) {
										hero.setLaneX(laneCenter+7509+hero.laneWidth/2);
										if (hero.velocityX<0)
											hero.reverseX();
									} else {
										if (hero.hasFlag(2097152) && (lf & (1<<9))!=0)
											hero.moveDelay=minZ;
										hero.setIdle(true);
									}
								}
								if (allowThrough) {
									// Pushes use the slot's laneValues entry negated, e.g. 10
									// becomes -10, and record the wave for the 0x400 test.
									if ((lf & (1<<2))!=0) {
										hero.pushTrack(-laneValues[gIndex][slot]);
										lastLane=wave;
									}
									if ((lf & (1<<3))!=0) {
										hero.pushLane(-laneValues[gIndex][slot]);
										lastLane=wave;
									}
								}
							}
						}
					}
					// hero/pickup collision
					{
						// Pickups are sorted by y, so the scan starts at itemScan and stops at the
						// first pickup that begins at or past the hero's far edge; itemScan moves
						// only over a leading run of passed or inactive pickups.
						Pickup pickup=null;
						if (itemScan>=0) {
							for (int i1=itemScan;i1<items.size();i1++) {
								pickup=itemAt(i1);
								if (pickup.y>=hero.maxY)	break;
								if ((pickup.y+pickup.height)<=hero.minY) {
									if (i1==itemScan)
										itemScan=i1+1;
									continue;
								}
								if (!pickup.hasFlag(8)) {
									if (i1==itemScan)
										itemScan=i1+1;
									continue;
								}
								// A pickup with no x or z overlap can still be taken when the hero
								// has flag 262144 and the pickup has flag 4096; a bolt effect then
								// marks the distant pickup.
								boolean forceAttempt=hero.hasFlag(262144) && pickup.hasFlag(4096),boundsOnly=false;
								if ((pickup.x+pickup.width)<=hero.minX || pickup.x>=hero.maxX) {
									if (!forceAttempt)	continue;
									boundsOnly=true;
								}
								if ((pickup.z+pickup.depth)<=hero.minZ || pickup.z>=hero.maxZ) {
									if (!forceAttempt)	continue;
									boundsOnly=true;
								}
								if (boundsOnly) {
									// bolt from the hero to the pickup on screen
									int startX=hero.getPlaneX(),startY=hero.getPlaneY();
									int endX=startX,endY=startY;
									// Bolt ends are screen pixels shifted left 8 bits to match the
									// hero's plane values; if screenPos returns null, the bolt
									// ends where it starts.
									final int[] pos=WorldRenderer.screenPos(pickup);
									if(pos!=null){
										endX=(pos[0]+MainCanvas.viewScreenX-MainCanvas.offsetX)<<8;
										endY=(pos[1]+MainCanvas.viewScreenY-MainCanvas.offsetY)<<8;
									}
									Effects.spawnBolt(1, pickup.effectKind(), startX, startY, endX, endY,1, 1);
									new StringBuffer()
											.append("GameCollectSequence.updateItemCollision() SHOWING LIGHTNING ")
											.append(startX).append(",").append(startY).append(" --> ").append(endX).append(",")
											.append(endY).append(" posZ=").append(pickup.z).toString();
								}
								// Results 1 and 2 clear flag 8 so the pickup drops out of later
								// scans; applyTo runs for every result.
								int result=pickup.consumeResult();
								if (result==2) {
									pickup.setFlag(8, false);
								} else if (result==1) {
									pickup.setFlag(8, false);
								}
								pickup.applyTo(hero);
							}
						}
					}
				}
				
				if (type==2) {
					
					// Type 2 stops the hero once it passes the last wave before the three trailing
					// empty waves that spawnWave appends.
					if (hero.maxY>(waveCount-3)*15018 && !hero.hasFlag(16384))
						hero.stop();

				} else if (type==4) {
					
					fillSpawns();
					
					if (Stats.bonus<bonusGoal) {
						updateFade(true);
						// Each frame with the tween finished has a 5% chance to start a 20-frame
						// move to a random point inside the camera bounds.
						if (tweenStep==tweenLength && Base.randomRange(0, 99)<5)
							tweenTo(Base.randomRange(-spreadX,spreadX),Base.randomRange(restY,raisedY),20);
					} else {
						updateFade(false);
						
						// On the first frame after the goal is reached, the budget is zeroed so
						// nothing more spawns, held pickups are freed, the camera recentres and
						// the wave is noted. On later frames the hero stops once its wave is clear
						// or six waves have passed.
						if (startWave==-1) {
							Game.showMessageOnce(9);
							setBudget(0, 0, 0, 0, 0, 0, null, 0);
							releaseHolds();
							tweenTo(0,restY,20);
							startWave=currentWave();
						} else if (!hero.hasFlag(16384) && (canSpawn() || currentWave() >= (startWave+6)))
							hero.stop();
					}
					
					if (tweenStep<tweenLength) {
						tweenStep++;
						// Linear interpolation; e.g. from 0 to 100 over 20 frames, step 5 gives
						// 25.
						cameraX=tweenStartX+(tweenEndX-tweenStartX)*tweenStep/tweenLength;
						cameraY=tweenStartY+(tweenEndY-tweenStartY)*tweenStep/tweenLength;
					}
				}
			} else if (phase==5) {
				if (type==4) {
					// Type 4 waits for the bonus panel to slide out and for the message to close.
					if (updateFade(false) && Game.isMessageHidden())
						phase=6;
				} else {
					phase=6;
				}
			} else if (phase==6) {
				// With hero flag 4194304, the level ends through global flag 16384 and phase 0.
				// Otherwise, each such frame shows the dialog, copies the hero's x to
				// Game.heroes[0] and sets global flag 32768, while phase stays 6.
				if (hero.hasFlag(4194304)) {
					Base.flags.setFlag(16384, true);
					phase=0;
				} else {
					Game.showSequenceDialog(true);
					
					Game.heroes[0].x=hero.x;
					
					Base.flags.setFlag(32768, true);
				}
			}
			
			if (effectSprite!=null) {
				// Falling effect: each frame adds 1000 of gravity to the y speed, and the effect
				// is dropped once it is below the clip bottom.
				state=!state;
				effectYSpd+=1000;
				effectX+=effectXSpd;
				effectY+=effectYSpd;
				if (MainCanvas.toScreenY(effectY)>MainCanvas.clipBottom)
					effectSprite=null;
			}
			
		} else if (idleLength>0) {
			idleLength--;
		} else if (hasFlag(1024)) {
			setFlag(1024, false);
		}
		hero.update();
		// The camera follows half of the hero's lane offset.
		Game.setCamera(hero.laneX/2,0);
	}
	
	
	
	/**
	 * Kind 3 pickups get flag 1024 and lose flag 8, which update requires before it will collect a
	 * pickup.
	 */
	private void releaseHolds() {
		for (int i=0;i<items.size();i++) {
			Pickup pickup=(Pickup)items.elementAt(i);
			Base self=pickup;
			if (pickup.kind==3) {
				self.setFlag(1024, true);
				self.setFlag(8, false);
			}
		}
	}
	
	private void fillSpawns() {
		// keep six waves queued ahead of the hero
		while ((currentWave()+6)>waveCount) {
			// Special layout chance is 10% plus 40% of difficulty, e.g. 30% at difficulty 50;
			// queueWave uses it only when more than one layout exists.
			int chance;
			if (Stats.bonus<bonusGoal)
				chance=10+(difficulty*40/100);
			else
				chance=0;
			queueWave(mode,chance);
			if (Stats.bonus<bonusGoal) {
				// An exhausted budget is refilled with only the letter slot (parameter 6) and the
				// kind 7/8 pair from parameter 3, so spawning goes on until the goal is met.
				if (remaining==0)
					setBudget(0, 0, levelParams()[6], 0, 0, 0, null, levelParams()[3]);
				placeSpawns(difficulty);
			}
		}
	}

	/**
	 * Parameter row for the current world, level and step, each held 1-based in Game.
	 */
	private static int[] levelParams() {
		return LevelData.params[Game.world-1][Game.level-1][Game.step-1];
	}
	
	/**
	 * Free means neither push bit 2 nor push bit 3 is set; + binds tighter than &, so the mask is
	 * 12.
	 */
	private static boolean isFreeLane(int flag) {
		return (flag & (1<<2)+(1<<3))==0;
	}

	
	static void triggerShake() {
		shakeLength=8;
	}

	/**
	 * Moves fadeAlpha 32 per call toward 255 when state is true, or toward 0 otherwise, fading out
	 * only after any shake has ended. Returns true only on a call that changed nothing and had no
	 * shake; e.g. 255 needs 8 calls to reach 0, and the ninth call returns true.
	 */
	private boolean updateFade(boolean state) {
		final int step=32;
		boolean done=true;
		if (state && fadeAlpha<255) {
			done=false;
			fadeAlpha+=step;
			if (fadeAlpha>255)
				fadeAlpha=255;
		} else if (!state && fadeAlpha>0 && shakeLength<=0) {
			done=false;
			fadeAlpha-=step;
			if (fadeAlpha<0)
				fadeAlpha=0;
		}
		if (shakeLength>0) {
			done=false;
			shakeFlag=!shakeFlag;
			shakeLength--;
		}
		return done;
	}
	
	final void paint(Graphics g) {
		worldRenderer.draw(g);
		if (effectSprite!=null && state)
			effectSprite.draw(g, MainCanvas.toScreenX(effectX), MainCanvas.toScreenY(effectY), effectFrame, 0);
		Effects.draw(g);
		Effects.drawLayer(g, 0, 0, 0);
		Effects.drawForeground(g);
		Effects.drawHud(g, 0);
		
		//
		if (type==4 && sprites[1]!=null && fadeAlpha>0) {
			// The panel slides from fully above the top (-height) down to messageLineHeight+15 as
			// alphaScale(fadeAlpha) rises, with the product scaled by >>8.
			int dy=-sprites[1].sizes[3],ty=dy+((Game.messageLineHeight+15-dy)*Base.alphaScale(fadeAlpha)>>8),
				dx=MainCanvas.centerX-sprites[1].sizes[2]/2,shift=0,mirror=sprites[1].sizes[3]-Game.mainSprites[3].sizes[3];
			sprites[1].draw(g, dx, ty, 1, 0);
			// bar
			if ((shift=bonusGoal-Stats.bonus)<0)
				shift=0;
			// mirror is the height difference between the panel and the digit sprite, halved to
			// centre the digits; a shake adds offsets of shakeLength that alternate in sign.
			int sy=ty+mirror/2;
			if (shakeLength>0)
				sy+=shakeFlag ? -shakeLength : shakeLength;
			Base.drawSprite(g, shift, 0, dx+sprites[1].sizes[2],sy, Game.mainSprites[3], false);
		}
		//
	}
	
	/**
	 * Drops the loaded assets and resets lastType/lastState to -1 so the next enterLevel reloads
	 * everything.
	 */
	final void release() {
		if (hero!=null)
			hero.clear();
		sprites=null;
		baseSprite=null;
		if (worldRenderer!=null)
			worldRenderer.release();
		items=null;
		phase=0;
		lastType=lastState=-1;
		effectSprite=null;
		worldRenderer=null;
	}
	
	/**
	 * quota is progress to report, split into thirds: one for layout and renderer setup, one
	 * passed to worldRenderer.advance and one for the sprite package; any unreported rest is sent
	 * at the end.
	 */
	final void enterLevel(int quota) throws IOException {
		type=levelParams()[0];
		int amnt=quota/3;
		int currentQuota=quota;
		// b0 holds when the renderer is missing or set up for another world or type; b1 holds when
		// the world or type changed since the last load.
		boolean b0=!(worldRenderer!=null
					&& worldRenderer.currentType()==lastType
					&& worldRenderer.currentState()==lastState),
				b1=!(Game.world==lastType && type==lastState);
		if (b1 || b0) {
			int half=amnt/2;
			// Type 4 uses rows 3..5 of the tables and keeps only layout 0, which is empty, so its
			// waves carry no lane flags and queueWave never picks another layout.
			int table=Game.world-1+(type==4 ? 3 : 0);
			if (type==4) {
				// only the first lane layout
				laneFlags=new int[1][];
				laneFlags[0]=laneFlagTable[table][0];
				laneValues=new int[1][];
				laneValues[0]=laneValueTable[table][0];
			} else {
				laneFlags=laneFlagTable[table];
				laneValues=laneValueTable[table];
			}
			if (worldRenderer==null)
				worldRenderer=Game.getWorldRenderer();
			worldRenderer.setup(Game.world, type,half);
			Game.preload(half);
			// Sends the remainder left by halving, e.g. amnt 3 gives half 1 and sends 1.
			MainCanvas.advanceProgress(amnt-half-half);
			lastType=Game.world;
			phase=1;
			currentQuota-=amnt;
		}
		int delta=worldRenderer.advance(amnt);
		currentQuota-=delta;
		if (hero==null)
			hero=new Hero();
		
		// Sprites reload on a type change or after release; type 2 also takes its base sprite from
		// BattleScreen.
		if (lastState!=type || sprites==null) {
			String name;
			if (type==2) {
				name="/game_run";
				baseSprite=BattleScreen.battleSprites[3];
			} else
				name="/game_travel";
			Storage store = Storage.loadPackage(name,null,false,amnt);
			sprites=new Sprite[2];
			store.copyTo(5, 0, sprites);
			currentQuota-=amnt;
			hero.init(sprites[0], baseSprite);
			baseZ=baseSize;
			// Half of this type's z range, used as the move target for bit 9 slots and as a floor
			// for raised pickups.
			minZ=Hero.zRange(type,false)/2;
		}
		if (currentQuota!=quota)
			MainCanvas.advanceProgress(currentQuota);
		lastState=type;
	}

	final void startLevel() {
		
		int[] levelParam=levelParams();
		difficulty=levelParam[1];
		// Blends the level difficulty with 0, 50 or 100 by game setting, e.g. 60 on setting 1
		// gives 55.
		int bias;
		if (Game.difficulty==0)
			bias=0;
		else if (Game.difficulty==1)
			bias=50;
		else
			bias=100;
		difficulty=(difficulty+bias)/2;
		type = levelParam[0];
		final int variance = levelParam[2];
		
		// spawnMin and spawnMax bound the miss count used by placeSpawns. Type 2 goes from 0..15
		// down to 0..4 at variance 100; other types double the variance, capped at 100, e.g.
		// variance 25 gives 4..9.
		if (type==2) {
			laneCount=2;
			spawnMin=0+variance*0/100;
			spawnMax=15+variance*-11/100;
		} else {
			int size=variance<<1;
			if (size>100)
				size=100;
			laneCount=1;
			spawnMin=7+size*-7/100;
			spawnMax=15+size*-12/100;
		}
		hero.configure(1280, type);
		
		if (items==null)
			items=new Vector();
		else
			items.removeAllElements();
		// -1 means there are no items; addItem sets it to 0 with the first one.
		itemScan=-1;
		
		misses=0;
		
		nextY=0;
		
		effectSprite=null;

		int[] wave = {
			levelParam[7], levelParam[8], levelParam[9], levelParam[10], levelParam[11] // coins
		};
		// Parameters 3..14 of the level row fill the budget; coin groups come from 7..11, and
		// letters count only for type 4.
		setBudget(levelParam[4], levelParam[5], type == 4 ? levelParam[6] : 0, levelParam[12], levelParam[13], levelParam[14], wave, levelParam[3]);

		// Type 2 generates the whole level now; type 4 starts the endless queue.
		if (type==2)
			spawnWave();
		else if (type == 4) {
			setupScene(levelParam[6]);
		}
		
		hero.update();
		
		scanLane=0;
		lastLane=-1;
		
		Effects.clear();
		
		worldRenderer.reset();
		Effects.setLayer(0);
		
		Game.continueLevel();
		phase=2;
	}
	
	/**
	 * Places the hero at the origin and sets the type 4 camera bounds from difficulty: y runs from
	 * trackLength up to 1.5 times it at difficulty 100, and the x spread runs from a fifth to four
	 * fifths of heightSpan.
	 */
	private void setupScene(int bonusTarget) {
		hero.setLaneX(0);
		hero.setTrackPos(0);
		MainCanvas.setViewRect(-MainCanvas.viewWidth/2,-MainCanvas.viewHeight/2, MainCanvas.viewWidth,MainCanvas.viewHeight);
		restY=hero.trackLength;
		raisedY=hero.trackLength+(hero.trackLength/2*difficulty/100);
		spreadX=hero.heightSpan/5+hero.heightSpan*3/5*difficulty/100;
		tweenTo(0,restY,0);
		
		bonusGoal=bonusTarget;
		Stats.bonus=0;
		startWave=-1;
		fadeAlpha=0;
		shakeLength=0;
		
		// mode is the minimum gap queueWave keeps between special layouts: 2, 1 or 0 for settings
		// 0, 1 and 2.
		if (Game.difficulty==0)
			mode=2;
		else if (Game.difficulty==2)
			mode=0;
		else
			mode=1;
		resetSpawnQueue();
		// Three empty waves lead in before the generated ones.
		for(int i=0;i<3;i++) queueSpawn(0);
		
		fillSpawns();
	}


	/**
	 * Weighted pick among coin groups by their remaining counts, with the roll below budget[2];
	 * e.g. counts {2,0,3} and roll 3 select the third group and return 3. Returns a 1-based group,
	 * or 0 if the roll falls past all counts.
	 */
	private int pickSpawnGroup() {
		int roll=Base.randomRange(0,budget[2]-1),total=0;
		for (int i=0;i<waveCounts.length;i++) {
			if (roll<(total+=waveCounts[i])) {
				waveCounts[i]--;
				return i+1;
			}
		}
		return 0;
	}
	
	/**
	 * Hands out one pickup of the kind and debits it from budget and remaining; returns null when
	 * either is empty. Coins (kind 2) also draw their group through pickSpawnGroup.
	 */
	private Pickup takeSpawn(int kind) {
		if (remaining==0 || budget[kind]==0)
			return null;
		Pickup pickup;
		if (kind==2)
			pickup=new Pickup(kind,pickSpawnGroup());
		else
			pickup=new Pickup(kind);
		budget[kind]--;
		remaining--;
		return pickup;
	}
	
	/**
	 * Fills budget by kind index: 0, 1, 3, 4, 5 and 6 from the arguments, 2 as the sum of coins
	 * with the per-group counts copied into waveCounts, and 7/8 from bw.
	 */
	private void setBudget(int firewood, int cap, int letters, int redCoins, int blueCoins, int bad, int[] coins, int bw) {
		if (budget==null)
			budget=new int[9];
		if (waveCounts == null)
			waveCounts = new int[5];
		budget[0]=firewood;
		budget[3]=letters;
		budget[4]=blueCoins;
		budget[5]=bad;
		budget[6]=redCoins;
		if (type==2) {
			// Type 2 splits bw between kinds 8 and 7, e.g. 5 gives 2 and 3; other types put twice
			// bw into kind 8.
			int a=bw/2,b=bw-a;
			budget[8]=a;
			budget[7]=b;
		} else {
			budget[8]=bw<<1;
			budget[7]=0;
		}
		budget[1]=cap;
		budget[2]=0;
		// With null coins, waveCounts keeps its old values while budget[2] is 0.
		if (coins != null)
			for (int i=0;i<coins.length;i++) {
				remaining += coins[i];
				budget[2] += coins[i];
				waveCounts[i] = coins[i];
			}
		// remaining is recomputed from the whole budget, kind 2 included.
		remaining=0;
		for (int i=0;i<budget.length;i++)
			remaining+=budget[i];

		totalBudget=remaining;
	}
	
	private void spawnWave() {
		// Phase 6 continues a level: the hero and the queue are shifted back so only the three
		// trailing empty waves remain, and the hero takes x and trackPos from Game.heroes[0].
		if (phase==6) {
			hero.setTrackPos(hero.trackPos-(waveCount-3)*15018);
			hero.setLaneX(Game.heroes[0].x+hero.span()/2);
			((AnimatedSprite)hero).trackPos=((AnimatedSprite)Game.heroes[0]).trackPos;
			int newWc=waveCount-3;
			for (int i=0;i<newWc;i++) {
				spawnQueue.removeElementAt(0);
				waveCount--;
			}
		} else {
			hero.setLaneX(0);
			hero.setTrackPos(0);
			MainCanvas.setViewRect(-MainCanvas.viewWidth/2,
					-MainCanvas.viewHeight/2,
					MainCanvas.viewWidth,MainCanvas.viewHeight);
			resetSpawnQueue();
			for(int i=0;i<3;i++) queueSpawn(0);
		}
		// With mode 4, a special layout from queueWave comes at most once every fifth wave.
		mode=4;
		tweenTo(0,0,0);
		
		// All groups start available; each pass below only disables groups that no longer fit the
		// budget.
		refreshGroups(null,true);
		int chance=10+(difficulty*40/100);
		while(remaining>0) {
			if (Base.randomRange(0,99)<50) {
				int groupIdx=-1;
				refreshGroups(budget,false);
				boolean[] vB=groupAvailable;
				int c=0,firstGroupIdx=-1,lastGroupIdx=-1;
				// Picks one available group uniformly: counts them, rolls an index and walks to
				// it.
				for (int i=0;i<vB.length;i++) {
					if (vB[i]) {
						c++;
						if (firstGroupIdx==-1)
							firstGroupIdx=i;
						lastGroupIdx=i;
					}
				}
				if (c==1)
					groupIdx=firstGroupIdx;
				else if (c>1) {
					int idx=Base.randomRange(0, c-1),skip=0;
					for (int j=firstGroupIdx;j<=lastGroupIdx;j++) {
						if (vB[j]) {
							if (skip==idx) {
								groupIdx=j;
								break;
							}
							skip++;
						}
					}
				}
				// Every kind count of the group fits its budget, so each takeSpawn below returns a
				// pickup.
				if (groupIdx>=0) {
					// the group starts at the first of its queued waves
					int wave=waveCount;
					for (int i=0;i<groupPicks[groupIdx].length;i++)
						queueSpawn(groupPicks[groupIdx][i]);
					// Half the time the group is mirrored about x = 0 by reflecting its left edge
					// to -x-width.
					boolean flipped=Base.coinFlip();
					for (int i=0;i<spawnTable[groupIdx].length;i+=4) {
						Pickup pickup;
						(pickup=takeSpawn(spawnTable[groupIdx][i])).x=spawnTable[groupIdx][i+1];
						pickup.y=spawnTable[groupIdx][i+2];
						pickup.z=spawnTable[groupIdx][i+3];
						pickup.y+=wave*15018;
						if (flipped)
							pickup.x=-pickup.x-pickup.width;
						addItem(pickup);
					}
				}
			} else { // basic generator
				queueWave(mode,chance);
				placeSpawns(difficulty);
			}
		}
		// Three empty trailing waves, which the type 2 stop test in update counts.
		for(int i=0;i<3;i++) queueSpawn(0);
	}
	
	private void resetSpawnQueue() {
		if (spawnQueue==null)
			spawnQueue=new Vector();
		else
			spawnQueue.removeAllElements();
		waveCount=0;
		// MIN_VALUE lets the first queueWave qualify for a special layout.
		lastSpawnWave=Integer.MIN_VALUE;
	}
	
	/**
	 * step 0 moves the camera at once; otherwise it moves from its current position over step
	 * frames.
	 */
	private void tweenTo(int x,int y,int step) {
		if (step==0) { // immediate
			cameraX=x;
			cameraY=y;
			tweenStep=tweenLength=0;
		}
		tweenEndX=x;
		tweenEndY=y;
		tweenStartX=cameraX;
		tweenStartY=cameraY;
		tweenStep=0;
		tweenLength=step;
	}
	
	/**
	 * Fills the newest queued wave row by row (laneCount) and slot by slot, carrying an unplaced
	 * pickup on to the next slot; any pickup left at the end is credited back to the budget.
	 */
	private void placeSpawns(int difficulty) {
		Pickup pickup=null,spawn=null;
		int group=groupAt(waveCount-1);
		for (int lane=0;lane<laneCount;lane++){
			for (int slot=0;slot<3;slot++) {
				if (pickup==null) {
					int idx=-1;
					int half,progress;
					// favour the special kinds once half of the budget is used
					if ((budget[6]>0 || budget[4]>0 || budget[5]>0)
							&& (half=totalBudget/2)>0 && ((progress=(totalBudget-remaining)*100/half)>=100 || (progress>0 && Base.randomRange(0,99)<progress))) {
						// progress is the used share of half the budget, in percent: e.g. 40 total
						// with 30 left gives 10*100/20 = 50, a 50% chance. At 100 or more, the
						// first PRIORITY_KINDS entry still in budget is taken if any remain.
						for (int k=0;k<Pickup.PRIORITY_KINDS.length;k++) {
							if (budget[Pickup.PRIORITY_KINDS[k]]>0) {
								idx=Pickup.PRIORITY_KINDS[k];
								break;
							}
						}
					}
					// Otherwise a kind is drawn in proportion to its remaining budget.
					if (idx<0) {
						int roll=Base.randomRange(0, remaining-1),total=0;
						for (int k=0;k<budget.length;k++) {
							total+=budget[k];
							if (roll<total) {
								idx=k;
								break;
							}
						}
					}
					pickup=idx<0 ? null : takeSpawn(idx);
				}
				int flags=flagAt(group, slot);
				int mask;
				// Slot flag bit 0 blocks ordinary kinds; bit 1 blocks kinds 7 and 8.
				if (pickup.kind!=8 && pickup.kind!=7)
					mask=1;
				else
					mask=2;
				if ((flags&mask)==0) {
					// The placement chance grows with consecutive misses between spawnMin and
					// spawnMax and never drops below 15%; e.g. spawnMin 4, spawnMax 9 and 7 misses
					// give 60.
					int eMod=(misses-spawnMin)*100/(spawnMax-spawnMin);
					if (eMod<15)
						eMod=15;
					if (Base.chance(eMod)) {
						misses=0;
						placeItem(pickup,waveCount-1,lane,slot);
						if ((pickup.kind==8 || pickup.kind==7)
								&& remaining>0) {
							// Above difficulty 25, a kind 7 or 8 may get a coin centred on it at
							// baseZ; e.g. difficulty 50 passes for 25..49 of randomRange(25,99).
							if (difficulty>25 && (difficulty>=100 || Base.randomRange(25,99)<difficulty)
									&& (spawn=takeSpawn(2))!=null) {
								// centre the coin on the placed pickup
								spawn.x=pickup.x+(pickup.width-spawn.width)/2;
								spawn.y=pickup.y+(pickup.height-spawn.height)/2;
								spawn.z=baseZ;
								addItem(spawn);
							}
						}
						// A flag 4096 pickup outside the last row may get a kind 8, or failing
						// that a kind 7, in the next row of the same slot, with a chance of 50%
						// plus half the difficulty. When it is placed, lane+=1 also moves the
						// remaining slots of this pass to that row.
						if (pickup.hasFlag(4096) && lane<(laneCount-1)) {
							spawn=takeSpawn(8);
							if (spawn==null)
								spawn=takeSpawn(7);
							if (spawn!=null) {
								int ct=50+(difficulty*50/100);
								if (ct>=100 || Base.randomRange(0,99)<ct) {
									placeItem(spawn,waveCount-1,lane+=1,slot);
								}
							}
						}

						pickup=null;
						if (remaining==0)
							break; // no more spawns
					} else {
						misses++;
					}
				}
			}
			if (remaining==0)
				break; // no more spawns
		}
		if (pickup!=null) {
			// return the unused pickup to the budget
			budget[pickup.kind]++;
			remaining++;
			if (pickup.kind==2)
				waveCounts[pickup.slot-1]++;
		}
	}
	
	private static void refreshGroups(int[] budget,boolean reset) {
		if (groupAvailable==null)
			groupAvailable=new boolean[spawnTable.length];
		if (reset) {
			for (int i=0;i<groupAvailable.length;i++)
				groupAvailable[i]=true;
		}
		if (budget==null)
			return;
		for (int i=0;i<groupAvailable.length;i++) {
			if (!groupAvailable[i])
				continue;
			for (int j=0;j<groupCounts[i].length;j++) {
				// A group stays available only while each of its kind counts fits in the given
				// budget.
				if (groupCounts[i][j]>budget[j]) {
					groupAvailable[i]=false;
					break;
				}
			}
		}
	}
	
	/**
	 * Picks a random layout 1..n-1 when more than mode waves have passed since the last special
	 * one and the chance roll passes, else layout 0; e.g. with mode 4, after a special at wave 10
	 * the next can come at wave 15.
	 */
	private void queueWave(int mode,int chance) {
		int w=waveCount,i=0;
		if (laneFlags.length>1 && w>(lastSpawnWave+mode) && Base.chance(chance)) {
			lastSpawnWave=w;
			i=Base.randomRange(1,laneFlags.length-1);
		}
		queueSpawn(i);
	}
	
	private void queueSpawn(int lane) {
		spawnQueue.addElement(new Integer(lane));
		waveCount++;
	}
	
	/**
	 * Centres the pickup in its slot and in its row of the wave; e.g. with two rows, row 1 starts
	 * 7509 into the wave. Kind 7 is jittered anywhere across the slot width.
	 */
	private void placeItem(Pickup pickup,int wave,int lane,int slot) {
		pickup.x=-22528+(15018-pickup.width)/2+15018*slot;
		pickup.y=(wave*15018)+(15018*lane/laneCount)+((15018/laneCount)-pickup.height)/2;
		pickup.z=0;
		if (pickup.kind==7) {//spread
			int spread=(15018-pickup.width)/2;
			if (spread>0)
				pickup.x+=Base.randomRange(-spread, spread);
		}
		int flags=flagAt(groupAt(wave),slot);
		// Bit 9 slots raise the pickup to the larger of baseZ and minZ; with bit 5 or 6 also set,
		// they centre it in the whole wave instead of its row.
		if ((flags&(1<<9))!=0) {
			if ((flags>>5 & 3)!=0)
				pickup.y=(wave*15018)+(15018-pickup.height)/2;
			pickup.z=baseZ>minZ ? baseZ : minZ;
		}
		addItem(pickup);
	}
	
	/**
	 * Returns 0 for a layout with no array or a slot past its end, as in empty layouts.
	 */
	private int flagAt(int group,int slot) {
		if (laneFlags[group]==null || laneFlags[group].length<=slot)
			return 0;
		return laneFlags[group][slot];
	}

	/**
	 * y is clamped to the previous item's so items stays sorted by y, which the early breaks in
	 * update and canSpawn rely on.
	 */
	private void addItem(Pickup pickup) {
		if (pickup.y<nextY)
			pickup.y=nextY;
		nextY=pickup.y;
		items.addElement(pickup);
		if (itemScan<0)
			itemScan=0;
	}

	final int itemCount() {
		return items.size();
	}
	
	final Pickup itemAt(int index) {
		return (Pickup)items.elementAt(index);
	}

	/**
	 * Converts an absolute wave number to a queue position by subtracting waveCount minus the
	 * queue size, then returns that wave's layout index, or -1 outside the queue.
	 */
	final int groupAt(int wave) {
		wave-=waveCount-spawnQueue.size();
		if (wave>=0 && wave<spawnQueue.size())
			return ((Integer)spawnQueue.elementAt(wave)).intValue();
		return -1;
	}

	/**
	 * Whole waves the hero has covered along the track.
	 */
	private int currentWave() {
		return hero.trackPos/15018;
	}
	

	
	private static Sprite effectSprite;
	private static int effectFrame,effectX,effectY,effectXSpd,effectYSpd;
	/**
	 * Launches one falling sprite for the highest-index nonzero entry of Stats.unlockedBonus,
	 * using the entry as the frame and clearing it; ignored while one is already falling. It
	 * starts upward at -6000 with 2000 sideways in a random direction.
	 */
	static void triggerEffect(int originX, int originY) {
		if (effectSprite!=null)
			return;
			for (int i=Stats.unlockedBonus.length-1;i>=0;i--) {
				if (Stats.unlockedBonus[i]!=0) {
					effectFrame=Stats.unlockedBonus[i];
					Stats.unlockedBonus[i]=0;
					effectSprite=Game.getHeroSprite();
					effectX=originX;
					effectY=originY;
					effectXSpd=2000*(Base.coinFlip() ? -1 : 1);
					effectYSpd=-6000;return;
				}
			}
	}

	//check for items in current wave
	private boolean canSpawn() {
		// True when the hero's wave uses layout 0 or none and every pickup from itemScan up to the
		// start of the next wave has flag 4096; the first pickup past that start ends the check
		// with true.
		int currentWave=currentWave();
		int g=groupAt(currentWave); //must be 0 or nothing
		if (g!=-1 && g!=0)
			return false;
		if (this.itemScan>=0) {
			Pickup pickup=null;
			for (int i=this.itemScan;i<items.size();i++) {
			    pickup=itemAt(i);
			    if (pickup.y > (currentWave+1)*15018) {
				return true;
			    }
			    if (!pickup.hasFlag(4096))
				return false;
			}
		}
		return true;
	}
	
}
