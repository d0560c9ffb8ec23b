/**
 * Plain holder for one shop item (a potion, a spell or a staff) and a staff's stat bonuses; fields
 * hold whatever the caller passes, with no checks.
 */
public final class AnimationInfo {
    private int id;
    private int energyCostPercent;
    private int price;
    private int kind;
    private int hpBonus;
    private int mpBonus;
    private int attackBonus;
    private int shieldBonus;
    private int requiredLevel;
    private boolean consumable;
    private String label;

    /**
     * Note the order: id and energyCostPercent come after the consumable flag.
     */
    public final void setAll(final int kind, final int price, final int requiredLevel, final boolean consumable,
                             final int id, final int energyCostPercent, final String label) {
        this.kind = kind;
        this.price = price;
        this.requiredLevel = requiredLevel;
        this.consumable = consumable;
        this.id = id;
        this.energyCostPercent = energyCostPercent;
        this.label = label;
    }

    public final void setStatBonuses(final int hpBonus, final int mpBonus, final int attackBonus, final int shieldBonus) {
        this.hpBonus = hpBonus;
        this.mpBonus = mpBonus;
        this.attackBonus = attackBonus;
        this.shieldBonus = shieldBonus;
    }

    public final int getId() {
        return this.id;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getPrice() {
        return this.price;
    }

    public final int getRequiredLevel() {
        return this.requiredLevel;
    }

    public final boolean isConsumable() {
        return this.consumable;
    }

    public final int getEnergyCostPercent() {
        return this.energyCostPercent;
    }

    public final String getLabel() {
        return this.label;
    }


    /**
     * Skill order is 0 health, 1 energy, 2 attack, 3 shield; any other skill yields 0 rather than
     * throwing.
     */
    public final int getStatBonus(final int skill) {
        return skill == 0 ? this.hpBonus : (skill == 1 ? this.mpBonus : (skill == 2 ? this.attackBonus : (skill == 3 ? this.shieldBonus : 0)));
    }
}
