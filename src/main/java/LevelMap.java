/*
 * Holds the current level's tile map and its item and actor slot arrays, and fills them from
 * resource data. loadTiles and loadSpriteData read the per-tile attribute table and the sprite
 * animation tables, and loadLevel then reads one level's cell types and placement records,
 * creating each item or actor through addObject, which reuses an inactive slot before appending a
 * new one. Cells are 20 by 20 pixels, and the index helpers convert between pixel coordinates and
 * row-major cell indices through columnCount, so loadLevel must have run before they are used.
 * drawMap paints the cells under the view, finding each tile in the tiles image through
 * tileAttributes, so it also needs loadTiles first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {

   
    /**
     * A value of 0 is drawn as nothing; any value above 0 is a tile type whose attributes start at
     * 3 * (value - 1) in tileAttributes, and drawMap also skips the value 50.
     */
    public static byte[] cellTypes;             //  Tile type of each map cell
          
    public static short mapWidth;               //  Measurement of map width in pixels
    public static short mapHeight;              //  Measurement of map height in pixels
    /**
     * Sets the length of cellTypes, so valid indices run from 0 to dataLength - 1.
     */
    public static short dataLength;             //  Total number of cells in the level map
    /**
     * Derived as mapWidth / 20 with integer division, so a map 300 pixels wide has 15 columns.
     */
    public static short columnCount;            //  Number of columns in the whole map
    
    /**
     * For tile type t the bytes at 3 * (t - 1) are its terrain type, then the row and column of
     * its 20 pixel square in the tiles image.
     */
    public static byte[] tileAttributes;        //  Three attribute bytes per tile type
    
    /**
     * Both arrays are sized from the counts in the level file; their entries are created by
     * addObject as records are read.
     */
    public static Actor[] items, actors;           //  Slot arrays for items (types 1-3) and actors (types 4 and up)
    /**
     * addObject looks for inactive slots only below these counts and appends new actors at these
     * indices.
     */
    public static short itemCount = 0, actorCount = 0; //  Number of slots in use in each array
    
    /**
     * loadLevel sets this to the slot of the last type 6 record it reads.
     */
    public static short lastToggledIndex;       //  Slot of the type 6 actor
    /**
     * Reset to 0 by loadLevel and raised once for each type 4 record.
     */
    public static short actorCounter;           //  Number of type 4 actors in the level
    
    
    /**
     * Integer division picks the cell; for example, with 15 columns the pixel (45, 62) is column
     * 2, row 3, giving 2 + 3 * 15 = 47. There is no bounds check, so callers test inBounds first.
     */
    public static short pixelToIndex(int pixX, int pixY) {
        return (short) ((short) (pixX / 20) + (short) (pixY / 20) * columnCount);    
    }    
     //  Returns the pixel value in the X having an index value <index>.
    public static short indexToPixelX(short index) {
        // Gives the left edge of the cell: index 47 with 15 columns is column 2, so 40.
        return (short) ((index % columnCount) * 20);
    }       
     //  Returns the pixel value in the Y having an index value <index>.
    public static short indexToPixelY(short index) {
        // Gives the top edge of the cell: index 47 with 15 columns is row 3, so 60.
        return (short) ((index / columnCount) * 20);
    }
    //  Returns the terrain type of the tile type <index>.
    public static byte tileTypeAt(int index) {
        // An index of 0 or below returns terrain type 3 without reading the table.
        return (index > 0) ? tileAttributes[3 * (index - 1)] : (byte) 3;
    }        
    
    //  Loads the array of per-tile attributes from a data file.
    public static void loadTiles() throws Exception {
        // The data holds a count byte followed by three bytes per tile, in the order stored in
        // tileAttributes.
        byte vals[] = ResourceLoader.load("t0d.dat");
        DataInputStream tfile;     
        tfile = new DataInputStream(new ByteArrayInputStream(vals));                                  
        // The count is a signed byte, so the table can describe at most 127 tile types.
        byte totalTiles = tfile.readByte();
        tileAttributes = new byte[3 * totalTiles];       
        short i = 0;                        
        while (i < totalTiles) {                      
            tileAttributes[3 * i] = tfile.readByte();     //  Read terrain type
            tileAttributes[3 * i + 1] = tfile.readByte(); //  Read parent cell Y
            tileAttributes[3 * i + 2] = tfile.readByte(); //  Read parent cell X                        
            i++;
        }                
        tfile.close();	                 
    }        
    
    //  Load sprite animation cycles and frame data from a data file.
    public static void loadSpriteData() throws Exception {
        // The data holds a sprite count, then per sprite its animation count and per animation a
        // frame count and frame bytes, then a short total and the frame layouts.
        byte[] vals = ResourceLoader.load("s0d.dat");
        
        DataInputStream sfile;
        sfile = new DataInputStream(new ByteArrayInputStream(vals));           
        byte totalSprites = sfile.readByte();
        Actor.animFrames = new byte[totalSprites][][];       //  Create arrays        
        int k;   
        for (short i = 0; i < totalSprites; i++) {                        
            byte animsSprite = sfile.readByte();          //  Get # of animations per sprite
            Actor.animFrames[i] = new byte[animsSprite][];            
            for (short j = 0; j < animsSprite; j++) {
                byte framesAnim = sfile.readByte();       //  Get frames per animation cycle
                Actor.animFrames[i][j] = new byte[framesAnim];
            
                for (k = 0; k < framesAnim; k++) {                
                    byte framePick = sfile.readByte();
                    // Negative frame bytes are not stored, so that entry keeps the array default
                    // of 0.
                    if (framePick > -1) {
                        Actor.animFrames[i][j][k] = framePick;
                    }
                }
            }            
        }        
        
        k = 0;
        // One count short is read per sprite and six shorts per frame, so subtracting totalSprites
        // leaves exactly the frame shorts when the stored total counts both.
        Actor.frameData = new short[(short) sfile.readShort() - totalSprites];
        Actor.frameOffsets = new short[totalSprites];
        short totalFrames = 0;
        
        short currSprite = 0;           
        while (currSprite < totalSprites) {
            // Records where this sprite's frames begin in frameData; if sprite 0 has 2 frames,
            // sprite 1 starts at 12.
            Actor.frameOffsets[currSprite] = totalFrames;
            // The count is read as a short but cast to a byte, so only its low byte is used.
            short totalSpriteFrames = (byte) sfile.readShort();   //  Get frames per sprite LAYOUT
            totalFrames += (short) (6 * totalSpriteFrames);
            
            //  Six shorts per frame, stored one after another across all sprites
            for (int frame = 0; frame < totalSpriteFrames; frame++) {
                Actor.frameData[k] = sfile.readShort();
                k++;
                Actor.frameData[k] = sfile.readShort();
                k++;
                Actor.frameData[k] = sfile.readShort();
                k++;
                Actor.frameData[k] = sfile.readShort();
                k++;
                Actor.frameData[k] = sfile.readShort();
                k++;
                Actor.frameData[k] = sfile.readShort();
                k++;
            }
            currSprite++;
        }                            
        
        sfile.close();
    }    
        

        //  Loads a given level's data and contents from a data file.
    public static boolean loadLevel(byte fileNum, PacmanCanvas ref) {
        // Stays false unless an exception skips the return inside the try; the finally block runs
        // in both cases.
        boolean result = false;
        short progressValue = 0;
        // The previous level's data is released before any new data is read.
        PacmanCanvas.releaseLevelData();
        ResourceLoader.reset();

        try {
            ResourceLoader.open();
            byte vals[] = ResourceLoader.load("L" + fileNum + ".dat");            
            DataInputStream file;
            file = new DataInputStream(new ByteArrayInputStream(vals));     
            
            dataLength = file.readShort();
            mapWidth = file.readShort();
            mapHeight = file.readShort();
            // columnCount must be set here, before any index conversion runs for this level.
            columnCount = (short) (mapWidth / 20);
            
            cellTypes = new byte[(short) dataLength];
            progressValue = 0;
            short read = 0;
            do {    //  File chunks may not be loaded in at the proper size sometimes
                    //  and truncated data occurs. This keeps trying to read the file
                    //  until everything is loaded in.
                read = (short) file.read(cellTypes, progressValue, (short) dataLength - progressValue);                                                
                progressValue += read;                
            } while (read != -1 && progressValue < dataLength);            
            
            // Each record after these counts starts with a type byte and X and Y shorts; the
            // fields that follow depend on the type.
            byte totalAssets = file.readByte();
            byte totalItems = file.readByte();
            byte totalActors = file.readByte();
            byte actorType;
                            
            // If the file holds more records of a group than its count, addObject returns -1 and
            // the next array access throws, which ends in the catch block.
            items = new Actor[(byte) totalItems];
            actors = new Actor[(byte) totalActors];            
            actorCounter = 0;
                        
            short index = 0;            
            while (index < totalAssets) {
                actorType = file.readByte();
                
                short xCoord = file.readShort();          //  Read X and Y start coords
                short yCoord = file.readShort();
                
                // The player marker places the player and takes no slot.
                if (actorType == 0) {      //  Player marker
                    PacmanCanvas.player.placeAt(xCoord, yCoord);
                } else {
                    
                    short slotNum;
                    
                    // Items reuse their type as the animation cycle, and the extra fields are
                    // passed into the direction, width and height positions of addObject after the
                    // value short is read.
                    if (actorType >= 1 && actorType <= 3) {                                                                             
                        byte animFrom = file.readByte();          
                        byte animTo = file.readByte();
                        short frameSpeed = file.readShort();
                        slotNum = (short) addObject((byte) 1, actorType, actorType, xCoord, yCoord, animFrom, (short) 0, (byte) 0,
                            file.readShort(), animTo, frameSpeed);      
                        
                        Actor.setAnimation(items[slotNum], (byte) 0, true, (byte) 0xFF);                                            
                        items[slotNum].dirty = true;
                    } else if (actorType == 4) {       
                        actorCounter++;                                                
                        slotNum = (short) addObject((byte) 2, (byte) actorType, (byte) 4, xCoord, yCoord,  (byte)0, (short) 0, (byte) 0,
                            file.readShort(), (byte) 0, (short) 0);
                        
                        actors[slotNum].dirty = true;                        
                        Actor.setAnimation(actors[slotNum], (byte) 0, true, (byte) 0xFF);
                        
                    } else if (actorType == 5) {
                        slotNum = (short) addObject((byte) 2, (byte) actorType, (byte) actorType, xCoord, yCoord,  (byte)0, (short) 0, (byte) 0,
                            file.readShort(), (byte) 0, (short) 0);
                        
                        actors[slotNum].dirty = true;                        
                        Actor.setAnimation(actors[slotNum], (byte) 0, true, (byte) 0xFF);
                        
                    } else if (actorType == 6) {
                        slotNum = (short) addObject((byte) 2, (byte) actorType, (byte) actorType, xCoord, yCoord,  (byte)0, (short) 0, (byte) 0,
                            (short) 0, (byte) 0, (short) 0);
                        
                        actors[slotNum].dirty = false;
                        lastToggledIndex = slotNum;
                        Actor.setAnimation(actors[slotNum], (byte) 0, true, (byte) 0xFF);
                        
                    } else if (actorType == 7) {          
                        slotNum = (short) addObject((byte) 2, (byte) actorType, (byte) 4, xCoord, yCoord, (byte)0, (short) 0, (byte) 0,
                            file.readShort(), (byte) 0, (short) 0);
                        
                        actors[slotNum].dirty = true;
                        Actor.setAnimation(actors[slotNum], (byte) 0, true, (byte) 0xFF);
                        
                    } else if (actorType >= 8) {                              
                        slotNum = (short) addObject((byte) 2, (byte) actorType, (byte) 4, xCoord, yCoord,  (byte)0, (short) 0, (byte) 0,
                            (short) 0, (byte) 0, (short) 0);
                        
                        Actor.setAnimation(actors[slotNum], (byte) 0, true, (byte) 0xFF);
                        actors[slotNum].dirty = false;                        
                    }                    
                }
                
                index++;
            }
       
            file.close();
            return true;                        
        } catch (Exception e) {                        
            // Any failure, such as missing or short data, resets currentLevel to 1 and the method
            // returns false.
            PacmanCanvas.currentLevel = 1;                                    
        }        
        finally{
            System.gc();
        }            
             
         
        return result;
    }


	//	Draws the visible terrain tiles of the current level.
    public static void drawMap(Graphics g) {
        int pixX = 0;
        int pixY = 0;
        byte tileType, tileX, tileY;
        int tileOffset;
        short drawX, drawY;
        short clipX = 0, clipWidth = 0, startX;
                        
                // The whole display is cleared to grey first, so empty cells show this colour.
                g.setColor(0x999999);
                g.fillRect(0, 0, PacmanCanvas.dispWidth, PacmanCanvas.dispHeight);
        short currIndex;
        // Drawing starts at the top-left corner of the cell that holds the view's corner, so the
        // first row and column may begin partly outside the view.
        startX = (short) (pixX = indexToPixelX(currIndex = pixelToIndex(PacmanCanvas.viewX, PacmanCanvas.viewY)));
        for (pixY = indexToPixelY(currIndex); pixY < PacmanCanvas.viewBottom; pixY += 20) {                
            while (pixX < PacmanCanvas.viewRight) {
                currIndex = pixelToIndex(pixX, pixY);
                tileType = cellTypes[currIndex];
                // Types 0 and 50 are left as background.
                if (tileType > 0 && tileType != 50) { 
                    tileOffset = 3 * (tileType - 1);
                    tileY = tileAttributes[tileOffset + 1];
                    tileX = tileAttributes[tileOffset + 2];
                    drawX = (short) (pixX - PacmanCanvas.viewX);
                    // viewCoord shifts every tile down by the same amount on screen.
                    drawY = (short) (pixY - PacmanCanvas.viewY + PacmanCanvas.viewCoord);                        
                    clipWidth = (short) 20;
                    // A cell that starts left of the screen is clipped to its visible part; a
                    // drawX of -7 gives a clip from 0 that is 13 pixels wide.
                    if (drawX < 0) {
                        clipX = 0;
                        clipWidth = (short) (20 + drawX);
                    } else {
                        clipX = (short) drawX;
                    }                    
                    g.setClip(clipX, drawY, clipWidth, 20);
                    // The whole tiles image is drawn shifted so that the tile at column tileX, row
                    // tileY lands at drawX, drawY; the clip hides the rest, and 20 is the TOP plus
                    // LEFT anchor.
                    g.drawImage(PacmanCanvas.tilesImage, (short) (drawX - tileX * 20), (short) (drawY - tileY * 20), 20);
                }
                pixX += 20;
            }
        
            // X goes back to the first column for the next row.
            pixX = startX;
        }
        
        // The full-screen clip is restored so later drawing is not cut to the last tile.
        g.setClip(0, 0, PacmanCanvas.dispWidth, PacmanCanvas.dispHeight);
    }


    //  Puts an object into the first free slot of group 1 (items) or 2 (actors);
    //  returns the slot number, or -1 if the group is full.
    private static byte addObject(byte groupType, byte actorType, byte animCycle, int posX, int posY, byte direction,
        short travelDist, byte action, short value, byte objWidth, short objHeight) {
        
            // The slot number is returned as a byte, so slots above 127 come back negative.
            short slotNum = 0;
            boolean addedFlag = false;
            short listSize = 0;
            Actor[] group = null;
            
             if (groupType == 1) {
                listSize = itemCount;
                group = items;
            } else if (groupType == 2) {
                listSize = actorCount;
                group = actors;
            }
            
            if (group != null) {
                // The first inactive slot below the count is reinitialised in place rather than
                // replaced.
                while (slotNum < listSize && !addedFlag) {
                                       
                    if (!group[slotNum].active) {
                        group[slotNum].init(actorType, animCycle, (int) posX, (int) posY, (byte) direction, (short) travelDist,
                        (byte) action, (short) value, (byte) objWidth, (short) objHeight);
                        addedFlag = true;
                    }
                    
                    if (!addedFlag) {                        
                        slotNum++;
                    }
                }
                
                // With no inactive slot, a new Actor is appended if the array still has room, and
                // the count grows by one.
                if (!addedFlag && listSize < group.length) {
                    group[listSize] = new Actor(actorType, animCycle, (int) posX, (int) posY, (byte) direction, (short) travelDist
                    , (byte) action, (short) value, (byte) objWidth, (short) objHeight);
                    
                    slotNum = listSize++;
                    addedFlag = true;
                }
            }
            
            // Counts are written back only when a slot was filled; reusing a slot leaves them
            // unchanged.
            if (addedFlag) {
                if (groupType == 1) {
                    itemCount = (short) listSize;
                } else if (groupType == 2) {
                    actorCount = (short) listSize;
                }
                
                return (byte) slotNum;
            }            
            
            // Returned when the group is full or groupType is neither 1 nor 2.
            return (byte) -1;        
    }           
              	     	
	  	//	Helper method for checking bounds.
    public static boolean inBounds(int pixX, int pixY) {
        // Both upper edges are inclusive, so a pixel at exactly mapWidth or mapHeight counts as
        // inside.
        if (pixX < 0 || pixX > mapWidth || pixY < 0 || pixY > mapHeight) {
            return false;
        }                
        return true;
    }    
}
