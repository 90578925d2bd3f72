/*
 * Builds and runs a lane-based collection level. A queue of column types describes the track in
 * steps of 10922 units, and a y-sorted list of Collectible items is laid across the three lanes of
 * each column. initLevel sets piece budgets through setPieces. Level type 2 then lays out its
 * whole track at once in buildLevel, while level type 4 uses beginTravel and extendLevel to keep
 * adding columns ahead of the player. Each frame, updateFrame advances the phase, tests the player
 * against lane flags and items, and ends the level when its goal is met; loadLevel must run before
 * initLevel, because it creates the player and picks the column tables.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class GameCollectSequence extends Entity2 {
   /**
    * Two HUD sprites read from the level resource: index 0 goes to the player's states, and index
    * 1 is the distance banner drawn in render.
    */
   private static Sprite[] hudSprites = null;
   private static Sprite runSprite;
   /**
    * One table per table index. Each table is a list of column types, and each column type is an
    * array of per-lane flag words; entry 0 of every table is the empty list used for plain
    * columns.
    */
   private static final int[][][] spawnLayouts;
   /**
    * Parallel to spawnLayouts: the per-lane amount passed, negated, to the player's raise or lower
    * call when a lane has bit 4 or bit 8 set.
    */
   private static final int[][][] spawnSpacing;
   /**
    * Column types pushed onto the queue when the matching item pattern is used, one entry per
    * column.
    */
   private static final int[][] patternColumns;
   // Each pattern is a list of (type, x percent, y percent, z percent) quadruples.
   private static final int[][] ITEM_PATTERNS;
   /**
    * Scratch result of updatePatternAvailability, one flag per pattern.
    */
   private static boolean[] patternAvailable;
   /**
    * For each pattern, how many pieces of each of the nine types it places; filled in by the
    * static block.
    */
   private static final int[][] patternUsage;
   /**
    * Active column tables for the level: columnTypes[type][lane] holds the flag word, and
    * columnOffsets[type][lane] holds the matching height amount.
    */
   private int[][] columnTypes;
   private int[][] columnOffsets;
   /**
    * The world number and level type last loaded; loadLevel compares against them to decide what
    * to reload.
    */
   private int lastLevel = -1;
   private int lastLevelType = -1;
   /**
    * Integer column types in track order; columnCount counts the columns pushed.
    */
   private Vector columnQueue;
   /**
    * First column the collision scan in updateFrame starts from; during play it only increases.
    */
   private int scrollColumn;
   /**
    * Column where a raise or lower last applied; used with lane bit 1024 to stop a second one in
    * the same column.
    */
   private int lastPlatformColumn;
   /**
    * Last column that got a non-zero type. addColumn leaves at least minGap plain columns after
    * it: with this at 5 and minGap 2, the next typed column is 8.
    */
   private int lastSpawnColumn;
   /**
    * Lane slots skipped since the last placed piece; the longer the streak, the higher the
    * placement chance in placePieces.
    */
   private int fillStreak;
   /**
    * y of the last item added; addItem keeps item y values non-decreasing.
    */
   private int lastItemY;
   /**
    * Item rows per column: 2 for level type 2, otherwise 1.
    */
   private int rowCount;
   /**
    * Heights for items on lanes with bit 512; placeItem uses the larger of defaultZ and itemZ.
    */
   private int defaultZ;
   private int itemZ;
   /**
    * Range of fillStreak that placePieces maps onto its placement chance.
    */
   private int lowFill;
   private int highFill;
   /**
    * Minimum column gap that buildLevel and extendLevel pass to addColumn.
    */
   private int rowType;
   /**
    * Mean of Player.sumSteps(2, false) and Player.sumSteps(2, true); it scales pattern z values
    * and sets itemZ.
    */
   private static final int averageWidth;
   private Vector items;
   /**
    * Index of the first item still worth testing, or -1 while no item has been added. Passed items
    * ahead of it are never tested again.
    */
   private int firstItemIndex;
   /**
    * Pieces left per type, nine types; pieceCounts[2] is the total of the subtype counts held in
    * typeCounts.
    */
   private int[] pieceCounts;
   /**
    * Pieces left to place. totalPieces is the budget last set by setPieces.
    */
   private int remainingPieces;
   private int[] typeCounts;
   private int totalPieces;
   int levelType;
   private int difficulty;
   private int columnCount;
   private int targetDistance;
   /**
    * Player column when the travel goal was first reached; -1 before that.
    */
   private int exitColumn = -1;
   /**
    * Camera offset, moved linearly from (startX, startY) to (targetX, targetY) over tweenSteps
    * frames.
    */
   int cameraX = 0;
   int cameraY = 0;
   private int startX;
   private int startY;
   private int targetX;
   private int targetY;
   private int tweenStep;
   private int tweenSteps;
   private int restartX;
   private int scrollLimit;
   private int shakeRange;
   private int fadeAlpha;
   /**
    * Frames left of the distance readout wobble. stepFade counts it down and holds off fading out
    * while it runs.
    */
   private static int flashTimer;
   private static boolean flashToggle;
   Player player;
   private WorldRenderer2D worldView;
   /**
    * Sequence step: 1 after a load, 2 after initLevel, 3 and 4 while starting and playing, 5 once
    * the player shows flag 32768, and 6 while waiting to hand off; reset to 0 at the end.
    */
   int phase = 0;
   private int delayTimer;
   /**
    * A single falling bonus sprite, launched by triggerBonus and moved in updateFrame; null when
    * none is showing.
    */
   private static Sprite bonusSprite;
   private static int bonusFrame;
   private static int bonusX;
   private static int bonusY;
   private static int bonusVelX;
   private static int bonusVelY;
   private static boolean bonusBlink;

   static {
      spawnLayouts = new int[][][]{{new int[0], {39, 39, 39}, {2, 2, 2}}, {new int[0], {39, 39, 39}}, {new int[0], {39, 39, 39}}, {new int[0], {2, 1990, 2}, {1990, 1990, 2}, {2, 1990, 1990}}, {new int[0], {1990, 1990, 2}, {2, 1990, 1990}, {1958, 1958, 1958}}, {new int[0], {2, 1990, 2}, {1990, 1990, 1990}}};
      spawnSpacing = new int[][][]{{new int[0], {5, 5, 5}, new int[0]}, {new int[0], {5, 5, 5}}, {new int[0], {5, 5, 5}}, {new int[0], {0, 10, 0}, {10, 10, 0}, {0, 10, 10}}, {new int[0], {10, 10, 0}, {0, 10, 10}, {10, 10, 10}}, {new int[0], {0, 10, 0}, {10, 10, 10}}};
      patternColumns = new int[][]{{0, 1, 0}, {0}, {0, 0}, {0}, {0}, {0}, {0}};
      ITEM_PATTERNS = new int[][]{{8, -66, 50, 0, 8, 66, 50, 0, 2, 0, 150, 100}, {2, -70, 40, 0, 8, -10, 50, 0, 0, 60, 60, 0}, {8, -75, 50, 0, 8, -5, 50, 0, 0, 70, 50, 0, 0, -70, 150, 0, 8, 5, 150, 0, 8, 75, 150, 0}, {2, 70, 50, 0, 0, -70, 50, 0}, {1, -70, 50, 0, 2, 70, 50, 0}, {8, 30, 40, 0, 0, -30, 60, 0}, {8, 20, 30, 0, 1, -30, 60, 0}};
      patternUsage = new int[ITEM_PATTERNS.length][];
      // averageWidth must be set before the loop below, which scales each pattern's z percentage
      // by it.
      averageWidth = (Player.sumSteps(2, false) + Player.sumSteps(2, true)) / 2;

      // Convert the percentages to world units and count how many pieces of each type a pattern needs.
      for(int i = 0; i < ITEM_PATTERNS.length; ++i) {
         patternUsage[i] = new int[9];

         for(int j = 0; j < ITEM_PATTERNS[i].length; j += 4) {
            int[] size = Collectible.sizeOf(ITEM_PATTERNS[i][j + 0]);
            // Example: x percent -66 becomes (-66 << 14) / 100 = -10813, y percent 50 becomes 50 *
            // 10922 / 100 = 5461 (half a column), and z percent 100 becomes averageWidth. x and y
            // are then shifted back by half the piece's size, so the stored values are top-left
            // corners.
            int cx = (ITEM_PATTERNS[i][j + 1] << 14) / 100;
            int cy = (ITEM_PATTERNS[i][j + 2] * 10922) / 100;
            int delay = (ITEM_PATTERNS[i][j + 3] * averageWidth) / 100;
            ITEM_PATTERNS[i][j + 1] = cx - size[0] / 2;
            ITEM_PATTERNS[i][j + 2] = cy - size[1] / 2;
            ITEM_PATTERNS[i][j + 3] = delay;
            // The table is rewritten in place, so the conversion happens only once. patternUsage
            // holds what updatePatternAvailability later compares with the remaining budget.
            ++patternUsage[i][ITEM_PATTERNS[i][j + 0]];
         }
      }
   }

   /**
    * Runs one frame. If this sequence has flag 1024, the game has flag 2097152 or the Screen is
    * busy, only the delay timer or the 1024 flag is handled; otherwise the current phase step
    * runs. The player update and scroll at the end run on every frame either way.
    */
   final void updateFrame() {
      Screen2.update();
      if (!this.hasFlag(1024) && !game.hasFlag(2097152) && !Screen.isBusy()) {
         int i;
         Collectible item;
         // Phases 2 and 3 each take one frame: first play is resumed, then the player and
         // GameState are started.
         if (this.phase == 2) {
            GameState.setSuspended(false);
            this.phase = 3;
         } else if (this.phase == 3) {
            this.player.begin();
            GameState.beginPlay();
            this.phase = 4;
         } else if (this.phase == 4) {
            // Phase 5 is entered once the player shows flag 32768, but the rest of this frame's
            // checks still run.
            if (this.player.hasFlag(32768)) {
               this.phase = 5;
            }

            // Collision is only tested while the player lacks flag 4194304. The ground is cleared
            // each frame, and lanes with bit 512 may set it again.
            if (!this.player.hasFlag(4194304)) {
               this.player.setGround(0);

               // Columns are 10922 units long; the three lanes start at x = -16384.
               for(i = this.scrollColumn; i < this.columnCount; ++i) {
                  int columnType = this.columnTypeAt(i);
                  // The scan stops at the first column the player has not reached along y. A
                  // column wholly behind the player moves scrollColumn on.
                  if (this.player.maxY < i * 10922) {
                     break;
                  }

                  if (this.player.minY > (i + 1) * 10922) {
                     this.scrollColumn++;
                  } else {
                     int j;
                     if (this.columnTypes[columnType] != null && this.columnTypes[columnType].length != 0) {
                        for(j = 0; j < this.columnTypes[columnType].length; ++j) {
                           int flags;
                           if ((flags = this.columnTypes[columnType][j]) != 0) {
                              // Lanes are checked in x order, so once the player's right edge is
                              // left of this lane, no later lane can overlap.
                              if (this.player.maxX < -16384 + j * 10922) {
                                 break;
                              }

                              if (this.player.minX <= -16384 + 10922 * (j + 1)) {
                                 int columnX = i * 10922;
                                 int columnRight = columnX + 10922;
                                 // Bit 32 trims 2184 from both ends of the column's y span, and
                                 // bit 64 moves its start forward by 3640. Either way the lane
                                 // acts only on part of the column.
                                 if ((flags & 32) != 0) {
                                    columnX += 2184;
                                    columnRight -= 2184;
                                 } else if ((flags & 64) != 0) {
                                    columnX += 3640;
                                 }

                                 if (this.player.maxY >= columnX && this.player.minY <= columnRight) {
                                    // With player flag 2097152, only lanes with bit 512 act. Even
                                    // those are skipped if, after the ground is set, the player's
                                    // groundZ is above defaultZ.
                                    if (this.player.hasFlag(2097152)) {
                                       if ((flags & 512) != 0) {
                                          this.player.setGround(Entity2.groundLevel(this.defaultZ));
                                          if (this.player.groundZ > this.defaultZ) {
                                             continue;
                                          }
                                       } else {
                                          continue;
                                       }
                                    }

                                    // Bit 16 moves the scan start on once the player overlaps this
                                    // lane.
                                    if ((flags & 16) != 0) {
                                       this.scrollColumn++;
                                    }

                                    boolean onSolid = true;
                                    // With bit 128, a raise or lower only applies while the player
                                    // overlaps the window from columnX to columnX + player.length.
                                    if ((flags & 128) != 0 && (this.player.maxY < columnX || this.player.minY > columnX + this.player.length)) {
                                       onSolid = false;
                                    }

                                    // Bit 1024 blocks a second raise or lower in the column where
                                    // one already applied.
                                    if ((flags & 1024) != 0 && i == this.lastPlatformColumn) {
                                       onSolid = false;
                                    }

                                    // Bit 256 makes the lane a wall. The lane centre is -16384 + j
                                    // * 10922 + 5461. If the player's centre is more than 2730 to
                                    // one side and the neighbour lane there is non-solid, the
                                    // player is moved into that neighbour so its edge meets the
                                    // lane edge, and motion toward the wall is stopped; otherwise
                                    // blockLateral is called.
                                    if ((flags & 256) != 0) {
                                       boolean left = false;
                                       boolean right = false;
                                       int tileCenter = -16384 + j * 10922 + 5461;
                                       if (this.player.centerX < tileCenter - 2730) {
                                          left = true;
                                       } else if (this.player.centerX > tileCenter + 2730) {
                                          right = true;
                                       }

                                       // The j > 0 and j < 2 tests keep the neighbour lookups
                                       // within the three lanes.
                                       if (left && j > 0 && isNonSolid(this.columnTypes[columnType][j - 1])) {
                                          this.player.setCenterX(tileCenter - 5461 - this.player.bodyWidth / 2);
                                          if (this.player.velocityX > 0) {
                                             this.player.stopHorizontal();
                                          }
                                       } else if (right && j < 2 && isNonSolid(this.columnTypes[columnType][j + 1])) {
                                          this.player.setCenterX(tileCenter + 5461 + this.player.bodyWidth / 2);
                                          if (this.player.velocityX < 0) {
                                             this.player.stopHorizontal();
                                          }
                                       } else {
                                          if (this.player.hasFlag(2097152) && (flags & 512) != 0) {
                                             this.player.groundZ = this.defaultZ;
                                          }

                                          this.player.blockLateral();
                                       }
                                    }

                                    // Bits 4 and 8 move the player by the negated columnOffsets
                                    // amount and record the column for the bit 1024 check.
                                    if (onSolid) {
                                       if ((flags & 4) != 0) {
                                          this.player.raise(-this.columnOffsets[columnType][j]);
                                          this.lastPlatformColumn = i;
                                       }

                                       if ((flags & 8) != 0) {
                                          this.player.lower(-this.columnOffsets[columnType][j]);
                                          this.lastPlatformColumn = i;
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     } else if (i == this.scrollColumn) {
                        // A column with no lane flags is skipped for good once it is the first
                        // column scanned.
                        this.scrollColumn++;
                     }
                  }
               }

               // Items are kept in non-decreasing y, so the scan from firstItemIndex stops at the
               // first item at or beyond the player's far edge.
               if (this.firstItemIndex >= 0) {
                  i = this.firstItemIndex;

                  while(i < this.items.size()) {
                     item = this.getItem(i);
                     if (item.y >= this.player.maxY) {
                        break;
                     }

                     // firstItemIndex only advances over a run of passed or inactive items at the
                     // front. An item still pending keeps it in place.
                     if (item.y + item.length <= this.player.minY) {
                        if (i == this.firstItemIndex) {
                           this.firstItemIndex = i + 1;
                        }
                     } else if (!item.hasFlag(8)) {
                        if (i == this.firstItemIndex) {
                           this.firstItemIndex = i + 1;
                        }
                     } else {
                        // With player flag 262144, an item with flag 4096 is collected even when
                        // it does not overlap in x or z, and an effect is drawn from the player to
                        // the item.
                        boolean magnetize = this.player.hasFlag(262144) && item.hasFlag(4096);
                        boolean isColliding = false;
                        if (item.x + item.width <= this.player.minX || item.x >= this.player.maxX) {
                           if (!magnetize) {
                              ++i;
                              continue;
                           }

                           isColliding = true;
                        }

                        if (item.z + item.height <= this.player.minZ || item.z >= this.player.maxZ) {
                           if (!magnetize) {
                              ++i;
                              continue;
                           }

                           isColliding = true;
                        }

                        if (isColliding) {
                           int fromX = this.player.screenX();
                           int fromY = this.player.screenY();
                           int toX = fromX;
                           int toY = fromY;
                           int[] screenPos;
                           if ((screenPos = WorldRenderer2D.actorScreenPosition(item)) != null) {
                              // The item's screen position is offset by the origin, reduced by the
                              // scroll and then shifted left 8 bits. If the item has no screen
                              // position, the effect starts and ends at the player.
                              toX = screenPos[0] + Screen.originX - Screen.scrollX << 8;
                              toY = screenPos[1] + Screen.originY - Screen.scrollY << 8;
                           }

                           Screen2.addEffect(1, item.effectId(), fromX, fromY, toX, toY, 1, 1);
                           (new StringBuffer()).append("GameCollectSequence.updateItemCollision() SHOWING LIGHTNING ").append(fromX).append(",").append(fromY).append(" --> ").append(toX).append(",").append(toY).append(" posZ=").append(item.z).toString();
                        }

                        int actionType;
                        // Action types 1 and 2 clear flag 8 so the item is not collected again;
                        // other types keep the flag.
                        if ((actionType = item.actionType()) == 2) {
                           item.setFlag(8, false);
                        } else if (actionType == 1) {
                           item.setFlag(8, false);
                        }

                        item.collect(this.player);
                     }

                     ++i;
                  }
               }
            }

            if (this.levelType == 2) {
               // Level type 2 ends once the player reaches the three plain columns that buildLevel
               // appends last. Flag 16384 keeps finish from being called again.
               if (this.player.maxY > (this.columnCount - 3) * 10922 && !this.player.hasFlag(16384)) {
                  this.player.finish();
               }
            } else if (this.levelType == 4) {
               // Until the target distance, the banner fades in. While no tween is running,
               // whenever randomRange(0, 99) is below 5, the camera is sent to a random x within
               // shakeRange and a random y between restartX and scrollLimit.
               this.extendLevel();
               if (Stats.distance < this.targetDistance) {
                  this.stepFade(true);
                  if (this.tweenStep == this.tweenSteps && randomRange(0, 99) < 5) {
                     this.setCameraTarget(randomRange(-this.shakeRange, this.shakeRange), randomRange(this.restartX, this.scrollLimit), 20);
                  }
               } else {
                  this.stepFade(false);
                  // On the first frame past the target, the budget is zeroed, dropped items are
                  // disabled, the camera returns to centre and the current column is kept. Later
                  // frames finish once canAdvance holds or the player is six columns past
                  // exitColumn.
                  if (this.exitColumn == -1) {
                     GameState.playSound(9);
                     this.setPieces(0, 0, 0, 0, 0, 0, (int[])null, 0);
                     this.resetDroppedItems();
                     this.setCameraTarget(0, this.restartX, 20);
                     this.exitColumn = this.playerColumn();
                  } else if (!this.player.hasFlag(16384) && (this.canAdvance() || this.playerColumn() >= this.exitColumn + 6)) {
                     this.player.finish();
                  }
               }

               // Linear tween: with startX 0, targetX 100 and 20 steps, step 5 gives 0 + 100 * 5 /
               // 20 = 25.
               if (this.tweenStep < this.tweenSteps) {
                  ++this.tweenStep;
                  this.cameraX = this.startX + (this.targetX - this.startX) * this.tweenStep / this.tweenSteps;
                  this.cameraY = this.startY + (this.targetY - this.startY) * this.tweenStep / this.tweenSteps;
               }
            }
         } else if (this.phase == 5) {
            if (this.levelType == 4) {
               // Travel levels wait for the banner to fade out and GameState to be ready; other
               // types move on at once.
               if (this.stepFade(false) && GameState.isReady()) {
                  this.phase = 6;
               }
            } else {
               this.phase = 6;
            }
         } else if (this.phase == 6) {
            // If the player has flag 4194304, the game is flagged 16384 and the sequence ends.
            // Otherwise play is suspended, the player's x is copied to the first actor and the
            // game is flagged 32768.
            if (this.player.hasFlag(4194304)) {
               game.setFlag(16384, true);
               this.phase = 0;
            } else {
               GameState.setSuspended(true);
               GameState.actors[0].x = this.player.x;
               game.setFlag(32768, true);
            }
         }

         // Gravity adds 1000 per frame to a launch speed of -6000, so the bonus rises for six
         // frames before falling. It is dropped once below the screen, and the blink toggle makes
         // render draw it every other frame.
         if (bonusSprite != null) {
            bonusBlink = !bonusBlink;
            bonusVelY += 1000;
            bonusX += bonusVelX;
            bonusY += bonusVelY;
            if (Screen.toScreenY(bonusY) > Screen.height) {
               bonusSprite = null;
            }
         }
      } else if (this.delayTimer > 0) {
         --this.delayTimer;
      } else if (this.hasFlag(1024)) {
         this.setFlag(1024, false);
      }

      // Runs even while play is held, so the scroll follows the player's centre at half rate.
      this.player.updateFrame();
      GameState.setScroll(this.player.centerX / 2, 0);
   }

   /**
    * Type 3 items get flag 1024 and lose flag 8, so the collision scan treats them as inactive.
    */
   private void resetDroppedItems() {
      for(int i = 0; i < this.items.size(); ++i) {
         Collectible item;
         if ((item = (Collectible)this.items.elementAt(i)).type == 3) {
            item.setFlag(1024, true);
            item.setFlag(8, false);
         }
      }

   }

   /**
    * Appends columns until the queue reaches six past the player's column. Before the target
    * distance, a column may get a random type with a chance of 10 + difficulty * 40 / 100 percent
    * (30 at difficulty 50), and pieces are placed on it. The budget is refilled whenever it runs
    * out, so items keep coming; past the target, no pieces are placed.
    */
   private void extendLevel() {
      while(this.playerColumn() + 6 > this.columnCount) {
         int typeChance = 0;
         if (Stats.distance < this.targetDistance) {
            typeChance = 10 + this.difficulty * 40 / 100;
         }

         this.addColumn(this.rowType, typeChance);
         if (Stats.distance < this.targetDistance) {
            if (this.remainingPieces == 0) {
               this.setPieces(0, 0, currentLevelParams()[6], 0, 0, 0, (int[])null, currentLevelParams()[3]);
            }

            this.placePieces(this.difficulty);
         }
      }

   }

   /**
    * Row of the level table for the current world, stage and round, each stored 1-based.
    */
   private static int[] currentLevelParams() {
      return LevelTable.levels[GameState.world - 1][GameState.stage - 1][GameState.round - 1];
   }

   /**
    * True when a lane flag word has neither bit 4 nor bit 8, so the lane does no raise or lower.
    */
   private static boolean isNonSolid(int flags) {
      return (flags & 12) == 0;
   }

   /**
    * Starts an eight-frame wobble of the distance readout.
    */
   static void resetFlash() {
      flashTimer = 8;
   }

   /**
    * Moves fadeAlpha 32 toward 255 or 0 per call, so a full fade takes eight calls: 0, 32, ...
    * 224, 255. Returns true only when nothing changed and no flash is running.
    */
   private boolean stepFade(boolean fadeIn) {
      boolean complete = true;
      if (fadeIn && this.fadeAlpha < 255) {
         complete = false;
         this.fadeAlpha += 32;
         if (this.fadeAlpha > 255) {
            this.fadeAlpha = 255;
         }
      } else if (!fadeIn && this.fadeAlpha > 0 && flashTimer <= 0) {
         complete = false;
         this.fadeAlpha -= 32;
         if (this.fadeAlpha < 0) {
            this.fadeAlpha = 0;
         }
      }

      if (flashTimer > 0) {
         complete = false;
         flashToggle = !flashToggle;
         --flashTimer;
      }

      return complete;
   }

   /**
    * Draws the world, the bonus sprite on blink frames, the effects and the first Screen2 layer,
    * then, for travel levels, the banner with the distance remaining.
    */
   final void render(Graphics graphics) {
      WorldRenderer2D.draw(graphics);
      Graphics canvas = graphics;
      if (bonusSprite != null && bonusBlink) {
         bonusSprite.draw(canvas, Screen.toScreenX(bonusX), Screen.toScreenY(bonusY), bonusFrame, 0);
      }

      Screen2.drawEffects(graphics, 0, 0, 0);
      Screen2.draw(graphics);
      Screen2.drawLayer(graphics, 0);
      if (this.levelType == 4 && hudSprites[1] != null && this.fadeAlpha > 0) {
         int y0 = -hudSprites[1].bounds[3];
         int y1 = GameState.hudTop + 15;
         // The banner slides from fully above the screen (y0) to 15 below hudTop as
         // ease(fadeAlpha) grows; the shift divides the product by 256.
         int y = y0 + ((y1 - y0) * ease(this.fadeAlpha) >> 8);
         int x = Screen.centerX - hudSprites[1].bounds[2] / 2;
         hudSprites[1].draw(graphics, x, y, 1, 0);
         int roGo;
         // Distance remaining, clamped at zero once the target is passed.
         if ((roGo = this.targetDistance - Stats.distance) < 0) {
            roGo = 0;
         }

         // Digits are centred on the banner's height and, while the flash runs, moved up or down
         // by flashTimer on alternate frames.
         y += (hudSprites[1].bounds[3] - GameState.digitSprites[3].bounds[3]) / 2;
         if (flashTimer > 0) {
            y += flashToggle ? -flashTimer : flashTimer;
         }

         Entity2.drawNumber(graphics, roGo, 0, x + hudSprites[1].bounds[2], y, GameState.digitSprites[3], false);
      }

   }

   /**
    * Loads resources for the current level and reports progress. pct is split into thirds (30 each
    * for pct 90): one for world data, half loaded and half reported, one passed to loadSpan, and
    * one for the HUD resource. Each amount used is subtracted, and what is left is reported at the
    * end.
    */
   final void loadLevel(int pct) {
      this.levelType = currentLevelParams()[0];
      int loadPct = pct / 3;
      int calcPct = pct;
      int world = this.lastLevel;
      int level = GameState.world;
      // The world is reloaded when there is no world view, the renderer holds another world or
      // mode, or the stored world or type differ.
      boolean worldChanged = this.worldView == null || WorldRenderer2D.getCurrentWorld() != world || WorldRenderer2D.getCurrentMode() != this.lastLevelType;
      boolean levelChanged = level != this.lastLevel || this.levelType != this.lastLevelType;
      if (levelChanged || worldChanged) {
         // Tables 0 to 2 serve type 2 by world and tables 3 to 5 serve type 4. Travel keeps only
         // entry 0, the empty list, so every travel column has no lane flags and addColumn can
         // only push type 0.
         int tableIndex = level - 1 + (this.levelType == 4 ? 3 : 0);
         if (this.levelType == 4) {
            // travel levels only use the first column layout
            this.columnTypes = new int[1][];
            this.columnTypes[0] = spawnLayouts[tableIndex][0];
            this.columnOffsets = new int[1][];
            this.columnOffsets[0] = spawnSpacing[tableIndex][0];
         } else {
            this.columnTypes = spawnLayouts[tableIndex];
            this.columnOffsets = spawnSpacing[tableIndex];
         }

         if (this.worldView == null) {
            this.worldView = GameState.worldRenderer();
         }

         WorldRenderer2D.loadWorld(level, this.levelType, loadPct / 2);
         Screen.addProgress(loadPct - loadPct / 2);
         this.lastLevel = level;
         this.phase = 1;
         pct -= loadPct;
      }

      pct -= WorldRenderer2D.loadSpan(loadPct);
      if (this.player == null) {
         this.player = new Player();
      }

      // The HUD is reloaded when the type changes. runSprite is only set for type 2, so other
      // types reuse whatever an earlier load left there.
      if (this.lastLevelType != this.levelType || hudSprites == null) {
         String resName;
         if (this.levelType == 2) {
            resName = "/game_run";
            runSprite = Assets.sprites[3];
         } else {
            resName = "/game_travel";
         }

         ResourceReader reader = ResourceReader.open(resName, null, false, loadPct);
         hudSprites = new Sprite[2];
         reader.readSprites(5, 0, hudSprites);
         pct -= loadPct;
         this.player.setStates(hudSprites[0], runSprite);
         this.itemZ = averageWidth;
         this.defaultZ = Player.sumSteps(this.levelType, false) / 2;
      }

      if (pct != calcPct) {
         Screen.addProgress(pct);
      }

      this.lastLevelType = this.levelType;
   }

   /**
    * Resets the level from its table row. Difficulty is averaged with a bias of 0, 50 or 100 from
    * the game setting: a row value of 60 on setting 1 gives (60 + 50) / 2 = 55.
    */
   final void initLevel() {
      int[] levelParams = currentLevelParams();
      this.difficulty = levelParams[1];
      int bias;
      if (GameState.difficulty == 0) {
         bias = 0;
      } else if (GameState.difficulty == 1) {
         bias = 50;
      } else {
         bias = 100;
      }

      this.difficulty = (this.difficulty + bias) / 2;
      this.levelType = levelParams[0];
      int fillMid = levelParams[2];
      // Type 2 fills rows over 0 to 15 - fillMid * 11 / 100 (10 for fillMid 50). Other types
      // double fillMid, cap it at 100 and narrow both bounds: fillMid 30 gives fill 60, lowFill 7
      // - 4 = 3 and highFill 15 - 7 = 8.
      if (this.levelType == 2) {
         this.rowCount = 2;
         this.lowFill = 0;
         this.highFill = 15 + fillMid * -11 / 100;
      } else {
         int fill = fillMid << 1;
         if (fill > 100) {
            fill = 100;
         }

         this.rowCount = 1;
         this.lowFill = 7 + fill * -7 / 100;
         this.highFill = 15 + fill * -12 / 100;
      }

      this.player.setMode(this.levelType);
      if (this.items == null) {
         this.items = new Vector();
      } else {
         this.items.removeAllElements();
      }

      this.firstItemIndex = -1;
      this.fillStreak = 0;
      this.lastItemY = 0;
      bonusSprite = null;
      int[] typeSpawnPct = new int[]{levelParams[7], levelParams[8], levelParams[9], levelParams[10], levelParams[11]};
      int missingSpawnPct = 0;
      // Only travel levels get the count in levelParams[6] as arrows up front.
      if (this.levelType == 4) {
         missingSpawnPct = levelParams[6];
      }

      this.setPieces(levelParams[4], levelParams[5], missingSpawnPct, levelParams[12], levelParams[13], levelParams[14], typeSpawnPct, levelParams[3]);
      if (this.levelType == 2) {
         this.buildLevel();
      } else if (this.levelType == 4) {
         this.beginTravel(levelParams[6]);
      }

      // Once layout is done, the collision scan and the platform column are reset to the track
      // start.
      this.player.updateFrame();
      this.scrollColumn = 0;
      this.lastPlatformColumn = -1;
      Screen2.clear();
      WorldRenderer2D.pauseRender();
      Screen2.setMode(0);
      this.phase = 2;
   }

   /**
    * Centres the player and the view, then sets the camera range from the player's height scaled
    * by difficulty (height 100 at difficulty 50 gives scrollLimit 125). It resets distance and
    * fade, picks the row gap (2, 1 or 0 for settings 0, 1 and 2) and seeds three plain columns
    * before extendLevel fills ahead.
    */
   private void beginTravel(int distance) {
      this.player.setCenterX(0);
      this.player.setDistance(0);
      Screen.setView(-Screen.viewWidth / 2, -Screen.viewHeight / 2, Screen.viewWidth, Screen.viewHeight);
      this.restartX = this.player.height;
      this.scrollLimit = this.player.height + this.player.height / 2 * this.difficulty / 100;
      this.shakeRange = this.player.swayRange / 5 + this.player.swayRange * 3 / 5 * this.difficulty / 100;
      this.setCameraTarget(0, this.restartX, 0);
      this.targetDistance = distance;
      Stats.distance = 0;
      this.exitColumn = -1;
      this.fadeAlpha = 0;
      flashTimer = 0;
      if (GameState.difficulty == 0) {
         this.rowType = 2;
      } else if (GameState.difficulty == 2) {
         this.rowType = 0;
      } else {
         this.rowType = 1;
      }

      this.clearColumns();

      for(int i = 0; i < 3; ++i) {
         this.pushColumn(0);
      }

      this.extendLevel();
   }

   /**
    * Draws a subtype weighted by typeCounts and uses one of it; pieceCounts[2] is expected to
    * equal their sum. With counts {2, 0, 3, 0, 0}, v = 3 passes sums 2, 2 and 5 and returns
    * subtype 3. Returns 0 if v falls past the sum.
    */
   private int randomPieceType() {
      int v = randomRange(0, this.pieceCounts[2] - 1);
      int sum = 0;

      for(int i = 0; i < this.typeCounts.length; ++i) {
         sum += this.typeCounts[i];
         if (v < sum) {
            --this.typeCounts[i];
            return i + 1;
         }
      }

      return 0;
   }

   /**
    * Returns null when the budget or this type is used up; otherwise decrements both. Type 2 also
    * draws a subtype.
    */
   private Collectible spawnPiece(int type) {
      Collectible piece;
      if (this.remainingPieces != 0 && this.pieceCounts[type] != 0) {
         if (type == 2) {
            piece = new Collectible(type, this.randomPieceType());
         } else {
            piece = new Collectible(type);
         }

         --this.pieceCounts[type];
         --this.remainingPieces;
         return piece;
      } else {
         return null;
      }
   }

   /**
    * Replaces the whole budget; remainingPieces and totalPieces become the sum of all nine counts.
    * Type 2 splits numMissingNotes with the odd one going to type 7, so 5 gives 2 to type 8 and 3
    * to type 7; other types give type 8 twice the count.
    */
   private void setPieces(int numFeathers, int numLyres, int numArrows, int numCreditBonus, int numJumpBonus, int numSpeedBonus, int[] numDropTypes, int numMissingNotes) {
      if (this.pieceCounts == null) {
         this.pieceCounts = new int[9];
      }

      if (this.typeCounts == null) {
         this.typeCounts = new int[5];
      }

      this.pieceCounts[0] = numFeathers;
      this.pieceCounts[3] = numArrows;
      this.pieceCounts[4] = numJumpBonus;
      this.pieceCounts[5] = numSpeedBonus;
      this.pieceCounts[6] = numCreditBonus;
      if (this.levelType == 2) {
         int feathers = numMissingNotes / 2;
         int nocturneNotes = numMissingNotes - feathers;
         this.pieceCounts[8] = feathers;
         this.pieceCounts[7] = nocturneNotes;
      } else {
         this.pieceCounts[8] = numMissingNotes << 1;
         this.pieceCounts[7] = 0;
      }

      this.pieceCounts[1] = numLyres;
      this.pieceCounts[2] = 0;
      if (numDropTypes != null) {
         for(int i = 0; i < numDropTypes.length; ++i) {
            this.remainingPieces += numDropTypes[i];
            this.pieceCounts[2] += numDropTypes[i];
            this.typeCounts[i] = numDropTypes[i];
         }
      }

      this.remainingPieces = 0;

      for(int i = 0; i < this.pieceCounts.length; ++i) {
         this.remainingPieces += this.pieceCounts[i];
      }

      this.totalPieces = this.remainingPieces;
   }

   /**
    * Lays out a full type 2 track. Restarting from phase 6, it shifts the player back by all but
    * the last three columns and drops those columns; otherwise it starts with three plain columns.
    * It then picks at random, until the budget is empty, between a pattern that fits the budget
    * and a generated column with pieces, and ends with three plain columns.
    */
   private void buildLevel() {
      int col;
      int i;
      if (this.phase == 6) {
         // The player keeps its place relative to the three kept columns, which become columns 0
         // to 2.
         this.player.setDistance(this.player.distance - (this.columnCount - 3) * 10922);
         this.player.setCenterX(GameState.actors[0].x + this.player.getWidth() / 2);
         ((Actor) this.player).distance = ((Actor) GameState.actors[0]).distance;
         col = this.columnCount - 3;

         for(i = 0; i < col; ++i) {
            this.columnQueue.removeElementAt(0);
            --this.columnCount;
         }
      } else {
         this.player.setCenterX(0);
         this.player.setDistance(0);
         Screen.setView(-Screen.viewWidth / 2, -Screen.viewHeight / 2, Screen.viewWidth, Screen.viewHeight);
         this.clearColumns();

         for(col = 0; col < 3; ++col) {
            this.pushColumn(0);
         }
      }

      this.rowType = 4;
      this.setCameraTarget(0, 0, 0);
      // All patterns start allowed; later calls only remove patterns whose needs exceed the
      // budget.
      updatePatternAvailability((int[])null, true);
      int typeChance = 10 + this.difficulty * 40 / 100;

      while(true) {
         while(this.remainingPieces <= 0) {
            for(i = 0; i < 3; ++i) {
               this.pushColumn(0);
            }

            return;
         }

         if (randomRange(0, 99) < 50) {
            updatePatternAvailability(this.pieceCounts, false);
            boolean[] available = patternAvailable;
            int numAvail = 0;
            int firstAvail = -1;
            int lastAvail = -1;

            int chosenPattern;
            for(chosenPattern = 0; chosenPattern < available.length; ++chosenPattern) {
               if (available[chosenPattern]) {
                  ++numAvail;
                  if (firstAvail == -1) {
                     firstAvail = chosenPattern;
                  }

                  lastAvail = chosenPattern;
               }
            }

            // Uniform pick among allowed patterns: a random index is counted down through the true
            // entries.
            if (numAvail == 1) {
               chosenPattern = firstAvail;
            } else if (numAvail > 1) {
               int target = randomRange(0, numAvail - 1);

               for(chosenPattern = 0; chosenPattern < available.length; ++chosenPattern) {
                  if (available[chosenPattern]) {
                     if (target == 0) {
                        break;
                     }

                     --target;
                  }
               }
            } else {
               chosenPattern = -1;
            }

            if (chosenPattern >= 0) {
               // pattern items are placed relative to the first column the pattern adds
               col = this.columnCount;

               for(i = 0; i < patternColumns[chosenPattern].length; ++i) {
                  this.pushColumn(patternColumns[chosenPattern][i]);
               }

               // Mirroring about x = 0 turns a left edge x into -x - width, so the piece covers
               // the mirrored span.
               boolean flip = randomBool();

               // Because a pattern is only allowed when every type it needs has enough pieces
               // left, spawnPiece returns a piece for each entry here.
               for(i = 0; i < ITEM_PATTERNS[chosenPattern].length; i += 4) {
                  Collectible piece;
                  (piece = this.spawnPiece(ITEM_PATTERNS[chosenPattern][i + 0])).x = ITEM_PATTERNS[chosenPattern][i + 1];
                  piece.y = ITEM_PATTERNS[chosenPattern][i + 2];
                  piece.z = ITEM_PATTERNS[chosenPattern][i + 3];
                  piece.y += col * 10922;
                  if (flip) {
                     piece.x = -piece.x - piece.width;
                  }

                  this.addItem(piece);
               }
            }
         } else {
            this.addColumn(this.rowType, typeChance);
            this.placePieces(this.difficulty);
         }
      }
   }

   /**
    * With lastSpawnColumn at Integer.MIN_VALUE, the first column is already past any gap and may
    * be typed.
    */
   private void clearColumns() {
      if (this.columnQueue == null) {
         this.columnQueue = new Vector();
      } else {
         this.columnQueue.removeAllElements();
      }

      this.columnCount = 0;
      this.lastSpawnColumn = Integer.MIN_VALUE;
   }

   /**
    * With steps 0, the camera jumps straight to the target.
    */
   private void setCameraTarget(int targetX, int targetY, int steps) {
      if (steps == 0) {
         this.cameraX = targetX;
         this.cameraY = targetY;
         this.tweenStep = 0;
         this.tweenSteps = 0;
      }

      this.targetX = targetX;
      this.targetY = targetY;
      this.startX = this.cameraX;
      this.startY = this.cameraY;
      this.tweenStep = 0;
      this.tweenSteps = steps;
   }

   /**
    * Fills the newest column's rows and three lanes. A piece is drawn once and carried across
    * lanes until one accepts it: lane bit 2 rejects types 7 and 8, and bit 1 rejects the rest. An
    * accepted lane places the piece with a chance that rises with fillStreak, and the parameter
    * drives the extra bonus and follower pieces.
    */
   private void placePieces(int creditBonusChance) {
      Collectible piece = null;
      int topColIdx = this.columnTypeAt(this.columnCount - 1);

      for(int i = 0; i < this.rowCount; ++i) {
         for(int j = 0; j < 3; ++j) {
            if (piece == null) {
               Collectible next;
               pick: {
                  int half;
                  // bonus pieces become more likely as the level's pieces are used up
                  if ((this.pieceCounts[6] > 0 || this.pieceCounts[4] > 0 || this.pieceCounts[5] > 0) && (half = this.totalPieces / 2) > 0) {
                     // Example: with 40 pieces in all and 30 left, 10 used of half (20) gives 50
                     // percent; at 20 or fewer left, a bonus is always tried.
                     int pct = (this.totalPieces - this.remainingPieces) * 100 / half;
                     if (pct >= 100 || pct > 0 && randomRange(0, 99) < pct) {
                        for(int index = 0; index < Collectible.bonusTypes.length; ++index) {
                           if (this.pieceCounts[Collectible.bonusTypes[index]] > 0) {
                              next = this.spawnPiece(Collectible.bonusTypes[index]);
                              break pick;
                           }
                        }
                     }
                  }

                  // Otherwise a type is drawn weighted by its remaining count.
                  int roll = randomRange(0, this.remainingPieces - 1);
                  int sum = 0;
                  next = null;

                  for(int index = 0; index < this.pieceCounts.length; ++index) {
                     sum += this.pieceCounts[index];
                     if (roll < sum) {
                        next = this.spawnPiece(index);
                        break;
                     }
                  }
               }

               piece = next;
            }

            int flags = columnFlags(topColIdx, j);
            if ((piece.type == 8 || piece.type == 7) && (flags & 2) == 0 || piece.type != 8 && piece.type != 7 && (flags & 1) == 0) {
               // With lowFill 3, highFill 8 and a streak of 5, the chance is 2 * 100 / 5 = 40
               // percent. It never drops below 15, and each miss raises it.
               int spacePct = (this.fillStreak - this.lowFill) * 100 / (this.highFill - this.lowFill);
               if (spacePct < 15) {
                  spacePct = 15;
               }

               if (!rollPercent(spacePct)) {
                  ++this.fillStreak;
               } else {
                  this.fillStreak = 0;
                  this.placeItem(piece, this.columnCount - 1, i, j);
                  // After type 7 or 8, a type 2 piece may be centred on it at height itemZ, but
                  // only when creditBonusChance exceeds 25.
                  if ((piece.type == 8 || piece.type == 7) && this.remainingPieces > 0 && creditBonusChance > 25 && (creditBonusChance >= 100 || randomRange(25, 99) < creditBonusChance)) {
                     Collectible bonus;
                     if ((bonus = this.spawnPiece(2)) != null) {
                        bonus.x = piece.x + (piece.width - bonus.width) / 2;
                        bonus.y = piece.y + (piece.length - bonus.length) / 2;
                        bonus.z = this.itemZ;
                        this.addItem(bonus);
                     }
                  }

                  int chance;
                  // A piece with flag 4096 may pull a type 8 piece, or else a type 7 piece, into
                  // the next row of the same lane. ++i moves the rest of this pass onto that row.
                  if (piece.hasFlag(4096) && i < this.rowCount - 1) {
                     Collectible follower;
                     if ((follower = this.spawnPiece(8)) == null) {
                        follower = this.spawnPiece(7);
                     }

                     if (follower != null && ((chance = 50 + creditBonusChance * 50 / 100) >= 100 || randomRange(0, 99) < chance)) {
                        this.placeItem(follower, this.columnCount - 1, i + 1, j);
                        ++i;
                     }
                  }

                  piece = null;
                  if (this.remainingPieces == 0) {
                     break;
                  }
               }
            }
         }

         if (this.remainingPieces == 0) {
            break;
         }
      }

      // return a piece that could not be placed to the pool
      if (piece != null) {
         // A piece still held when the loop ends goes back into the counts, including its subtype,
         // so it can be drawn again.
         ++this.pieceCounts[piece.type];
         ++this.remainingPieces;
         if (piece.type == 2) {
            ++this.typeCounts[piece.subType - 1];
         }
      }

   }

   /**
    * With avoidRepeats true, every pattern is allowed again; with pieceCounts given, patterns
    * needing more of any type than remains are removed. Removed patterns stay removed until the
    * next reset.
    */
   private static void updatePatternAvailability(int[] pieceCounts, boolean avoidRepeats) {
      if (patternAvailable == null) {
         patternAvailable = new boolean[ITEM_PATTERNS.length];
      }

      int i;
      int j;
      if (avoidRepeats) {
         for(i = 0; i < patternAvailable.length; ++i) {
            patternAvailable[i] = true;
         }
      }

      if (pieceCounts != null) {
         for(i = 0; i < patternAvailable.length; ++i) {
            if (patternAvailable[i]) {
               for(j = 0; j < patternUsage[i].length; ++j) {
                  if (patternUsage[i][j] > pieceCounts[j]) {
                     patternAvailable[i] = false;
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Pushes a plain column unless the table has typed columns, the gap since the last typed column
    * exceeds minGap and rollPercent(typeChance) passes. In that case it pushes a random type from
    * 1 upward.
    */
   private void addColumn(int minGap, int typeChance) {
      int count = this.columnCount;
      int type = 0;
      if (this.columnTypes.length > 1 && count > this.lastSpawnColumn + minGap && rollPercent(typeChance)) {
         this.lastSpawnColumn = count;
         type = randomRange(1, this.columnTypes.length - 1);
      }

      this.pushColumn(type);
   }

   private void pushColumn(int type) {
      this.columnQueue.addElement(new Integer(type));
      ++this.columnCount;
   }

   /**
    * Centres the item in its lane and row: with two rows, row 1 puts y at col * 10922 + 5461 +
    * (5461 - length) / 2. Type 7 is moved by a random amount within the lane's spare width. Lanes
    * with bit 512 raise z, and with bit 32 or 64 also centre the item in the whole column.
    */
   private void placeItem(Collectible item, int col, int row, int plane) {
      item.x = -16384 + (10922 - item.width) / 2 + plane * 10922;
      item.y = col * 10922 + row * 10922 / this.rowCount + (10922 / this.rowCount - item.length) / 2;
      item.z = 0;
      if (item.type == 7) {
         int slack;
         if ((slack = (10922 - item.width) / 2) > 0) {
            item.x += randomRange(-slack, slack);
         }
      }

      int flags;
      if (((flags = columnFlags(this.columnTypeAt(col), plane)) & 512) != 0) {
         if ((flags & 96) != 0) {
            item.y = col * 10922 + (10922 - item.length) / 2;
         }

         item.z = this.itemZ > this.defaultZ ? this.itemZ : this.defaultZ;
      }

      this.addItem(item);
   }

   /**
    * Returns 0 for lanes past the end of a column's flag list, so every lane of an empty list has
    * no flags.
    */
   private int columnFlags(int type, int plane) {
      return this.columnTypes[type] != null && this.columnTypes[type].length > plane ? this.columnTypes[type][plane] : 0;
   }

   /**
    * Clamping y to the previous item keeps the list sorted, which the collision scan and
    * canAdvance both rely on.
    */
   private void addItem(Collectible item) {
      if (item.y < this.lastItemY) {
         item.y = this.lastItemY;
      }

      this.lastItemY = item.y;
      this.items.addElement(item);
      if (this.firstItemIndex < 0) {
         this.firstItemIndex = 0;
      }

   }

   final int itemCount() {
      return this.items.size();
   }

   final Collectible getItem(int i) {
      return (Collectible)this.items.elementAt(i);
   }

   /**
    * Maps a track column to its queue entry; returns -1 for columns outside the queue.
    */
   final int columnTypeAt(int col) {
      int index;
      return (index = col - (this.columnCount - this.columnQueue.size())) >= 0 && index < this.columnQueue.size() ? (Integer)this.columnQueue.elementAt(index) : -1;
   }

   private int playerColumn() {
      return this.player.distance / 10922;
   }

   /**
    * Launches one pending bonus, the last nonzero entry of Stats.pendingBonuses, unless one is
    * already falling. The entry is cleared, and its value becomes the frame drawn.
    */
   static void triggerBonus(int x, int y) {
      if (bonusSprite == null) {
         for(int i = Stats.pendingBonuses.length - 1; i >= 0; --i) {
            if (Stats.pendingBonuses[i] != 0) {
               bonusFrame = Stats.pendingBonuses[i];
               Stats.pendingBonuses[i] = 0;
               bonusSprite = GameState.bonusSprite();
               bonusX = x;
               bonusY = y;
               bonusVelX = 2000 * (randomBool() ? -1 : 1);
               bonusVelY = -6000;
               return;
            }
         }

      }
   }

   /**
    * True when the player's column is plain or outside the queue, and every pending item up to the
    * end of that column has flag 4096. The first item past the column ends the check.
    */
   private boolean canAdvance() {
      int col = this.playerColumn();
      int t;
      if ((t = this.columnTypeAt(col)) != -1 && t != 0) {
         return false;
      } else {
         if (this.firstItemIndex >= 0) {
            for(int i = this.firstItemIndex; i < this.items.size(); ++i) {
               Entity2 entity;
               if ((entity = this.getItem(i)).y > (col + 1) * 10922) {
                  return true;
               }

               if (!entity.hasFlag(4096)) {
                  return false;
               }
            }
         }

         return true;
      }
   }
}
