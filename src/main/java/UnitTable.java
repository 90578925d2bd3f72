/**
 * Holds fixed per-type tables and works out a type's effective stat at a level. getStatAtLevel
 * starts from stats[type][stat] and then lets three tables overwrite it in turn, with later
 * matches winning: upgrades for each level below the requested one, modifiers for each stage below
 * Game.level, and bonuses for each index up to Game.difficulty. Availability checks use the
 * enabled flags for types 4 to 16 and, for types 19 to 21, whether an enabled type's stat 12 names
 * them. Game.level and Game.difficulty are read on every call, so results follow the current
 * level state.
 */
public class UnitTable {


    /**
     * Indexed by type, then by stat. Rows 0 to 3 are empty, so asking them for any stat throws
     * ArrayIndexOutOfBoundsException. The filled rows cover types 4 to 16.
     */
    static final int[][] stats = {{},
        {},
        {},
        {},
        {40, 60, 0, 200, 100, 4, 120, 50, 50, 100, 1, 100, -1, -1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 8, 0x3E4A5C, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 40, 10, 40, 100,
            100, 100,
            100,
            100, 100, },
        {120, 100, 0, 100, 100, 4, 80, 50, 50, 100, 2, 100, -1, -1, 0, 0, 0, 1, 1, 0, 0, 0, 2, 0, 0, 0, 8, 0x83281D, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 73, 30, 50, 100, 30, 50, 100, 50,
            100, },
        {30, 0, 150, 200, -1, 6, -1, 20, 50, 100, 2, 70, 19, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 8, 0x741111, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 57, 20, 100, 100, 100, 100,
            100, 100,
            100, },
        {400, 170, 0, 50, -1, 2, 140, 98, 100, 100, 0, 200, -1, -1, 0, 0, 0, 1, 1, 0, 0, 0, 5, 0, 0, 0, 16, 0x374357, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 100, 50, 100, 100, 70, 70, 100,
            100, 100, },
        {50, 150, 340, 100, -1, -1, 100, 20, 50, 80, 1, 100, 20, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 8, 0x3D495E, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 100, 75,
            100, 100, 100, 100, 100, 100, 100, },
        {250, 100, 200, 50, 10000, 4, 100, 80, 50, 100, 4, 50, 19, 1, 0, 0, 0, 1, 1, 5, 100, 10, 0, 0, 0, 0, 16, 0x7D93A0, 0, 0, 0, 1, 0xA63EFF, 0xA63EFF, 0xDFC7FF, 0x6900C7, 0xDFC7FF, 0xA63EFF, 300,
            200, 100, 100, 100, 100,
            100, 100, 100, },
        {200, 100, 100, 50, 10000, -1, 100, 80, 50, 100, 4, 200, 20, 1, 1, 0, 0, 1, 1, 666, 100, 10, 0, 0, 1, 0, 16, 0, 0, 0, 0, 1, 0xA63EFF, 0xA63EFF, 0xDFC7FF, 0x6900C7, 0xDFC7FF, 0xA63EFF, 300, 300,
            100, 100, 100, 100,
            100, 100, 100, },
        {20, 100, 0, 500, -1, 0, 0, 100, 50, 100, -1, 400, -1, -1, 0, 0, 1, 0, 1, 0, 0, 100, 0, 0, 2, 0, 0, 0x715034, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 0, 0, 100, 100,
            100, 100,
            100, 100, 100, },
        {20, 25, 0, 0, -1, 0, 0, 100, 50, 100, -1, 30, -1, -1, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, -1, -1, 0, 0, 1, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 100, 0,
            100, 100, 100, 100,
            100, 100, 100, },
        {30, 0, 0, 0, -1, 0, 0, 100, 50, 100, -1, 70, -1, -1, 0, 0, 0, 1, 1, 0, 0, 25, 0, 0, 6, 70, 0, 0x483F32, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 100, 20,
            100, 100, 100, 100,
            100, 100, 100, },
        {125, 50, 75, 50, 100, -1, 100, 85, 50, 100, 4, 200, 21, 0, 1, 0, 0, 1, 1, 3, 10, 0, 5, 3, 0, 0, 8, 0x3E4A5C, 5, 1, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 100,
            100,
            100, 100, 100, 100,
            100, 100, 100, },
        {1, 0, 0, 0, -1, 0, 0, 100, 50, 100, -1, 150, -1, -1, 0, 0, 0, 0, 0, 0, 0, 25, 0, 0, 7, 150, 0, 0x483F32, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 200, 0,
            100, 100, 100, 100,
            100, 100, 100, },
        {1, 10, 0, 150, -1, -1, 50, 0, 20, 30, 3, 5, -1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x3D495E, 0, 0, 0, 0, 0xFF3DAB, 0xFF3DAB, 0xFFC6FF, 0xC7006E, 0xFFC6FF, 0xFF3DAB, 34, 15, 100, 100, 100, 100, 100, 100, 100, },
    };

    
    /**
     * upgrades[type][i] lists {stat, value} pairs that apply once the upgrade level exceeds i.
     * Each filled type has five entries, so levels above 5 add nothing more. For example, type 5
     * at level 2 moves stat 7 from its base 50 to 30 and then to 50, and sets stat 10 to 2.
     */
    static final int[][][][] upgrades = {
        {},
        {},
        {},
        {},
        {
            {{10, 0}},
            {{10, 1}},
            {{10, 2}},
            {{10, 3}},
            {}
        },
        {
            {{10, 1}, {7, 30}},
            {{10, 2}, {7, 50}},
            {{10, 3}, {7, 70}},
            {{7, 80}},
            {{7, 90}}
        },
        {
            {{10, 1}},
            {{10, 2}},
            {{10, 3}, {23, 5}},
            {{10, 4}, {23, 2}, {20, 30}, {19, 2}},
            {{10, 5}, {13, 1}, {20, 40}, {19, 3}}
        },
        {
            {{10, 0}},
            {{10, 0}},
            {{10, 1}},
            {{10, 2}},
            {{10, 3}}
        },
        {
            {{10, 0}},
            {{10, 1}},
            {{10, 2}},
            {{10, 3}, {20, 30}, {19, 1}},
            {{10, 4}, {20, 100}, {19, 2}}
        },
        {
            {{19, 1}, {20, 50}, {23, 0}},
            {{19, 4}, {20, 80}, {23, 10}},
            {{19, 6}, {20, 110}, {23, 2}},
            {{19, 9}, {20, 140}},
            {{20, 170}}
        },
        {
            {},
            {{19, 3}, {20, 50}},
            {{19, 6}, {20, 75}, {23, 3}},
            {{19, 9}, {20, 100}, {23, 2}},
            {{20, 120}}
        },
        {
            {{24, 2}},
            {{24, 2}},
            {{24, 2}},
            {{24, 3}},
            {{24, 4}}
        },
        {
            {},
            {},
            {},
            {},
            {}
        },
        {
            {{0, 1}},
            {{0, 1}},
            {{0, 20}},
            {{0, 30}},
            {{0, 40}}
        },
        {
            {},
            {},
            {{23, 5}},
            {{23, 3}},
            {{23, 2}}
        },
        {
            {{0, 1}, {38, 200}},
            {{0, 1}, {38, 150}},
            {{0, 20}, {38, 125}},
            {{0, 30}, {38, 110}},
            {{0, 40}, {38, 100}}
        },
        {
            {},
            {},
            {},
            {},
            {}
        }
    };

    
    /**
     * Uses the same pair layout, indexed by stage. It holds entries only for types 8, 10 and 11,
     * and every one of them sets stat 24.
     */
    static final int[][][][] modifiers = {
        {},
        {},
        {},
        {},

        {},
        {},
        {}
        ,
        {},
        {{},
            {},
            {{24, 8}}},
        {{},
            {},
            {}},
        {{},
            {{24, 0}},
            {{24, 1}}},
        {{{24, 2}},
            {{24, 3}},
            {}},
        {},
        {},
        {},
        {},
        {}
    };



