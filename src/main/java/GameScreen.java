import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core gameplay screen, responsible for both
 * rendering the battlefield and managing all
 * gameplay logic such as player controls,
 * collisions, enemy behavior, and progression.
 */
public final class GameScreen extends Screen {

    public GameScreen(GameCanvas gameCanvas) {
        // Parent initialization
        attach(gameCanvas);
        shake = 0;
        lastY = 10;

        // Load the Y position of each row
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/res/game.jdat"));
            dataInputStream.skip(8);
            for (int i = 0; i < 4; i++) {
                // The 8-byte header is skipped, then the Y of each of the four rows is read. If
                // reading fails, rowYs keeps its previous values.
                TreeNode.rowYs[i] = dataInputStream.readShort();
            }
        } catch (Exception e) {
        }
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }

        superSprites = new AnimationPlayer();  // Gameplay sprites

        defenderCount = 0;
        trapCount = 0;
        spikeCount = 0;
        enemyCount = 0;

        // Release unused resources
        game.sound.releaseAll();
    }

    /**
     * Resets selection-related state and UI elements
     * after switching items.
     */
    private void resetSelection() {
        repaintRegion(0, lastY, 18, lastY + 24);
        refreshStatus();
        isDirty = false;
        cursor.fireDelay = cursor.defaultFireDelay;
        cursor.currentCol = 0;

        // Adjust column based on remaining count
        if (game.itemCounts[selectedItem] > 0) {
            if (selectedItem == 2) {
                cursor.currentCol = 1;
            } else if (selectedItem == 3) {
                cursor.currentCol = 2;
            }
        }
    }

    /**
     * Loads all gameplay-related resources including
     * defenders, enemies, obstacles, and wall systems.
     */
    private void loadStage() {
        DataInputStream enemyStream = null, stageStream = null;

        // Load enemy data
        try {
            enemyStream = new DataInputStream(getClass().getResourceAsStream("/res/enemy.jdat"));
            enemyStream.skip(8);

            // Load stage configuration
            stageStream = new DataInputStream(getClass().getResourceAsStream("/res/stage.jdat"));
            int attempts = stageStream.readInt();
            stageStream.readInt();

            // Skip the data of the preceding stages
            stageStream.skip(attempts * 5 * game.stageIndex);
        } catch (Exception e) {
        }

        // Initialize player vehicle
        cursor = new Vehicle(game, superSprites);

        // Load defenders data
        try {
            // readByte is signed, so a stored value above 127 reads as negative and the group is
            // treated as empty.
            defenderCount = stageStream.readByte();
        } catch (Exception e) {
        }

        // Built whatever the count is, so the stream positions reached by the following reads do
        // not depend on whether this group is empty.
        defenderConfig = new StageConfig(game, superSprites, enemyStream, stageStream);
        if (defenderCount > 0) {
            defenders = new PlayerActor[defenderCount];
            for (int i = 0; i < defenderCount; i++) {
                defenders[i] = new PlayerActor(defenderConfig, i);
                // The first object becomes its own root, and later objects are inserted from it.
                // paint and update walk the list from firstObject.root.
                if (firstObject == null) {
                    firstObject = defenders[i];
                    firstObject.root = firstObject;
                } else {
                    firstObject.insert(defenders[i]);
                }
            }
        } else {
            defenderConfig = null;
        }

        // Load traps data
        try {
            trapCount = stageStream.readByte();
        } catch (Exception e) {
        }

        trapConfig = new StageConfig(game, superSprites, enemyStream, stageStream);
        if (trapCount > 0) {
            traps = new ShotActor[trapCount];
            for (int i = 0; i < trapCount; i++) {
                traps[i] = new ShotActor(trapConfig, i, 1);
                if (firstObject == null) {
                    firstObject = traps[i];
                    firstObject.root = firstObject;
                } else {
                    firstObject.insert(traps[i]);
                }
            }
        } else {
            trapConfig = null;
        }

        // Load spikes data
        try {
            spikeCount = stageStream.readByte();
        } catch (Exception e) {
        }

        spikeConfig = new StageConfig(game, superSprites, enemyStream, stageStream);
        if (spikeCount > 0) {
            spikes = new ShotActor[spikeCount];
            for (int i = 0; i < spikeCount; i++) {
                spikes[i] = new ShotActor(spikeConfig, i, 2);
                if (firstObject == null) {
                    firstObject = spikes[i];
                    firstObject.root = firstObject;
                } else {
                    firstObject.insert(spikes[i]);
                }
            }
        } else {
            spikeConfig = null;
        }

        // Load enemies data
        try {
            enemyCount = stageStream.readByte();
        } catch (Exception e) {
        }

        enemyConfig = new StageConfig(game, superSprites, enemyStream, stageStream);
        if (enemyCount > 0) {
            enemies = new EnemyActor[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new EnemyActor(enemyConfig, i);
                if (firstObject == null) {
                    firstObject = enemies[i];
                    firstObject.root = firstObject;
                } else {
                    firstObject.insert(enemies[i]);
                }
            }
        } else {
            enemyConfig = null;
        }

        // Load gate data
        int bonusHealth = 0;
        try {
            bonusHealth = stageStream.readByte();
        } catch (Exception e) {
        }

        gateConfig = new StageConfig(game, superSprites, enemyStream, stageStream);
        // Extra gate health from the stage record. It also enlarges the divisor used by the gate
        // bar.
        gateConfig.health += bonusHealth; // Apply stage difficulty

        wall = new Enemy(gateConfig);
        wall.spawn();
        wall.row = 2;
        // Row 2 uses the second row Y, rowYs[1].
        wall.y = TreeNode.rowYs[wall.row - 1];

        if (firstObject == null) {
            firstObject = wall;
            firstObject.root = firstObject;
        } else {
            firstObject.insert(wall);
        }
        try {
            enemyStream.close();
            stageStream.close();
        } catch (Exception e) {
        }

        screenCenterX = game.screenWidth >> 1;
    }

    /**
     * Updates the player health bar.
     */
    private void updateCostDisplay() {
        // Set bar width based on remaining player health
        superSprites.sequences[90].groups[0].frames[1].width = (short) (costPerUnit * cursor.hp / Vehicle.defaultHp);
        // costPerUnit holds the full bar width cached in onEnter. frames[1].width is overwritten
        // above, so the cached copy is the only record of the full width. Multiplying before
        // dividing keeps integer precision: with a full width of 60, hp 45 and defaultHp 100,
        // the result is 60 * 45 / 100 = 27.
        invalidate(superSprites.sequences[90].groups[0].getBounds(0, 0));
    }

    /**
     * Requests a repaint of the selected item's count.
     */
    private void refreshStatus() {
        repaintRegion(24, lastY + 5, 60, lastY + 18);
    }

    /**
     * Cleanup when leaving the screen.
     * Releases audio resources unless the next screen is 1.
     */
    public final void onExit() {
        // Audio is kept when the next screen is 1.
        if (game.screenId != 1) {
            game.sound.releaseAll();
        }
    }

    /**
     * Initializes all resources and loads gameplay data
     * when entering the screen.
     */
    public final void onEnter() {
        DataInputStream assetStream = null;

        // Load sprite resources
        superSprites.load("/game.prj", game);
        numberSprites.load("/share.prj", game);

        // Load item configuration table
        itemParams = new int[7][4];
        try {
            assetStream = new DataInputStream(getClass().getResourceAsStream("/res/item.jdat"));
            assetStream.skip(8);  // Skip file header

            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 4; j++) {
                    // Seven records of 8 bytes each after the header. Only the first 4 bytes of
                    // each record are kept.
                    itemParams[i][j] = assetStream.readByte();
                }
                assetStream.skip(4);
            }
        } catch (Exception e) {
        }
        try {
            assetStream.close();
        } catch (Exception e) {
        }

        // Cache full widths of the health bars
        costPerUnit = superSprites.sequences[90].groups[0].frames[1].width;
        wallWidth = superSprites.sequences[90].groups[1].frames[1].width;

        isRenderDirty = false;
        isDirty = false;
        scoreNumber = 0;

        // Initialize freeze effect animation
        selectedFx = SpriteLoader.createFrame(89, 1, 4);
        firefliesCount = 0;
        scoreCounter = 0;

        // Initialize item 6 effect animation
        ipUpFx = SpriteLoader.createDefaultFrame(88);
        isIpUp = false;

        // Initialize stage configuration
        showWarning = 0;
        // Default gate delay in ticks, used when stage2.jdat cannot be read.
        stageNo = 10;
        showStageResult = 0;
        short weatherType = 0;

        try {
            assetStream = new DataInputStream(getClass().getResourceAsStream("/res/stage2.jdat"));

            int attempts = assetStream.readInt();
            assetStream.readInt();

            // Skips the records of earlier stages. With a record length of 6 and stageIndex 3,
            // 18 bytes are skipped.
            assetStream.skip(attempts * game.stageIndex);
            stageNo = assetStream.readShort();
            weatherType = assetStream.readShort();
            weatherType = assetStream.readByte();
        } catch (Exception e) {
        }
        try {
            assetStream.close();
        } catch (Exception e) {
        }

        // Load text resources
        MessageLoader messageLoader = new MessageLoader();
        stageNames = messageLoader.loadMessages("/game.msg", 17);
        itemNames = messageLoader.loadMessages("/game.msg", 8);
        combatLogMessages = messageLoader.loadMessages("/game.msg", 5);
        levelUpMessages = messageLoader.loadMessages("/game.msg", 4);

        // Load stage
        loadStage();

        // Reset game state
        selectedItem = 0;
        currentIp = 0;
        enemyKills = 0;
        gateKills = 0;
        wallKills = 0;
        killCount = 0;
        fireflyCount = 0;

        try {
            // Load background based on weather type
            switch (weatherType) {
                case 0:
                    backgroundImage = Image.createImage("/res/day.png");
                    break;
                case 1:
                    backgroundImage = Image.createImage("/res/dusk.png");
                    break;
                case 2:
                    backgroundImage = Image.createImage("/res/night.png");
                    break;
                default:
                    backgroundImage = Image.createImage("/res/final.png");
            }

            // Load common UI resources
            lifeIcon = Image.createImage("/res/stone.png");
            attackIcon = Image.createImage("/res/attack.png");
        } catch (Exception e) {
        }
    }

    /**
     * Renders the entire game scene including:
     * characters, sprites, UI elements, and effects.
     */
    public final void paint(Graphics g) {
        // Requires onEnter to have run: loadStage always links the gate, so the list is never
        // empty.
        TreeNode currentNode = firstObject.root;

        // Draw background layers
        game.drawImageClipped(g, backgroundImage, 0, 0, false);

        // Wave transition and HUD display
        if (stageNo <= 0) { // Gate has appeared
            // Draw stage indicator on top-right
            numberSprites.sequences[0].groups[game.stageIndex].
                    drawFrames(game.screenWidth - 32, 0, numberSprites.resources, g, false);

            // Draw gate health bar
            superSprites.sequences[90].groups[1].
                    drawFrames(0, 0, superSprites.resources, g, false);
        }

        // Draw player health bar
        superSprites.sequences[90].groups[0].
                drawFrames(0, 0, superSprites.resources, g, false);

        // Draw HUD - items
        numberSprites.sequences[1].groups[selectedItem + 1].
                drawFrames(0, lastY, numberSprites.resources, g, false);

        // Draw selected item count, one digit sprite per character
        char[] digits = String.valueOf(game.itemCounts[selectedItem]).toCharArray();
        int digitX = 24;
        for (int i = 0; i < digits.length; i++) {
            // Groups 0 to 9 of sequence 3 are the digit glyphs. '0' is char 48, so the character
            // '7' selects group 7.
            numberSprites.sequences[3].groups[digits[i] - 48].
                    drawFrames(digitX, lastY + 5, numberSprites.resources, g, false);
            digitX += 8;
        }

        // Draw freeze effect
        if (firefliesCount > 0) {
            selectedFx[3] = 1;
            superSprites.paint(game.screenWidth >> 1, 255, g, selectedFx);
        }

        // Temporarily change screen height to draw entire vehicle
        short oldScreenHeight = game.screenHeight;
        // Drawing is clipped to screenHeight, so it is raised to 255 so the vehicle and the
        // objects near the bottom are not cut off. Everything up to the life icon is drawn under
        // this height. There must be no return before it is restored below.
        game.screenHeight = 255;

        for (; currentNode != null; currentNode = currentNode.next) {
            // Skip removed nodes
            if (currentNode.state == 3) {
                continue;
            }

            switch (currentNode.kind) {
                case 0: { // Defender
                    PlayerActor actor = defenders[currentNode.index];
                    AnimationPlayer context2 = actor.config.animations;
                    switch (actor.state) {
                        case 0:
                            actor.walkFrames[actor.row][3] = 1;
                            context2.paint(actor.x, actor.y, g, actor.walkFrames[actor.row]);
                            break;
                        case 1:
                            // Defenders above row 1 have no death animation here and are removed
                            // at once.
                            if (actor.row > 1) {
                                actor.state = 3;
                                break;
                            }
                            actor.dieFrames[actor.row][3] = 1;
                            context2.paint(actor.x, actor.y, g, actor.dieFrames[actor.row]);
                            if (context2.isDone(actor.dieFrames[actor.row])) {
                                actor.state = 3;
                                SpriteLoader.resetFrame(actor.dieFrames[actor.row]);
                            }
                            break;
                        case 2:
                            if (actor.row <= 1) {
                                actor.throwFrames[actor.row][3] = 1;
                                context2.paint(actor.x, actor.y, g, actor.throwFrames[actor.row]);
                                if (context2.isDone(actor.throwFrames[actor.row])) {
                                    // Start the landing effect
                                    actor.landRow = actor.row;
                                    // The landing x is stored minus the current offsetX, and
                                    // update adds offsetX back for the range check. With x
                                    // 100 and offsetX 20, landX becomes 80 and the check uses 100
                                    // again.
                                    actor.landX = actor.x - context2.resources.offsetX;
                                    actor.state = 0;
                                    SpriteLoader.resetFrame(actor.landFrames[actor.row]);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 1:  // Trap
                    traps[currentNode.index].render(g);
                    break;
                case 2:  // Spike
                    spikes[currentNode.index].render(g);
                    break;
                case 3: { // Enemy
                    EnemyActor actor = enemies[currentNode.index];
                    AnimationPlayer context2 = actor.config.animations;
                    // Enemies start at row 2, so row 2 maps to frame row 0. Only that row has
                    // an attack animation.
                    int frameRow = actor.row - 2;
                    switch (actor.state) {
                        case 0:
                            actor.walkFrames[frameRow][3] = 1;
                            context2.paint(actor.x, actor.y, g, actor.walkFrames[frameRow]);
                            if (actor.hurt) {
                                context2.paint(actor.x, actor.y, g, actor.hurtFrames[frameRow]);
                            }
                            break;
                        case 1:
                            actor.dieFrames[frameRow][3] = 1;
                            context2.paint(actor.x, actor.y, g, actor.dieFrames[frameRow]);
                            if (context2.isDone(actor.dieFrames[frameRow])) {
                                actor.state = 3;
                                SpriteLoader.resetFrame(actor.dieFrames[frameRow]);
                            }
                            break;
                        case 2:
                            if (frameRow <= 0) {
                                actor.attackFrame[3] = 1;
                                context2.paint(actor.x, actor.y, g, actor.attackFrame);
                                if (actor.hurt) {
                                    context2.paint(actor.x, actor.y, g, actor.hurtFrames[frameRow]);
                                }
                                if (context2.isDone(actor.attackFrame)) {
                                    // Start the projectile effect
                                    actor.shooting = true;
                                    // Same x bookkeeping as the defender landing effect: update
                                    // adds offsetX back to shotX.
                                    actor.shotX = actor.x - context2.resources.offsetX;
                                    actor.state = 0;
                                    SpriteLoader.resetFrame(actor.shotFrame);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 4:  // Gate
                    // The gate is only drawn once the delay has run out.
                    if (stageNo <= 0) {
                        AnimationPlayer context2 = wall.config.animations;
                        switch (wall.state) {
                            case 0:
                                wall.moveFrames[wall.facing][3] = 1;
                                context2.paint(wall.x, wall.y, g, wall.moveFrames[wall.facing]);
                                break;
                            case 1:
                                wall.dieFrames[wall.facing][3] = 1;
                                context2.paint(wall.x, wall.y, g, wall.dieFrames[wall.facing]);
                                if (context2.isDone(wall.dieFrames[wall.facing])) {
                                    wall.state = 3;
                                    SpriteLoader.resetFrame(wall.dieFrames[wall.facing]);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Draw the vehicle at its current row
        superSprites.sequences[8].groups[0].
                drawFrames(cursor.x,
                TreeNode.rowYs[cursor.currentRow],
                superSprites.resources,
                g,
                true);

        // Draw the vehicle's shots
        for (int i = 0; i < cursor.slotCount; i++) {
            if (cursor.slotRow[i] >= 0) {
                short[] flightFrame = cursor.shotFrames[cursor.slotType[i]][cursor.slotRow[i]][i];
                short[] impactFrame = cursor.impactFrames[cursor.slotType[i]][cursor.slotRow[i]][i];
                if (cursor.animations.isDone(flightFrame)) {
                    impactFrame[3] = 1;
                    if (cursor.slotType[i] != 2) {
                        cursor.animations.paint(cursor.slotX[i], 128, g, impactFrame);
                    } else {
                        // Type 2 impacts are drawn on the shot's row. The others are drawn at y
                        // 128.
                        cursor.animations.paint(cursor.slotX[i] + cursor.animations.resources.offsetX, TreeNode.rowYs[cursor.slotRow[i]], g, impactFrame);
                    }
                    if (cursor.animations.isDone(impactFrame)) {
                        // Frees the slot. The update loop skips slots with a negative row.
                        cursor.slotRow[i] = -1;
                    }
                } else {
                    flightFrame[3] = 1;
                    cursor.animations.paint(cursor.slotX[i], 128, g, flightFrame);
                }
            }
        }

        // Draw item 6 effect
        if (isIpUp) {
            superSprites.paint(0, 0, g, ipUpFx);

            // Check if animation is completely finished
            if (superSprites.isDone(ipUpFx)) {
                // Get the specific sprite group data from the animation table
                SpriteLoader localResult = superSprites.sequences[ipUpFx[0]];
                // Calculate the total bounding box that encompasses all frames in the group
                Rect outerRect = null;
                // The bounds of every group in the sequence are merged into one rect, so the whole
                // effect area is repainted. An empty sequence repaints an empty rect.
                if (localResult.count < 1) {
                    outerRect = new Rect();
                } else {
                    outerRect = localResult.groups[0].getBounds(0, 0);

                    // Loop through the rest of the assembly to expand the bounding box
                    for (short i = 1; i < localResult.count; i++) {
                        Rect r = localResult.groups[i].getBounds(0, 0);
                        // Keep the smallest x/y and the largest x/y to form the "union" rect
                        outerRect.left = Math.min(outerRect.left, r.left);
                        outerRect.top = Math.min(outerRect.top, r.top);
                        outerRect.right = Math.max(outerRect.right, r.right);
                        outerRect.bottom = Math.max(outerRect.bottom, r.bottom);
                    }
                }
                invalidate(outerRect);
                isIpUp = false;
            }
        }

        // Draw life icon
        game.drawImageClipped(g, lifeIcon, 0, 252, false);

        // Restore original screen height
        game.screenHeight = oldScreenHeight;

        // Vehicle animation by state
        switch (cursor.state) {
            case 0:
                cursor.idleFrames[cursor.currentRow][2] = 8;
                cursor.idleFrames[cursor.currentRow][3] = 1;
                cursor.animations.paint(cursor.x, cursor.y, g, cursor.idleFrames[cursor.currentRow]);
                break;
            case 1:
                cursor.idleFrames[cursor.currentRow][2] = 4;
                cursor.animations.paint(cursor.x, cursor.y, g, cursor.idleFrames[cursor.currentRow]);
                // State 1 lasts a single paint and then returns to state 0.
                cursor.state = 0;
                break;
            case 2:  // HURT - Hit animation
                cursor.hitFrames[cursor.currentRow][3] = 1;
                cursor.animations.paint(cursor.x, cursor.y, g, cursor.hitFrames[cursor.currentRow]);
                if (cursor.animations.isDone(cursor.hitFrames[cursor.currentRow])) {
                    cursor.setState(0); // Return to normal state after animation finishes
                }
                break;
            default:
                break;
        }

        // The cursor overlay is hidden while the hurt animation plays.
        if (cursor.state != 2) { // Not hurt
            cursor.aimFrames[cursor.currentCol][cursor.currentRow][3] = 1;
            cursor.animations.paint(cursor.x, cursor.y, g, cursor.aimFrames[cursor.currentCol][cursor.currentRow]);
        }

        // Draw defender landing effects
        for (int i = 0; i < defenderCount; i++) {
            PlayerActor defender = defenders[i];
            Graphics g1 = g;
            PlayerActor actor = defender;

            if (defender.landRow != -1) {
                AnimationPlayer context2 = actor.config.animations;
                actor.landFrames[actor.landRow][3] = 1;

                context2.paint(actor.landX, 160, g1, actor.landFrames[actor.landRow]);
                if (context2.isDone(actor.landFrames[actor.landRow])) {
                    actor.landRow = -1; // Reset after effect finishes
                }
            }
        }

        // Draw enemy projectile effects
        for (int i = 0; i < enemyCount; i++) {
            EnemyActor enemy = enemies[i];
            Graphics g1 = g;
            EnemyActor actor = enemy;

            if (enemy.shooting) {
                AnimationPlayer context2 = actor.config.animations;
                actor.shotFrame[3] = 1;
                context2.paint(actor.shotX, 160, g1, actor.shotFrame);
                if (context2.isDone(actor.shotFrame)) {
                    actor.shooting = false;
                }
            }
        }

        numberSprites.sequences[2].groups[3].
                drawFrames(0, 0, numberSprites.resources, g, false);

        numberSprites.sequences[2].groups[0].
                drawFrames(game.screenWidth - 31, 0, numberSprites.resources, g, false);

        // ========== Overlay Effects ==========
        if (showWarning > 0) {       // Hit by a trap or spike
            // Draw red background overlay
            g.setColor(255, 0, 0); // Red color
            game.fillClippedRect(g, new Rect(0, 0, game.screenWidth, game.screenHeight), true);
            g.setColor(255, 255, 255); // Reset to white

            int centerY = game.screenHeight >> 1;

            // Draw attack icon centered
            game.drawImageClipped(g, attackIcon,
                    (game.screenWidth - attackIcon.getWidth()) >> 1,
                    (game.screenHeight - attackIcon.getHeight()) >> 1,
                    true);

            // Draw text message above icon (from text resources)
            int textY = centerY - (g.getFont().getHeight() + (attackIcon.getHeight() >> 1));
            // 1 | 16 is HCENTER | TOP in MIDP Graphics, so the text is centered on screenCenterX.
            game.drawText(g, itemNames[0], screenCenterX, textY, 1 | 16);
            game.addRedrawArea(0, textY, game.screenWidth, textY + g.getFont().getHeight());
        }
        if (scoreCounter > 0) {      // Freeze message
            // Center the text vertically on screen
            int startY = (game.screenHeight - g.getFont().getHeight() * stageNames.length) >> 1;
            g.setColor(255, 255, 255);
            // 17 is HCENTER | TOP, so each line is centered horizontally.
            game.drawLines(g, stageNames, 0, stageNames.length, 0, screenCenterX, startY, 17);
            game.addRedrawArea(0, startY, game.screenWidth, startY + g.getFont().getHeight() * stageNames.length);
        }
        if (isRenderDirty) {  // Full screen damage effect
            // Draw red background overlay
            g.setColor(255, 0, 0);
            game.fillClippedRect(g, new Rect(0, 0, game.screenWidth, game.screenHeight), true);
            isRenderDirty = false;
        }
        if (showStageResult > 0) {    // Stage intro message
            g.setColor(0, 64, 128);
            game.fillClippedRect(g, new Rect(0, 0, game.screenWidth, 90), true);

            // Draw stage icon (from sprite group 0)
            numberSprites.sequences[0].groups[game.stageIndex].
                    drawFrames(6, 3, numberSprites.resources, g, false);

            // Draw stage title (orange text)
            g.setColor(224, 160, 64);
            game.drawLines(g, levelUpMessages, game.stageIndex << 1, 2, 0, 40, 3, 20);

            // Draw hint messages (yellow text)
            g.setColor(224, 224, 128);
            game.drawLines(g, combatLogMessages, game.stageIndex * 3, 3, 0, 6, 45, 20);
        }
    }

    /**
     * Updates game logic every frame including:
     * player input, enemy actions, collisions,
     * and state transitions.
     */
    public final void update() {
        // Game over waits until the trap warning and the red flash have ended, so the last hit is
        // shown first. isRenderDirty is cleared only in paint, so at least one paint must follow a
        // hit.
        if (cursor.hp <= 0 && showWarning <= 0 && !isRenderDirty) {
            game.screenId = 12;  // Game over screen
            finished = true;
            return;
        }
        // State 3 is set in paint when the gate's death animation ends, so the results screen is
        // entered only after that animation has played out.
        if (wall.state == 3) {
            game.screenId = 9;
            // Store battle results
            game.earned = currentIp;
            game.trapKills = wallKills;
            game.enemyKills = enemyKills;
            game.spikeKills = gateKills;
            game.defenderKills = killCount;
            game.hitsTaken = fireflyCount;
            finished = true;
            return;
        }

        // Alias for item counts array
        int[] counts = game.itemCounts;

        // Shield timer
        if (scoreNumber > 0) {
            scoreNumber--;
        }

        // Freeze effect timer
        if (firefliesCount > 0) {
            firefliesCount--;
            if (firefliesCount == 0) {    // Effect expired
                // Take the bonus back from all steer delays
                int slowdown = itemParams[4][1];
                if (defenderConfig != null) {
                    defenderConfig.steerDelay -= slowdown;
                }
                if (trapConfig != null) {
                    trapConfig.steerDelay -= slowdown;
                }
                if (spikeConfig != null) {
                    spikeConfig.steerDelay -= slowdown;
                }
                if (enemyConfig != null) {
                    enemyConfig.steerDelay -= slowdown;
                }
                if (gateConfig != null) {
                    gateConfig.steerDelay -= slowdown;
                }
            }
        }
        if (scoreCounter > 0) {
            scoreCounter--;
        }
        if (showWarning > 0) {
            showWarning--;
        }

        // Delay before the gate appears
        if (stageNo > 0) {
            stageNo--;
            if (stageNo == 0)  // Gate appears
            {
                showStageResult = 10;  // Intro display duration
                game.fullRedraw = true;

                // Halve all steer delays
                if (defenderConfig != null) {
                    // Integer halving drops odd remainders: a delay of 5 becomes 2. The gate
                    // config is not halved.
                    defenderConfig.steerDelay >>= 1;
                }
                if (trapConfig != null) {
                    trapConfig.steerDelay >>= 1;
                }
                if (spikeConfig != null) {
                    spikeConfig.steerDelay >>= 1;
                }
                if (enemyConfig != null) {
                    enemyConfig.steerDelay >>= 1;
                }
            }
        }

        // Stage intro display timer
        if (showStageResult > 0) {
            showStageResult--;
        }

        // ========== Input Handling ==========
        if (isPressed(18)) {
            game.screenId = 11;

            // Clear sprite caches before switching
            superSprites.resources.clearImages();
            numberSprites.resources.clearImages();

            // Show the screen for the selected item and take the returned selection
            selectedItem = new StageScreen(game, selectedItem).run();

            // Return to battle screen
            game.screenId = 2;
            resetSelection();
            return;
        } else if (isPressed(17)) {   // Back to main menu
            // Clear sprite caches before switching
            superSprites.resources.clearImages();
            numberSprites.resources.clearImages();

            // Show confirmation dialog (type 100)
            finished = (new DialogScreen(game, 100)).run() == 1; // Run dialog and check result

            if (finished) // If confirmed, set the main menu screen
            {
                game.screenId = 1;  // Main menu
            }
            return;
        }

        // Item selection with bounds wrapping
        if (isPressed(1)) { // Move selection up
            // Eight items, 0 to 7, wrap in both directions. itemCounts is indexed by selectedItem,
            // so it needs at least 8 entries.
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = 7;  // Wrap to last item
            }
            resetSelection();
        } else if (isPressed(3)) {    // Move selection down
            selectedItem++;
            if (selectedItem >= 8) {
                selectedItem = 0;  // Wrap to first item
            }
            resetSelection();
        }

        // ========== Item Usage (Center Key) ==========
        if (isPressed(12)) {
            // Use selected item if available, otherwise attack
            int itemType = 0;
            if (counts[selectedItem] > 0) {
                itemType = selectedItem;
            }

            switch (itemType) {
                case 0: // Attack
                    cursor.tryFire();
                    break;
                case 1: // Multi-shot mode
                    // Multi-shot stays on after the toggle. The block below then spends one unit
                    // of item 1 per successful shot. resetSelection turns it off and restores the
                    // default fire delay.
                    isDirty = !isDirty;
                    cursor.fireDelay = 2;
                    break;
                case 2:
                case 3:
                    if (cursor.tryFire()) {
                        // Consume stock
                        if (--counts[itemType] <= 0) {
                            cursor.currentCol = 0;  // Fallback to normal attack
                        }
                        refreshStatus();
                    }
                    break;
                case 4: // Shield (temporary)
                    if (scoreNumber > 0) {
                        // Already active - just fire
                        cursor.tryFire();
                    } else {
                        // Activate shield
                        scoreNumber = itemParams[itemType - 1][0];
                        counts[itemType]--;
                        refreshStatus();
                    }
                    break;
                case 5: // Freeze enemies
                    if (firefliesCount > 0) {
                        // Already active - just fire
                        cursor.tryFire();
                    } else {
                        // Activate freeze
                        firefliesCount = itemParams[itemType - 1][0];
                        scoreCounter = itemParams[itemType - 1][2];
                        counts[itemType]--;

                        // Add the delay bonus to all sprites
                        int slowdown = itemParams[itemType - 1][1];
                        if (defenderConfig != null) {
                            defenderConfig.steerDelay += slowdown;
                        }
                        if (trapConfig != null) {
                            trapConfig.steerDelay += slowdown;
                        }
                        if (spikeConfig != null) {
                            spikeConfig.steerDelay += slowdown;
                        }
                        if (enemyConfig != null) {
                            enemyConfig.steerDelay += slowdown;
                        }
                        if (gateConfig != null) {
                            gateConfig.steerDelay += slowdown;
                        }
                        refreshStatus();
                    }
                    break;
                case 6:
                    if (isIpUp) {
                        // Already active - just fire
                        cursor.tryFire();
                    } else {
                        // Start the effect animation
                        isIpUp = true;
                        SpriteLoader.resetFrame(ipUpFx);
                        counts[itemType]--;
                    }
                    break;
                case 7: // Heal player
                    cursor.hp += itemParams[itemType - 1][0];
                    counts[7]--;
                    refreshStatus();
                    updateCostDisplay();
                    break;
            }
        }

        // ========== Multi-Shot Mode ==========
        if (isDirty) {
            // tryFire is not attempted once the stock is empty, and the toggle stays on until the
            // selection changes.
            if (counts[1] > 0 && cursor.tryFire()) {
                counts[1]--;
                refreshStatus();
            }
        }

        // Movement while the key is held
        if (wasPressed(15)) {
            cursor.moveY(-step);
        } else if (wasPressed(16)) {
            cursor.moveY(step);
        }

        // Row selection
        if (wasPressed(13)) {
            if (cursor.currentRow < 3)  // Maximum row index is 3 (4 rows total)
            {
                cursor.currentRow++;
            }
        } else if (wasPressed(14)) {
            if (cursor.currentRow > 0)  // Minimum row index is 0
            {
                cursor.currentRow--;
            }
        }

        // Vehicle cooldown timer
        if (cursor.cooldown > 0) {
            cursor.cooldown--;
        }

        // Vehicle shots
        int[] rows = cursor.slotRow;    // Row of each shot (-1 = inactive)
        int[] xPositions = cursor.slotX;    // X position for each shot
        int[] types = cursor.slotType;    // Type of each shot

        for (int i = 0; i < cursor.slotCount; i++) {
            int row = rows[i];
            if (row < 0) {
                continue;  // Skip inactive shots
            }

            int type = types[i];
            int offset = -1;    // Hit detection range (-1 = no hit)
            boolean kill = false;     // Hit from the finished animation

            // Get shot animation frames
            short[] frame1 = cursor.shotFrames[type][row][i];

            if (!superSprites.isDone(frame1)) {
                // Hit on the second-to-last frame
                if (frame1[4] == superSprites.sequences[frame1[0]].count - 2) {
                    offset = itemParams[type][1];   // Hit detection range
                }
            } else if (type == 1 && row <= 1) {
                offset = itemParams[type][row + 2];
                kill = true;
            }

            if (offset != -1) {
                // Check against all nodes for collision
                TreeNode defender = firstObject.root;
                while (defender != null) {
                    int adjustedX = xPositions[i] + superSprites.resources.offsetX;    // Adjusted X position

                    // Only nodes not in state 1 or 3, on the same row and within range
                    boolean hit = false;
                    // Targets that are dying (state 1) or removed (state 3) can no longer be hit.
                    if (defender.state != 1 && defender.state != 3)
                    {
                        if (row == defender.row)  // Same row check
                        {
                            // Overlap test between the target span x ± hitWidths[row] and the
                            // shot span adjustedX ± offset. For example, x 100, hitWidths 10,
                            // shot x 115 and offset 6 gives 110 >= 109 and 90 <= 121, which is a
                            // hit.
                            if (defender.x + defender.config.hitWidths[row] >= adjustedX - offset && defender.x - defender.config.hitWidths[row] <= adjustedX + offset) {
                                hit = true;
                            }
                        }
                    }

                    // Apply damage and check for kills
                    if (hit) {
                        // Attack the target based on its type
                        switch (defender.kind) {
                            case 0: // Defender
                                if (defenders[defender.index].takeDamage(itemParams[type][0])) {
                                    killCount++;
                                    currentIp += defenderConfig.reward;
                                }
                                break;
                            case 1: // Trap
                                if (!kill && traps[defender.index].takeDamage(itemParams[type][0], type == 1)) {
                                    wallKills++;
                                    currentIp += trapConfig.reward;
                                }
                                break;
                            case 2: // Spike
                                if (!kill && spikes[defender.index].takeDamage(itemParams[type][0], type == 1)) {
                                    gateKills++;
                                    currentIp += spikeConfig.reward;
                                }
                                break;
                            case 3: // Enemy
                                if (!kill && enemies[defender.index].takeDamage(itemParams[type][0], type == 1)) {
                                    enemyKills++;
                                    currentIp += enemyConfig.reward;
                                }
                                break;
                            case 4: // Gate
                                if (stageNo <= 0 && !kill) // Gate has appeared
                                {
                                    if (wall.consumeEnergy(itemParams[type][0])) {
                                        currentIp += gateConfig.reward;
                                    }
                                }
                                // Update gate health bar
                                superSprites.sequences[90].groups[1].frames[1].width = (short) (wallWidth * wall.energy / gateConfig.health);
                                invalidate(superSprites.sequences[90].groups[1].getBounds(0, 0));
                                break;
                            default:
                                break;
                        }
                    }
                    // Move to next node in the list
                    defender = defender.next;
                }
            }
        }

        // ========== Enemy Attack Logic ==========
        int enemyProjectilePower = 0;
        boolean impact = false;

        // Item 6 effect deals damage on its second-to-last frame
        if (ipUpFx[4] == superSprites.sequences[ipUpFx[0]].count - 2) {
            enemyProjectilePower = itemParams[5][0];
        }

        // Defender Update Loop
        for (int i = 0; i < defenderCount; i++) {
            // The shield only blocks this damage check. The item 6 damage and the tick below still
            // run.
            if (scoreNumber <= 0) {
                PlayerActor defender = defenders[i];
                Vehicle cursor = this.cursor;
                boolean hit = false;
                if (defender.landRow != -1) {
                    short[] frame1 = defender.landFrames[defender.landRow];
                    int adjustedX = defender.landX + defender.config.animations.resources.offsetX;
                    // Check horizontal range
                    if (adjustedX <= cursor.x + Vehicle.hitRange && adjustedX >= cursor.x - Vehicle.hitRange) {
                        // Check if frame reached impact frame (second-to-last frame)
                        if (frame1[4] == defender.config.animations.sequences[frame1[0]].count - 2) {
                            // Damage the player
                            if (cursor.hp > defender.config.damage) {
                                cursor.hp -= defender.config.damage;
                            } else {
                                cursor.hp = 0;    // Prevent negative health
                            }
                            hit = true;
                        }
                    }
                }

                // Handle impact effect
                if (hit) {
                    impact = true;
                    isRenderDirty = true;
                    game.fullRedraw = true;
                }
            }
            if (enemyProjectilePower > 0 && defenders[i].takeDamage(enemyProjectilePower)) {
                killCount++;
                currentIp += defenderConfig.reward;
            }

            // Update defender (stopped while frozen)
            if (firefliesCount <= 0) {
                defenders[i].tick(cursor);
            }
        }

        // Trap Update Loop
        for (int i = 0; i < trapCount; i++) {
            // Check trap hitting the player
            if (traps[i].collide(cursor)) {
                impact = true;
                // Each trap or spike contact restarts a 5-tick warning and adds one to the hit
                // total reported in the results.
                showWarning = 5;
                fireflyCount++;
            }
            if (enemyProjectilePower > 0 && traps[i].takeDamage(enemyProjectilePower, true)) {
                wallKills++;
                currentIp += trapConfig.reward;
            }
            if (firefliesCount <= 0) {
                traps[i].tick(cursor);
            }
        }

        // Spike Update Loop
        for (int i = 0; i < spikeCount; i++) {
            // Check spike hitting the player
            if (spikes[i].collide(cursor)) {
                impact = true;
                showWarning = 5;
                fireflyCount++;
            }
            if (enemyProjectilePower > 0 && spikes[i].takeDamage(enemyProjectilePower, true)) {
                gateKills++;
                currentIp += spikeConfig.reward;
            }
            if (firefliesCount <= 0) {
                spikes[i].tick(cursor);
            }
        }

        // Enemy Update Loop
        for (int i = 0; i < enemyCount; i++) {
            if (scoreNumber <= 0) {
                EnemyActor enemy = enemies[i];
                Vehicle cursor = this.cursor;
                boolean hit = false;
                if (enemy.shooting) {
                    short[] frame1 = enemy.shotFrame;
                    int adjustedX = enemy.shotX + enemy.config.animations.resources.offsetX;
                    // Check horizontal range
                    if (adjustedX <= cursor.x + Vehicle.hitRange && adjustedX >= cursor.x - Vehicle.hitRange) {
                        // Check if frame reached impact frame (second-to-last frame)
                        if (frame1[4] == enemy.config.animations.sequences[frame1[0]].count - 2) {
                            // Damage the player
                            if (cursor.hp > enemy.config.damage) {
                                cursor.hp -= enemy.config.damage;
                            } else {
                                cursor.hp = 0;    // Prevent negative health
                            }
                            hit = true;
                        }
                    }
                }
                if (hit) {
                    impact = true;
                    isRenderDirty = true;
                    game.fullRedraw = true;
                }
            }
            if (enemyProjectilePower > 0 && enemies[i].takeDamage(enemyProjectilePower, true)) {
                enemyKills++;
                currentIp += enemyConfig.reward;
            }
            // Update enemy (stopped while frozen)
            if (firefliesCount <= 0) {
                enemies[i].tick(cursor);
            }
        }

        // Gate Update (only after it has appeared)
        if (stageNo <= 0) {
            if (enemyProjectilePower > 0 && wall.consumeEnergy(enemyProjectilePower)) {
                currentIp += gateConfig.reward;
            }
            // The gate only moves once it has appeared.
            wall.tick(cursor);
        }

        // Update player health bar if the player was hit
        if (impact) {
            // The bar is redrawn only on frames where the player took damage.
            updateCostDisplay();
        }
    }

    // ========== Game State Variables ==========
    private AnimationPlayer superSprites, numberSprites = new AnimationPlayer();  // Animation systems for different sprite types

    // ========== Input/Control Variables ==========
    private byte step = 2;    // Movement per step

    // ========== Player/Vehicle Variables ==========
    private Vehicle cursor;    // Player vehicle (main character)

    // ========== Item/Combat Variables ==========
    private int selectedItem;    // Currently selected item index
    private int itemParams[][];    // Item configuration parameters [item][stat] (cooldown, power, duration, etc.)
    private short selectedFx[];   // Animation frame data for the freeze effect
    private boolean isDirty;     // Multi-shot mode active flag
    private int scoreCounter;    // Freeze message display timer
    private int scoreNumber;    // Shield effect timer

    // ========== Battle State Variables ==========
    private int killCount; // Defender kills
    private int fireflyCount;  // Times hit by traps and spikes
    private int wallKills; // Trap kills
    private int enemyKills; // Enemy kills
    private int gateKills; // Spike kills
    private int currentIp; // Current currency/IP (from defeating enemies)
    private int stageNo; // Delay before the gate appears
    private int firefliesCount;    // Freeze effect timer
    private boolean isIpUp;     // Item 6 effect animation active flag
    private short ipUpFx[];    // Animation frame data for the item 6 effect

    // ========== Animation Data Variables ==========
    private int showWarning;    // Hit warning display timer

    // ========== Object Systems ==========
    private StageConfig gateConfig, defenderConfig, trapConfig, spikeConfig, enemyConfig;  // Configuration for each sprite type
    private Enemy wall; // Gate
    private TreeNode firstObject;    // Linked list head
    private PlayerActor[] defenders;    // Defender sprites
    private int defenderCount;    // Defender sprite count
    private ShotActor[] traps;    // Trap sprites
    private int trapCount;    // Trap sprite count
    private ShotActor[] spikes;    // Spike sprites
    private int spikeCount;    // Spike sprite count
    private EnemyActor enemies[];    // Enemy sprites
    private int enemyCount;    // Enemy sprite count

    // ========== UI/Display Variables ==========
    private Image backgroundImage;    // Background image (weather-based)
    private Image lifeIcon;    // Stone image
    private Image attackIcon;    // Hit warning icon
    private String[] stageNames;    // Freeze message text
    private String[] itemNames;    // Hit warning text
    private String[] combatLogMessages;    // Stage hint text
    private String[] levelUpMessages;    // Stage title text
    private int lastY;    // Y position of the item HUD
    private int costPerUnit, wallWidth;    // Full widths of the player and gate health bars (pixels)
    private int shake;    // Set once, not read
    private int screenCenterX;   // Horizontal screen center for centered text
    private boolean isRenderDirty;  // Player hit (red flash)
    private int showStageResult;   // Stage intro display timer
}
