/**
 * Moves a player-steered actor one 20-pixel cell at a time. In state 0, command 0, 1, 2 or 3
 * checks canMove and starts a slide to x+20, x-20, y-20 or y+20 in state 2, 1, 3 or 4. The slide
 * runs at 4 pixels per update and snaps to targetCoord before returning to state 0, and a command
 * of 10 issues nothing. States 5 and 10 count cooldown down while animating the spriteSlot sprite;
 * at zero a life is lost, and losing the last one sets state 5. States 6-9 end in pickTarget,
 * which either puts LevelMap.items[targetIndex] into state 10 while powerActive or spawns a sprite
 * and enters state 10.
 */
public final class Pursuer extends Actor {
	public byte command = 10;
	public short score;
	public short lives;
	public boolean atTarget;
	public boolean caught;
	Actor target;
	public short cooldown;
	public boolean scared;
	public short targetIndex;
	public Pursuer(byte index) {
		super(index, index, 0, 0, (byte) -1, (short) -1, (byte) 0, (short) 0, (byte) 4, (short) 40);
		state = 0;
		lives = 3;
		score = 0;
		caught = false;
		scared = false;
	}
	public final void placeAt(int x, int y) {
		PacmanCanvas.viewX = prevX;
		PacmanCanvas.viewY = prevY;
		setPosition(x, y);
		prevX = x;
		prevY = y;
		dirty = true;
		setAnimation(this, (byte) 0, true, (byte) -1);
		direction = 3;
		state = 0;
		PacmanCanvas.powerActive = false;
		caught = false;
		scared = false;
	}
	public final void update() {
		try {
			if (command != 10) {
				if ((state != 5) && (!PacmanCanvas.levelComplete)) {
					if (state == 0) {
						switch (command) {
							case 0:
								if (canMove((byte) 3)) {
									direction = 3;
									setAnimation(this, (byte) 3, true, (byte) -1);
									targetCoord = (posX + 20);
									state = 2;
								}
								else {
									state = 0;
								}
								break;
							case 1:
								if (canMove((byte) 1)) {
									direction = 1;
									setAnimation(this, (byte) 1, true, (byte) -1);
									targetCoord = (posX - 20);
									state = 1;
								}
								else {
									state = 0;
								}
								break;
							case 2:
								if (canMove((byte) 2)) {
									direction = 2;
									setAnimation(this, (byte) 0, true, (byte) -1);
									targetCoord = (posY - 20);
									state = 3;
								}
								else {
									state = 0;
								}
								break;
							case 3:
								if (canMove((byte) 4)) {
									direction = 4;
									setAnimation(this, (byte) 2, true, (byte) -1);
									targetCoord = (posY + 20);
									state = 4;
								}
								else {
									state = 0;
								}
								break;
						}
					}
				}
			}
			switch (state) {
				case 1:
					advanceFrame(this);
					if ((posX - 4) > targetCoord) {
						setPosition(posX - 4, posY);
						break;
					}
					setPosition(targetCoord, posY);
					state = 0;
					break;
				case 2:
					advanceFrame(this);
					if ((posX + 4) < targetCoord) {
						setPosition(posX + 4, posY);
						break;
					}
					setPosition(targetCoord, posY);
					state = 0;
					break;
				case 3:
					advanceFrame(this);
					if ((posY - 4) > targetCoord) {
						setPosition(posX, posY - 4);
						break;
					}
					setPosition(posX, targetCoord);
					state = 0;
					break;
				case 4:
					advanceFrame(this);
					if ((posY + 4) < targetCoord) {
						setPosition(posX, posY + 4);
						break;
					}
					setPosition(posX, targetCoord);
					state = 0;
					break;
				case 5:
				case 10:
					cooldown--;
					target = PacmanCanvas.sprites[spriteSlot];
					advanceFrame(target);
					if ((state == 5) && (PacmanCanvas.framePainted)) {
						PacmanCanvas.gpId = 9;
						caught = true;
					}
					if (cooldown == 0) {
						lives--;
						PacmanCanvas.sprites[spriteSlot].active = false;
						if (lives <= 0) {
							state = 5;
							lives = 0;
							PacmanCanvas.framePainted = false;
						} else {
							caught = false;
							state = 0;
							scared = true;
							cooldown = 60;
						}
					}
					break;
				// States 6-9 move sprite 0 out to targetCoord, then back by 20 pixels.
				case 6:
					target = PacmanCanvas.sprites[0];
					advanceFrame(target);
					if ((target.posX - 1) > targetCoord && !atTarget) {
						target.posX--;
						break;
					}
					if (atTarget) {
						if ((target.posX + 1) < targetCoord) {
							target.posX++;
							break;
						}
						target.posX = targetCoord;
						pickTarget();
						break;
					}
					target.posX = targetCoord;
					atTarget = true;
					targetCoord += 20;
					break;
				case 7:
					target = PacmanCanvas.sprites[0];
					advanceFrame(target);
					if ((target.posY - 1) > targetCoord && !atTarget) {
						target.posY--;
						break;
					}
					if (atTarget) {
						if ((target.posY + 1) < targetCoord) {
							target.posY++;
							break;
						}
						target.posY = targetCoord;
						pickTarget();
						break;
					}
					target.posY = targetCoord;
					atTarget = true;
					targetCoord += 20;
					break;
				case 8:
					target = PacmanCanvas.sprites[0];
					advanceFrame(target);
					if ((target.posX + 1) < targetCoord && !atTarget) {
						target.posX++;
						break;
					}
					if (atTarget) {
						if ((target.posX - 1) > targetCoord) {
							target.posX--;
							break;
						}
						target.posX = targetCoord;
						pickTarget();
						break;
					}
					target.posX = targetCoord;
					atTarget = true;
					targetCoord -= 20;
					break;
				case 9:
					target = PacmanCanvas.sprites[0];
					advanceFrame(target);
					if ((target.posY + 1) < targetCoord && !atTarget) {
						target.posY++;
						break;
					}
					if (atTarget) {
						if ((target.posY - 1) > targetCoord) {
							target.posY--;
							break;
						}
						target.posY = targetCoord;
						pickTarget();
						break;
					}
					target.posY = targetCoord;
					atTarget = true;
					targetCoord -= 20;
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		}

	private void pickTarget() {
		dirty = true;
		if (PacmanCanvas.powerActive) {
			target = LevelMap.items[targetIndex];
			target.dirty = true;
			switch (target.direction) {
				case 1:
					setAnimation(target, (byte) 5, true, (byte) -1);
					break;
				case 2:
					setAnimation(target, (byte) 4, true, (byte) -1);
					break;
				case 3:
					setAnimation(target, (byte) 7, true, (byte) -1);
					break;
				case 4:
					setAnimation(target, (byte) 6, true, (byte) -1);
					break;
			}
			state = 0;
			target.state = 10;

		} else {
			spriteSlot = PacmanCanvas.spawnSprite(posX, posY);
			caught = true;
			target = PacmanCanvas.sprites[spriteSlot];
			cooldown = 10;
			setAnimation(target, (byte) 0, true, (byte) -1);
			target = LevelMap.items[targetIndex];
			ActorAi.advance(target);
			switch (direction) {
				case 1:
					setAnimation(this, (byte) 5, true, (byte) -1);
					break;
				case 2:
					setAnimation(this, (byte) 4, true, (byte) -1);
					break;
				case 3:
					setAnimation(this, (byte) 7, true, (byte) -1);
					break;
				case 4:
					setAnimation(this, (byte) 6, true, (byte) -1);
					break;
			}
			target.timer = 0;
			target.dirty = true;
			state = 10;
			if (target.animType != 3)
				return;
			LevelMap.actors[LevelMap.lastToggledIndex].dirty = false;
			score = 0;
			LevelMap.actorCounter = 0;

			for (int i = 0; i < LevelMap.actorCount; i++) {
				if (LevelMap.actors[i].animType != 4)
					continue;
				LevelMap.actors[i].dirty = true;
				LevelMap.actorCounter++;
			}
		}
	}
}
