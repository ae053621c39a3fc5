/*
 * Runs a menu for picking entries and the staged loading before it, and keeps the actor lists that
 * the update and draw passes share. updateStage builds the menu one step per call and ends in
 * state 13. From then on updateMenu reads inputFlags and moves the four menu actors through
 * phaseId, and the draw helpers render them using camera offsets and fixed-point positions. During
 * play, insertActor, addBullet and addBody fill shared arrays. updateActors steps every actor,
 * removes dead ones and holds back new ones until its loop ends. drawActors then sorts the actors
 * and draws them between map tiles.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布类，继承自 Canvas 并实现 Runnable。
 */
public final class GameCore extends Canvas implements Runnable
{
    // --- 核心游戏组件 ---
    /** 菜单选中索引 */
    public static int selectedIndex;

    /** 精灵数组 */
    public static SpriteFont sprites[];

    /** 文本字体 */
    public static SpriteFont textFont;

    /** 小字体 */
    public static SpriteFont smallFont;

    /**
     * A global counter kept next to the other loop counters; its uses fall outside these methods.
     */
    public static int frameCount;

    /** GameCore 单例 */
    public static GameCore instance;

    // --- 状态管理 ---
    public static int gameState;
    /** 屏幕绘图上下文 */
    public static Graphics screenGraphics;
    /** 动画计时 */
    public static int animTick;
    /** 当前状态的步骤计数 */
    public static int stateTimer;

    // --- 资源管理与UI ---
    public static int codes[];
    /**
     * menuFlags, menuCursor and the loader fields below are shared state. Of them, only codes and
     * menuCursor are read here, both passed to loadLevel when flagWon is set.
     */
    public static int[] menuFlags;
    public static int menuCursor;
    public static byte scratchBytes[];
    public static int loadStep;
    public static short offsetTable[];
    public static byte dataTable[];
    public static int counter;
    public static int step;
    public static int delay;
    public static int offset;
    public static int mode;
    public static GameData gameData;
    public static int total;
    public static int limit;
    public static int index;
    public static int amount;
    public static int currentLevel;

    // --- Players, NPCs, Bosses ---
    /** 主角角色 */
    public static Actor hero;
    /** 摄像机角色 */
    public static Actor camera;

    /**
     * Shared marker value with no reads or writes in the methods shown.
     */
    public static int marker;
    /** 摄像机 X 偏移 */
    public static int cameraOffsetX;
    /** 摄像机 Y 偏移 */
    public static int attackTimer;

    /**
     * Indexed by currentLevel to choose the player variant: value 2 uses sprites[6] and its own
     * sounds, 1 uses sprites[5] with remap 0, and any other value uses sprites[5] with remap 1.
     */
    public static final int difficultyTable[];

    /** 正文文本 */
    public static byte titleImage[];

    /** 附注文本 */
    public static byte overlayImageData[];

    /**
     * When set, the confirm input in updateMenu leaves the menu through loadLevel and state 2
     * instead of state 100 or 10, and clears this flag.
     */
    public static boolean flagWon;

    /** 当前选中的条目索引 */
    public static int currentLevel2;

    /**
     * 每一项的配置数据表。
     */
    public static final int keyMap[][];

    /** 条目总数 */
    public static int levelCount;

    /** 条目状态数组 */
    public static byte completedFlags[];

    /** 等待计时器 */
    public static int waitTimer;

    /** 阶段标识 */
    public static int phaseId;

    /** 菜单中的角色 */
    public static Actor playerActor, cursorActor, npcActor, bossActor;

    /** 玩家角色的初始坐标 */
    public static int replaceCollisionData, replacePredictY;

    /** 敌人角色 */
    public static Actor enemies[];

    /** 可按编号查找的角色 */
    public static Actor extraActors[];

    /** 排序键 */
    public static int sortKeys[];

    /** 按层级排序的活动对象 */
    public static Actor activeObjects[];

    /** 活动对象数量 */
    public static int objectCount;

    /** 子弹列表 */
    public static Actor bullets[];

    /** 子弹数量 */
    public static int bulletCount;

    /** 待处理对象数量 */
    public static int deferredCount;

    /** 待处理对象数组 */
    public static Actor deferredActors[];

    /** 静止对象数量 */
    public static int idleCount;

    /** 静止对象数组 */
    public static Actor bodies[];

    /** 所有已登记的角色 */
    public static Actor allActors[];

    /** 是否推迟添加对象 */
    public static boolean deferAdds;

    /** 绘制顺序 */
    public static int drawOrder[];

    /** 图层角色数量 */
    public static int layerActorCount;

    // --- 地图图块 ---
    /** 图块的 Y 坐标 */
    public static short tileY[];

    /** 图层角色数组 */
    public static Actor layerActors[];

    /** 各组图块数量 */
    public static int cellCounts[];
    /** 分组的图块索引 */
    public static short cellBuckets[][];
    /** 前景图块，最后绘制 */
    public static short foregroundTiles[];

