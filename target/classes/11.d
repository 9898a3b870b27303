World 4.

This is their home world, and their strongest units defend it. Stop them here and the war is over.
