/*
 * Runs one side-scrolling stealth map: a 1200 by 400 world split into four 100-unit rows of eight
 * 150-unit cells whose blocks use cell-local coordinates, plus an overlay of world-space ladders,
 * doors and terminals. loadStage builds the rows, overlay, enemies and player for stage 1, 2 or 3,
 * then replays unlocks from the player's flags. Each update, updatePlayer moves shuriken, enemies
 * and platforms, resolves dashes and landing, calls updateCamera and then applies the held keys.
 * render advances frameCount, which every timer here reads, and draws the visible cells of up to
 * two rows. applyUnlocks turns progress flags into abilities, door bits and new terminal kinds.
 */
package GameApplication.NinjaMission;

import java.util.Random;

import javax.microedition.lcdui.Image;

import IxneFen.GameScreen;
import IxneFen.GameEnvironment.Layer;
import IxneFen.GameEnvironment.Scene;
import IxneFen.GameEnvironment.GameObject2D.ActiveBlock;
import IxneFen.GameEnvironment.GameObject2D.Block;

/**
 * A Scene subclass that owns the loaded map, the player and the on-screen messages; every method
 * after loadStage assumes a map has been built.
 */
public class NinjaStage extends Scene {

   /**
    * Replaced on every map build by loadStage. updatePlayer, both camera methods and applyUnlocks
    * dereference it without a null check, so none of them may run before a stage has been loaded.
    */
   public NinjaPlayer player = null;
   /**
    * The canvas that owns progression (stage, bossMapStage, previousMapStage), state changes,
    * sound and the item display; this class reads and writes its fields directly rather than
    * through accessors.
    */
   private NinjaGameCanvas game = null;
   /**
    * The map currently built, 1 to 3, assigned at the end of each loadStage case; it starts at 1
    * before any load. It picks the background colour, the exit column and the sub-area branches of
    * applyUnlocks on the final stage.
    */
   private byte stageId = 1;
   /**
    * Indexed by stage number 0 to 4. loadStage sets the entry for 0 and for each map it builds,
    * and returns it as its result.
    */
   public boolean[] stageLoaded;
   /**
    * True while the view is catching up vertically with a player whose top or bottom lies outside
    * rowIndex; updateCamera sets it and clears it only when one of its snap conditions is met.
    */
   private boolean cameraMoving = false;
   /**
    * Gates the kind 5 and 6 moving platforms. Stage 2 loaded as the story stage starts with it
    * false, and its flags[1] terminal turns it back on through applyUnlocks.
    */
   private boolean platformsActive = true;
   /**
    * Seeded from the clock; in this class it only places the flash-grenade speckles in render.
    */
   public Random random = new Random(System.currentTimeMillis());
   /**
    * Started once by applyUnlocks on the final stage's third sub-area. While true, terminals skip
    * saving, a door whose link is -1 leads to state 85, and render draws the timer instead of
    * popups.
    */
   public boolean countdownActive = false;
   /**
    * The frameCount value when the countdown began; render turns the difference into seconds at
    * 120 ms per frame.
    */
   public int countdownStart = 0;
   /**
    * Index 0 is the stage title shown by showObjective; indexes 1 to 4 are the texts shown by the
    * terminals of kinds 4 to 8 and by the kind 11 pickup. loadStage rebuilds it only for the
    * current story stage or for stage 4, so other loads keep the previous array.
    */
   private String[][] messageTexts = null;
   private String[] currentMessage = null;
   /**
    * 0 shows nothing, 1 draws currentMessage as text lines, 2 draws the game's item display, and 3
    * draws a band and then falls through to 2. Each non-zero mode lasts 40 frames from
    * messageStart and then render resets it to 0.
    */
   public byte messageMode = 0;
   public int messageStart = 0;
   /**
    * One-line notice such as a missing key or a pickup count; render shows it for 40 frames from
    * popupStart, and only while no message mode or countdown is active.
    */
   private String popupText = null;
   private boolean popupVisible = false;
   private int popupStart = 0;
   /**
    * Slots 0 moving platform, 1 door02, 2 box, 3 map, 4 ladder, 5 and 6 alarms, 7 door01, 8 item
    * sheet, 9 light. loadStage derives many block sizes from these image dimensions, so replacing
    * an image moves the geometry with it.
    */
   public Image[] tileImages = null;
   /**
    * Loaded and released separately from the stage images by loadImages and releaseImages; render
    * draws the player only while this is non-null.
    */
   public Image[] ninjaImages = null;
   /**
    * Half the width of slot 4 is used as every soldier's width in loadStage.
    */
   public Image[] enemyImages = null;
   public Image camImage = null;
   public Image gunImage = null;

   /**
    * Passes the position and view size through to Scene with zeros in between; no rows, overlay or
    * player exist until loadStage runs.
    */
   public NinjaStage(short x, short y, short w, short h, NinjaGameCanvas canvasRef) {
      super(x, y, (short)0, (short)0, w, h);
      // One entry per stage id from 0 to 4, all false until loadStage marks them.
      this.stageLoaded = new boolean[5];
      this.stageLoaded[0] = false;
      this.stageLoaded[1] = false;
      this.stageLoaded[2] = false;
      this.stageLoaded[3] = false;
      this.stageLoaded[4] = false;
      this.game = canvasRef;
   }

   /**
    * Scrolls the view horizontally by scrollX and then nudges it 5 units toward the side the
    * player faces, clamps it to the world and hands both coordinates to updateCamera. updatePlayer
    * calls it with 0 on every update, so the nudge and the clamps run even when the player stands
    * still, and with 20 or 5 during dashes and walking.
    */
   public void scrollBy(short scrollX) {
      Layer currentLayer = this.rows[this.player.top / 100];
      if(scrollX > 0) {
         // A rightward scroll is ignored while the player's left edge is under 15, and a leftward
         // one while the right edge is past 1184, 15 short of the world's last x of 1199.
         if(this.player.left < 15) {
            return;
         }

         this.viewX += scrollX;
      } else if(scrollX < 0) {
         if(this.player.right > 1184) {
            return;
         }

         this.viewX += scrollX;
      }

      // Pose units below 5 face right. Unless the player is climbing (pose tens 3), a right-facing
      // player with at least 15 units between the view's left edge and the player's left edge
      // pulls the view 5 to the right; a left-facing one with 15 units of room on the right pulls
      // it 5 left. Example: viewX 100, player.left 130, facing right: 30 is at least 15, so viewX
      // becomes 105.
      if(this.player.pose % 10 < 5 && this.player.pose / 10 != 3) {
         if(this.player.left - this.viewX >= 15) {
            this.viewX += 5;
         }
      } else if(this.player.pose / 10 != 3 && this.viewX + this.viewWidth - this.player.right >= 15) {
         this.viewX -= 5;
      }

      // Keeps the view inside the world; with a view 176 wide the largest viewX is 1199 - 176 =
      // 1023. The lower clamp runs second, so it wins if the view is wider than the world.
      if(this.viewX + this.viewWidth >= 1199) {
         this.viewX = (short)(1199 - this.viewWidth);
      }

      if(this.viewX <= 0) {
         this.viewX = 0;
      }

      this.updateCamera(this.viewX, this.viewY);
   }