    /** 输入标志 */
    public static int inputFlags;

    /** 是否启用奖金 */
    public static boolean bonusEnabled;

    /** 已收集硬币 */
    public static int coinsEarned;

    /**
     * 更新菜单界面状态，处理条目切换、确认和返回等逻辑。
     */
    private static void updateMenu()
    {
        // Both flags are sampled before refreshAnimation runs, so each one says whether the
        // previous animation had already finished when this frame began.
        boolean playerAnimEnd, npcAnimEnd;
        switch (phaseId)
        {
            // Phase 0 is normal browsing. Phases 1 and 2 play the boss animation when the menu
            // opens, phase 3 waits after a selection, and phase 4 is a separate idle view.
            case 0:
                // 记录玩家和NPC当前动画是否播放结束
                playerAnimEnd = playerActor.isSequenceEnd();
                npcAnimEnd = npcActor.isSequenceEnd();

                // 刷新玩家与Boss动画
                playerActor.refreshAnimation();
                bossActor.refreshAnimation();

                // 根据当前条目刷新NPC或光标动画
                if(currentLevel2 == 0 || currentLevel2 == 11)
                {
                    // Only entries 0 and 11 show the cursor actor; it plays animation 0 on entry 0
                    // and animation 1 on entry 11.
                    if(currentLevel2 == 0)
                        cursorActor.setAnimation(0);
                    else
                        cursorActor.setAnimation(1);
                    cursorActor.refreshAnimation();
                }
                else
                    npcActor.refreshAnimation();

                // 未配置NPC动画时使用默认动画
                if(keyMap[currentLevel2][11] == -1)
                    npcActor.setAnimation(0);
                else
                {
                    // 玩家处于动画0或1时，根据玩家朝向设置NPC动画
                    if(playerActor.frameX == 0 || playerActor.frameX == 1)
                    {
                        // Column 11 holds two animations per facing. For example, with column 11 =
                        // 4 and facing 1, an idle player (frameX 0 or 1) gives the NPC animation
                        // 7, and any other player animation gives 6.
                        if(npcAnimEnd)
                            npcActor.setAnimation(keyMap[currentLevel2][11
                                                                        + playerActor.facing
                                                                        * 2 + 1]);
                    }
                    else
                    {
                        // 否则切换为对应朝向的NPC动画
                        if(npcAnimEnd
                           && npcActor.frameX != keyMap[currentLevel2][11
                                                                       + playerActor.facing
                                                                       * 2])
                            npcActor.setAnimation(keyMap[currentLevel2][11
                                                                        + playerActor.facing
                                                                        * 2]);
                    }
                }

                // 菜单操作逻辑处理
                if((inputFlags & 0x408000) != 0)
                {
                    // Any bit of mask 0x408000 confirms. The three exits are checked in order:
                    // flagWon, then bonusEnabled, then state 10 with the background reload.
                    if(flagWon)
                    {
                        flagWon = false;
                        loadLevel(codes, menuCursor);
                        setState(2);
                        SpriteFont.clearCache();

                        // These sprites and the four menu actors are only needed by the menu. They
                        // are dropped here after the cache is cleared, and updateStage rebuilds
                        // them the next time the menu is entered.
                        sprites[34] = null;
                        sprites[6] = null;
                        sprites[5] = null;
                        playerActor = null;
                        cursorActor = null;
                        npcActor = null;
                        bossActor = null;
                        return;
                    }
                    // This exit keeps the menu actors, unlike the other two exits, which null
                    // them.
                    if(bonusEnabled)
                    {
                        setState(100);
                        return;
                    }
                    playerActor = null;
                    cursorActor = null;
                    npcActor = null;
                    bossActor = null;
                    setState(10);
                    loadBackground();
                    return;
                }
                // 条目切换逻辑，跳过不可用的条目
                if((inputFlags & 0x1010) != 0)
                {
                    // Moving back wraps from 0 to levelCount - 1 and skips entries that
                    // isLevelAvailable rejects. For example, with 12 entries, starting at 0 and
                    // entry 11 unavailable, the result is 10.
                    selectedIndex = -1;
                    playSound(13);
                    currentLevel2--;
                    if(currentLevel2 < 0)
                        currentLevel2 = levelCount - 1;
                    while(!isLevelAvailable(currentLevel2))
                    {
                        currentLevel2--;
                        if(currentLevel2 < 0)
                            currentLevel2 = levelCount - 1;
                    }

                    // After a move the player faces 1 and is placed at the entry's column 15 X,
                    // shifted into 8.8 fixed point. It then plays the entry's column 2 animation
                    // offset by facing.
                    playerActor.facing = 1;
                    playerActor.posX = keyMap[currentLevel2][15] << 8;
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                }
                else if((inputFlags & 0x2040) != 0)
                {
                    // Same as the move above, but forward, wrapping from levelCount - 1 back to 0.
                    selectedIndex = -1;
                    playSound(13);
                    currentLevel2++;
                    if(currentLevel2 > levelCount - 1)
                        currentLevel2 = 0;
                    while(!isLevelAvailable(currentLevel2))
                    {
                        currentLevel2++;
                        if(currentLevel2 > levelCount - 1)
                            currentLevel2 = 0;
                    }

                    playerActor.facing = 1;
                    playerActor.posX = keyMap[currentLevel2][15] << 8;
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                }
                // 条目状态为1时进入阶段3
                if((inputFlags & 0x4020) != 0
                   && completedFlags[currentLevel2] == 1)
                    phaseId = 3;
                // 玩家动画结束后转身并重新播放动画
                if(playerAnimEnd && playerActor.frameX != 0
                   && playerActor.frameX != 1)
                {
                    // When a non-idle animation has finished, the player turns around and goes
                    // idle for a delay of 20. A facing of 0 moves the player to X 111 (28416 >> 8)
                    // unless the entry's column 15 is 120. A facing of 1 moves the player back to
                    // column 15.
                    waitTimer = 20;
                    playerActor.facing = 1 - playerActor.facing;
                    if(playerActor.facing == 0)
                    {
                        if(keyMap[currentLevel2][15] != 120)
                            playerActor.posX = 28416;
                    }
                    else
                        playerActor.posX = keyMap[currentLevel2][15] << 8;
                    playerActor.setAnimation(0 + playerActor.facing);
                }
                // 倒计时等待后恢复正常动画
                if(waitTimer >= 0)
                    waitTimer--;
                // waitTimer is decremented only while it is at least 0, so a value of 20 reaches
                // -1 after 21 frames. From then on the entry animation is set again on every
                // frame.
                if(waitTimer < 0)
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                break;

            // Flag 0x20000 was set on the boss when it was created in updateStage. It is cleared
            // once the first boss animation ends, and the boss moves to X 30 (7680 >> 8) for
            // animation 2.
            case 1:
                // Boss 动画结束后切换到下一段动画并重置位置
                bossActor.refreshAnimation();
                if(bossActor.isSequenceEnd())
                {
                    bossActor.flags = bossActor.flags & ~0x20000;
                    bossActor.setAnimation(2);
                    bossActor.posX = 7680;
                    phaseId = 2;
                }
                break;

            case 2:
                // Boss 动画结束后回到阶段0
                bossActor.refreshAnimation();
                if(bossActor.isSequenceEnd())
                {
                    bossActor.setAnimation(0);
                    phaseId = 0;
                }
                break;

            // The condition groups as (status 1 and enough coins) or no bit of 0x408000. Phase 3
            // therefore returns to phase 0 only on a press of 0x408000 when the entry's status is
            // not 1 or coinsEarned is below its column 10 price.
            case 3:
                // 硬币足够或未按返回键时停留在本阶段
                if(completedFlags[currentLevel2] == 1
                   && coinsEarned >= keyMap[currentLevel2][10]
                   || (inputFlags & 0x408000) == 0)
                    break;
                phaseId = 0;
                break;

            // Plays the same idle and entry-animation cycle as phase 0, but without turning. Bit 1
            // returns to phase 0, and mask 0x4020 on an entry with status 1 goes to phase 3.
            case 4:
                playerAnimEnd = playerActor.isSequenceEnd();
                playerActor.refreshAnimation();
                if(playerAnimEnd)
                {
                    waitTimer = 20;
                    playerActor.setAnimation(0 + playerActor.facing);
                }
                if(waitTimer >= 0)
                    waitTimer--;
                if(waitTimer < 0)
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                if((inputFlags & 1) != 0)
                    phaseId = 0;
                else if((inputFlags & 0x4020) != 0
                   && completedFlags[currentLevel2] == 1)
                    phaseId = 3;
                break;
        }
    }

