Defend your base at the end of the path. Enemies enter at the edge of the map and walk along the path. Each one that gets through costs energy; when energy reaches 0 the game is over.

Move the cursor with the arrow keys or 2, 4, 6 and 8; 1, 3, 7 and 9 move it diagonally. On a touch screen, tap a spot to move the cursor there, tap it again to use it, and drag to scroll the map.

Press fire on a free spot to build. Choose the tower with left and right, press fire to buy it, or the left soft key to cancel. Every tower costs gold. A power plant gives power; every other tower needs free power.

Press fire on a tower to open its panel. Right shows the upgrade and fire buys it; left shows the sale price and fire sells the tower.

After a wave, the enemies you stopped early give credits: spend them on tech or on energy repair. Up and down choose the row, left and right set the amount, fire buys, the left soft key skips. More tech unlocks new tower types.

Press 0 to see your tech level. The right soft key pauses the game: resume, restart the world, change the options, or save and quit. Continue on the main menu goes on with a saved game.


