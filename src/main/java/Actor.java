/*
 * Holds a map actor's position, animation and, for actorType 2, a ring buffer of the map cells it
 * has reached. Animation reads the static tables animFrames, frameData and frameOffsets, which
 * must be loaded before setAnimation or advanceFrame is called. update dispatches on state: states
 * 1-4 slide toward targetCoord by stepSize, then record the cell and hand control to
 * ActorAi.advance, and state 10 waits for duration updates. setPosition clamps moves to the map,
 * and canMove tests the tile at a probe point beside the actor.
 */
import javax.microedition.lcdui.Image;

public class Actor {
    public boolean active = false;
    public static short defaultSpeed = 3;
    public byte animIndex = 0;
    /**
     * Indexed [animType][animIndex][frameIndex], each entry is a frame number into frameData,
     * shared by every actor.
     */
    public static byte[][][] animFrames = null;
    public static short[] frameData = null;
    public static short[] frameOffsets = null;
    public byte loopCount;
    byte frameIndex = 0;
    public byte animType;
    public byte actorType;
    public short duration;
    public short timer;
    public short pointValue;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int stepCounter;
    public int prevX;
    public int prevY;
    /**
     * Pixel coordinate where the current slide stops: an x value for states 1 and 2, a y value for
     * states 3 and 4.
     */
    int targetCoord;
    public byte historyLength = 50;
    /**
     * Holds map cell indices written by pixelToIndex, allocated only when actorType is 2; -1 marks
     * an empty slot and is skipped by rewind.
     */
    public short[] history;
    public byte historyHead;
    public byte historyTail;
    public boolean dirty;
    short tick;
    public byte frameValue;
    public byte stepSize;
    public byte direction;
    public byte state;
    public byte spriteSlot;
    public Image sprite;
    public short frameWidth;
    public short frameHeight;
    // Each frame occupies six consecutive entries in frameData.
    public static final short getFrameValue(int animType, int frameValue, int field) {
        // Example: with an offset of 12, frame 2 and field 3, this reads entry 12 + 12 + 3 = 27;
        // fields 2 and 3 are read as width and height.
        return Actor.frameData[Actor.frameOffsets[animType] + 6 * frameValue + field];
    }
    public Actor(byte animID, byte spriteIndex, int x, int y, byte actorType,
                 short scoreValue, byte maxTimer, short value, byte step,
                 short wait) {
        init(animID, spriteIndex, x, y, actorType, scoreValue, maxTimer, value, step, wait);
    }
    /**
     * Resets every per-run field, so an existing actor can be reinitialised; the constructor only
     * delegates here.
     */
    public final void init(byte animID, byte spriteIndex, int x, int y, byte actorType,
                           short scoreValue, byte maxTimer, short value, byte step,
                           short wait) {
        sprite = PacmanCanvas.spriteImages[spriteIndex];
        animType = animID;
        posX = x;
        prevX = x;
        posY = y;
        prevY = y;
        this.actorType = actorType;
        duration = wait;
        timer = 0;
        if (this.actorType == 2) {
            history = new short[historyLength];
            for (short i = 0; i < historyLength; i++) {
                history[i] = -1;
            }
            historyHead = 0;
            historyTail = 0;
        }
        pointValue = value;
        stepCounter = 0;
        loopCount = 0;
        // Because tick starts at 1, the first periodic history drop in update comes after 19
        // updates.
        tick = 1;
        stepSize = step;
        dirty = false;
        active = true;
        state = 0;
    }
    public static void setAnimation(Actor actor, byte anim, boolean reset, byte startFrame) {
        try {
            actor.animIndex = anim;
            // The fourth argument becomes the loop count that advanceFrame counts down.
            actor.loopCount = startFrame;
            if (reset) {
                actor.frameIndex = 0;
            }
            // Without a reset, the current frame index is kept only if it exists in the new
            // animation.
            if (actor.frameIndex >= Actor.animFrames[actor.animType][actor.animIndex].length) {
                actor.frameIndex = 0;
            }
            actor.frameValue = Actor.animFrames[actor.animType][actor.animIndex][actor.frameIndex];
            actor.frameWidth =
                    getFrameValue(actor.animType, actor.frameValue, 2);
            actor.frameHeight =
                    getFrameValue(actor.animType, actor.frameValue, 3);
        } catch (Exception ex) {
        }
        return;
    }
    public static boolean advanceFrame(
            Actor s) {
        boolean nextAnim = false;
        // The frame shown is read before the index advances, so each call displays the frame that
        // the previous call pointed to.
        s.frameValue = Actor.animFrames[s.animType][s.animIndex][s.frameIndex];
        s.frameWidth = getFrameValue(s.animType, s.frameValue, 2);
        s.frameHeight = getFrameValue(s.animType, s.frameValue, 3);
        // Example: with 3 frames and a loop count of 2, frames 0-2 play twice, then the count hits
        // 0. A count of -1 loops forever but returns true on each wrap.
        if (s.loopCount != 0) {
            if (Actor.animFrames[s.animType][s.animIndex].length > 0) {
                s.frameIndex++;
                if (s.frameIndex >= Actor.animFrames[s.animType][s.animIndex].length) {
                    s.frameIndex = 0;
                    if (s.loopCount > 0) {
                        s.loopCount--;
                    }
                    if (s.loopCount == (-1)) {
                        nextAnim = true;
                    }
                }
            }
        }
        // Once the count reaches 0, the last frame is pinned and every later call returns true.
        if (s.loopCount == 0) {
            nextAnim = true;
            s.frameIndex = (byte)(Actor.animFrames[s.animType][s.animIndex].length - 1);
        }
        return nextAnim;
    }
    public void update() {
        try {
            // State 0 and any unlisted state go straight to ActorAi.advance every update.
            switch(state){
                default:
                    ActorAi.advance(this);
                    break;
                case 1:
                    advanceFrame(this);
                    // Example: posX 47, stepSize 3, target 40 gives 44, then 41, then a snap to
                    // 40, so the actor lands exactly on the target whatever the step size.
                    if ((posX - stepSize) > targetCoord) {
                        setPosition(posX-stepSize, posY);
                    } else {
                        setPosition(targetCoord, posY);
                        historyHead++;
                        historyHead %= historyLength;
                        // The arrival cell is stored at the slot after the previous head, wrapping
                        // at historyLength.
                        history[historyHead] = LevelMap.pixelToIndex(posX, posY);
                        ActorAi.advance(this);
                    }
                    break;
                case 2:
                    advanceFrame(this);
                    if ((posX + stepSize) < targetCoord) {
                        setPosition(posX+stepSize, posY);
                    } else {
                        setPosition(targetCoord, posY);
                        historyHead++;
                        historyHead %= historyLength;
                        history[historyHead] = LevelMap.pixelToIndex(posX, posY);
                        ActorAi.advance(this);
                    }
                    break;
                case 3:
                    advanceFrame(this);
                    if ((posY - stepSize) > targetCoord) {
                        setPosition(posX, posY-stepSize);
                    } else {
                        setPosition(posX, targetCoord);
                        historyHead++;
                        historyHead %= historyLength;
                        history[historyHead] = LevelMap.pixelToIndex(posX, posY);
                        ActorAi.advance(this);
                    }
                    break;
                case 4:
                    advanceFrame(this);
                    if ((posY + stepSize) < targetCoord) {
                        setPosition(posX, posY+stepSize);
                    } else {
                        setPosition(posX, targetCoord);
                        historyHead++;
                        historyHead %= historyLength;
                        history[historyHead] = LevelMap.pixelToIndex(posX, posY);
                        ActorAi.advance(this);
                    }
                    break;
                case 10:
                    // State 10 hides the linked sprite in PacmanCanvas.sprites after duration
                    // updates, then lets the AI choose the next state.
                    timer++;
                    if (timer >= duration) {
                        timer = 0;
                        dirty = true;
                        PacmanCanvas.sprites[spriteSlot].active = false;
                        ActorAi.advance(this);
                    }
                    break;
            }
            // The oldest history entry is dropped every 20 ticks.
            tick++;
            tick %= 20;
            // When the head lands on the tail, the tail moves one slot forward without clearing,
            // so the newest entry is kept.
            if (historyHead == historyTail) {
                historyTail++;
                historyTail %= historyLength;
            } else {
                if (tick == 0) {
                    history[historyTail] = -1;
                    historyTail++;
                    historyTail %= historyLength;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public final void setPosition(int x, int y) {
        // x in [0, mapWidth - 20) is taken and larger values clamp to mapWidth - 20. Negative x, y
        // of 0 or less, and x or y larger than allowed leave the coordinate as the clamp rule
        // says; y clamps to mapHeight.
        if ((x >= 0) && (x < (LevelMap.mapWidth - 20))) {
            posX = x;
        } else if (x >= (LevelMap.mapWidth - 20)) {
            posX = LevelMap.mapWidth - 20;
        }
        if ((y > 0) && (y < LevelMap.mapHeight)) {
            posY = y;
        } else if (y >= LevelMap.mapHeight) {
            posY = LevelMap.mapHeight;
        }
    }
    public final void rewind() {
        // Jumps back to the most recently recorded cell; this needs the history buffer, so it
        // applies to actorType 2.
        if (history[historyHead] != (-1)) {
            posX = LevelMap.indexToPixelX(history[historyHead]);
            posY = LevelMap.indexToPixelY(history[historyHead]);
        }
    }
    public final boolean canMove(byte direction) {
        int tile=0;
        int checkX=0;
        int checkY=0;
        // Each direction probes one point: 1 at (x-10, y-10), 2 at (x+10, y-30), 3 at (x+30, y-10)
        // and 4 at (x+10, y+10). A probe off the map returns false; any other value probes (0, 0).
        switch(direction){
            case 1:
                checkX=(posX-10);
                checkY=(posY-10);
                if ((checkX<0)||(checkY<0))
                    return false;
                break;
            case 2:
                checkX=posX+10;
                checkY=posY-30;
                if ((checkX>LevelMap.mapWidth)||(checkY<0))
                    return false;
                break;
            case 3:
                checkX=posX+30;
                checkY=posY-10;
                if ((checkX>LevelMap.mapWidth)||(checkY<0))
                    return false;
                break;
            case 4:
                checkX=posX+10;
                checkY=posY+10;
                if ((checkX>LevelMap.mapWidth)||(checkY>LevelMap.mapHeight))
                    return false;
                break;
        }
        tile=LevelMap.cellTypes[LevelMap.pixelToIndex(checkX, checkY)];
        // Movement is allowed only when the probed cell's tile type is non-zero.
        if (LevelMap.tileTypeAt(tile) != 0) {
            return true;
        }
        return false;
    }
}