    /**
     * 绘制文字说明界面，包括正文、附注文字、提示与进度。
     */
    private static void drawTitle(Graphics graphics)
    {
        // Clears the whole 176 by 220 screen to black before drawing any text.
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 220);
        final int STAGE_DURATION = 7;
        smallFont.setFrame(0);
        smallFont.lineSpacing = 6;

        // lines[0] is used as the line count. For example, 3 lines with a line height of 10 and
        // spacing 6 give text_height 48, which places the second block at Y 73 + 24 + 16 = 113.
        short[] lines = smallFont.wrapLines(titleImage, 168);
        int text_height = lines[0] * (smallFont.getLineHeight()
                + smallFont.lineSpacing);
        smallFont.drawLines(graphics, titleImage, lines, 88, 73, 0, -1, 3);

        if(overlayImageData != null)
        {
            lines = smallFont.wrapLines(overlayImageData, 168);
            smallFont.drawLines(graphics,
                                overlayImageData,
                                lines,
                                172,
                                73 + text_height / 2 + 16,
                                0,
                                -1,
                                24);
        }
        // 最后一步时提示文字闪烁
        smallFont.setFrame(0);
        // On the last step (stateTimer 7) the prompt text alternates frames every 7 ticks, a
        // 14-tick cycle. On earlier steps sprite 76 is drawn instead.
        if(stateTimer == STAGE_DURATION)
        {
            smallFont.setFrame(animTick % 14 < 7 ? 0 : 1);
            smallFont.drawText(getSpriteBytes(75), 88, 188, 3);
        }
        else
            drawSprite(smallFont, graphics, 76, 88, 188, 3);

