World 4 is safe.

All four worlds are free again. You have won the war. Well done!
