/*
 * Runs an 8-column, 9-row tile-matching board for a javax.microedition screen: it deals tiles,
 * animates swaps, falls and explosions one step per updateBoard call, clears lines of three or
 * more, and plans moves for the computer player. A swap starts in startSwap, from the player or
 * from executeAiMove; updateBoard slides the two tiles, exchanges them and tests both cells with
 * checkLine, swapping back when neither makes a line. Matches pass through clearMatches and
 * refreshFallState, then updateBoard drops tiles a row at a time, refills hidden row 0 and rescans
 * for cascades. All state is static and shared with drawBoard, which only reads it to paint.
 * setNextColors or disableColorQueue decides how initBoard deals, and initBoard must run before
 * anything uses lockMarks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the program has a single board and callers reach it through the
 * class.
 */
public final class GameBoard {

   /**
    * Cell size in pixels: drawBoard steps by these, a swap completes after tileWidth pixels of
    * slide, and a row drop completes after tileHeight pixels.
    */
   private static int tileWidth = 19;
   private static int tileHeight = 18;
   /**
    * Sideways pixel offsets for the sprites of colours 0 to 5, added to each tile's x in
    * drawBoard.
    */
   private static int shiftX0 = 2;
   private static int shiftX1 = 2;
   private static int shiftX2 = 1;
   private static int shiftX3 = 2;
   private static int shiftX4 = 2;
   private static int shiftX5 = 2;
   /**
    * Pixels added per updateBoard call to the swap slide and to dropOffset; both stay 0 until
    * applyScreenSize matches one of its listed resolutions.
    */
   private static int swapSpeed = 0;
   private static int dropSpeed = 0;
   
   //the booleans
   private static boolean falling = false;
   /**
    * Working state for checkLine, reset on each call: a flag drops to false once its direction
    * reaches the edge, row 0 or another colour.
    */
   private static boolean scanUp = true;
   private static boolean scanDown = true;
   private static boolean scanLeft = true;
   private static boolean scanRight = true;
   
   /**
    * Same-colour cells that checkLine found in each direction from the tested cell.
    */
   private static byte countLeft;
   private static byte countRight;
   private static byte countUp;
   private static byte countDown;
   
   //the ints
   private static int cursorX = 0;
   /**
    * Cell chosen by setCursor; drawBoard pulses the tile there, and (-1, -1) means none.
    */
   private static int cursorY = 0;
   
   //here go the arrays
   // a cell holds a colour 0-5, plus 10 while it is locked, or -1979 while it is empty
   static int[][] board = new int[8][9];
   /**
    * Per cell, the number of empty cells below it in its column, set by refreshFallState.
    * A nonzero value means the tile is still falling and is drawn with dropOffset.
    */
   private static int[][] fallDistance = new int[8][9];
   /**
    * A one-cell list so the cascade scan can hand a board cell to checkLine; only x and y are
    * written.
    */
   private static int[][] cellScratch = new int[1][3];
   /**
    * Candidate moves from planAiMove, one row each; column 0 holds -1979 in a row with no move.
    */
   private static int[][] moveList = new int[50][10];
   /**
    * Explosion slots holding x, y and an age in updateBoard calls; an x of -1979 marks a free
    * slot.
    */
   private static int[][] clearingCells = new int[64][3];
   /**
    * Per-column summary of vertical runs of equal tiles, filled by chooseBestCandidate.
    */
   private static int[][] lineInfo = new int[8][4];
   /**
    * Per column, the lowest empty row seen since the last reset, or -1979; refreshFallState
    * records it and the cascade scan reads it.
    */
   private static int[] lowestEmptyRow = new int[8];
   /**
    * Cells queued for clearing, coded x * 9 + y and ended by the first -1979; checkLine appends
    * and clearMatches consumes.
    */
   private static int[] matchCells = new int[64];
   /**
    * Cells checkLine found in the tested cell's column and in its row, in the same x * 9 + y code.
    */
   private static int[] upDownCells = new int[8];
   private static int[] leftRightCells = new int[8];
   /**
    * Running count of cleared tiles per colour, added to by clearMatches.
    */
   static int[] colorCounts = new int[6];
   /**
    * Tiles left to deal per colour when initBoard draws without the queue.
    */
   private static int[] colorPool = new int[6];
   /**
    * Per-colour tile tally and clear count for the current chain; clearMatches shows how the two
    * differ.
    */
   static int[] colorScore = new int[6];
   static int[] colorBatches = new int[6];
   
   /**
    * Rows of moveList filled so far during a planAiMove scan.
    */
   private static int moveCount = 0;
   /**
    * Board state reported by getPhase; the values it takes are listed there.
    */
   private static int phase = 0;
   private static int verticalRun = 0;
   private static int horizontalRun = 0;
   /**
    * Pulse counter for the cursor tile, wrapped at frameLimit by updateBoard.
    */
   private static int frameTick = 0;
   /**
    * Upper bound of frameTick; 0 until setCursor lands on a colour.
    */
   private static int frameLimit = 0;
   private static int scanStep = 0;
   /**
    * Pixel offsets of the two swapping tiles, set on each updateBoard call from swapProgress.
    */
   private static int fromOffsetX = 0;
   private static int fromOffsetY = 0;
   private static int toOffsetX = 0;
   private static int toOffsetY = 0;
   private static int swapProgress = 0;
   /**
    * Slide direction as seen from the from cell: 0 left, 1 up, 2 right, 3 down.
    */
   private static int swapDirection = -1;
   /**
    * Swap cells; -1979 before the first swap so drawBoard matches no cell.
    */
   private static int swapFromX = -1979;
   private static int swapFromY = -1979;
   private static int swapToX = -1979;
   private static int swapToY = -1979;
   private static boolean swapping = false;
   /**
    * Set when the slide completes; updateBoard then runs the line test once if checkAfterSwap
    * allows it.
    */
   private static boolean swapFinished = false;
   private static boolean checkAfterSwap = true;
   /**
    * The swap's two cells as x, y, colour; the colours are those from before the exchange until
    * updateBoard flips them.
    */
   private static int[][] swapPair = new int[2][3];
   
   /**
    * Highest move score and its row in moveList from the last scan.
    */
   private static int bestScore = 0;
   private static int bestIndex = 0;
   /**
    * Number of filled rows in moveList after the last scan.
    */
   private static int candidateCount = 0;
   /**
    * Row of moveList that executeAiMove will play.
    */
   private static int chosenMove = 0;
   private static int aiTimer = 0;
   private static boolean aiReady = false;
   /**
    * Set by clearMatches when a post-swap clear earns a turn; this class only ever sets it.
    */
   static boolean extraTurnEarned = false;
   static int extraTurnsGranted = 0;
   /**
    * Pixels the falling tiles have slid toward the next row, from 0 up to just below tileHeight.
    */
   private static int dropOffset = 0;
   /**
    * One past the highest explosion slot used so far; loops over the slots stop here.
    */
   private static int maxClearing = 0;
   private static boolean cascadeScanEnabled = true;
   