   /**
    * Applies x and y through Scene and then makes the view follow the player between rows: it
    * steps toward the player while the player is airborne or on an active block, snaps to a row
    * once aligned, and on leaving a row resets that row's soldiers and ammunition pickups.
    */
   public void updateCamera(short x, short y) {
      // Saved before anything runs because rowIndex is reassigned further down, and the reset loop
      // needs the row that was just left.
      byte previousRow = this.rowIndex;
      super.updateCamera(x, y);
      // The flag is set when either the player's top or bottom lies in a row other than rowIndex,
      // and stays set across calls until a snap below clears it.
      if(this.player.top / 100 != this.rowIndex) {
         this.cameraMoving = true;
      } else if(this.player.bottom / 100 != this.rowIndex) {
         this.cameraMoving = true;
      }

      if(this.cameraMoving) {
         if(this.player.top / 100 != this.rowIndex) {
            // A player in the air or on an ActiveBlock (ladder, moving platform, door, terminal)
            // is followed in steps. A player standing on a plain Block makes rowIndex jump
            // straight to the player's row.
            if(this.player.ground == null || this.player.ground instanceof ActiveBlock) {
               // Two 8-unit steps per call, each comparing the player's vertical midpoint with the
               // view's. Scene's camera update runs in between, so the second step compares
               // against the refreshed viewBottom; the view moves at most 16 per call. Example:
               // player midpoint 250 and view midpoint 200 move viewY down by 8 twice.
               if((this.player.bottom + this.player.top) / 2 > (this.viewY + this.viewBottom) / 2) {
                  this.viewY = (short)(this.viewY + 8);
               } else if((this.player.bottom + this.player.top) / 2 < (this.viewY + this.viewBottom) / 2) {
                  this.viewY = (short)(this.viewY - 8);
               }

               super.updateCamera(this.viewX, this.viewY);
               if((this.player.bottom + this.player.top) / 2 > (this.viewY + this.viewBottom) / 2) {
                  this.viewY = (short)(this.viewY + 8);
               } else if((this.player.bottom + this.player.top) / 2 < (this.viewY + this.viewBottom) / 2) {
                  this.viewY = (short)(this.viewY - 8);
               }

               // Snaps only when the row below rowIndex exists and its bottom already lies inside
               // the view: viewY becomes that bottom minus viewHeight, for example 399 - 80 = 319,
               // and rowIndex is taken from the player's top.
               if(this.rowIndex + 1 < this.rows.length && this.rows[this.rowIndex + 1].bottom <= this.viewBottom) {
                  this.viewY = (short)(this.rows[this.rowIndex + 1].bottom - this.viewHeight);
                  this.cameraMoving = false;
                  this.rowIndex = (byte)(this.player.top / 100);
               }
            } else {
               this.rowIndex = (byte)(this.player.top / 100);
            }

            // leaving a row resets its soldiers and respawns its pickups
            if(previousRow != this.rowIndex) {
               // Runs only when rowIndex really changed. Each cell of the row left behind gets its
               // kind 1 soldiers back to baseState with 100 health, and each pickup whose initial
               // kind is 13 or 14 has that kind restored, undoing collection, which sets kind 10.
               // Keycard pickups of kind 11 and other enemy kinds are left as they are.
               for(byte i = 0; i < this.rows[previousRow].cells.length; ++i) {
                  Stage cell = (Stage)this.rows[previousRow].cells[i];
                  if(cell.enemies != null) {
                     for(byte k = 0; k < cell.enemies.length; ++k) {
                        switch(cell.enemies[k].kind) {
                        case 1:
                           cell.enemies[k].state = cell.enemies[k].baseState;
                           cell.enemies[k].health = 100;
                           break;
                        default:
                           break;
                        }
                     }
                  }

                  if(cell.item != null) {
                     switch(cell.item.initialKind) {
                     case 13:
                     case 14:
                        cell.item.kind = cell.item.initialKind;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }
         } else {
            // Here the player's top is in rowIndex but the bottom is not, so the view slides 20
            // units per call toward aligning the row's bottom with its own bottom.
            if(this.viewY < this.rows[this.rowIndex].bottom - this.viewHeight) {
               this.viewY = (short)(this.viewY + 20);
            } else if(this.viewY > this.rows[this.rowIndex].bottom - this.viewHeight) {
               this.viewY = (short)(this.viewY - 20);
            }

            // Within 20 of the target the view snaps and the flag clears. Example: target 319 and
            // viewY 280 move to 300; since 19 is at most 20, viewY becomes 319.
            if(Math.abs(this.viewY - (this.rows[this.rowIndex].bottom - this.viewHeight)) <= 20) {
               this.viewY = (short)(this.rows[this.rowIndex].bottom - this.viewHeight);
               this.cameraMoving = false;
            }
         }
      }

      // Re-applies the possibly changed viewY through Scene so this frame's drawing and cell
      // lookups use it.
      super.updateCamera(this.viewX, this.viewY);
   }

   /**
    * Runs one frame of play for keyCode, a bit set of held keys: 1 climb, use or jump, 2 climb
    * down, pick up or crouch, 4 left, 8 right, 0x10 use weapon, 0x20 switch weapon, 0x100 and
    * 0x200 dash left and right. World updates run first (falls, exits, shuriken, enemies,
    * platforms, dashes, landing), then the camera, then at most one of the direction, fire, switch
    * and dash handlers. Many branches return early, which skips everything after them for that
    * frame.
    */
   public void updatePlayer(short keyCode) {
      // Row and cell indexes come from dividing world coordinates by 100 and 150. Java division
      // truncates toward zero, so a top between -99 and -1 still indexes row 0.
      Layer layer = this.rows[this.player.top / 100];
      // Subtracting the row's top Y turns world Y into cell-local Y.
      short rowTop = layer.top;
      // The cell under the player's horizontal midpoint, used for ladders and pickups. Example:
      // left 140, right 160 gives 300 / 2 / 150 = 1.
      Stage centerCell = (Stage)layer.cells[(this.player.left + this.player.right) / 2 / 150];
      short centerOffset = centerCell.offsetX;
      // The cells under each edge differ only while the player straddles a cell boundary. Their
      // offsetX turns world x into cell-local x.
      Stage playerRightCell = (Stage)layer.cells[this.player.right / 150];
      short playerRightOffset = playerRightCell.offsetX;
      Stage playerLeftCell = (Stage)layer.cells[this.player.left / 150];
      short playerLeftOffset = playerLeftCell.offsetX;
      // Pose tens 1 is a melee swing; the enemy loops below read it.
      byte attackPose = (byte)(this.player.pose / 10);
      // The cells under the view's right and left edges. At most two cells are visible at once,
      // so collisions and enemies are checked in both.
      Stage viewRightCell = (Stage)layer.cells[this.viewRight / 150];
      Stage viewLeftCell = (Stage)layer.cells[this.viewX / 150];
      short viewRightOffset = viewRightCell.offsetX;
      short viewLeftOffset = viewLeftCell.offsetX;
      // Falling below the world (y past 400) only ends stages 2 and 3. It drops bossMapStage and goes
      // to state 55.
      if(this.player.bottom > 400) {
         switch(this.stageId) {
         case 2:
         case 3:
            --this.game.bossMapStage;
            this.game.previousMapStage = this.stageId;
            this.game.changeState((byte)55);
            break;
         default:
            break;
         }
      }

      // Leaving through the top of the world counts as finishing the stage, but only inside each
      // stage's exit column. On the current story stage it sets flag 4, which applyUnlocks turns
      // into state 85. Otherwise it advances bossMapStage.
      if(this.player.top + 8 < 0) {
         switch(this.stageId) {
         case 1:
            // The Y span passed is the player's own, so only the x range matters: the player must
            // reach above the world inside x 1100 to 1150 on stage 1, or 50 to 100 on stage 2.
            if(overlaps(this.player, (short)1100, this.player.top, (short)1150, this.player.bottom)) {
               if(this.stageId == this.game.stage) {
                  this.player.flags[4] = true;
                  this.applyUnlocks(this.game.stage);
               } else {
                  ++this.game.bossMapStage;
                  this.game.previousMapStage = this.stageId;
                  this.game.changeState((byte)55);
               }
            }
            break;
         case 2:
            if(overlaps(this.player, (short)50, this.player.top, (short)100, this.player.bottom)) {
               if(this.stageId == this.game.stage) {
                  this.player.flags[4] = true;
                  this.applyUnlocks(this.game.stage);
               } else {
                  ++this.game.bossMapStage;
                  this.game.previousMapStage = this.stageId;
                  this.game.changeState((byte)55);
               }
            }
            break;
         default:
            break;
         }
      }

      // With a zero argument only the facing nudge and the clamps run, so the view keeps trailing
      // the player.
      this.scrollBy((short)0);
      // shurikenDirection 2 is a shuriken moving right and 1 is one moving left. Each moves 15 units per
      // frame. shurikenX/shurikenY hold its position.
      if(this.player.shurikenDirection == 2) {
         this.player.shurikenX += 15;
      } else if(this.player.shurikenDirection == 1) {
         this.player.shurikenX -= 15;
      }

      // a thrown shuriken stops at walls
      if(this.player.shurikenDirection != 0) {
         // In cell-local coordinates the barrier is tested on x only, with 15 units of slack each
         // side, so it stops a shuriken at any height. Walls need x overlap within 5 units and
         // also y overlap with a 2-unit band running from 8 to 6 units above shurikenY.
         if(viewRightCell.barrier != null && overlapX(viewRightCell.barrier, (short)(this.player.shurikenX - 15 - viewRightOffset), (short)(this.player.shurikenX + 5 + 15 - viewRightOffset))) {
            this.player.shurikenDirection = 0;
         }

         if(viewRightCell.walls != null) {
            for(byte i = 0; i < viewRightCell.walls.length; ++i) {
               if(overlapX(viewRightCell.walls[i], (short)(this.player.shurikenX - 5 - viewRightOffset), (short)(this.player.shurikenX + 5 + 5 - viewRightOffset)) && overlapY(viewRightCell.walls[i], (short)(this.player.shurikenY - 8 - rowTop), (short)(this.player.shurikenY + 2 - 8 - rowTop))) {
                  this.player.shurikenDirection = 0;
               }
            }
         }

         // The second view cell is tested only when the view really covers two cells, so no cell
         // is checked twice.
         if(viewRightCell != viewLeftCell) {
            if(viewLeftCell.barrier != null && overlapX(viewLeftCell.barrier, (short)(this.player.shurikenX - 15 - viewLeftOffset), (short)(this.player.shurikenX + 5 + 15 - viewLeftOffset))) {
               this.player.shurikenDirection = 0;
            }

            if(viewLeftCell.walls != null) {
               for(byte i = 0; i < viewLeftCell.walls.length; ++i) {
                  if(overlapX(viewLeftCell.walls[i], (short)(this.player.shurikenX - 5 - viewLeftOffset), (short)(this.player.shurikenX + 5 + 5 - viewLeftOffset)) && overlapY(viewLeftCell.walls[i], (short)(this.player.shurikenY - 8 - rowTop), (short)(this.player.shurikenY + 2 - 8 - rowTop))) {
                     this.player.shurikenDirection = 0;
                  }
               }
            }
         }
      }

      // Only enemies in the cells under the view are touched here. Each one in turn takes melee
      // and shuriken hits, then a line-of-sight test sets its variant, and update runs last so it
      // sees this frame's health and variant.
      if(viewRightCell.enemies != null) {
         for(byte i = 0; i < viewRightCell.enemies.length; ++i) {
            // A melee swing (pose tens 1) reaches 20 units in front of the player. Hitting an
            // enemy from behind (pose bit 0 opposite to facing) kills it outright, and hitting
            // from the front only triggers action 15. The break lets one swing affect at most one
            // enemy per cell.
            if(attackPose == 1 && viewRightCell.enemies[i].kind == 1) {
               if(this.player.pose % 10 < 5) {
                  if(overlaps(viewRightCell.enemies[i], this.player.right, this.player.top, (short)(this.player.right + 20), this.player.bottom)) {
                     if((viewRightCell.enemies[i].pose & 1) == 0) {
                        viewRightCell.enemies[i].health = 0;
                     } else {
                        viewRightCell.enemies[i].setAction((byte)15);
                     }
                     break;
                  }
               } else if(overlaps(viewRightCell.enemies[i], (short)(this.player.left - 20), this.player.top, this.player.left, this.player.bottom)) {
                  if((viewRightCell.enemies[i].pose & 1) == 0) {
                     viewRightCell.enemies[i].setAction((byte)15);
                  } else {
                     viewRightCell.enemies[i].health = 0;
                  }
                  break;
               }
            }

            // Only living enemies can be hit. A hit sets action 40 and clears shurikenDirection,
            // so one shuriken stops at the first enemy it meets. A right-moving shuriken's box is
            // shurikenX - 5 to + 5 and a left-moving one's is shurikenX to + 10, both 1 unit tall.
            if(viewRightCell.enemies[i].health > 0) {
               if(this.player.shurikenDirection == 2) {
                  if(overlaps(viewRightCell.enemies[i], (short)(this.player.shurikenX - 5), this.player.shurikenY, (short)(this.player.shurikenX + 5), (short)(this.player.shurikenY + 1))) {
                     viewRightCell.enemies[i].setAction((byte)40);
                     this.player.shurikenDirection = 0;
                  }
               } else if(this.player.shurikenDirection == 1 && overlaps(viewRightCell.enemies[i], this.player.shurikenX, this.player.shurikenY, (short)(this.player.shurikenX + 5 + 5), (short)(this.player.shurikenY + 1))) {
                  viewRightCell.enemies[i].setAction((byte)40);
                  this.player.shurikenDirection = 0;
               }
            }

            // Variant starts at 2 each frame and only obstruction lowers it. The x span tested
            // runs between the enemy's facing edge and the player. A wall overlapping the enemy's
            // top 16 units makes it 0 if the wall also covers the top 3 units, otherwise 1. The
            // first matching wall ends the loop.
            viewRightCell.enemies[i].variant = 2;
            if(viewRightCell.walls != null) {
               for(byte j = 0; j < viewRightCell.walls.length; ++j) {
                  // Bit 0 of pose is the facing; 0 looks left toward player.left and otherwise
                  // right. The X span tested runs from the enemy to the player.
                  if(overlapY(viewRightCell.walls[j], (short)(viewRightCell.enemies[i].top - rowTop), (short)(viewRightCell.enemies[i].top + 16 - rowTop))) {
                     if((viewRightCell.enemies[i].pose & 1) == 0) {
                        if(overlapX(viewRightCell.walls[j], (short)(viewRightCell.enemies[i].right - viewRightOffset), (short)(this.player.left - viewRightOffset))) {
                           if(overlapY(viewRightCell.walls[j], (short)(viewRightCell.enemies[i].top - rowTop), (short)(viewRightCell.enemies[i].top + 3 - rowTop))) {
                              viewRightCell.enemies[i].variant = 0;
                           } else {
                              viewRightCell.enemies[i].variant = 1;
                           }
                           break;
                        }
                     } else if(overlapX(viewRightCell.walls[j], (short)(this.player.right - viewRightOffset), (short)(viewRightCell.enemies[i].left - viewRightOffset))) {
                        if(overlapY(viewRightCell.walls[j], (short)(viewRightCell.enemies[i].top - rowTop), (short)(viewRightCell.enemies[i].top + 3 - rowTop))) {
                           viewRightCell.enemies[i].variant = 0;
                        } else {
                           viewRightCell.enemies[i].variant = 1;
                        }
                        break;
                     }
                  }
               }
            }

            // Any barrier between the facing enemy and the player sets 0, whatever its height.
            if(viewRightCell.barrier != null) {
               if((viewRightCell.enemies[i].pose & 1) == 0) {
                  if(overlapX(viewRightCell.barrier, (short)(viewRightCell.enemies[i].right - viewRightOffset), (short)(this.player.left - viewRightOffset))) {
                     viewRightCell.enemies[i].variant = 0;
                  }
               } else if(overlapX(viewRightCell.barrier, (short)(this.player.right - viewRightOffset), (short)(viewRightCell.enemies[i].left - viewRightOffset))) {
                  viewRightCell.enemies[i].variant = 0;
               }
            }

            // Walls of the other visible cell are tested only over the span from the player's
            // right to the enemy's left. Unlike the own-cell loop there is no break, so a later
            // wall can overwrite an earlier result. The barrier check sits inside this loop, so it
            // only runs when that cell has walls.
            if(viewLeftCell != viewRightCell && viewLeftCell.walls != null) {
               for(byte j = 0; j < viewLeftCell.walls.length; ++j) {
                  if(overlapY(viewLeftCell.walls[j], (short)(viewRightCell.enemies[i].top - rowTop), (short)(viewRightCell.enemies[i].top + 16 - rowTop)) && overlapX(viewLeftCell.walls[j], (short)(this.player.right - viewLeftOffset), (short)(viewRightCell.enemies[i].left - viewLeftOffset))) {
                     if(overlapY(viewLeftCell.walls[j], (short)(viewRightCell.enemies[i].top - rowTop), (short)(viewRightCell.enemies[i].top + 3 - rowTop))) {
                        viewRightCell.enemies[i].variant = 0;
                     } else {
                        viewRightCell.enemies[i].variant = 1;
                     }
                  }

                  if(viewLeftCell.barrier != null && overlapX(viewLeftCell.barrier, (short)(this.player.right - viewLeftOffset), (short)(viewRightCell.enemies[i].left - viewLeftOffset))) {
                     viewRightCell.enemies[i].variant = 0;
                  }
               }
            }

            // Called after every test above, so the enemy acts on this frame's health and variant.
            viewRightCell.enemies[i].update(this.player);
         }
      }

      // The same sequence for enemies of the left view cell when it differs from the right one.
      if(viewLeftCell != viewRightCell && viewLeftCell.enemies != null) {
         for(byte i = 0; i < viewLeftCell.enemies.length; ++i) {
            if(attackPose == 1 && viewLeftCell.enemies[i].kind == 1) {
               if(this.player.pose % 10 < 5) {
                  if(overlaps(viewLeftCell.enemies[i], this.player.right, this.player.top, (short)(this.player.right + 20), this.player.bottom)) {
                     if((viewLeftCell.enemies[i].pose & 1) == 0) {
                        viewLeftCell.enemies[i].health = 0;
                     } else {
                        viewLeftCell.enemies[i].setAction((byte)15);
                     }
                     break;
                  }
               } else if(overlaps(viewLeftCell.enemies[i], (short)(this.player.left - 20), this.player.top, this.player.left, this.player.bottom)) {
                  if((viewLeftCell.enemies[i].pose & 1) == 0) {
                     viewLeftCell.enemies[i].setAction((byte)15);
                  } else {
                     viewLeftCell.enemies[i].health = 0;
                  }
                  break;
               }
            }

            if(viewLeftCell.enemies[i].health > 0) {
               if(this.player.shurikenDirection == 2) {
                  if(overlaps(viewLeftCell.enemies[i], (short)(this.player.shurikenX - 5), this.player.shurikenY, (short)(this.player.shurikenX + 5), (short)(this.player.shurikenY + 1))) {
                     viewLeftCell.enemies[i].setAction((byte)40);
                     this.player.shurikenDirection = 0;
                  }
               } else if(this.player.shurikenDirection == 1 && overlaps(viewLeftCell.enemies[i], this.player.shurikenX, this.player.shurikenY, (short)(this.player.shurikenX + 5 + 5), (short)(this.player.shurikenY + 1))) {
                  viewLeftCell.enemies[i].setAction((byte)40);
                  this.player.shurikenDirection = 0;
               }
            }

            viewLeftCell.enemies[i].variant = 2;
            if(viewLeftCell.walls != null) {
               for(byte j = 0; j < viewLeftCell.walls.length; ++j) {
                  if(overlapY(viewLeftCell.walls[j], (short)(viewLeftCell.enemies[i].top - rowTop), (short)(viewLeftCell.enemies[i].top + 16 - rowTop))) {
                     if((viewLeftCell.enemies[i].pose & 1) == 0) {
                        if(overlapX(viewLeftCell.walls[j], (short)(viewLeftCell.enemies[i].right - viewLeftOffset), (short)(this.player.left - viewLeftOffset))) {
                           if(overlapY(viewLeftCell.walls[j], (short)(viewLeftCell.enemies[i].top - rowTop), (short)(viewLeftCell.enemies[i].top + 3 - rowTop))) {
                              viewLeftCell.enemies[i].variant = 0;
                           } else {
                              viewLeftCell.enemies[i].variant = 1;
                           }
                           break;
                        }
                     } else if(overlapX(viewLeftCell.walls[j], (short)(this.player.right - viewLeftOffset), (short)(viewLeftCell.enemies[i].left - viewLeftOffset))) {
                        if(overlapY(viewLeftCell.walls[j], (short)(viewLeftCell.enemies[i].top - rowTop), (short)(viewLeftCell.enemies[i].top + 3 - rowTop))) {
                           viewLeftCell.enemies[i].variant = 0;
                        } else {
                           viewLeftCell.enemies[i].variant = 1;
                        }
                        break;
                     }
                  }
               }
            }

            if(viewLeftCell.barrier != null) {
               if((viewLeftCell.enemies[i].pose & 1) == 0) {
                  if(overlapX(viewLeftCell.barrier, (short)(viewLeftCell.enemies[i].right - viewLeftOffset), (short)(this.player.left - viewLeftOffset))) {
                     viewLeftCell.enemies[i].variant = 0;
                  }
               } else if(overlapX(viewLeftCell.barrier, (short)(this.player.right - viewLeftOffset), (short)(viewLeftCell.enemies[i].left - viewLeftOffset))) {
                  viewLeftCell.enemies[i].variant = 0;
               }
            }

            // For left-cell enemies the right cell is tested over the span from the enemy's right
            // to the player's left, with the same 16-unit and 3-unit bands.
            if(viewRightCell.walls != null) {
               for(byte j = 0; j < viewRightCell.walls.length; ++j) {
                  if(overlapY(viewRightCell.walls[j], (short)(viewLeftCell.enemies[i].top - rowTop), (short)(viewLeftCell.enemies[i].top + 16 - rowTop)) && overlapX(viewRightCell.walls[j], (short)(viewLeftCell.enemies[i].right - viewRightOffset), (short)(this.player.left - viewRightOffset))) {
                     if(overlapY(viewRightCell.walls[j], (short)(viewLeftCell.enemies[i].top - rowTop), (short)(viewLeftCell.enemies[i].top + 3 - rowTop))) {
                        viewLeftCell.enemies[i].variant = 0;
                     } else {
                        viewLeftCell.enemies[i].variant = 1;
                     }
                  }
               }
            }

            if(viewRightCell.barrier != null && overlapX(viewRightCell.barrier, (short)(viewLeftCell.enemies[i].right - viewRightOffset), (short)(this.player.left - viewRightOffset))) {
               viewLeftCell.enemies[i].variant = 0;
            }

            viewLeftCell.enemies[i].update(this.player);
         }
      }

      // moving platforms go up and down and carry the player standing on them
      if(viewRightCell.mechanisms != null) {
         // Kind 5 and 6 platforms only move while platformsActive. A positive link rises 2 per
         // frame and a negative one falls 2. Kind 5 turns back at top 25 and kind 6 at top 0; both
         // turn at bottom 95. On each turn the box is clamped to the limit without changing its
         // height, and link becomes -10 or 10.
         for(byte i = 0; i < viewRightCell.mechanisms.length; ++i) {
            switch(viewRightCell.mechanisms[i].kind) {
            case 5:
            case 6:
               if(this.platformsActive) {
                  if(viewRightCell.mechanisms[i].link > 0) {
                     short oldTop = viewRightCell.mechanisms[i].top;
                     viewRightCell.mechanisms[i].top -= 2;
                     viewRightCell.mechanisms[i].bottom -= 2;
                     // Example: a kind 5 platform at top 27 and bottom 34 rises to 25 and 32.
                     // Since 25 is at most 25, bottom becomes 32 - 25 + 25 = 32, top stays 25, and
                     // link flips to -10 so it starts falling next frame.
                     if(viewRightCell.mechanisms[i].kind == 5 && viewRightCell.mechanisms[i].top <= 25) {
                        viewRightCell.mechanisms[i].link = -10;
                        viewRightCell.mechanisms[i].bottom = (short)(viewRightCell.mechanisms[i].bottom - viewRightCell.mechanisms[i].top + 25);
                        viewRightCell.mechanisms[i].top = 25;
                     }

                     if(viewRightCell.mechanisms[i].kind == 6 && viewRightCell.mechanisms[i].top <= 0) {
                        viewRightCell.mechanisms[i].link = -10;
                        viewRightCell.mechanisms[i].bottom = (short)(viewRightCell.mechanisms[i].bottom - viewRightCell.mechanisms[i].top + 0);
                        viewRightCell.mechanisms[i].top = 0;
                     }

                     // The player standing on this platform is shifted by the same change in top,
                     // so a rising platform carries them up by 2.
                     if(this.player.ground == viewRightCell.mechanisms[i]) {
                        this.player.shift((short)(viewRightCell.mechanisms[i].top - oldTop));
                     }
                  } else if(viewRightCell.mechanisms[i].link < 0) {
                     short oldTop = viewRightCell.mechanisms[i].top;
                     viewRightCell.mechanisms[i].top += 2;
                     viewRightCell.mechanisms[i].bottom += 2;
                     // Rising-to-falling and falling-to-rising both clamp against 95, the bottom
                     // of a 100-unit cell, so the platform never leaves its own cell from below.
                     if(viewRightCell.mechanisms[i].bottom >= 95) {
                        viewRightCell.mechanisms[i].link = 10;
                        viewRightCell.mechanisms[i].top = (short)(95 - (viewRightCell.mechanisms[i].bottom - viewRightCell.mechanisms[i].top));
                        viewRightCell.mechanisms[i].bottom = 95;
                     }

                     if(viewRightCell.mechanisms[i].kind == 6 && viewRightCell.mechanisms[i].bottom >= 95) {
                        viewRightCell.mechanisms[i].link = 10;
                        viewRightCell.mechanisms[i].top = (short)(95 - (viewRightCell.mechanisms[i].bottom - viewRightCell.mechanisms[i].top));
                        viewRightCell.mechanisms[i].bottom = 95;
                     }

                     if(this.player.ground == viewRightCell.mechanisms[i]) {
                        this.player.shift((short)(viewRightCell.mechanisms[i].top - oldTop));
                     }
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      // The same movement for the left view cell, only when it is a different cell.
      if(viewLeftCell != viewRightCell && viewLeftCell.mechanisms != null) {
         for(byte i = 0; i < viewLeftCell.mechanisms.length; ++i) {
            switch(viewLeftCell.mechanisms[i].kind) {
            case 5:
            case 6:
               if(this.platformsActive) {
                  if(viewLeftCell.mechanisms[i].link > 0) {
                     short oldTop = viewLeftCell.mechanisms[i].top;
                     viewLeftCell.mechanisms[i].top -= 2;
                     viewLeftCell.mechanisms[i].bottom -= 2;
                     if(viewLeftCell.mechanisms[i].kind == 5 && viewLeftCell.mechanisms[i].top <= 25) {
                        viewLeftCell.mechanisms[i].link = -10;
                        viewLeftCell.mechanisms[i].bottom = (short)(viewLeftCell.mechanisms[i].bottom - viewLeftCell.mechanisms[i].top + 25);
                        viewLeftCell.mechanisms[i].top = 25;
                     }

                     if(viewLeftCell.mechanisms[i].kind == 6 && viewLeftCell.mechanisms[i].top <= 0) {
                        viewLeftCell.mechanisms[i].link = -10;
                        viewLeftCell.mechanisms[i].bottom = (short)(viewLeftCell.mechanisms[i].bottom - viewLeftCell.mechanisms[i].top + 0);
                        viewLeftCell.mechanisms[i].top = 0;
                     }

                     if(this.player.ground == viewLeftCell.mechanisms[i]) {
                        this.player.shift((short)(viewLeftCell.mechanisms[i].top - oldTop));
                     }
                  } else if(viewLeftCell.mechanisms[i].link < 0) {
                     short oldTop = viewLeftCell.mechanisms[i].top;
                     viewLeftCell.mechanisms[i].top += 2;
                     viewLeftCell.mechanisms[i].bottom += 2;
                     if(viewLeftCell.mechanisms[i].kind == 5 && viewLeftCell.mechanisms[i].bottom >= 95) {
                        viewLeftCell.mechanisms[i].link = 10;
                        viewLeftCell.mechanisms[i].top = (short)(95 - (viewLeftCell.mechanisms[i].bottom - viewLeftCell.mechanisms[i].top));
                        viewLeftCell.mechanisms[i].bottom = 95;
                     }

                     if(viewLeftCell.mechanisms[i].kind == 6 && viewLeftCell.mechanisms[i].bottom >= 95) {
                        viewLeftCell.mechanisms[i].link = 10;
                        viewLeftCell.mechanisms[i].top = (short)(95 - (viewLeftCell.mechanisms[i].bottom - viewLeftCell.mechanisms[i].top));
                        viewLeftCell.mechanisms[i].bottom = 95;
                     }

                     if(this.player.ground == viewLeftCell.mechanisms[i]) {
                        this.player.shift((short)(viewLeftCell.mechanisms[i].top - oldTop));
                     }
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      // Kind 6 platforms rise all the way to top 0 of their cell, the edge of the row. The one in
      // the next row down under the player's left edge also moves, so a player riding it is
      // carried even though it sits outside the player's row. The guard skips this on the bottom
      // row.
      if(this.player.top / 100 + 1 < this.rows.length) {
         Scene belowCell = this.rows[this.player.top / 100 + 1].cells[this.player.left / 150];
         if(belowCell.mechanisms != null) {
            for(byte i = 0; i < belowCell.mechanisms.length; ++i) {
               switch(belowCell.mechanisms[i].kind) {
               case 6:
                  if(this.platformsActive) {
                     if(belowCell.mechanisms[i].link > 0) {
                        short oldTop = belowCell.mechanisms[i].top;
                        belowCell.mechanisms[i].top -= 2;
                        belowCell.mechanisms[i].bottom -= 2;
                        if(belowCell.mechanisms[i].top <= 0) {
                           belowCell.mechanisms[i].link = -10;
                           belowCell.mechanisms[i].bottom = (short)(belowCell.mechanisms[i].bottom - belowCell.mechanisms[i].top + 0);
                           belowCell.mechanisms[i].top = 0;
                        }

                        if(this.player.ground == belowCell.mechanisms[i]) {
                           this.player.shift((short)(belowCell.mechanisms[i].top - oldTop));
                        }
                     } else if(belowCell.mechanisms[i].link < 0) {
                        short oldTop = belowCell.mechanisms[i].top;
                        belowCell.mechanisms[i].top += 2;
                        belowCell.mechanisms[i].bottom += 2;
                        if(belowCell.mechanisms[i].bottom >= 95) {
                           belowCell.mechanisms[i].link = 10;
                           belowCell.mechanisms[i].top = (short)(95 - (belowCell.mechanisms[i].bottom - belowCell.mechanisms[i].top));
                           belowCell.mechanisms[i].bottom = 95;
                        }

                        if(this.player.ground == belowCell.mechanisms[i]) {
                           this.player.shift((short)(belowCell.mechanisms[i].top - oldTop));
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      // Poses 60/65 last more than 5 frames, then fall back to the standing pose for the current
      // weapon. Weapon 0 maps to 120/125, other weapons to 80/85.
      if(this.player.blinking && frameCount - this.player.actionStart > 5) {
         if(this.player.pose == 60) {
            if(this.player.weapon == 0) {
               this.player.setPose((byte)120);
            } else {
               this.player.setPose((byte)80);
            }
         } else if(this.player.pose == 65) {
            if(this.player.weapon == 0) {
               this.player.setPose((byte)125);
            } else {
               this.player.setPose((byte)85);
            }
         }

         this.player.blinking = false;
      }

      // Dash poses: 50 and 55 are the fast phase to the right and to the left, and 51 and 56 the
      // short slide that follows.
      switch(this.player.pose) {
      case 50:
         // The fast phase lasts 5 frames from actionStart. Each frame probes 20 units ahead, the
         // distance it will move, in the right cell, the left cell and the overlay, with the probe
         // trimmed by 3 units top and bottom so floor and ceiling do not count. A wall, barrier or
         // locked door stops the player flush against its near face, restores the standing pose
         // and returns.
         if(frameCount - this.player.actionStart < 5) {
            if(viewRightCell.walls != null) {
               for(byte i = 0; i < viewRightCell.walls.length; ++i) {
                  if(overlapX(viewRightCell.walls[i], (short)(this.player.right - viewRightOffset), (short)(this.player.right - viewRightOffset + 20)) && overlapY(viewRightCell.walls[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                     this.player.moveX((short)(viewRightCell.walls[i].left - (this.player.right - viewRightOffset)));
                     if(this.player.weapon == 0) {
                        this.player.setPose((byte)120);
                     } else {
                        this.player.setPose((byte)80);
                     }

                     return;
                  }
               }
            }

            if(viewRightCell.barrier != null && overlapX(viewRightCell.barrier, (short)(this.player.right - viewRightOffset), (short)(this.player.right - viewRightOffset + 20)) && overlapY(viewRightCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
               this.player.moveX((short)(viewRightCell.barrier.left - (this.player.right - viewRightOffset)));
               if(this.player.weapon == 0) {
                  this.player.setPose((byte)120);
               } else {
                  this.player.setPose((byte)80);
               }

               return;
            }

            // Locked doors of kinds 7, 9 and 11 open to kinds 8, 10 and 12 when mode bit 0x80 is
            // set. Opening does not stop the dash, because the break only leaves the switch;
            // without the bit the player stops at the door and the key notice appears.
            if(viewRightCell.mechanisms != null) {
               for(byte i = 0; i < viewRightCell.mechanisms.length; ++i) {
                  if(overlapX(viewRightCell.mechanisms[i], (short)(this.player.right - viewRightOffset), (short)(this.player.right - viewRightOffset + 20)) && overlapY(viewRightCell.mechanisms[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                     switch(viewRightCell.mechanisms[i].kind) {
                     case 7:
                     case 9:
                     case 11:
                        int openKind = 0;
                        switch(viewRightCell.mechanisms[i].kind) {
                        case 7:
                           openKind = 8;
                           break;
                        case 9:
                           openKind = 10;
                           break;
                        case 11:
                           openKind = 12;
                           break;
                        default:
                           break;
                        }

                        if((this.player.mode & 0x80) > 0) {
                           viewRightCell.setKind(viewRightCell.mechanisms[i], (byte)openKind);
                           break;
                        }

                        this.player.moveX((short)(viewRightCell.mechanisms[i].left - (this.player.right - viewRightOffset)));
                        if(this.player.weapon == 0) {
                           this.player.setPose((byte)120);
                        } else {
                           this.player.setPose((byte)80);
                        }

                        this.popupText = "You need a key.";
                        this.popupVisible = true;
                        this.popupStart = frameCount;
                        return;
                     default:
                        break;
                     }
                  }
               }
            }

            if(viewRightCell != viewLeftCell) {
               if(viewLeftCell.walls != null) {
                  for(byte i = 0; i < viewLeftCell.walls.length; ++i) {
                     if(overlapX(viewLeftCell.walls[i], (short)(this.player.right - viewLeftOffset), (short)(this.player.right - viewLeftOffset + 20)) && overlapY(viewLeftCell.walls[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        this.player.moveX((short)(viewLeftCell.walls[i].left - (this.player.right - viewLeftOffset)));
                        if(this.player.weapon == 0) {
                           this.player.setPose((byte)120);
                        } else {
                           this.player.setPose((byte)80);
                        }

                        return;
                     }
                  }
               }

               if(viewLeftCell.barrier != null && overlapX(viewLeftCell.barrier, (short)(this.player.right - viewLeftOffset), (short)(this.player.right - viewLeftOffset + 20)) && overlapY(viewLeftCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  this.player.moveX((short)(viewLeftCell.barrier.left - (this.player.right - viewLeftOffset)));
                  if(this.player.weapon == 0) {
                     this.player.setPose((byte)120);
                  } else {
                     this.player.setPose((byte)80);
                  }

                  return;
               }

               if(viewLeftCell.mechanisms != null) {
                  for(byte i = 0; i < viewLeftCell.mechanisms.length; ++i) {
                     if(overlapX(viewLeftCell.mechanisms[i], (short)(this.player.right - viewLeftOffset), (short)(this.player.right - viewLeftOffset + 20)) && overlapY(viewLeftCell.mechanisms[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        switch(viewLeftCell.mechanisms[i].kind) {
                        case 7:
                        case 9:
                        case 11:
                           int openKind = 0;
                           switch(viewLeftCell.mechanisms[i].kind) {
                           case 7:
                              openKind = 8;
                              break;
                           case 9:
                              openKind = 10;
                              break;
                           case 11:
                              openKind = 12;
                              break;
                           default:
                              break;
                           }

                           if((this.player.mode & 0x80) > 0) {
                              viewLeftCell.setKind(viewLeftCell.mechanisms[i], (byte)openKind);
                              break;
                           }

                           this.player.moveX((short)(viewLeftCell.mechanisms[i].left - (this.player.right - viewLeftOffset)));
                           if(this.player.weapon == 0) {
                              this.player.setPose((byte)120);
                           } else {
                              this.player.setPose((byte)80);
                           }

                           this.popupText = "You need a key.";
                           this.popupVisible = true;
                           this.popupStart = frameCount;
                           return;
                        default:
                           break;
                        }
                     }
                  }
               }
            }

            if(this.overlay.walls != null) {
               for(byte i = 0; i < this.overlay.walls.length; ++i) {
                  if(overlapX(this.overlay.walls[i], this.player.right, (short)(this.player.right + 20)) && overlapY(this.overlay.walls[i], (short)(this.player.top + 3), (short)(this.player.bottom - 3))) {
                     this.player.moveX((short)(this.overlay.walls[i].left - this.player.right));
                     if(this.player.weapon == 0) {
                        this.player.setPose((byte)120);
                     } else {
                        this.player.setPose((byte)80);
                     }

                     return;
                  }
               }
            }

            // The dash does not move at all once the right edge is at 1179, 20 short of the last
            // world x, so one more step cannot pass it.
            if(this.player.right >= 1179) {
               return;
            }

            this.scrollBy((short)20);
            this.player.moveX((short)20);
            // Ground x is cell-local and zoneX is the offset of the cell it came from. Once the
            // player's left edge passes the ground's right edge the player falls, and jumps is set
            // to 1 so only the second jump of a double jump remains.
            if(this.player.ground != null && this.player.left >= this.player.ground.right + this.player.zoneX) {
               this.player.ground = null;
               this.player.jumps = 1;
            }
         } else {
            // After the 5 fast frames the dash enters its slide.
            this.player.setPose((byte)51);
         }
         break;
      case 51:
         // The slide adds 2 units for 3 more frames, then the standing pose for the weapon
         // returns. If each frame runs one update, an unblocked dash covers 5 x 20 + 3 x 2 = 106
         // units.
         if(frameCount - this.player.actionStart < 3) {
            if(this.player.right >= 1197) {
               return;
            }

            this.player.moveX((short)2);
         } else if(this.player.weapon == 0) {
            this.player.setPose((byte)120);
         } else {
            this.player.setPose((byte)80);
         }
         break;
      case 55:
         // Mirror of pose 50 for a leftward dash: it probes 20 units behind the left edge and
         // stops flush against an obstacle's right face.
         if(frameCount - this.player.actionStart < 5) {
            if(viewLeftCell.walls != null) {
               for(byte i = 0; i < viewLeftCell.walls.length; ++i) {
                  if(overlapX(viewLeftCell.walls[i], (short)(this.player.left - viewLeftOffset - 20), (short)(this.player.left - viewLeftOffset)) && overlapY(viewLeftCell.walls[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                     this.player.moveX((short)(viewLeftCell.walls[i].right - (this.player.left - viewLeftOffset)));
                     if(this.player.weapon == 0) {
                        this.player.setPose((byte)125);
                     } else {
                        this.player.setPose((byte)85);
                     }

                     return;
                  }
               }
            }

            if(viewLeftCell.barrier != null && overlapX(viewLeftCell.barrier, (short)(this.player.left - viewLeftOffset - 20), (short)(this.player.left - viewLeftOffset)) && overlapY(viewLeftCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
               this.player.moveX((short)(viewLeftCell.barrier.right - (this.player.left - viewLeftOffset)));
               if(this.player.weapon == 0) {
                  this.player.setPose((byte)125);
               } else {
                  this.player.setPose((byte)85);
               }

               return;
            }

            if(viewLeftCell.mechanisms != null) {
               for(byte i = 0; i < viewLeftCell.mechanisms.length; ++i) {
                  if(overlapX(viewLeftCell.mechanisms[i], (short)(this.player.left - viewLeftOffset - 20), (short)(this.player.left - viewLeftOffset)) && overlapY(viewLeftCell.mechanisms[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                     switch(viewLeftCell.mechanisms[i].kind) {
                     case 7:
                     case 9:
                     case 11:
                        int openKind = 0;
                        switch(viewLeftCell.mechanisms[i].kind) {
                        case 7:
                           openKind = 8;
                           break;
                        case 9:
                           openKind = 10;
                           break;
                        case 11:
                           openKind = 12;
                           break;
                        default:
                           break;
                        }

                        if((this.player.mode & 0x80) > 0) {
                           viewLeftCell.setKind(viewLeftCell.mechanisms[i], (byte)openKind);
                           break;
                        }

                        this.player.moveX((short)(viewLeftCell.mechanisms[i].right - (this.player.left - viewLeftOffset)));
                        if(this.player.weapon == 0) {
                           this.player.setPose((byte)125);
                        } else {
                           this.player.setPose((byte)85);
                        }

                        this.popupText = "You need a key.";
                        this.popupVisible = true;
                        this.popupStart = frameCount;
                        return;
                     default:
                        break;
                     }
                  }
               }
            }

            if(viewRightCell != viewLeftCell) {
               if(viewRightCell.walls != null) {
                  for(byte i = 0; i < viewRightCell.walls.length; ++i) {
                     if(overlapX(viewRightCell.walls[i], (short)(this.player.left - viewRightOffset - 20), (short)(this.player.left - viewRightOffset)) && overlapY(viewRightCell.walls[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        this.player.moveX((short)(viewRightCell.walls[i].right - (this.player.left - viewRightOffset)));
                        if(this.player.weapon == 0) {
                           this.player.setPose((byte)125);
                        } else {
                           this.player.setPose((byte)85);
                        }

                        return;
                     }
                  }
               }

               if(viewRightCell.barrier != null && overlapX(viewRightCell.barrier, (short)(this.player.left - viewRightOffset - 20), (short)(this.player.left - viewRightOffset)) && overlapY(viewRightCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  this.player.moveX((short)(viewRightCell.barrier.right - (this.player.left - viewRightOffset)));
                  if(this.player.weapon == 0) {
                     this.player.setPose((byte)125);
                  } else {
                     this.player.setPose((byte)85);
                  }

                  return;
               }

               if(viewRightCell.mechanisms != null) {
                  for(byte i = 0; i < viewRightCell.mechanisms.length; ++i) {
                     if(overlapX(viewRightCell.mechanisms[i], (short)(this.player.left - viewRightOffset - 20), (short)(this.player.left - viewRightOffset)) && overlapY(viewRightCell.mechanisms[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        switch(viewRightCell.mechanisms[i].kind) {
                        case 7:
                        case 9:
                        case 11:
                           int openKind = 0;
                           switch(viewRightCell.mechanisms[i].kind) {
                           case 7:
                              openKind = 8;
                              break;
                           case 9:
                              openKind = 10;
                              break;
                           case 11:
                              openKind = 12;
                              break;
                           default:
                              break;
                           }

                           if((this.player.mode & 0x80) > 0) {
                              viewRightCell.setKind(viewRightCell.mechanisms[i], (byte)openKind);
                              break;
                           }

                           this.player.moveX((short)(viewRightCell.mechanisms[i].right - (this.player.left - viewRightOffset)));
                           if(this.player.weapon == 0) {
                              this.player.setPose((byte)125);
                           } else {
                              this.player.setPose((byte)85);
                           }

                           this.popupText = "You need a key.";
                           this.popupVisible = true;
                           this.popupStart = frameCount;
                           return;
                        default:
                           break;
                        }
                     }
                  }
               }
            }

            if(this.overlay.walls != null) {
               for(int i = 0; i < this.overlay.walls.length; ++i) {
                  if(overlapX(this.overlay.walls[i], (short)(this.player.left - 20), this.player.left) && overlapY(this.overlay.walls[i], (short)(this.player.top + 3), (short)(this.player.bottom - 3))) {
                     this.player.moveX((short)(this.overlay.walls[i].right - this.player.left));
                     if(this.player.weapon == 0) {
                        this.player.setPose((byte)125);
                     } else {
                        this.player.setPose((byte)85);
                     }

                     return;
                  }
               }
            }

            // The leftward dash stops moving once the left edge is at 20 or less.
            if(this.player.left <= 20) {
               return;
            }

            this.scrollBy((short)-20);
            this.player.moveX((short)-20);
            if(this.player.ground != null && this.player.right <= this.player.ground.left + this.player.zoneX) {
               this.player.ground = null;
               this.player.jumps = 1;
            }
         } else {
            this.player.setPose((byte)56);
         }
         break;
      case 56:
         if(frameCount - this.player.actionStart < 3) {
            // The leftward slide stops at a left edge of 2.
            if(this.player.left <= 2) {
               return;
            }

            this.player.moveX((short)-2);
         } else if(this.player.weapon == 0) {
            this.player.setPose((byte)125);
         } else {
            this.player.setPose((byte)85);
         }
         break;
      default:
         break;
      }

      // look for ground under a falling or walking player
      byte landingPose = (byte)(this.player.pose / 10);
      if(this.player.ground == null) {
         // Tens 3 climbing, 5 dash, 7 jump, 9 door or terminal use, 8 and 12 standing, 10 and 11
         // walking. Only these search for ground; crouch, swing and throw poses do not.
         switch(landingPose) {
         case 3:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            // A jump is not tested for ground during its first 4 frames, the same 4 frames it
            // rises, so it is not caught by the surface it just left.
            if(landingPose != 7 || frameCount - this.player.actionStart >= 4) {
               int found = 0;
               // Re-read because a dash may have moved the player this frame.
               playerLeftCell = (Stage)layer.cells[this.player.left / 150];
               playerLeftOffset = playerLeftCell.offsetX;
               playerRightCell = (Stage)layer.cells[this.player.right / 150];
               playerRightOffset = playerRightCell.offsetX;
               if(playerRightCell.platforms != null) {
                  for(byte k = 0; k < playerRightCell.platforms.length; ++k) {
                     // Ground is found in a 5-unit band under the feet, in cell-local y. The order
                     // is platforms, then walls, then kind 5 and 6 moving platforms, then overlay
                     // walls, right cell before left, and the first hit wins (the moving-platform
                     // loops keep the last hit). zoneX keeps the source cell's offset for later
                     // edge tests.
                     if(overlapY(playerRightCell.platforms[k], (short)(this.player.bottom - rowTop), (short)(this.player.bottom - rowTop + 5)) && overlapX(playerRightCell.platforms[k], (short)(this.player.left - playerRightOffset), (short)(this.player.right - playerRightOffset))) {
                        found = 1;
                        this.player.ground = playerRightCell.platforms[k];
                        this.player.zoneX = playerRightCell.offsetX;
                        break;
                     }
                  }
               }

               if(found == 0 && playerLeftCell != playerRightCell && playerLeftCell.platforms != null) {
                  for(byte k = 0; k < playerLeftCell.platforms.length; ++k) {
                     if(overlapY(playerLeftCell.platforms[k], (short)(this.player.bottom - rowTop), (short)(this.player.bottom - rowTop + 5)) && overlapX(playerLeftCell.platforms[k], (short)(this.player.left - playerLeftOffset), (short)(this.player.right - playerLeftOffset))) {
                        found = 1;
                        this.player.ground = playerLeftCell.platforms[k];
                        this.player.zoneX = playerLeftCell.offsetX;
                        break;
                     }
                  }
               }

               if(found == 0 && playerRightCell.walls != null) {
                  for(byte k = 0; k < playerRightCell.walls.length; ++k) {
                     if(overlapY(playerRightCell.walls[k], (short)(this.player.bottom - rowTop), (short)(this.player.bottom - rowTop + 5)) && overlapX(playerRightCell.walls[k], (short)(this.player.left - playerRightOffset), (short)(this.player.right - playerRightOffset))) {
                        found = 1;
                        this.player.ground = playerRightCell.walls[k];
                        this.player.zoneX = playerRightCell.offsetX;
                        break;
                     }
                  }
               }

               if(found == 0 && playerLeftCell != playerRightCell && playerLeftCell.walls != null) {
                  for(byte k = 0; k < playerLeftCell.walls.length; ++k) {
                     if(overlapY(playerLeftCell.walls[k], (short)(this.player.bottom - rowTop), (short)(this.player.bottom - rowTop + 5)) && overlapX(playerLeftCell.walls[k], (short)(this.player.left - playerLeftOffset), (short)(this.player.right - playerLeftOffset))) {
                        found = 1;
                        this.player.ground = playerLeftCell.walls[k];
                        this.player.zoneX = playerLeftCell.offsetX;
                        break;
                     }
                  }
               }

               if(found == 0 && playerRightCell.mechanisms != null) {
                  for(byte k = 0; k < playerRightCell.mechanisms.length; ++k) {
                     switch(playerRightCell.mechanisms[k].kind) {
                     case 5:
                     case 6:
                        if(overlapY(playerRightCell.mechanisms[k], (short)(this.player.bottom - rowTop), (short)(this.player.bottom - rowTop + 5)) && overlapX(playerRightCell.mechanisms[k], (short)(this.player.left - playerRightOffset), (short)(this.player.right - playerRightOffset))) {
                           found = 1;
                           this.player.ground = playerRightCell.mechanisms[k];
                           this.player.zoneX = playerRightCell.offsetX;
                        }
                        break;
                     default:
                        break;
                     }
                  }
               }

               if(found == 0 && playerLeftCell != playerRightCell && playerLeftCell.mechanisms != null) {
                  for(byte k = 0; k < playerLeftCell.mechanisms.length; ++k) {
                     switch(playerLeftCell.mechanisms[k].kind) {
                     case 5:
                     case 6:
                        if(overlapY(playerLeftCell.mechanisms[k], (short)(this.player.bottom - rowTop), (short)(this.player.bottom - rowTop + 5)) && overlapX(playerLeftCell.mechanisms[k], (short)(this.player.left - playerLeftOffset), (short)(this.player.right - playerLeftOffset))) {
                           found = 1;
                           this.player.ground = playerLeftCell.mechanisms[k];
                           this.player.zoneX = playerLeftCell.offsetX;
                        }
                        break;
                     default:
                        break;
                     }
                  }
               }

               if(found == 0 && this.overlay.walls != null) {
                  for(byte k = 0; k < this.overlay.walls.length; ++k) {
                     if(overlapY(this.overlay.walls[k], this.player.bottom, (short)(this.player.bottom + 5)) && overlapX(this.overlay.walls[k], this.player.left, this.player.right)) {
                        found = 1;
                        this.player.ground = this.overlay.walls[k];
                        this.player.zoneX = this.overlay.offsetX;
                        break;
                     }
                  }
               }

               // With no ground the player falls 8 per frame in pose 72 or 77, keeping the facing,
               // and landing is skipped.
               if(found == 0) {
                  this.player.shift((short)8);
                  if(this.player.pose % 10 < 5) {
                     this.player.pose = 72;
                  } else {
                     this.player.pose = 77;
                  }
                  break;
               }

               // Snaps the feet onto the surface top (cell-local, so rowTop is added back).
               // checkpoint returns to 0, giving the full jump count again.
               this.player.shift((short)(this.player.ground.top + rowTop - this.player.bottom));
               // A dash keeps its pose on landing so its remaining frames continue. Every other
               // landing returns to the standing pose for the weapon and facing.
               if(landingPose != 5) {
                  if(this.player.weapon == 0) {
                     if(this.player.pose % 10 < 5) {
                        this.player.setPose((byte)120);
                     } else {
                        this.player.setPose((byte)125);
                     }
                  } else if(this.player.pose % 10 < 5) {
                     this.player.setPose((byte)80);
                  } else {
                     this.player.setPose((byte)85);
                  }
               }

               this.player.jumps = 0;
            }
            break;
         default:
            break;
         }
      }

      // The camera is updated after all movement and before input, so the view follows this
      // frame's final position.
      this.updateCamera(this.viewX, this.viewY);
      // The 0x3ff mask covers every key bit from 1 to 0x200. With none held, swing, throw, crouch,
      // standing, door-use and walking poses return to standing and attacking clears. Example:
      // walking pose 110 with weapon 0 becomes 120.
      if((keyCode & 0x3ff) == 0) {
         switch(landingPose) {
         case 1:
         case 2:
         case 4:
         case 8:
         case 10:
         case 11:
         case 12:
            this.player.attacking = false;
            if(this.player.weapon == 0) {
               if(this.player.pose % 10 < 5) {
                  this.player.setPose((byte)120);
               } else {
                  this.player.setPose((byte)125);
               }
            } else if(this.player.pose % 10 < 5) {
               this.player.setPose((byte)80);
            } else {
               this.player.setPose((byte)85);
            }
            break;
         default:
            break;
         }
         return;
      }

      // Snapshot taken before the handlers below, which change the pose.
      byte inputPose = (byte)(this.player.pose / 10);
      if((keyCode & 1) > 0) {
         // attacking is set after a door teleport, so holding the same key does not trigger again
         // until another key or a key release clears it.
         if(this.player.attacking) {
            return;
         }

         // Interactives are ignored during a dash (tens 5) and during the pose 60/65 sequence
         // (tens 6).
         if(inputPose != 5 && inputPose != 6) {
            if(this.overlay.interactives != null) {
               upSearch:
               for(int i = 0; i < this.overlay.interactives.length; ++i) {
                  if(overlapX(this.overlay.interactives[i], this.player.left, this.player.right) && overlapY(this.overlay.interactives[i], this.player.top, this.player.bottom)) {
                     switch(this.overlay.interactives[i].kind) {
                     // Kinds 1 and 9 are ladders. The first press grabs the ladder as ground, sets
                     // pose 35 and centres the player on it; later presses alternate 30 and 35.
                     // Each press climbs 5 units, and ground clears once the player no longer
                     // overlaps the ladder. Example: ladder 218 to 232 and player 210 to 226 shift
                     // by (450 - 436) / 2 = 7.
                     case 1:
                     case 9:
                        if(inputPose != 3) {
                           this.player.ground = this.overlay.interactives[i];
                           this.player.setPose((byte)35);
                           this.player.moveX((short)((this.overlay.interactives[i].left + this.overlay.interactives[i].right - this.player.left - this.player.right) / 2));
                        } else if(this.player.pose == 30) {
                           this.player.pose = 35;
                        } else {
                           this.player.pose = 30;
                        }

                        this.player.shift((short)-5);
                        if(!overlapY(this.overlay.interactives[i], this.player.top, this.player.bottom)) {
                           this.player.ground = null;
                        }
                        break upSearch;
                     case 2:
                        // A door needs only this key held, with nothing else in keyCode, and the
                        // player standing on something.
                        if((keyCode & ~1) == 0 && this.player.ground != null) {
                           // link is the index of the destination interactive in the overlay; -1
                           // marks a door that only leads out during the countdown.
                           byte target = this.overlay.interactives[i].link;
                           if(target > -1) {
                              // Entering the door pose centres the player and clears keyCode so no
                              // later handler sees the key. A player already in a tens 9 pose gets
                              // the key notice instead.
                              if(inputPose != 9) {
                                 if(this.player.pose % 10 < 5) {
                                    this.player.setPose((byte)90);
                                 } else {
                                    this.player.setPose((byte)95);
                                 }

                                 this.player.moveX((short)((this.overlay.interactives[i].left + this.overlay.interactives[i].right - this.player.left - this.player.right) / 2));
                                 keyCode = 0;
                                 // the door only works when its bit is unlocked
                                 if((this.player.mode & 1 << i) > 0) {
                                    // The view moves by the same horizontal distance as the
                                    // player, the player jumps to the destination door, rowIndex
                                    // follows the new top and viewY snaps so that row's bottom
                                    // meets the view's bottom.
                                    this.viewX += this.overlay.interactives[target].left - this.player.left;
                                    this.player.moveX((short)(this.overlay.interactives[target].left - this.overlay.interactives[i].left));
                                    this.player.shift((short)(this.overlay.interactives[target].top - this.overlay.interactives[i].top));
                                    this.rowIndex = (byte)(this.player.top / 100);
                                    this.viewY = (short)(this.rows[this.rowIndex].bottom - this.viewHeight);
                                    super.updateCamera(this.viewX, this.viewY);
                                    this.player.ground = null;
                                    this.player.attacking = true;
                                 }
                              } else {
                                 this.popupText = "You need a key.";
                                 this.popupVisible = true;
                                 this.popupStart = frameCount;
                              }
                           } else if(this.countdownActive) {
                              this.game.changeState((byte)85);
                           }
                        }
                        break upSearch;
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                        // Terminals need the same lone key and footing as doors, and act only when
                        // the player is not already in a tens 9 pose.
                        if((keyCode & ~1) == 0 && this.player.ground != null) {
                           keyCode = 0;
                           if(inputPose != 9) {
                              if(this.player.pose % 10 < 5) {
                                 this.player.setPose((byte)90);
                              } else {
                                 this.player.setPose((byte)95);
                              }

                              this.player.moveX((short)((this.overlay.interactives[i].left + this.overlay.interactives[i].right - this.player.left - this.player.right) / 2));
                              // Kind 3 only saves. Kinds 4 to 8 set flags 0 to 4 and show
                              // messageTexts 1 to 4, with kinds 7 and 8 sharing text 4 and also
                              // filling the item display.
                              switch(this.overlay.interactives[i].kind) {
                              case 3:
                                 this.popupText = "Game saved.";
                                 this.popupVisible = true;
                                 this.popupStart = frameCount;
                                 break;
                              case 4:
                                 this.player.flags[0] = true;
                                 this.currentMessage = this.messageTexts[1];
                                 this.messageMode = 1;
                                 this.messageStart = frameCount;
                                 break;
                              case 5:
                                 this.player.flags[1] = true;
                                 this.currentMessage = this.messageTexts[2];
                                 this.messageMode = 1;
                                 this.messageStart = frameCount;
                                 break;
                              case 6:
                                 this.player.flags[2] = true;
                                 this.currentMessage = this.messageTexts[3];
                                 this.messageMode = 1;
                                 this.messageStart = frameCount;
                                 break;
                              case 7:
                                 this.player.flags[3] = true;
                                 this.currentMessage = this.messageTexts[4];
                                 this.messageMode = 2;
                                 this.messageStart = frameCount;
                                 this.game.setItems(this.currentMessage);
                                 break;
                              case 8:
                                 this.player.flags[4] = true;
                                 this.currentMessage = this.messageTexts[4];
                                 this.messageMode = 2;
                                 this.messageStart = frameCount;
                                 this.game.setItems(this.currentMessage);
                                 break;
                              default:
                                 break;
                              }

                              // Any terminal heals to 5 and records the story stage.
                              this.player.health = 5;
                              this.player.stageNumber = this.game.stage;
                              // On the final stage (game.stage 4), mapStage holds the sub-area id
                              // rather than 3.
                              this.player.mapStage = this.game.stage == 4 ? this.stageId : 3;
                              if(!this.countdownActive) {
                                 // The terminal's index is saved as terminal, so restoreCheckpoint
                                 // can put the player back at it. During the countdown the game is
                                 // not saved.
                                 this.player.terminal = (byte)i;
                                 this.game.saveProgress(this.player);
                              }

                              // Applies the new flag right away; for example a kind 8 terminal
                              // sets flags[4], and applyUnlocks then changes to state 85.
                              this.applyUnlocks(this.game.stage);
                              // The sound is reset and reloaded before playing, so the beep
                              // replaces whatever was loaded.
                              this.game.soundManager.stop();
                              this.game.soundManager.reset();
                              this.game.soundManager.load(this.game.trackBeep);
                              this.game.soundManager.play(1);
                           }
                        }
                        break upSearch;
                     default:
                        break upSearch;
                     }
                  }
               }
            }

            // Ladders stored in the centre cell are cell-local, so both boxes are compared after
            // subtracting the offsets, and the offsets are added back when centring the player.
            if(centerCell.interactives != null) {
               cellUpSearch:
               for(int i = 0; i < centerCell.interactives.length; ++i) {
                  if(overlapX(centerCell.interactives[i], (short)(this.player.left - centerOffset), (short)(this.player.right - centerOffset)) && overlapY(centerCell.interactives[i], (short)(this.player.top - rowTop), (short)(this.player.bottom - rowTop))) {
                     switch(centerCell.interactives[i].kind) {
                     case 1:
                     case 9:
                        if(inputPose != 3) {
                           this.player.ground = centerCell.interactives[i];
                           this.player.setPose((byte)35);
                           this.player.moveX((short)((centerCell.interactives[i].left + centerOffset + centerCell.interactives[i].right + centerOffset - this.player.left - this.player.right) / 2));
                        } else if(this.player.pose == 30) {
                           this.player.pose = 35;
                        } else {
                           this.player.pose = 30;
                        }

                        this.player.shift((short)-5);
                        if(!overlapY(centerCell.interactives[i], (short)(this.player.top - rowTop), (short)(this.player.bottom - rowTop))) {
                           this.player.ground = null;
                        }
                        break cellUpSearch;
                     default:
                        break cellUpSearch;
                     }
                  }
               }
            }
         }

         // A player overlapping a wall of the right cell or an overlay wall cannot jump, for
         // example while climbing a ladder through a floor.
         byte jumpPose = (byte)(this.player.pose / 10);
         if(playerRightCell.walls != null) {
            for(int i = 0; i < playerRightCell.walls.length; ++i) {
               if(overlapX(playerRightCell.walls[i], (short)(this.player.left - playerRightOffset), (short)(this.player.right - playerRightOffset)) && overlapY(playerRightCell.walls[i], (short)(this.player.top - rowTop), (short)(this.player.bottom - rowTop))) {
                  return;
               }
            }
         }

         if(this.overlay.walls != null) {
            for(int i = 0; i < this.overlay.walls.length; ++i) {
               if(overlapX(this.overlay.walls[i], this.player.left, this.player.right) && overlapY(this.overlay.walls[i], this.player.top, this.player.bottom)) {
                  return;
               }
            }
         }

         // Jumping: allowed from standing, falling and action poses while jumps is below
         // maxJumps (2 with double jump). Left/right keys pick the jump
         // direction, otherwise the current facing is kept.
         if((jumpPose == 4 || this.player.pose == 72 || this.player.pose == 77 || jumpPose == 8 || jumpPose == 12 || jumpPose == 10 || jumpPose == 11) && this.player.jumps < this.player.maxJumps) {
            this.player.ground = null;
            ++this.player.jumps;
            // Right key held, or facing right with no left key held, gives 70; otherwise 75.
            if(this.player.pose % 10 < 5 && (keyCode & 4) == 0 || (keyCode & 8) > 0) {
               this.player.setPose((byte)70);
            } else {
               this.player.setPose((byte)75);
            }

            this.game.soundManager.stop();
            this.game.soundManager.load(this.game.trackClick);
            this.game.soundManager.play(1);
         }

         // A jump rises 8 units per frame for its first 4 frames, up to 32 units, unless a ceiling
         // is met.
         if((this.player.pose == 70 || this.player.pose == 75 || this.player.pose == 71 || this.player.pose == 76) && frameCount - this.player.actionStart < 4) {
            int hitCeiling = 0;
            // The ceiling is any platform of the row above the feet row, in the cell under the
            // left edge, found in a band from 8 above to 13 below the head. A hit puts the head on
            // the feet row's top. Example: feet in row 2 and top 205 probe 97 to 118 in row 1,
            // meeting a floor at 94 to 101, so the shift of -5 leaves top at 200.
            if(this.player.bottom / 100 - 1 >= 0) {
               Layer upperLayer = this.rows[this.player.bottom / 100 - 1];
               Scene upperCell = upperLayer.cells[this.player.left / 150];
               if(upperCell.platforms != null) {
                  for(byte k = 0; k < upperCell.platforms.length; ++k) {
                     if(overlapY(upperCell.platforms[k], (short)(this.player.top - upperLayer.top - 8), (short)(this.player.top + 8 + 5 - upperLayer.top)) && overlapX(upperCell.platforms[k], (short)(this.player.left - upperCell.offsetX), (short)(this.player.right - upperCell.offsetX))) {
                        this.player.shift((short)(-(this.player.top - this.rows[this.player.bottom / 100].top)));
                        hitCeiling = 1;
                        break;
                     }
                  }
               }
            }

            if(hitCeiling == 0) {
               this.player.shift((short)-8);
            }
         }
      } else if((keyCode & 2) > 0) {
         // Any press of this key clears attacking.
         this.player.attacking = false;
         if(centerCell.interactives != null) {
            cellDownSearch:
            for(int i = 0; i < centerCell.interactives.length; ++i) {
               // A ladder counts when it reaches into the 10 units under the feet; each press goes
               // down 5, and ground clears once the ladder no longer reaches that band.
               if(overlapX(centerCell.interactives[i], (short)(this.player.left - centerOffset), (short)(this.player.right - centerOffset)) && overlapY(centerCell.interactives[i], (short)(this.player.bottom - rowTop), (short)(this.player.bottom + 10 - rowTop))) {
                  switch(centerCell.interactives[i].kind) {
                  case 1:
                  case 9:
                     if(inputPose != 3) {
                        this.player.setPose((byte)35);
                        this.player.moveX((short)((centerCell.interactives[i].left + centerOffset + centerCell.interactives[i].right + centerOffset - this.player.left - this.player.right) / 2));
                     } else if(this.player.pose == 30) {
                        this.player.pose = 35;
                     } else {
                        this.player.pose = 30;
                     }

                     this.player.shift((short)5);
                     if(!overlapY(centerCell.interactives[i], (short)(this.player.bottom - rowTop), (short)(this.player.bottom + 10 - rowTop))) {
                        this.player.ground = null;
                     }
                     break cellDownSearch;
                  default:
                     break cellDownSearch;
                  }
               }
            }
         }

         if(this.overlay.interactives != null) {
            downSearch:
            for(int i = 0; i < this.overlay.interactives.length; ++i) {
               if(overlapX(this.overlay.interactives[i], this.player.left, this.player.right) && overlapY(this.overlay.interactives[i], this.player.bottom, (short)(this.player.bottom + 10))) {
                  switch(this.overlay.interactives[i].kind) {
                  case 1:
                  case 9:
                     if(inputPose != 3) {
                        this.player.setPose((byte)35);
                        this.player.moveX((short)((this.overlay.interactives[i].left + this.overlay.interactives[i].right - this.player.left - this.player.right) / 2));
                     } else if(this.player.pose == 30) {
                        this.player.pose = 35;
                     } else {
                        this.player.pose = 30;
                     }

                     this.player.shift((short)5);
                     if(!overlapY(this.overlay.interactives[i], this.player.bottom, (short)(this.player.bottom + 10))) {
                        this.player.ground = null;
                     }
                     break downSearch;
                  default:
                     break downSearch;
                  }
               }
            }
         }

         // A pickup is taken when it overlaps the player's lowest 15 units in the centre cell;
         // taking it sets kind 10, which matches no case, so it is taken only once.
         if(centerCell.item != null && overlapX(centerCell.item, (short)(this.player.left - centerOffset), (short)(this.player.right - centerOffset)) && overlapY(centerCell.item, (short)(this.player.bottom - 15 - rowTop), (short)(this.player.bottom - rowTop))) {
            switch(centerCell.item.kind) {
            // Kind 11 sets flags[3] and applies it at once, granting that stage's ability, and
            // shows the ability text in the item display.
            case 11:
               centerCell.item.kind = 10;
               this.player.flags[3] = true;
               this.applyUnlocks(this.game.stage);
               this.currentMessage = this.messageTexts[4];
               this.messageMode = 2;
               this.messageStart = frameCount;
               this.game.setItems(this.currentMessage);
               break;
            case 13:
               centerCell.item.kind = 10;
               // Example: 14 grenades plus 3 give 17, capped to 15. Shuriken likewise cap at 30,
               // so 28 plus 5 becomes 30.
               this.player.grenades += 3;
               if(this.player.grenades > 15) {
                  this.player.grenades = 15;
               }

               this.popupText = "Flash Grenade X 3";
               this.popupVisible = true;
               this.popupStart = frameCount;
               break;
            case 14:
               centerCell.item.kind = 10;
               this.player.shuriken += 5;
               if(this.player.shuriken > 30) {
                  this.player.shuriken = 30;
               }

               this.popupText = "Shuriken X 5";
               this.popupVisible = true;
               this.popupStart = frameCount;
               break;
            default:
               break;
            }
         }

         // Pressing this key from standing, walking or door-use poses crouches in the current
         // facing.
         switch(inputPose) {
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            if(this.player.pose % 10 < 5) {
               this.player.setPose((byte)40);
            } else {
               this.player.setPose((byte)45);
            }
            break;
         default:
            break;
         }
      }

      byte movePose = (byte)(this.player.pose / 10);
      if((keyCode & 4) > 0) {
         // Holding the climb key at the same time keeps attacking unchanged.
         if((keyCode & 1) == 0) {
            this.player.attacking = false;
         }

         // Each block is probed over the 5 units beyond the left edge, trimmed by 3 at top and
         // bottom. A wall, barrier, closed locked door or the world edge at 5 ends the update with
         // no move.
         if(playerLeftCell.walls != null) {
            for(int i = 0; i < playerLeftCell.walls.length; ++i) {
               if(overlapX(playerLeftCell.walls[i], (short)(this.player.left - playerLeftOffset - 5), (short)(this.player.left - playerLeftOffset)) && overlapY(playerLeftCell.walls[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  return;
               }
            }
         }

         if(playerLeftCell.barrier != null && overlapX(playerLeftCell.barrier, (short)(this.player.left - playerLeftOffset - 5), (short)(this.player.left - playerLeftOffset)) && overlapY(playerLeftCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
            return;
         }

         // With key bit 0x80 a locked door opens and the walk goes on; without it the key notice
         // appears and the update ends.
         if(playerLeftCell.mechanisms != null) {
            for(int i = 0; i < playerLeftCell.mechanisms.length; ++i) {
               if(overlapX(playerLeftCell.mechanisms[i], (short)(this.player.left - playerLeftOffset - 5), (short)(this.player.left - playerLeftOffset)) && overlapY(playerLeftCell.mechanisms[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  switch(playerLeftCell.mechanisms[i].kind) {
                  case 7:
                  case 9:
                  case 11:
                     int openKind = 0;
                     switch(playerLeftCell.mechanisms[i].kind) {
                     case 7:
                        openKind = 8;
                        break;
                     case 9:
                        openKind = 10;
                        break;
                     case 11:
                        openKind = 12;
                        break;
                     default:
                        break;
                     }

                     if((this.player.mode & 0x80) > 0) {
                        playerLeftCell.setKind(playerLeftCell.mechanisms[i], (byte)openKind);
                        break;
                     }

                     this.popupText = "You need a key.";
                     this.popupVisible = true;
                     this.popupStart = frameCount;
                     return;
                  default:
                     break;
                  }
               }
            }
         }

         if(this.overlay.walls != null) {
            for(int i = 0; i < this.overlay.walls.length; ++i) {
               if(overlapX(this.overlay.walls[i], (short)(this.player.left - 5), this.player.left) && overlapY(this.overlay.walls[i], (short)(this.player.top + 3), (short)(this.player.bottom - 3))) {
                  return;
               }
            }
         }

         if(this.player.left <= 5) {
            return;
         }

         // The player moves 5 only when already facing left (units 5 or more); a right-facing
         // player pressing left only turns to 115 or 105 this frame. Walking off the ground's edge
         // starts a fall with one jump already counted.
         switch(movePose) {
         case 4:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            if(this.player.pose % 10 >= 5) {
               this.scrollBy((short)-5);
               this.player.moveX((short)-5);
               if(this.player.ground != null && this.player.right <= this.player.ground.left + this.player.zoneX) {
                  this.player.ground = null;
                  this.player.jumps = 1;
               }
            }

            if(this.player.weapon == 0) {
               this.player.setPose((byte)115);
            } else {
               this.player.setPose((byte)105);
            }
            break;
         // In a jump the key drifts the player 5 units in the facing direction only and does not
         // change the pose.
         case 7:
            if(this.player.pose % 10 >= 5) {
               this.scrollBy((short)-5);
               this.player.moveX((short)-5);
            }
            break;
         default:
            break;
         }
      } else if((keyCode & 8) > 0) {
         if((keyCode & 1) == 0) {
            this.player.attacking = false;
         }

         // Mirror of the left key: 5-unit probe beyond the right edge, world edge at 1194, moves
         // only when already facing right.
         if(playerRightCell.walls != null) {
            for(int i = 0; i < playerRightCell.walls.length; ++i) {
               if(overlapX(playerRightCell.walls[i], (short)(this.player.right - playerRightOffset), (short)(this.player.right - playerRightOffset + 5)) && overlapY(playerRightCell.walls[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  return;
               }
            }
         }

         if(playerRightCell.barrier != null && overlapX(playerRightCell.barrier, (short)(this.player.right - playerRightOffset), (short)(this.player.right - playerRightOffset + 5)) && overlapY(playerRightCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
            return;
         }

         if(playerRightCell.mechanisms != null) {
            for(int i = 0; i < playerRightCell.mechanisms.length; ++i) {
               if(overlapX(playerRightCell.mechanisms[i], (short)(this.player.right - playerRightOffset), (short)(this.player.right - playerRightOffset + 5)) && overlapY(playerRightCell.mechanisms[i], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  switch(playerRightCell.mechanisms[i].kind) {
                  case 7:
                  case 9:
                  case 11:
                     int openKind = 0;
                     switch(playerRightCell.mechanisms[i].kind) {
                     case 7:
                        openKind = 8;
                        break;
                     case 9:
                        openKind = 10;
                        break;
                     case 11:
                        openKind = 12;
                        break;
                     default:
                        break;
                     }

                     if((this.player.mode & 0x80) > 0) {
                        playerRightCell.setKind(playerRightCell.mechanisms[i], (byte)openKind);
                        break;
                     }

                     this.popupText = "You need a key.";
                     this.popupVisible = true;
                     this.popupStart = frameCount;
                     return;
                  default:
                     break;
                  }
               }
            }
         }

         if(this.overlay.walls != null) {
            for(int i = 0; i < this.overlay.walls.length; ++i) {
               if(overlapX(this.overlay.walls[i], this.player.right, (short)(this.player.right + 5)) && overlapY(this.overlay.walls[i], (short)(this.player.top + 3), (short)(this.player.bottom - 3))) {
                  return;
               }
            }
         }

         if(this.player.right >= 1194) {
            return;
         }

         switch(movePose) {
         case 4:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            if(this.player.pose % 10 < 5) {
               this.scrollBy((short)5);
               this.player.moveX((short)5);
               if(this.player.ground != null && this.player.left >= this.player.ground.right + this.player.zoneX) {
                  this.player.ground = null;
                  this.player.jumps = 1;
               }
            }

            if(this.player.weapon == 0) {
               this.player.setPose((byte)110);
            } else {
               this.player.setPose((byte)100);
            }
            break;
         case 7:
            if(this.player.pose % 10 < 5) {
               this.scrollBy((short)5);
               this.player.moveX((short)5);
            }
            break;
         default:
            break;
         }
      } else if((keyCode & 0x10) > 0) {
         this.player.attacking = false;
         // This key also clears attacking.
         switch(movePose) {
         case 1:
         case 2:
            // Swing and throw poses return to standing after 4 frames; no new attack can start
            // until then, because tens 1 and 2 are not in the list below.
            if(frameCount - this.player.actionStart > 4) {
               if(this.player.weapon == 0) {
                  if(this.player.pose % 10 < 5) {
                     this.player.setPose((byte)120);
                  } else {
                     this.player.setPose((byte)125);
                  }
               } else if(this.player.pose % 10 < 5) {
                  this.player.setPose((byte)80);
               } else {
                  this.player.setPose((byte)85);
               }
            }
            break;
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            // weapon is the chosen one. 0 is melee (pose 10/15). 1 is shuriken, with only one in
            // flight at a time, launched 3 units off the player's front edge at head height (top +
            // 8). 2 is a flash grenade, one active at a time, timed from frameCount.
            switch(this.player.weapon) {
            case 0:
               if(this.player.pose % 10 < 5) {
                  this.player.setPose((byte)10);
               } else {
                  this.player.setPose((byte)15);
               }
               break;
            case 1:
               // A shuriken needs ammunition and none already in flight. It starts 3 units beyond
               // the facing edge, and a left throw subtracts a further 5 so its 10-unit hit box
               // starts just left of the player.
               if(this.player.shuriken > 0 && this.player.shurikenDirection == 0) {
                  --this.player.shuriken;
                  if(this.player.pose % 10 < 5) {
                     this.player.setPose((byte)20);
                     this.player.shurikenX = (short)(this.player.right + 3);
                     this.player.shurikenY = (short)(this.player.top + 8);
                     this.player.shurikenDirection = 2;
                  } else {
                     this.player.setPose((byte)25);
                     this.player.shurikenX = (short)(this.player.left - 3 - 5);
                     this.player.shurikenY = (short)(this.player.top + 8);
                     this.player.shurikenDirection = 1;
                  }
               }
               break;
            case 2:
               // The grenade reuses player.visible as its active flag and player.timer as its
               // start frame; render draws it for 50 frames and then clears visible, after which
               // another can be thrown.
               if(!this.player.visible && this.player.grenades > 0) {
                  --this.player.grenades;
                  this.player.visible = true;
                  this.player.timer = frameCount;
               }
               break;
            default:
               break;
            }

            // The jingle plays on every use from these poses, even when no shuriken or grenade
            // could be used.
            this.game.soundManager.stop();
            this.game.soundManager.load(this.game.trackJingle);
            this.game.soundManager.play(1);
            break;
         default:
            break;
         }
      } else if((keyCode & 0x20) > 0) {
         this.player.attacking = false;
         // Weapons cycle 0, 1, 2, 0 once items[5] is held; without it the 1 to 2 step falls
         // straight back to 0.
         ++this.player.weapon;
         if(this.player.weapon > 1 && !this.player.items[5]) {
            this.player.weapon = 0;
         }

         if(this.player.weapon > 2) {
            this.player.weapon = 0;
         }
      } else if((keyCode & 0x40) <= 0) {
         // Dashing needs items[6], granted by stage 3's flags[3], and is not possible while
         // climbing or already dashing.
         if((keyCode & 0x100) > 0) {
            if(!this.player.items[6]) {
               return;
            }

            this.player.attacking = false;
            switch(movePose) {
            case 3:
            case 5:
               return;
            default:
               if(this.player.left <= 5) {
                  return;
               }

               if(playerLeftCell.walls != null) {
                  for(byte k = 0; k < playerLeftCell.walls.length; ++k) {
                     // Only 2 units ahead are probed here; obstacles further along are caught by
                     // the 20-unit probes of the dash poses.
                     if(overlapX(playerLeftCell.walls[k], (short)(this.player.left - playerLeftOffset - 2), (short)(this.player.left - playerLeftOffset)) && overlapY(playerLeftCell.walls[k], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        return;
                     }
                  }
               }

               if(playerLeftCell.mechanisms != null) {
                  for(byte k = 0; k < playerLeftCell.mechanisms.length; ++k) {
                     if(overlapX(playerLeftCell.mechanisms[k], (short)(this.player.left - playerLeftOffset - 2), (short)(this.player.left - playerLeftOffset)) && overlapY(playerLeftCell.mechanisms[k], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        switch(playerLeftCell.mechanisms[k].kind) {
                        case 7:
                        case 9:
                        case 11:
                           int openKind = 0;
                           switch(playerLeftCell.mechanisms[k].kind) {
                           case 7:
                              openKind = 8;
                              break;
                           case 9:
                              openKind = 10;
                              break;
                           case 11:
                              openKind = 12;
                              break;
                           default:
                              break;
                           }

                           if((this.player.mode & 0x80) > 0) {
                              playerLeftCell.setKind(playerLeftCell.mechanisms[k], (byte)openKind);
                              break;
                           }

                           this.popupText = "You need a key.";
                           this.popupVisible = true;
                           this.popupStart = frameCount;
                           return;
                        default:
                           break;
                        }
                     }
                  }
               }

               if(playerLeftCell.barrier != null && overlapX(playerLeftCell.barrier, (short)(this.player.left - playerLeftOffset - 2), (short)(this.player.left - playerLeftOffset)) && overlapY(playerLeftCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  return;
               }

               this.player.setPose((byte)55);
               // The position when the dash started is recorded in hitX and hitY.
               this.player.hitX = this.player.left;
               this.player.hitY = this.player.top;
               break;
            }
         } else if((keyCode & 0x200) > 0) {
            if(!this.player.items[6]) {
               return;
            }

            this.player.attacking = false;
            switch(movePose) {
            case 3:
            case 5:
               return;
            default:
               if(this.player.right >= 1194) {
                  return;
               }

               // Mirror of the left dash: the world edge is 1194, probes reach 2 units beyond the
               // right edge, and it starts pose 50.
               if(playerRightCell.walls != null) {
                  for(byte k = 0; k < playerRightCell.walls.length; ++k) {
                     if(overlapX(playerRightCell.walls[k], (short)(this.player.right - playerRightOffset), (short)(this.player.right - playerRightOffset + 2)) && overlapY(playerRightCell.walls[k], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        return;
                     }
                  }
               }

               if(playerRightCell.mechanisms != null) {
                  for(byte k = 0; k < playerRightCell.mechanisms.length; ++k) {
                     if(overlapX(playerRightCell.mechanisms[k], (short)(this.player.right - playerRightOffset), (short)(this.player.right - playerRightOffset + 2)) && overlapY(playerRightCell.mechanisms[k], (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                        switch(playerRightCell.mechanisms[k].kind) {
                        case 7:
                        case 9:
                        case 11:
                           int openKind = 0;
                           switch(playerRightCell.mechanisms[k].kind) {
                           case 7:
                              openKind = 8;
                              break;
                           case 9:
                              openKind = 10;
                              break;
                           case 11:
                              openKind = 12;
                              break;
                           default:
                              break;
                           }

                           if((this.player.mode & 0x80) > 0) {
                              playerRightCell.setKind(playerRightCell.mechanisms[k], (byte)openKind);
                              break;
                           }

                           this.popupText = "You need a key.";
                           this.popupVisible = true;
                           this.popupStart = frameCount;
                           return;
                        default:
                           break;
                        }
                     }
                  }
               }

               if(playerRightCell.barrier != null && overlapX(playerRightCell.barrier, (short)(this.player.right - playerRightOffset), (short)(this.player.right - playerRightOffset + 2)) && overlapY(playerRightCell.barrier, (short)(this.player.top - rowTop + 3), (short)(this.player.bottom - rowTop - 3))) {
                  return;
               }

               this.player.setPose((byte)50);
               this.player.hitX = this.player.left;
               this.player.hitY = this.player.top;
               break;
            }
         }
      }
   }

   /**
    * Draws one frame and advances frameCount, which every timer in this class compares against. It
    * draws the background, the cells under the view for up to two rows with their enemies, then
    * the overlay, the player and the notices. In states other than 95 and 75 it stops after the
    * popup.
    */
   public void render() {
      ++frameCount;
      // Everything below is clipped to the view rectangle on screen.
      GameScreen.setClipRect(this.screenX, this.screenY, this.viewWidth, this.viewHeight);
      switch(this.stageId) {
      case 1:
         GameScreen.setColorRgb(136, 102, 85);
         break;
      case 2:
         GameScreen.setColorRgb(153, 153, 153);
         break;
      case 3:
         GameScreen.setColorRgb(170, 102, 102);
         break;
      default:
         break;
      }

      // The background colour depends on stageId; stage 4 is never a built map, so one of the
      // three colours always applies after a load.
      GameScreen.fillRect(this.screenX, this.screenY, this.viewWidth, this.viewHeight);
      GameScreen.setColor(0);
      // Fills a band of height -viewY at the top of the view, which only covers something while
      // the view sits above the world's top.
      GameScreen.fillRect(this.screenX, this.screenY, this.viewWidth, -this.viewY);
      if(this.rows != null) {
         Layer topLayer = null;
         // The top row is drawn only when viewY is not negative. Cells get the view position minus
         // their offset and row top so they draw in local coordinates; enemies get the world view
         // position.
         if(this.viewY >= 0) {
            topLayer = this.rows[this.viewY / 100];
            Stage rightCell = (Stage)topLayer.cells[this.viewRight / 150];
            Stage leftCell = (Stage)topLayer.cells[this.viewX / 150];
            short rowTop = topLayer.top;
            rightCell.drawScene((short)(this.viewX - rightCell.offsetX), (short)(this.viewY - rowTop));
            if(rightCell.enemies != null) {
               for(byte k = 0; k < rightCell.enemies.length; ++k) {
                  rightCell.enemies[k].render(this.viewX, this.viewY);
               }
            }

            if(rightCell != leftCell) {
               leftCell.drawScene((short)(this.viewX - leftCell.offsetX), (short)(this.viewY - rowTop));
               if(leftCell.enemies != null) {
                  for(byte k = 0; k < leftCell.enemies.length; ++k) {
                     leftCell.enemies[k].render(this.viewX, this.viewY);
                  }
               }
            }
         }

         // Skips the second row when the view bottom reaches the end of the last row; index 4 would
         // be out of bounds.
         if(this.viewBottom < 400) {
            Layer bottomLayer = this.rows[this.viewBottom / 100];
            Stage rightCell = (Stage)bottomLayer.cells[this.viewRight / 150];
            Stage leftCell = (Stage)bottomLayer.cells[this.viewX / 150];
            short rowTop = bottomLayer.top;
            // The bottom row is drawn only when it is a different row, that is when the view spans
            // a row boundary.
            if(topLayer != bottomLayer) {
               rightCell.drawScene((short)(this.viewX - rightCell.offsetX), (short)(this.viewY - rowTop));
               if(rightCell.enemies != null) {
                  for(byte k = 0; k < rightCell.enemies.length; ++k) {
                     rightCell.enemies[k].render(this.viewX, this.viewY);
                  }
               }

               if(rightCell != leftCell) {
                  leftCell.drawScene((short)(this.viewX - leftCell.offsetX), (short)(this.viewY - rowTop));
                  if(leftCell.enemies != null) {
                     for(byte k = 0; k < leftCell.enemies.length; ++k) {
                        leftCell.enemies[k].render(this.viewX, this.viewY);
                     }
                  }
               }
            }
         }

         // The overlay holds world-space objects, so it gets the view position unchanged and is
         // drawn above the cells.
         if(this.overlay != null) {
            this.overlay.drawScene(this.viewX, this.viewY);
         }

         if(this.ninjaImages != null && this.player != null) {
            this.player.draw(this.viewX, this.viewY);
         }

         // A popup is shown for 40 frames after popupStart and then hidden; while a message mode
         // or the countdown is active it is not drawn and its timer keeps running.
         if(this.popupVisible && this.messageMode == 0 && !this.countdownActive) {
            if(frameCount - this.popupStart <= 40) {
               GameScreen.drawText(this.popupText, this.screenX + 3, this.screenY + 5, -1, (byte)0, 4);
            } else {
               this.popupVisible = false;
            }
         }

         // Messages, the grenade effect and the countdown are drawn only in game states 95 and 75.
         if(this.game.stateCode != 95 && this.game.stateCode != 75) {
            return;
         }

         switch(this.messageMode) {
         case 1:
            if(frameCount - this.messageStart <= 40) {
               GameScreen.drawTextLines(this.currentMessage, this.screenX + 3, this.screenY + 5, this.screenY + this.viewHeight, -1, 10, (byte)0, 4);
            } else {
               this.messageMode = 0;
            }
            break;
         // Mode 3 fills a 30-pixel band across the top of the view and then falls through into
         // mode 2, which draws the item display; both end 40 frames after messageStart.
         case 3:
            GameScreen.setColor(-1728053248);
            GameScreen.fillRect(0, this.screenY, this.viewWidth, 30);
         case 2:
            if(frameCount - this.messageStart <= 40) {
               this.game.drawItems(this.viewWidth / 2, this.screenY + 5, 13, 1);
            } else {
               this.messageMode = 0;
            }
            break;
         default:
            break;
         }

         // flash grenade effect
         if(this.player.visible) {
            if(frameCount - this.player.timer <= 50) {
               GameScreen.setColorRgb(128, 128, 128);

               // 40 small rectangles at random spots each frame: Math.abs of nextInt() % 100
               // yields 0 to 99, which scales viewWidth and viewHeight to a position inside the
               // view.
               for(byte k = 0; k < 40; ++k) {
                  GameScreen.fillRect(this.screenX + this.viewWidth * Math.abs(this.random.nextInt() % 100) / 100, this.screenY + this.viewHeight * Math.abs(this.random.nextInt() % 100) / 100, 4, 2);
               }
            } else {
               this.player.visible = false;
            }

            // On the frame the grenade is thrown and the one after, the whole view is filled as
            // well.
            if(frameCount - this.player.timer <= 1) {
               GameScreen.setColor(16777215);
               GameScreen.fillRect(this.screenX, this.screenY, this.viewWidth, this.viewHeight);
            }
         }

         if(this.countdownActive && this.messageMode == 0) {
            // counts down from 90 seconds, a frame taking 120 ms
            byte secondsLeft = (byte)(90 - (frameCount - this.countdownStart) * 120 / 1000);
            // Example: 105 frames gives 12,600 ms, so 90 - 12 = 78 seconds and (1000 - 600) / 10 =
            // 40 hundredths, drawn as 78.40. At an exact second the formula gives 100, which is
            // clamped to 0.
            short hundredths = (short)((short)(1000 - (frameCount - this.countdownStart) * 120 % 1000) / 10);
            if(hundredths > 99) {
               hundredths = 0;
            }

            // After 750 frames, 90 seconds at 120 ms each, the hundredths stay at 0.
            if(frameCount - this.countdownStart > 750) {
               hundredths = 0;
            }

            // Values under 10 are padded with a leading zero.
            NinjaGameCanvas.drawText("Count down " + (secondsLeft >= 10?"" + secondsLeft:"0" + secondsLeft) + "." + (hundredths >= 10?"" + hundredths:"0" + hundredths), this.screenX + 3, this.screenY + 5, -1, (byte)1, 4);
         }
      }
   }

   /**
    * Turns the player's flags into effects for the given stage number. On stages 1 to 3 the flags
    * grant items and door bits and turn used terminals into plain save terminals; on stage 4 they
    * move the objective between terminals of the current sub-area. Every assignment sets a fixed
    * value, so calling it again with the same flags repeats the same results, apart from the
    * changeState calls.
    */
   public void applyUnlocks(byte stage) {
      switch(stage) {
      case 1:
         if(this.player.flags[0]) {
            // flags[0] grants items[7] and turns terminal 4 into kind 3, a terminal that only
            // saves, so the flag cannot be granted twice.
            this.player.items[7] = true;
            this.overlay.interactives[4].kind = 3;
         }

         if(this.player.flags[1]) {
            // 0xc sets mode bits 2 and 3, the lock bits of stage 1's doors at interactives 2 and
            // 3.
            this.player.mode |= 0xc;
            this.overlay.interactives[5].kind = 3;
            this.overlay.interactives[5].link = 0;
         }

         if(this.player.flags[2]) {
            // Bit 0x80 is the key that opens locked doors of kinds 7, 9 and 11 in updatePlayer.
            this.player.mode |= 0x80;
            this.overlay.interactives[6].kind = 3;
            this.overlay.interactives[6].link = 0;
         }

         if(this.player.flags[3]) {
            if(this.game.stage != 4) {
               ((Stage)this.rows[3].cells[4]).item.kind = 10;
            }

            this.player.items[4] = true;
            // Double jump: updatePlayer allows a jump while jumps is below maxJumps.
            this.player.maxJumps = 2;
         }

         // flags[4] ends the stage by changing to state 85.
         if(this.player.flags[4]) {
            this.game.changeState((byte)85);
         }
         break;
      case 2:
         if(this.player.flags[0]) {
            this.player.items[7] = true;
            this.overlay.interactives[2].kind = 3;
         }

         if(this.player.flags[1]) {
            // Stage 2's flags[1] restarts the moving platforms that its story load switched off.
            this.platformsActive = true;
            this.overlay.interactives[3].kind = 3;
            this.overlay.interactives[3].link = 0;
         }

         if(this.player.flags[2]) {
            this.player.mode |= 0x80;
            this.overlay.interactives[4].kind = 3;
            this.overlay.interactives[4].link = 0;
         }

         if(this.player.flags[3]) {
            if(this.game.stage != 4) {
               ((Stage)this.rows[1].cells[3]).item.kind = 10;
            }

            // items[5] adds the grenade to the weapon cycle.
            this.player.items[5] = true;
         }

         if(this.player.flags[4]) {
            this.game.changeState((byte)85);
         }
         break;
      case 3:
         if(this.player.flags[0]) {
            this.player.items[7] = true;
            this.overlay.interactives[4].kind = 3;
         }

         if(this.player.flags[1]) {
            // 0x21 sets mode bits 0 and 5, the lock bits of stage 3's doors at interactives 0 and
            // 5.
            this.player.mode |= 0x21;
            this.overlay.interactives[1].kind = 3;
            this.overlay.interactives[1].link = 0;
         }

         if(this.player.flags[2]) {
            this.player.mode |= 0x80;
            this.overlay.interactives[2].kind = 3;
            this.overlay.interactives[2].link = 0;
         }

         if(this.player.flags[3]) {
            if(this.game.stage != 4) {
               ((Stage)this.rows[2].cells[4]).item.kind = 10;
            }

            // items[6] enables the dash keys.
            this.player.items[6] = true;
         }

         if(this.player.flags[4]) {
            this.game.changeState((byte)85);
         }
         break;
      // On the final stage the flags chain through the sub-areas. Example: in sub-area 3 with
      // flags 0, 1 and 2 set, interactive 6 becomes kind 3 and then kind 7, so the next use sets
      // flags[3]; flags[3] then makes it kind 3 again and starts the countdown.
      case 4:
         if(this.player.flags[0]) {
            this.player.mode |= 0x80;
            if(this.stageId == 3) {
               this.overlay.interactives[6].kind = 3;
               this.overlay.interactives[6].link = 0;
            }

            if(this.stageId == 1) {
               this.overlay.interactives[7].kind = 5;
               this.overlay.interactives[7].link = 0;
            }

            if(this.stageId == 2) {
               this.overlay.interactives[5].kind = 3;
               this.overlay.interactives[5].link = 0;
            }
         }

         if(this.player.flags[1]) {
            if(this.stageId == 1) {
               this.overlay.interactives[7].kind = 3;
               this.overlay.interactives[7].link = 0;
            }

            if(this.stageId == 2) {
               this.overlay.interactives[5].kind = 6;
               this.overlay.interactives[5].link = 0;
            }
         }

         if(this.player.flags[2]) {
            if(this.stageId == 2) {
               this.overlay.interactives[5].kind = 3;
               this.overlay.interactives[5].link = 0;
            }

            if(this.stageId == 3) {
               this.overlay.interactives[6].kind = 7;
            }
         }

         if(this.player.flags[3] && this.stageId == 3) {
            this.overlay.interactives[6].kind = 3;
            // The countdown starts only once; later calls keep the original start frame.
            if(!this.countdownActive) {
               this.countdownActive = true;
               this.countdownStart = frameCount;
            }
         }
         break;
      default:
         break;
      }
   }

   public void releaseImages() {
      this.ninjaImages = null;
      // System.gc only requests collection after the array is dropped.
      System.gc();
   }

   public boolean loadImages() {
      // All 12 player images are loaded in one go and true is returned unconditionally.
      this.ninjaImages = new Image[12];
      this.ninjaImages[0] = GameScreen.loadImage("/ninja/ninja_attack01.png");
      this.ninjaImages[1] = GameScreen.loadImage("/ninja/ninja_attack02_up.png");
      this.ninjaImages[2] = GameScreen.loadImage("/ninja/ninja_climb.png");
      this.ninjaImages[3] = GameScreen.loadImage("/ninja/ninja_crouch.png");
      this.ninjaImages[4] = GameScreen.loadImage("/ninja/ninja_dash.png");
      this.ninjaImages[5] = GameScreen.loadImage("/ninja/ninja_hit.png");
      this.ninjaImages[6] = GameScreen.loadImage("/ninja/ninja_jump.png");
      this.ninjaImages[7] = GameScreen.loadImage("/ninja/ninja_low.png");
      this.ninjaImages[8] = GameScreen.loadImage("/ninja/ninja_stand_up.png");
      this.ninjaImages[9] = GameScreen.loadImage("/ninja/ninja_turn.png");
      this.ninjaImages[10] = GameScreen.loadImage("/ninja/ninja_walk_up.png");
      this.ninjaImages[11] = GameScreen.loadImage("/ninja/ninja_walk_ws_up.png");
      return true;
   }

   /**
    * Builds map stage 1, 2 or 3 and places the player. For 0 it only marks the entry, and for 4 it
    * only loads the final texts and returns true. For a map it keeps grenades, shuriken and some
    * flags from the old player, drops all images and rows, reloads them, builds block templates
    * and four rows of eight cells, picks the start according to whether this is the story stage,
    * replays final-stage unlocks, and restores the kept values.
    */
   public boolean loadStage(byte stage) {
      if(stage == 0) {
         this.stageLoaded[stage] = true;
         return this.stageLoaded[stage];
      }

      // The stage 4 texts describe the final objectives that applyUnlocks moves between sub-areas.
      if(stage == 4) {
         this.messageTexts = null;
         System.gc();
         this.messageTexts = new String[5][];
         this.messageTexts[0] = new String[2];
         this.messageTexts[0][0] = "FINAL STAGE";
         this.messageTexts[0][1] = "Rush mission";
         this.messageTexts[1] = new String[5];
         this.messageTexts[1][0] = "Game saved.";
         this.messageTexts[1][1] = "Go to Green room";
         this.messageTexts[1][2] = "to plant virus";
         this.messageTexts[1][3] = "Use map to see ";
         this.messageTexts[1][4] = "objective location";
         this.messageTexts[2] = new String[4];
         this.messageTexts[2][0] = "Game saved.";
         this.messageTexts[2][1] = "Virus planted";
         this.messageTexts[2][2] = "Go to Blue room";
         this.messageTexts[2][3] = "to plant virus";
         this.messageTexts[3] = new String[4];
         this.messageTexts[3][0] = "Game saved.";
         this.messageTexts[3][1] = "Virus planted";
         this.messageTexts[3][2] = "Go to Red room to";
         this.messageTexts[3][3] = "activate detonation";
         this.messageTexts[4] = new String[3];
         this.messageTexts[4][0] = "Detonation activated.";
         this.messageTexts[4][1] = "Escape!!";
         this.messageTexts[4][2] = "Count down started.";
         return true;
      }

      // Without an earlier player, or outside the final stage, these stay all false, which the
      // final-stage replay below restores into the new player.
      boolean[] savedFlags = new boolean[4];
      byte savedGrenades = 0;
      byte savedShuriken = 0;
      byte savedHealth = 0;
      boolean hadPlayer = false;
      // Flags are carried over only on the final stage, and not when bossMapStage and previousMapStage are
      // both 3.
      if(this.player != null && this.game.stage == 4 && (this.game.bossMapStage != this.game.previousMapStage || this.game.bossMapStage != 3)) {
         for(byte n = 0; n < 4; ++n) {
            savedFlags[n] = this.player.flags[n];
         }
      }

      if(this.player != null) {
         savedGrenades = this.player.grenades;
         savedShuriken = this.player.shuriken;
         savedHealth = this.player.health;
         hadPlayer = true;
      }

      // Old references are dropped before gc so the new images and blocks can reuse the memory.
      this.tileImages = null;
      this.enemyImages = null;
      this.camImage = null;
      this.gunImage = null;
      this.rows = null;
      this.overlay = null;
      this.player = null;
      System.gc();
      this.tileImages = new Image[10];
      this.enemyImages = new Image[5];
      this.tileImages[0] = GameScreen.loadImage("/scene/platform_move.png");
      this.tileImages[1] = GameScreen.loadImage("/scene/door02.png");
      this.tileImages[2] = GameScreen.loadImage("/scene/box.png");
      this.tileImages[3] = GameScreen.loadImage("/scene/map.png");
      this.tileImages[4] = GameScreen.loadImage("/scene/ladder01_1.png");
      this.tileImages[5] = GameScreen.loadImage("/scene/alarm01.png");
      this.tileImages[6] = GameScreen.loadImage("/scene/alarm02.png");
      this.tileImages[7] = GameScreen.loadImage("/scene/door01.png");
      this.tileImages[8] = GameScreen.loadImage("/ninja/items.png");
      this.tileImages[9] = GameScreen.loadImage("/scene/light01.png");
      this.enemyImages[0] = GameScreen.loadImage("/enemy/enemy01_die.png");
      this.enemyImages[1] = GameScreen.loadImage("/enemy/enemy01_run_low.png");
      this.enemyImages[2] = GameScreen.loadImage("/enemy/enemy01_run_up.png");
      this.enemyImages[3] = GameScreen.loadImage("/enemy/enemy01_walk_low.png");
      this.enemyImages[4] = GameScreen.loadImage("/enemy/enemy01_walk_up.png");
      this.camImage = GameScreen.loadImage("/enemy/cam.png");
      this.gunImage = GameScreen.loadImage("/enemy/gun.png");
      // Decoration sets: single kind 1 blocks sized from image 6 at two spots, kind 3 poles 7 wide
      // from y 25 or 0 down to 95 positioned from the platform image width, and pairs of kind 4
      // lights sized from image 9.
      Block[][] decorSets = new Block[5][];
      decorSets[0] = new Block[1];
      decorSets[0][0] = new Block((byte)1, (short)125, (short)75, (short)(125 + this.tileImages[6].getWidth()), (short)(75 + this.tileImages[6].getHeight()));
      decorSets[1] = new Block[3];
      decorSets[1][0] = new Block((byte)3, (short)(135 - this.tileImages[0].getWidth() + (this.tileImages[0].getWidth() - 7) / 2), (short)25, (short)(135 - this.tileImages[0].getWidth() + (this.tileImages[0].getWidth() + 7) / 2), (short)95);
      decorSets[1][1] = new Block((byte)3, (short)(65 + (this.tileImages[0].getWidth() - 7) / 2), (short)25, (short)(65 + (this.tileImages[0].getWidth() + 7) / 2), (short)95);
      decorSets[1][2] = new Block((byte)3, (short)(20 + (this.tileImages[0].getWidth() - 7) / 2), (short)25, (short)(20 + (this.tileImages[0].getWidth() + 7) / 2), (short)95);
      decorSets[2] = new Block[1];
      decorSets[2][0] = new Block((byte)1, (short)45, (short)25, (short)(45 + this.tileImages[6].getWidth()), (short)(25 + this.tileImages[6].getHeight()));
      decorSets[3] = new Block[1];
      decorSets[3][0] = new Block((byte)3, (short)((150 - this.tileImages[0].getWidth()) / 2 + (this.tileImages[0].getWidth() - 7) / 2), (short)0, (short)((150 - this.tileImages[0].getWidth()) / 2 + (this.tileImages[0].getWidth() + 7) / 2), (short)95);
      decorSets[4] = new Block[2];
      decorSets[4][0] = new Block((byte)4, (short)30, (short)10, (short)(30 + this.tileImages[9].getWidth()), (short)(10 + this.tileImages[9].getHeight()));
      decorSets[4][1] = new Block((byte)4, (short)90, (short)10, (short)(90 + this.tileImages[9].getWidth()), (short)(10 + this.tileImages[9].getHeight()));
      // The first floor kind is 2, 3 or 4 for stages 1 to 3; a second kind, 7 to 9, is picked
      // further down.
      int floorKind = 0;
      switch(stage) {
      case 1:
         floorKind = 2;
         break;
      case 2:
         floorKind = 3;
         break;
      case 3:
         floorKind = 4;
         break;
      default:
         break;
      }

      // Floor sets in cell-local units: 0 a full floor from y 94 to 101, 1 a floor with a gap from
      // 60 to 90 and a small kind 5 ledge inside it, 2 the same gap with no ledge. Set 3 uses the
      // second floor kind.
      Block[][] floorSets = new Block[4][];
      floorSets[0] = new Block[1];
      floorSets[0][0] = new Block((byte)floorKind, (short)0, (short)94, (short)150, (short)101);
      floorSets[1] = new Block[3];
      floorSets[1][0] = new Block((byte)5, (short)68, (short)80, (short)82, (short)87);
      floorSets[1][1] = new Block((byte)floorKind, (short)0, (short)94, (short)60, (short)101);
      floorSets[1][2] = new Block((byte)floorKind, (short)90, (short)94, (short)150, (short)101);
      floorSets[2] = new Block[2];
      floorSets[2][0] = new Block((byte)floorKind, (short)0, (short)94, (short)60, (short)101);
      floorSets[2][1] = new Block((byte)floorKind, (short)90, (short)94, (short)150, (short)101);
      switch(stage) {
      case 1:
         floorKind = 7;
         break;
      case 2:
         floorKind = 8;
         break;
      case 3:
         floorKind = 9;
         break;
      default:
         break;
      }

      floorSets[3] = new Block[1];
      floorSets[3][0] = new Block((byte)floorKind, (short)0, (short)94, (short)150, (short)101);
      // Block sets that can fill a cell: set 0 holds two vertical strips at x 6 to 11 used as
      // barriers, and the rest place boxes sized from image 2, kind 5 ledges and stacked kind 10
      // or 11 boxes, all relative to the floor at 94.
      Block[][] blockSets = new Block[12][];
      blockSets[0] = new Block[2];
      blockSets[0][0] = new Block((byte)6, (short)6, (short)0, (short)11, (short)94);
      blockSets[0][1] = new Block((byte)6, (short)6, (short)0, (short)11, (short)64);
      blockSets[1] = new Block[2];
      blockSets[1][0] = new Block((byte)1, (short)((150 - this.tileImages[2].getWidth()) / 2), (short)(94 - this.tileImages[2].getHeight()), (short)((150 + this.tileImages[2].getWidth()) / 2), (short)94);
      blockSets[1][1] = new Block((byte)5, (short)100, (short)50, (short)125, (short)57);
      blockSets[2] = new Block[4];
      blockSets[2][0] = new Block((byte)1, (short)(60 - this.tileImages[2].getWidth()), (short)(50 - this.tileImages[2].getHeight()), (short)60, (short)50);
      blockSets[2][1] = new Block((byte)1, (short)90, (short)(50 - this.tileImages[2].getHeight()), (short)(90 + this.tileImages[2].getWidth()), (short)50);
      blockSets[2][2] = new Block((byte)5, (short)0, (short)50, (short)60, (short)57);
      blockSets[2][3] = new Block((byte)5, (short)90, (short)50, (short)150, (short)57);
      blockSets[3] = new Block[1];
      blockSets[3][0] = new Block((byte)5, (short)20, (short)50, (short)150, (short)57);
      blockSets[4] = new Block[2];
      blockSets[4][0] = new Block((byte)5, (short)45, (short)50, (short)150, (short)57);
      blockSets[4][1] = new Block((byte)1, (short)90, (short)(50 - this.tileImages[2].getHeight()), (short)(90 + this.tileImages[2].getWidth()), (short)50);
      blockSets[5] = new Block[2];
      blockSets[5][0] = new Block((byte)10, (short)5, (short)(94 - this.tileImages[2].getHeight()), (short)(5 + this.tileImages[2].getWidth() * 2 - 5), (short)94);
      blockSets[5][1] = new Block((byte)1, (short)5, (short)(94 - this.tileImages[2].getHeight() * 2), (short)(5 + this.tileImages[2].getWidth()), (short)(94 - this.tileImages[2].getHeight()));
      blockSets[6] = new Block[2];
      blockSets[6][0] = new Block((byte)10, (short)(145 - this.tileImages[2].getWidth() * 2 + 5), (short)(94 - this.tileImages[2].getHeight()), (short)145, (short)94);
      blockSets[6][1] = new Block((byte)1, (short)(145 - this.tileImages[2].getWidth()), (short)(94 - this.tileImages[2].getHeight() * 2), (short)145, (short)(94 - this.tileImages[2].getHeight()));
      blockSets[7] = new Block[1];
      blockSets[7][0] = new Block((byte)5, (short)20, (short)50, (short)130, (short)57);
      blockSets[8] = new Block[3];
      blockSets[8][0] = new Block((byte)11, (short)(140 - this.tileImages[2].getWidth() * 3 + 10), (short)(94 - this.tileImages[2].getHeight()), (short)140, (short)94);
      blockSets[8][1] = new Block((byte)1, (short)(140 - this.tileImages[2].getWidth() * 2 + 5), (short)(94 - this.tileImages[2].getHeight() * 2), (short)(140 - this.tileImages[2].getWidth() + 5), (short)(94 - this.tileImages[2].getHeight()));
      blockSets[8][2] = new Block((byte)5, (short)(90 - this.tileImages[2].getWidth() * 3 + 10), (short)25, (short)(145 - this.tileImages[2].getWidth() * 3 + 10), (short)32);
      blockSets[9] = new Block[3];
      blockSets[9][0] = new Block((byte)10, (short)(140 - this.tileImages[2].getWidth() * 2 + 5), (short)(94 - this.tileImages[2].getHeight()), (short)140, (short)94);
      blockSets[9][1] = new Block((byte)10, (short)(140 - this.tileImages[2].getWidth() * 2 + 5), (short)(94 - this.tileImages[2].getHeight() * 2), (short)140, (short)(94 - this.tileImages[2].getHeight()));
      blockSets[9][2] = new Block((byte)5, (short)(90 - this.tileImages[2].getWidth() * 3 + 10), (short)30, (short)(145 - this.tileImages[2].getWidth() * 3 + 10), (short)37);
      blockSets[10] = new Block[2];
      blockSets[10][0] = new Block((byte)5, (short)(90 - this.tileImages[2].getWidth() * 3 + 10), (short)30, (short)(145 - this.tileImages[2].getWidth() * 3 + 10), (short)37);
      blockSets[10][1] = new Block((byte)5, (short)80, (short)75, (short)125, (short)82);
      blockSets[11] = new Block[2];
      blockSets[11][0] = new Block((byte)5, (short)(90 - this.tileImages[2].getWidth() * 3 + 10), (short)30, (short)150, (short)37);
      blockSets[11][1] = new Block((byte)5, (short)5, (short)75, (short)60, (short)82);
      // Set 0 holds three kind 5 platforms, two starting low and falling and one starting high and
      // rising. Sets 1 to 3 are locked doors of kinds 7, 9 and 11 at the barrier strip, and set 4
      // is a single centred kind 6 platform.
      ActiveBlock[][] platformSets = new ActiveBlock[5][];
      platformSets[0] = new ActiveBlock[3];
      platformSets[0][0] = new ActiveBlock((byte)5, (short)(140 - this.tileImages[0].getWidth()), (short)80, (short)140, (short)(80 + this.tileImages[0].getHeight()), (byte)-10);
      platformSets[0][1] = new ActiveBlock((byte)5, (short)65, (short)30, (short)(65 + this.tileImages[0].getWidth()), (short)(30 + this.tileImages[0].getHeight()), (byte)10);
      platformSets[0][2] = new ActiveBlock((byte)5, (short)15, (short)80, (short)(15 + this.tileImages[0].getWidth()), (short)(80 + this.tileImages[0].getHeight()), (byte)-10);
      platformSets[1] = new ActiveBlock[1];
      platformSets[1][0] = new ActiveBlock((byte)7, (short)6, (short)(94 - this.tileImages[1].getHeight()), (short)11, (short)94, (byte)-10);
      platformSets[2] = new ActiveBlock[1];
      platformSets[2][0] = new ActiveBlock((byte)9, (short)6, (short)(94 - this.tileImages[1].getHeight()), (short)11, (short)94, (byte)-10);
      platformSets[3] = new ActiveBlock[1];
      platformSets[3][0] = new ActiveBlock((byte)11, (short)6, (short)(94 - this.tileImages[1].getHeight()), (short)11, (short)94, (byte)-10);
      platformSets[4] = new ActiveBlock[1];
      platformSets[4][0] = new ActiveBlock((byte)6, (short)((150 - this.tileImages[0].getWidth()) / 2), (short)80, (short)((150 + this.tileImages[0].getWidth()) / 2), (short)(80 + this.tileImages[0].getHeight()), (byte)-10);
      // Ladders 15 wide, from y 50 down by the ladder image height, at four x positions.
      ActiveBlock[][] ladderSets = new ActiveBlock[4][];
      ladderSets[0] = new ActiveBlock[1];
      ladderSets[0][0] = new ActiveBlock((byte)1, (short)115, (short)50, (short)130, (short)(50 + this.tileImages[4].getHeight()), (byte)0);
      ladderSets[1] = new ActiveBlock[2];
      ladderSets[1][0] = new ActiveBlock((byte)1, (short)0, (short)50, (short)15, (short)(50 + this.tileImages[4].getHeight()), (byte)0);
      ladderSets[1][1] = new ActiveBlock((byte)1, (short)135, (short)50, (short)150, (short)(50 + this.tileImages[4].getHeight()), (byte)0);
      ladderSets[2] = new ActiveBlock[1];
      ladderSets[2][0] = new ActiveBlock((byte)1, (short)20, (short)50, (short)35, (short)(50 + this.tileImages[4].getHeight()), (byte)0);
      ladderSets[3] = new ActiveBlock[1];
      ladderSets[3][0] = new ActiveBlock((byte)1, (short)45, (short)50, (short)60, (short)(50 + this.tileImages[4].getHeight()), (byte)0);
      // Four rows of 100 units cover world y 0 to 399.
      this.rows = new Layer[4];
      // The same cells array is refilled for each row. Layer keeps its own copy, so the rows
      // do not alias the last one.
      Scene[] cells = new Scene[8];
      // Each case fills rows 0 to 3 left to right with cells at offsets 0, 150 up to 1050. The
      // player's starting ground is taken from the sixth argument's first block, for example
      // rows[3].cells[0].platforms[0] from floorSets[0].
      switch(stage) {
      case 1: {
         // Stage 1 overlay: 9-kind long ladders, doors 2 and 3 linked to each other, terminals 4
         // to 6 that give flags only on the story stage, terminal 7 whose kind swaps with the
         // story case, a door with link -1, and three short ladders.
         ActiveBlock[] links = new ActiveBlock[12];
         links[0] = new ActiveBlock((byte)9, (short)218, (short)280, (short)232, (short)(280 + this.tileImages[4].getHeight() * 2), (byte)0);
         links[1] = new ActiveBlock((byte)9, (short)968, (short)280, (short)982, (short)(280 + this.tileImages[4].getHeight() * 2), (byte)0);
         links[2] = new ActiveBlock((byte)2, (short)((150 - this.tileImages[7].getWidth()) / 2), (short)(194 - this.tileImages[7].getHeight()), (short)((150 + this.tileImages[7].getWidth()) / 2), (short)194, (byte)3);
         links[3] = new ActiveBlock((byte)2, (short)(600 + (150 - this.tileImages[7].getWidth()) / 2), (short)(194 - this.tileImages[7].getHeight()), (short)(600 + (150 + this.tileImages[7].getWidth()) / 2), (short)194, (byte)2);
         links[4] = new ActiveBlock(this.game.stage == stage ? (byte)4 : (byte)3, (short)15, (short)265, (short)(15 + this.tileImages[3].getWidth()), (short)(265 + this.tileImages[3].getHeight()), (byte)0);
         links[5] = new ActiveBlock(this.game.stage == stage ? (byte)5 : (byte)3, (short)615, (short)65, (short)(615 + this.tileImages[3].getWidth()), (short)(65 + this.tileImages[3].getHeight()), (byte)1);
         links[6] = new ActiveBlock(this.game.stage == stage ? (byte)6 : (byte)3, (short)15, (short)65, (short)(15 + this.tileImages[3].getWidth()), (short)(65 + this.tileImages[3].getHeight()), (byte)2);
         links[7] = new ActiveBlock(this.game.stage == stage ? (byte)3 : (byte)5, (short)730, (short)365, (short)(730 + this.tileImages[3].getWidth()), (short)(365 + this.tileImages[3].getHeight()), (byte)0);
         links[8] = new ActiveBlock((byte)2, (short)(0 + (50 - this.tileImages[7].getWidth()) / 2), (short)(394 - this.tileImages[7].getHeight()), (short)(0 + (50 + this.tileImages[7].getWidth()) / 2), (short)394, (byte)-1);
         links[9] = new ActiveBlock((byte)1, (short)1118, (short)180, (short)1132, (short)(180 + this.tileImages[4].getHeight()), (byte)0);
         links[10] = new ActiveBlock((byte)1, (short)518, (short)80, (short)532, (short)(80 + this.tileImages[4].getHeight()), (byte)0);
         links[11] = new ActiveBlock((byte)1, (short)818, (short)80, (short)832, (short)(80 + this.tileImages[4].getHeight()), (byte)0);
         // Pickup 0 is the kind 11 ability pickup; 1 and 2 are kind 14 shuriken packs. Item widths
         // use a quarter of the item sheet's width.
         ActiveBlock[] pickups = new ActiveBlock[3];
         pickups[0] = new ActiveBlock((byte)11, (short)130, (short)(94 - this.tileImages[8].getHeight()), (short)(130 + this.tileImages[8].getWidth() / 4), (short)94, (byte)0);
         pickups[1] = new ActiveBlock((byte)14, (short)(145 - this.tileImages[2].getWidth()), (short)(94 - this.tileImages[2].getHeight() * 2 - this.tileImages[8].getHeight()), (short)(145 - this.tileImages[2].getWidth() + this.tileImages[8].getWidth() / 4), (short)(94 - this.tileImages[2].getHeight() * 2), (byte)0);
         pickups[2] = new ActiveBlock((byte)14, (short)15, (short)(94 - this.tileImages[8].getHeight()), (short)(15 + this.tileImages[8].getWidth() / 4), (short)94, (byte)0);
         // Kind 1 soldiers, kind 16 cameras and kind 32 guns are placed with world coordinates;
         // each soldier stands on a floor at y 94 of its row, for example 371 to 394 in row 3.
         NinjaEnemy[][] enemySets = new NinjaEnemy[20][];
         enemySets[0] = new NinjaEnemy[1];
         enemySets[0][0] = new NinjaEnemy((byte)1, (short)190, (short)371, (short)(190 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)180, (short)270, (short)0, this);
         enemySets[1] = new NinjaEnemy[1];
         enemySets[1][0] = new NinjaEnemy((byte)16, (short)500, (short)(350 - this.camImage.getHeight()), (short)(500 + this.camImage.getWidth() / 3), (short)350, (byte)34, (byte)32, (short)0, (short)0, (short)0, this);
         enemySets[2] = new NinjaEnemy[1];
         enemySets[2][0] = new NinjaEnemy((byte)1, (short)870, (short)371, (short)(870 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)840, (short)900, (short)0, this);
         enemySets[3] = new NinjaEnemy[1];
         enemySets[3][0] = new NinjaEnemy((byte)1, (short)940, (short)371, (short)(940 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)930, (short)1020, (short)0, this);
         enemySets[4] = new NinjaEnemy[1];
         enemySets[4][0] = new NinjaEnemy((byte)1, (short)1150, (short)327, (short)(1150 + this.enemyImages[4].getWidth() / 2), (short)350, (byte)17, (byte)16, (short)1100, (short)1170, (short)0, this);
         enemySets[5] = new NinjaEnemy[2];
         enemySets[5][0] = new NinjaEnemy((byte)1, (short)50, (short)271, (short)(50 + this.enemyImages[4].getWidth() / 2), (short)294, (byte)18, (byte)18, (short)30, (short)140, (short)0, this);
         enemySets[5][1] = new NinjaEnemy((byte)1, (short)50, (short)227, (short)(50 + this.enemyImages[4].getWidth() / 2), (short)250, (byte)18, (byte)18, (short)45, (short)85, (short)0, this);
         enemySets[6] = new NinjaEnemy[1];
         enemySets[6][0] = new NinjaEnemy((byte)16, (short)350, (short)(250 - this.camImage.getHeight()), (short)(350 + this.camImage.getWidth() / 3), (short)250, (byte)34, (byte)32, (short)0, (short)0, (short)0, this);
         enemySets[7] = new NinjaEnemy[1];
         enemySets[7][0] = new NinjaEnemy((byte)1, (short)500, (short)227, (short)(500 + this.enemyImages[4].getWidth() / 2), (short)250, (byte)18, (byte)18, (short)480, (short)570, (short)0, this);
         enemySets[8] = new NinjaEnemy[1];
         enemySets[8][0] = new NinjaEnemy((byte)1, (short)650, (short)271, (short)(650 + this.enemyImages[4].getWidth() / 2), (short)294, (byte)18, (byte)18, (short)630, (short)720, (short)0, this);
         enemySets[9] = new NinjaEnemy[1];
         enemySets[9][0] = new NinjaEnemy((byte)16, (short)800, (short)(250 - this.camImage.getHeight()), (short)(800 + this.camImage.getWidth() / 3), (short)250, (byte)34, (byte)32, (short)0, (short)0, (short)0, this);
         enemySets[10] = new NinjaEnemy[1];
         enemySets[10][0] = new NinjaEnemy((byte)16, (short)1100, (short)(250 - this.camImage.getHeight()), (short)(1100 + this.camImage.getWidth() / 3), (short)250, (byte)34, (byte)32, (short)0, (short)0, (short)0, this);
         enemySets[11] = new NinjaEnemy[1];
         enemySets[11][0] = new NinjaEnemy((byte)1, (short)100, (short)171, (short)(100 + this.enemyImages[4].getWidth() / 2), (short)194, (byte)16, (byte)16, (short)80, (short)120, (short)0, this);
         enemySets[12] = new NinjaEnemy[1];
         enemySets[12][0] = new NinjaEnemy((byte)1, (short)190, (short)171, (short)(190 + this.enemyImages[4].getWidth() / 2), (short)194, (byte)18, (byte)18, (short)180, (short)270, decorSets[0][0].left, this);
         enemySets[13] = new NinjaEnemy[1];
         enemySets[13][0] = new NinjaEnemy((byte)1, (short)340, (short)127, (short)(340 + this.enemyImages[4].getWidth() / 2), (short)150, (byte)18, (byte)18, (short)330, (short)420, decorSets[2][0].left, this);
         enemySets[14] = new NinjaEnemy[1];
         enemySets[14][0] = new NinjaEnemy((byte)16, (short)500, (short)(150 - this.camImage.getHeight()), (short)(500 + this.camImage.getWidth() / 3), (short)150, (byte)34, (byte)32, (short)0, (short)0, (short)0, this);
         enemySets[15] = new NinjaEnemy[1];
         enemySets[15][0] = new NinjaEnemy((byte)1, (short)1000, (short)171, (short)(1000 + this.enemyImages[4].getWidth() / 2), (short)194, (byte)18, (byte)18, (short)950, (short)1020, decorSets[0][0].left, this);
         enemySets[16] = new NinjaEnemy[1];
         enemySets[16][0] = new NinjaEnemy((byte)1, (short)100, (short)71, (short)(100 + this.enemyImages[4].getWidth() / 2), (short)94, (byte)16, (byte)16, (short)30, (short)120, (short)0, this);
         enemySets[17] = new NinjaEnemy[1];
         enemySets[17][0] = new NinjaEnemy((byte)1, (short)490, (short)27, (short)(490 + this.enemyImages[4].getWidth() / 2), (short)50, (byte)18, (byte)18, (short)480, (short)570, (short)0, this);
         enemySets[18] = new NinjaEnemy[1];
         enemySets[18][0] = new NinjaEnemy((byte)1, (short)640, (short)71, (short)(640 + this.enemyImages[4].getWidth() / 2), (short)94, (byte)18, (byte)18, (short)630, (short)720, (short)0, this);
         enemySets[19] = new NinjaEnemy[1];
         enemySets[19][0] = new NinjaEnemy((byte)1, (short)1110, (short)71, (short)(1110 + this.enemyImages[4].getWidth() / 2), (short)94, (byte)17, (byte)16, (short)1070, (short)1130, (short)0, this);
         // Row 0 of stage 1: the top row, whose exit column at x 1100 to 1150 lies in the last
         // cell.
         cells[0] = new Stage((short)0, (short)149, decorSets[4], blockSets[4], null, floorSets[0], ladderSets[3], null, enemySets[16], null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[1], null, platformSets[0], null, null, null, null, null, this);
         cells[2] = new Stage((short)300, (short)449, decorSets[1], null, platformSets[0], null, null, null, null, null, this);
         cells[3] = new Stage((short)450, (short)599, decorSets[4], blockSets[7], null, floorSets[1], ladderSets[0], null, enemySets[17], null, this);
         cells[4] = new Stage((short)600, (short)749, null, blockSets[4], null, floorSets[0], ladderSets[3], blockSets[0][0], enemySets[18], null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[4], blockSets[5], null, floorSets[1], null, null, null, null, this);
         cells[6] = new Stage((short)900, (short)1049, null, blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[7] = new Stage((short)1050, (short)1199, null, blockSets[9], null, floorSets[0], null, null, enemySets[19], null, this);
         this.rows[0] = new Layer((short)0, (short)99, cells);
         cells[0] = new Stage((short)0, (short)149, null, blockSets[5], null, floorSets[0], null, null, enemySets[11], null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[0], blockSets[3], null, floorSets[0], ladderSets[2], null, enemySets[12], null, this);
         cells[2] = new Stage((short)300, (short)449, decorSets[2], blockSets[7], null, floorSets[0], ladderSets[0], null, enemySets[13], null, this);
         cells[3] = new Stage((short)450, (short)599, null, blockSets[8], null, floorSets[0], null, null, enemySets[14], null, this);
         cells[4] = new Stage((short)600, (short)749, decorSets[4], null, null, floorSets[0], null, blockSets[0][0], null, null, this);
         cells[5] = new Stage((short)750, (short)899, null, blockSets[8], null, floorSets[0], null, null, null, null, this);
         cells[6] = new Stage((short)900, (short)1049, decorSets[0], null, null, floorSets[0], null, null, enemySets[15], null, this);
         cells[7] = new Stage((short)1050, (short)1199, decorSets[4], blockSets[6], null, floorSets[1], null, null, null, pickups[1], this);
         this.rows[1] = new Layer((short)100, (short)199, cells);
         cells[0] = new Stage((short)0, (short)149, null, blockSets[4], null, floorSets[0], ladderSets[3], null, enemySets[5], null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[4], blockSets[5], null, floorSets[1], null, null, null, null, this);
         cells[2] = new Stage((short)300, (short)449, null, blockSets[6], null, floorSets[0], null, null, enemySets[6], null, this);
         cells[3] = new Stage((short)450, (short)599, decorSets[4], blockSets[3], null, floorSets[0], ladderSets[2], null, enemySets[7], null, this);
         cells[4] = new Stage((short)600, (short)749, null, blockSets[7], null, floorSets[0], ladderSets[0], null, enemySets[8], null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[4], blockSets[5], null, floorSets[0], null, null, enemySets[9], null, this);
         cells[6] = new Stage((short)900, (short)1049, decorSets[4], null, null, floorSets[1], null, null, null, null, this);
         cells[7] = new Stage((short)1050, (short)1199, null, blockSets[8], null, floorSets[0], null, null, enemySets[10], null, this);
         this.rows[2] = new Layer((short)200, (short)299, cells);
         cells[0] = new Stage((short)0, (short)149, decorSets[4], blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[1] = new Stage((short)150, (short)299, null, blockSets[2], null, floorSets[0], ladderSets[1], null, enemySets[0], null, this);
         cells[2] = new Stage((short)300, (short)449, null, blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[3] = new Stage((short)450, (short)599, decorSets[4], null, null, floorSets[0], null, null, enemySets[1], null, this);
         // This cell has the locked door and its barrier strip; the ability pickup is placed only
         // when stage 1 is the story stage.
         cells[4] = new Stage((short)600, (short)749, null, null, platformSets[1], floorSets[3], null, blockSets[0][1], null, this.game.stage == stage ? pickups[0] : null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[4], blockSets[1], null, floorSets[0], null, blockSets[0][0], enemySets[2], pickups[2], this);
         cells[6] = new Stage((short)900, (short)1049, null, blockSets[2], null, floorSets[0], ladderSets[1], null, enemySets[3], null, this);
         cells[7] = new Stage((short)1050, (short)1199, decorSets[4], blockSets[3], null, floorSets[0], ladderSets[2], null, enemySets[4], null, this);
         this.rows[3] = new Layer((short)300, (short)399, cells);
         // The overlay spans the whole world with offset 0, so its interactives are compared in
         // world coordinates.
         this.overlay = new Stage((short)0, (short)0, null, null, null, null, links, null, null, null, this);
         // Story-stage texts: the title and one text per objective terminal or pickup.
         if(this.game.stage == stage) {
            this.platformsActive = true;
            this.messageTexts = null;
            this.messageTexts = new String[5][];
            this.messageTexts[0] = new String[2];
            this.messageTexts[0][0] = "AREA 1";
            this.messageTexts[0][1] = "Infiltration";
            this.messageTexts[1] = new String[4];
            this.messageTexts[1][0] = "Game saved.";
            this.messageTexts[1][1] = "Map obtained.";
            this.messageTexts[1][2] = "Use map to see ";
            this.messageTexts[1][3] = "objective location";
            this.messageTexts[2] = new String[2];
            this.messageTexts[2][0] = "Game saved.";
            this.messageTexts[2][1] = "Key obtained.";
            this.messageTexts[3] = new String[3];
            this.messageTexts[3][0] = "Game saved.";
            this.messageTexts[3][1] = "You have got the";
            this.messageTexts[3][2] = "Green keycard";
            this.messageTexts[4] = new String[3];
            this.messageTexts[4][0] = "Obtained new ability:";
            this.messageTexts[4][1] = "  \'DOUBLE JUMP\'";
            this.messageTexts[4][2] = "Jump in the air";
         }

         // The story stage starts at the bottom-left on the first floor with the view at the
         // world's bottom; otherwise the player starts top-right on the box stack, facing left.
         if(this.game.stage == stage) {
            this.rowIndex = 3;
            super.updateCamera((short)0, (short)(399 - this.viewHeight));
            this.player = new NinjaPlayer((short)18, (short)371, (byte)80, this.rows[3].cells[0].platforms[0], this);
         } else {
            this.rowIndex = 0;
            super.updateCamera((short)(1199 - this.viewWidth), (short)(99 - this.viewHeight));
            this.player = new NinjaPlayer((short)1173, (short)(94 - this.tileImages[2].getHeight() * 2 - 23), (byte)85, null, this);
         }

         this.stageId = stage;
         this.stageLoaded[stage] = true;
         break;
      }
      case 2: {
         // Stage 2 overlay: two long ladders and four terminals whose kinds depend on whether this
         // is the story stage; it has no doors.
         ActiveBlock[] links = new ActiveBlock[6];
         links[0] = new ActiveBlock((byte)9, (short)218, (short)280, (short)232, (short)(280 + this.tileImages[4].getHeight() * 2), (byte)0);
         links[1] = new ActiveBlock((byte)9, (short)968, (short)280, (short)982, (short)(280 + this.tileImages[4].getHeight() * 2), (byte)0);
         links[2] = new ActiveBlock(this.game.stage == stage ? (byte)4 : (byte)3, (short)765, (short)220, (short)(765 + this.tileImages[3].getWidth()), (short)(220 + this.tileImages[3].getHeight()), (byte)0);
         links[3] = new ActiveBlock(this.game.stage == stage ? (byte)5 : (byte)3, (short)615, (short)165, (short)(615 + this.tileImages[3].getWidth()), (short)(165 + this.tileImages[3].getHeight()), (byte)1);
         links[4] = new ActiveBlock(this.game.stage == stage ? (byte)6 : (byte)3, (short)15, (short)365, (short)(15 + this.tileImages[3].getWidth()), (short)(365 + this.tileImages[3].getHeight()), (byte)3);
         links[5] = new ActiveBlock(this.game.stage == stage ? (byte)3 : (byte)6, (short)580, (short)165, (short)(580 + this.tileImages[3].getWidth()), (short)(165 + this.tileImages[3].getHeight()), (byte)0);
         ActiveBlock[] pickups = new ActiveBlock[4];
         pickups[0] = new ActiveBlock((byte)11, (short)130, (short)(94 - this.tileImages[8].getHeight()), (short)(130 + this.tileImages[8].getWidth() / 4), (short)94, (byte)0);
         pickups[1] = new ActiveBlock((byte)14, (short)(145 - this.tileImages[2].getWidth()), (short)(94 - this.tileImages[2].getHeight() * 2 - this.tileImages[8].getHeight()), (short)(145 - this.tileImages[2].getWidth() + this.tileImages[8].getWidth() / 4), (short)(94 - this.tileImages[2].getHeight() * 2), (byte)0);
         pickups[2] = new ActiveBlock((byte)14, (short)120, (short)(94 - this.tileImages[8].getHeight()), (short)(120 + this.tileImages[8].getWidth() / 4), (short)94, (byte)0);
         pickups[3] = new ActiveBlock((byte)14, (short)50, (short)(30 - this.tileImages[8].getHeight()), (short)(50 + this.tileImages[8].getWidth() / 4), (short)30, (byte)0);
         NinjaEnemy[][] enemySets = new NinjaEnemy[15][];
         enemySets[0] = new NinjaEnemy[1];
         enemySets[0][0] = new NinjaEnemy((byte)1, (short)40, (short)371, (short)(40 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)30, (short)120, (short)0, this);
         enemySets[1] = new NinjaEnemy[1];
         enemySets[1][0] = new NinjaEnemy((byte)1, (short)190, (short)371, (short)(190 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)180, (short)270, (short)0, this);
         enemySets[2] = new NinjaEnemy[1];
         enemySets[2][0] = new NinjaEnemy((byte)16, (short)500, (short)(350 - this.camImage.getHeight()), (short)(500 + this.camImage.getWidth() / 3), (short)350, (byte)34, (byte)32, (short)0, (short)0, (short)0, this);
         enemySets[3] = new NinjaEnemy[2];
         enemySets[3][0] = new NinjaEnemy((byte)1, (short)640, (short)371, (short)(640 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)630, (short)720, (short)0, this);
         enemySets[3][1] = new NinjaEnemy((byte)1, (short)720, (short)371, (short)(720 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)19, (byte)18, (short)630, (short)720, (short)0, this);
         enemySets[4] = new NinjaEnemy[1];
         enemySets[4][0] = new NinjaEnemy((byte)1, (short)870, (short)371, (short)(870 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)810, (short)900, (short)0, this);
         enemySets[5] = new NinjaEnemy[1];
         enemySets[5][0] = new NinjaEnemy((byte)1, (short)940, (short)371, (short)(940 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)930, (short)1020, (short)0, this);
         enemySets[6] = new NinjaEnemy[1];
         enemySets[6][0] = new NinjaEnemy((byte)1, (short)110, (short)271, (short)(110 + this.enemyImages[4].getWidth() / 2), (short)294, (byte)16, (byte)16, (short)80, (short)120, (short)0, this);
         enemySets[7] = new NinjaEnemy[2];
         enemySets[7][0] = new NinjaEnemy((byte)1, (short)500, (short)227, (short)(500 + this.enemyImages[4].getWidth() / 2), (short)250, (byte)18, (byte)18, (short)480, (short)570, (short)0, this);
         enemySets[7][1] = new NinjaEnemy((byte)32, (short)470, (short)(294 - this.gunImage.getHeight()), (short)(470 + this.gunImage.getWidth() / 2), (short)294, (byte)48, (byte)48, (short)0, (short)0, (short)0, this);
         enemySets[8] = new NinjaEnemy[1];
         enemySets[8][0] = new NinjaEnemy((byte)1, (short)800, (short)227, (short)(800 + this.enemyImages[4].getWidth() / 2), (short)250, (byte)18, (byte)18, (short)780, (short)870, (short)0, this);
         enemySets[9] = new NinjaEnemy[1];
         enemySets[9][0] = new NinjaEnemy((byte)16, (short)350, (short)(150 - this.camImage.getHeight()), (short)(350 + this.camImage.getWidth() / 3), (short)150, (byte)34, (byte)32, (short)0, (short)0, (short)0, this);
         enemySets[10] = new NinjaEnemy[1];
         enemySets[10][0] = new NinjaEnemy((byte)1, (short)980, (short)171, (short)(980 + this.enemyImages[4].getWidth() / 2), (short)194, (byte)18, (byte)18, (short)930, (short)990, (short)0, this);
         // Filled out of order; every index from 0 to 14 is assigned before use.
         enemySets[14] = new NinjaEnemy[1];
         enemySets[14][0] = new NinjaEnemy((byte)1, (short)650, (short)127, (short)(650 + this.enemyImages[4].getWidth() / 2), (short)150, (byte)18, (byte)18, (short)645, (short)685, (short)0, this);
         enemySets[11] = new NinjaEnemy[2];
         enemySets[11][0] = new NinjaEnemy((byte)16, (short)350, (short)(50 - this.camImage.getHeight()), (short)(350 + this.camImage.getWidth() / 3), (short)50, (byte)32, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[11][1] = new NinjaEnemy((byte)16, (short)400, (short)(50 - this.camImage.getHeight()), (short)(400 + this.camImage.getWidth() / 3), (short)50, (byte)32, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[12] = new NinjaEnemy[2];
         enemySets[12][0] = new NinjaEnemy((byte)16, (short)500, (short)(50 - this.camImage.getHeight()), (short)(500 + this.camImage.getWidth() / 3), (short)50, (byte)32, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[12][1] = new NinjaEnemy((byte)16, (short)550, (short)(50 - this.camImage.getHeight()), (short)(550 + this.camImage.getWidth() / 3), (short)50, (byte)32, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[13] = new NinjaEnemy[1];
         enemySets[13][0] = new NinjaEnemy((byte)1, (short)640, (short)71, (short)(640 + this.enemyImages[4].getWidth() / 2), (short)94, (byte)18, (byte)18, (short)630, (short)720, (short)0, this);
         cells[0] = new Stage((short)0, (short)149, decorSets[3], null, platformSets[4], floorSets[0], null, null, null, null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[4], blockSets[6], null, floorSets[0], null, null, null, null, this);
         cells[2] = new Stage((short)300, (short)449, null, null, null, floorSets[0], null, null, enemySets[11], null, this);
         cells[3] = new Stage((short)450, (short)599, decorSets[4], null, null, floorSets[0], null, null, enemySets[12], null, this);
         cells[4] = new Stage((short)600, (short)749, decorSets[4], null, null, floorSets[0], null, null, enemySets[13], null, this);
         cells[5] = new Stage((short)750, (short)899, null, blockSets[11], null, null, null, null, null, null, this);
         cells[6] = new Stage((short)900, (short)1049, decorSets[1], null, platformSets[0], null, null, null, null, null, this);
         cells[7] = new Stage((short)1050, (short)1199, decorSets[4], blockSets[5], null, floorSets[2], null, null, null, null, this);
         this.rows[0] = new Layer((short)0, (short)99, cells);
         cells[0] = new Stage((short)0, (short)149, decorSets[4], null, null, floorSets[2], null, null, null, null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[1], null, platformSets[0], null, null, null, null, null, this);
         cells[2] = new Stage((short)300, (short)449, decorSets[4], null, null, floorSets[0], null, null, enemySets[9], null, this);
         cells[3] = new Stage((short)450, (short)599, null, null, platformSets[2], floorSets[3], null, blockSets[0][1], null, this.game.stage == stage ? pickups[0] : null, this);
         cells[4] = new Stage((short)600, (short)749, null, blockSets[4], null, floorSets[0], ladderSets[3], blockSets[0][0], enemySets[14], null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[4], blockSets[5], null, floorSets[0], null, null, null, null, this);
         cells[6] = new Stage((short)900, (short)1049, decorSets[4], blockSets[6], null, floorSets[0], null, null, enemySets[10], null, this);
         cells[7] = new Stage((short)1050, (short)1199, null, blockSets[10], null, floorSets[2], null, null, null, null, this);
         this.rows[1] = new Layer((short)100, (short)199, cells);
         cells[0] = new Stage((short)0, (short)149, decorSets[3], null, platformSets[4], floorSets[0], null, null, enemySets[6], null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[4], null, null, floorSets[1], null, null, null, null, this);
         cells[2] = new Stage((short)300, (short)449, null, blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[3] = new Stage((short)450, (short)599, decorSets[4], blockSets[7], null, floorSets[0], ladderSets[0], null, enemySets[7], null, this);
         cells[4] = new Stage((short)600, (short)749, decorSets[4], null, null, floorSets[2], null, null, null, pickups[2], this);
         cells[5] = new Stage((short)750, (short)899, null, blockSets[7], null, floorSets[0], ladderSets[0], blockSets[0][0], enemySets[8], null, this);
         cells[6] = new Stage((short)900, (short)1049, decorSets[4], null, null, floorSets[1], null, null, null, null, this);
         cells[7] = new Stage((short)1050, (short)1199, null, blockSets[11], null, floorSets[0], null, null, null, null, this);
         this.rows[2] = new Layer((short)200, (short)299, cells);
         cells[0] = new Stage((short)0, (short)149, decorSets[4], null, null, floorSets[0], null, null, enemySets[0], null, this);
         cells[1] = new Stage((short)150, (short)299, null, blockSets[2], null, floorSets[0], ladderSets[1], null, enemySets[1], null, this);
         cells[2] = new Stage((short)300, (short)449, decorSets[4], blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[3] = new Stage((short)450, (short)599, null, blockSets[9], null, floorSets[0], null, null, enemySets[2], pickups[3], this);
         cells[4] = new Stage((short)600, (short)749, decorSets[4], null, null, floorSets[0], null, null, enemySets[3], null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[4], blockSets[5], null, floorSets[0], null, null, enemySets[4], null, this);
         cells[6] = new Stage((short)900, (short)1049, null, blockSets[2], null, floorSets[0], ladderSets[1], null, enemySets[5], null, this);
         // The last cell of row 3 gets the gapped floor when stage 2 is not the story stage.
         cells[7] = new Stage((short)1050, (short)1199, decorSets[4], blockSets[6], null, floorSets[this.game.stage == stage ? 0 : 2], null, null, null, pickups[1], this);
         this.rows[3] = new Layer((short)300, (short)399, cells);
         this.overlay = new Stage((short)0, (short)0, null, null, null, null, links, null, null, null, this);
         if(this.game.stage == stage) {
            // Stage 2 as the story stage starts with platforms stopped until its flags[1]
            // terminal.
            this.platformsActive = false;
            this.messageTexts = null;
            this.messageTexts = new String[5][];
            this.messageTexts[0] = new String[2];
            this.messageTexts[0][0] = "AREA 2";
            this.messageTexts[0][1] = "Heavily guarded area";
            this.messageTexts[1] = new String[4];
            this.messageTexts[1][0] = "Game saved.";
            this.messageTexts[1][1] = "Map obtained.";
            this.messageTexts[1][2] = "Use map to see ";
            this.messageTexts[1][3] = "objective location";
            this.messageTexts[2] = new String[2];
            this.messageTexts[2][0] = "Game saved.";
            this.messageTexts[2][1] = "Platform activated";
            this.messageTexts[3] = new String[3];
            this.messageTexts[3][0] = "Game saved.";
            this.messageTexts[3][1] = "You have got the";
            this.messageTexts[3][2] = "Blue keycard";
            this.messageTexts[4] = new String[3];
            this.messageTexts[4][0] = "Obtained new ability:";
            this.messageTexts[4][1] = "  \'FLASH GRENADE\'";
            this.messageTexts[4][2] = "Disable CCTV";
         }

         // Coming from stage 1, or as the story stage, the player starts bottom-right facing left;
         // otherwise top-left on the first cell's floor.
         if(this.game.stage != stage && this.game.previousMapStage != 1) {
            this.rowIndex = 0;
            super.updateCamera((short)0, (short)(99 - this.viewHeight));
            this.player = new NinjaPlayer((short)18, (short)71, (byte)80, this.rows[0].cells[0].platforms[0], this);
         } else {
            this.rowIndex = 3;
            super.updateCamera((short)975, (short)(399 - this.viewHeight));
            this.player = new NinjaPlayer((short)1068, (short)371, (byte)85, this.rows[3].cells[7].platforms[0], this);
         }

         // Stage 2 follows stage 1's double jump, so it is always granted here.
         this.player.items[4] = true;
         this.player.maxJumps = 2;
         this.stageId = stage;
         this.stageLoaded[stage] = true;
         break;
      }
      case 3: {
         // Stage 3 overlay: doors 0 and 5 leading to each other, terminals 1 to 4, and terminal 6
         // which is kind 8 on the story stage and kind 4 otherwise.
         ActiveBlock[] links = new ActiveBlock[7];
         links[0] = new ActiveBlock((byte)2, (short)(150 + (150 - this.tileImages[7].getWidth()) / 2), (short)(194 - this.tileImages[7].getHeight()), (short)(150 + (150 + this.tileImages[7].getWidth()) / 2), (short)194, (byte)5);
         links[1] = new ActiveBlock(this.game.stage == stage ? (byte)5 : (byte)3, (short)610, (short)65, (short)(610 + this.tileImages[3].getWidth()), (short)(65 + this.tileImages[3].getHeight()), (byte)1);
         links[2] = new ActiveBlock(this.game.stage == stage ? (byte)6 : (byte)3, (short)315, (short)365, (short)(315 + this.tileImages[3].getWidth()), (short)(365 + this.tileImages[3].getHeight()), (byte)4);
         links[3] = new ActiveBlock((byte)3, (short)615, (short)265, (short)(615 + this.tileImages[3].getWidth()), (short)(265 + this.tileImages[3].getHeight()), (byte)0);
         links[4] = new ActiveBlock(this.game.stage == stage ? (byte)4 : (byte)3, (short)15, (short)265, (short)(15 + this.tileImages[3].getWidth()), (short)(265 + this.tileImages[3].getHeight()), (byte)0);
         links[5] = new ActiveBlock((byte)2, (short)(900 + (150 - this.tileImages[7].getWidth()) / 2), (short)(194 - this.tileImages[7].getHeight()), (short)(900 + (150 + this.tileImages[7].getWidth()) / 2), (short)194, (byte)0);
         // The story stage's kind 8 terminal ends the stage through flags[4]; otherwise it is a
         // kind 4 terminal with link 1.
         links[6] = new ActiveBlock(this.game.stage == stage ? (byte)8 : (byte)4, (short)1180, (short)65, (short)(1180 + this.tileImages[3].getWidth()), (short)(65 + this.tileImages[3].getHeight()), this.game.stage == stage ? (byte)0 : (byte)1);
         ActiveBlock[] pickups = new ActiveBlock[4];
         pickups[0] = new ActiveBlock((byte)11, (short)15, (short)(94 - this.tileImages[8].getHeight()), (short)(15 + this.tileImages[8].getWidth() / 4), (short)94, (byte)0);
         pickups[1] = new ActiveBlock((byte)14, (short)(145 - this.tileImages[8].getWidth() / 4), (short)(50 - this.tileImages[8].getHeight()), (short)145, (short)50, (byte)0);
         pickups[2] = new ActiveBlock((byte)14, (short)(145 - this.tileImages[8].getWidth() / 4), (short)(50 - this.tileImages[8].getHeight()), (short)145, (short)50, (byte)0);
         pickups[3] = new ActiveBlock((byte)13, (short)(135 - this.tileImages[8].getWidth() / 4), (short)(55 - this.tileImages[8].getHeight()), (short)135, (short)55, (byte)0);
         NinjaEnemy[][] enemySets = new NinjaEnemy[14][];
         enemySets[0] = new NinjaEnemy[2];
         enemySets[0][0] = new NinjaEnemy((byte)16, (short)200, (short)(350 - this.camImage.getHeight()), (short)(200 + this.camImage.getWidth() / 3), (short)350, (byte)33, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[0][1] = new NinjaEnemy((byte)16, (short)250, (short)(350 - this.camImage.getHeight()), (short)(250 + this.camImage.getWidth() / 3), (short)350, (byte)33, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[1] = new NinjaEnemy[1];
         enemySets[1][0] = new NinjaEnemy((byte)1, (short)340, (short)371, (short)(340 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)330, (short)420, (short)0, this);
         enemySets[2] = new NinjaEnemy[2];
         enemySets[2][0] = new NinjaEnemy((byte)16, (short)500, (short)(350 - this.camImage.getHeight()), (short)(500 + this.camImage.getWidth() / 3), (short)350, (byte)32, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[2][1] = new NinjaEnemy((byte)16, (short)550, (short)(350 - this.camImage.getHeight()), (short)(550 + this.camImage.getWidth() / 3), (short)350, (byte)32, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[3] = new NinjaEnemy[2];
         enemySets[3][0] = new NinjaEnemy((byte)1, (short)790, (short)371, (short)(790 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)780, (short)870, (short)0, this);
         enemySets[3][1] = new NinjaEnemy((byte)1, (short)850, (short)327, (short)(850 + this.enemyImages[4].getWidth() / 2), (short)350, (byte)19, (byte)18, (short)780, (short)840, (short)0, this);
         enemySets[4] = new NinjaEnemy[1];
         enemySets[4][0] = new NinjaEnemy((byte)1, (short)940, (short)371, (short)(940 + this.enemyImages[4].getWidth() / 2), (short)394, (byte)18, (byte)18, (short)930, (short)990, (short)0, this);
         enemySets[5] = new NinjaEnemy[2];
         enemySets[5][0] = new NinjaEnemy((byte)1, (short)350, (short)271, (short)(350 + this.enemyImages[4].getWidth() / 2), (short)294, (byte)18, (byte)18, (short)330, (short)420, (short)0, this);
         enemySets[5][1] = new NinjaEnemy((byte)1, (short)400, (short)271, (short)(400 + this.enemyImages[4].getWidth() / 2), (short)294, (byte)18, (byte)18, (short)330, (short)420, (short)0, this);
         enemySets[6] = new NinjaEnemy[1];
         enemySets[6][0] = new NinjaEnemy((byte)1, (short)500, (short)227, (short)(500 + this.enemyImages[4].getWidth() / 2), (short)250, (byte)18, (byte)18, (short)480, (short)570, (short)0, this);
         enemySets[7] = new NinjaEnemy[2];
         enemySets[7][0] = new NinjaEnemy((byte)1, (short)640, (short)271, (short)(640 + this.enemyImages[4].getWidth() / 2), (short)294, (byte)18, (byte)18, (short)630, (short)740, (short)0, this);
         enemySets[7][1] = new NinjaEnemy((byte)1, (short)650, (short)227, (short)(650 + this.enemyImages[4].getWidth() / 2), (short)250, (byte)18, (byte)18, (short)645, (short)685, (short)0, this);
         enemySets[8] = new NinjaEnemy[1];
         enemySets[8][0] = new NinjaEnemy((byte)1, (short)200, (short)171, (short)(200 + this.enemyImages[4].getWidth() / 2), (short)194, (byte)17, (byte)16, (short)180, (short)270, (short)0, this);
         enemySets[9] = new NinjaEnemy[1];
         enemySets[9][0] = new NinjaEnemy((byte)32, (short)700, (short)(194 - this.gunImage.getHeight()), (short)(700 + this.gunImage.getWidth() / 2), (short)194, (byte)49, (byte)48, (short)0, (short)0, (short)0, this);
         enemySets[10] = new NinjaEnemy[2];
         enemySets[10][0] = new NinjaEnemy((byte)32, (short)850, (short)(150 - this.gunImage.getHeight()), (short)(850 + this.gunImage.getWidth() / 2), (short)150, (byte)49, (byte)48, (short)0, (short)0, (short)0, this);
         enemySets[10][1] = new NinjaEnemy((byte)32, (short)850, (short)(194 - this.gunImage.getHeight()), (short)(850 + this.gunImage.getWidth() / 2), (short)194, (byte)49, (byte)48, (short)0, (short)0, (short)0, this);
         enemySets[11] = new NinjaEnemy[1];
         enemySets[11][0] = new NinjaEnemy((byte)1, (short)125, (short)27, (short)(125 + this.enemyImages[4].getWidth() / 2), (short)50, (byte)18, (byte)18, (short)110, (short)140, (short)0, this);
         enemySets[12] = new NinjaEnemy[2];
         enemySets[12][0] = new NinjaEnemy((byte)16, (short)675, (short)(50 - this.camImage.getHeight()), (short)(675 + this.camImage.getWidth() / 3), (short)50, (byte)33, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[12][1] = new NinjaEnemy((byte)16, (short)700, (short)(50 - this.camImage.getHeight()), (short)(700 + this.camImage.getWidth() / 3), (short)50, (byte)33, (byte)36, (short)0, (short)0, (short)0, this);
         enemySets[13] = new NinjaEnemy[2];
         enemySets[13][0] = new NinjaEnemy((byte)32, (short)850, (short)(94 - this.gunImage.getHeight()), (short)(850 + this.gunImage.getWidth() / 2), (short)94, (byte)49, (byte)48, (short)0, (short)0, (short)0, this);
         enemySets[13][1] = new NinjaEnemy((byte)32, (short)850, (short)(50 - this.gunImage.getHeight()), (short)(850 + this.gunImage.getWidth() / 2), (short)50, (byte)49, (byte)48, (short)0, (short)0, (short)0, this);
         cells[0] = new Stage((short)0, (short)149, null, blockSets[4], null, floorSets[0], ladderSets[3], null, enemySets[11], pickups[1], this);
         cells[1] = new Stage((short)150, (short)299, decorSets[4], blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[2] = new Stage((short)300, (short)449, decorSets[4], null, null, floorSets[2], null, null, null, null, this);
         cells[3] = new Stage((short)450, (short)599, null, blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[4] = new Stage((short)600, (short)749, null, null, null, floorSets[0], null, null, enemySets[12], null, this);
         cells[5] = new Stage((short)750, (short)899, null, blockSets[3], null, floorSets[0], ladderSets[2], null, enemySets[13], null, this);
         cells[6] = new Stage((short)900, (short)1049, null, null, null, floorSets[0], null, null, null, null, this);
         cells[7] = new Stage((short)1050, (short)1199, null, null, platformSets[3], floorSets[3], null, blockSets[0][1], null, null, this);
         this.rows[0] = new Layer((short)0, (short)99, cells);
         cells[0] = new Stage((short)0, (short)149, decorSets[4], blockSets[5], null, floorSets[2], null, null, null, null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[4], null, null, floorSets[0], null, null, enemySets[8], null, this);
         cells[2] = new Stage((short)300, (short)449, null, blockSets[9], null, floorSets[0], null, null, null, null, this);
         cells[3] = new Stage((short)450, (short)599, decorSets[4], null, null, floorSets[0], null, null, null, null, this);
         cells[4] = new Stage((short)600, (short)749, null, blockSets[4], null, floorSets[0], ladderSets[3], null, enemySets[9], null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[2], blockSets[7], null, floorSets[0], ladderSets[0], null, enemySets[10], null, this);
         cells[6] = new Stage((short)900, (short)1049, null, blockSets[6], null, floorSets[0], null, null, null, null, this);
         cells[7] = new Stage((short)1050, (short)1199, decorSets[4], null, null, floorSets[2], null, null, null, null, this);
         this.rows[1] = new Layer((short)100, (short)199, cells);
         cells[0] = new Stage((short)0, (short)149, null, blockSets[8], null, floorSets[0], null, null, null, null, this);
         cells[1] = new Stage((short)150, (short)299, decorSets[4], null, null, floorSets[2], null, null, null, null, this);
         cells[2] = new Stage((short)300, (short)449, decorSets[4], null, null, floorSets[0], null, null, enemySets[5], null, this);
         cells[3] = new Stage((short)450, (short)599, null, blockSets[3], null, floorSets[0], ladderSets[2], null, enemySets[6], pickups[2], this);
         cells[4] = new Stage((short)600, (short)749, decorSets[4], blockSets[4], null, floorSets[0], ladderSets[3], blockSets[0][0], enemySets[7], this.game.stage == stage ? pickups[0] : null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[1], null, platformSets[0], null, null, null, null, null, this);
         cells[6] = new Stage((short)900, (short)1049, decorSets[1], null, platformSets[0], null, null, null, null, null, this);
         cells[7] = new Stage((short)1050, (short)1199, decorSets[3], null, platformSets[4], floorSets[2], null, null, null, null, this);
         this.rows[2] = new Layer((short)200, (short)299, cells);
         // The first cell of row 3 gets the gapped floor when stage 3 is not the story stage,
         // which changes which floor block the start position below uses.
         cells[0] = new Stage((short)0, (short)149, decorSets[4], null, null, floorSets[this.game.stage == stage ? 0 : 2], null, null, null, null, this);
         cells[1] = new Stage((short)150, (short)299, null, blockSets[9], null, floorSets[0], null, null, enemySets[0], pickups[3], this);
         cells[2] = new Stage((short)300, (short)449, decorSets[4], null, null, floorSets[0], null, blockSets[0][0], enemySets[1], null, this);
         cells[3] = new Stage((short)450, (short)599, decorSets[4], blockSets[5], null, floorSets[0], null, null, enemySets[2], null, this);
         cells[4] = new Stage((short)600, (short)749, null, blockSets[1], null, floorSets[0], null, null, null, null, this);
         cells[5] = new Stage((short)750, (short)899, decorSets[4], blockSets[7], null, floorSets[0], ladderSets[0], null, enemySets[3], null, this);
         cells[6] = new Stage((short)900, (short)1049, decorSets[4], blockSets[6], null, floorSets[0], null, null, enemySets[4], null, this);
         cells[7] = new Stage((short)1050, (short)1199, decorSets[3], null, platformSets[4], floorSets[0], null, null, null, null, this);
         this.rows[3] = new Layer((short)300, (short)399, cells);
         this.overlay = new Stage((short)0, (short)0, null, null, null, null, links, null, null, null, this);
         if(this.game.stage == stage) {
            this.platformsActive = true;
            this.messageTexts = null;
            this.messageTexts = new String[5][];
            this.messageTexts[0] = new String[2];
            this.messageTexts[0][0] = "AREA 3";
            this.messageTexts[0][1] = "Headquarter";
            this.messageTexts[1] = new String[4];
            this.messageTexts[1][0] = "Game saved.";
            this.messageTexts[1][1] = "Map obtained.";
            this.messageTexts[1][2] = "Use map to see ";
            this.messageTexts[1][3] = "objective location";
            this.messageTexts[2] = new String[2];
            this.messageTexts[2][0] = "Game saved.";
            this.messageTexts[2][1] = "Key obtained.";
            this.messageTexts[3] = new String[3];
            this.messageTexts[3][0] = "Game saved.";
            this.messageTexts[3][1] = "You have got the";
            this.messageTexts[3][2] = "Red keycard";
            this.messageTexts[4] = new String[3];
            this.messageTexts[4][0] = "Obtained new ability:";
            this.messageTexts[4][1] = "  \'DASH\'";
            this.messageTexts[4][2] = "Use 7,9 to dash";
         }

         // Coming from stage 2, or as the story stage, the player starts bottom-left; otherwise
         // top-right.
         if(this.game.stage != stage && this.game.previousMapStage != 2) {
            this.rowIndex = 0;
            super.updateCamera((short)1050, (short)(99 - this.viewHeight));
            this.player = new NinjaPlayer((short)1133, (short)71, (byte)85, this.rows[0].cells[7].platforms[0], this);
         } else {
            this.rowIndex = 3;
            super.updateCamera((short)90, (short)(399 - this.viewHeight));
            // floorSets[0] has one block and floorSets[2] two; outside the story stage index 1 is
            // the block from 90 to 150, under the player at x 128.
            this.player = new NinjaPlayer((short)128, (short)371, (byte)80, this.rows[3].cells[0].platforms[this.game.stage == stage ? 0 : 1], this);
         }

         // Stage 3 comes after both earlier abilities, so double jump and grenade are always
         // granted.
         this.player.items[4] = true;
         this.player.maxJumps = 2;
         this.player.items[5] = true;
         this.stageId = stage;
         this.stageLoaded[stage] = true;
         break;
      }
      default:
         break;
      }

      // Final-stage replay. flags[3] alone reaches each of stages 1 to 3's item grants (items 4 to
      // 6 and two jumps). All four flags then apply this map's own unlocks, the key bit is removed
      // again, the kept flags are restored, and stage 4's chain is applied for the saved progress.
      if(this.game.stage == 4) {
         this.player.flags[3] = true;
         this.applyUnlocks((byte)1);
         this.applyUnlocks((byte)2);
         this.applyUnlocks((byte)3);

         for(byte n = 0; n < 4; ++n) {
            this.player.flags[n] = true;
         }

         this.applyUnlocks(stage);
         this.player.mode &= ~0x80;

         for(byte n = 0; n < 4; ++n) {
            this.player.flags[n] = savedFlags[n];
         }

         this.applyUnlocks(this.game.stage);
      }

      // Carries ammunition over from the player that existed before the rebuild.
      if(hadPlayer) {
         this.player.grenades = savedGrenades;
         this.player.shuriken = savedShuriken;
         this.player.health = savedHealth;
      }

      // This runs after the restore, so the saved health never survives; it is always 5.
      this.player.health = 5;
      // 0 means no terminal position is stored.
      this.player.terminal = 0;
      this.player.stageNumber = this.game.stage;
      // Mirrors the terminal save: on the final stage mapStage is the map number, otherwise 3.
      this.player.mapStage = this.game.stage == 4 ? stage : 3;
      return this.stageLoaded[stage];
   }

   /**
    * Copies progress from the saved player. When terminal is non-zero the player is moved to that
    * terminal and the camera re-snapped. The flags must be copied before applyUnlocks at the end.
    */
   public void restoreCheckpoint(NinjaPlayer checkpoint) {
      // Health is always reset to 5 rather than copied.
      this.player.health = 5;
      this.player.shuriken = checkpoint.shuriken;
      this.player.grenades = checkpoint.grenades;

      for(byte n = 0; n < 4; ++n) {
         this.player.flags[n] = checkpoint.flags[n];
      }

      this.player.stageNumber = checkpoint.stageNumber;
      this.player.terminal = checkpoint.terminal;

      for(byte n = 0; n < 8; ++n) {
         this.player.items[n] = checkpoint.items[n];
      }

      // terminal 0 means no terminal was saved, which is also what loadStage sets, so overlay
      // interactive 0 can never be a save point.
      if(this.player.terminal > 0) {
         // Moves the view by the player's horizontal jump to the terminal and clamps it to the
         // world, as scrollBy does.
         this.viewX = (short)(this.viewX + (this.overlay.interactives[this.player.terminal].left - this.player.left));
         if(this.viewX + this.viewWidth >= 1199) {
            this.viewX = (short)(1199 - this.viewWidth);
         }

         if(this.viewX <= 0) {
            this.viewX = 0;
         }

         this.player.moveX((short)(this.overlay.interactives[this.player.terminal].left - this.player.left));
         this.player.shift((short)(this.overlay.interactives[this.player.terminal].top - this.player.top));
      }

      // The row comes from the new top and the view snaps so that row's bottom meets its own
      // bottom.
      this.rowIndex = (byte)(this.player.top / 100);
      this.viewY = (short)(this.rows[this.rowIndex].bottom - this.viewHeight);
      super.updateCamera(this.viewX, this.viewY);
      // With ground cleared, the next update searches for ground under the restored position.
      this.player.ground = null;
      // Must run after the flags are copied, so the checkpoint's progress takes effect.
      this.applyUnlocks(this.game.stage);
   }

   /**
    * Shows the stage title, messageTexts[0], in mode 3 for 40 frames; it reads the texts of the
    * last story or final-stage load.
    */
   public void showObjective() {
      this.messageStart = 0;
      this.currentMessage = this.messageTexts[0];
      this.messageMode = 3;
      this.messageStart = frameCount;
      this.game.setItems(this.currentMessage);
   }

   /**
    * The start position of the player that loadStage has just placed.
    */
   public short getStartX() {
      return this.player.left;
   }

   /**
    * Pairs with getStartX and reads the player's current top.
    */
   public short getStartY() {
      return this.player.top;
   }
}