        drawProgress(graphics, 204, stateTimer, STAGE_DURATION);
    }

    /**
     * 按步骤释放与加载界面资源并创建角色。
     */
    private static void updateStage()
    {
        // Each call performs only the step for the current stateTimer and returns, so loading is
        // spread across frames. Steps 4, 5 and values above 8 do nothing.
        switch(stateTimer)
        {
            case 0:
                // 停止声音并释放不需要的精灵
                stopSound();
                SpriteFont.clearCache();
                // Frees sprites 0 to 38, keeping 5 to 11 (player, shadow, cursor and NPC sets),
                // and also frees 45.
                for(int i = 0; i < 39; i++)
                {
                    if((i >= 7 && i < 12) || i == 5 || i == 6)
                        continue;
                    sprites[i] = null;
                }
                sprites[45] = null;

                // 重置摄像机位置与偏移
                camera.posX = 0;
                camera.posY = 0;
                cameraOffsetX = 0;
                attackTimer = 0;
                return;

            case 1:
                // 加载 Boss 精灵
                if(sprites[34] == null)
                {
                    // Each load opens a resource index, builds the sprite from an entry, releases
                    // its buffers, and then calls clearResources. The check for null skips this
                    // when the sprite is still cached.
                    loadResourceIndex("/d8", false);
                    sprites[34] = new SpriteFont();
                    sprites[34].load(loadResource(0), 0);
                    sprites[34].buildFrames(0, 0, -1, -1);
                    sprites[34].releaseBuffers();
                    clearResources();
                }
                return;

            case 2:
                // 按角色类型加载主角精灵
                if(difficultyTable[currentLevel] == 2)
                {
                    if(sprites[6] == null)
                    {
                        loadResourceIndex("/d3_1", true);
                        sprites[6] = new SpriteFont();
                        sprites[6].load(loadResource(1), 0);
                        sprites[6].buildFrames(0, 0, -1, -1);
                        sprites[6].releaseBuffers();
                        clearResources();
                    }
                    sprites[6].remapIndex = 0;
                }
                else
                {
                    if(sprites[5] == null)
                    {
                        loadResourceIndex("/d3_1", true);
                        sprites[5] = new SpriteFont();
                        sprites[5].load(loadResource(0), 0);
                        sprites[5].buildFrames(0, 0, -1, -1);
                        sprites[5].releaseBuffers();
                        byte hero5[][] = new byte[2][];
                        for(int i = 0; i < 2; i++)
                            hero5[i] = loadResource(7 + i - 5);
                        for(int i = 0; i < 2; i++)
                            sprites[5].setRemap(i, hero5[i]);
                        clearResources();
                    }

                    if(difficultyTable[currentLevel] == 1)
                        sprites[5].remapIndex = 0;
                    else
                        sprites[5].remapIndex = 1;
                }
                return;

            case 3:
                // 创建玩家角色
                if(difficultyTable[currentLevel] == 2)
                    playerActor = new Actor((byte)1,
                                                     new int[]
                                                     {
                                                         1
                                                     },
                                                     6,
                                                     replaceCollisionData,
                                                     replacePredictY,
                                                     -1);
                else
                    playerActor = new Actor((byte)1,
                                                     new int[]
                                                     {
                                                         1
                                                     },
                                                     5,
                                                     replaceCollisionData,
                                                     replacePredictY,
                                                     -1);

                // The player starts facing 1 at the entry's column 15 X in 8.8 fixed point.
                // currentLevel2 still holds the previous menu position here, because step 8 resets
                // it only afterwards.
                playerActor.facing = 1;
                playerActor.posX = keyMap[currentLevel2][15] << 8;
                playerActor.setAnimation(0 + playerActor.facing);
                return;

            case 4:
                return;

            case 6:
                // 创建光标、NPC 与 Boss 角色
                cursorActor = new Actor((byte)1,
                                                        new int[]
                                                        {
                                                            0
                                                        },
                                                        8,
                                                        67,
                                                        265,
                                                        -1);
                npcActor = new Actor((byte)1,
                                                     new int[]
                                                     {
                                                         0
                                                     },
                                                     10,
                                                     85,
                                                     120,
                                                     -1);
                bossActor = new Actor((byte)1,
                                                      new int[]
                                                      {
                                                          1
                                                      },
                                                      34,
                                                      0,
                                                      138,
                                                      -1);
                // Flag 0x20000 stays set until updateMenu phase 1 sees the first boss animation
                // end.
                bossActor.flags = bossActor.flags | 0x20000;
                return;

            case 7:
                // 重新加载阴影
                if(sprites[7].images[0] == null
                   || sprites[7].images[2] == null)
                {
                    sprites[7] = null;
                    loadResourceIndex("/d4", false);
                    sprites[7] = new SpriteFont();
                    sprites[7].load(loadResource(0), 0);
                    clearResources();
                }
                return;

            // Only a press with none of the bits 0x100000, 0x400000 or 0x200000 continues. It
            // enters state 13 at entry 0 with phaseId 1, so the boss intro runs first, and sets
            // levelCount from keyMap.
            case 8:
                // 有按键时进入状态13，否则停留在本步骤
                if(inputFlags != 0 && (inputFlags & 0x100000) == 0
                   && (inputFlags & 0x400000) == 0
                   && (inputFlags & 0x200000) == 0)
                {
                    setState(13);
                    currentLevel2 = 0;
                    phaseId = 1;
                    waitTimer = 20;
                    levelCount = keyMap.length;
                    return;
                }
                // Without a qualifying press, stateTimer is stepped back by one so this wait step
                // is not passed.
                stateTimer--;
                return;
            default:
                return;
        }
    }

    /**
     * 绘制一个尖端朝左的指示箭头。
     *
     * @param graphics Graphics 对象，用于绘制图形。
     * @param x        尖端 X 坐标。
     * @param y        中心 Y 坐标。
     */
    private static void drawArrowRight(Graphics graphics, int x, int y)
    {
        // The base is 7 pixels to the right of the tip and 10 pixels tall.
        graphics.setColor(0x000000);
        graphics.fillTriangle(x, y, x + 7, y - 5, x + 7, y + 5);
    }

    /**
     * 绘制一个尖端朝右的指示箭头。
     *
     * @param graphics Graphics 对象，用于绘制图形。
     * @param x        尖端 X 坐标。
     * @param y        中心 Y 坐标。
     */
    private static void drawArrowLeft(Graphics graphics, int x, int y)
    {
        graphics.setColor(0x000000);
        graphics.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
    }

    /**
     * 绘制商店界面中的物品信息。
     */
    private static void drawShopItem(boolean isFramed)
    {
        // The description comes from the entry's column 0 text id. It is wrapped at 148 pixels
        // with 3 extra pixels of spacing, and the spacing is restored afterwards so other callers
        // of textFont are not affected.
        sprites[8].drawCellParts(16, 88, 210, 0);

        textFont.setFrame(0);
        byte txt[] = getSpriteBytes(keyMap[currentLevel2][0]);
        short[] lines = textFont.wrapLines(txt, 148);
        int old_lspace = textFont.lineSpacing;
        textFont.lineSpacing = old_lspace + 3;
        textFont.drawLines(screenGraphics,
                           txt,
                           lines,
                           88,
                           154,
                           0,
                           -1, 1);
        textFont.lineSpacing = old_lspace;

        if(isFramed)
        {
            // This is evaluated as (2 * stateTimer) % 3, which cycles through 0, 2, 1. The arrows
            // therefore move 0 to 2 pixels outward in a 3-step pattern.
            drawArrowRight(screenGraphics,
                           14 - 2 * stateTimer % 3,
                           172);
            drawArrowLeft(screenGraphics,
                          162 + 2 * stateTimer % 3,
                          172);
        }

        String priceText = "$" + formatMoney(keyMap[currentLevel2][10]);
        String totalCoins = "$" + formatMoney(coinsEarned);

        // Entry status 0 shows text 395, status 1 shows the column 10 price, and any other status
        // shows text 396.
        if(completedFlags[currentLevel2] == 0)
            textFont.drawText(getSpriteBytes(395),
                              88,
                              180,
                              1);
        else if(completedFlags[currentLevel2] == 1)
            textFont.drawString(priceText, 88, 180, 1);
        else
            textFont.drawText(getSpriteBytes(396),
                              88,
                              180,
                              1);

        textFont.setFrame(0);
        textFont.drawString(totalCoins, 35, 5, 1);
    }

    /**
     * 绘制玩家角色，并在特定动画帧播放音效。
     */
    private static void drawPlayer(Graphics graphics)
    {
        // Positions are 8.8 fixed point. Camera and offset are added before shifting, and then the
        // whole-pixel shake offsets are added. For example, a posX of 2560 with no camera offset
        // draws at X 10.
        int tx = (playerActor.posX + camera.posX - playerActor.offsetX >> 8)
                 + cameraOffsetX;
        int ty = (playerActor.posY + camera.posY - playerActor.offsetY >> 8)
                 + attackTimer;

        // Phase 4 draws the player 23 pixels right of and 87 pixels above its normal position.
        if(phaseId == 4)
        {
            ty -= 87;
            tx += 23;
        }
        // Bit 16 is masked out of the flags before they are passed to drawCell.
        if(difficultyTable[currentLevel] == 2)
            sprites[6].drawCell(graphics,
                                                       playerActor.frameX,
                                                       playerActor.animFrame,
                                                       tx,
                                                       ty,
                                                       playerActor.flags & 0xfffeffff);
        else
            sprites[5].drawCell(graphics,
                                                       playerActor.frameX,
                                                       playerActor.animFrame,
                                                       tx,
                                                       ty,
                                                       playerActor.flags & 0xfffeffff);
        // These step sounds fire on frame 0 of the listed animation pairs. The lastAnimFrame check
        // makes each one fire once per new frame rather than on every draw.
        if((((playerActor.frameX == (41 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (63 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (31 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (19 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (53 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (55 + playerActor.facing) && playerActor.animFrame == 0) || (playerActor.frameX == (65 + playerActor.facing) && playerActor.animFrame == 0)) && (playerActor.lastAnimFrame != playerActor.animFrame)))
            playSound(13);
        if(playerActor.frameX == (171 + playerActor.facing) && playerActor.animFrame == 1 && playerActor.lastAnimFrame != playerActor.animFrame)
            playSound(8);
        // On frame 7 of animation 65 + facing, sound 13 is stopped if it is the one playing, and
        // sound 4 plays. This test has no lastAnimFrame check.
        if(playerActor.frameX == (65 + playerActor.facing) && playerActor.animFrame == 7)
        {
            stopSoundIfCurrent(13);
            playSound(4);
        }
        // Sounds that depend on the player variant: sound 4 plays only when
        // difficultyTable[currentLevel] is 1, and sound 6 only when it is 2.
        if((((playerActor.frameX == (57 + playerActor.facing) && playerActor.animFrame == 1)
             || (playerActor.frameX == (59 + playerActor.facing) && playerActor.animFrame == 6) || (playerActor.frameX == (61 + playerActor.facing) && playerActor.animFrame == 1 && playerActor.lastAnimFrame != playerActor.animFrame)) && difficultyTable[currentLevel] == 1))
            playSound(4);
        if((((playerActor.frameX == (57 + playerActor.facing) && playerActor.animFrame == 0) || (playerActor.frameX == (59 + playerActor.facing) && playerActor.animFrame == 0)) && (playerActor.lastAnimFrame != playerActor.animFrame) && (difficultyTable[currentLevel] == 2)))
            playSound(6);
        drawShadow(graphics, tx, ty + 1);
    }

    /**
     * 绘制 Boss 角色。
     */
    private static void drawBossActor(Graphics graphics)
    {
        int tx = (bossActor.posX + camera.posX - bossActor.offsetX >> 8)
                 + cameraOffsetX;
        int ty = (bossActor.posY + camera.posY - bossActor.offsetY >> 8)
                 + attackTimer;
        sprites[34].drawCell(graphics,
                              bossActor.frameX,
                              bossActor.animFrame,
                              tx,
                              ty,
                              bossActor.flags & 0xfffeffff);
        drawShadow(graphics,
                   bossActor.posX >> 8,
                   (bossActor.posY >> 8) - 0);
    }

    /**
     * 绘制 NPC 角色。
     */
    private static void drawNpc(Graphics graphics)
    {
        // Unlike the player and the boss, the NPC's offsetX and offsetY are not subtracted. It is
        // instead shifted a fixed 31 pixels to the right.
        int tx = (npcActor.posX + camera.posX >> 8) + cameraOffsetX
                 + 31;
        int ty = (npcActor.posY + camera.posY >> 8) + attackTimer;
        sprites[10].drawCell(graphics,
                           npcActor.frameX,
                           npcActor.animFrame,
                           tx,
                           ty,
                           npcActor.flags & 0xfffeffff);
    }

    /**
     * 绘制角色的阴影。
     *
     * @param graphics  要绘制的图形上下文。
     * @param x        x坐标。
     * @param y        y坐标。
     */
    private static void drawShadow(Graphics graphics, int x, int y)
    {
        sprites[7].setFrame(difficultyTable[currentLevel]);
        sprites[7].setFrame(2);

        sprites[7].drawFrame(graphics, 0, x, y, 0);
    }

    /**
     * 检查指定的条目对当前角色类型是否可用。
     *
     * @param levelIndex 条目索引。
     * @return 如果条目可用则返回 true，否则返回 false。
     */
    private static boolean isLevelAvailable(int levelIndex)
    {
        // Column 16 decides which variant may use the entry. Value 2 allows every variant, 0
        // allows only variant 2, 1 allows every variant except 2, and any other value allows every
        // variant.
        if((keyMap[levelIndex][16] == 2)) return true;
        if((keyMap[levelIndex][16] == 0)
           && (difficultyTable[currentLevel] != 2))
            return false;
        if((keyMap[levelIndex][16] == 1)
           && (difficultyTable[currentLevel] == 2))
            return false;

        return true;
    }

    /**
     * 在所有已登记角色中按编号查找。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findActorIndex(int id)
    {
        // Scans all 706 registry slots, because removals leave holes instead of packing the array.
        for(int i = 0; i < 706; i++)
        {
            if(allActors[i] != null && allActors[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 在静止对象中按编号查找。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findBodyIndex(int id)
    {
        // Only the first idleCount entries are searched, since addBody fills bodies in order.
        for(int i = 0; i < idleCount; i++)
        {
            if(bodies[i] != null && bodies[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 在可查找角色数组中按编号查找。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findExtraIndex(int id)
    {
        for(int i = 0; i < extraActors.length; i++)
        {
            if(extraActors[i] != null && extraActors[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 以默认层级 6 添加活动对象。
     */
    public static void addActor(Actor actor)
    {
        insertActor(actor, (byte)6);
    }

    /**
     * 按层级把对象插入活动对象列表；更新期间则先放入待处理列表。
     */
    public static void insertActor(Actor actor, byte layer)
    {
        // The layer is stored on the actor before any deferral, so updateActors can insert it
        // later with the same layer.
        actor.layer = layer;
        if(deferAdds)
        {
            // Up to 112 actors can wait while updateActors runs. Any beyond that are dropped.
            if(deferredCount == 112)
                return;
            deferredActors[deferredCount++] = actor;
            return;
        }
        // The list holds at most 450 actors, and further inserts are ignored. The actor takes the
        // first free registry slot; if all 706 are used, it is still listed but not registered.
        if(objectCount == 450)
            return;
        for(int i = 0; i < 706; i++)
        {
            if(allActors[i] == null)
            {
                allActors[i] = actor;
                break;
            }
        }
        // 找到插入位置，保持列表按层级升序
        int pos;
        // Walks back past every actor with a higher layer. Equal layers stay ahead, so insertion
        // is stable. For example, inserting layer 6 into layers [2,6,6,9] gives pos 3, and the 9
        // shifts to index 4.
        for(pos = objectCount; pos > 0 && activeObjects[pos - 1].layer > layer; pos--) {}
        for(int i = objectCount; i > pos; i--)
            activeObjects[i] = activeObjects[i - 1];
        activeObjects[pos] = actor;
        objectCount++;
        // drawOrder is reset to the identity because inserting shifts indices. drawActors rebuilds
        // it before sorting anyway.
        for(int i = 0; i < objectCount; i++)
            drawOrder[i] = i;
    }

    /**
     * 添加静止对象。
     */
    private static void addBody(Actor actor)
    {
        // At most 20 idle bodies are kept, and any beyond that are ignored.
        if(idleCount == 20)
            return;
        bodies[idleCount] = actor;
        idleCount++;
    }

    /**
     * 添加子弹并登记到所有角色中。
     */
    private static void addBullet(Actor actor)
    {
        // The cap of 256 is checked before registering, so a rejected bullet never takes a
        // registry slot.
        if(bulletCount == 256)
            return;
        for(int i = 0; i < 706; i++)
        {
            if(allActors[i] == null)
            {
                allActors[i] = actor;
                break;
            }
        }
        bullets[bulletCount] = actor;
        bulletCount++;
    }

    /**
     * 把角色放入数组中第一个空位或已失效的位置。
     */
    public static void putInFreeSlot(Actor actor, Actor actors[])
    {
        for(int i = 0; i < actors.length; i++)
        {
            // A slot with state 0 counts as free and is overwritten. If no slot qualifies, the
            // actor is not stored.
            if(actors[i] == null || actors[i].state == 0)
            {
                actors[i] = actor;
                return;
            }
        }
    }

    /**
     * 在数组中查找编号相符且仍有效的角色。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findLiveActor(int id, Actor actors[])
    {
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] != null && actors[i].state != 0 && actors[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 更新所有角色，移除已失效的对象并处理待添加的对象。
     */
    private static void updateActors()
    {
        int removed = 0;
        // While this flag is set, insertActor queues new actors instead of shifting activeObjects
        // under the loop. Actors spawned during update() or by the enemy pass are therefore only
        // listed after compaction.
        deferAdds = true;
        for(int i = 0; i < objectCount; i++)
        {
            Actor actor;
            // The hero is skipped here and advanced separately below, after its previous position
            // is saved.
            if((actor = activeObjects[i]) != hero && actor != null)
            {
                // A dead actor (state 0) is unregistered and leaves a null hole. The holes are
                // counted in removed and filled during compaction.
                if(actor.state == 0)
                {
                    for(int j = 0; j < 706; j++)
                    {
                        if(allActors[j] == actor)
                        {
                            allActors[j] = null;
                            break;
                        }
                    }
                    activeObjects[i] = null;
                    removed++;
                    continue;
                }
                actor.update();
            }
        }
        for(int i = 0; i < layerActorCount; i++)
            layerActors[i].update();
        hero.prevX = hero.posX;
        hero.prevY = hero.posY;
        hero.updateMotion();
        // 敌人在特定动画的新帧上且在屏幕内时生成新对象
        for(int i = 0; i < enemies.length; i++)
        {
            int[] bounds;
            // An enemy in state 3, showing one of the listed animations on a new frame while on
            // screen, spawns a type-13 actor with sprite 22. The spawn is placed at the enemy's
            // front edge (bounds[0] when facing 1, otherwise bounds[2]) one pixel below its feet.
            if(enemies[i] != null && enemies[i].state == 3
               && (enemies[i].frameX == 16 + enemies[i].facing
                   || enemies[i].frameX == 18 + enemies[i].facing
                   || enemies[i].frameX == 22 + enemies[i].facing
                   || enemies[i].frameX == 30 + enemies[i].facing
                   || enemies[i].frameX == 48 + enemies[i].facing)
               && Actor.isOnScreen(bounds = enemies[i].getBounds())
               && enemies[i].lastAnimFrame != enemies[i].animFrame)
            {
                // The data holds 3, the enemy's height above its feet ((posY >> 8) - bounds[1])
                // and 0. Pre-incrementing Actor.nextId gives the spawn a new id.
                addActor(new Actor((byte)13,
                                   new int[]
                                   {
                                       3, (enemies[i].posY >> 8) - bounds[1], 0
                                   },
                                   22,
                                   enemies[i].facing == 1 ? bounds[0] : bounds[2],
                                   (enemies[i].posY >> 8) + 1,
                                   ++Actor.nextId));
            }
        }
        // 压缩活动对象列表，去掉空位
        if(removed > 0)
        {
            // Later actors are pulled forward in order, so the layer ordering survives. For
            // example, [A,null,B,null,C] with 2 removed becomes [A,B,C] and objectCount drops from
            // 5 to 3.
            int next = 0;
            for(int i = 0; i < objectCount; i++)
            {
                if(activeObjects[i] == null)
                {
                    if(next <= i)
                        next = i + 1;
                    for(; next < objectCount && activeObjects[next] == null; next++) {}
                    if(next == objectCount)
                        break;
                    activeObjects[i] = activeObjects[next];
                    activeObjects[next] = null;
                }
            }
            objectCount -= removed;
            for(int i = 0; i < objectCount; i++)
                drawOrder[i] = i;
        }
        for(int i = 0; i < bulletCount; i++)
            bullets[i].update();
        // The flag is cleared first, so the queued actors are inserted directly into the packed
        // list.
        deferAdds = false;
        for(int i = 0; i < deferredCount; i++)
            insertActor(deferredActors[i], deferredActors[i].layer);
        deferredCount = 0;
    }

    /**
     * 按层级与坐标排序后绘制所有角色和图块。
     */
    private static void drawActors(Graphics graphics)
    {
        // Key layout: layer in bits 28 and up, Y pixel from bit 18, negated X pixel from bit 8,
        // and the low id byte. For example, layer 6, Y 40, X 10, id 3 gives 6<<28 + 40<<18 - 10<<8
        // + 3, so lower layers and smaller Y come first.
        for(int i = 0; i < objectCount; i++)
            drawOrder[i] = i;
        // 排序键：层级、Y 坐标、X 坐标取反、编号低 8 位
        for(int i = 0; i < objectCount; i++)
            sortKeys[i] = (activeObjects[i].layer << 28) + (activeObjects[i].posY >> 8 << 18)
                          + (-activeObjects[i].posX >> 8 << 8) + (activeObjects[i].id & 0xff);
        sortDrawOrder(0, objectCount - 1);
        // Bullets and layer actors at layer 2 or below are drawn before everything else, so they
        // sit behind the sorted actors and tiles.
        for(int i = 0; i < bulletCount; i++)
            bullets[i].draw(graphics);
        for(int i = 0; i < layerActorCount; i++)
        {
            if(layerActors[i].layer <= 2)
                layerActors[i].draw(graphics);
        }
        short[] tiles = cellBuckets[0];
        int tileCount = cellCounts[0];
        int tileIndex = 0;
        // Tiles from bucket 0 are merged in list order. Before each actor of layer 6 or above,
        // every pending tile whose Y (shifted to 8.8) is at or above the actor's posY is drawn.
        // Actors without flag 1 are skipped but still advance this merge.
        for(int i = 0; i < objectCount; i++)
        {
            int order = drawOrder[i];
            Actor actor = activeObjects[order];
            // 先画位于角色上方的图块
            for(; tileIndex < tileCount && tileY[tiles[tileIndex]] << 8 <= actor.posY && actor.layer >= 6; tileIndex++)
                drawTile(graphics, tiles[tileIndex]);
            if(actor.hasFlag(1))
                actor.draw(graphics);
        }
        // Tiles not yet drawn, then foreground tiles (counted by cellCounts[1]), then drawTopLayer
        // are drawn over all actors.
        for(; tileIndex < tileCount; tileIndex++)
            drawTile(graphics, tiles[tileIndex]);
        int foregroundCount = cellCounts[1];
        for(int i = 0; i < foregroundCount; i++)
            drawTile(graphics, foregroundTiles[i]);
        drawTopLayer(graphics);
    }
}
