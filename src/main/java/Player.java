/*
 * Controls a player who moves one 32-pixel tile at a time. Each frame, update runs a state machine
 * fed by key masks: it turns, walks, jumps across certain tiles, attaches to Ghost and Lever
 * objects, drops carried coins, and plays death and respawn. draw then cuts the current frame out
 * of a sprite sheet. Positions are 16.16 fixed point, so pixel = pos >> 16 and tile = pixel >> 5.
 * Most state is static and shared through instance, so constructing a Player overwrites it. update
 * sets frameNumber, which draw uses; save and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends GameObject
{
  /**
   * Sprite sheet with one 35-pixel row per direction (see rowOffsets) and that direction's frames
   * side by side along the row.
   */
  public static Image playerImage;
  /**
   * Strip of 32-pixel-wide frames shown while state is 7; the column used is frameNumber + 2 *
   * direction.
   */
  public static Image stepImage;
  /**
   * Left edge of each frame in playerImage, one row per direction. A frame's width is the next
   * entry minus this one, so each row has one more entry than frames; for example, direction 0
   * frame 1 spans 20 to 32, which is 12 pixels.
   */
  private static final short[][] frameXOffsets = { { 
      0, 20, 32, 44, 57, 69, 82, 94, 115, 135, 153, 171, 190, 208, 226, 240, 254, 268
    }, 
    { 
      0, 20, 32, 44, 57, 69, 82, 94, 115, 135, 153, 171, 193, 211, 229, 244, 258, 272
    }, 
    { 
      0, 15, 32, 49, 66, 85, 98, 113, 131, 148, 165, 181, 197, 214, 230, 247
    }, 
    { 
      0, 15, 31, 48, 65, 84, 97, 111, 129, 145, 162, 178, 194, 212, 227, 244
    } };
  /**
   * Pixels subtracted from the player's centre x per direction and frame, so frames of different
   * widths line up over posX.
   */
  private static final short[][] frameShifts = { { 
      7, 5, 5, 5, 5, 5, 5, 10, 11, 6, 6, 7, 7, 7, 7, 7, 7
    }, 
    { 
      13, 7, 7, 8, 7, 8, 7, 11, 9, 12, 12, 11, 11, 11, 7, 7, 7
    }, 
    { 
      6, 8, 8, 8, 10, 5, 6, 10, 7, 8, 7, 7, 9, 9, 9
    }, 
    { 
      9, 9, 8, 8, 9, 8, 8, 9, 9, 9, 9, 9, 9, 9, 8
    } };

  /**
   * Frame numbers indexed [direction >> 1][state][frameIndex]. Directions 0 and 1 use the first
   * set and directions 2 and 3 the second. Each list's length sets how many steps that state's
   * animation takes before the state changes.
   */
  private static final byte[][][] animFrames = { { 
      { 0 }, 
      { 11, 12, 13, 12, 13, 12, 13 }, 
      { 0, 1, 2 }, 
      { 3 }, 
      { 6, 2, 1 }, 
      { 14, 15, 16, 15 }, 
      { 7, 7, 8, 9, 9, 10, 0, 0, 0 }, 
      { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, 
      { 0 }
    }, 
    { 
      { 0 }, 
      { 9, 10, 11, 10, 11, 10, 11 }, 
      { 0, 1, 2 }, 
      { 3 }, 
      { 4, 2, 1 }, 
      { 12, 13, 14, 13 }, 
      { 5, 5, 6, 7, 7, 8, 0, 0, 0 }, 
      { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, 
      { 0 }
    } };

  /**
   * Top y of each direction's row in playerImage, 35 apart to match the 35-pixel clip height in
   * draw.
   */
  private static final int[] rowOffsets = { 
    0, 35, 70, 105
  };
  private int phase;
  /**
   * Fixed-point destination of the current move; posX and posY are set to it exactly when state 3
   * or 5 ends.
   */
  private int targetX;
  private int targetY;
  /**
   * Pixel coordinates (posX >> 16 and posY >> 16), refreshed at the end of update in every state
   * except 7.
   */
  public static int tileX;
  public static int tileY;
  /**
   * frameIndex is the step within the current animFrames list; frameNumber is the frame it
   * resolves to.
   */
  private int frameIndex = 0;
  private int frameNumber = 0;
  /**
   * One 32-pixel tile per direction index: 0 up, 1 down, 2 left, 3 right.
   */
  private static final int[] dirDeltaX = { 
    0, 0, -32, 32
  };
  private static final int[] dirDeltaY = { 
    -32, 32, 0, 0
  };
  /**
   * Milliseconds spent in the current state. Death starts it at -200 so that draw shows a tile
   * image before the step frames.
   */
  int timer;
  /**
   * Milliseconds the previous key mask has been non-zero; above 200, a held key repeats its
   * direction.
   */
  int idleTime;
  int bounceTime;
  /**
   * Fixed-point distance per millisecond for the current move.
   */
  private int stepDx;
  private int stepDy;
  /**
   * Vertical pixel shift that draw adds, taken from the Ghost or Lever being left and cleared when
   * the wind-up animation ends.
   */
  private int extraOffset = 0;
  /**
   * The Ghost or Lever the player stands on; snapToAttached copies its position while the player
   * is idle or dropping.
   */
  public static GameObject attachedObject;
  public static Player instance;
  /**
   * Stack of up to three collected coins; carriedCount is the number held and the next free slot.
   */
  static Coin[] carriedItems = { null, null, null };
  static int carriedCount = 0;
  static int extraCountA;
  static int extraCountB;
  /**
   * Fixed-point point used after a lost life; set by the constructor and by standing on upper tile
   * value 19.
   */
  static int respawnX;
  static int respawnY;
  /**
   * 0 idle, 1 idle animation, 2 wind-up, 3 slide, 4 landing, 5 jump, 6 dropping a coin, 7 death
   * animation, 8 hidden until respawn.
   */
  private static int state = 0;
  private static int direction = 3;
  static int lives = 3;
  static boolean gameOver = false;
  

  /**
   * True from the start of a walk or jump until its landing animation ends, that is states 2
   * through 5.
   */
  public static boolean isInMotion()
  {
    return (state == 5) || 
      (state == 2) || 
      (state == 3) || 
      (state == 4);
  }

  /**
   * Covers both the death animation (7) and the hidden wait before respawn (8).
   */
  public static boolean isDying() {
    return state >= 7;
  }

  static boolean isReadyForDirection(boolean right)
  {
    return (state <= 1) && (((right) && (direction == 3)) || (
      (!right) && (direction == 2)));
  }

  /**
   * Converts a grid cell to its centre in fixed point; for example, gridX 2 gives 2 * 32 + 16 = 80
   * pixels, which is 80 << 16. That point also becomes the respawn point, and lives is reset to 3.
   */
  public Player(int gridX, int gridY)
  {
    instance = this;
    posX = ((gridX << 5) + 16 << 16); respawnX = posX;
    posY = ((gridY << 5) + 16 << 16); respawnY = posY;
    state = 0;
    lives = 3;
    phase = 1;
    size = 8;
  }

  /**
   * Clears the static references so the next level starts with no attachment and no carried coins.
   */
  public final void reset() {
    attachedObject = null;
    instance = null;
    for (int i = 0; i < carriedItems.length; i++) {
      carriedItems[i] = null;
    }
    carriedCount = 0;
  }

  public final void draw(Graphics g)
  {
    // The player is not drawn at all while waiting to respawn.
    if (state == 8)
      return;
    int screenY;
    int screenX;
    if (state != 7) {
      // posX is the centre, so the frame's shift moves x back to the sprite's left edge, and y is
      // raised by the 35-pixel frame height.
      screenX = 0 + (posX >> 16) - 
        MapRenderer.cameraX - frameShifts[direction][this.frameNumber];
      screenY = 0 + (posY >> 16) - 
        MapRenderer.cameraY - 35 + this.extraOffset;
      // While standing on a Ghost or Lever, or while landing, the sprite follows that object's
      // vertical offset.
      if (((attachedObject != null) && (state <= 1)) || 
        (state == 4)) {
        if ((attachedObject instanceof Ghost))
          screenY += ((Ghost)attachedObject).getOffset();
        if ((attachedObject instanceof Lever)) {
          screenY += ((Lever)attachedObject).getOffset();
        }
      }
      short[] offsets = frameXOffsets[direction];
      // The clip is reset to the screen, narrowed to one frame cell, then intersected with the
      // screen again. The whole sheet is drawn shifted so only the wanted frame shows through, and
      // the clip is reset afterwards.
      g.setClip(0, 0, 320, 240);
      g.clipRect(screenX, screenY, offsets[(frameNumber + 1)] - 
        offsets[frameNumber], 
        35);
      g.clipRect(0, 0, 320, 240);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(playerImage, screenX - offsets[this.frameNumber], 
        screenY - rowOffsets[direction], 20);
      g.setClip(0, 0, 320, 240);
    }
    else {
      // For the first 200 ms of death, the second 32-pixel tile of MapRenderer.tileImage is drawn
      // over the player's cell.
      if (this.timer < 0) {
        // Masking with 0xFFFFFFFF << 5 clears the low five bits, giving the top-left pixel of the
        // tile the player is on.
        screenX = 0 - MapRenderer.cameraX + 
          (posX >> 16 & 0xFFFFFFFF << 5);
        screenY = 0 - MapRenderer.cameraY + 
          (posY >> 16 & 0xFFFFFFFF << 5);
        g.setClip(0, 0, 320, 240);
        g.clipRect(screenX, screenY, 32, 32);
        g.clipRect(0, 0, 320, 240);
        g.drawImage(MapRenderer.tileImage, screenX - 
          32, 
          screenY, 
          20);
        g.setClip(0, 0, 320, 240);
        return;
      }
      screenX = 0 - MapRenderer.cameraX + 
        (posX >> 16 & 0xFFFFFFFF << 5);
      // stepImage may be taller than a tile, so it is raised to make its bottom line up with the
      // tile's bottom.
      screenY = 0 - MapRenderer.cameraY + 
        (posY >> 16 & 0xFFFFFFFF << 5) - (
        stepImage.getHeight() - 32);
      g.setClip(0, 0, 320, 240);
      g.clipRect(screenX, screenY, 32, stepImage.getHeight());
      g.clipRect(0, 0, 320, 240);
      int animFrame = this.frameNumber + 2 * direction;
      g.drawImage(stepImage, 
        screenX - animFrame * 32, 
        screenY, 
        20);
      g.setClip(0, 0, 320, 240);
    }
  }

  public final void snapToAttached(int dt) {
    if (state == 8)
      return;
    if ((attachedObject != null) && (
      (state <= 1) || (state == 6))) {
      posX = attachedObject.posX;
      posY = attachedObject.posY;
    }
  }

  // Maps a key bit mask to a direction index (0 up, 1 down, 2 left, 3 right), or -1 if none.
  private static int keysToDirection(int scanCode)
  {
    if ((scanCode & 0xAA0F) == 0)
      return -1;
    // Horizontal bits are tested first, so a mask holding both horizontal and vertical keys yields
    // left or right.
    if ((scanCode & 0x280C) != 0)
    {
      if ((scanCode & 0x2008) != 0)
        return 3;
      return 2;
    }if ((scanCode & 0x201) != 0)
      return 0;
    return 1;
  }

  /**
   * Like respawnRelative, but it jumps straight to state 8, skipping the death animation.
   */
  public final void die()
  {
    respawnRelative(0, 0);
    state = 8;
  }

  /**
   * Takes absolute fixed-point coordinates; the rest matches respawnRelative.
   */
  public final void respawnAt(int sx, int sy) {
    this.posX = sx; this.posY = sy;
    state = 7;
    this.frameIndex = 0;
    this.timer = -200;
    if ((attachedObject != null) && ((attachedObject instanceof Ghost)))
      ((Ghost)attachedObject).release();
    attachedObject = null;
    Sound.play(2);
  }

  public final void respawnRelative(int dx, int dy) {
    // Snaps to the current tile's centre; for example, pixel 75 becomes 64 + 16 = 80. dx and dy
    // are then added in pixels.
    posX = (posX >> 16 & 0xFFFFFFFF << 5) + 16 << 16;
    posY = (posY >> 16 & 0xFFFFFFFF << 5) + 16 << 16;
    posX += (dx << 16);
    posY += (dy << 16);
    state = 7;
    this.frameIndex = 0;
    this.timer = -200;
    if ((attachedObject != null) && ((attachedObject instanceof Ghost)))
      ((Ghost)attachedObject).release();
    attachedObject = null;
    Sound.play(2);
  }

  /**
   * keys is the current key mask, prevKeys the previous one, and dt the elapsed milliseconds.
   */
  public final void update(int keys, int prevKeys, int dt) {
    if (prevKeys != 0)
      idleTime += dt;
    else {
      idleTime = 0;
    }
    if (state <= 1) {
      // Standing unattached on a tile that is not walkable starts the death animation in place.
      if ((attachedObject == null) && 
        (!MapRenderer.isWalkable(posX >> 16, posY >> 16))) {
        respawnRelative(0, 0);
        return;
      }
      // An action key, or a pending tap while the screen is not busy, starts a coin drop; with
      // nothing carried, only the state 1 animation plays.
      if (((keys & 0x1080) != 0) || 
        ((GameScreen.isTapPending()) && (!GameScreen.busy)) || (
        (keys & 0x1090) != 0))
      {
        state = 6;
        this.frameIndex = 0;
        this.timer = 0;
        if (carriedCount <= 0) {
          state = 1;
        }
      } else {
        int dir;
        // With no direction in keys, a mask held for more than 200 ms keeps walking in its
        // direction.
        if (((dir = keysToDirection(keys)) < 0) && (idleTime > 200)) {
          dir = keysToDirection(prevKeys);
        }
        if (dir >= 0)
        {
          // Pressing a new direction only turns the player. The return skips the switch, so
          // frameNumber is updated on the next call.
          if (dir != direction) {
            direction = dir;

            this.timer = 0;
            return;
          }
          extraOffset = 0;
          targetX = (posX + (dirDeltaX[direction] << 16));
          targetY = (posY + (dirDeltaY[direction] << 16));
          this.frameIndex = 0;
          this.timer = 0;

          GameObject nextObject;

          // findAt takes tile coordinates, so the fixed-point target is shifted by 16 and then by
          // 5.
          nextObject = GameObject.findAt(this.targetX >> 16 >> 5, this.targetY >> 16 >> 5, this);
          // A step is allowed only onto a walkable tile holding no object, the attached object, or
          // a Coin, Pickup or Switch.
          if ((MapRenderer.isWalkable(this.targetX >> 16, this.targetY >> 16)) && (
            (nextObject == null) || (nextObject == attachedObject) || 
            ((nextObject instanceof Coin)) || 
            ((nextObject instanceof Pickup)) || 
            ((nextObject instanceof Switch)))) {
            this.targetX = ((this.targetX >> 16 & 0xFFFFFFFF << 5) + 16 << 16);
            this.targetY = ((this.targetY >> 16 & 0xFFFFFFFF << 5) + 16 << 16);
            // Spread over the 300 ms slide: 32 pixels is 2097152 in fixed point, and divided by
            // 300 that is 6990 per millisecond. Any rounding left over is removed by the snap to
            // target at the end of the slide.
            this.stepDx = ((this.targetX - this.posX) / 300);
            this.stepDy = ((this.targetY - this.posY) / 300);
            state = 2;

            // Leaving a Ghost releases it, and leaving a Lever pulls it; both keep their offset
            // for drawing. With no attachment, a jump (state 5) replaces the walk when
            // canJumpBetweenTiles allows it.
            if (attachedObject != null)
            {
              if (((attachedObject instanceof Ghost))) {
                ((Ghost)attachedObject).release();
                this.extraOffset = ((Ghost)attachedObject).getOffset();
              }
              if ((attachedObject instanceof Lever)) {
                ((Lever)attachedObject).pull();
                this.extraOffset = ((Lever)attachedObject).getOffset();
                this.flags = 2097152;
              }
            } else if (canJumpBetweenTiles()) {
              state = 5;
            }
            attachedObject = null;
          }
          else
          {
            GameObject nobj = nextObject;
            if (nobj != null)
            {
              // Walking into the object already stood on only plays the idle animation.
              if (nobj == attachedObject) {
                state = 1;
              }
              else if (((nobj instanceof Ghost)) || 
                ((nobj instanceof Lever)))
              {
                // Stepping onto a Ghost or Lever first releases any Lever held, then walks to the
                // new object's position and attaches to it.
                if ((attachedObject != null) && 
                  ((attachedObject instanceof Lever)))
                  ((Lever)attachedObject).release();
                attachedObject = nobj;
                targetX = nobj.posX;
                targetY = (nobj.posY + 1);
                stepDx = ((targetX - posX) / 300);
                stepDy = ((targetY - posY) / 300);
                state = 2;
                if ((attachedObject instanceof Lever))
                  ((Lever)attachedObject).pull();
              } else {
                state = 1;
              }
            } else {
              state = 1;
            }
          }
        }
      }
    }
    switch (state) {
    case 0:
      // After 3000 ms of standing still, the state 1 animation plays once.
      this.timer += dt;
      if (this.timer > 3000) {
        state = 1;
        this.frameIndex = 0;
        this.timer = 0;
      }
      break;
    case 1:
      this.timer += dt;
      if (this.timer > 120) {
        this.timer %= 120;
        this.frameIndex += 1;
        if (this.frameIndex >= animFrames[(direction >> 1)][state].length) {
          state = 0;
          this.frameIndex = 0;
          this.timer = 0;
        }
      }
      break;
    case 2:
      this.timer += dt;
      // When the wind-up frames run out, the slide of state 3 begins.
      if (this.timer > 100) {
        this.timer %= 100;
        this.frameIndex += 1;
        if (this.frameIndex >= animFrames[(direction >> 1)][state].length) {
          this.extraOffset = 0;
          state = 3;
          this.frameIndex = 0;
          this.timer = 0;
        }
      }
      break;
    case 3:
      this.timer += dt;
      // Linear movement for 300 ms, then an exact snap to the target.
      this.posX += this.stepDx * dt;
      this.posY += this.stepDy * dt;
      if (this.timer >= 300) {
        state = 4;
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.frameIndex = 0;
        this.timer = 0;
      }
      break;
    case 4:
      this.timer += dt;
      if (this.timer > 120) {
        this.timer %= 120;
        // On the first landing step, an attached Ghost is launched.
        if ((this.frameIndex == 0) && (
          (attachedObject != null) && 
          ((attachedObject instanceof Ghost))))
          ((Ghost)attachedObject).launch();
        this.frameIndex += 1;
        // Landing clears flags, then in order picks up a coin, activates a Pickup and checks the
        // upper tile; the last of these may end the level.
        if (this.frameIndex >= animFrames[(direction >> 1)][state].length) {
          this.flags = 0;
          state = 0;
          this.frameIndex = 0;
          this.timer = 0;
          pickUpItem();
          activateTileObject();
          checkTileEvents();
        }
      }
      break;
    case 5:
      this.timer += dt;
      // A jump covers the same distance at half speed over 600 ms, and its frame advances on every
      // update rather than by timer.
      this.posX += (this.stepDx * dt >> 1);
      this.posY += (this.stepDy * dt >> 1);
      this.frameIndex += 1;
      if (this.frameIndex >= animFrames[(direction >> 1)][state].length) {
        this.frameIndex = 0;
      }
      if (this.timer >= 600) {
        state = 0;
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.frameIndex = 0;
        this.timer = 0;
        pickUpItem();
        activateTileObject();
        checkTileEvents();
      }
      break;
    case 6:
      this.timer += dt;
      if (this.timer > 120) {
        this.timer %= 120;
        this.frameIndex += 1;
        if (this.frameIndex >= animFrames[(direction >> 1)][state].length) {
          state = 0;
          this.frameIndex = 0;
          this.timer = 0;
          pickUpItem();
        }
        // On frame 3, the most recently collected coin is dropped at the player's position and
        // removed from the stack.
        if (this.frameIndex == 3) {
          carriedItems[(--carriedCount)].dropAt(posX, posY, direction);
          carriedItems[carriedCount] = null;
        }
      }
      break;
    case 7:
      this.timer += dt;
      this.bounceTime += dt;
      // Death frames advance every 180 ms, then the player hides in state 8.
      if (this.timer > 180) {
        this.timer %= 180;
        this.frameIndex += 1;
        if (this.frameIndex >= animFrames[(direction >> 1)][state].length) {
          this.frameIndex = 0;
          this.timer = 0;
          state = 8;
        }
      }
      break;
    case 8:
      this.timer += dt;
      // After 1200 ms a life is spent. Starting from 3, the player respawns three times and the
      // game ends when lives drops to -1.
      if (this.timer > 1200) {
        this.bounceTime = 0;
        if (--lives < 0) {
          Game.screen.endGame();
        }
        else {
          posX = respawnX;
          posY = respawnY;
          state = 0;
          this.timer = 0;
        }
      }
      break;
    }
    this.frameNumber = animFrames[(direction >> 1)][state][this.frameIndex];
    // During the death animation, tileX and tileY keep their last values.
    if (state != 7) {
      tileX = (posX >> 16);
      tileY = (posY >> 16);
    }
  }

  /**
   * Takes a collectable Coin on the current tile only while the three-slot stack has room.
   */
  private void pickUpItem() {
    if (carriedCount < carriedItems.length) {
      GameObject o;
      if ((o = GameObject.findAt(posX >> 16 >> 5, 
        posY >> 16 >> 5, this)) != null) {
        if ((o instanceof Coin))
          if (((Coin)o).collectable)
          {
            ((Coin)o).collect();
            carriedItems[carriedCount] = (Coin)o;
            carriedCount += 1;
          }
      }
    }
  }

  /**
   * Collects a Pickup on the current tile only when its ready flag is set.
   */
  private void activateTileObject()
  {
    GameObject o;
    if ((o = GameObject.findAt(posX >> 16 >> 5, 
      posY >> 16 >> 5, this)) != null)
      if (((o instanceof Pickup)) && 
        (((Pickup)o).ready))
        ((Pickup)o).collect();
  }

  /**
   * Both the current and target tile values must lie in 17 to 25, excluding 22 and 23.
   */
  private boolean canJumpBetweenTiles()
  {
    byte curTile;
    if (((curTile = MapRenderer.tileAt(posX >> 16, posY >> 16)) > 25) || 
      (curTile < 17) || 
      (curTile == 22) || 
      (curTile == 23)) {
      return false;
    }
    if (((curTile = MapRenderer.tileAt(targetX >> 16, targetY >> 16)) > 25) || 
      (curTile < 17) || 
      (curTile == 22) || 
      (curTile == 23)) {
      return false;
    }
    return true;
  }

  /**
   * Upper tile value 9 completes the level if Pickup.isAvailable(), otherwise it ends the game;
   * value 19 stores the current position as the respawn point.
   */
  private void checkTileEvents()
  {
    byte upperTile = MapRenderer.upperTileAt(posX >> 16, posY >> 16);
    if (upperTile == 9)
    {
      if (Pickup.isAvailable()) {
        Game.screen.completeLevel();
      }
      else {
        gameOver = true;
        Game.screen.endGame();
      }
    }
    else if (upperTile == 19) {
      respawnX = posX; respawnY = posY;
    }
  }

  /**
   * Reads fields in exactly the order save writes them. Each carried coin is rebuilt as a new Coin
   * and filled from its own record.
   */
  public final void load(DataInputStream in) throws IOException {
    posX = in.readInt();
    posY = in.readInt();
    respawnX = in.readInt();
    respawnY = in.readInt();
    state = in.readInt();
    System.out.println("loading state: state = " + state);
    lives = in.readInt();
    phase = in.readInt();
    targetX = in.readInt();
    targetY = in.readInt();
    tileX = in.readInt();
    tileY = in.readInt();
    frameIndex = in.readInt();
    frameNumber = in.readInt();
    timer = in.readInt();
    idleTime = in.readInt();
    bounceTime = in.readInt();
    stepDx = in.readInt();
    stepDy = in.readInt();
    extraOffset = in.readInt();
    carriedCount = in.readInt();
    for (int i = 0; i < carriedCount; i++) {
      carriedItems[i] = new Coin(0, 0);
      carriedItems[i].load(in);
    }
    extraCountA = in.readInt();
    extraCountB = in.readInt();
    direction = in.readInt();
  }

  /**
   * Writes carriedCount before the coins, so load knows how many coin records follow.
   */
  public final void save(DataOutputStream out) throws IOException {
    out.writeInt(posX);
    out.writeInt(posY);
    out.writeInt(respawnX);
    out.writeInt(respawnY);
    System.out.println("saving state: state = " + state);
    out.writeInt(state);
    out.writeInt(lives);
    out.writeInt(phase);
    out.writeInt(targetX);
    out.writeInt(targetY);
    out.writeInt(tileX);
    out.writeInt(tileY);
    out.writeInt(frameIndex);
    out.writeInt(frameNumber);
    out.writeInt(timer);
    out.writeInt(idleTime);
    out.writeInt(bounceTime);
    out.writeInt(stepDx);
    out.writeInt(stepDy);
    out.writeInt(extraOffset);
    out.writeInt(carriedCount);
    for (int i = 0; i < carriedCount; i++)
      carriedItems[i].save(out);
    out.writeInt(extraCountA);
    out.writeInt(extraCountB);
    out.writeInt(direction);
  }
}
