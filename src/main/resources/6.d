World 1 is safe.

The enemy has pulled back to the next world. Follow them there. World 2 is now open in the world list.
