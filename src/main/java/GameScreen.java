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
        itemHudY = 10;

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

        gameSprites = new AnimationPlayer();  // Gameplay sprites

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
        repaintRegion(0, itemHudY, 18, itemHudY + 24);
        refreshItemCount();
        rapidFire = false;
        vehicle.fireDelay = vehicle.defaultFireDelay;
        vehicle.currentCol = 0;

        // Adjust column based on remaining count
        if (game.itemCounts[selectedItem] > 0) {
            if (selectedItem == 2) {
                vehicle.currentCol = 1;
            } else if (selectedItem == 3) {
                vehicle.currentCol = 2;
            }
        }
    }

    /**
     * Loads all gameplay-related resources including
     * defenders, enemies, obstacles, and the gate.
     */
    private void loadStage() {
        DataInputStream enemyStream = null, stageStream = null;

        // Load enemy data
        try {
            enemyStream = new DataInputStream(getClass().getResourceAsStream("/res/enemy.jdat"));
            enemyStream.skip(8);

            // Load stage configuration
            stageStream = new DataInputStream(getClass().getResourceAsStream("/res/stage.jdat"));
            int recordLength = stageStream.readInt();
            stageStream.readInt();

            // Skip the data of the preceding stages
            stageStream.skip(recordLength * 5 * game.stageIndex);
        } catch (Exception e) {
        }

        // Initialize player vehicle
        vehicle = new Vehicle(game, gameSprites);

        // Load defenders data
        try {
            // readByte is signed, so a stored value above 127 reads as negative and the group is
            // treated as empty.
            defenderCount = stageStream.readByte();
        } catch (Exception e) {
        }

        // Built whatever the count is, so the stream positions reached by the following reads do
        // not depend on whether this group is empty.
        defenderConfig = new StageConfig(game, gameSprites, enemyStream, stageStream);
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

        trapConfig = new StageConfig(game, gameSprites, enemyStream, stageStream);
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

        spikeConfig = new StageConfig(game, gameSprites, enemyStream, stageStream);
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

        enemyConfig = new StageConfig(game, gameSprites, enemyStream, stageStream);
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

        gateConfig = new StageConfig(game, gameSprites, enemyStream, stageStream);
        // Extra gate health from the stage record. It also enlarges the divisor used by the gate
        // bar.
        gateConfig.health += bonusHealth; // Apply stage difficulty

        gate = new Enemy(gateConfig);
        gate.spawn();
        gate.row = 2;
        // Row 2 uses the second row Y, rowYs[1].
        gate.y = TreeNode.rowYs[gate.row - 1];

        if (firstObject == null) {
            firstObject = gate;
            firstObject.root = firstObject;
        } else {
            firstObject.insert(gate);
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
    private void updateHealthBar() {
        // Set bar width based on remaining player health
        gameSprites.sequences[90].groups[0].frames[1].width = (short) (hpBarWidth * vehicle.hp / Vehicle.defaultHp);
        // hpBarWidth holds the full bar width cached in onEnter. frames[1].width is overwritten
        // above, so the cached copy is the only record of the full width. Multiplying before
        // dividing keeps integer precision: with a full width of 60, hp 45 and defaultHp 100,
        // the result is 60 * 45 / 100 = 27.
        invalidate(gameSprites.sequences[90].groups[0].getBounds(0, 0));
    }

    /**
     * Requests a repaint of the selected item's count.
     */
    private void refreshItemCount() {
        repaintRegion(24, itemHudY + 5, 60, itemHudY + 18);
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
        gameSprites.load("/game.prj", game);
        shareSprites.load("/share.prj", game);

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
        hpBarWidth = gameSprites.sequences[90].groups[0].frames[1].width;
        gateBarWidth = gameSprites.sequences[90].groups[1].frames[1].width;

        hitFlash = false;
        rapidFire = false;
        shieldTimer = 0;

        // Initialize freeze effect animation
        freezeFx = SpriteLoader.createFrame(89, 1, 4);
        freezeTimer = 0;
        freezeMessageTimer = 0;

        // Initialize item 6 effect animation
        stormFx = SpriteLoader.createDefaultFrame(88);
        stormActive = false;

        // Initialize stage configuration
        warningTimer = 0;
        // Default gate delay in ticks, used when stage2.jdat cannot be read.
        gateDelay = 10;
        introTimer = 0;
        short weatherType = 0;

        try {
            assetStream = new DataInputStream(getClass().getResourceAsStream("/res/stage2.jdat"));

            int recordLength = assetStream.readInt();
            assetStream.readInt();

            // Skips the records of earlier stages. With a record length of 6 and stageIndex 3,
            // 18 bytes are skipped.
            assetStream.skip(recordLength * game.stageIndex);
            gateDelay = assetStream.readShort();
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
        freezeMessage = messageLoader.loadMessages("/game.msg", 17);
        warningMessage = messageLoader.loadMessages("/game.msg", 8);
        stageHints = messageLoader.loadMessages("/game.msg", 5);
        stageTitles = messageLoader.loadMessages("/game.msg", 4);

        // Load stage
        loadStage();

        // Reset game state
        selectedItem = 0;
        earned = 0;
        enemyKills = 0;
        spikeKills = 0;
        trapKills = 0;
        defenderKills = 0;
        hitsTaken = 0;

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
        if (gateDelay <= 0) { // Gate has appeared
            // Draw stage indicator on top-right
            shareSprites.sequences[0].groups[game.stageIndex].
                    drawFrames(game.screenWidth - 32, 0, shareSprites.resources, g, false);

            // Draw gate health bar
            gameSprites.sequences[90].groups[1].
                    drawFrames(0, 0, gameSprites.resources, g, false);
        }

        // Draw player health bar
        gameSprites.sequences[90].groups[0].
                drawFrames(0, 0, gameSprites.resources, g, false);

        // Draw HUD - items
        shareSprites.sequences[1].groups[selectedItem + 1].
                drawFrames(0, itemHudY, shareSprites.resources, g, false);

        // Draw selected item count, one digit sprite per character
        char[] digits = String.valueOf(game.itemCounts[selectedItem]).toCharArray();
        int digitX = 24;
        for (int i = 0; i < digits.length; i++) {
            // Groups 0 to 9 of sequence 3 are the digit glyphs, so the character '7' selects group 7.
            shareSprites.sequences[3].groups[digits[i] - '0'].
                    drawFrames(digitX, itemHudY + 5, shareSprites.resources, g, false);
            digitX += 8;
        }

        // Draw freeze effect
        if (freezeTimer > 0) {
            freezeFx[3] = 1;
            gameSprites.paint(game.screenWidth >> 1, 255, g, freezeFx);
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
                    AnimationPlayer animations = actor.config.animations;
                    switch (actor.state) {
                        case 0:
                            actor.walkFrames[actor.row][3] = 1;
                            animations.paint(actor.x, actor.y, g, actor.walkFrames[actor.row]);
                            break;
                        case 1:
                            // Defenders above row 1 have no death animation here and are removed
                            // at once.
                            if (actor.row > 1) {
                                actor.state = 3;
                                break;
                            }
                            actor.dieFrames[actor.row][3] = 1;
                            animations.paint(actor.x, actor.y, g, actor.dieFrames[actor.row]);
                            if (animations.isDone(actor.dieFrames[actor.row])) {
                                actor.state = 3;
                                SpriteLoader.resetFrame(actor.dieFrames[actor.row]);
                            }
                            break;
                        case 2:
                            if (actor.row <= 1) {
                                actor.throwFrames[actor.row][3] = 1;
                                animations.paint(actor.x, actor.y, g, actor.throwFrames[actor.row]);
                                if (animations.isDone(actor.throwFrames[actor.row])) {
                                    // Start the landing effect
                                    actor.landRow = actor.row;
                                    // The landing x is stored minus the current offsetX, and
                                    // update adds offsetX back for the range check. With x
                                    // 100 and offsetX 20, landX becomes 80 and the check uses 100
                                    // again.
                                    actor.landX = actor.x - animations.resources.offsetX;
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
                    AnimationPlayer animations = actor.config.animations;
                    // Enemies start at row 2, so row 2 maps to frame row 0. Only that row has
                    // an attack animation.
                    int frameRow = actor.row - 2;
                    switch (actor.state) {
                        case 0:
                            actor.walkFrames[frameRow][3] = 1;
                            animations.paint(actor.x, actor.y, g, actor.walkFrames[frameRow]);
                            if (actor.hurt) {
                                animations.paint(actor.x, actor.y, g, actor.hurtFrames[frameRow]);
                            }
                            break;
                        case 1:
                            actor.dieFrames[frameRow][3] = 1;
                            animations.paint(actor.x, actor.y, g, actor.dieFrames[frameRow]);
                            if (animations.isDone(actor.dieFrames[frameRow])) {
                                actor.state = 3;
                                SpriteLoader.resetFrame(actor.dieFrames[frameRow]);
                            }
                            break;
                        case 2:
                            if (frameRow <= 0) {
                                actor.attackFrame[3] = 1;
                                animations.paint(actor.x, actor.y, g, actor.attackFrame);
                                if (actor.hurt) {
                                    animations.paint(actor.x, actor.y, g, actor.hurtFrames[frameRow]);
                                }
                                if (animations.isDone(actor.attackFrame)) {
                                    // Start the projectile effect
                                    actor.shooting = true;
                                    // Same x bookkeeping as the defender landing effect: update
                                    // adds offsetX back to shotX.
                                    actor.shotX = actor.x - animations.resources.offsetX;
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
                    if (gateDelay <= 0) {
                        AnimationPlayer animations = gate.config.animations;
                        switch (gate.state) {
                            case 0:
                                gate.moveFrames[gate.facing][3] = 1;
                                animations.paint(gate.x, gate.y, g, gate.moveFrames[gate.facing]);
                                break;
                            case 1:
                                gate.dieFrames[gate.facing][3] = 1;
                                animations.paint(gate.x, gate.y, g, gate.dieFrames[gate.facing]);
                                if (animations.isDone(gate.dieFrames[gate.facing])) {
                                    gate.state = 3;
                                    SpriteLoader.resetFrame(gate.dieFrames[gate.facing]);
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
        gameSprites.sequences[8].groups[0].
                drawFrames(vehicle.x,
                TreeNode.rowYs[vehicle.currentRow],
                gameSprites.resources,
                g,
                true);

        // Draw the vehicle's shots
        for (int i = 0; i < vehicle.slotCount; i++) {
            if (vehicle.slotRow[i] >= 0) {
                short[] flightFrame = vehicle.shotFrames[vehicle.slotType[i]][vehicle.slotRow[i]][i];
                short[] impactFrame = vehicle.impactFrames[vehicle.slotType[i]][vehicle.slotRow[i]][i];
                if (vehicle.animations.isDone(flightFrame)) {
                    impactFrame[3] = 1;
                    if (vehicle.slotType[i] != 2) {
                        vehicle.animations.paint(vehicle.slotX[i], 128, g, impactFrame);
                    } else {
                        // Type 2 impacts are drawn on the shot's row. The others are drawn at y
                        // 128.
                        vehicle.animations.paint(vehicle.slotX[i] + vehicle.animations.resources.offsetX, TreeNode.rowYs[vehicle.slotRow[i]], g, impactFrame);
                    }
                    if (vehicle.animations.isDone(impactFrame)) {
                        // Frees the slot. The update loop skips slots with a negative row.
                        vehicle.slotRow[i] = -1;
                    }
                } else {
                    flightFrame[3] = 1;
                    vehicle.animations.paint(vehicle.slotX[i], 128, g, flightFrame);
                }
            }
        }

        // Draw item 6 effect
        if (stormActive) {
            gameSprites.paint(0, 0, g, stormFx);

            // Check if animation is completely finished
            if (gameSprites.isDone(stormFx)) {
                // Get the specific sprite group data from the animation table
                SpriteLoader sequence = gameSprites.sequences[stormFx[0]];
                // Calculate the total bounding box that encompasses all frames in the group
                Rect outerRect = null;
                // The bounds of every group in the sequence are merged into one rect, so the whole
                // effect area is repainted. An empty sequence repaints an empty rect.
                if (sequence.count < 1) {
                    outerRect = new Rect();
                } else {
                    outerRect = sequence.groups[0].getBounds(0, 0);

                    // Loop through the rest of the assembly to expand the bounding box
                    for (short i = 1; i < sequence.count; i++) {
                        Rect r = sequence.groups[i].getBounds(0, 0);
                        // Keep the smallest x/y and the largest x/y to form the "union" rect
                        outerRect.left = Math.min(outerRect.left, r.left);
                        outerRect.top = Math.min(outerRect.top, r.top);
                        outerRect.right = Math.max(outerRect.right, r.right);
                        outerRect.bottom = Math.max(outerRect.bottom, r.bottom);
                    }
                }
                invalidate(outerRect);
                stormActive = false;
            }
        }

        // Draw life icon
        game.drawImageClipped(g, lifeIcon, 0, 252, false);

        // Restore original screen height
        game.screenHeight = oldScreenHeight;

        // Vehicle animation by state
        switch (vehicle.state) {
            case 0:
                vehicle.idleFrames[vehicle.currentRow][2] = 8;
                vehicle.idleFrames[vehicle.currentRow][3] = 1;
                vehicle.animations.paint(vehicle.x, vehicle.y, g, vehicle.idleFrames[vehicle.currentRow]);
                break;
            case 1:
                vehicle.idleFrames[vehicle.currentRow][2] = 4;
                vehicle.animations.paint(vehicle.x, vehicle.y, g, vehicle.idleFrames[vehicle.currentRow]);
                // State 1 lasts a single paint and then returns to state 0.
                vehicle.state = 0;
                break;
            case 2:  // HURT - Hit animation
                vehicle.hitFrames[vehicle.currentRow][3] = 1;
                vehicle.animations.paint(vehicle.x, vehicle.y, g, vehicle.hitFrames[vehicle.currentRow]);
                if (vehicle.animations.isDone(vehicle.hitFrames[vehicle.currentRow])) {
                    vehicle.setState(0); // Return to normal state after animation finishes
                }
                break;
            default:
                break;
        }

        // The aim overlay is hidden while the hurt animation plays.
        if (vehicle.state != 2) { // Not hurt
            vehicle.aimFrames[vehicle.currentCol][vehicle.currentRow][3] = 1;
            vehicle.animations.paint(vehicle.x, vehicle.y, g, vehicle.aimFrames[vehicle.currentCol][vehicle.currentRow]);
        }

        // Draw defender landing effects
        for (int i = 0; i < defenderCount; i++) {
            PlayerActor defender = defenders[i];

            if (defender.landRow != -1) {
                AnimationPlayer animations = defender.config.animations;
                defender.landFrames[defender.landRow][3] = 1;

                animations.paint(defender.landX, 160, g, defender.landFrames[defender.landRow]);
                if (animations.isDone(defender.landFrames[defender.landRow])) {
                    defender.landRow = -1; // Reset after effect finishes
                }
            }
        }

        // Draw enemy projectile effects
        for (int i = 0; i < enemyCount; i++) {
            EnemyActor enemy = enemies[i];

            if (enemy.shooting) {
                AnimationPlayer animations = enemy.config.animations;
                enemy.shotFrame[3] = 1;
                animations.paint(enemy.shotX, 160, g, enemy.shotFrame);
                if (animations.isDone(enemy.shotFrame)) {
                    enemy.shooting = false;
                }
            }
        }

        shareSprites.sequences[2].groups[3].
                drawFrames(0, 0, shareSprites.resources, g, false);

        shareSprites.sequences[2].groups[0].
                drawFrames(game.screenWidth - 31, 0, shareSprites.resources, g, false);

        // ========== Overlay Effects ==========
        if (warningTimer > 0) {       // Hit by a trap or spike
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
            game.drawText(g, warningMessage[0], screenCenterX, textY, Graphics.TOP | Graphics.HCENTER);
            game.addRedrawArea(0, textY, game.screenWidth, textY + g.getFont().getHeight());
        }
        if (freezeMessageTimer > 0) {      // Freeze message
            // Center the text vertically on screen
            int startY = (game.screenHeight - g.getFont().getHeight() * freezeMessage.length) >> 1;
            g.setColor(255, 255, 255);
            game.drawLines(g, freezeMessage, 0, freezeMessage.length, 0, screenCenterX, startY, Graphics.TOP | Graphics.HCENTER);
            game.addRedrawArea(0, startY, game.screenWidth, startY + g.getFont().getHeight() * freezeMessage.length);
        }
        if (hitFlash) {  // Full screen damage effect
            // Draw red background overlay
            g.setColor(255, 0, 0);
            game.fillClippedRect(g, new Rect(0, 0, game.screenWidth, game.screenHeight), true);
            hitFlash = false;
        }
        if (introTimer > 0) {    // Stage intro message
            g.setColor(0, 64, 128);
            game.fillClippedRect(g, new Rect(0, 0, game.screenWidth, 90), true);

            // Draw stage icon (from sprite group 0)
            shareSprites.sequences[0].groups[game.stageIndex].
                    drawFrames(6, 3, shareSprites.resources, g, false);

            // Draw stage title (orange text)
            g.setColor(224, 160, 64);
            game.drawLines(g, stageTitles, game.stageIndex << 1, 2, 0, 40, 3, Graphics.TOP | Graphics.LEFT);

            // Draw hint messages (yellow text)
            g.setColor(224, 224, 128);
            game.drawLines(g, stageHints, game.stageIndex * 3, 3, 0, 6, 45, Graphics.TOP | Graphics.LEFT);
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
        if (vehicle.hp <= 0 && warningTimer <= 0 && !hitFlash) {
            game.screenId = 12;  // Game over screen
            finished = true;
            return;
        }
        // State 3 is set in paint when the gate's death animation ends, so the results screen is
        // entered only after that animation has played out.
        if (gate.state == 3) {
            game.screenId = 9;
            // Store battle results
            game.earned = earned;
            game.trapKills = trapKills;
            game.enemyKills = enemyKills;
            game.spikeKills = spikeKills;
            game.defenderKills = defenderKills;
            game.hitsTaken = hitsTaken;
            finished = true;
            return;
        }

        // Alias for item counts array
        int[] counts = game.itemCounts;

        // Shield timer
        if (shieldTimer > 0) {
            shieldTimer--;
        }

        // Freeze effect timer
        if (freezeTimer > 0) {
            freezeTimer--;
            if (freezeTimer == 0) {    // Effect expired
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
        if (freezeMessageTimer > 0) {
            freezeMessageTimer--;
        }
        if (warningTimer > 0) {
            warningTimer--;
        }

        // Delay before the gate appears
        if (gateDelay > 0) {
            gateDelay--;
            if (gateDelay == 0)  // Gate appears
            {
                introTimer = 10;  // Intro display duration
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
        if (introTimer > 0) {
            introTimer--;
        }

        // ========== Input Handling ==========
        if (isPressed(18)) {
            game.screenId = 11;

            // Clear sprite caches before switching
            gameSprites.resources.clearImages();
            shareSprites.resources.clearImages();

            // Show the screen for the selected item and take the returned selection
            selectedItem = new StageScreen(game, selectedItem).run();

            // Return to battle screen
            game.screenId = 2;
            resetSelection();
            return;
        } else if (isPressed(17)) {   // Back to main menu
            // Clear sprite caches before switching
            gameSprites.resources.clearImages();
            shareSprites.resources.clearImages();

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
                    vehicle.tryFire();
                    break;
                case 1: // Multi-shot mode
                    // Multi-shot stays on after the toggle. The block below then spends one unit
                    // of item 1 per successful shot. resetSelection turns it off and restores the
                    // default fire delay.
                    rapidFire = !rapidFire;
                    vehicle.fireDelay = 2;
                    break;
                case 2:
                case 3:
                    if (vehicle.tryFire()) {
                        // Consume stock
                        if (--counts[itemType] <= 0) {
                            vehicle.currentCol = 0;  // Fallback to normal attack
                        }
                        refreshItemCount();
                    }
                    break;
                case 4: // Shield (temporary)
                    if (shieldTimer > 0) {
                        // Already active - just fire
                        vehicle.tryFire();
                    } else {
                        // Activate shield
                        shieldTimer = itemParams[itemType - 1][0];
                        counts[itemType]--;
                        refreshItemCount();
                    }
                    break;
                case 5: // Freeze enemies
                    if (freezeTimer > 0) {
                        // Already active - just fire
                        vehicle.tryFire();
                    } else {
                        // Activate freeze
                        freezeTimer = itemParams[itemType - 1][0];
                        freezeMessageTimer = itemParams[itemType - 1][2];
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
                        refreshItemCount();
                    }
                    break;
                case 6:
                    if (stormActive) {
                        // Already active - just fire
                        vehicle.tryFire();
                    } else {
                        // Start the effect animation
                        stormActive = true;
                        SpriteLoader.resetFrame(stormFx);
                        counts[itemType]--;
                    }
                    break;
                case 7: // Heal player
                    vehicle.hp += itemParams[itemType - 1][0];
                    counts[7]--;
                    refreshItemCount();
                    updateHealthBar();
                    break;
            }
        }

        // ========== Multi-Shot Mode ==========
        if (rapidFire) {
            // tryFire is not attempted once the stock is empty, and the toggle stays on until the
            // selection changes.
            if (counts[1] > 0 && vehicle.tryFire()) {
                counts[1]--;
                refreshItemCount();
            }
        }

        // Movement while the key is held
        if (wasPressed(15)) {
            vehicle.moveX(-step);
        } else if (wasPressed(16)) {
            vehicle.moveX(step);
        }

        // Row selection
        if (wasPressed(13)) {
            if (vehicle.currentRow < 3)  // Maximum row index is 3 (4 rows total)
            {
                vehicle.currentRow++;
            }
        } else if (wasPressed(14)) {
            if (vehicle.currentRow > 0)  // Minimum row index is 0
            {
                vehicle.currentRow--;
            }
        }

        // Vehicle cooldown timer
        if (vehicle.cooldown > 0) {
            vehicle.cooldown--;
        }

        // Vehicle shots
        int[] rows = vehicle.slotRow;    // Row of each shot (-1 = inactive)
        int[] xPositions = vehicle.slotX;    // X position for each shot
        int[] types = vehicle.slotType;    // Type of each shot

        for (int i = 0; i < vehicle.slotCount; i++) {
            int row = rows[i];
            if (row < 0) {
                continue;  // Skip inactive shots
            }

            int type = types[i];
            int offset = -1;    // Hit detection range (-1 = no hit)
            boolean kill = false;     // Hit from the finished animation

            // Get shot animation frames
            short[] frame = vehicle.shotFrames[type][row][i];

            if (!gameSprites.isDone(frame)) {
                // Hit on the second-to-last frame
                if (frame[4] == gameSprites.sequences[frame[0]].count - 2) {
                    offset = itemParams[type][1];   // Hit detection range
                }
            } else if (type == 1 && row <= 1) {
                offset = itemParams[type][row + 2];
                kill = true;
            }

            if (offset != -1) {
                // Check against all nodes for collision
                TreeNode target = firstObject.root;
                while (target != null) {
                    int adjustedX = xPositions[i] + gameSprites.resources.offsetX;    // Adjusted X position

                    // Only nodes not in state 1 or 3, on the same row and within range
                    boolean hit = false;
                    // Targets that are dying (state 1) or removed (state 3) can no longer be hit.
                    if (target.state != 1 && target.state != 3)
                    {
                        if (row == target.row)  // Same row check
                        {
                            // Overlap test between the target span x ± hitWidths[row] and the
                            // shot span adjustedX ± offset. For example, x 100, hitWidths 10,
                            // shot x 115 and offset 6 gives 110 >= 109 and 90 <= 121, which is a
                            // hit.
                            if (target.x + target.config.hitWidths[row] >= adjustedX - offset && target.x - target.config.hitWidths[row] <= adjustedX + offset) {
                                hit = true;
                            }
                        }
                    }

                    // Apply damage and check for kills
                    if (hit) {
                        // Attack the target based on its type
                        switch (target.kind) {
                            case 0: // Defender
                                if (defenders[target.index].takeDamage(itemParams[type][0])) {
                                    defenderKills++;
                                    earned += defenderConfig.reward;
                                }
                                break;
                            case 1: // Trap
                                if (!kill && traps[target.index].takeDamage(itemParams[type][0], type == 1)) {
                                    trapKills++;
                                    earned += trapConfig.reward;
                                }
                                break;
                            case 2: // Spike
                                if (!kill && spikes[target.index].takeDamage(itemParams[type][0], type == 1)) {
                                    spikeKills++;
                                    earned += spikeConfig.reward;
                                }
                                break;
                            case 3: // Enemy
                                if (!kill && enemies[target.index].takeDamage(itemParams[type][0], type == 1)) {
                                    enemyKills++;
                                    earned += enemyConfig.reward;
                                }
                                break;
                            case 4: // Gate
                                if (gateDelay <= 0 && !kill) // Gate has appeared
                                {
                                    if (gate.consumeEnergy(itemParams[type][0])) {
                                        earned += gateConfig.reward;
                                    }
                                }
                                // Update gate health bar
                                gameSprites.sequences[90].groups[1].frames[1].width = (short) (gateBarWidth * gate.energy / gateConfig.health);
                                invalidate(gameSprites.sequences[90].groups[1].getBounds(0, 0));
                                break;
                            default:
                                break;
                        }
                    }
                    // Move to next node in the list
                    target = target.next;
                }
            }
        }

        // ========== Enemy Attack Logic ==========
        int stormDamage = 0;
        boolean impact = false;

        // Item 6 effect deals damage on its second-to-last frame
        if (stormFx[4] == gameSprites.sequences[stormFx[0]].count - 2) {
            stormDamage = itemParams[5][0];
        }

        // Defender Update Loop
        for (int i = 0; i < defenderCount; i++) {
            // The shield only blocks this damage check. The item 6 damage and the tick below still
            // run.
            if (shieldTimer <= 0) {
                PlayerActor defender = defenders[i];
                boolean hit = false;
                if (defender.landRow != -1) {
                    short[] frame = defender.landFrames[defender.landRow];
                    int adjustedX = defender.landX + defender.config.animations.resources.offsetX;
                    // Check horizontal range
                    if (adjustedX <= vehicle.x + Vehicle.hitRange && adjustedX >= vehicle.x - Vehicle.hitRange) {
                        // Check if frame reached impact frame (second-to-last frame)
                        if (frame[4] == defender.config.animations.sequences[frame[0]].count - 2) {
                            // Damage the player
                            if (vehicle.hp > defender.config.damage) {
                                vehicle.hp -= defender.config.damage;
                            } else {
                                vehicle.hp = 0;    // Prevent negative health
                            }
                            hit = true;
                        }
                    }
                }

                // Handle impact effect
                if (hit) {
                    impact = true;
                    hitFlash = true;
                    game.fullRedraw = true;
                }
            }
            if (stormDamage > 0 && defenders[i].takeDamage(stormDamage)) {
                defenderKills++;
                earned += defenderConfig.reward;
            }

            // Update defender (stopped while frozen)
            if (freezeTimer <= 0) {
                defenders[i].tick(vehicle);
            }
        }

        // Trap Update Loop
        for (int i = 0; i < trapCount; i++) {
            // Check trap hitting the player
            if (traps[i].collide(vehicle)) {
                impact = true;
                // Each trap or spike contact restarts a 5-tick warning and adds one to the hit
                // total reported in the results.
                warningTimer = 5;
                hitsTaken++;
            }
            if (stormDamage > 0 && traps[i].takeDamage(stormDamage, true)) {
                trapKills++;
                earned += trapConfig.reward;
            }
            if (freezeTimer <= 0) {
                traps[i].tick(vehicle);
            }
        }

        // Spike Update Loop
        for (int i = 0; i < spikeCount; i++) {
            // Check spike hitting the player
            if (spikes[i].collide(vehicle)) {
                impact = true;
                warningTimer = 5;
                hitsTaken++;
            }
            if (stormDamage > 0 && spikes[i].takeDamage(stormDamage, true)) {
                spikeKills++;
                earned += spikeConfig.reward;
            }
            if (freezeTimer <= 0) {
                spikes[i].tick(vehicle);
            }
        }

        // Enemy Update Loop
        for (int i = 0; i < enemyCount; i++) {
            if (shieldTimer <= 0) {
                EnemyActor enemy = enemies[i];
                boolean hit = false;
                if (enemy.shooting) {
                    short[] frame = enemy.shotFrame;
                    int adjustedX = enemy.shotX + enemy.config.animations.resources.offsetX;
                    // Check horizontal range
                    if (adjustedX <= vehicle.x + Vehicle.hitRange && adjustedX >= vehicle.x - Vehicle.hitRange) {
                        // Check if frame reached impact frame (second-to-last frame)
                        if (frame[4] == enemy.config.animations.sequences[frame[0]].count - 2) {
                            // Damage the player
                            if (vehicle.hp > enemy.config.damage) {
                                vehicle.hp -= enemy.config.damage;
                            } else {
                                vehicle.hp = 0;    // Prevent negative health
                            }
                            hit = true;
                        }
                    }
                }
                if (hit) {
                    impact = true;
                    hitFlash = true;
                    game.fullRedraw = true;
                }
            }
            if (stormDamage > 0 && enemies[i].takeDamage(stormDamage, true)) {
                enemyKills++;
                earned += enemyConfig.reward;
            }
            // Update enemy (stopped while frozen)
            if (freezeTimer <= 0) {
                enemies[i].tick(vehicle);
            }
        }

        // Gate Update (only after it has appeared)
        if (gateDelay <= 0) {
            if (stormDamage > 0 && gate.consumeEnergy(stormDamage)) {
                earned += gateConfig.reward;
            }
            // The gate only moves once it has appeared.
            gate.tick(vehicle);
        }

        // Update player health bar if the player was hit
        if (impact) {
            // The bar is redrawn only on frames where the player took damage.
            updateHealthBar();
        }
    }

    // ========== Game State Variables ==========
    private AnimationPlayer gameSprites, shareSprites = new AnimationPlayer();  // Animation systems for different sprite types

    // ========== Input/Control Variables ==========
    private byte step = 2;    // Movement per step

    // ========== Player/Vehicle Variables ==========
    private Vehicle vehicle;    // Player vehicle (main character)

    // ========== Item/Combat Variables ==========
    private int selectedItem;    // Currently selected item index
    private int itemParams[][];    // Item configuration parameters [item][stat] (cooldown, power, duration, etc.)
    private short freezeFx[];   // Animation frame data for the freeze effect
    private boolean rapidFire;     // Multi-shot mode active flag
    private int freezeMessageTimer;    // Freeze message display timer
    private int shieldTimer;    // Shield effect timer

    // ========== Battle State Variables ==========
    private int defenderKills; // Defender kills
    private int hitsTaken;  // Times hit by traps and spikes
    private int trapKills; // Trap kills
    private int enemyKills; // Enemy kills
    private int spikeKills; // Spike kills
    private int earned; // Money earned in this stage (from defeating enemies)
    private int gateDelay; // Delay before the gate appears
    private int freezeTimer;    // Freeze effect timer
    private boolean stormActive;     // Item 6 effect animation active flag
    private short stormFx[];    // Animation frame data for the item 6 effect

    // ========== Animation Data Variables ==========
    private int warningTimer;    // Hit warning display timer

    // ========== Object Systems ==========
    private StageConfig gateConfig, defenderConfig, trapConfig, spikeConfig, enemyConfig;  // Configuration for each sprite type
    private Enemy gate; // Gate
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
    private String[] freezeMessage;    // Freeze message text
    private String[] warningMessage;    // Hit warning text
    private String[] stageHints;    // Stage hint text
    private String[] stageTitles;    // Stage title text
    private int itemHudY;    // Y position of the item HUD
    private int hpBarWidth, gateBarWidth;    // Full widths of the player and gate health bars (pixels)
    private int shake;    // Set once, not read
    private int screenCenterX;   // Horizontal screen center for centered text
    private boolean hitFlash;  // Player hit (red flash)
    private int introTimer;   // Stage intro display timer
}
