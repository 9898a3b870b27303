package unnamed;

import app.game.TextDraw;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * GameRenderer: responsible for all drawing.
 */
public final class GameRenderer {

    /** Back-reference to the game model. */
    private GameModel game;

    // Current image used by painting code (note: some fields may be null).
    private Image currentImage = null;

    // Cached tile size (snapshot from floorImage).
    int tileWidth, tileHeight, blinkCounter;
    /**
     * Frame counter for the range preview in phases 2 and 4. It runs 1 to 13 and is then reset to
     * 0, and the preview shows while it is 3 to 9.
     */
    private int pulseCounter;

    public String[] textLines;
    /**
     * Bitmap font loaded in the constructor. It stays null if loading throws, and paint uses it
     * only for the phase 1 hint bar.
     */
    private BitmapFont font;
    /**
     * Two colour pairs handed to BitmapFont.load together with the font resource.
     */
    private static final int[][] fontColors = new int[][]{{16777215, 16777215}, {15509780, 15509780}};
    /**
     * Horizontal counterpart of offsetY. Both change by 5 per intro tick and are passed to
     * g.translate.
     */
    int offsetX = 0;
    /** Offsets applied while the intro animation moves over the map. */
    int offsetY = 0;
    /** Phase of the intro animation. */
    int animPhase;

    // Tick counter within the current animation phase.
    int animTimer;
    /**
     * Scratch screen coordinates shared by paint and drawEntity. Each layer recomputes them before
     * use, and drawEntity overwrites them for each unit it draws.
     */
    private int drawX;
    private int drawY;
    // Position and timing for the jitter of the laser effect.
    private int shakeCounter;
    /**
     * Current laser offset added to the base position. It is replaced with new random values each
     * time shakeCounter reaches 20.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Stone animation counter shared by every unit that drawEntity draws. After three drawn frames
     * it clears that unit's shot slot and restarts at 0.
     */
    private int frameCounter;
    /**
     * On the loading screen this cycles 0, 1, 2 to pick how many dots to show. The tower box
     * reuses it to hold the cost or sale price, setting it to -1 first.
     */
    int loadingDots;
    /**
     * Counts the frames of the not-enough-money bar, up to 35.
     */
    private int moneyWarningTimer;
    // X coordinate just left of the last number drawn by drawNumber.
    private int textX;
    // --- Loaded assets ---
    public Image background;
    /**
     * Result panel image, set by loadGameOver and dropped by unloadGameOver.
     */
    public Image panelImage;
    /**
     * Floor tile image; its width and height set tileWidth and tileHeight in loadImages.
     */
    Image floorImage;
    private Image highlightImage;
    private Image altFloorImage;
    private Image wallImage;
    /**
     * Drawn on each grid cell inside a unit's range, both for the cursor preview and for the
     * selected unit.
     */
    private Image rangeImage;
    /**
     * Drawn 25 pixels above the tile it belongs to, so it stands out of the floor.
     */
    private Image overhangImage;
    private Image groundImage;
    private Image groundImageAlt;
// Tower/enemy art and skin frames:
    private Image[] enemyFrames;
    /**
     * Second enemy frame set, loaded only on some levels by loadEnemyImages. paint picks it for
     * enemies whose cellRow is not 2.
     */
    private Image[] enemyFrames2;
    private Image baseImage;



    /**
     * Two frames, indexed with base.frame / 2, so base.frame has to stay below 4.
     */
    private Image[] baseFrames;
    private Image tower1Image;
    private Image tower2Image;
    private Image tower3Image;
    private Image towerIcon1;
    private Image towerIcon0;
    private Image towerIcon2;
    /**
     * Six frames, played by drawEntity for unit state 4 and by paint for base state -100. Once the
     * frame index reaches the end, nothing is drawn for that unit or base.
     */
    private Image[] bulletFrames;
    /**
     * Ten digit images indexed by digit value. loadDigitImages and loadAltDigitImages each replace
     * the whole array with their own set.
     */
    private Image[] digitImages;
    private Image[] explosionFrames;
    private Image enemyPanelImage;
    private Image vaultPanelImage;
    private Image invPanelImage;
    private Image separatorImage;
    private Image headerImage;
    private Image menuBackground;
    /**
     * Two frames drawn above a tower; drawEntity picks one by unit.frame % 2.
     */
    private Image[] flashFrames;
    /**
     * Only index 0 is drawn, at the shot position held in unit.slots[0].
     */
    private Image[] projectileFrames;
    /**
     * Four frames; the index is shakeCounter / 5, which runs 0 to 3 as the counter runs 0 to 19.
     */
    private Image[] laserFrames;
    /**
     * Three frames, cycled with a counter mod 3, both for unit shots and for enemies in states
     * -200 and -201.
     */
    private Image[] stoneFrames;
    private Image horseShadow;