    /**
     * Only types 9 and 10 carry bonuses, each setting stat 0 for bonus indices 0 to 2. The loop
     * includes index 0 even at bonus level 0, so type 9's stat 0 goes from its base 250 to 110
     * unless bonuses are off.
     */
    static final int[][][][] bonuses = {
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {{{0, 110}}, {{0, 160}}, {{0, 200}}},
        {{{0, 90}}, {{0, 130}}, {{0, 170}}},
        {},
        {},
        {},
        {},
        {},
        {},
    };



    static final int[][] linkedTypes = {
        {},
        {9},
        {4},
        {6, 4},
        {6, 5, 4, 8},
        {6, 7, 5, 4, 8, 14},
        {8},
        {-1},
        {16}
    };
    
    

    /**
     * Thirteen flags for types 4 to 16, read through isEnabled, which subtracts 4 from the type.
     */
    static final boolean[] enabled = {true, true, true, true, true, true, true, true, true, true, true, true, true};


    final static boolean[][][] allowed = {
        {
            {true, false, false, false, false, false, false, true, false, false, false, true, false},
            {true, false, true, false, false, false, false, true, false, false, false
                , true, false},
            {true, true, true, false, false, true, false, true, false, false, false, true, false}
        },
        {
            {true, true, true, true, false, false, false, true, false, false, false,
                true, false},
            {true, true, true, true, true, false, false, true, false, false, false,
                true, false},
            {true, true, true, true, true, false, true, true, true, true, false, true, true}
        },
        {
            {true, true, true, true, true, false, false, true, true, true, true, true, true},
            {true, true, true, true, true, false, false, true, true, true, true, true, true},
            {true, true, true, true, true, true, true, true, true, true, true, true, true}
        }
    };

    
    
