Well done. More of them are coming.

Every kill earns gold. Spend it on more towers, or open a tower to upgrade it.
