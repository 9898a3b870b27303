World 3 is safe.

Only one world is left. World 4 is now open in the world list.
