import java.util.Random;

public final class ActorAi {
	
	/**
	 * openDirections below is scratch state shared by both direction pickers. Each call overwrites
	 * slots 1-4 first, so its contents hold only within one call, and slot 0 is never used.
	 */
	private static Random random = new Random();
	//	Indexed by direction: 1 left, 2 up, 3 right, 4 down
	private static boolean[] openDirections = new boolean[5];
        
	//	Called to determine chosen course of action for enemies or 
	//	other ambulatory actors.
	public static boolean advance(Actor actor) {
		boolean active = true;

		      
		// Type 0 drifts down, type 1 drifts up and type 2 steers itself. Any other type neither
		// moves nor goes inactive, so only types 0 and 1 can return false.
		switch (actor.actorType) {
			case 0:
				actor.posY += actor.stepSize;
                                // Stays active until it is more than 30 px past the map's bottom
                                // edge.
                                if (actor.posY > LevelMap.mapHeight + 30)
					active = false;
                          
				break;
			case 1:
                                
				actor.posY -= actor.stepSize;
				if (actor.posY < 0)
					active = false;
				
				break;
			case 2:
				chooseDirection(actor);
                        
			default:				
				break;				
		}		
		return active;
	}
	

	//	Return an integer corresponding to a random direction that the
        //	character can move in.
	public static int pickRandomDirection(Actor actor) {
		// At least one direction must be open, otherwise the retry loop below never ends.
		openDirections[1] = actor.canMove((byte) 1);
		openDirections[2] = actor.canMove((byte) 2);
		openDirections[3] = actor.canMove((byte) 3);
		openDirections[4] = actor.canMove((byte) 4);
                short randomDir = 0;                            
                do {                         
                    // nextInt() % 4 lies in -3..3, so the absolute value plus one gives 1..4,
                    // matching the direction indices.
                    randomDir = (short)(Math.abs(random.nextInt() % 4) + 1);                    
                } while (!openDirections[randomDir]);
		return randomDir;
	}
	

