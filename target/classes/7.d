World 2.

The path is longer here, and the first armoured units and flyers have been seen. Gun towers can hit flyers; cannons cannot.