    private Image manShadow;
    /**
     * After loadGameOver this points at the same array as digitImages, which is then the alternate
     * set.
     */
    public Image[] scoreDigits;
    private Image xyImage;
    /**
     * Sprite wrapped around xyImage so that terrain type 5 can be drawn mirrored. Its transform is
     * set again before each paint.
     */
    private Sprite xySprite;
    /**
     * Mirrored shadow for enemy type 0 on frames above 5.
     */
    private Sprite horseShadowSprite;
    /**
     * Set by loadImages and cleared by release; it keeps loadImages from loading everything twice.
     */
    private boolean loaded;
    /** Level/menu backgrounds and other variants. */
    private Image mainBackground;
    /**
     * Create renderer for game model.
     * @param game GameModel instance
     */
    public GameRenderer(GameModel game) {
        this.game = game;
        try {
            // A failed font load is caught and printed, which leaves font null; construction still
            // succeeds.
            this.font = BitmapFont.load("/t/text_N60.fnt", fontColors);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Main draw method.
     * Handles all game states and draws appropriate UI/entities.
     *
     * @param g MIDP Graphics object
     */
    public final void paint(Graphics g) {
        // This method is called by the MIDP canvas to render state-dependent content.
        // We branch on game.state to draw menus, result screens, tiles, units, and HUD.
        // Use offsets (tileWidth/tileHeight) to compute screen positions from grid coordinates.
        switch (game.state) {
            
            // Anchor 3 is HCENTER|VCENTER, so the centre of the image sits at the centre of the
            // screen.
            case -4: {  // Full-screen image centered on the screen
                g.drawImage(background, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
                return;
            }
            case -3: {  // Pause screen
                // Dark overlay and "PAUSE" text centered
                g.setColor(0);
                // Draws a 20-pixel black bar whose bottom edge is 2 pixels below mid-screen; the
                // PAUSE text is drawn inside it.
                g.fillRect(0, GameConfig.screenHeight / 2 - 20 + 2, GameConfig.screenWidth, 20);
                TextDraw.draw(g, "PAUSE", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 11, GameConfig.textColor);
                return;
            }
            case -2: {  // Menu list
                // Each item is given 18 pixels, so the last one ends 5 pixels above the bottom edge.
                int top = GameConfig.screenHeight - 5 - game.level.menuItems.length * 18;
                // With 3 items on a 200-pixel screen, top is 200 - 5 - 54 = 141. Rows then start
                // at 141, 159 and 177, and each backing rectangle starts 4 pixels above its text.
                for (int item = 0; item < game.level.menuItems.length; ++item) {
                    // The selected item gets a red backing box and the highlight text colour;
                    // every other item gets black and the normal text colour.
                    if (item == game.menuIndex) {
                        g.setColor(16711680);
                        g.fillRect(0, top + item * 18 - 4, 100, 18);
                        TextDraw.drawOutlined(g, game.level.menuItems[item], 5, top + item * 18, GameConfig.highlightColor);
                        continue;
                    }
                    g.setColor(0);
                    g.fillRect(0, top + item * 18 - 4, 100, 18);
                    TextDraw.drawOutlined(g, game.level.menuItems[item], 5, top + item * 18, GameConfig.textColor);
                }
                return;
            }
            case 2: {  // Loading intermediate screen (during transition)
                // Fills the screen with black first, because the background image may not cover
                // the whole screen.
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);  // Fill the screen with background
                g.drawImage(background, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - background.getHeight() / 2, 3);  // Draw background image
                // The level number is centred under the image by drawNumber, with spacing 16 and
                // alignment 1.
                this.drawNumber(g, digitImages, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 + digitImages[0].getHeight() + 5, game.levelNumber, 16, 1);  // Draw level number

                // The counter advances once per paint. Values of 2 or more go back to 0 and
                // smaller ones step up by one, so the -1 left behind by the tower box becomes 0.
                if (loadingDots >= 2) {
                    loadingDots = 0;
                } else {
                    ++loadingDots;
                }

                TextDraw.draw(g, "Loading", GameConfig.screenWidth - 35, GameConfig.screenHeight - 10, GameConfig.textColor);  // Draw "Loading" text

                g.setColor(16777215);  // Set color to white for the loading dots
                switch (loadingDots) {
                    case 0: { 
                        // Anchor 36 is BOTTOM|LEFT, so the dots sit on the bottom edge just right
                        // of the Loading text.
                        g.drawString(".", GameConfig.screenWidth - 15, GameConfig.screenHeight, 36);  // Draw single dot
                        break;
                    }
                    case 1: {  
                        g.drawString("..", GameConfig.screenWidth - 15, GameConfig.screenHeight, 36);  // Draw two dots
                        break;
                    }
                    case 2: {  
                        g.drawString("...", GameConfig.screenWidth - 15, GameConfig.screenHeight, 36);  // Draw three dots
                    }
                }
                return;
            }
            case 4: { 

                // The timer is incremented before each check. Phase 0 therefore moves on ticks 1
                // to 29 (29 steps) and switches on tick 30 without moving, and phases 1 and 2
                // likewise move 17 and 44 times.
                ++animTimer;  // Increment animation timer

                // Animation phases: control frame movements based on tick count
                switch (animPhase) {
                    case 0: {  // Phase 0: Start of animation
                        if (animTimer < 30) {  // Run phase 0 for 30 ticks
                            offsetX += 5;  // Move image horizontally
                            offsetY += 5;  // Move image vertically
                        } else {
                            animPhase = 1;  // Move to next phase
                            animTimer = 0;  // Reset animation timer
                        }
                        break;
                    }
                    case 1: {  // Phase 1
                        if (animTimer < 18) {  // Run phase 1 for 18 ticks
                            offsetX -= 5;  // Move image horizontally
                            offsetY += 5;  // Move image vertically
                        } else {
                            animPhase = 2;  // Move to next phase
                            animTimer = 0;  // Reset animation timer
                        }
                        break;
                    }
                    case 2: {  // Phase 2 (End of the loop)
                        if (animTimer < 45) {  // Run phase 2 for 45 ticks
                            offsetX -= 5;  // Move image horizontally
                            offsetY -= 5;  // Move image vertically
                        } else {
                            // Over the whole run the net movement is 5 × (29 − 17 − 44) = −160 in
                            // x and 5 × (29 + 17 − 44) = 10 in y, before both are reset here. The
                            // frame that ends the animation draws nothing.
                            animTimer = 0;  // Reset animation timer
                            offsetY = -30;  // Reset vertical position
                            offsetX = 0;  // Reset horizontal position
                            animPhase = 0;  // Reset to phase 0
                            // Hands over to state 3 after the reset; the next run starts from
                            // offsetY −30.
                            game.state = 3;  // Set the state to 3 after animation completes
                            return;  // Exit the paint method after animation finishes
                        }
                    }
                }

                g.setColor(0);  // Set color to black
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);  // Fill the screen with black background
                // Graphics.translate adds to the current origin, so every coordinate drawn below
                // is shifted by the running offsets.
                g.translate(offsetX, offsetY);  // Apply offset translation to the current drawing context (offsets shift the drawing area)

                // Draw terrain tiles (background)
                for (int row = 0; row < game.tileTypes.length; ++row) {
                    for (int col = 0; col < game.tileTypes[row].length; ++col) {
                        // Skip empty tile entries (0 indicates no tile)
                        if (game.tileTypes[row][col] == 0) continue;  // Skip empty positions

                        // Calculate drawing coordinates for each tile
                        drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                        drawY = game.cursorUnit.offsetY + (row + col) * tileHeight - 17 * tileHeight;  // Adjust vertical position for ground/terrain

                        // Draw the relevant tile image depending on its type
                        switch (game.tileTypes[row][col]) {
                            case 1: {  // Ground tile
                                // Anchor 17 is TOP|HCENTER, so drawX is the tile's centre line and
                                // drawY its top edge.
                                g.drawImage(groundImage, drawX, drawY, 17);  // Draw the ground image at the calculated position
                                break;
                            }
                            case 2: {  // Ground tile with overhang
                                g.drawImage(groundImage, drawX, drawY, 17);  // Draw ground tile
                                g.drawImage(overhangImage, drawX, drawY - 25, 17);  // Draw overhang part slightly above ground
                                break;
                            }
                            case 3: {  // Alternative ground tile
                                g.drawImage(groundImageAlt, drawX, drawY, 17);  // Draw alternative ground image
                                break;
                            }
                            case 4: {  // Tile drawn with the xy image
                                drawY -= 6;
                                drawX -= 4;
                                g.drawImage(xyImage, drawX, drawY, 17);
                                break;
                            }
                            case 5: {  // Tile drawn with the mirrored xy sprite
                                drawY -= 5;  // Adjust Y position slightly
                                // The transform is set every time because the same Sprite object
                                // serves every type 5 tile. setPosition takes the top-left corner,
                                // which is why the position is shifted 8 pixels left.
                                xySprite.setTransform(Sprite.TRANS_MIRROR);  // Apply transformation for the sprite
                                xySprite.setPosition(drawX - 8, drawY);  // Position the sprite correctly
                                xySprite.paint(g);  // Render the sprite on the screen
                            }
                        }
                    }
                }

                // Draw overlay tiles (e.g., walls or paths)
                for (int row = 0; row < game.overlayTypes.length; ++row) {
                    for (int col = 0; col < game.overlayTypes[row].length; ++col) {
                        // Calculate drawing coordinates for each overlay tile
                        drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                        // Overlay tiles use the same projection without the 17-tile lift, so on
                        // screen they sit below the terrain layer.
                        drawY = game.cursorUnit.offsetY + (row + col) * tileHeight;

                        // Select the correct overlay tile image depending on its type
                        switch (game.overlayTypes[row][col]) {
                            case 1: {  // Floor tile
                                currentImage = floorImage;
                                break;
                            }
                            case 2:
                            case 3: {  // Alternative floor tile
                                currentImage = altFloorImage;
                                break;
                            }
                            case 4: 
                            case 5: 
                            case 6: {  
                                currentImage = floorImage;  // Draw the default floor image
                                break;
                            }
                            case 7: {
                                currentImage = groundImage;
                                break;
                            }
                            // Any other overlay type draws nothing.
                            default:  // Empty cell
                                continue;
                        }

                        // Draw the selected floor image at the calculated position
                        g.drawImage(currentImage, drawX, drawY, 17);

                        // If the tile has an overhang (type 4, 5, or 6), draw the overhang image as well
                        if (game.overlayTypes[row][col] == 4 || game.overlayTypes[row][col] == 5 || game.overlayTypes[row][col] == 6) {
                            g.drawImage(overhangImage, drawX, drawY - 25, 17);  // Draw the overhang slightly above the floor
                        }
                    }
                }

                // Draw the base at a fixed grid position
                drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + -2 * tileWidth;
                drawY = game.cursorUnit.offsetY + 28 * tileHeight;

                // Only draw the base if it is within the visible screen area
                if (drawX > -15 && drawX < GameConfig.screenWidth + 15 && drawY > -15 && drawY < GameConfig.screenHeight + 15) {
                    // Draw the base image
                    g.drawImage(baseImage, drawX, drawY + 2 * tileHeight, 33);

                    // Select the base's current animation frame
                    currentImage = baseFrames[game.base.frame / 2];

                    // Adjust the vertical position of the frame
                    drawY -= 2 * tileHeight;
                    
                    // Draw the frame on top of the previous one
                    g.drawImage(currentImage, drawX, drawY - 6, 17);
                }

                // Draw all towers (game entities) on the grid
                for (int index = 0; index < game.units.size(); ++index) {
                    // Only draw towers that are within the placed tower count
                    if (index < game.placedTowers) {
                        Unit tower = (Unit) game.units.elementAt(index);

                        // Calculate drawing coordinates for the tower
                        drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (tower.col - tower.row) * tileWidth;
                        drawY = game.cursorUnit.offsetY + (tower.col + tower.row) * tileHeight;

                        // Select the correct tower image based on tower type
                        switch (tower.type) {
                            case 10: {
                                // Each tower stands on a bottom-centre anchor 2·tileHeight + 8
                                // pixels below its cell top. The flash is placed from the image
                                // height so that it lands near the top of the tower: 15 pixels
                                // down for type 10 and 5 for the other types.
                                g.drawImage(tower2Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                                // The intro always shows flash frame 0.
                                drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower2Image.getHeight() + 15, 0);
                                break;
                            }
                            case 11: {
                                g.drawImage(tower1Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                                drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower1Image.getHeight() + 5, 0);
                                break;
                            }
                            case 12: {
                                g.drawImage(tower3Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                                drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower3Image.getHeight() + 5, 0);
                            }
                        }
                    }
                }
                return;
            }
            case 20: {  // Result screen with score
                // Draw the backgrounds and the result panel
                g.drawImage(mainBackground, 0, 0, 20);  
                // The image is centred on a point half its height above mid-screen, so its bottom
                // edge lands on the screen's middle line.
                g.drawImage(background, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - background.getHeight() / 2, 3);  

                // Anchor 17 hangs the panel from a point 10 pixels below mid-screen.
                g.drawImage(panelImage, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 + 10, 17);  

                // The score is centred under the panel. Its y is one digit height plus 15 below
                // the panel height, and with the bottom anchor the digit tops land 5 pixels below
                // the panel's bottom edge.
                drawNumber(g, digitImages, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 + panelImage.getHeight() + digitImages[0].getHeight() + 15, game.score, 16, 1);  

                return;
            }
        }

        // States not handled above, such as 3, fall through to the play field, which is redrawn
        // from black every frame.
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // Draw the terrain tiles that are on screen
        for (int row = 0; row < game.tileTypes.length; ++row) {
            for (int col = 0; col < game.tileTypes[row].length; ++col) {
                if (game.tileTypes[row][col] == 0) continue;  
                drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                drawY = game.cursorUnit.offsetY + (row + col) * tileHeight - 17 * tileHeight;
                // Cells are culled when they lie outside the screen plus a margin of 25 pixels on
                // each side and 15 above. The bottom has no margin because tiles are drawn
                // downward from their top.
                if (drawX < -25 || drawX > GameConfig.screenWidth + 25 || drawY < -15 || drawY > GameConfig.screenHeight) continue;
 
                switch (game.tileTypes[row][col]) {
                    case 1: 
                        g.drawImage(groundImage, drawX, drawY, 17);
                        break;
                    case 2: 
                        g.drawImage(groundImage, drawX, drawY, 17);
                        g.drawImage(overhangImage, drawX, drawY - 25, 17);
                        break;
                    case 3: 
                        g.drawImage(groundImageAlt, drawX, drawY, 17);
                        break;
                    case 4: 
                        drawY -= 6;
                        drawX -= 4;
                        g.drawImage(xyImage, drawX, drawY, 17);
                        break;
                    case 5: 
                        drawY -= 5;
                        xySprite.setTransform(Sprite.TRANS_MIRROR);
                        xySprite.setPosition(drawX - 8, drawY);
                        xySprite.paint(g);
                }
            }
        }

        // Loop through overlay tiles and draw them around grid
        for (int row = 0; row < game.overlayTypes.length; ++row) {
            for (int col = 0; col < game.overlayTypes[row].length; ++col) {
                drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                drawY = game.cursorUnit.offsetY + (row + col) * tileHeight;
                if (drawX < -25 || drawX > GameConfig.screenWidth + 25 || drawY < -15 || drawY > GameConfig.screenHeight) continue;
                // In this pass types 4 and 5 fall to default and are skipped. They are drawn in a
                // later pass, after units, enemies and the base, so that they cover them.
                switch (game.overlayTypes[row][col]) {
                    case 1: 
                        currentImage = floorImage;
                        break;
                    case 2:
                    case 3: 
                        currentImage = altFloorImage;
                        break;
                    case 6: 
                        currentImage = floorImage;
                        break;
                    case 7: 
                        currentImage = groundImage;
                        break;
                    default:
                        continue;
                }
                g.drawImage(currentImage, drawX, drawY, 17);
                // Type 6 gets its overhang here as well; a later pass draws that overhang again on
                // top of the range markers.
                if (game.overlayTypes[row][col] != 6) continue;
                g.drawImage(overhangImage, drawX, drawY - 25, 17);
            }
        }

        // Calculate the position of the marker drawn next to the grid
        drawX = (GameConfig.screenWidth / tileWidth - 3) * tileWidth - 4 * tileWidth + tileWidth + 5;
        // Integer division rounds to whole tiles, so the marker snaps to the tile grid.
        drawY = (GameConfig.screenHeight / tileHeight - 5) * tileHeight - 13 * tileHeight;
        // Phases 2 and 4 draw wallImage at the marker and pulse a range preview around the cursor;
        // every other phase blinks highlightImage there.
        switch (game.phase) {
            case 2: 
            case 4: {
                g.drawImage(wallImage, drawX, drawY, 17);
                ++pulseCounter;
                // The preview shows while pulseCounter is 3 to 9, and only when the selected unit
                // is in neither state 2 nor state 4.
                if (pulseCounter < 10 && pulseCounter > 2) {
                    Unit selected = (Unit) game.units.elementAt(game.selectedUnit);
                    if (selected.state != 2 && selected.state != 4) {
                        // Show the range around the cursor
                        for (int row = game.cursorUnit.row - 1 - selected.range / 2; row <= game.cursorUnit.row + selected.range; ++row) {
                            for (int col = game.cursorUnit.col - 1 - selected.range / 2; col <= game.cursorUnit.col + selected.range; ++col) {
                                if (!(row == game.cursorUnit.row && col == game.cursorUnit.col)) {
                                    drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                                    drawY = game.cursorUnit.offsetY + (row + col) * tileHeight;
                                    // Only cells inside the 16 × 16 grid (indices 0 to 15) are
                                    // marked, and the cursor cell itself is left clear.
                                    if (row >= 0 && row <= 15 && col >= 0 && col <= 15) {
                                        g.drawImage(rangeImage, drawX, drawY, 17);
                                    }
                                }
                            }
                        }
                    }
                } else if (pulseCounter > 12) {
                    pulseCounter = 0;
                }
                if (game.phase == 4) {
                    // The cost is 5 per cell of Manhattan distance between the target and the
                    // cursor. A target at row 2, col 3 with the cursor at row 5, col 7 gives 5 ×
                    // (3 + 4) = 35.
                    game.pendingCost = 5 * (Math.abs(game.targetCol - game.cursorUnit.col) + Math.abs(game.targetRow - game.cursorUnit.row));
                    // During the pulse window the number rises by two tile-heights. If the range
                    // loop ran this frame, drawX and drawY still hold the last values it assigned;
                    // otherwise they hold the marker position.
                    if (pulseCounter < 10 && pulseCounter > 2) {
                        drawY -= 2 * tileHeight;
                    }
                    if (game.funds >= game.pendingCost) {
                        // With alignment −1 and spacing 4, a two-digit cost has its digits centred
                        // at x + 12 and x + 20. textX then ends at x + 4, one spacing left of the
                        // first digit, and separatorImage is anchored there.
                        this.drawNumber(g, digitImages, drawX - tileWidth / 2 - 5, drawY + tileHeight, game.pendingCost, 4, -1);
                        g.drawImage(separatorImage, textX, drawY + tileHeight, 33);
                    }
                }
                break;
            }
            default: {
                // Post-increment followed by the reset gives the sequence 1, 2, 3, 0, so the
                // marker is drawn on every other frame (the even values).
                if (blinkCounter++ > 2) {
                    blinkCounter = 0;
                }
                if (blinkCounter % 2 != 0) break;
                g.drawImage(highlightImage, drawX, drawY, 17);
            }
        }

        Unit unit;
        // When showRange is on and the phase is not 2, the selected unit's range square is drawn,
        // again skipping units in states 2 and 4.
        if (game.showRange && game.phase != 2 && (unit = (Unit) game.units.elementAt(game.selectedUnit)).state != 2 && unit.state != 4) {
            // Show the range around the selected unit
            for (int row = unit.row - unit.range; row <= unit.row + unit.range; ++row) {
                for (int col = unit.col - unit.range; col <= unit.col + unit.range; ++col) {
                    if (!(row == unit.cellRow && col == unit.cellCol)) {
                        drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                        drawY = game.cursorUnit.offsetY + (row + col) * tileHeight;
                        if (row >= 0 && row <= 15 && col >= 0 && col <= 15) {
                            g.drawImage(rangeImage, drawX, drawY, 17);
                        }
                    }
                }
            }
        }

        // Third overlay pass: redraws the overhang of type 6 so that it covers the range markers
        // just drawn.
        for (int row = 0; row < game.overlayTypes.length; ++row) {
            for (int col = 0; col < game.overlayTypes[row].length; ++col) {
                drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                drawY = game.cursorUnit.offsetY + (row + col) * tileHeight;
                if (drawX < -25 || drawX > GameConfig.screenWidth + 25 || drawY < -15 || drawY > GameConfig.screenHeight) continue;
                switch (game.overlayTypes[row][col]) {
                    case 6:
                        g.drawImage(overhangImage, drawX, drawY - 25, 17);
                        break;
                }
            }
        }

        // Each drawOrder row holds {kind, index, sort key}: kind 1 carries a unit index and kind 2
        // an enemy index.
        if (game.state == 3) {
            // Bubble-sort the draw order entries of the units by their sort key
            int size = game.units.size();
            // Bubble sort by key over the first units.size() rows, swapping all three columns
            // together. The sorted order is written back into the model, so later frames read it
            // too.
            for (int pass = 0; pass < size; ++pass) {
                for (int k = 0; k < size - pass - 1; ++k) {
                    if (game.drawOrder[k][2] > game.drawOrder[k + 1][2]) {
                        int swap = game.drawOrder[k + 1][0];
                        game.drawOrder[k + 1][0] = game.drawOrder[k][0];
                        game.drawOrder[k][0] = swap;
                        swap = game.drawOrder[k + 1][1];
                        game.drawOrder[k + 1][1] = game.drawOrder[k][1];
                        game.drawOrder[k][1] = swap;
                        swap = game.drawOrder[k + 1][2];
                        game.drawOrder[k + 1][2] = game.drawOrder[k][2];
                        game.drawOrder[k][2] = swap;
                    }
                }
            }
            // State 3 draws only units here, in sorted order; the length check keeps i inside
            // drawOrder.
            for (int i = 0; i < game.enemies.length + game.units.size(); ++i) {
                if (i < game.drawOrder.length && game.drawOrder[i][0] == 1 && game.drawOrder[i][1] < game.placedTowers) {
                    drawEntity(g, game.drawOrder[i][1]);
                }
            }
        } else {
            // Other states walk the same rows without sorting and draw both units and enemies.
            for (int i = 0; i < game.enemies.length + game.units.size(); ++i) {
                switch (game.drawOrder[i][0]) {
                    case 1:
                        if (game.drawOrder[i][1] < game.placedTowers) {
                            drawEntity(g, game.drawOrder[i][1]);
                        }
                        break;
                    case 2:
                        // Enemies are drawn only while enemiesLeft is above zero.
                        if (game.enemiesLeft > 0) {
                            int index = game.drawOrder[i][1];
                            switch (game.enemies[index].state) {
                                case -201:
                                    // Enemy positions are pixel offsets added to the cursor and
                                    // scroll offsets, not grid cells.
                                    drawX = game.cursorUnit.offsetX + game.scrollX + game.enemies[index].offsetX;
                                    drawY = game.cursorUnit.offsetY + game.scrollY + game.enemies[index].offsetY;
                                    // State −201 draws the stone frame 16 pixels right of and 8
                                    // pixels above the spot used by −200. Both cycle frames with
                                    // frame % 3.
                                    g.drawImage(stoneFrames[game.enemies[index].frame % 3], drawX + 8 + 8, drawY - 8, 33);
                                    break;
                                case -200:
                                    drawX = game.cursorUnit.offsetX + game.scrollX + game.enemies[index].offsetX;
                                    drawY = game.cursorUnit.offsetY + game.scrollY + game.enemies[index].offsetY;
                                    g.drawImage(stoneFrames[game.enemies[index].frame % 3], drawX, drawY, 33);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4: {
                                    int spawn = game.enemies[index].spawnIndex;
                                    // An enemy whose spawnIndex falls outside spawnTable is not
                                    // drawn.
                                    if (spawn >= 0 && spawn < game.spawnTable.length) {
                                        drawX = game.cursorUnit.offsetX + game.scrollX + game.enemies[index].offsetX;
                                        drawY = game.cursorUnit.offsetY + game.scrollY + game.enemies[index].offsetY;
                                        if (drawX > -15 && drawX < GameConfig.screenWidth + 15 && drawY > -15 && drawY < GameConfig.screenHeight + 15) {
                                            // Each spawn kind owns three consecutive frames.
                                            // Column 2 of the spawn row picks the block and frame
                                            // / 2 picks the step, so kind 2 at frame 5 gives 3 + 2
                                            // = 5. Each frame set holds 12 images.
                                            int frame = 3 * (game.spawnTable[spawn][2] - 1) + game.enemies[index].frame / 2;
                                            // A cellRow of 2 picks the first set; any other value
                                            // picks enemyFrames2.
                                            if (game.enemies[index].cellRow == 2) {
                                                currentImage = enemyFrames[frame];
                                            } else {
                                                currentImage = enemyFrames2[frame];
                                            }
                                            // Shadow below the enemy
                                            if (game.enemies[index].type == 0) {
                                                // Type 0 uses horseShadow for frames 0 to 5 and the
                                                // mirrored sprite for later frames. The sprite is
                                                // placed by its top-left corner, 9 pixels left of
                                                // and 10 above the anchor point.
                                                if (frame <= 5) {
                                                    g.drawImage(horseShadow, drawX, drawY, 33);
                                                } else {
                                                    horseShadowSprite.setTransform(Sprite.TRANS_MIRROR);
                                                    horseShadowSprite.setPosition(drawX - 9, drawY - 10);
                                                    horseShadowSprite.paint(g);
                                                }
                                            } else {
                                                g.drawImage(manShadow, drawX, drawY, 33);
                                            }
                                            g.drawImage(currentImage, drawX, drawY, 33);
                                            // States 2 to 4 add a 30-pixel bar 60 pixels above the
                                            // enemy, with a red back and a yellow fill.
                                            if (game.enemies[index].state == 2 || game.enemies[index].state == 3
                                                    || game.enemies[index].state == 4) {
                                                // Health bar above the enemy
                                                int health = game.enemies[index].health;
                                                g.setColor(16711680);
                                                g.fillRect(drawX - 10, drawY - 60, 30, 4);
                                                g.setColor(16776960);
                                                // The bar width is health divided by levelNumber * 20 or
                                                // levelNumber * 10; a levelNumber of zero would divide by zero
                                                // here.
                                                if (game.levelNumber >= 10 && game.levelNumber % 10 == 0) {
                                                    // For level 3 and health 600 the fill is 600 / 30 =
                                                    // 20 pixels; for level 20 and health 1200 it is 1200
                                                    // / 400 = 3.
                                                    g.fillRect(drawX - 10, drawY - 60, health / (game.levelNumber * 20), 4);
                                                } else {
                                                    g.fillRect(drawX - 10, drawY - 60, health / (game.levelNumber * 10), 4);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Same fixed base position as in the intro.
        drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + -2 * tileWidth;
        drawY = game.cursorUnit.offsetY + 28 * tileHeight;
        // State −300 hides the base entirely.
        if (drawX > -15 && drawX < GameConfig.screenWidth + 15 && drawY > -15 && drawY < GameConfig.screenHeight + 15 && game.base.state != -300) {
            switch (game.base.state) {
                // State −100 plays bulletFrames by base.frame and draws nothing once the frame
                // passes the last image.
                case -100:
                    if (game.base.frame < bulletFrames.length) {
                        currentImage = bulletFrames[game.base.frame];
                        g.drawImage(currentImage, drawX, drawY - 6, 17);
                    }
                    break;
                default: {
                    // In state 3 the bar is 50 pixels wide and filled to health / 10 pixels, so
                    // 500 health fills it.
                    if (game.base.state == 3) {
                        g.setColor(16711680);
                        g.fillRect(drawX - 20, drawY - 60, 50, 4);
                        g.setColor(16776960);
                        g.fillRect(drawX - 20, drawY - 60, game.base.health / 10, 4);
                    }
                    g.drawImage(baseImage, drawX, drawY + 2 * tileHeight, 33);
                    currentImage = baseFrames[game.base.frame / 2];
                    drawY -= 2 * tileHeight;
                    g.drawImage(currentImage, drawX, drawY - 6, 17);
                    // The laser is placed from the base's cell, two tile-heights below the raised
                    // drawY.
                    int laserX = drawX;
                    int laserY = drawY + 2 * tileHeight;
                    // Laser effect that jumps to a new offset every 20 ticks
                    ++shakeCounter;
                    if (shakeCounter < 20) {
                        laserX += shakeX;
                        laserY += shakeY;
                    } else {
                        shakeX = -15 + GameModel.random(35);
                        shakeY = -45 + GameModel.random(55);
                        shakeCounter = 0;
                    }
                    g.drawImage(laserFrames[shakeCounter / 5], laserX, laserY, 17);
                    break;
                }
            }
        }

        // Front pass: types 4 and 5 are drawn last, floor plus overhang, over units, enemies and
        // the base.
        for (int row = 0; row < game.overlayTypes.length; ++row) {
            for (int col = 0; col < game.overlayTypes[row].length; ++col) {
                drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (col - row) * tileWidth;
                drawY = game.cursorUnit.offsetY + (row + col) * tileHeight;
                if (drawX < -25 || drawX > GameConfig.screenWidth + 25 || drawY < -15 || drawY > GameConfig.screenHeight) continue;
                switch (game.overlayTypes[row][col]) {
                    case 4:
                    case 5: {
                        g.drawImage(floorImage, drawX, drawY, 17);
                        g.drawImage(overhangImage, drawX, drawY - 25, 17);
                        continue;
                    }
                }
            }
        }

        // The phase picks the top overlay: 1 shows the menu hint, 8 the header image, and 3, 5 and
        // 10 the tower box.
        if (game.state != 4) {
            int phase = game.phase;
            if (phase == 1) {
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, 20);
                font.setStyle(1);
                // Anchor 33 puts the bottom of the text at y 16, inside the 20-pixel black bar.
                font.draw(g, "Press 0 to activate Menu", GameConfig.screenWidth / 2, 16, 33);
            } else if (phase == 8) {
                g.drawImage(headerImage, GameConfig.screenWidth / 2, 0, 17);
            } else if (phase == 3 || phase == 10 || phase == 5) {
                Unit tower = null;
                String title = null;
                // The box backdrop is drawn twice, side by side. Its y is 5 + (phase − 10), which
                // gives 5 for phase 10, 0 for phase 5 and −2 for phase 3.
                g.drawImage(menuBackground, 0, 5 + (phase - 10), 20);
                g.drawImage(menuBackground, menuBackground.getWidth(), 5 + (phase - 10), 20);
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, 20);
                int footerY = 16;
                g.setColor(7410966);
                g.fillRect(55, 20, GameConfig.screenWidth - 65 + 5, 96);
                // loadingDots is reused from here on as the price shown at the bottom left; −1
                // means no price.
                loadingDots = -1;
                int power = 0;
                int range = 0;
                int rate = 0;
                int speed = 0;
                int towerKind = 0;
                if (phase == 10 || phase == 5) {
                    // Phases 10 and 5 describe the selected existing unit. Subtracting 10 from its
                    // type maps types 10, 11 and 12 to kinds 0, 1 and 2.
                    tower = (Unit) game.units.elementAt(game.selectedUnit);
                    // The sale price is half the price paid plus 20 for each upgrade level.
                    loadingDots = tower.pricePaid / 2 + 20 * (tower.rangeLevel + tower.powerLevel + tower.rateLevel + tower.speedLevel);
                    towerKind = tower.type - 10;
                    // Bars grow 25 pixels per level (15 for speed) against a 75-pixel track.
                    power = tower.powerLevel * 25;
                    range = tower.rangeLevel * 25;
                    rate = tower.rateLevel * 25;
                    speed = tower.speedLevel * 15;
                    title = "UPGRADE TOWER:";
                } else if (phase == 3) {
                    // Phase 3 shows the candidate tower picked by selectedOption instead of an
                    // existing unit.
                    towerKind = game.selectedOption;
                    title = "SELECT TOWER";
                }
                TextDraw.draw(g, title, GameConfig.screenWidth / 2, 5, GameConfig.highlightColor);
                // In phase 3 each kind sets its own base bars and a cost that grows with the
                // number already built; kind 0 costs 800 + 500 per built tower, so 1800 with two
                // built. In phases 10 and 5, kinds 0 and 1 only pick the icon, while kind 2 sets
                // range to 75 in every phase.
                switch (towerKind) {
                    case 0: {
                        currentImage = towerIcon0;
                        if (phase != 3) break;
                        drawSteps(30, 78, g, 1);
                        loadingDots = 800 + 500 * game.towerCount0;
                        power = 50;
                        rate = 25;
                        range = 25;
                        speed = 15;
                        break;
                    }
                    case 1: {
                        currentImage = towerIcon1;
                        if (phase != 3) break;
                        drawSteps(30, 78, g, 1);
                        drawSteps(10, 78, g, -1);
                        loadingDots = 1500 + 800 * game.towerCount1;
                        power = 25;
                        rate = 25;
                        range = 25;
                        speed = 45;
                        break;
                    }
                    case 2: {
                        currentImage = towerIcon2;
                        if (phase == 3) {
                            drawSteps(10, 78, g, -1);
                            loadingDots = 2000 + 1000 * game.towerCount2;
                            power = 25;
                            rate = 25;
                            speed = 15;
                        }
                        range = 75;
                    }
                }
                // Anchor 40 is BOTTOM|RIGHT, so the icon's bottom-right corner sits at (40, 75).
                g.drawImage(currentImage, 40, 75, 40);
                int labelX = 0;
                int barWidth = 0;
                int price = 0;
                // Four stat rows, 24 pixels apart starting at y 20; odd rows get a shaded band.
                for (int line = 0; line < 4; ++line) {
                    if (line % 2 == 1) {
                        g.setColor(5181199);
                        g.fillRect(56, 20 + line * 24 + 1, GameConfig.screenWidth - 65 + 5 - 2, 22);
                    }
                    String label = null;
                    switch (line) {
                        case 0: {
                            label = "Power:";
                            labelX = 77;
                            barWidth = power;
                            if (phase != 10 && phase != 5) break;
                            // In phases 10 and 5 the upgrade price shown is pricePaid times the
                            // current level, so a row at level 0 shows no price.
                            price = tower.pricePaid * tower.powerLevel;
                            break;
                        }
                        case 1: {
                            label = "Range:";
                            labelX = 77;
                            barWidth = range;
                            if (phase != 10 && phase != 5) break;
                            price = tower.pricePaid * tower.rangeLevel;
                            break;
                        }
                        case 2: {
                            label = "Fire Rate:";
                            labelX = 86;
                            barWidth = rate;
                            if (phase != 10 && phase != 5) break;
                            price = tower.pricePaid * tower.rateLevel;
                            break;
                        }
                        case 3: {
                            label = "Redeployment Speed:";
                            labelX = 120;
                            barWidth = speed;
                            if (phase != 10 && phase != 5) break;
                            price = tower.pricePaid * tower.speedLevel;
                            break;
                        }
                    }
                    TextDraw.draw(g, label, labelX, 20 + line * 24 + 2, GameConfig.textColor);
                    g.setColor(0);
                    // A 76-pixel outlined track holds a white 75-pixel inner bar, and the red fill
                    // over it is barWidth wide.
                    g.drawRect(60, 20 + line * 24 + 15 - 2, 76, 8);
                    g.setColor(16777215);
                    g.fillRect(61, 20 + line * 24 + 15 + 1 - 2, 75, 6);
                    g.setColor(16711680);
                    g.fillRect(61, 20 + line * 24 + 15 + 1 - 2, barWidth, 6);
                    if (phase == 10 || phase == 5) {
                        if (price > 0) {
                            // The price is drawn only when above zero. In phase 3 it stays 0 for
                            // every row.
                            TextDraw.draw(g, price + "$", 154, 20 + line * 24 + 15, GameConfig.highlightColor);
                        }
                        // Phase 5 outlines the row chosen by selectedOption.
                        if (phase == 5 && line == game.selectedOption) {
                            g.setColor(16711680);
                            g.drawRect(55, 20 + line * 24, GameConfig.screenWidth - 65 + 5, 24);
                        }
                    }
                }
                // The warning shows for 35 frames; after that it clears itself and drops back to
                // the upgrade box, or through selectMenu to the tower choice, with the first option selected.
                if (game.warning == 1 && moneyWarningTimer <= 35) {
                    ++moneyWarningTimer;
                    g.setColor(7410966);
                    int warningOffset = 0;
                    // In phase 3 the warning bar moves up 12 pixels.
                    if (phase == 3) {
                        warningOffset = -12;
                    }
                    g.fillRect(0, warningOffset + 146, GameConfig.screenWidth, 20);
                    TextDraw.draw(g, "Not enough money in vault", GameConfig.screenWidth / 2, warningOffset + 151, GameConfig.textColor);
                    if (moneyWarningTimer == 35) {
                        game.warning = 0;
                        moneyWarningTimer = 0;
                        game.phase = 10;
                        game.selectMenu(3);
                        game.selectedOption = 0;
                    }
                }
                if (phase == 3 && loadingDots > 0) {
                    TextDraw.draw(g, "Cost:", 26, 92, GameConfig.textColor);
                    TextDraw.draw(g, loadingDots + "$", 25, 104, GameConfig.highlightColor);
                } else if (phase == 5 || phase == 10 && loadingDots > 0) {
                    TextDraw.draw(g, "Sell:", 26, 92, GameConfig.textColor);
                    TextDraw.draw(g, loadingDots + "$", 25, 104, GameConfig.highlightColor);
                }
                // Phase 10 adds three buttons at y 118 to 134 and pushes the footer 20 pixels
                // down; phase 5 pushes it down 10.
                if (phase == 10) {
                    int buttonX = 0;
                    int buttonWidth = 0;
                    for (int button = 0; button < 3; ++button) {
                        String buttonLabel = null;
                        switch (button) {
                            case 0: {
                                buttonLabel = "Upgrade";
                                buttonX = 40;
                                buttonWidth = 70;
                                break;
                            }
                            case 1: {
                                buttonLabel = "Move";
                                buttonX = GameConfig.screenWidth / 2;
                                buttonWidth = 42;
                                break;
                            }
                            case 2: {
                                buttonLabel = "Sell";
                                buttonX = GameConfig.screenWidth - 40;
                                buttonWidth = 42;
                            }
                        }
                        if (game.selectedOption == button) {
                            g.setColor(16711680);
                            // The selected button gets a red frame one pixel outside its black
                            // fill.
                            g.drawRect(buttonX - buttonWidth / 2 - 1, 118, buttonWidth + 2, 16);
                        }
                        g.setColor(0);
                        g.fillRect(buttonX - buttonWidth / 2, 119, buttonWidth, 14);
                        TextDraw.draw(g, buttonLabel, buttonX, 121, GameConfig.textColor);
                    }
                    footerY += 20;
                } else if (phase == 5) {
                    footerY += 10;
                }
                g.setColor(0);
                // The footer bar starts at footerY + 100, which is 116 in phase 3, 126 in phase 5
                // and 136 in phase 10.
                g.fillRect(0, footerY + 100, GameConfig.screenWidth, 20);
                TextDraw.draw(g, "Press 0 to close box", GameConfig.screenWidth / 2, footerY + 105, GameConfig.textColor);
            }
        }
        // =======================================================================
        if (game.state != 4) {
            // Bottom bar: the level number, enemies left and funds, each drawn over or beside its
            // panel image. Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT.
            g.drawImage(invPanelImage, 2, GameConfig.screenHeight - 12, 36);
            this.drawNumber(g, digitImages, 40, GameConfig.screenHeight - 1, game.levelNumber, 4, 1);
            g.drawImage(enemyPanelImage, GameConfig.screenWidth / 2 + 10, GameConfig.screenHeight - 12, 33);
            this.drawNumber(g, digitImages, GameConfig.screenWidth / 2 + 10, GameConfig.screenHeight - 1, game.enemiesLeft, 4, 1);
            g.drawImage(vaultPanelImage, GameConfig.screenWidth - 5, GameConfig.screenHeight - 12, 40);
            this.drawNumber(g, digitImages, GameConfig.screenWidth - 2 - vaultPanelImage.getWidth() / 2, GameConfig.screenHeight - 1, game.funds, 4, 1);
            // textX now holds the spot one spacing left of the funds digits, set by the last
            // drawNumber call, so the separator sits just before the amount.
            g.drawImage(separatorImage, textX - 4, GameConfig.screenHeight - 1, 36);
        }
        // Resets the clip to the full screen after all the passes above.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // In screen modes 5, −2, 6 and 7 the current background image is drawn centred over
        // everything.
        if (game.screenMode == 5 || game.screenMode == -2 || game.screenMode == 6 || game.screenMode == 7) {
            g.drawImage(background, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
        }
    }

    /**
     * Draw a unit of the unit list together with its shots.
     * @param g graphics
     * @param index unit index
     */
    private void drawEntity(Graphics g, int index) {
        Unit unit = (Unit) game.units.elementAt(index);
        // Units in states −1 and −2 are not drawn.
        if (unit.state == -1 || unit.state == -2) {
            return;
        }

        // These are the renderer's shared drawX and drawY, so the values paint held are
        // overwritten here for each unit.
        drawX = game.cursorUnit.offsetX + GameConfig.screenWidth / 2 + (unit.col - unit.row) * tileWidth;
        drawY = game.cursorUnit.offsetY + (unit.col + unit.row) * tileHeight;

        //If unit is moving, then apply the offset to make the movement smooth
        if (unit.state == 2) {
            drawX += unit.offsetX;
            drawY += unit.offsetY;
        }

        // Only continue drawing if the unit is within the visible part of the screen
        if (drawX > -15 && drawX < GameConfig.screenWidth + 15 && drawY > -15 && drawY < GameConfig.screenHeight + 15) {
            // State 4 plays bulletFrames in place of the tower and returns. Once frame reaches 6,
            // nothing at all is drawn for the unit.
            if (unit.state == 4) {
                if (unit.frame < bulletFrames.length) {
                    // Draw the current bullet frame at the unit's position
                    g.drawImage(bulletFrames[unit.frame], drawX, drawY + 2 * tileHeight - 2, 33);
                    return;
                }
            } else {
                // Depth test: the target enemy's screen y minus 25 is compared with the unit's
                // drawY, and only the enemy side adds scrollY and its own offset. If the enemy is
                // higher up, the shots are drawn first so the tower covers them; otherwise the
                // tower is drawn first.
                if (unit.targetId != -1 && game.cursorUnit.offsetY + game.scrollY + game.enemies[unit.targetId].offsetY - 25 < drawY) {//If target enemy is behind unit
                    // slots[0] holds the unit's shot. Entries [0] and [1] are the projectile's
                    // top-left corner, [2] the mode (1 for the projectile, 2 for the stone
                    // animation, and 0 draws nothing), and [3] and [4] the stone position.
                    if (unit.targetId != -1 && unit.slots[0][2] == 1) {
                        // Draw the first projectile frame
                        g.drawImage(projectileFrames[0], unit.slots[0][0], unit.slots[0][1], 20);
                    }
                    if (unit.slots[0][2] == 2) {
                        // frameCounter is post-incremented, so the three frames drawn are
                        // stoneFrames[1], [2] and [0]. On the fourth call the slot mode is cleared
                        // and the counter is reset.
                        if (frameCounter++ <= 2) {
                            // Draw the stone animation frame
                            g.drawImage(stoneFrames[frameCounter % 3], unit.slots[0][3], unit.slots[0][4], 17);
                        } else {
                            // Reset after the stone animation
                            unit.slots[0][2] = 0;
                            frameCounter = 0;
                        }
                    }
                    switch (unit.type) {
                        // Each type has its own image and flash offset
                        case 10: {
                            g.drawImage(tower2Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                            drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower2Image.getHeight() + 15, unit.frame % 2);
                            break;
                        }
                        case 11: {
                            g.drawImage(tower1Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                            drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower1Image.getHeight() + 5, unit.frame % 2);
                            break;
                        }
                        case 12: {
                            g.drawImage(tower3Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                            drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower3Image.getHeight() + 5, unit.frame % 2);
                        }
                    }
                    return;
                } else {//If target is in front of unit
                    switch (unit.type) {
                        // Each type has its own image and flash offset
                        case 10: {
                            g.drawImage(tower2Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                            drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower2Image.getHeight() + 15, unit.frame % 2);
                            break;
                        }
                        case 11: {
                            g.drawImage(tower1Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                            drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower1Image.getHeight() + 5, unit.frame % 2);
                            break;
                        }
                        case 12: {
                            g.drawImage(tower3Image, drawX, drawY + 2 * tileHeight - 2 + 10, 33);
                            drawFlash(g, drawX, drawY + 2 * tileHeight - 2 + 10 - tower3Image.getHeight() + 5, unit.frame % 2);
                        }
                    }

                    // Shots are drawn on top of the unit
                    if (unit.targetId != -1 && unit.slots[0][2] == 1) {
                        // Draw the first projectile frame
                        g.drawImage(projectileFrames[0], unit.slots[0][0], unit.slots[0][1], 20);
                    }
                    if (unit.slots[0][2] == 2) {
                        if (frameCounter++ <= 2) {
                            // Draw the stone animation frame
                            g.drawImage(stoneFrames[frameCounter % 3], unit.slots[0][3], unit.slots[0][4], 17);
                        } else {
                            // Reset after the stone animation
                            unit.slots[0][2] = 0;
                            frameCounter = 0;
                        }
                    }
                }
            }
        }
    }

    private void drawFlash(Graphics g, int drawingX, int drawingY, int frameIndex) {
        // Anchor 36 puts the flash's bottom-left corner at the given point; frameIndex has to be 0
        // or 1 because there are two flash frames.
        g.drawImage(flashFrames[frameIndex], drawingX, drawingY, 36);
    }

    /**
     * Draw colored steps used in the tower selection box.
     * @param x start x
     * @param y not used; the steps start at y 78
     * @param g graphics
     * @param direction direction multiplier
     */
    private static void drawSteps(int x, int y, Graphics g, int direction) {
        // Draws five 2-pixel columns at steps 0, 2, 4, 6 and 8, with heights 10, 8, 6, 4 and 2,
        // each starting step / 2 lower. Together they form a shrinking staircase that goes right
        // for direction 1 and left for −1.
        g.setColor(15509780);
        int step = 0;
        while (step < 10) {
            g.fillRect(x + direction * step + 2, 78 + step / 2, 2, 10 - step);
            step += 2;
        }
    }

    /**
     * Draw number using digit images (used for HUD and counters).
     * @param g graphics
     * @param digitImages digit images array
     * @param drawingX target x
     * @param drawingY target y
     * @param value integer value to draw
     * @param digitOffset digit spacing offset
     * @param alignment alignment multiplier
     */
    public final void drawNumber(Graphics g, Image[] digitImages, int drawingX, int drawingY, int value, int digitOffset, int alignment) {
        // Expects a value of zero or more, since each digit indexes digitImages directly.
        int numberLength = 0;
        // Make a copy of the number to count its digits.
        int rest = value;
        if (value != 0) {
            // Counts the digits: 345 gives 3.
            while (rest > 0) {
                rest /= 10;
                ++numberLength;
            }
            int remaining = value;
            // A single digit is drawn with a leading zero. With alignment 1 and spacing 4, x = 100
            // gives drawingX = 100 + 4 − 8 = 96, so the 0 is centred at 96 and the digit at 104,
            // around x.
            if (value < 10) {
                // Calculate where to start drawing the two digits.
                drawingX = drawingX + digitOffset - (numberLength * alignment << 1) * digitOffset;
                // Draw a leading zero before the single digit.
                g.drawImage(digitImages[0], drawingX, drawingY, 33);
                // Draw the actual number.
                g.drawImage(digitImages[remaining], drawingX + digitOffset * 2, drawingY, 33);
            } else {
                // Calculate where to start drawing the multi-digit number.
                drawingX += (numberLength << 1) * digitOffset - digitOffset - numberLength * alignment * digitOffset;
                // Loop through each digit from left to right.
                for (int position = 1; position <= numberLength; ++position) {
                    // Calculate the place value for the current digit
                    int placeValue = 1;
                    // placeValue ends as 10^(n − position). For 345 that is 100, 10 and 1, which
                    // yields the digits 3, 4 and 5 as remaining drops to 45 and then 5.
                    for (int k = 1; k < numberLength - (position - 1); ++k) {
                        placeValue *= 10;
                    }

                    // Draw the current digit at its x position.
                    g.drawImage(digitImages[remaining / placeValue], drawingX + (position - numberLength << 1) * digitOffset, drawingY, 33);

                    // Remove the current digit.
                    remaining %= placeValue;
                }
            }
        } else {
            // If the number is 0, handle it with one digit
            numberLength = 1;
            // Zero is drawn as two zeros, at drawingX + spacing and drawingX + 3·spacing. With
            // alignment 1 those are x − spacing and x + spacing, the same places a single digit
            // uses.
            drawingX = drawingX - (alignment << 1) * digitOffset;
            // Draw the leading zero and actual number.
            g.drawImage(digitImages[0], drawingX + digitOffset, drawingY, 33);
            g.drawImage(digitImages[rest], drawingX + digitOffset * 3, drawingY, 33);
        }
        // textX lies two spacings per digit left of drawingX. In the 345 example it is 84, one
        // spacing left of the first digit at 92, and callers use it to place separatorImage.
        textX = drawingX + (-numberLength << 1) * digitOffset;
    }


    public final void loadImages() {
        // Runs only while loaded is false, that is, until release clears it; every asset comes
        // from GameConfig.loadImage by resource path.
        if (!loaded) {
            this.floorImage = GameConfig.loadImage("/flr/f1");
            this.highlightImage = GameConfig.loadImage("/flr/f5");
            this.altFloorImage = GameConfig.loadImage("/flr/f2");
            this.wallImage = GameConfig.loadImage("/flr/f3");
            this.rangeImage = GameConfig.loadImage("/flr/f4");
            this.groundImage = GameConfig.loadImage("/flr/bg0");
            this.manShadow = GameConfig.loadImage("/p_s");
            this.overhangImage = GameConfig.loadImage("/flr/tr");

            this.groundImageAlt = GameConfig.loadImage("/flr/bg1");
            this.headerImage = GameConfig.loadImage("/h2");



            // Load stone frames for animations.
            this.stoneFrames = new Image[3];
            for (int i = 0; i < this.stoneFrames.length; ++i) {
                this.stoneFrames[i] = GameConfig.loadImage("/stone/0" + i);
            }
            // Load panel images for various HUD elements (enemy, vault, etc.).
            this.enemyPanelImage = GameConfig.loadImage("/pnl/emy");
            this.vaultPanelImage = GameConfig.loadImage("/pnl/vlt");
            this.invPanelImage = GameConfig.loadImage("/pnl/inv");
            this.separatorImage = GameConfig.loadImage("/pnl/_");

            // Load small digit images used for numeric HUD elements.
            this.loadDigitImages();
            // Load menu background (used for contextual menus and panels).
            this.menuBackground = GameConfig.loadImage("/pp/bg");

            // Load the base image and its frames.
            this.baseImage = GameConfig.loadImage("/tw/ps");
            this.baseFrames = new Image[2];
            for (int i = 0; i < this.baseFrames.length; ++i) {

                this.baseFrames[i] = GameConfig.loadImage("/tw/ps" + i);
            }
            // Load laser effect frames.
            this.laserFrames = new Image[4];
            for (int i = 0; i < this.laserFrames.length; ++i) {
                this.laserFrames[i] = GameConfig.loadImage("/tw/l" + (i + 1));
            }
            // Load flash frames.
            this.flashFrames = new Image[2];
            for (int i = 0; i < this.flashFrames.length; ++i) {
                this.flashFrames[i] = GameConfig.loadImage("/tw/f" + i);
            }
            // Load tower images and icons.
            this.tower1Image = GameConfig.loadImage("/tw/t1");
            this.towerIcon1 = GameConfig.loadImage("/tw/1");
            this.tower2Image = GameConfig.loadImage("/tw/t2");
            this.towerIcon0 = GameConfig.loadImage("/tw/2");

            this.projectileFrames = new Image[3];
            for (int i = 0; i < this.projectileFrames.length; ++i) {
                this.projectileFrames[i] = GameConfig.loadImage("/tw/p/" + i);
            }
            this.tower3Image = GameConfig.loadImage("/tw/t3");
            this.towerIcon2 = GameConfig.loadImage("/tw/3");
            // Load explosion frames.
            this.explosionFrames = new Image[4];
            for (int i = 0; i < this.explosionFrames.length; ++i) {

                this.explosionFrames[i] = GameConfig.loadImage("/exp/exp" + i);
                System.out.println("exp." + i);

            }
            // Load bullet frames.
            this.bulletFrames = new Image[6];
            for (int i = 0; i < this.bulletFrames.length; ++i) {
                this.bulletFrames[i] = GameConfig.loadImage("/b_t/b" + i);
            }

            this.xyImage = GameConfig.loadImage("/xy");
            // The sprite wraps the same image, so paint can mirror it without a second image.
            this.xySprite = new Sprite(this.xyImage);


            // Load shadow image and its sprite.
            this.horseShadow = GameConfig.loadImage("/h_s");
            this.horseShadowSprite = new Sprite(this.horseShadow);

            // Cache the tile dimensions for easier calculations.
            this.tileWidth = (this.floorImage.getWidth() + 2) / 2;
            this.tileHeight = this.floorImage.getHeight() / 2;

            this.loaded = true;
        }
    }


    final void loadDigitImages() {
        // Drops the old array before building the new one. Both digit loaders replace digitImages
        // as a whole, so whichever ran last decides which set paint uses.
        if (this.digitImages != null) {
            this.digitImages = null;
        }

        this.digitImages = new Image[10];
        for (int i = 0; i < this.digitImages.length; ++i) {
            this.digitImages[i] = GameConfig.loadImage("/pnl/" + i);
        }
    }

    /**
     * Same as loadDigitImages but reads the /bs/ set; loadTitle and loadGameOver use it.
     */
    private void loadAltDigitImages() {
        if (this.digitImages != null) {
            this.digitImages = null;
        }
        this.digitImages = new Image[10];
        for (int i = 0; i < this.digitImages.length; ++i) {
            this.digitImages[i] = GameConfig.loadImage("/bs/" + i);
        }
    }


    public final void loadEnemyImages(int level, int enemyType) {
        // Clears both enemy sets, then loads the first set for enemyType and, on some levels, a
        // second set of the next type.
        enemyFrames = null;
        enemyFrames2 = null;
        if (level > 2) {
            // Levels above 2 that are divisible by 6 or 8 load both sets, and the second type
            // wraps so that type 3 pairs with type 0. Level 24 takes this branch, while level 10
            // goes to the next one.
            if (level % 6 == 0 || level % 8 == 0) {
                this.loadFirstEnemySet(enemyType);
                this.loadSecondEnemySet((enemyType + 1) % 4);
            } else if (level % 10 == 0) {
                // Multiples of 10 not caught above load the second set only when the level has
                // exactly two enemies.
                if (game.enemies.length == 2) {
                    this.loadFirstEnemySet(enemyType);
                    this.loadSecondEnemySet((enemyType + 1) % 4);
                } else {
                    this.loadFirstEnemySet(enemyType);
                }
            } else {
                this.loadFirstEnemySet(enemyType);
            }
        } else {
            // Levels 2 and below use a single set.
            this.loadFirstEnemySet(enemyType);
        }
        System.out.println("imagetype=" + enemyType);
    }

    private void loadSecondEnemySet(int enemyType2) {
        System.out.println("type2=" + enemyType2);
        // Each type from 0 to 3 loads 12 frames from its own folder, numbered from 1; any other
        // type leaves enemyFrames2 null.
        switch (enemyType2) {
            case 0: {
                this.enemyFrames2 = new Image[12];
                int n = 0;
                while (n < this.enemyFrames2.length) {
                    this.enemyFrames2[n] = GameConfig.loadImage("/e1/" + (n + 1));
                    ++n;
                }
                break;
            }
            case 1: {
                this.enemyFrames2 = new Image[12];
                int n = 0;
                while (n < this.enemyFrames2.length) {
                    this.enemyFrames2[n] = GameConfig.loadImage("/e2/" + (n + 1));
                    ++n;
                }
                break;
            }
            case 2: {
                this.enemyFrames2 = new Image[12];
                int n = 0;
                while (n < this.enemyFrames2.length) {
                    this.enemyFrames2[n] = GameConfig.loadImage("/e3/" + (n + 1));
                    ++n;
                }
                break;
            }
            case 3: {
                this.enemyFrames2 = new Image[12];
                int n = 0;
                while (n < this.enemyFrames2.length) {
                    this.enemyFrames2[n] = GameConfig.loadImage("/e4/" + (n + 1));
                    ++n;
                }
                break;
            }
        }
        if (this.enemyFrames2 != null) {
            System.out.println("createE2...");
        }
    }

    private void loadFirstEnemySet(int enemyType) {
        System.out.println("type1=" + enemyType);
        // Same layout as the second set; any type outside 0 to 3 leaves enemyFrames null.
        switch (enemyType) {
            case 0: {
                this.enemyFrames = new Image[12];
                int n = 0;
                while (n < this.enemyFrames.length) {
                    this.enemyFrames[n] = GameConfig.loadImage("/e1/" + (n + 1));
                    ++n;
                }
                break;
            }
            case 1: {
                this.enemyFrames = new Image[12];
                int n = 0;
                while (n < this.enemyFrames.length) {
                    this.enemyFrames[n] = GameConfig.loadImage("/e2/" + (n + 1));
                    ++n;
                }
                break;
            }
            case 2: {
                this.enemyFrames = new Image[12];
                int n = 0;
                while (n < this.enemyFrames.length) {
                    this.enemyFrames[n] = GameConfig.loadImage("/e3/" + (n + 1));
                    ++n;
                }
                break;
            }
            case 3: {
                this.enemyFrames = new Image[12];
                int n = 0;
                while (n < this.enemyFrames.length) {
                    this.enemyFrames[n] = GameConfig.loadImage("/e4/" + (n + 1));
                    ++n;
                }
            }
        }
    }


    final void loadBackground(int backgroundType) {
        this.background = null;
        // Types other than 0 and 1 leave background null.
        switch (backgroundType) {
            case 0: {
                // Load the image from the "/protect" file and assign it to the background
                this.background = GameConfig.loadImage("/protect");
                break;
            }
            case 1: {
                // Load the image from the "/g_s" file and assign it to the background
                this.background = GameConfig.loadImage("/g_s");
            }
        }
    }

    final void clearBackground() {
        this.background = null;
    }

    public final void release() {
        // Drops the level assets and clears loaded, so the next loadImages call reloads them.
        // background, panelImage, mainBackground, scoreDigits, currentImage and font are left as
        // they are.
        this.overhangImage = null;
        this.wallImage = null;
        this.vaultPanelImage = null;
        this.enemyPanelImage = null;
        this.invPanelImage = null;
        this.separatorImage = null;
        this.groundImageAlt = null;
        this.groundImage = null;
        this.altFloorImage = null;
        this.rangeImage = null;
        this.highlightImage = null;
        this.floorImage = null;
        this.tower3Image = null;
        this.tower2Image = null;
        this.tower1Image = null;
        this.baseImage = null;
        this.menuBackground = null;
        this.towerIcon2 = null;
        this.towerIcon0 = null;
        this.towerIcon1 = null;
        this.headerImage = null;
        this.manShadow = null;
        this.horseShadow = null;
        this.stoneFrames = null;
        this.bulletFrames = null;
        this.baseFrames = null;
        this.explosionFrames = null;
        this.digitImages = null;
        this.enemyFrames2 = null;
        this.enemyFrames = null;
        this.flashFrames = null;
        this.projectileFrames = null;
        this.laserFrames = null;
        this.xyImage = null;
        this.xySprite = null;
        this.horseShadowSprite = null;
        this.textLines = null;
        this.loaded = false;
        System.out.println("release...");
    }

    public final void loadTitle() {
        // Replaces background and digitImages with the title image and the alternate digit set.
        // loaded is not changed here, so if loadImages has already run it will not bring back the
        // /pnl/ digits until release clears loaded.
        this.background = null;
        this.digitImages = null;
        this.background = GameConfig.loadImage("/t_l");
        System.out.println("I_1!=null");
        this.loadAltDigitImages();
    }

    public final void unloadTitle() {
        // Drops the title assets and requests a collection; digitImages stays null until a digit
        // loader runs again.
        this.background = null;
        this.digitImages = null;
        System.gc();
    }

    public final void loadGameOver(int n) {
        // Loads the background, panel and full-screen images that paint draws in state 20.
        this.background = null;
        this.background = GameConfig.loadImage("/go_win");
        this.panelImage = null;
        this.panelImage = GameConfig.loadImage("/t_s");
        this.mainBackground = null;
        this.mainBackground = GameConfig.loadImage("/mbg");
        // The result screen uses the alternate digit set for the score, as does the canvas's game-over screen.
        this.loadAltDigitImages();
        // scoreDigits and digitImages now refer to the same array.
        this.scoreDigits = digitImages;
    }

    public final void unloadGameOver() {
        // Releases the result-screen images; scoreDigits still refers to the digit array.
        this.background = null;
        this.panelImage = null;
        this.mainBackground = null;
        System.gc();
    }

    final void onMenuSelect(int n) {
        // Choice 0 asks the level to load stage 3. Choice 1 clears menuItems, after which paint's
        // state −2 needs them set again before it can draw the menu.
        if (n == 0) {
            game.level.loadStage(3);
        } else if (n == 1) {
            game.level.menuItems = null;
        }
        System.gc();
    }

    final void loadGoImage() {
        // Replaces background with the /go image, which paint draws in states −4, 2 and 20 and in
        // the screen-mode overlay.
        background = null;
        background = GameConfig.loadImage("/go");
    }
}
