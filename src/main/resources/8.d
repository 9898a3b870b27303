World 2 is safe.

World 3 is now open in the world list.