    static final int[] slots = {
        -1,
        -1,
        -1,
        -1,
        -1,
        6,
        4,
        5,
        7,
        -1,
        -1,
        4,
        -1,
        8,
        8,
        -1,
        -1

    };

    
    /**
     * Rows 0 to 3 are null; types 4 to 16 each have three values.
     */
    static final int costs[][] = {
        null,
        null,
        null,
        null,
        {1, 0, 200},
        {3, 20, 100},
        {0, 5, 150},
        {10, 35, 100},
        {20, 50, 50},
        {200, 300, 8},
        {300, 500, 8},
        {5, 15, 100},
        {50, 200, 5},
        {20, 40, 50},
        {40, 80, 50},
        {0, 0, 200},
        {10, 25, 30}
    };
    

    /**
     * Valid only for types 4 to 16; any other value falls outside the thirteen flags and throws.
     */
    static boolean isEnabled(int type) {
        return enabled[type - 4];
    }

    
     /**
     * Checks whether some enabled type links to the given type.
     * Type 22 is always available.
     *
     * @param	type
     * @return	bool
     */
    static boolean hasUnlock(int type) {
        if (type == 22) {
            return true;
        }

        // Reads stat 12 through getStat, so the answer reflects the current upgrade, modifier and
        // bonus state and not just the base table. For example, type 6 has base stat 12 equal to
        // 19 and nothing overwrites it, so an enabled type 6 unlocks 19.
        for (int i = 4; i <= 16; i++) {
            if (isEnabled(i)) {                
                // stat 12 holds the linked type
                if (getStat(i, 12) == type) {
                    return true;               
                }
            }
        }

        return false;
    }

    
    /**
     * Checks whether a type is available.
     *
     * @param	enemy type
     * @return	bool
     */
    static boolean isAvailable(int enemy) {

        // Types outside 4–16 and 19–21, such as 17, 18 or 22, always count as available here.
        if (enemy >= 4 && enemy <= 16) {
            return isEnabled(enemy);
        } else if (enemy >= 19 && enemy <= 21) {
            return hasUnlock(enemy);
        }

        return true;
    }

    
    /**
     * Get modified stats at the current upgrade level.
     *
     * @param	enemy index
     * @param	stat index
     * @return	int value
     */

    static int getStat(int enemy, int stat){
        return getStatAtLevel(enemy, stat,-1);
    }
    
    /**
     * Get modified stats at the given upgrade level; -1 uses the current level.
     *
     * @param	enemy index
     * @param	stat index
     * @param	upgradelevel level
     * @return	int value
     */
    static int getStatAtLevel(int enemy, int stat, int upgradelevel) {

        // -1 means the current level, for example stage 2 with bonusLevel 1 gives 3.
        if(upgradelevel == -1) {
            upgradelevel= Game.level + Game.difficulty;
        }
        // Records whether any table overwrote the stat, which decides whether the scaling at the
        // end applies.
        boolean selected = false;


        int stats2 = stats[enemy][stat];

        // upgrades overwrite	
        if (upgradelevel >= 1) {
            // Applies upgrade entries 0 to upgradelevel-1 in order, so a stat set again in a later
            // entry keeps the later value. Entries beyond the table's length are skipped.
            for (int i = 0; i < upgradelevel; i++) {

                if (i < upgrades[enemy].length) {

                    for (int j = 0; j < upgrades[enemy][i].length; j++) {
                        if (upgrades[enemy][i][j][0] == stat) {
                            stats2 = upgrades[enemy][i][j][1];
                            selected = true;
                        }
                    }
                }
            }
        }

        // modifiers overwrite
        {

            // Modifier stages come from Game.level only, even when an explicit upgradelevel was
            // passed.
            for (int i = 0; i < Game.level; i++) {
                if (i < modifiers[enemy].length) {
                    for (int j = 0; j < modifiers[enemy][i].length; j++) {
                        if (modifiers[enemy][i][j][0] == stat) {
                            stats2 = modifiers[enemy][i][j][1];
                            selected = true;
                        }
                    }
                }

            }
        }

        // bonuses overwrite
        {
            // Runs up to Game.difficulty inclusive, unlike the two loops above.
            for (int i = 0; i <= Game.difficulty; i++) {

                if (i < bonuses[enemy].length) {

                    for (int j = 0; j < bonuses[enemy][i].length; j++) {
                        if (bonuses[enemy][i][j][0] == stat) {
                            stats2 = bonuses[enemy][i][j][1];
                            selected = true;
                        }
                    }
                }
            }
        }

        // stats 3 and 28 are scaled by the level percentage unless overwritten above
        if (!selected && stat == 3) {
            // Needs an upgradelevel of at least 1 to index Battle.hitRanges. Multiplying before
            // dividing keeps precision, and the division truncates; for example, 150 * 75 / 100
            // gives 112.
            stats2 = stats2 * Battle.hitRanges[upgradelevel - 1] / 100;
        }
        if (!selected && stat == 28) {
            // Follows the same rule for stat 28, using spawnWeights.
            stats2 = stats2 * Battle.spawnWeights[upgradelevel - 1] / 100;
        }
        return stats2;
    }
    
    
    
}
