The enemy broke through and the base has no energy left.

The game is over.