   /**
    * Last cell locked by toggleLock; updateBoard moves lastLockedY down with the tile as it falls.
    */
   private static int lastLockedX = -1;
   private static int lastLockedY = -1;
   private static int stepCount = 0;
   private static BoardGrid lockMarks;
   /**
    * Mode chosen by planAiMove, read by isAttacking and isDefending.
    */
   private static boolean attackMode = false;
   private static boolean defendMode = false;
   /**
    * Message box position, its age in updateMessage calls, and its text.
    */
   private static int messageX;
   private static int messageAge;
   private static String messageText;
   private static boolean messageShowing = false;
   /**
    * Set by requestAiPlan, cleared when planAiMove finishes a plan.
    */
   private static boolean aiPlanRequested = true;
   /**
    * When false, strategy 6 planning defends; see forbidAiAttack.
    */
   private static boolean aiAttackAllowed = true;
   /**
    * Message lifetime in updateMessage calls; half of it, 20, gates the speed reversal.
    */
   private static int messageDuration = 40;
   private static int messageHeight = 140;
   /**
    * Starts at the bottom edge, so the box begins just below the visible area.
    */
   private static int messageY = ScreenLayout.height;
   private static int messageSpeed = TextRenderer.lineHeight / 5;
   /**
    * Colours drawn by nextQueuedColor; queueSize bounds the random index.
    */
   private static int[] colorQueue = new int[6];
   private static int queueSize = 0;
   /**
    * On by default, so setNextColors or disableColorQueue should run before the first deal.
    */
   private static boolean useColorQueue = true;
   
   
   /**
    * Unlisted resolutions keep the field defaults above. swapSpeed drives the swap slide and
    * dropSpeed drives falling, both in pixels per update. The shiftX values nudge each colour's
    * sprite sideways.
    */
   public static void applyScreenSize(int width, int height) {
      // Logs the reported size to standard output. Each block below matches one exact width and
      // height pair; any other pair leaves every value unchanged, including the zero speeds.
      System.out.println(new StringBuffer().append("W *** ").append(width).append(" H *** ").append(height).toString());
      // Example: a 176 by 220 screen gets 18-pixel tiles and no sprite shifts, and moves 3 pixels
      // per update when swapping and 7 when dropping, so an 18-pixel slide takes 6 updates and a
      // one-row drop takes 3 (7, 14, 21).
      if(width == 176 && height == 220) {
         tileWidth = 18;
         tileHeight = 18;
         shiftX0 = 0;
         shiftX1 = 0;
         shiftX2 = 0;
         shiftX3 = 0;
         shiftX4 = 0;
         shiftX5 = 0;
         swapSpeed = 3;
         dropSpeed = 7;
      }

      if(width == 240 && height == 320) {
         tileWidth = 26;
         tileHeight = 26;
         shiftX0 = 0;
         shiftX1 = 0;
         shiftX2 = 0;
         shiftX3 = 0;
         shiftX4 = 0;
         shiftX5 = 0;
         swapSpeed = 3;
         dropSpeed = 7;
      }

      if(width == 240 && height == 400) {
         tileWidth = 27;
         tileHeight = 25;
         shiftX0 = 2;
         shiftX1 = 1;
         shiftX2 = 0;
         shiftX3 = 2;
         shiftX4 = 2;
         shiftX5 = 2;
         swapSpeed = 3;
         dropSpeed = 7;
      }

      if(width == 320 && height == 240) {
         tileWidth = 18;
         tileHeight = 18;
         shiftX0 = 0;
         shiftX1 = 0;
         shiftX2 = 0;
         shiftX3 = 0;
         shiftX4 = 0;
         shiftX5 = 0;
         swapSpeed = 3;
         dropSpeed = 7;
      }

      // At 320 by 480 the tiles are 36 pixels and three colours get their own sideways shifts,
      // including negative ones that move a sprite left.
      if(width == 320 && height == 480) {
         tileWidth = 36;
         tileHeight = 36;
         shiftX0 = 0;
         shiftX1 = 0;
         shiftX2 = 0;
         shiftX3 = 2;
         shiftX4 = -1;
         shiftX5 = -2;
         swapSpeed = 5;
         dropSpeed = 10;
      }

      if(width == 360 && height == 640) {
         tileWidth = 39;
         tileHeight = 39;
         shiftX0 = 0;
         shiftX1 = 0;
         shiftX2 = 0;
         shiftX3 = 0;
         shiftX4 = 0;
         shiftX5 = 0;
         swapSpeed = 8;
         dropSpeed = 10;
      }

      if(width == 480 && height == 800) {
         tileWidth = 52;
         tileHeight = 52;
         shiftX0 = 0;
         shiftX1 = 0;
         shiftX2 = 0;
         shiftX3 = 0;
         shiftX4 = 0;
         shiftX5 = 0;
         swapSpeed = 8;
         dropSpeed = 10;
      }

   }
   
   /**
    * Arms planAiMove; the flag stays set until a plan is actually made, so a request made during
    * an animation waits for phase 0.
    */
   static void requestAiPlan() {
      aiPlanRequested = true;
   }
   
   /**
    * Stops drawing and updating the message at once, wherever the box is; showMessage repositions
    * it the next time.
    */
   static void hideMessage() {
      messageShowing = false;
   }
   
   /**
    * Moves only in frames 1-3 and from frame 36 on, so the box rises, holds, then drops. The sign
    * flip needs messageAge >= messageDuration / 2 (20), so it only fires in the late window. With
    * messageHeight 140 the speed is 28: the box rises 84 px, then falls back until it hides at
    * frame 40.
    */
   static void updateMessage() {
      // Nothing moves or ages while no message is showing, so messageAge and messageY keep their
      // last values until showMessage resets them.
      if(!messageShowing) {
         return;
      }

      ++messageAge;
      if(messageAge < 4 || messageAge > 35) {
         if(messageSpeed > 0 && messageAge >= messageDuration >> 1) {
            messageSpeed = -messageSpeed;
         }

         messageY -= messageSpeed;
      }

      // Checked after the move, so the box still shifts on the frame in which it hides.
      if(messageAge >= messageDuration) {
         messageShowing = false;
      }

   }
   
   /**
    * Looks up the text by key in MainMidlet.textResources, centres it, and starts the box at the
    * bottom edge with a positive speed. Resetting messageSpeed matters because updateMessage
    * leaves it negative after each showing.
    */
   static void showMessage(String key) {
      messageText = MainMidlet.textResources.getString(key);
      // Shift binds more loosely than minus, so this is (width - text width) / 2; for a 240-pixel
      // screen and 100-pixel text, x is 70.
      messageX = ScreenLayout.width - TextRenderer.measureText(messageText, 1) >> 1;
      messageY = ScreenLayout.height;
      messageSpeed = messageHeight / 5;
      messageShowing = true;
      messageAge = 0;
   }
   
   /**
    * Paints the frame 10 pixels in from each side and messageHeight tall, with the text 2 pixels
    * below its top.
    */
   static void drawMessage(Graphics graphics) {
      if(!messageShowing) {
         return;
      } else {
         // Sets a full-screen clip so the box is not cut by any clip left over from earlier
         // drawing.
         graphics.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
         Resources.drawBoardFrame(10, messageY, ScreenLayout.width - 20, messageHeight, graphics);
         TextRenderer.drawText(messageText, messageX, messageY + 2, 1, graphics);
      }
   }

   /**
    * Fills all 72 cells, including hidden row 0, and frees every explosion slot. Cells come from
    * colorQueue when the queue is on, and otherwise from colorPool without replacement. Lines
    * already present on the new board are not checked here.
    */
   static void initBoard() {
      // A fresh BoardGrid drops any lock marks left from the previous board.
      lockMarks = new BoardGrid();
      int count = 72;
      int color = 0;

      // 72 tiles spread evenly over the six colours
      do {
         // Each call adds 12 to every colour's count on top of whatever is left, since colorPool
         // is not cleared here.
         ++colorPool[color];
         if(++color > 5) {
            color = 0;
         }
      } while(--count > 0);

      int x = 0;

      // The labelled loop first deals column by column, then moves on to free the explosion slots
      // and leaves through break setup.
      setup:
      while(true) {
         if(x < 8) {
            for(int y = 0; y < 9; ++y) {
               if(!useColorQueue) {
                  int picked;
                  // Retries until it picks a colour with tiles left; the pool holds at least 72
                  // tiles when a deal starts and the board has 72 cells, so it does not run dry
                  // during one deal.
                  do {
                     picked = RandomSource.nextInt(6);
                  } while(colorPool[picked] == 0);

                  colorPool[picked]--;
                  board[x][y] = picked;
               } else {
                  board[x][y] = nextQueuedColor();
               }
            }

            ++x;
            continue;
         }

         x = 0;

         while(true) {
            if(x >= 64) {
               break setup;
            }

            // Only x and y are reset; the age in column 2 is left as it is, and clearMatches sets
            // it to 0 when it reuses a slot.
            clearingCells[x][0] = -1979;
            clearingCells[x][1] = -1979;
            ++x;
         }
      }
   }

   /**
    * Turns the queue on and stores six colours. All six entries of colors are copied whatever
    * colorCount says, so the array must hold at least six, while colorCount becomes the bound
    * passed to RandomSource.nextInt in nextQueuedColor.
    */
   static final void setNextColors(int[] colors, int colorCount) {
      useColorQueue = true;
      queueSize = colorCount;
      colorQueue[0] = colors[0];
      colorQueue[1] = colors[1];
      colorQueue[2] = colors[2];
      colorQueue[3] = colors[3];
      colorQueue[4] = colors[4];
      colorQueue[5] = colors[5];
   }

   /**
    * Switches initBoard and the row-0 refill in updateBoard to plain random colours; initBoard
    * then deals from colorPool.
    */
   static final void disableColorQueue() {
      useColorQueue = false;
   }

   /**
    * Picks a queue entry at random; queueSize must be set by setNextColors before the queue is
    * used.
    */
   private static int nextQueuedColor() {
      return colorQueue[RandomSource.nextInt(queueSize)];
   }
   
   /**
    * Clears the per-column lowest empty rows so the next refreshFallState records them afresh; the
    * cascade scan only looks at columns that have a recorded row.
    */
   static void resetLowestEmptyRows() {
      IntArrayUtil.fillEmpty(lowestEmptyRow);
   }
   
   /**
    * Stops any fall or swap in progress and re-arms the after-swap check, without touching the
    * board, the offsets or phase.
    */
   static void resetState() {
      falling = false;
      swapping = false;
      swapFinished = false;
      checkAfterSwap = true;
      extraTurnsGranted = 0;
      stepCount = 0;
   }
   
