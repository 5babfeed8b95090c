/*
 * Runs the player character as a timed state machine. Each update first reads input while the
 * player is idle (states 0 and 1). It then advances the current state: turning, hopping one
 * 24-pixel tile, sliding over special terrain, boarding a Smoke or Walker2 rider, throwing a held
 * Ball, falling, and respawning. Positions are 16.16 fixed point, and the rest of the game reads
 * the player through the static fields: current, held, pods, state, direction, lives and the spawn
 * point. draw renders the frame chosen by the last update. save and load must write and read the
 * fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends SaveState {
	private int phase;
	private int targetX;          // target world position we're walking toward (16.16 fixed)
	private int targetY;          // target world position
	public static int tileX;
	public static int tileY;        // pixel position derived from posX/posY

	private int frameIndex = 0;
	private int frameValue = 0;                    // sprite frame taken from animFrames for the current animation phase
	/**
	 * Index 0 moves −24 in y, 1 moves +24 in y, 2 moves −24 in x and 3 moves +24 in x. This is
	 * always exactly one tile.
	 */
	private static final int[] dirDx = { 0,  0, -24, 24};
	private static final int[] dirDy = {-24, 24,  0,  0};
	public static Image sprite;
	public static Image bigSprite;
	int timer;                        // general-purpose timer (animation counter, pause timer, etc.)
	int holdTime;
	int bobTimer;
	private int stepX;                 // X step per millisecond during moves
	private int stepY;
	private int offsetY = 0;              // vertical pixel offset of the sprite
    /**
     * Stack of collected Ball pods holding at most three. podCount is the next free slot, and a
     * throw always pops the top entry.
     */
    static Ball[] pods = { null, null, null };
    static int podCount = 0;
    static int flagColumn;             // the exit cell, where the Flag stands
    static int flagRow;
	static int spawnX;
	static int spawnY;
	public static SaveState held;      // object the player is riding on
	public static Level current;       // singleton instance
	private static int state = 0;
	private static int direction = 3;
	/**
	 * Start x of each frame inside its direction's row of the sprite sheet. A frame's width is the
	 * next entry minus this one, so frame 1 of direction 0 spans 15 to 24 and is 9 pixels wide.
	 */
	private static final short[][] frameOffsets = {
		{  0, 15, 24, 33, 43, 52, 62, 71, 86, 101, 115, 128, 145, 160, 175, 186, 196, 206 },
		{  0, 15, 25, 35, 45, 55, 65, 75, 91, 106, 119, 132, 149, 164, 179, 190, 200, 210 },
		{  0, 12, 25, 37, 50, 64, 74, 85, 99, 111, 123, 135, 147, 159, 170, 183 },
		{  0, 12, 25, 37, 50, 64, 74, 85, 99, 111, 123, 135, 147, 160, 171, 184 }
	};
	/**
	 * Subtracted from the pixel x in draw, so each frame is placed relative to the player position
	 * by its own amount.
	 */
	private static final short[][] frameShifts = {
		{  6,  4,  4,  4,  4, 4, 4,  8,  9,  4,  5,  8,  6,  6,  6,  6,  6 },
		{  9,  6,  6,  6,  6, 6, 6,  8,  7,  9,  9,  9,  9,  9,  5,  5,  5 },
		{  5,  7,  6,  8,  9, 4, 5,  8,  6,  5,  5,  5,  8,  4,  6 },
		{  7,  7,  6,  8, 10, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7 }
	};
	/**
	 * Indexed as [direction >> 1][state][frameIndex]. Directions 0 and 1 share the first set and
	 * directions 2 and 3 share the second. Each state's row length sets how many frames that state
	 * plays before it moves on.
	 */
	private static final byte[][][] animFrames = {
		{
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
		} 
	};
	/**
	 * Top y of each direction's row in the sprite sheet. Rows are 27 pixels tall, which matches
	 * the clip height in draw.
	 */
	private static final int[] rowOffsets = { 0, 27, 54, 81 };
	static int lives = 3;
	public static boolean died = false;

	// Returns true if the player is currently in states 2, 3, 4, or 5 (animation/walk states)
	public static boolean isWalking() {
		return state == 5 || state == 2 || state == 3 || state == 4;
	}
	// Returns true while the player is falling (state 7) or waiting to respawn (state 8)
	public static boolean isFinished() {
		return state >= 7;
	}
	// Checks the current state and facing direction against the given flag
	static boolean isReady(boolean facingRight) {
		// Needs state 0 or 1, and direction 3 with the flag set or direction 2 with it clear.
		return state <= 1 && ((facingRight && direction == 3) || (!facingRight && direction == 2));
	}
	public Level(int startX, int startY) {
		current = this;
		// Shift binds looser than addition, so this computes (24*startX + 12) << 16, the tile
		// centre. For startX 2 the pixel x is 60.
		spawnX = (posX = (startX << 4) + (startX << 3) + 12 << 16);
		spawnY = (posY = (startY << 4) + (startY << 3) + 12 << 16);
		state = 0;
		lives = 3;
		phase = 1;
		kind = 8;
	}
	/**
	 * Clears the shared statics so the next Level starts with no rider and no pods. The instance
	 * fields are left as they were.
	 */
	public final void release() {
		held = null;
		current = null;
		int i = 0 ;
		while(i<pods.length){
			pods[i] = null;
			i++;
		}
		podCount = 0;

	}

    // Draws the player. In state 7 (falling) draws the fall sprite over the tile;
    // otherwise draws the sprite sheet frame for the current direction/animation frame
	public final void draw(Graphics g) {
		if (state == 8) {
			return;
		}
		if (state != 7) {
			// Converts fixed point to screen pixels. The frame's anchor width is subtracted in x,
			// and in y the frame rises 27 pixels above the position, shifted down by offsetY.
			int screenX = 0 + (posX >> 16) - BackgroundView.cameraX - frameShifts[direction][frameValue];
			int screenY = 0 + (posY >> 16) - BackgroundView.cameraY - 27 + offsetY;
			// Adds the rider's own vertical bob while the player is standing on it, or while in
			// landing state 4.
			if ((held != null && state <= 1) || state == 4) {
				if (held instanceof Smoke) {
					screenY += ((Smoke)held).getOffset();
				}
				if (held instanceof Walker2) {
					screenY += ((Walker2)held).getOffset();
				}
			}
			final short[] offsets = frameOffsets[direction];
			// Restricts drawing to the 128x160 screen and the current frame's cell. The sheet is
			// then drawn shifted left and up, so only that frame shows; anchor 20 is TOP|LEFT.
			g.setClip(0, 0, 128, 160);
			g.clipRect(screenX, screenY, offsets[frameValue + 1] - offsets[frameValue], 27);
			g.clipRect(0, 0, 128, 160);
			g.drawImage(sprite, screenX - offsets[frameValue], screenY - rowOffsets[direction], 20);
			g.setClip(0, 0, 128, 160);
		} else {
			int tileScreenX;
			int tileScreenY;
			// timer starts at −200 when a fall begins. For those first 200 ms the tile graphic
			// from column 1 of the tile image is drawn over the player's tile.
			if (timer < 0) {
				tileScreenX = 0 - BackgroundView.cameraX + ((posX >> 16) - (posX >> 16) % 24);
				tileScreenY = 0 - BackgroundView.cameraY + ((posY >> 16) - (posY >> 16) % 24);
				g.setClip(0, 0, 128, 160);
				g.clipRect(tileScreenX, tileScreenY, 24, 24);
				g.clipRect(0, 0, 128, 160);
				g.drawImage(BackgroundView.tileImage, tileScreenX - 24, tileScreenY, 20);
				g.setClip(0, 0, 128, 160);
			} 
			else {
				tileScreenX = 0 - BackgroundView.cameraX + ((posX >> 16) - (posX >> 16) % 24);
				// Lifts the taller fall sprite so its bottom edge lines up with the bottom of the
				// 24-pixel tile.
				tileScreenY = 0 - BackgroundView.cameraY + ((posY >> 16) - (posY >> 16) % 24) - (bigSprite.getHeight() - 24);
				g.setClip(0, 0, 128, 160);
				g.clipRect(tileScreenX, tileScreenY, 24, bigSprite.getHeight());
				g.clipRect(0, 0, 128, 160);
				// Two frames per direction, so with direction 3 and frameValue 1 the column is 7
				// and the image is shifted by 168 pixels.
				int column = frameValue + 2 * direction;
				g.drawImage(bigSprite, tileScreenX - column * 24, tileScreenY, 20);
				g.setClip(0, 0, 128, 160);
			}
		}
	}
    // Keeps the player's position in sync with the object it rides on
	public final void tick(int dt) {
		if (state == 8) {
			return;
		}
		// The position is copied only in states that do not move the player themselves: idle (0
		// and 1) and throwing (6).
		if ((held != null) && (state <= 1 || state == 6)) {
			posX = held.posX;
			posY = held.posY;
		}
	}
	private static int keysToDirection(int keys) {
		// If no movement keys pressed, return invalid direction
		if ((keys & 0xAA0F) == 0) {
			return -1;
		}
		// Horizontal keys: right or left
		if ((keys & 0x280C) != 0) {
			if ((keys & 0x2008) != 0) {
				return 3;
			}
			return 2;
		}
		// Otherwise vertical: up or down
		if ((keys & 0x201) != 0) {
			return 0;
		}
		return 1;
	}
    public final void die() {
		// Snaps to the tile centre and sets timer to −200, then goes straight to state 8. This
		// skips the fall animation, and the respawn waits 1400 ms.
		jumpBy(0, 0);
		state = 8;
    }
    // Moves the player to (x, y) and starts the fall sequence (state 7)
	public final void enterAt(int x, int y) {
		{
			// Unlike jumpBy, the given fixed-point position is used as is, with no snap to a tile
			// centre.
			posX = x;
			posY = y;
			state = 7;
			frameIndex = 0;
			timer = -200;
			if (Level.held != null && Level.held instanceof Smoke) {
				((Smoke)Level.held).startFade();
			}
			Level.held = null;
			SceneManager.play(2);
		}
	}
	public final void jumpBy(int x, int y) {
        // Snaps to the tile centre before applying the pixel offset. For pixel x 53, 53 − 5 + 12
        // gives 60.
        posX = (posX >> 16) - (posX >> 16) % 24 + 12 << 16;
        posY = (posY >> 16) - (posY >> 16) % 24 + 12 << 16;
        posX += x << 16;
        posY += y << 16;
        state = 7;
        frameIndex = 0;
        timer = -200;
		if (held != null && held instanceof Smoke) {
			((Smoke)held).startFade();
		}
		held = null;
        SceneManager.play(2);
	}
	public final void update(int key, int heldKeys, int delta) {
		// Counts how long heldKeys have been held. After 200 ms they are used as a direction source
		// when the keys give none.
		if (heldKeys != 0) {
			holdTime += delta;
		} else {
			holdTime = 0;
		}
		// Input is read only while idle. All other states ignore keys until their animation or
		// move ends.
		if (state <= 1) {
			// Standing alone on a tile that is not solid makes the player fall at once.
			if (held == null && !BackgroundView.isSolid(posX >> 16, posY >> 16)) {
				this.jumpBy(0, 0);
				return;
			}
			if ((key & 0x1080) != 0 || (MainCanvas.isTouchActive() && !MainCanvas.transitioning) || (key & 0x1090) != 0) {
				state = 6;
				frameIndex = 0;
				timer = 0;
				// A throw needs a pod to pop. With none, the short state 1 animation plays
				// instead.
				if (podCount <= 0) {
					state = 1;
				}
			}
			else{	
				int newDirection;
				if ((newDirection = keysToDirection(key)) < 0 && holdTime > 200) {
					newDirection = keysToDirection(heldKeys);
				}
				if (newDirection >= 0) {
					// The first press in a new direction only turns the player. Moving takes a
					// second press in the same direction.
					if (newDirection != direction) {
						direction = newDirection;
						timer = 0;
						return;
					} 
					else
					{
						offsetY = 0;
						targetX = posX + (dirDx[direction] << 16);
						targetY = posY + (dirDy[direction] << 16);
						frameIndex = 0;
						timer = 0;
						// Looks up an object on the target tile, measured in whole-tile
						// coordinates.
						SaveState saveState = SaveState.findAt((targetX >> 16) / 24, (targetY >> 16) / 24, this);
						// A move onto solid ground is allowed when the target is empty, or holds
						// the current rider, a Ball, a Counter or a Flag. Those last three are
						// picked up or triggered on arrival.
						if (BackgroundView.isSolid(targetX >> 16, targetY >> 16) && (saveState == null || saveState == held || saveState instanceof Ball || saveState instanceof Counter || saveState instanceof Flag)) {
							{
								targetX = (targetX >> 16) - (targetX >> 16) % 24 + 12 << 16;
								targetY = (targetY >> 16) - (targetY >> 16) % 24 + 12 << 16;
								stepX = (targetX - posX) / 300;
								stepY = (targetY - posY) / 300;
								state = 2;
								if (held != null) {
									if (held instanceof Smoke) {
										((Smoke) held).startFade();
										offsetY = ((Smoke) held).getOffset();
									}
									if (held instanceof Walker2) {
										((Walker2) held).stun();
										offsetY = ((Walker2) held).getOffset();
										anchorY = 24 << 16;
									}
								}
								else if (isWalkableTerrain()) {
									state = 5;
								}
								held = null;
							}
						}
						else if (saveState != null && saveState != held) {
							// Any other object on the target tile blocks the move. Smoke and
							// Walker2 can be boarded instead.
							if (!(saveState instanceof Smoke) && !(saveState instanceof Walker2)) {
								state = 1;
							} else {
								if (held != null && held instanceof Walker2) {
									((Walker2)held).alert();
								}
								held = saveState;
								targetX = saveState.posX;
								// The extra +1 puts the target just below the rider's position.
								targetY = saveState.posY + 1;
								stepX = (targetX - posX) / 300;
								stepY = (targetY - posY) / 300;
								state = 2;
								if (held instanceof Walker2) {
									((Walker2)held).stun();
								}
							}
						}
						else{
							state = 1;
						}
					}
				}
			}
		}
		// Runs on the same tick as the input handling above, so a newly chosen state already
		// advances once.
		switch (state) {
		case 0: { 
			timer += delta;
			if (timer > 3000) {
				state = 1;
				frameIndex = 0;
				timer = 0;
			}
			break;
		}
		case 1: { 
			timer += delta;
			if (timer > 120) {
				timer %= 120;
				// Every state switch resets frameIndex to 0. This keeps the lookup at the end of
				// update inside the new state's row.
				if (++frameIndex >= animFrames[direction >> 1][state].length) {
					state = 0;
					frameIndex = 0;
					timer = 0;
				}
			}
			break;
		}
		case 2: { 
			timer += delta;
			if (timer > 100) {
				timer %= 100;
				if (++frameIndex >= animFrames[direction >> 1][state].length) {
					offsetY = 0;
					state = 3;
					frameIndex = 0;
					timer = 0;
				}
			}
			break;
		}
		case 3: {
			timer += delta;
			// Linear motion. After 300 ms the position is set exactly to the target, so any
			// rounding error in stepX and stepY is dropped.
			posX += stepX * delta;
			posY += stepY * delta;
			if (timer >= 300) {
				state = 4;
				posX = targetX;
				posY = targetY;
				frameIndex = 0;
				timer = 0;
			}
			break;
		}
		case 4: { 
			timer += delta;
			if (timer > 120) {
				timer %= 120;
				// On the first landing frame, a Smoke rider is started.
				if (frameIndex == 0 && Level.held != null && Level.held instanceof Smoke) {
					((Smoke)Level.held).begin();
				}
				if (++frameIndex >= animFrames[direction >> 1][state].length) {
					anchorY = 0;
					state = 0;
					frameIndex = 0;
					timer = 0;
					// After landing, the tile is checked for a pod to collect, a Counter to
					// trigger and an overlay effect.
					collectPod();
					collectCounter();
					onTileEffect();
				}
				break;
			}
			break;
		}
		case 5: {
			timer += delta;
			// Half the step per millisecond over 600 ms covers the same one-tile distance.
			posX += stepX * delta >> 1;
			posY += stepY * delta >> 1;
			// Unlike the other states, this one steps the frame every tick rather than on a timer.
			if (++frameIndex >= animFrames[direction >> 1][state].length) {
				frameIndex = 0;
			}
			if (timer >= 600) {
				state = 0;
				posX = targetX;
				posY = targetY;
				frameIndex = 0;
				timer = 0;
				collectPod();
				collectCounter();
				onTileEffect();
			}
			break;
		}
		case 6: { 
			timer += delta;
			if (timer > 120) {
				timer %= 120;
				if (++frameIndex >= animFrames[direction >> 1][state].length) {
					state = 0;
					frameIndex = 0;
					timer = 0;
					collectPod();
				}
				// The pod is launched from the current position when the throw animation reaches
				// frame 3. The slot is then freed.
				if (frameIndex == 3) {
					pods[--Level.podCount].launch(posX, posY, direction);
					Level.pods[Level.podCount] = null;
				}
				break;
			}
			break;
		}
		case 7: {
			timer += delta;
			bobTimer += delta;
			// The fall plays 12 frames at 180 ms each, after the initial −200 ms delay, then
			// enters state 8.
			if (timer > 180) {
				timer %= 180;
				if (++frameIndex >= animFrames[direction >> 1][state].length) {
					frameIndex = 0;
					timer = 0;
					state = 8;
				}
				break;
			}
			break;
		}
		case 8: { 
			timer += delta;
			// After 1200 ms the player uses up a life. If the count drops below zero the game is
			// paused; otherwise the player respawns at the last spawn point.
			if (timer > 1200) {
				bobTimer = 0;
				if (--lives < 0) {
					GameCanvas2.instance.failLevel();
				} 
				else {
					posX = Level.spawnX;
					posY = Level.spawnY;
					state = 0;
					timer = 0;
				}
			}
			break;
		}
		default:
			break;
		}
		// The frame chosen here is the one draw uses on the next paint.
		frameValue = animFrames[direction >> 1][state][frameIndex];
		// During a fall, tileX and tileY keep the last pixel position from before the fall.
		if (state != 7) {
			tileX = posX >> 16;
			tileY = posY >> 16;
		}
	}
	private void collectPod() {
		// Picks up a visible Ball on the current tile only while the stack has room.
		if (podCount < pods.length) {
			final SaveState saveState;
			if ((saveState = SaveState.findAt((posX >> 16) / 24, (posY >> 16) / 24, this)) != null && saveState instanceof Ball && ((Ball)saveState).visible) {
				((Ball)saveState).deactivate();
				pods[Level.podCount++] = (Ball)saveState;
			}
		}
	}
	private void collectCounter() {
		final SaveState saveState;
		if ((saveState = SaveState.findAt((posX >> 16) / 24, (posY >> 16) / 24, this)) != null && saveState instanceof Counter && ((Counter)saveState).visible) {
			((Counter)saveState).collect();
		}
	}
	private boolean isWalkableTerrain() {
		byte b;
		// Both the current tile and the target tile must have a tile value between 17 and 25, and
		// neither may be 22 or 23.
		return (b = BackgroundView.tileAt(posX >> 16, posY >> 16)) <= 25 && b >= 17 && b != 22 && b != 23 && (b = BackgroundView.tileAt(targetX >> 16, targetY >> 16)) <= 25 && b >= 17 && b != 22 && b != 23;
	}
	private void onTileEffect() {
		byte overlayAt;
		// Overlay value 9 ends the level if Counter.isComplete() is true. Otherwise it marks the
		// player as died and pauses the game.
		if ((overlayAt = BackgroundView.overlayAt(posX >> 16, posY >> 16)) == 9) {
			if (Counter.isComplete()) {
				GameCanvas2.instance.completeLevel();
				return;
			}
			died = true;
			GameCanvas2.instance.failLevel();
		} 
		else if (overlayAt == 19) {
			// Overlay value 19 moves the respawn point to this tile.
			spawnX = posX;
			spawnY = posY;
		}
	}
	/**
	 * The read order must mirror save field for field, or every later value is shifted.
	 */
	public final void load(DataInputStream dataInputStream) throws IOException {
		posX = dataInputStream.readInt();
		posY = dataInputStream.readInt();
		spawnX = dataInputStream.readInt();
		spawnY = dataInputStream.readInt();
		Level.state = dataInputStream.readInt();
		System.out.println("loading state: state = "+Level.state );

		Level.lives = dataInputStream.readInt();
		phase = dataInputStream.readInt();
		targetX = dataInputStream.readInt();
		targetY = dataInputStream.readInt();
		Level.tileX = dataInputStream.readInt();
		Level.tileY = dataInputStream.readInt();
		frameIndex = dataInputStream.readInt();
		frameValue = dataInputStream.readInt();
		timer = dataInputStream.readInt();
		holdTime = dataInputStream.readInt();
		bobTimer = dataInputStream.readInt();
		stepX = dataInputStream.readInt();
		stepY = dataInputStream.readInt();
		offsetY = dataInputStream.readInt();
        // Each saved pod is rebuilt as a fresh Ball and then filled from the stream.
        Level.podCount = dataInputStream.readInt();
		for (int i = 0; i < Level.podCount; ++i) {
			Level.pods[i] = new Ball(0, 0);
			Level.pods[i].load(dataInputStream);
		}
		Level.flagColumn = dataInputStream.readInt();
		Level.flagRow = dataInputStream.readInt();
		Level.direction = dataInputStream.readInt();
	}
	 /**
	  * Writes the position, the spawn point, the state, the timers, the pods and the direction, in
	  * the order load expects.
	  */
	 public final void save(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeInt(posX);
		dataOutputStream.writeInt(posY);
		dataOutputStream.writeInt(spawnX);
		dataOutputStream.writeInt(spawnY);
		System.out.println("saving state: state = "+Level.state );
		dataOutputStream.writeInt(Level.state);
		dataOutputStream.writeInt(Level.lives);
		dataOutputStream.writeInt(phase);
		dataOutputStream.writeInt(targetX);
		dataOutputStream.writeInt(targetY);
		dataOutputStream.writeInt(Level.tileX);
		dataOutputStream.writeInt(Level.tileY);
		dataOutputStream.writeInt(frameIndex);
		dataOutputStream.writeInt(frameValue);
		dataOutputStream.writeInt(timer);
		dataOutputStream.writeInt(holdTime);
		dataOutputStream.writeInt(bobTimer);
		dataOutputStream.writeInt(stepX);
		dataOutputStream.writeInt(stepY);
		dataOutputStream.writeInt(offsetY);
		dataOutputStream.writeInt(Level.podCount);
		for (int i = 0; i < Level.podCount; ++i) {
			Level.pods[i].save(dataOutputStream);
		}
		dataOutputStream.writeInt(Level.flagColumn);
		dataOutputStream.writeInt(Level.flagRow);
		dataOutputStream.writeInt(Level.direction);
	}
	

}