	//	Determines where the player is with respect to the AI enemy and 
	//	sets the direction it should face.
	private static void chooseDirection(Actor actor) {
		short[] dirValues, eligibleDirections;
		short slotNum;
		short i = 0, j = 0,  m, n;	
		boolean directionChosen = false;
		int deltaX = 0, deltaY = 0;
		long ratio;		
				
		//  Only re-measure the distance to the player every Actor.defaultSpeed calls
		actor.stepCounter--;
		if (actor.stepCounter <= 0) {
			actor.stepCounter = Actor.defaultSpeed;
						
			// Determine how far away the player is along X and Y axes
			actor.velocityX = PacmanCanvas.player.posX - actor.posX;
			actor.velocityY = PacmanCanvas.player.posY - actor.posY;
		}					
		
		// Between refreshes these are offsets measured up to defaultSpeed calls ago, not the
		// current ones.
		deltaX = actor.velocityX;
		deltaY = actor.velocityY;
		
		// Check directions of movement available
		openDirections[1] = actor.canMove((byte) 1);
		openDirections[2] = actor.canMove((byte) 2);
		openDirections[3] = actor.canMove((byte) 3);
		openDirections[4] = actor.canMove((byte) 4);
		
		// Compare to a pseudo-random direction occasionally...
		if (random.nextInt() >> 28 != 7) {
			dirValues = new short[4];
			
                        // dirValues gets the open directions in ascending order, and j ends as
                        // their count, 0..4.
                        for(i=1;i<=4; i++)
                        if (openDirections[i])				
					dirValues[j++] = i;
			
			//  Array to hold position crowding values, (how many times the dude has
			//  passed through each block moving in each direction
			eligibleDirections = new short[5];
				
				// Each count is how many history entries match the cell one step (20 px) away in
				// that direction. A neighbour outside the map bounds scores 0.
				if (openDirections[3]) {
					m = (short) (actor.posX + 20);
                                        n = (short)actor.posY;
					if (LevelMap.inBounds(m, n)) {
						slotNum = LevelMap.pixelToIndex(m, n);
						
						for (i = 0; i < actor.historyLength; i++)
							if (actor.history[i] == slotNum)
								eligibleDirections[3]++;							
					}
				}
				
				if (openDirections[1]) {
					m = (short) (actor.posX - 20);
                                        n = (short)actor.posY;
					if (LevelMap.inBounds(m, n)) {
						slotNum = LevelMap.pixelToIndex(m, n);
						
						for (i = 0; i < actor.historyLength; i++)
							if (actor.history[i] == slotNum)
								eligibleDirections[1]++;							
					}
				}
				
				if (openDirections[2]) {										
					m = (short)actor.posX;
                                        n = (short) (actor.posY - 20);
					if (LevelMap.inBounds(m, n)) {
						slotNum = LevelMap.pixelToIndex(m, n);
						
						for (i = 0; i < actor.historyLength; i++)
							if (actor.history[i] == slotNum)
								eligibleDirections[2]++;															
					}
				}
				
				if (openDirections[4]) {					
					m = (short)actor.posX;
                                        n = (short) (actor.posY + 20);
					if (LevelMap.inBounds(m, n)) {
						slotNum = LevelMap.pixelToIndex(m, n);
						
						for (i = 0; i < actor.historyLength; i++)
							if (actor.history[i] == slotNum)
								eligibleDirections[4]++;							
					}
				}				
			
			short[] sortedDirections = new short[j];				
			short[] sortedValues = new short[j];
			m = 0;
			
			// Sort eligible movement directions in ascending order by poll value
			for (i = 0; i < j; i++) {				
				directionChosen = false;
				
				// Insertion step: larger counts shift right. The <= keeps equal counts in their
				// earlier order, so ties stay ordered by direction number.
				for (n = i; n - 1 >= 0; n--) {					
					if (sortedValues[n - 1] <= eligibleDirections[dirValues[i]]) {
						sortedValues[n] = eligibleDirections[dirValues[i]];
						sortedDirections[n] = dirValues[i];
						directionChosen = true;						
						break;						
					} else {
						sortedValues[n] = sortedValues[n - 1];
						sortedDirections[n] = sortedDirections[n - 1];						
					}
				}				
					
				if (!directionChosen) {
					sortedValues[0] = eligibleDirections[dirValues[i]];
					sortedDirections[0] = dirValues[i];
				}				
			}
				
			m = 1;
			
                        // m becomes 2 if any two adjacent counts are equal, not only the two
                        // lowest.
                        for (i = 0; i < (j - 1); i++)
				if (sortedValues[i] == sortedValues[i + 1]) {
					m = 2;
					break;
				}				
							
			//  If no tie occurs, keep on truckin' w/ the most crowd-free direction
			if (m == 1)
				actor.direction = (byte) sortedDirections[0];			
			else {
				// If a tie occurs, remove other options and keep going
				for (i = j; i - 1 > m; i--)
					openDirections[sortedDirections[i - 1]] = false;					
				
				// With m at 2, the loop above closes only index 3. So the most crowded direction
				// is dropped before the player-based order below only when all four are open.
				if (actor.velocityY != 0) {	//  Got to avoid that divide by zero!
					// ratio is velocityX / velocityY scaled by 1,000,000, e.g. 60 and 20 give
					// 3,000,000. A magnitude above 1 means the horizontal offset dominates, so
					// left or right is tried first. Exactly -1 counts as horizontal and exactly +1
					// as vertical.
					ratio = FixedMath.divideFixed((long) actor.velocityX * 1000000, 
						(long) actor.velocityY * 1000000);
					
					//  Pick the first open direction, in an order that depends on where the player is
					if (ratio > 1000000 || ratio <= -1000000) {	//  Basically ratio > 1 or <= -1
						if (deltaX < 0 && deltaY < 0) {
							if (openDirections[1])
								actor.direction = (byte) 1;
							else if (openDirections[2])
								actor.direction = (byte) 2;
							else if (openDirections[3])
								actor.direction = (byte) 3;
							else if (openDirections[4])
								actor.direction = (byte) 4;
						} else if (deltaX >= 0 && deltaY < 0) {
							if (openDirections[3])
								actor.direction = (byte) 3;
							else if (openDirections[2])
								actor.direction = (byte) 2;
							else if (openDirections[4])
								actor.direction = (byte) 4;
							else if (openDirections[1])
								actor.direction = (byte) 1;
						} else if (deltaX < 0 && deltaY >= 0) {
							if (openDirections[1])
								actor.direction = (byte) 1;
							else if (openDirections[4])
								actor.direction = (byte) 4;
							else if (openDirections[2])
								actor.direction = (byte) 2;
							else if (openDirections[3])
								actor.direction = (byte) 3;
						} else if (deltaX >= 0 && deltaY >= 0) {
							if (openDirections[3])
								actor.direction = (byte) 3;
							else if (openDirections[4])
								actor.direction = (byte) 4;
							else if (openDirections[1])
								actor.direction = (byte) 1;
							else if (openDirections[2])
								actor.direction = (byte) 2;
						}
					} else {
						// Vertical offset dominates here, so up or down toward the player is tried
						// first.
						if (deltaX < 0 && deltaY < 0) {
							if (openDirections[2])
								actor.direction = (byte) 2;
							else if (openDirections[1])
								actor.direction = (byte) 1;
							else if (openDirections[3])
								actor.direction = (byte) 3;
							else if (openDirections[4])
								actor.direction = (byte) 4;
						} else if (deltaX >= 0 && deltaY < 0) {
							if (openDirections[2])
								actor.direction = (byte) 2;
							else if (openDirections[3])
								actor.direction = (byte) 3;
							else if (openDirections[4])
								actor.direction = (byte) 4;
							else if (openDirections[1])
								actor.direction = (byte) 1;
						} else if (deltaX < 0 && deltaY >= 0) {
							if (openDirections[4])
								actor.direction = (byte) 4;
							else if (openDirections[1])
								actor.direction = (byte) 1;
							else if (openDirections[2])
								actor.direction = (byte) 2;
							else if (openDirections[3])
								actor.direction = (byte) 3;
						} else if (deltaX >= 0 && deltaY >= 0) {
							if (openDirections[4])
								actor.direction = (byte) 4;
							else if (openDirections[3])
								actor.direction = (byte) 3;
							else if (openDirections[2])
								actor.direction = (byte) 2;
							else if (openDirections[1])
								actor.direction = (byte) 1;
						}
					}
				} else {				//  Player must be on the same horizontal plane as the dude...
					if (deltaX >= 0) {
						if (openDirections[3])
							actor.direction = (byte) 3;
						else if (openDirections[4])
							actor.direction = (byte) 4;									
						else if (openDirections[1]) 					
							actor.direction = (byte) 1;
						else if (openDirections[2])
							actor.direction = (byte) 2;
					} else {
						if (openDirections[1])
							actor.direction = (byte) 1;									
						else if (openDirections[3])							
							actor.direction = (byte) 3;
						else if (openDirections[4]) 							
							actor.direction = (byte) 4;
						else if (openDirections[2])							
							actor.direction = (byte) 2;
					}					
				}										
			}						
		} else {									//  Every so often, pick an open direction at random
			i = (short) ((random.nextInt() >> 30) + 3);	//  Random number in the range 1..4
			m = 0;                 
			// Scans upward from the random start, wrapping 4 to 1. The 11-step cap ends the loop
			// even if no direction is open, leaving whatever index it reached.
			while (!openDirections[i] && m <= 10) {
				i = (short) (++i % 5);
				if (i == 0)
					i = (short) 1;
				m++;
			}
			actor.direction = (byte) i;			
		}							
	
		//  Set the appropriate animation cycle, and set target X/Y for movement to next cell...	
		switch (actor.direction) {
			// targetCoord is one cell (20 px) along the axis of travel. State numbers differ from
			// direction numbers: left 1, right 2, up 3, down 4.
			case 1:
				actor.targetCoord = actor.posX - 20;
				Actor.setAnimation(actor, (byte) 1, true, (byte) 0xFF);
				actor.state = 1;
                             
				break;
				
			case 2:
				actor.targetCoord = actor.posY - 20;
				// Vertical moves call setAnimation only when the state changes, while horizontal
				// moves call it on every pick.
				if (actor.state != 3)	{     
                                    Actor.setAnimation(actor, (byte) 0, true, (byte) 0xFF);                                    
                                }
				actor.state = 3;
				break;
				
			case 3:
				actor.targetCoord = actor.posX + 20;
				Actor.setAnimation(actor, (byte) 3, true, (byte) 0xFF);
				actor.state = 2;
				break;
				
			case 4:
				actor.targetCoord = actor.posY + 20;
				if (actor.state != 4) {     
                                    Actor.setAnimation(actor, (byte) 2, true, (byte) 0xFF);
                                }
				actor.state = 4;
				break;
                            
			default: ;
		}	
	}       		
}
