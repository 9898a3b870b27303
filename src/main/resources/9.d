World 3.

Enemies come in from more than one side here. Watch the paths that join from the top of the map.
