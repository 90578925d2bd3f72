/**
 * An item entity that, when a player sprite touches it, applies an effect chosen by its integer
 * type and marks itself with flags. The constructor takes its three size fields from sizesFor and,
 * if no value is given, a default value from durations. Types 7 and 8 are set apart from the rest:
 * they clear flag 4096, have a stack limit of 1, and pass a negated value to the player. getColor2
 * picks a gradient by type and packs its first entry as an RGB int.
 */
public class ItemPickup extends Entity {
    int baseValue;
    int halfValue;
    int thirdValue;
    int itemType;
    int itemValue;
    int counter2;

    static final int[] defaultSizes = {4, 6, 5};

    public ItemPickup(int type) {
        // The type must be 0 to 8 or the durations lookup throws; for example, type 7 gets the
        // value 10.
        this(type, durations[type]);
    }

    public ItemPickup(int type, int value) {
        this.itemType = type;
        this.itemValue = value;
        int[] sizes = sizesFor(type);
        this.baseValue = sizes[0];
        this.halfValue = sizes[1];
        this.thirdValue = sizes[2];
        // Flag 4096 is set for every type except 7 and 8, which have it cleared.
        this.setFlag(4096, type != 8 && type != 7);
        this.setFlag(8, true);
    }

    int stackLimit() {
        return (itemType == 8 || itemType == 7) ? 1 : 2;
    }
    void onCollide(PlayerSprite hitItem) {
        if (this.itemType == 0) {
            ItemPickup.playPickupEffect();
            hitItem.applyDelta(this.itemValue);
            this.setFlag(1024, true);
        }
        else if (this.itemType == 1) {
            ItemPickup.playPickupEffect();
            hitItem.onCollect(this.itemValue);
            this.setFlag(1024, true);
        }
        else if (this.itemType == 8 || this.itemType == 7) {
            // These types set no flags on the item, so contact does not mark them with 1024 or
            // 2048.
            hitItem.applyDelta(-this.itemValue);
        }
        else if (this.itemType == 2) {
            // When tryCollect returns false, the item gets flag 2048 instead of 1024 and no sound
            // plays.
            if (hitItem.tryCollect(this.itemValue)) {
                ItemPickup.playPickupEffect();
                this.setFlag(1024, true);
            }
            else {
                this.setFlag(2048, true);
            }
        }
        else if (this.itemType == 3) {
            ItemPickup.playPickupEffect();
            hitItem.triggerPowerUp();
            this.setFlag(1024, true);
        }
        else if (this.itemType == 4) {
            Log.log("Item.collideWithPlayer() JUMPBOOTS");
            // If the player already has flag 65536, only the item's flag 2048 is set; otherwise
            // the player gains 65536, message 7 is shown and the item gets 1024.
            if (hitItem.hasFlag(65536)) {
                this.setFlag(2048, true);
            }
            else {
                ItemPickup.playSpecialEffect();
                Game.showMessageOnce(7);
                hitItem.setFlag(65536, true);
                this.setFlag(1024, true);
            }
        }
        else if (this.itemType == 5) {
            Log.log("Item.collideWithPlayer() IMMORTALITY");
            ItemPickup.playSpecialEffect();
            hitItem.setRecovering(true);
            this.setFlag(1024, true);
        }
        else if (this.itemType == 6) {
            Log.log("Item.collideWithPlayer() AUTOPICKUP");
            // This follows the same pattern as type 4, but with flag 262144 and message 5.
            if (hitItem.hasFlag(262144)) {
                this.setFlag(2048, true);
            }
            else {
                ItemPickup.playSpecialEffect();
                Game.showMessageOnce(5);
                hitItem.setFlag(262144, true);
                this.setFlag(1024, true);
            }
        }
    }

    // Default value per item type
    private static final int[] durations = {25, 25, 0, 0, 0, 0, 0, 10, 10};

    static void playPickupEffect(){
        SoundPlayer.queueSound(655385, 0);
    }

    static void playSpecialEffect(){
        SoundPlayer.queueSound(5898268, 0);
    }

    /**
     * Type 8 gives 15018, 3754, 5006 and type 7 gives 6436, 2145, 3218, using integer division.
     * Every other type gives 7509, 1877 and a fixed 11264.
     */
    static int[] sizesFor(int type) {
        int[] sizes = new int[3];
        if (type == 8) {
            sizes[0] = 15018;
            sizes[1] = sizes[0] / 4;
            sizes[2] = sizes[0] / 3;
        } else if (type == 7) {
            sizes[0] = 6436;
            sizes[1] = sizes[0] / 3;
            sizes[2] = sizes[0] / 2;
        } else {
            sizes[0] = 7509;
            sizes[1] = sizes[0] / 4;
            sizes[2] = 11264;
        }
        return sizes;
    }

    int getColor2() {
        int[][] grad;
        if (this.itemType == 0) {
            grad = EffectsManager.redGradientAlt;
        }
        else if (this.itemType == 1) {
            grad = EffectsManager.grayWhiteGradient;
        }
        else if (this.itemType != 2) {
            if (this.itemType == 3) {
                grad = EffectsManager.grayWhiteGradient;
            }
            else if (this.itemType == 4) {
                grad = EffectsManager.grayWhiteGradient;
            }
            else if (this.itemType == 5) {
                grad = EffectsManager.grayWhiteGradient;
            }
            else if (this.itemType == 6) {
                grad = EffectsManager.grayWhiteGradient;
            }
            else {
                // Types 7, 8 and any unlisted type fall through to the violet gradient.
                grad = EffectsManager.violetGradient;
            }
        }
        else {
            // For type 2, itemValue must be at least 1, since it selects frame itemValue-1.
            grad = PlayerSprite.EFFECT_FRAMES[this.itemValue-1];
        }
        // Packs the first gradient entry into an RGB int
        return (grad[0][0] << 16) + (grad[0][1] << 8) + grad[0][2];
    }
}
