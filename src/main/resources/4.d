The enemy is gathering for a larger attack. Use the pause to make your defences stronger.
