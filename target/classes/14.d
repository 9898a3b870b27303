Between waves you get credits for the enemies you stopped before they got far. Buy tech with them: tech unlocks new tower types.
