package com.ixrotor.hud;

/** Weapon names and ammo item ids by weapon item id. */
final class Weapons {
    private Weapons() {}

    /** Weapon item id → display name. */
    static String name(int id) {
        // Several ids share a name. Any id not listed reads "Weapon".
        switch (id) {
            case 1:  return "Knife";
            case 2: case 3: case 13: case 17: case 18: return "Handgun";
            case 4: case 19: return "Shotgun";
            case 5:  return "Magnum";
            case 6: case 7: case 8: case 9: return "Grenade launcher";
            case 10: return "Rocket launcher";
            case 11: return "Gatling gun";
            case 12: case 20: return "Mine thrower";
            case 14: case 15: return "Assault rifle";
            case 16: return "Western Custom";
            default: return "Weapon";
        }
    }

    /** Weapon item id → its ammo item id; -1 = none. */
    static int ammoFor(int id) {
        // Ids that share ammo map to the same ammo id: 16 takes 23 like 4. 1, 10, 11 and unlisted
        // ids give -1.
        switch (id) {
            case 2: case 3: case 13: return 21;
            case 5:  return 22;
            case 4: case 16: return 23;
            case 6:  return 24;
            case 7:  return 25;
            case 8:  return 26;
            case 9:  return 27;
            case 12: case 20: return 28;
            case 14: case 15: return 29;
            case 17: case 18: return 30;
            case 19: return 31;
            default: return -1;
        }
    }

    /** Item ids 1..20 are weapons. */
    static boolean isWeapon(int id) { return id >= 1 && id <= 20; }

    /** Every weapon except the Knife shows a count. */
    static boolean showsCount(int id) { return id != 1; }
}
