/*
 * Drives a game's startup sequence and its level object tables, all through static state. runStage
 * runs one step per call, chosen by phase. Those steps clear the screen, load sounds and sprites
 * in small slices, wait for a key and then build the main menu, while drawGameScreen shows
 * progress from loadStep. loadLevelData parses one packed byte array into per-object offset
 * tables. enterLevel, loadGroup and exitLevel then load or unload a contiguous range of those
 * objects by global index. processPendingEvent polls activeEvent on each call and, once that
 * event's wait condition holds, spawns objects and either starts another level or hands control
 * back to centerTarget.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMain extends Canvas implements Runnable
{
    /**
     * Ids listed here make isUnlockedId return false; with the array empty, dataSize is 0 and
     * every id counts as unlocked.
     */
    public static final byte[] disabledIds = new byte[0];
    
    public static final int dataSize = disabledIds.length;
    
    public static int frameDelay = 120;
    public static int selectedIndex;
    public static Sprite sprites[];
    public static Sprite font;
    public static Sprite caption;
    public static int frameCount;
    public static boolean hasSaveData;
    public static String appVersion  = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    
    public static int frameDelta = 0;
    private static long startTime = 0L;
    private static long lastTime = -1L;
    
    public static Image backBuffer;
    public static Graphics screenGraphics;
    
    public static int frameCounter;
    public static int phase;
    /**
     * Entries hold an item id in the low bits and can carry flags above them, for example 131074
     * is 0x20002 and 61 becomes 0x2003D once 0x20000 is ORed in.
     */
    public static int[] mainMenuItems = new int[] { 60, 1, 131074, 77, 61, 3, 6, 59, 15, 4, 5, 60, 54 };
    
    public static int[] menuItemIds = new int[] { 77,78,79,80,81,82,83,84,85,86,53,54 };
    public static int[] fallbackIds = new int[] { 60, 30, 40, 7, 15, 0, 5, 53,54 };
    public static byte[] pageBuffer = new byte[40];
    public static boolean inDialog;
    public static boolean gameOverShown = false;
    public static int battleTurn;
    public static int playerLevel;
    public static int coinCount2;
    public static int messageTimer;
    public static int cursorY3;
    public static boolean debugMode = false;
        
    /**
     * Counts runStage calls and feeds drawGameScreen. Values from 0 to 18 fill the bar, -2 shows
     * the blinking prompt, and any negative value hides the bar; phases set it to -3 or -2 to get
     * those effects.
     */
    public static int loadStep = -1;
    public static int spriteLoadIndex;
    /**
     * Counts the extra full-bar draws after loading completes; it starts at -1 and is put back to
     * -1 once bounceDone is set.
     */
    public static int bounceStep = -1;
    public static boolean bounceDone = false;
    
    public static int animTimer;
    public static int reloadCount = -1;
    public static int levelCount;
    /**
     * levelIds and levelData run in parallel, one entry per level: its id and how many objects it
     * owns.
     */
    public static short[] levelIds;
    public static byte[] levelData;
    /**
     * Total object count over all levels, which is the length of every per-object array filled by
     * loadLevelData.
     */
    public static int mapHeight;
    /**
     * Start offset of each object in levelData2, with one extra slot holding the end of the last
     * object, so object i spans objectOffsets[i] to objectOffsets[i + 1].
     */
    public static short[] objectOffsets;
    public static byte[] levelData2;
    public static boolean[] flags;
    public static int[] objectDrawFlags;
    public static byte[] fileBuffer;
    public static byte[] collisionData;
    public static int[] columnIndexes;
    public static int[] objectDataOffsets;
    public static int[] layerIndexes;
    public static int[] enemyIndexes;
    public static int[] itemIndexes;
    public static Actor[] actorList;
    public static Actor[] allyList;
    public static int cameraOffsetX;
    public static int allyCount;
    public static boolean levelVisited;
    public static Actor currentLevelObject;
    
    /**
     * List of recorded level ids where the first 0 ends the list, so stored ids must never be 0.
     */
    public static short[] platformIds = new short[ 128 ];
    public static Actor dialogSpeaker;
    public static int counter;
    public static boolean dialogOpen = false;
    public static Actor activeEvent;
    public static Actor cutsceneTarget; 
    public static Actor centerTarget;    
    public static long dragStartTime;
    public static Actor cameraFocus;
    public static int gameMode;
    public static int difficulty2;
    public static Actor heroActor;
    public static Actor cameraPos;
    public static int bossTimer2;
    public static int animTimer3;
    public static int flashTimer;
    public static int viewY;
    public static int bottomLimit;
    public static Actor[] activeSprites;
    public static Actor[] doorObjects;
    public static Actor[] doorObjects2;
    public static Actor[] platformSprites;
    public static Actor bossObject;
    public static Actor[] projectileSprites;
    public static Actor spawnSprite;
    public static Actor exitObject;
    public static Actor bossObject2;
    public static Actor[] ghosts;
    public static int ghostCount;
    public static Actor[] overlaySprites;
    public static int overlayCount;
    public static int teleportCount;
    public static Actor[] teleportObjects;
    public static boolean audioOk;
    public static int inputMask;
    
    
    
    private final static void runStage()
	{
        // Incremented before the switch, so a phase that sets loadStep to -3 leaves -2 at the
        // start of the next call, before that phase sets it again.
        loadStep ++;
		
        switch( phase )
        {
            default:
                break;
            
            case 0:
            {
                // reset the screen
                screenGraphics.setColor( 0x000000 );     // fill color BLACK
                screenGraphics.fillRect( 0, 0, 128, 160 );
                return;
            }
    
            case 1:
            {
                //load app version
                appVersion = ((MIDlet) GloftCHUK.getInstance() ).getAppProperty( versionKey );

                // Passes the 128 by 160 screen size that the drawing code in this class also
                // assumes.
                Assets.init( GloftCHUK.getInstance(), GameMain.getInstance(), 128, 160 );
                
                // without save data, item 61 gets flag 0x20000
                for (int i = 0; i < mainMenuItems.length; i++) {
					if ( mainMenuItems[ i ] == 61 && !Assets.hasSaveData() ) {
						mainMenuItems[ i ] |= 0x20000;
					}
				}
                
                loadSounds();
                return;
            }
            
            case 2:
            {
                // preload frames
            	caption.reset();
                caption.setFrame( 0, 0, -1, -1 );
                font.setFrame( 0, 0, -1, -1 );
                font.setFrame( 1, 0, -1, -1 );
                font.setFrame( 2, 0, -1, -1 );
                font.setFrame( 3, 0, -1, -1 );
                caption.setFrame( 1, 0, -1, -1 );
                caption.setFrame( 2, 0, -1, -1 );
                caption.setFrame( 3, 0, -1, -1 );
                caption.setFrame( 4, 0, -1, -1 );
                return;
            }
            
            case 3:
            {
                // Sprite 45 is built from entry 0 of "/a", and the resource set is cleared right
                // after, so nothing else can read "/a" later.
                loadResource("/a", true );
                sprites[ 45 ] = new Sprite();
                sprites[ 45 ].load( readResource( 0 ), 0 );
                clearResources();
                return;
            }
            
            case 4:
            {
                // "/d3" stays loaded through the empty phase 5, and it is only cleared at the
                // start of phase 6.
                loadResource( "/d3", true );
                return;
            }
            
            case 5:
            {
            	return;
            }
            
            case 6:
            {
            	clearResources();
                // Sets spriteLoadIndex to 7 so that phase 7 starts with sprite 7.
                loadResource("/d4", true );
                spriteLoadIndex = 7;
                return;
            }
            
            case 7:
            {
                // one sprite per step, sprites 7 to 11
                if( spriteLoadIndex < 12 )
                {
                    sprites[ spriteLoadIndex ] = new Sprite();
                    sprites[ spriteLoadIndex ].load( readResource( spriteLoadIndex - 7 ), 0 );
                    spriteLoadIndex ++;
                    phase--;
                } else {
                	// Once all five sprites are loaded the resources are freed and the index is
                	// rewound to 7 for the frame pass in phase 8.
                	clearResources();
                	spriteLoadIndex = 7;
                }
                return;
            }
            
            case 8:
            {
                // The placeholder is rebuilt on every repeat of this phase, and only the instance
                // made on the last pass stays in place.
                Actor.placeholder = new Actor( (byte)1, new int[] { 0 }, 9, 0, 0, -1 );
                if( spriteLoadIndex < 12 )
                {
                    Sprite sprite = sprites[ spriteLoadIndex ];
                    
                    // Every frame of each loaded, unlocked sprite from 7 to 11 is set up once
                    // before finish is called. Because phase is stepped back, each call handles
                    // one sprite, and spriteLoadIndex ends at 12.
                    if( sprite != null && isUnlockedId( spriteLoadIndex ) )
                    {
                        for( int i = 0; i < sprite.frameTotal; i++ )
                        {
                            sprite.setFrame( i, 0, -1, -1 );
                        }
                        sprite.finish();
                    }
                    spriteLoadIndex ++;
                    phase--;
                }
                
                // centerTarget is rebuilt on each pass too. processPendingEvent and
                // resetPendingEvent call setAction on it, so it must exist before any event runs.
                centerTarget = new Actor( (byte) 1, new int[] { 0 }, 10, 0, 0, -1 );
                return;
            }
            
            case 9:
            {
                // The new cameraPos becomes Actor.currentActor. spawnObjects later reads
                // cameraPos.x.
                cameraPos = new Actor();
                Actor.currentActor = cameraPos;
                
                sprites[ 42 ].setAnim( 0 );
                sprites[ 42 ].draw( screenGraphics, 1, 64, 74, 0 );
    
                caption.setAnim( 1 );
                // Packed text 75 is drawn with its bottom centre at x 64, y 158, two pixels above
                // the bottom of the 160-pixel screen.
                caption.drawPacked( screenGraphics, getPackedBytes( 75 ), 64, 158, Graphics.BOTTOM | Graphics.HCENTER );
                // A negative loadStep hides the progress bar, because drawProgressBar returns
                // early when its value is below 0.
                loadStep = -3;
                return;
            }
            
            case 10:
            {
                loadStep = -3;
                playSound( 22 );
                return;
            }
            
            case 11:
            {
            	// With loadStep held at -2, drawGameScreen blinks the prompt for as long as this
            	// phase keeps repeating.
            	loadStep = -2;
                
                // wait here until a key other than 0x100000 is pressed
            	if( inputMask != 0 && ( inputMask & 0x100000 ) == 0 )
                {
                    break;
                }
                phase -= 1;
                return;
            }
            
            case 12:
            case 13:
            case 14:
            {
                // Phases 12 to 14 redraw sprite 42 with 0 as the second draw argument, where phase
                // 9 passed 1.
                loadStep = -3;
                
                sprites[ 42 ].setAnim( 0 );
                sprites[ 42 ].draw( screenGraphics, 0, 64, 74, 0 );
                return;
            }
            
            case 15:
            {
            	loadStep = -3;
            	// gameOverShown only ever changes from false to true here, so the check after
            	// setScreen can change it at most once.
            	debugMode= true;
                // items Menu
                loadItems( mainMenuItems, 1 );
                GameMain.setScreen( 2 );
                
                if (!gameOverShown && font.isReady(getStringBytes(61)) > 88) {
                	gameOverShown = true;
                }
                break;
            }
        }
    }

	private static void drawProgressStep( Graphics g, int y, int i, int mMax )
	{
        // Below the maximum the bar is drawn as it is. At or past the maximum it is drawn full for
        // five more calls, as bounceStep goes from -1 up to 4. On the sixth call bounceDone is
        // set, and the bar is no longer drawn by this method.
        if( i < mMax )
        {
            drawProgressBar( g, y, i, mMax );
        }
        else if( !bounceDone && i >= mMax )
        {
            if( bounceStep < 4 )
            {
                bounceStep ++;
                drawProgressBar( g, y, i, mMax );
            } else {
                bounceDone = true;
                bounceStep = -1;
            }
        }
	}
    
	private static void drawProgressBar( Graphics g, int y, int i, int mMax )
	{
        // Values past mMax are clamped so the bar never overflows its 110-pixel track; negative
        // values draw nothing, which lets callers hide the bar.
        if( i > mMax )
        {
            i = mMax;
        }
        
        if( i < 0 )
        {
            return;
        }
        
        g.setColor( 0x000000 );
        g.fillRect( 8, y - 1, 112, 6 ); // clear Background

        g.setColor( 0xd22700 );
        g.drawRect( 7, y - 2, 113, 7 ); // draw Borders
        
        int w = 110;
        // The fill width scales linearly, for example 9 of 18 gives 9 * 110 / 18 = 55 pixels. mMax
        // must be nonzero or the division fails.
        w = ( i * w ) / mMax;
        if( w > 110 )w = 110;
        
        g.setColor( 0xFFFFFF );
        g.fillRect( 9, y, w, 4 ); // draw Progress        
	}
	
    
    private final static void drawGameScreen( Graphics g )
    {
    	// nothing is drawn before the first loading phase
        if( phase < 0 )
            return;
        // The screen is filled with whatever colour the Graphics object last had before the back
        // buffer is copied over it.
        g.fillRect( 0, 0, 128, 160 );
        g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
        
        // The bar sits at y 140 out of 18 steps, so it fills only while loadStep runs from 0 to
        // 18.
        drawProgressStep(g, 140, loadStep, 18);
        
        // blinking text while waiting for a key
        if (loadStep == -2 && frameCounter % 10 < 5) {
        	g.setColor(0);
        	g.fillRect(0, 85, 128, 13);
        	drawPackedSprite( font, g, 69, 64, 90, 3 );
        }
    }
    
    private final static void drawBackground(Graphics g) {
        g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
    }
    
    private final static void startMenu()
    {
    	setPendingChoice(37, 39, 38);
    	audioOk = false;
    }
        
    private final static boolean isUnlockedId( int id )
    {
    	// dataSize is a fixed array length and so never negative; the result depends only on the
    	// loop below.
    	if (dataSize < 0) return false;
    	
        for( int i = 0; i < dataSize; i ++ )
        {
        	if( id == disabledIds[ i ] )
            	return false;
        }
        return true;
    }
    
    
    
    public static void processPendingEvent()
    {
        // Called repeatedly. Each event type waits for its own condition, and activeEvent stays
        // set until that condition holds, so the wait continues over many calls.
        if( activeEvent == null )
        {
            return;
        }
        
        // Type 0 waits until no near overlay of kind 102 with flag 0x1000 remains, no unit counted
        // by hasActiveUnit remains, and no kind 6 door with a nonzero params[0] remains.
        if( activeEvent.params[2] == 0 )
        {
        	for( int i = 0; i < overlayCount; i ++ )
            {
            	Actor o;
                if( ( o = overlaySprites[ i ] ) != null )
                {
                    if( o.kind == 102 && ( o.flags & 0x1000 ) != 0 && Actor.isNear( activeEvent.getPosition(), o.getPosition() ) )
                    {
                        return;
                    }
                }
            }

            // cannot load with active units
            if( hasActiveUnit() )
            {
                return;
            }
            for( int i = 0; i < doorObjects.length; i ++ )
            {
            	Actor e;
                if( ( e = doorObjects[ i ] ) != null )
                {
                    if( e.kind == 6 && e.params[0] != 0 )
                    {
                        return;
                    }
                }
            }

            // spawnObjects reads activeEvent.params, and params[5] is saved into v, before
            // activeEvent is cleared. Clearing it first would make those reads throw a
            // NullPointerException.
            spawnObjects();
            int v = activeEvent.params[5];
            activeEvent = null;
            
            // 0xffffffff is -1 as an int, so params[5] == -1 means no follow-up level. In that
            // case control goes back to centerTarget with dragStartTime at 0xbb8, which is 3000.
            if( v != 0xffffffff )
            {
                startLevelById( v );
            } else {
                dragStartTime = 0xbb8;
                centerTarget.setAction( 36 );
            }
            
    	} else if( activeEvent.params[2] == 1 )
        {
            // Types 1, 2, 3, 5 and 6 wait until animTimer reaches params[3]. Type 1 then finishes
            // through resetPendingEvent, which also retires kind 6 doors.
            if( animTimer >= activeEvent.params[3] )
            {
                spawnObjects();
                resetPendingEvent();
            }
            
        } else if( activeEvent.params[2] == 2 )
        {
        	if( animTimer >= activeEvent.params[3] )
            {
            	cutsceneTarget = null;
                dragStartTime = 0xbb8;
                centerTarget.setAction( 36 );
                spawnObjects();
                activeEvent = null;
            }
            
        } else if( activeEvent.params[2] == 3 || activeEvent.params[2] == 6 )
        {
        	if( animTimer >= activeEvent.params[3] )
            {
                // Types 3 and 6 also hide every kind 16 object in doorObjects2 and put the hero
                // back to state 0.
                for( int i = 0; i < doorObjects2.length; i ++ )
                {
                	Actor o;
                    if( ( o = doorObjects2[ i ] ) != null )
                    {
                        if( o.kind == 16 )
                        {
                            o.kind = 0;
                            o.visible = false;
                        }
                    }
                }
                spawnObjects();
                activeEvent = null;
                dragStartTime = 0xbb8;
                centerTarget.setAction( 36 );
                cutsceneTarget = null;
                heroActor.setState( 0 );
            }
        } else if( activeEvent.params[2] == 5 )
        {
        	if( animTimer >= activeEvent.params[3] )
            {
                spawnObjects();
                activeEvent = null;
                dragStartTime = 0xbb8;
                centerTarget.setAction( 36 );
                cutsceneTarget = null;
                heroActor.setState( 0 );
                // Type 5 ends like type 3 but sets kind 23 projectiles to kind 0 instead of
                // touching doorObjects2.
                for( int i = 0; i < projectileSprites.length; i ++ )
                {
                	Actor o;
                    if( ( o = projectileSprites[ i ] ) != null )
                    {
                        if( o.kind == 23 )
                        {
                            o.kind = 0;
                        }
                    }
                }
            }
            
        }else if( activeEvent.params[2] == 4 )
        {
        	// Type 4 does not wait: it spawns and clears the event on the first call, and it
        	// leaves centerTarget's action alone.
        	spawnObjects();
            cutsceneTarget = null;
            activeEvent = null;
            
        }else if( activeEvent.params[2] == 7 )
        {
            // Types 7 to 10 each wait on one object, which counts as done when it is null, has
            // kind 0 or has flag 0x40000 set.
            if( spawnSprite == null || spawnSprite.kind == 0 || ( spawnSprite.flags & 0x40000 ) != 0 )
            {
                spawnObjects();
                activeEvent = null;
                dragStartTime = 0xbb8;
                centerTarget.setAction( 36 );
            }
        }else if( activeEvent.params[2] == 8 )
        {
            if( exitObject == null || exitObject.kind == 0 || ( exitObject.flags & 0x40000 ) != 0 )
            {
                spawnObjects();
                // As in type 0, the follow-up level id is read before activeEvent is cleared.
                int v = activeEvent.params[5];
                activeEvent = null;
                // clear all active sprites of kind 3
                for( int i = 0; i < activeSprites.length; i ++ )
                {
                	Actor o;
                    if( ( o = activeSprites[ i ] ) != null )
                    {
                        if( o.kind == 3 )
                        {
                            o.kind = 0;
                        }
                    }
                }
                if( v != 0xffffffff )
                {
                    startLevelById( v );
                } else {
                    dragStartTime = 0xbb8;
                    centerTarget.setAction( 36 );
                }
            }
            
        }else if( activeEvent.params[2] == 9 )
        {
            if( bossObject == null || bossObject.kind == 0 || ( bossObject.flags & 0x40000 ) != 0 )
            {
                spawnObjects();
                activeEvent = null;
                dragStartTime = 0xbb8;
                centerTarget.setAction( 36 );
            }
            
        }else if( activeEvent.params[2] == 10 ){
            if( bossObject2 == null || bossObject2.kind == 0 || ( bossObject2.flags & 0x40000 ) != 0 )
            {
                spawnObjects();
                activeEvent = null;
                dragStartTime = 0xbb8;
                centerTarget.setAction( 36 );
            }
        }
    }

	private final static void resetPendingEvent()
	{
        // Does the common hand-back to centerTarget and then sets to kind 0 every kind 6 door
        // whose params[0] is nonzero. These are the same doors that hold a type 0 event back.
        activeEvent = null;
        dragStartTime = 0xbb8;
        centerTarget.setAction( 36 );
        cutsceneTarget = null;
        
        for( int i = 0; i < doorObjects.length; i ++ )
        {
        	Actor o = doorObjects[ i ];
            if( o != null )
            {
                if( o.kind == 6 && o.params[0] != 0 )
                {
                    o.kind = 0;
                }
            }
        }
	}
    
    public static boolean hasActiveUnit()
    {
        // Counts as active any kind 3 sprite that has neither flag 0x40000 nor flag 0x80000 set
        // and whose params[0] is not 3, 4, 19, 20 or 21.
        for( int i = 0; i < activeSprites.length; i ++ )
        {
        	Actor o;
            if( ( o = activeSprites[ i ] ) != null )
            {
                if( ( o.flags & 0x40000 ) == 0 && ( o.flags & 0x80000 ) == 0 )
                {
                    if( o.kind == 3 )
                    {
                        if( o.params[0] != 19 && o.params[0] != 20 && o.params[0] != 3 && o.params[0] != 21 && o.params[0] != 4 )
                        {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    private final static void spawnObjects()
    {
        // params[4] is the number of actors to spawn, and params[6] == 1 additionally sets
        // reloadCount to 80 and plays sound 17.
        if( activeEvent.params[ 4 ] != 0 )
        {
            // Every spawned actor is built from this same template array.
            int[] t = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            for( int i = 0; i < activeEvent.params[ 4 ]; i ++ )
            {
            	// cameraPos.x is shifted right by 8 to get whole pixels. x is the random offset
            	// minus that camera value, so the check below compares the raw offset: an offset
            	// of 31 to 127 passes and 0 to 30 does not.
            	int x = -( cameraPos.x >> 8 );
                x += randomInt( 128 );

                // y starts at 130 and must stay below bottomLimit, which enterLevel sets to 160.
                int y = 130 + randomInt( 30 );
                // only spawn inside the allowed area, otherwise retry
                if( ( x + ( cameraPos.x >> 8 ) ) > 30 && ( y - bottomLimit  ) < 0 )
                {
                    boolean blocked = false;
                    for( int k = 0; k < overlayCount; k ++ )
                    {
                    	Actor o;
                        if( ( o = overlaySprites[ k ] ) != null )
                        {
                            if( o.kind == 103 && ( o.flags & 0x1000 ) != 0 && Actor.isNear( x, y, o.getPosition() ) )
                            {
                                blocked = true;
                            }
                        }
                    }
                    if( blocked )
                    {
                        i--;
                        continue;
                    }

                    // Each spawn takes a new id from Actor.nextId and is added both to the general
                    // actor set and to platformSprites.
                    Actor a = new Actor( (byte) 4, t, 11, x, y, ++Actor.nextId );
                    addActor( a );
                    addActorToArray( a, platformSprites );
                } else {
                    i--;
                }
            }
        }

        stopIfCurrent( 21 );
        if( activeEvent.params[ 6 ] == 1 )
        {
            reloadCount = 80;
            playSound( 17 );
        }
    }

    private static void loadLevelData( byte[] data )
	{
        // Layout: byte 0 is the level count. Each level then has a 2-byte id read by readShort and
        // a 1-byte object count. The objects of all levels follow in order. For example, counts 3
        // and 2 give mapHeight 5, and the second level owns global ids 3 and 4.
        mapHeight = 0;
        // pos is a short, so every offset in the data must stay below 32768 to be stored without
        // wrapping.
        short pos = 1;
        levelCount = data[ 0 ];
        
        levelIds = new short[ levelCount ];
        levelData = new byte[ levelCount ];
        
        for( int i = 0; i < levelCount; i ++ )
        {
            levelIds[ i ] = readShort( data, pos );
            pos += 2;

            // Counts are signed bytes, so each level can hold at most 127 objects and data[0] can
            // give at most 127 levels.
            levelData[ i ] = data[ pos ++ ];
            
            mapHeight += levelData[ i ];
        }

        objectOffsets = new short[ mapHeight + 1 ];
        flags = new boolean[ mapHeight ];
        objectDrawFlags = new int[ mapHeight ];
        
        fileBuffer = new byte[ mapHeight ];
        collisionData = new byte[ mapHeight ];
        columnIndexes = new int[ mapHeight ];
        objectDataOffsets = new int[ mapHeight ];
        layerIndexes = new int[ mapHeight ];
        enemyIndexes = new int[ mapHeight ];
        itemIndexes = new int[ mapHeight ];
        actorList = new Actor[ mapHeight ];
        allyList = new Actor[ mapHeight ];		
        
        // The whole array is kept so loadObject can later re-read each object from its stored
        // offset.
        levelData2 = data;
        int id = 0;
        for( int i = 0; i < levelCount; i ++ )
        {
            for( int j = 0; j < levelData[ i ]; j ++ )
            {
                objectOffsets[ id ] = pos;
                // Each object has a type byte and a collision byte. Types 2 and 3 carry 2 more
                // bytes, followed by a 2-byte command count, which loadObject reads in the same
                // order.
                byte objType = data[ pos ];
                fileBuffer[ id ] = objType;
                collisionData[ id ] = data[ pos + 1 ];
                pos += 2;
                
                if( objType == 0x2 || objType == 0x3 )
                {
                    pos += 2;
                }
                
                short h = readShort( data, pos );
                pos += 2;

                for( int k = 0; k < h; k ++ )
                {
                	// Each command has 2 leading bytes and an operand count byte, then that many
                	// operands. Each operand is an opcode byte followed by a fixed number of
                	// bytes.
                	pos += 1 + 1;
                    byte c = data[ pos ++ ];

                    // skip the operands of each command
                    for( int l = 0; l < c; l ++ )
                    {
                        // Opcodes not listed take no extra bytes. For example, operands 0x0d and
                        // 0x16 use 1 + 5 + 1 + 1 = 8 bytes.
                        byte op = data[ pos ++ ];
                        switch ( op )
                        {
                            case 0x0b:
                                pos += 4;
                                break;
                            case 0x0c:
                                pos += 4;
                                break;
                            case 0x0d:
                                pos += 5;
                                break;
                            case 0x15:
                                pos += 4;
                                break;
                            case 0x16:
                                pos += 1;
                                break;
                            case 0x17:
                                pos += 4;
                                break;
                            case 0x18:
                                pos += 4;
                                break;
                            case 0x1f:
                                pos += 4;
                                break;
                            case 0x20:
                                pos += 2;
                                break;
                            case 0x22:
                                pos += 4;
                                break;
                            case 0x23:
                                pos += 6;
                                break;
                            case 0x24:
                                pos += 8;
                                break;
                            case 0x25:
                                pos += 2;
                                break;
                            case 0x26:
                                pos += 4;
                                break;
                            case 0x27:
                                pos += 6;
                                break;
                            case 0x29:
                                pos += 4;
                                break;
                            case 0x2a:
                                pos += 1;
                                break;
                            case 0x2b:
                                pos += 4;
                                break;
                            case 0x2c:
                                pos += 4;
                                break;
                            case 0x64:
                                pos += 2;
                                break;
                            case 0x65:
                                pos += 2;
                                break;
                            case 0x66:
                                pos += 3;
                                break;
                            case 0x67:
                                pos += 6;
                                break;
                            case 0x68:
                                pos += 4;
                                break;
                        }
                    }
                }
                id++;
            }
        }

        // The closing offset lets loadObject take the end of the last object from
        // objectOffsets[mapHeight].
        objectOffsets[ mapHeight ] = pos;
    }
    
    private static void loadObject( int objId, boolean isCurrent )
    {
        // Whatever was attached to the slot is released first, so reloading an object never leaves
        // its old actor linked to it.
        unloadObject( objId );
        flags[ objId ] = true;

        objectDrawFlags[ objId ] = -1;
        columnIndexes[ objId ] = -1;
        // Starts at the object's end offset, taken from the next entry of objectOffsets.
        layerIndexes[ objId ] = objectOffsets[ objId + 1 ];
        enemyIndexes[ objId ] = 0;
        itemIndexes[ objId ] = 0;
        int offset = objectOffsets[ objId ];
        
        // Skips the type and collision bytes written by loadLevelData.
        offset += 2;
        switch ( fileBuffer[ objId ] )
        {
            case 0x2:
            {
            	// v is a type id. A matching ghost or teleport object is linked to this slot and
            	// sent message 22; when several match, the last one found stays in actorList.
            	short v = readShort( levelData2, offset );
                offset += 2;
                for( int i = 0; i < ghostCount; i ++ )
                {
                    if( ghosts[ i ] != null && ghosts[ i ].typeId == v )
                    {
                        actorList[ objId ] = ghosts[ i ];
                        ghosts[ i ].sendMessage( 22, -1, -1 );
                    }
                }

                for( int i = 0; i < teleportCount; i ++ )
                {
                    if( teleportObjects[ i ] != null && teleportObjects[ i ].typeId == v )
                    {
                        actorList[ objId ] = teleportObjects[ i ];
                        teleportObjects[ i ].sendMessage( 22, -1, -1 );
                    }
                }
                break;
            }
            case 0x3:
            {
            	short op = readShort( levelData2, offset );
                offset += 2;
                // Type 3 objects get a new actor built from their 2-byte value cast to a byte,
                // flagged 0x10000.
                allyList[ objId ] = new Actor( (byte) 1, new int[] { 0 }, (byte) op, 0, 0, -1 );
                allyList[ objId ].flags |= 0x10000;
                break;
            }
        }

        // Skips the command count, so objectDataOffsets points at the first command.
        offset += 2;
        objectDataOffsets[ objId ] = offset;
        if( isCurrent )
        {
            // Bit 2 of the collision byte records whether the object was loaded as current.
            collisionData[ objId ] |= 2;
        } else {
            collisionData[ objId ] &= ~2;
        }
    }
    
    private static void unloadObject( int objId )
    {
        flags[ objId ] = false;
        Actor a;
        if( ( a = actorList[ objId ] ) != null )
        {
            // The linked actor is sent message 23 and, if it is kind 2, put back to state 0 before
            // both slots are cleared.
            a.sendMessage( 23, -1, -1 );
            if( a.kind == 2 )
            {
                a.setState( 0 );
            }
        }

        actorList[ objId ] = null;
        allyList[ objId ] = null;
    }
    
    public static void unloadAll()
    {
        // Mode 110 is set by enterLevel, so a level that is still entered is exited first, which
        // also runs exitLevel's hero message and mode change.
        if( gameMode == 110 )
        {
            exitLevel();
        }
        for( int i = 0; i < mapHeight; i ++ )
        {
            unloadObject( i );
        }
        
    }
    
    public static boolean startLevelById( int levelId )
    {
        // Sound 30 is played even when no level has the given id and false is returned.
        playSound( 30 );
        for( int i = 0; i < levelCount; i ++ )
        {
            if( levelIds[ i ] == levelId )
            {                
                enterLevel( i );
                // After entering, a hero carrying flag 0x80000 makes Actor.nextActor, if there is
                // one, get notify(5).
                if( ( heroActor.flags & 0x80000 ) != 0 )
                {
                    if( Actor.nextActor != null )
                    {
                        Actor.nextActor.notify( 5 );
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static void enterLevel( int index )
    {
        setGameMode( 110 );
        setMenuMode( -1 );
        Actor.pendingId = -1;
        if( Actor.stateCode == 20 )
        {
            Actor.stateTimer = 0;
        }
        reloadCount = 0;
        levelVisited = true;

        // The difficulty goes in the upper bits and index + 1 in the low byte, so the id is never
        // 0, the value that ends platformIds. For example, difficulty 1 and index 2 give 259.
        int id = ( difficulty2 << 8 ) + index + 1;

        for( int i = 0; i < 128 && platformIds[ i ] != 0 && !levelVisited; i ++ )
        {
            if( id == platformIds[ i ] )
            {
                levelVisited = true;
            }
        }
        
        if( !levelVisited )
        {
            int i;
            // Finds the first empty slot; when all 128 are in use the id is not recorded.
            for( i = 0; i < 128 && platformIds[ i ] != 0; i ++ );
            if( i < 128 )
            {
                platformIds[ i ] = (short) id;
            }
        }

        flashTimer = 0;
        counter = 0;
        viewY = 0;
        bottomLimit = 160;
        // The previous camera focus is kept as dialogSpeaker before the focus is cleared.
        dialogSpeaker = cameraFocus;
        cameraFocus = null;
        currentLevelObject = null;
        Actor.stepX = 0;
        Actor.stepY = 0;

        // index of the first object of this level
        int index1 = 0;
        // Adding up the counts of earlier levels gives this level's first global object id. With
        // counts 3, 2 and 4, index 2 starts at id 5.
        for( int i = 0; i < index; i ++ )
        {
            index1 += levelData[ i ];
        }
        // allyCount holds the first object id and cameraOffsetX the object count. exitLevel
        // unloads exactly this range, so both must stay unchanged until then.
        allyCount = index1;
        cameraOffsetX = levelData[ index ];
        
        for( int j = 0; j < cameraOffsetX; j ++ )
        {
            loadObject( allyCount + j, false );
        }
    }
    
    public static void loadGroupById( int levelId, boolean isCurrent )
    {
        // dialogOpen is set for ids 0x179 and 0x16d and cleared for any other id, even one that
        // matches no level.
        if( levelId == 0x179 || levelId == 0x16d )
        {
            dialogOpen = true;
        } else {
            dialogOpen = false;
        }
        for( int j = 0; j < levelCount; j ++ )
        {
            if( levelIds[ j ] == levelId )
            {                
                loadGroup( j, isCurrent );
                return;
            }
        }
    }
    
    /**
     * Works out the same range as enterLevel but leaves allyCount, cameraOffsetX and the game mode
     * alone, so exitLevel does not unload these objects.
     */
    private static void loadGroup( int index, boolean isCurrent )
    {
        int index1 = 0;
        for( int i = 0; i < index; i ++ )
        {
            index1 += levelData[ i ];
        }

        int size = levelData[ index ];
        for( int j = 0; j < size; j ++ )
        {
            loadObject( index1 + j, isCurrent );
        }
    }
    
    private static void exitLevel() 
    {      
        // Passes 30, the same number startLevelById plays, then sends the hero message 0x17 (23),
        // the same message unloadObject sends to linked actors.
        stopIfCurrent( 30 );
        heroActor.sendMessage( 0x17, -1, -1 );
        for( int i = 0; i < cameraOffsetX; i ++ )
        {
            unloadObject( allyCount + i );
        }
        // Mode 111 marks the level as left, so a later unloadAll will not call exitLevel again.
        setGameMode( 111 );
    }
    
}