   /**
    * Paints every non-empty cell, then the live explosions, inside a clip that leaves out the HUD
    * strip. Row y is drawn at hudHeight + (y - 1) * tileHeight, so row 0 sits above the clip and
    * stays hidden; with 26-pixel tiles, row 3 is drawn 52 pixels below the HUD.
    */
   static void drawBoard(Graphics graphics) {
      int shift = 0;
      graphics.setClip(0, ScreenLayout.hudHeight, ScreenLayout.width, ScreenLayout.height - ScreenLayout.hudHeight);

      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 9; ++y) {
            int locked = 0;
            int color;
            // Locked tiles carry colour + 10; stripping the 10 picks the sprite, and locked
            // records that the lock image goes on top.
            if((color = board[x][y]) > 9) {
               color -= 10;
               locked = 1;
            }

            // Resources.tileSprite is shared, so each cell sets both the sprite and its shift
            // before positioning it. An empty cell matches no colour here and is skipped below.
            if(color == 0) {
               Resources.tileSprite = Resources.liveSprite;
               shift = shiftX0;
            }

            if(color == 1) {
               Resources.tileSprite = Resources.shieldSprite;
               shift = shiftX1;
            }

            if(color == 2) {
               Resources.tileSprite = Resources.attackSprite;
               shift = shiftX2;
            }

            if(color == 3) {
               Resources.tileSprite = Resources.manaSprite;
               shift = shiftX3;
            }

            if(color == 4) {
               Resources.tileSprite = Resources.moneySprite;
               shift = shiftX4;
            }

            if(color == 5) {
               Resources.tileSprite = Resources.bustSprite;
               shift = shiftX5;
            }

            if(board[x][y] != -1979) {
               // The pulse animates only on a settled tile that matches the local cursor or
               // GameScreen's cursor. frameTick >> 2 with frameLimit 12 gives frames 0-3.
               if((x == cursorX || x == GameScreen.cursorCol) && (y == cursorY || y == GameScreen.cursorRow) && fallDistance[x][y] == 0) {
                  Resources.tileSprite.setFrame(frameTick >> 2);
               } else {
                  Resources.tileSprite.setFrame(0);
               }

               // A falling tile is drawn at its current row plus dropOffset, so it slides toward
               // the next row until updateBoard moves it there.
               if(fallDistance[x][y] != 0) {
                  Resources.tileSprite.setPosition(ScreenLayout.margin + x * tileWidth + shift, ScreenLayout.hudHeight + y * tileHeight + dropOffset - tileHeight);
               }

               if(fallDistance[x][y] == 0) {
                  if(!swapping) {
                     Resources.tileSprite.setPosition(ScreenLayout.margin + x * tileWidth + shift, ScreenLayout.hudHeight + y * tileHeight - tileHeight);
                  }

                  // While swapping, only the two swap cells get the slide offsets; updateBoard
                  // sets the offsets to 0 in the call that exchanges the cells, so the tiles land
                  // without a jump.
                  if(swapping) {
                     if((swapFromX != x || swapFromY != y) && (swapToX != x || swapToY != y)) {
                        Resources.tileSprite.setPosition(ScreenLayout.margin + x * tileWidth + shift, ScreenLayout.hudHeight + y * tileHeight - tileHeight);
                     }

                     if(swapFromX == x && swapFromY == y) {
                        Resources.tileSprite.setPosition(ScreenLayout.margin + x * tileWidth + shift + fromOffsetX, ScreenLayout.hudHeight + y * tileHeight - tileHeight + fromOffsetY);
                     }

                     if(swapToX == x && swapToY == y) {
                        Resources.tileSprite.setPosition(ScreenLayout.margin + x * tileWidth + shift + toOffsetX, ScreenLayout.hudHeight + y * tileHeight - tileHeight + toOffsetY);
                     }
                  }
               }

               Resources.tileSprite.paint(graphics);
               // The lock image follows the same three placement cases as the tile, shifted 1
               // pixel left and 1 pixel down.
               if(locked != 0) {
                  if(fallDistance[x][y] != 0) {
                     graphics.drawImage(Resources.lockItemImage, ScreenLayout.margin + x * tileWidth + shift - 1, ScreenLayout.hudHeight + y * tileHeight + dropOffset - tileHeight + 1, 0);
                  }

                  if(fallDistance[x][y] == 0) {
                     if(!swapping) {
                        graphics.drawImage(Resources.lockItemImage, ScreenLayout.margin + x * tileWidth + shift - 1, ScreenLayout.hudHeight + y * tileHeight - tileHeight + 1, 0);
                     }

                     if(swapping) {
                        if((swapFromX != x || swapFromY != y) && (swapToX != x || swapToY != y)) {
                           graphics.drawImage(Resources.lockItemImage, ScreenLayout.margin + x * tileWidth + shift - 1, ScreenLayout.hudHeight + y * tileHeight - tileHeight + 1, 0);
                        }

                        if(swapFromX == x && swapFromY == y) {
                           graphics.drawImage(Resources.lockItemImage, ScreenLayout.margin + x * tileWidth + shift + fromOffsetX - 1, ScreenLayout.hudHeight + y * tileHeight - tileHeight + fromOffsetY + 1, 0);
                        }

                        if(swapToX == x && swapToY == y) {
                           graphics.drawImage(Resources.lockItemImage, ScreenLayout.margin + x * tileWidth + shift + toOffsetX - 1, ScreenLayout.hudHeight + y * tileHeight - tileHeight + toOffsetY + 1, 0);
                        }
                     }
                  }
               }
            }
         }
      }

      // Explosions are drawn after all tiles so they cover them, and only slots below maxClearing
      // are scanned. The age runs from 0 to 11, so the frames run from 0 to 3.
      if(Resources.explosionSprite != null) {
         for(int i = 0; i < maxClearing; ++i) {
            if(clearingCells[i][0] != -1979) {
               Resources.explosionSprite.setFrame(clearingCells[i][2] / 3);
               Resources.explosionSprite.setPosition(ScreenLayout.margin + clearingCells[i][0] * tileWidth, ScreenLayout.hudHeight + clearingCells[i][1] * tileHeight - tileHeight);
               Resources.explosionSprite.paint(graphics);
            }
         }
      }

      // Restores the full-screen clip for whatever draws next.
      graphics.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
   }

   /**
    * Advances one animation step: the swap slide, the fall, explosion ages, the after-swap line
    * test, the tile pulse counter and the AI timer, in that order. Speeds are in pixels per call,
    * so the animation pace follows how often this is called.
    */
   static void updateBoard() {
      if(swapping) {
         // The slide advances by swapSpeed and completes at tileWidth, even for vertical swaps.
         // The two cells are exchanged only when it completes.
         swapProgress += swapSpeed;
         // Example: with tileWidth 26 and swapSpeed 3, progress reaches 27 on the ninth call, the
         // cells are exchanged and progress drops back to 0.
         if(swapProgress >= tileWidth) {
            swapProgress = 0;
            int swapped = board[swapFromX][swapFromY];
            board[swapFromX][swapFromY] = board[swapToX][swapToY];
            board[swapToX][swapToY] = swapped;
            swapFinished = true;
            swapping = false;
            phase = 0;
         }

         // Direction codes come from startSwap: 2 slides the from tile right, 0 left, 3 down and 1
         // up, and the to tile moves the opposite way.
         if(swapDirection == 2) {
            fromOffsetX = swapProgress;
            toOffsetX = -swapProgress;
         }

         if(swapDirection == 0) {
            fromOffsetX = -swapProgress;
            toOffsetX = swapProgress;
         }

         if(swapDirection == 1) {
            fromOffsetY = -swapProgress;
            toOffsetY = swapProgress;
         }

         if(swapDirection == 3) {
            fromOffsetY = swapProgress;
            toOffsetY = -swapProgress;
         }
      }

      int moved;
      int x;
      int y;
      if(falling) {
         moved = 0;
         dropOffset += dropSpeed;
         // A row step happens only once dropOffset covers a full tile. Example with tileHeight 26
         // and dropSpeed 7: 7, 14, 21, 28, so a step comes on every fourth call.
         if(dropOffset >= tileHeight) {
            dropOffset = 0;

            // Scanning bottom-up moves lower tiles first, so a tile moved into row y + 1 is not
            // visited again in this pass, and a column of falling tiles keeps its spacing.
            for(x = 7; x >= 0; --x) {
               for(y = 8; y >= 0; --y) {
                  if(fallDistance[x][y] != 0) {
                     // Passes each one-row move to lockMarks before the tile itself moves.
                     lockMarks.moveDown(x, y);
                     // The remaining distance travels with the tile: a tile that had 2 rows to
                     // fall lands in row y + 1 holding 1.
                     --fallDistance[x][y];
                     fallDistance[x][y + 1] = fallDistance[x][y];
                     board[x][y + 1] = board[x][y];
                     board[x][y] = -1979;
                     fallDistance[x][y] = 0;
                     // Keeps the last locked cell pointing at its tile while it falls.
                     if(x == lastLockedX && y == lastLockedY) {
                        lastLockedY++;
                     }

                     ++moved;
                  }
               }
            }

            // A step that moved nothing means the previous step settled every tile; only then does
            // the fall end.
            if(moved == 0) {
               falling = false;
               phase = 0;
               // clearColumn, clearRow, clearCell and clearAttackTiles turn this off, so their fall
               // does not trigger a cascade scan. It is turned back on after one settle.
               if(cascadeScanEnabled) {
                  int matched = 0;

                  for(x = 0; x < 8; ++x) {
                     int row;
                     // Only columns that had a hole are rescanned, from the lowest recorded empty
                     // row up to row 1, since those are the cells that moved or were refilled.
                     if((row = lowestEmptyRow[x]) != -1979) {
                        while(row >= 1) {
                           cellScratch[0][0] = x;
                           cellScratch[0][1] = row;
                           if(checkLine(cellScratch, 0, board[x][row])) {
                              matched = 1;
                           }

                           --row;
                        }
                     }
                  }

                  // clearMatches empties the matched cells, and refreshFallState below sees the
                  // holes and starts the next fall; this is how cascades chain.
                  if(matched != 0) {
                     clearMatches(false);
                  }

                  if(matched == 0) {
                     // Phase 2 reports that the chain ended with no further line.
                     phase = 2;
                  }

                  // Reset so the next fall records fresh lowest rows.
                  IntArrayUtil.fillEmpty(lowestEmptyRow);
               }

               cascadeScanEnabled = true;
            }

            // Refills hidden row 0 wherever it is empty after each row step, so new tiles enter
            // from above the visible area.
            for(x = 7; x >= 0; --x) {
               if(board[x][0] == -1979) {
                  if(!useColorQueue) {
                     board[x][0] = RandomSource.nextInt(6);
                  } else {
                     board[x][0] = nextQueuedColor();
                  }
               }
            }

            // Recomputes every distance after the move and the refill; any empty cell keeps
            // falling true for the next step.
            refreshFallState();
         }
      }

      // Ages every used explosion slot; after 12 calls the slot is freed for clearMatches to
      // reuse.
      for(int i = 0; i < maxClearing; ++i) {
         if(clearingCells[i][0] != -1979) {
            ++clearingCells[i][2];
            if(clearingCells[i][2] > 11) {
               clearingCells[i][0] = -1979;
               clearingCells[i][1] = -1979;
               clearingCells[i][2] = 0;
            }
         }
      }

      // swapPair holds the colours from before the swap. Exchanging them here makes each entry
      // hold the colour now at its cell, before checkLine tests it.
      // checkAfterSwap is false for a swap-back, so a reverted swap is not rechecked. Otherwise it
      // would bounce forever.
      if(swapFinished && checkAfterSwap) {
         swapFinished = false;
         int color = swapPair[0][2];
         swapPair[0][2] = swapPair[1][2];
         swapPair[1][2] = color;
         boolean firstMatched = checkLine(swapPair, 0, swapPair[0][2]);
         boolean secondMatched = checkLine(swapPair, 1, swapPair[1][2]);
         // checkLine queues cells into matchCells only when it finds a line, so nothing is left
         // queued on the swap-back branch.
         if(!firstMatched && !secondMatched) {
            // no match: swap the two tiles back
            startSwap(swapPair, false);
         } else {
            // A player swap starts a new chain: the per-colour scores, the batch counts and the
            // step count are reset before the first clear.
            for(int i = 0; i < 6; ++i) {
               colorScore[i] = 0;
               colorBatches[i] = 0;
            }

            stepCount = 0;
            clearMatches(true);
            // Starting at 0 makes the first drop begin flush with the tiles' cells.
            dropOffset = 0;
            refreshFallState();
         }
      }

      // frameTick counts from 0 to frameLimit and wraps; with frameLimit 12 that is 13 values, and
      // drawBoard's frameTick >> 2 turns them into frames 0 to 3.
      if(frameTick++ >= frameLimit) {
         frameTick = 0;
      }

      // aiTimer runs only after planAiMove has set aiReady; aiTimedOut reads it and resets it.
      if(aiReady) {
         ++aiTimer;
      }
   }
   
   /**
    * Unlocks (subtracts 10 from) up to six cells reported by lockMarks, then clears the marks. The
    * -1979 entries are unused slots.
    */
   static void unlockMarkedCells() {
      // Slots that collectMarked leaves untouched keep -1979 and are skipped below.
      int[][] marked = new int[6][2];

      for(int i = 0; i < 6; ++i) {
         marked[i][0] = -1979;
         marked[i][1] = -1979;
      }

      lockMarks.collectMarked(marked);

      for(int i = 5; i >= 0; --i) {
         // The > 9 test unlocks only cells that are still locked, so a tile already unlocked
         // through toggleLock is not pushed below its colour.
         if(marked[i][0] != -1979 && marked[i][1] != -1979 && board[marked[i][0]][marked[i][1]] > 9) {
            board[marked[i][0]][marked[i][1]] -= 10;
         }
      }

      // Replacing the grid discards every mark at once.
      lockMarks = new BoardGrid();
   }

   /**
    * Counts how many cells of color lie in a straight line from (x, y) stepping by (dx, dy),
    * recursing one cell at a time. It returns -1 when the first cell is off the board, in row 0 or
    * of another colour, and otherwise the length reached. Example: two matching cells then a
    * mismatch give 1, then 2, then -1, so the result is 2. Locked tiles hold colour + 10 and so
    * end a run.
    */
   private static int countLine(int length, int color, int x, int y, int dx, int dy) {
      if(x < 0) {
         return -1;
      } else if(x > 7) {
         return -1;
      } else if(y < 1) {
         return -1;
      } else if(y > 8) {
         return -1;
      } else if(color != board[x][y]) {
         return -1;
      } else {
         int further;
         if((further = countLine(length + 1, color, x + dx, y + dy, dx, dy)) > length) {
            return further;
         }

         return length;
      }
   }

   /**
    * Moves the pulse cursor and restarts the pulse at frame 0. (-1, -1) clears it without reading
    * the board; any other pair must be a valid cell. Each colour 0 to 5 sets frameLimit to 12,
    * while a locked or empty cell keeps the previous limit.
    */
   static void setCursor(int x, int y) {
      cursorX = x;
      cursorY = y;
      frameTick = 0;
      if(x != -1 || y != -1) {
         int color;
         if((color = board[x][y]) == 0) {
            frameLimit = 12;
         }

         if(color == 1) {
            frameLimit = 12;
         }

         if(color == 2) {
            frameLimit = 12;
         }

         if(color == 3) {
            frameLimit = 12;
         }

         if(color == 4) {
            frameLimit = 12;
         }

         if(color == 5) {
            frameLimit = 12;
         }

      }
   }

   /**
    * Begins sliding two cells given as rows of x, y and colour. The cells should be neighbours
    * along one axis, since the later direction tests override the earlier ones when both axes
    * differ. It clears queued matches and recorded empty rows, and while a swap is already running
    * it ignores the request, leaving phase at 1.
    */
   static void startSwap(int[][] pair, boolean checkAfter) {
      phase = 1;
      IntArrayUtil.fillEmpty(matchCells);
      IntArrayUtil.fillEmpty(lowestEmptyRow);
      if(!swapping) {
         swapFromX = pair[0][0];
         swapFromY = pair[0][1];
         swapToX = pair[1][0];
         swapToY = pair[1][1];
         if(swapFromX < swapToX) {
            swapDirection = 2;
         }

         if(swapFromX > swapToX) {
            swapDirection = 0;
         }

         if(swapFromY < swapToY) {
            swapDirection = 3;
         }

         if(swapFromY > swapToY) {
            swapDirection = 1;
         }

         // The colours copied here are those from before the exchange; updateBoard flips them
         // after the slide. pair may be swapPair itself, as in a swap-back, in which case each
         // entry is copied onto itself.
         for(int i = 0; i < 2; ++i) {
            swapPair[i][0] = pair[i][0];
            swapPair[i][1] = pair[i][1];
            swapPair[i][2] = pair[i][2];
         }

         checkAfterSwap = checkAfter;
         swapFinished = false;
         swapping = true;
         // Phase 3 covers the slide and any fall that follows it.
         phase = 3;
      }

   }

   /**
    * Empties every queued cell and starts its explosion. It also counts cleared tiles per colour.
    * afterSwap is true only for the clear that directly follows a player swap.
    */
   private static void clearMatches(boolean afterSwap) {
      // matchCells must hold a -1979 before its 64th entry; each consumed entry is reset, so the
      // list is empty for the next checkLine.
      int index = 0;
      int[] clearedColors = new int[6];

      while(matchCells[index] != -1979) {
         // cells are stored as x * 9 + y
         int x = matchCells[index] / 9;
         int y = matchCells[index] % 9;
         int color = board[x][y];
         // This class never resets colorCounts, so it is a running total. In a post-swap clear, a
         // colour whose total is at least 4 earns one extra turn, and extraTurnsGranted blocks any
         // more until resetState sets it back to 0.
         colorCounts[board[x][y]]++;
         if(extraTurnsGranted == 0 && afterSwap && colorCounts[board[x][y]] >= 4) {
            extraTurnEarned = true;
            ++extraTurnsGranted;
         }

         board[x][y] = -1979;

         int slot;
         // Takes the first free explosion slot; the 64 slots cover every visible cell, and
         // maxClearing is raised so updateBoard and drawBoard scan far enough.
         for(slot = 0; clearingCells[slot][0] != -1979; ++slot) {
            ;
         }

         clearingCells[slot][0] = x;
         clearingCells[slot][1] = y;
         clearingCells[slot][2] = 0;
         if(maxClearing <= slot) {
            maxClearing = slot + 1;
         }

         matchCells[index] = -1979;
         ++index;
         // colorScore counts tiles only while colorBatches for that colour is 0, that is only in
         // the first clear of the chain that holds the colour; colorBatches then counts the clears
         // per colour. Example: a swap clears 3 colour-2 tiles, then a cascade clears 3 more,
         // leaving colorScore[2] at 3 and colorBatches[2] at 2.
         clearedColors[color] = 1;
         if(colorBatches[color] == 0) {
            ++colorScore[color];
         }
      }

      for(int i = 0; i < 6; ++i) {
         if(clearedColors[i] == 1) {
            ++colorBatches[i];
         }
      }

      // stepCount counts the clear steps in the current chain; a player swap resets it to 0.
      ++stepCount;
   }
   
   /**
    * For each column, records the lowest empty row the first time one is found (lowestEmptyRow must
    * have been reset to -1979). It also sets each tile's fall distance to the number of empty
    * cells under it. Any empty cell starts a fall.
    */
   private static void refreshFallState() {
      for(int x = 0; x < 8; ++x) {
         // Scanning upward from row 8 makes emptyBelow the number of holes under each tile.
         // Example: with rows 8 and 6 empty and tiles in rows 7 and 5, the tile in row 7 gets 1
         // and the one in row 5 gets 2.
         int emptyBelow = 0;

         for(int y = 8; y >= 0; --y) {
            if(board[x][y] == -1979) {
               if(lowestEmptyRow[x] == -1979) {
                  lowestEmptyRow[x] = y;
               }

               ++emptyBelow;
               falling = true;
               phase = 3;
            } else {
               // Only tiles are written; empty cells keep whatever distance they held before.
               fallDistance[x][y] = emptyBelow;
            }
         }
      }

   }

   /**
    * Tests whether cell `index` of `cells`, given colour `color`, would sit in a line of 3 or
    * more. If so, it queues the line's cells into matchCells. Up stops at row 1, so spawn row 0
    * never matches.
    */
   private static boolean checkLine(int[][] cells, int index, int color) {
      // a locked tile (colour + 10) never matches
      if(color > 9) {
         return false;
      }

      // The scan state lives in shared static fields, so it is reset on each call. The tested cell
      // itself is not read from the board, which lets the caller test a given colour at that cell.
      scanUp = true;
      scanDown = true;
      scanLeft = true;
      scanRight = true;
      countLeft = 0;
      countRight = 0;
      countUp = 0;
      countDown = 0;
      verticalRun = 0;
      horizontalRun = 0;
      scanStep = 0;
      IntArrayUtil.fillEmpty(upDownCells);
      IntArrayUtil.fillEmpty(leftRightCells);

      int more;
      // Each pass widens every still-open direction by one cell; a direction closes at the board
      // edge, at row 0 or at the first other colour, and the loop ends when all four are closed.
      do {
         if(scanUp || scanDown || scanLeft || scanRight) {
            ++scanStep;
         }

         if(cells[index][1] - scanStep >= 1 && scanUp) {
            if(board[cells[index][0]][cells[index][1] - scanStep] == color) {
               ++countUp;
               // Cells are coded as x * 9 + y, written as (x << 3) + x + y; example: cell (3, 5)
               // is 32.
               IntArrayUtil.addUnique(upDownCells, (cells[index][0] << 3) + cells[index][0] + (cells[index][1] - scanStep));
            } else {
               scanUp = false;
            }
         } else {
            scanUp = false;
         }

         if(cells[index][1] + scanStep <= 8 && scanDown) {
            if(board[cells[index][0]][cells[index][1] + scanStep] == color) {
               ++countDown;
               IntArrayUtil.addUnique(upDownCells, (cells[index][0] << 3) + cells[index][0] + (cells[index][1] + scanStep));
            } else {
               scanDown = false;
            }
         } else {
            scanDown = false;
         }

         if(cells[index][0] - scanStep >= 0 && scanLeft) {
            if(board[cells[index][0] - scanStep][cells[index][1]] == color) {
               ++countLeft;
               IntArrayUtil.addUnique(leftRightCells, (cells[index][0] - scanStep << 3) + (cells[index][0] - scanStep) + cells[index][1]);
            } else {
               scanLeft = false;
            }
         } else {
            scanLeft = false;
         }

         if(cells[index][0] + scanStep <= 7 && scanRight) {
            if(board[cells[index][0] + scanStep][cells[index][1]] == color) {
               ++countRight;
               IntArrayUtil.addUnique(leftRightCells, (cells[index][0] + scanStep << 3) + (cells[index][0] + scanStep) + cells[index][1]);
            } else {
               scanRight = false;
            }
         } else {
            scanRight = false;
         }

         // Runs include the centre cell. Example: 1 up and 1 down gives verticalRun 3. A line
         // of exactly three matches.
         if(!scanUp && !scanDown && !scanLeft && !scanRight) {
            verticalRun = countUp + countDown + 1;
            horizontalRun = countLeft + countRight + 1;
            // The centre uses the same code and is queued with each qualifying line; a cross or
            // corner shape that meets both thresholds queues both lines.
            int center = (cells[index][0] << 3) + cells[index][0] + cells[index][1];
            if(verticalRun >= 3) {
               IntArrayUtil.addUnique(matchCells, center);

               for(int k = 0; k < verticalRun; ++k) {
                  // Only collected entries are non-negative, so this test skips the unfilled
                  // slots.
                  if(upDownCells[k] >= 0) {
                     IntArrayUtil.addUnique(matchCells, upDownCells[k]);
                  }
               }
            }

            if(horizontalRun >= 3) {
               IntArrayUtil.addUnique(matchCells, center);

               for(int k = 0; k < horizontalRun; ++k) {
                  if(leftRightCells[k] >= 0) {
                     IntArrayUtil.addUnique(matchCells, leftRightCells[k]);
                  }
               }
            }

            more = 0;
         } else {
            more = 1;
         }
      } while(more != 0);

      // matchCells keeps what this call queued, together with what earlier calls queued, until
      // clearMatches consumes it.
      if(verticalRun >= 3 || horizontalRun >= 3) {
         return true;
      }

      return false;
   }
   
   /**
    * Forces phase 0, the only phase in which planAiMove will plan.
    */
   static final void resetPhase(int value) {
      phase = 0;
   }

   /**
    * Phase values set in this class: 0 after a slide or fall finishes and from resetPhase, 1 when
    * a swap is requested or a plan is made, 3 while a swap runs or tiles fall, and 2 when a settle
    * finds no new line.
    */
   static final int getPhase() {
      return phase;
   }

   /**
    * Lists every one-step move that makes a line, retrying with a new board until one exists. It
    * then picks a move into chosenMove and sets the hint cell. It runs only when a plan was
    * requested (aiPlanRequested) and the board is in phase 0, and it clears the request itself.
    */
   static void planAiMove() {
      if(!aiPlanRequested) {
         return;
      }

      if(phase != 0) {
         return;
      }

      int[] movesPerColor = new int[6];
      int total = 0;
      // The best values are reset once; a re-dealt board starts with no candidates, so the next
      // pass simply overwrites them.
      bestScore = 0;
      bestIndex = 0;
      chosenMove = 0;
      candidateCount = 0;

      do {
         moveCount = 0;

         // Marking column 0 of every row as empty lets executeAiMove detect an entry with no move.
         for(int i = 0; i < 50; ++i) {
            moveList[i][0] = -1979;
         }

         for(int color = 0; color < 6; ++color) {
            int leftRun = 0;
            int rightRun = 0;
            int upRun = 0;
            int downRun = 0;

            // Rows run from 8 down to 1, so tiles in hidden row 0 are never moved.
            for(int x = 7; x >= 0; --x) {
               for(int y = 8; y >= 1; --y) {
                  if(board[x][y] == color) {
                     int score;
                     // move the tile one step right
                     if(x < 7 && board[x][y] != board[x + 1][y]) {
                        rightRun = countLine(1, color, x + 2, y, 1, 0);
                        upRun = countLine(1, color, x + 1, y - 1, 0, -1);
                        downRun = countLine(1, color, x + 1, y + 1, 0, 1);
                        score = 0;
                        if(upRun >= 1 && downRun >= 1) {
                           score = upRun + downRun;
                           if(rightRun > 1) {
                              score += rightRun;
                           }
                        } else {
                           if(rightRun > 1) {
                              score = rightRun;
                           }

                           if(upRun > 1) {
                              score += upRun;
                           }

                           if(downRun > 1) {
                              score += downRun;
                           }
                        }

                        if(score != 0) {
                           // Columns: 0 colour, 1 direction (0 left, 1 up, 2 right, 3 down, the
                           // same codes startSwap derives), 2 and 3 the cell, 4 the score, and 5
                           // to 8 the right, left, up and down runs.
                           moveList[moveCount][0] = color;
                           moveList[moveCount][1] = 2;
                           moveList[moveCount][2] = x;
                           moveList[moveCount][3] = y;
                           moveList[moveCount][4] = score;
                           moveList[moveCount][5] = rightRun;
                           moveList[moveCount][6] = leftRun;
                           moveList[moveCount][7] = upRun;
                           moveList[moveCount][8] = downRun;
                           // <= lets a later candidate with an equal score take bestIndex.
                           if(bestScore <= score) {
                              bestScore = score;
                              bestIndex = moveCount;
                           }

                           candidateCount = moveCount + 1;
                           ++moveCount;
                        }
                     }

                     // move the tile one step left
                     if(x > 0 && board[x][y] != board[x - 1][y]) {
                        leftRun = countLine(1, color, x - 2, y, -1, 0);
                        upRun = countLine(1, color, x - 1, y - 1, 0, -1);
                        downRun = countLine(1, color, x - 1, y + 1, 0, 1);
                        score = 0;
                        if(upRun >= 1 && downRun >= 1) {
                           score = upRun + downRun;
                           if(leftRun > 1) {
                              score += leftRun;
                           }
                        } else {
                           if(leftRun > 1) {
                              score = leftRun;
                           }

                           if(upRun > 1) {
                              score += upRun;
                           }

                           if(downRun > 1) {
                              score += downRun;
                           }
                        }

                        if(score >= 1) {
                           moveList[moveCount][0] = color;
                           moveList[moveCount][1] = 0;
                           moveList[moveCount][2] = x;
                           moveList[moveCount][3] = y;
                           moveList[moveCount][4] = score;
                           moveList[moveCount][5] = rightRun;
                           moveList[moveCount][6] = leftRun;
                           moveList[moveCount][7] = upRun;
                           moveList[moveCount][8] = downRun;
                           if(bestScore <= score) {
                              bestScore = score;
                              bestIndex = moveCount;
                           }

                           candidateCount = moveCount + 1;
                           ++moveCount;
                        }
                     }

                     // move the tile one step down
                     if(y < 8 && board[x][y] != board[x][y + 1]) {
                        // Moving down puts the tile at y + 1; it scores a row through that cell
                        // from both sides, or a column continuing below it from y + 2.
                        leftRun = countLine(1, color, x - 1, y + 1, -1, 0);
                        rightRun = countLine(1, color, x + 1, y + 1, 1, 0);
                        downRun = countLine(1, color, x, y + 2, 0, 1);
                        score = 0;
                        if(leftRun >= 1 && rightRun >= 1) {
                           score = leftRun + rightRun;
                           if(downRun > 1) {
                              score += downRun;
                           }
                        } else {
                           if(leftRun > 1) {
                              score = leftRun;
                           }

                           if(rightRun > 1) {
                              score += rightRun;
                           }

                           if(downRun > 1) {
                              score += downRun;
                           }
                        }

                        if(score != 0) {
                           moveList[moveCount][0] = color;
                           moveList[moveCount][1] = 3;
                           moveList[moveCount][2] = x;
                           moveList[moveCount][3] = y;
                           moveList[moveCount][4] = score;
                           moveList[moveCount][5] = rightRun;
                           moveList[moveCount][6] = leftRun;
                           moveList[moveCount][7] = upRun;
                           moveList[moveCount][8] = downRun;
                           if(bestScore <= score) {
                              bestScore = score;
                              bestIndex = moveCount;
                           }

                           candidateCount = moveCount + 1;
                           ++moveCount;
                        }
                     }

                     // move the tile one step up
                     if(y > 1 && board[x][y] != board[x][y - 1]) {
                        // Moving up is offered only from row 2 downward, so no tile is moved into
                        // hidden row 0.
                        leftRun = countLine(1, color, x - 1, y - 1, -1, 0);
                        rightRun = countLine(1, color, x + 1, y - 1, 1, 0);
                        upRun = countLine(1, color, x, y - 2, 0, -1);
                        score = 0;
                        if(leftRun >= 1 && rightRun >= 1) {
                           score = leftRun + rightRun;
                           if(upRun > 1) {
                              score += upRun;
                           }
                        } else {
                           if(leftRun > 1) {
                              score = leftRun;
                           }

                           if(rightRun > 1) {
                              score += rightRun;
                           }

                           if(upRun > 1) {
                              score += upRun;
                           }
                        }

                        if(score != 0) {
                           moveList[moveCount][0] = color;
                           moveList[moveCount][1] = 1;
                           moveList[moveCount][2] = x;
                           moveList[moveCount][3] = y;
                           moveList[moveCount][4] = score;
                           moveList[moveCount][5] = rightRun;
                           moveList[moveCount][6] = leftRun;
                           moveList[moveCount][7] = upRun;
                           moveList[moveCount][8] = downRun;
                           if(bestScore <= score) {
                              bestScore = score;
                              bestIndex = moveCount;
                           }

                           candidateCount = moveCount + 1;
                           ++moveCount;
                        }
                     }
                  }
               }
            }

            movesPerColor[color] = moveCount - total;
            total = moveCount;
         }

         // no move possible: deal a new board
         if(total == 0) {
            // A new deal can itself contain no move, so the loop repeats until some line can be
            // made.
            initBoard();
         }
      } while(total == 0);

      // The request is consumed only here, once a move list exists; defending is the default
      // unless strategy 6 decides otherwise.
      aiPlanRequested = false;
      System.out.println("aplikovana AI");
      attackMode = false;
      defendMode = true;
      phase = 1;
      // Strategy 6 weighs the fight: colorStats holds, per colour, the number of candidate moves
      // and the best score, and damage and shield gains are estimated from the best attack and
      // shield scores plus 1.
      if(Battle.aiStrategy == 6) {
         int[][] colorStats = new int[6][2];
         int[] colorMoves = new int[6];

         for(int color = 0; color < 6; ++color) {
            colorMoves[color] = 0;
         }

         for(int move = 0; move < candidateCount; ++move) {
            int color = moveList[move][0];
            ++colorStats[color][0];
            if(colorStats[color][1] <= moveList[move][4]) {
               colorStats[color][1] = moveList[move][4];
            }
         }

         int topScore = moveList[bestIndex][4];
         int bestValue = 0;
         int bestMove = 0;
         int spellCost = Battle.getSpellCost();
         int life = Battle.getHp();
         int lifePercent = Battle.getHpPercent();
         int manaPercent = Battle.getMpPercent();
         int shield = Battle.getChargeLevel();
         int attackDamage = Battle.computeAttackDamage(colorStats[2][1] + 1);
         int shieldGain = Battle.computeCharge(colorStats[1][1] + 1);
         int opponentLife = BattleStats.getHealth();
         int opponentShield = BattleStats.getSpecial();
         int opponentDamage = BattleStats.getReducedDamage(colorStats[2][1] + 1);
         int opponentShieldGain = BattleStats.computeShieldGain(colorStats[1][1] + 1);
         int attackWeight = 4;
         int shieldWeight = 3;
         int lifeWeight = 2;
         int manaWeight = 1;
         int skillsWeight = 0;
         int expWeight = 0;
         int magicWeight = 0;
         // Bonuses of 100 mark urgent cases: a kill is possible, a shield would fill to 100 while
         // life is at risk, life is at risk without enough shield, or the spell is affordable.
         if(opponentLife <= attackDamage && opponentShield < 100) {
            attackWeight += 100;
         }

         if(life <= opponentDamage && shield < 100 && shield + shieldGain >= 100) {
            shieldWeight += 100;
         }

         if(life <= opponentDamage && shield + opponentShieldGain < 100) {
            lifeWeight += 100;
         }

         if(spellCost <= Battle.getMp()) {
            manaWeight += 100;
         }

         if(opponentShield >= 100) {
            attackWeight += 50;
         }

         if(shield < 100 && shield + shieldGain >= 100) {
            shieldWeight += 50;
         }

         for(int move = 0; move < candidateCount; ++move) {
            ++colorMoves[moveList[move][0]];
         }

         attackMode = false;
         defendMode = false;
         // When the best move scores more than 2, which is a line of four or more, the colours
         // whose best score equals it get an extra bonus.
         if(topScore > 2) {
            if(colorMoves[2] != 0) {
               attackWeight += 25;
            }

            for(int color = 0; color < 6; ++color) {
               if(topScore == colorStats[color][1]) {
                  if(color == 0 && lifePercent < 80) {
                     lifeWeight += 25;
                  }

                  if(color == 1) {
                     shieldWeight += 25;
                  }

                  if(color == 2) {
                     attackWeight += 10;
                  }

                  if(color == 3 && manaPercent < 80) {
                     manaWeight += 25;
                  }
               }
            }
         }

         if(manaPercent < 50) {
            manaWeight += 15;
         }

         if(lifePercent < 50) {
            lifeWeight += 30;
         }

         int attackTiles = 0;

         for(int x = 7; x >= 0; --x) {
            for(int y = 8; y >= 1; --y) {
               if(board[x][y] == 2) {
                  ++attackTiles;
               }
            }
         }

         if(colorMoves[0] != 0) {
            lifeWeight += 5;
            if(lifePercent < 90) {
               lifeWeight += 15;
            }
         }

         if(colorMoves[2] == 0 && Battle.hasEnoughMp() && opponentLife <= attackDamage && opponentShield < 100) {
            magicWeight += 90;
         }

         // The level bands are joined by or, so the first one that fits randomises the weights;
         // for example, level 12 with roll 10 passes through level < 20 and roll <= 15. Attack is
         // re-rolled only below level 5.
         int roll = RandomSource.nextInt(100);
         int randomized = 0;
         // weaker levels sometimes pick at random
         if(Battle.getLevel() < 5 && roll <= 60 || Battle.getLevel() < 10 && roll <= 40 || Battle.getLevel() < 20 && roll <= 15 || Battle.getLevel() < 30 && roll <= 5 || Battle.getLevel() < 40 && roll <= 1) {
            if(Battle.getLevel() < 5) {
               attackWeight = RandomSource.nextInt(10);
            }

            shieldWeight = RandomSource.nextInt(10);
            lifeWeight = RandomSource.nextInt(10);
            manaWeight = RandomSource.nextInt(10);
            randomized = 1;
         }

         // Randomised weights get smaller availability bonuses; on stages 29 and 54, attack tiles
         // count for nothing and mana gets 50.
         if(randomized == 0) {
            if(colorMoves[1] != 0) {
               shieldWeight += 15;
            }

            if(colorMoves[2] != 0) {
               attackWeight += 15;
               if(isSpecialStage()) {
                  attackWeight = 0;
               }
            }

            if(colorMoves[3] != 0) {
               if(isSpecialStage()) {
                  manaWeight += 50;
               } else {
                  manaWeight += 5;
               }
            }

            if(colorMoves[4] != 0) {
               skillsWeight += 5;
            }

            if(colorMoves[5] != 0) {
               expWeight += 5;
            }
         } else {
            if(colorMoves[1] != 0) {
               shieldWeight += 5;
            }

            if(colorMoves[2] != 0) {
               attackWeight += 5;
               if(isSpecialStage()) {
                  attackWeight = 0;
               }
            }

            if(colorMoves[3] != 0) {
               if(isSpecialStage()) {
                  manaWeight += 50;
               } else {
                  manaWeight += 5;
               }
            }

            if(colorMoves[4] != 0) {
               skillsWeight += 5;
            }

            if(colorMoves[5] != 0) {
               expWeight += 5;
            }
         }

         if(isStage14()) {
            skillsWeight += 100;
         }

         // Each comparison uses <=, so ties go to the later colour in the order life, mana,
         // attack, shield, skills, exp. With the starting weights 4, 3, 2 and 1 and no bonus,
         // attack (colour 2) wins.
         int bestWeight = -1;
         int chosenColor = -1;
         if(bestWeight <= lifeWeight) {
            bestWeight = lifeWeight;
            chosenColor = 0;
         }

         if(bestWeight <= manaWeight) {
            bestWeight = manaWeight;
            chosenColor = 3;
         }

         if(bestWeight <= attackWeight) {
            bestWeight = attackWeight;
            chosenColor = 2;
         }

         if(bestWeight <= shieldWeight) {
            bestWeight = shieldWeight;
            chosenColor = 1;
         }

         if(bestWeight <= skillsWeight) {
            bestWeight = skillsWeight;
            chosenColor = 4;
         }

         if(bestWeight <= expWeight) {
            bestWeight = expWeight;
            chosenColor = 5;
         }

         System.out.println("--------------------");
         System.out.println(new StringBuffer().append("iAttack: ").append(attackWeight).toString());
         System.out.println(new StringBuffer().append("iShield: ").append(shieldWeight).toString());
         System.out.println(new StringBuffer().append("iLife: ").append(lifeWeight).toString());
         System.out.println(new StringBuffer().append("iMana: ").append(manaWeight).toString());
         System.out.println(new StringBuffer().append("iSkills: ").append(skillsWeight).toString());
         System.out.println(new StringBuffer().append("iExp: ").append(expWeight).toString());
         System.out.println(new StringBuffer().append("iMagic: ").append(magicWeight).toString());

         // Picks the highest-scoring move of the chosen colour, with later ones winning ties; with
         // no move of that colour, bestMove stays 0, the first candidate.
         for(int move = 0; move < candidateCount; ++move) {
            if(moveList[move][0] == chosenColor && bestValue <= moveList[move][4]) {
               bestValue = moveList[move][4];
               bestMove = move;
            }
         }

         if(Battle.getLevel() < 15) {
            magicWeight = 0;
         }

         // With every weight low, attack mode is chosen only from level 14 up and only while
         // attack tiles remain on the board.
         if(attackWeight <= 4 && lifeWeight <= 15 && shieldWeight <= 50 && manaWeight <= 20) {
            if(attackTiles != 0) {
               if(Battle.getLevel() < 14) {
                  attackMode = false;
                  defendMode = true;
               } else {
                  attackMode = true;
                  defendMode = false;
               }
            }

            if(attackTiles == 0) {
               attackMode = false;
               defendMode = true;
            }
         } else {
            attackMode = false;
            defendMode = true;
         }

         if(magicWeight > bestWeight) {
            attackMode = true;
            defendMode = false;
         }

         // The checks below run in order and each one sets both flags, so the last one that
         // applies decides.
         if(attackMode && Battle.getLevel() < 5) {
            attackMode = false;
            defendMode = true;
         }

         if(!Battle.hasEnoughMp()) {
            attackMode = false;
            defendMode = true;
         }

         if(!aiAttackAllowed) {
            attackMode = false;
            defendMode = true;
         }

         if(isSpecialStage()) {
            if(Battle.hasEnoughMp()) {
               attackMode = true;
               defendMode = false;
            }

            if(isStage14()) {
               attackMode = false;
               defendMode = true;
            }
         }

         chosenMove = bestMove;
      }

      // Strategy 3 replaces the choice with chooseBestCandidate; any other strategy keeps
      // candidate 0 and defending.
      if(Battle.aiStrategy == 3) {
         chosenMove = chooseBestCandidate();
      }

      // The chosen cell becomes GameScreen's hint cell, and aiReady starts aiTimer counting.
      GameScreen.selectedCol = moveList[chosenMove][2];
      GameScreen.selectedRow = moveList[chosenMove][3];
      System.out.println("hmmm");
      aiReady = true;
      System.out.println("aplikovana AI - out()");
   }
   
   /**
    * Turns the planned entry into a swap pair with its neighbour in the stored direction and
    * starts a checked swap, clearing the hint first. An entry whose colour slot holds -1979 is
    * ignored.
    */
   static void executeAiMove() {
      if(moveList[chosenMove][0] == -1979) {
         return;
      } else {
         GameScreen.selectedCol = -1;
         GameScreen.selectedRow = -1;
         int x = moveList[chosenMove][2];
         int y = moveList[chosenMove][3];
         int direction = moveList[chosenMove][1];
         int[][] pair = new int[2][3];
         pair[0][0] = x;
         pair[0][1] = y;
         // The pair carries the colours from before the swap, as startSwap expects.
         pair[0][2] = board[pair[0][0]][pair[0][1]];
         if(direction == 0) {
            pair[1][0] = x - 1;
            pair[1][1] = y;
         }

         if(direction == 2) {
            pair[1][0] = x + 1;
            pair[1][1] = y;
         }

         if(direction == 1) {
            pair[1][0] = x;
            pair[1][1] = y - 1;
         }

         if(direction == 3) {
            pair[1][0] = x;
            pair[1][1] = y + 1;
         }

         pair[1][2] = board[pair[1][0]][pair[1][1]];
         startSwap(pair, true);
      }
   }
   
   /**
    * True only when GameCanvas reports node 14.
    */
   private static boolean isStage14() {
      if(GameCanvas.getCurrentNode() == 14) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True only on nodes 29 and 54.
    */
   private static boolean isSpecialStage() {
      if(GameCanvas.getCurrentNode() != 29 && GameCanvas.getCurrentNode() != 54) {
         return false;
      } else {
         return true;
      }
   }
   
   /**
    * Both this and isAttacking read the two flags set by planAiMove; with both flags false, or
    * both true, neither reports true.
    */
   static boolean isDefending() {
      if(!attackMode && defendMode) {
         return true;
      } else {
         return false;
      }
   }

   static boolean isAttacking() {
      if(attackMode && !defendMode) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true once aiTimer passes 10, that is on the 11th updateBoard call after planning when
    * the timer started at 0, and stops the timer so it fires once per plan.
    */
   static boolean aiTimedOut() {
      if(aiTimer > 10) {
         aiTimer = 0;
         aiReady = false;
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Makes strategy 6 planning defend, except where the later rule for stages 29 and 54 switches
    * it to attack.
    */
   static void forbidAiAttack() {
      aiAttackAllowed = false;
   }

   static void allowAiAttack() {
      aiAttackAllowed = true;
   }
   
   /**
    * Scores each candidate move from base, colour and shape points, with a column-run bonus, and
    * returns the index of the best, later ones winning ties. Colour weights depend on both
    * fighters' life percentages and the opponent's items 2 to 6.
    */
   private static int chooseBestCandidate() {
      int lifeWeight = 1;
      byte manaWeight = 1;
      byte attackWeight = 1;
      int shieldWeight = 1;
      int[][] scores = new int[candidateCount][2];
      int minX = 0;
      int maxX = 0;
      int minY = 0;
      int maxY = 0;
      int lifePercent = Battle.getHpPercent();
      int opponentLifePercent = BattleStats.getHealthPercent();
      int bestValue = 0;
      int bestCandidate = 0;
      int runCount = 0;
      int runLength = 0;
      int foundRuns = 0;

      // find vertical runs of equal tiles in every column
      for(int x = 0; x < 8; ++x) {
         lineInfo[x][0] = 0;
         lineInfo[x][1] = 0;
         lineInfo[x][2] = 0;
         lineInfo[x][3] = 0;

         // Compares each row with the one above it from row 7 up to row 0, so runLength counts
         // equal neighbouring pairs, and 2 means three tiles. Example: rows 3 to 5 equal, with
         // rows 2 and 6 different: the break at row 3 records the colour of row 4 and bottom row 5
         // in lineInfo[x][2] and [3].
         for(int y = 7; y >= 1; --y) {
            if(board[x][y] == board[x][y - 1]) {
               ++runLength;
            } else {
               if(runLength >= 2) {
                  ++runCount;
                  lineInfo[x][1] += runLength;
                  lineInfo[x][2] = board[x][y + 1];
                  lineInfo[x][3] = y + runLength;
                  foundRuns = 1;
               }

               runLength = 0;
            }
         }

         // A run still open after row 1 reaches row 0, so its bottom row is recorded as runLength.
         if(runLength >= 2) {
            ++runCount;
            lineInfo[x][1] += runLength;
            lineInfo[x][2] = board[x][1];
            lineInfo[x][3] = runLength;
            foundRuns = 1;
         }

         // [0] holds the number of runs found in the column and [1] their summed pair counts.
         lineInfo[x][0] = runCount;
         runCount = 0;
         runLength = 0;
      }

      // The life weight is 3 below 50 percent, 0 above 75 percent and 1 otherwise.
      if(lifePercent < 50) {
         lifeWeight = 3;
      }

      // BattleStats.getHealthPercent presumably tops out at 100, so this always applies.
      if(opponentLifePercent < 101) {
         attackWeight = 2;
         shieldWeight = 2;
      }

      if(opponentLifePercent < 50) {
         attackWeight += 2;
      }

      if(lifePercent > 75) {
         lifeWeight = 0;
      }

      // Item 3 adds 5 to attack; items 2, 4, 5 and 6 each add 1 to mana.
      for(int skill = 2; skill < 7; ++skill) {
         if(skill == 2 && BattleStats.hasItem(skill)) {
            ++manaWeight;
         }

         if(skill == 3 && BattleStats.hasItem(skill)) {
            attackWeight += 5;
         }

         if(skill == 4 && BattleStats.hasItem(skill)) {
            ++manaWeight;
         }

         if(skill == 5 && BattleStats.hasItem(skill)) {
            ++manaWeight;
         }

         if(skill == 6 && BattleStats.hasItem(skill)) {
            ++manaWeight;
         }
      }

      for(int move = 0; move < candidateCount; ++move) {
         scores[move][0] = move;
         // A score above 2 means four or more tiles in a line, worth 5 base points against 2.
         if(moveList[move][4] > 2) {
            scores[move][1] += 5;
         } else {
            scores[move][1] += 2;
         }

         if(moveList[move][0] == 0) {
            scores[move][1] += lifeWeight;
         }

         if(moveList[move][0] == 1) {
            scores[move][1] += shieldWeight;
         }

         if(moveList[move][0] == 2) {
            scores[move][1] += attackWeight;
         }

         if(moveList[move][0] == 3) {
            scores[move][1] += manaWeight;
         }

         // Colours 4 and 5 get no weight.

         int rightRun = moveList[move][5];
         int leftRun = moveList[move][6];
         int upRun = moveList[move][7];
         int downRun = moveList[move][8];
         // countLine returns -1 for no run, so these are clamped to 0, and an axis totalling under
         // 2 is dropped because it makes no line.
         if(rightRun == -1) {
            rightRun = 0;
         }

         if(leftRun == -1) {
            leftRun = 0;
         }

         if(upRun == -1) {
            upRun = 0;
         }

         if(downRun == -1) {
            downRun = 0;
         }

         int horizontal = rightRun + leftRun;
         int vertical = upRun + downRun;
         if(horizontal < 2) {
            rightRun = 0;
            leftRun = 0;
         }

         if(vertical < 2) {
            upRun = 0;
            downRun = 0;
         }

         // minX to maxX and minY to maxY span the cleared cells around the destination cell, which
         // is x - 1, y - 1, x + 1 or y + 1 for directions 0 to 3.
         if(moveList[move][1] == 0) {
            minX = Math.abs(moveList[move][2] - 1 - rightRun);
            maxX = Math.abs(moveList[move][2] - 1 + leftRun);
            minY = Math.abs(moveList[move][3] - upRun);
            maxY = Math.abs(moveList[move][3] + downRun);
         }

         if(moveList[move][1] == 1) {
            minX = Math.abs(moveList[move][2] - rightRun);
            maxX = Math.abs(moveList[move][2] + leftRun);
            minY = Math.abs(moveList[move][3] - 1 - upRun);
            maxY = Math.abs(moveList[move][3] - 1 + downRun);
         }

         if(moveList[move][1] == 2) {
            minX = Math.abs(moveList[move][2] + 1 - rightRun);
            maxX = Math.abs(moveList[move][2] + 1 + leftRun);
            minY = Math.abs(moveList[move][3] - upRun);
            maxY = Math.abs(moveList[move][3] + downRun);
         }

         if(moveList[move][1] == 3) {
            minX = Math.abs(moveList[move][2] - rightRun);
            maxX = Math.abs(moveList[move][2] + leftRun);
            minY = Math.abs(moveList[move][3] + 1 - upRun);
            maxY = Math.abs(moveList[move][3] + 1 + downRun);
         }

         // A span on both axes, a cross or corner clear, earns 5; a span across a row only earns
         // 1.
         if(minX != maxX && minY != maxY) {
            scores[move][1] += 5;
         }

         if(minX != maxX && minY == maxY) {
            ++scores[move][1];
         }

         // A column run lying wholly above the cleared span (bottom row < minY) within its columns
         // replaces the score rather than adding to it: the summed pair count times a colour
         // factor, which is 3 for colours 1 and 2, 2 for colours 0 and 3, and 1 for colours 4 and
         // 5.
         if(foundRuns != 0) {
            for(int column = 0; column < 8; ++column) {
               if(lineInfo[column][0] != 0 && column >= minX && column <= maxX && lineInfo[column][3] < minY) {
                  int factor = 0;
                  if(lineInfo[column][2] == 0) {
                     factor = 2;
                  }

                  if(lineInfo[column][2] == 1) {
                     factor = 3;
                  }

                  if(lineInfo[column][2] == 2) {
                     factor = 3;
                  }

                  if(lineInfo[column][2] == 3) {
                     factor = 2;
                  }

                  if(lineInfo[column][2] == 4) {
                     factor = 1;
                  }

                  if(lineInfo[column][2] == 5) {
                     factor = 1;
                  }

                  scores[move][1] = lineInfo[column][1] * factor;
               }
            }
         }

         if(bestValue <= scores[move][1]) {
            bestValue = scores[move][1];
            bestCandidate = move;
         }
      }

      return bestCandidate;
   }
 
   /**
    * Empties rows 1 to 8 of column x, keeping row 0, and starts a fall with the cascade scan
    * switched off for that settle.
    */
   static void clearColumn(int x) {
      for(int y = 1; y < 9; ++y) {
         board[x][y] = -1979;
      }

      cascadeScanEnabled = false;
      refreshFallState();
   }

   /**
    * Empties row y in all eight columns; the fall it starts skips the cascade scan.
    */
   static void clearRow(int y) {
      for(int x = 0; x < 8; ++x) {
         board[x][y] = -1979;
      }

      cascadeScanEnabled = false;
      refreshFallState();
   }

   /**
    * Empties one cell and starts a fall without a cascade scan.
    */
   static void clearCell(int x, int y) {
      board[x][y] = -1979;
      cascadeScanEnabled = false;
      refreshFallState();
   }

   /**
    * Empties every unlocked colour-2 tile in rows 1 to 8 and returns how many were emptied; locked
    * ones hold 12 and stay.
    */
   static int clearAttackTiles() {
      int cleared = 0;

      for(int x = 7; x >= 0; --x) {
         for(int y = 8; y >= 1; --y) {
            if(board[x][y] == 2) {
               board[x][y] = -1979;
               ++cleared;
            }
         }
      }

      cascadeScanEnabled = false;
      refreshFallState();
      return cleared;
   }

   /**
    * Toggles the lock: +10 locks a tile, and the cell is then tracked and marked in lockMarks.
    * Subtracting unlocks it.
    */
   static void toggleLock(int x, int y) {
      int color;
      // Values above 9 are locked and lose the 10. Colours 0 to 5 gain it, and the cell becomes
      // the last locked one, which updateBoard keeps following as the tile falls.
      if((color = board[x][y]) > 9) {
         board[x][y] -= 10;
      } else if(color < 9) {
         board[x][y] += 10;
         lastLockedX = x;
         lastLockedY = y;
         lockMarks.mark(x, y);
      }

   }
}
