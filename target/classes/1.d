World 1.

Enemy scouts have landed near the outpost. Build a power plant first, then gun towers along the path, and stop them before they reach the end of it.
