/*
 * Holds all of the hero's battle state in static fields and works it through the fight. The state
 * covers the screen position, the animation and projectile, health, energy and special, skills and
 * their per-type tables, rewards, the inventory and spells, unlocks and boss records. A caller
 * picks a layout with configureForScreen and builds the hero with setHeroType, setStaffIndex and
 * resetForType. Each frame it then calls updateAnimation and then paint. When the projectile from
 * the attack animation reaches the enemy, updateAnimation works out the damage and passes it to
 * Battle. Heals, energy, special and gold add to pendingReward, which commitReward moves into
 * rewardTotal.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all callers share one hero and a reset affects every user at once.
 */
public final class BattleStats {
    private static int posX;
    static int posY;
    private static int clubOffsetX;
    private static int clubOffsetY;
    /**
     * Set to 1 when animation state 1 or 2 starts, and back to 0 when the projectile resolves,
     * when state 2 ends or when clearStage runs.
     */
    private static int stage;
    static int maxHealth;
    static int maxEnergy;
    static int level;
    /**
     * Selects the branch of updateAnimation: 0 loops, 1 runs until the projectile launches, and 2
     * plays once and returns to 0.
     */
    private static int animState;
    /**
     * The hero sprite frame is animFrame >> 2, and animFrame moves by animStep between the bounds
     * of the current state.
     */
    private static int animFrame;
    private static int animStep;
    private static int clubShiftX;
    private static int clubShiftY;
    /**
     * Counts 0 to 15 and wraps, so the club and idle sphere frames (frameCounter >> 2) run 0 to 3.
     */
    private static int frameCounter;
    private static int sphereShiftX;
    private static int sphereShiftY;
    /**
     * Indexed the same way as flags, and read together with it in trySpendEnergy.
     */
    static int[] energyCosts;
    /**
     * Index 0 is health, 1 is energy, 2 is cleared by resetProgress and clearCounter, and 4 is the
     * special gauge capped at 100.
     */
    static int[] stats;
    static int[] counters;
    static int[] flags;
    /**
     * Rows 0 to 3 are the health, energy, attack and shield skills. Column 1 is the base level,
     * column 2 mirrors column 1 for rows 2 and 3, and column 0 is set only for rows 5 and 6 by
     * resetForType.
     */
    static int[][] skillLevels;
    /**
     * 24 entries, where 1 means unlocked. resetProgress leaves only entry 0 set.
     */
    private static int[] unlocks;
    /**
     * Column 0 is returned by getBossNode and column 1 is read and written as the defeat order.
     */
    public static int[][] bossTable;
    public static int bossKillCount;
    private static int turnCounter;
    private static boolean spellCast;
    private static String popupText;
    private static boolean popupVisible;
    private static int popupY;
    /**
     * Kept at or below 10 by addBonus, and turned into a percentage by getBonusAmount.
     */
    private static int bonus;
    private static int arcAngle;
    /**
     * isNodeUncleared tests this against 99 alone, so any other value reads as cleared.
     */
    private static int nodeStatus;
    private static int score;
    /**
     * One entry per level from 1 to 40, read at index level - 1.
     */
    private static int[] expTable;
    /**
     * True from the end of attack animation 1 until the projectile reaches the enemy. While true,
     * the sphere is drawn at attackOffset.
     */
    private static boolean attackPending;
    private static int attackOffset;
    /**
     * Read only when the projectile lands, so the value set at that moment decides the damage.
     */
    private static int attackPoints;
    private static int heroType;
    private static int staffKind;
    private static int staffIndex;
    /**
     * Set when stats[4] reaches 100. While true, hits are absorbed in applyHit and the shield
     * effect is drawn.
     */
    private static boolean specialReady;
    private static boolean finishing;
    private static int pulseValue;
    private static int pulseStep;
    private static int finishFrame;
    private static int rewardTotal;
    /**
     * Number of hits the shield still absorbs. Reaching the special gauge sets it to 1.
     */
    private static int specialTimer;
    private static int saveSlot;
    /**
     * Doubled by doubleMultiplier. It multiplies the projectile damage and divides the healing in
     * applyHit.
     */
    private static int multiplier;
    private static String statusLabel;
    /**
     * Five slots, where null means free.
     */
    private static AnimationInfo[] inventory;
    private static AnimationInfo[] equipped;
    private static int[] itemFlags;
    static int[] optionToggles;
	/**
	 * The A, B and C tables belong to heroType 0, 1 and 2. In the growth and scale tables, indexes
	 * 0, 1 and 2 feed health, energy and attack.
	 */
	private static int[] baseSkillsB;
	private static int[] baseSkillsA;
	private static int[] baseSkillsC;
	private static int[] levelGrowthA;
	private static int[] levelGrowthB;
	private static int[] levelGrowthC;
	private static int[] pointScaleA;
	private static int[] pointScaleB;
	private static int[] pointScaleC;

    /**
     * Reward gathered from actions since the last commitReward.
     */
    private static int pendingReward = 0;

    public BattleStats() {
    }

    /**
     * Overrides the layout position that configureForScreen chose, but leaves the club offsets as
     * they are.
     */
    static void setHeroPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Only these exact sizes change anything. Any other size keeps the earlier values, which are 0
     * at class load. For example, 240x320 puts the hero at (45, 12) with the club 16 pixels in
     * from the hero's right edge.
     */
    static void configureForScreen(int screenWidth, int screenHeight) {
        if(screenWidth == 176 && screenHeight == 220) {
            posX = 80;
            posY = 30;
            clubOffsetX = 10;
            clubOffsetY = 10;
        }

        if(screenWidth == 240 && screenHeight == 320) {
            posX = 45;
            posY = 12;
            clubOffsetX = 16;
            clubOffsetY = 16;
        }

        if(screenWidth == 240 && screenHeight == 400) {
            posX = 45;
            posY = 45;
            clubOffsetX = 16;
            clubOffsetY = 16;
        }

        if(screenWidth == 320 && screenHeight == 240) {
            posX = 120;
            posY = 10;
            clubOffsetX = 10;
            clubOffsetY = 10;
        }

        if(screenWidth == 320 && screenHeight == 480) {
            posX = 60;
            posY = 30;
            clubOffsetX = 20;
            clubOffsetY = 45;
        }

        if(screenWidth == 360 && screenHeight == 640) {
            posX = 70;
            posY = 70;
            clubOffsetX = 25;
            clubOffsetY = 25;
        }

        if(screenWidth == 480 && screenHeight == 640) {
            posX = 100;
            posY = 50;
            clubOffsetX = 25;
            clubOffsetY = 40;
        }

        if(screenWidth == 480 && screenHeight == 800) {
            posX = 100;
            posY = 70;
            clubOffsetX = 32;
            clubOffsetY = 35;
        }

        if(screenWidth == 480 && screenHeight == 854) {
            posX = 100;
            posY = 70;
            clubOffsetX = 26;
            clubOffsetY = 100;
        }
    }

    /**
     * Only the first activation of an index runs the sync. An index that is already 1 changes
     * nothing. The index must be 0 or 1, since optionToggles has two entries.
     */
    static void activateOption(int optionIndex) {
        boolean stateChanged = false;
        if(optionToggles[optionIndex] == 0) {
            optionToggles[optionIndex] = 1;
            stateChanged = true;
        }

        if(stateChanged) {
            syncOptionSlots();
        }
    }

    /**
     * Each active toggle i copies ShopScreen.startItems[i] into ShopScreen.staffs[22 + i].
     */
    static void syncOptionSlots() {
        for(int i = 0; i < 2; ++i) {
            if(optionToggles[i] == 1) {
                ShopScreen.staffs[i + 22] = ShopScreen.startItems[i];
            }
        }
    }

    /**
     * Clears level, item flags, unlocks, inventory, spells, rewards, special and score. It leaves
     * skills, heroType, maxima and current health and energy alone, so call resetForType to
     * rebuild those.
     */
    static void resetProgress() {
        level = 1;
        animState = 0;

        for(int i = 0; i < 23; ++i) {
            itemFlags[i] = 0;
        }

        for(int i = 0; i < 24; ++i) {
            unlocks[i] = 0;
        }

        unlocks[0] = 1;
        rewardTotal = 0;
        clearInventory();
        equipped[0] = null;
        equipped[1] = null;
        turnCounter = 0;
        stats[2] = 0;
        resetSpecial();
        score = 0;
    }

    static int getUnlock(int index) {
        return unlocks[index];
    }

    static void setUnlock(int index, int state) {
        unlocks[index] = state;
    }

    static boolean isUnlocked(int index) {
        return unlocks[index] == 1;
    }

    static void setUnlocked(int index) {
        unlocks[index] = 1;
    }

    static void addScore(int amount) {
        score += amount;
    }

    static int getScore() {
        return score;
    }

    static void setScore(int value) {
        score = value;
    }

    static int getItemFlag(int index) {
        return itemFlags[index];
    }

    static void setItemFlag(int index, int value) {
        itemFlags[index] = value;
    }

    static boolean hasItem(int index) {
        return itemFlags[index] != 0;
    }

    /**
     * Checks the five inventory slots and then both spell slots, and stops at the first one that
     * is filled.
     */
    static boolean hasAnyItem() {
        for(int i = 0; i < 5; ++i) {
            if(inventory[i] != null) {
                return true;
            }
        }

        if(equipped[0] != null) {
            return true;
        }
        else {
            return equipped[1] != null;
        }
    }

    /**
     * Draws in the order turn arc, club, hero, sphere, shield and popup, so later sprites cover
     * earlier ones. The arc sweeps 330 degrees from arcAngle, leaving a 30 degree gap that turns
     * as updateAnimation advances arcAngle.
     */
    static void paint(Graphics g, boolean showTurnArc, boolean hideShield) {
        if(showTurnArc) {
            g.setColor(0xFFFF00);
            g.drawArc(posX - 4, posY + Resources.heroSprite.getHeight() - 8,
                      Resources.heroSprite.getWidth(), 9, arcAngle, 330);
        }

        Resources.clubSprite.setFrame(frameCounter >> 2);
        Resources.clubSprite.setPosition(
                posX + Resources.heroSprite.getWidth() - clubOffsetX + clubShiftX,
                posY + clubOffsetY + clubShiftY);
        Resources.clubSprite.paint(g);

        Resources.heroSprite.setFrame(animFrame >> 2);
        Resources.heroSprite.setPosition(posX, posY);
        Resources.heroSprite.paint(g);

        // The idle sphere follows the bob offsets and cycles frames 0 to 3.
        if(!attackPending) {
            Resources.sphereSprite.setFrame(frameCounter >> 2);
            Resources.sphereSprite.setPosition(posX + 10 + sphereShiftX, posY + 11 + sphereShiftY);
            Resources.sphereSprite.paint(g);
        }

        if(attackPending && Resources.sphereSprite != null) {
            // In flight the sphere shows frame 4. Within reach of the enemy it switches to
            // finishFrame.
            if(!finishing) {
                Resources.sphereSprite.setFrame(4);
                Resources.sphereSprite.setPosition(posX + 10 + attackOffset, posY + 11 + sphereShiftY);
                Resources.sphereSprite.paint(g);
            }

            if(finishing) {
                Resources.sphereSprite.setFrame(finishFrame);
                Resources.sphereSprite.setPosition(posX + 10 + attackOffset, posY + 11 + sphereShiftY);
                Resources.sphereSprite.paint(g);
            }
        }

        if(specialReady && Resources.shieldEffectSprite != null && !hideShield) {
            // pulseValue runs from 0 to 16, so this shows shield frames 0 to 5.
            Resources.shieldEffectSprite.setFrame(pulseValue / 3);
            Resources.shieldEffectSprite.setPosition(
                    posX + Resources.heroSprite.getWidth() + 5, posY + 10);
            Resources.shieldEffectSprite.paint(g);
        }

        if(popupVisible) {
            g.setColor(0xFFFFFF);
            // popupY rises by 2 each update until the popup hides.
            g.drawString(popupText, posX + 20, popupY, 0);
        }
    }

    /**
     * Any value other than 0, 1 or 2 is ignored. State 1 keeps the current sphere offsets, and
     * states 0 and 2 zero them.
     */
    static void setAnimState(int state) {
        if(state == 0) {
            animFrame = 0;
            animStep = 1;
            sphereShiftX = 0;
            sphereShiftY = 0;
            animState = 0;
        }

        if(state == 1) {
            animFrame = 16;
            animStep = 1;
            stage = 1;
            animState = 1;
        }

        if(state == 2) {
            animFrame = 11;
            animStep = 1;
            sphereShiftX = 0;
            sphereShiftY = 0;
            stage = 1;
            animState = 2;
        }
    }

    /**
     * Refills health and energy to the current maxima. Both recalc methods call it, so recomputing
     * a maximum also refills.
     */
    static void restoreMaxStats() {
        stats[0] = maxHealth;
        stats[1] = maxEnergy;
    }

    /**
     * Advances one tick. Call it once per frame before paint, since paint reads the frames and
     * offsets set here.
     */
    static void updateAnimation() {
        // Starting at 0 with step 1, animFrame bounces between 0 and 11, giving hero frames 0 to
        // 2. Only frame 2 moves the club by 1 pixel.
        if(animState == 0) {
            animFrame += animStep;
            if(animFrame > 10) {
                animStep = -animStep;
            }

            if(animFrame < 1) {
                animStep = -animStep;
            }

            if(frameCounter++ > 14) {
                frameCounter = 0;
            }

            if(animFrame >> 2 == 0) {
                clubShiftX = 0;
                clubShiftY = 0;
            }

            if(animFrame >> 2 == 1) {
                clubShiftX = 0;
                clubShiftY = 0;
            }

            if(animFrame >> 2 == 2) {
                clubShiftX = 1;
                clubShiftY = 0;
            }
        }

        // Starting at 16, the frame reaches 23 in seven ticks. It shows frame 4 with the sphere
        // pulled back, then frame 5 with the sphere thrown forward.
        if(animState == 1) {
            animFrame += animStep;
            if(animFrame > 22) {
                animStep = -animStep;
            }

            if(animFrame < 1) {
                animStep = -animStep;
            }

            if(frameCounter++ > 14) {
                frameCounter = 0;
            }

            if(animFrame >> 2 == 4) {
                clubShiftX = -1;
                clubShiftY = -1;
                sphereShiftX = -15;
                sphereShiftY = -3;
            }

            if(animFrame >> 2 == 5) {
                clubShiftX = 0;
                clubShiftY = 0;
                sphereShiftX = 25;
                sphereShiftY = 1;
                // The projectile starts from the sphere's forward position of 25, so it does not
                // jump when it launches.
                attackOffset = sphereShiftX;
            }

            if(animFrame > 22) {
                attackPending = true;
                setAnimState(0);
            }
        }

        // Starting at 11, the frame rises to 15, falls back, and exits when it reaches 10 on the
        // way down. That takes nine ticks through club shifts for frames 2 and 3.
        if(animState == 2) {
            animFrame += animStep;
            if(animFrame > 14) {
                animStep = -animStep;
            }

            if(animFrame < 1) {
                animStep = -animStep;
            }

            if(frameCounter++ > 14) {
                frameCounter = 0;
            }

            if(animFrame >> 2 == 0) {
                clubShiftX = 0;
                clubShiftY = 0;
            }

            if(animFrame >> 2 == 1) {
                clubShiftX = 1;
                clubShiftY = 1;
            }

            if(animFrame >> 2 == 2) {
                clubShiftX = 1;
                clubShiftY = 2;
            }

            if(animFrame >> 2 == 3) {
                clubShiftX = -2;
                clubShiftY = -3;
            }

            if(animFrame == 10 && animStep < 0) {
                stage = 0;
                setAnimState(0);
            }
        }

        // The projectile moves 10 pixels a tick. With a target of 200, it goes from 25 to 195,
        // which is within 10, so finishing shows frame 6. The next tick reaches 205 and resolves
        // the hit.
        if(attackPending) {
            attackOffset += 10;
            if(attackOffset >= Battle.getScreenX() - Resources.enemySprite.getWidth()) {
                finishing = true;
                finishFrame = 5;
            }

            if(attackOffset >= Battle.getScreenX() - Resources.enemySprite.getWidth() - 10) {
                finishing = true;
                finishFrame = 6;
            }

            // projectile reached the enemy: compute and apply the player's damage
            if(attackOffset >= Battle.getScreenX() - Resources.enemySprite.getWidth()) {
                attackOffset = 0;
                attackPending = false;
                finishing = false;
                stage = 0;
                
                int step = getAttackPerSkillPoint();
                int perLevel = getAttackPerLevel();

                int skillAttack = getSkillTotal(2) * step;
                int levelAttack = (level - 1) * perLevel;
                // Attack points of 3 are neutral here. Each step above or below it moves the attack
                // by a fifth of the skill part, in integer division.
                int pointsAttack = (attackPoints - 3) * skillAttack / 5;
                int totalAttack = skillAttack + levelAttack + pointsAttack;
                // Example: skill total 10 as type A (step 20, per level 10), level 3, attackPoints
                // 4 and bonus 0 give 200 + 20 + 40 = 260. Enemy spirit 20 shields 26, which leaves
                // 234 at multiplier 1.
                totalAttack += getBonusAmount(totalAttack);
                
                int iShieldedDmg = Battle.getSpirit() * totalAttack / 200;
                int damage = (totalAttack - iShieldedDmg) * multiplier;
                
                int levelGap = level - Battle.getLevel();
                // The level gap adds a fifth of the damage for each level. A gap of 2 turns 234
                // into 234 + 93 = 327. A gap of -4 gives 47, and -5 or lower gives 0.
                int attack = levelGap <= -5? -damage : levelGap * damage / 5;
                attack += damage;
                
                System.out.println("utok hraca: " + getSkillTotal(2));
                System.out.println("step hraca: " + step);
                System.out.println("perLevel hraca: " + perLevel);
                System.out.println("iShieldedDmg hraca: " + iShieldedDmg);
                System.out.println("final attack player: " + attack);

                // The reward is booked before Battle.applyDamage runs, and it counts the size of
                // the hit whatever its sign.
                pendingReward += Math.abs(attack);
				Battle.spawnEffects();
                Battle.setMode(1);
                Battle.applyDamage(attack);
            }
        }

        // The pulse only moves while the special is ready, and it keeps its value when the special
        // turns off.
        if(specialReady) {
            pulseValue += pulseStep;
            if(pulseValue > 15) {
                pulseStep = -pulseStep;
            }

            if(pulseValue == 0) {
                pulseStep = -pulseStep;
            }
        }

        // Advances 10 degrees a tick and wraps past 360.
        arcAngle += 10;
        if(arcAngle > 360) {
            arcAngle -= 360;
        }

        if(popupVisible) {
            popupY -= 2;
            if(popupY < -20) {
                popupVisible = false;
            }
        }
    }

    /**
     * Example at level 6 with the type B tables: (5*10) + (6/3)*12 = 74, so a cost percent of 200
     * gives 74*200/100 = 148.
     */
    static int calcSpellEnergyCost(int costPercent) {
        // Always reads the type B tables, whatever heroType is.
        int heroLevel = level;
        int perPoint = pointScaleB[2];
        int perLevel = levelGrowthB[2];
        int levelA = (heroLevel - 1) * perLevel;
        int levelB = heroLevel / 3 * perPoint;
        int levelTotal = levelA + levelB;
        return levelTotal * costPercent / 100;
    }
    
    static int getSkillTotal(int skillIndex) {
        // The total is the base level plus the current staff's stat bonus, so changing staffIndex
        // changes every derived stat.
        return skillLevels[skillIndex][1] + ShopScreen.getStaff(staffIndex).getStatBonus(skillIndex);
    }

    static String getAbsorbPercent() {
        // Each shield skill point absorbs 0.5%. For example, skill 7 gives 175/50 = 3 and (175 %
        // 50)*10/50 = 5, so "3.5%". Only one decimal digit is produced.
        int firstPart = getSkillTotal(3) * 25 / 50;
        int secondPart = (getSkillTotal(3) * 25 % 50) * 10 / 50;
        return new StringBuffer().append(firstPart).append(".").append(secondPart).append("%").toString();
    }

    /**
     * Assigning here lowers level itself to 40 when it is higher, since expTable has 40 entries. A
     * level below 1 would index out of range.
     */
    static int getExpForLevel() {
        if(level > 40) {
            level = 40;
        }

        return expTable[level - 1];
    }

    static int getBossNode(int index) {
        return bossTable[index][0];
    }

    static int getBossDefeatOrder(int index) {
        return bossTable[index][1];
    }

    static void setBossDefeatOrder(int index, int order) {
        bossTable[index][1] = order;
    }

    static void incrementBossKills() {
        ++bossKillCount;
    }

    static int getBossKills() {
        return bossKillCount;
    }

    /**
     * Gives the bar length in pixels out of Resources.hitPointHeight. Index 0 is health and 1 is
     * energy, and any other index gives 0. For example, 50 of 200 health is 25%, which is 20
     * pixels of an 80-pixel bar. A maximum of 0 throws on the division.
     */
    static int getBarLength(int index) {
        int percent = 0;
        if(index == 0) {
            percent = stats[index] * 100 / maxHealth;
        }

        if(index == 1) {
            percent = stats[index] * 100 / maxEnergy;
        }

        return percent * Resources.hitPointHeight / 100;
    }

    static int getHealthPercent() {
        return stats[0] * 100 / maxHealth;
    }

    /**
     * Capped at maxHealth, with no lower bound, so a negative amount can take health below 0.
     */
    static void addHealth(int amount) {
        stats[0] += amount;
        if(stats[0] >= maxHealth) {
            stats[0] = maxHealth;
        }

    }

    static void addEnergy(int amount) {
        stats[1] += amount;
        if(stats[1] >= maxEnergy) {
            stats[1] = maxEnergy;
        }

    }

    /**
     * Zero or negative points are a hit, and positive points are a heal.
     */
    static void applyHit(int points) {
        if(points <= 0) {
        	// While the shield is ready, the popup shows 0 and the timer drops. When the timer
        	// reaches 0, the shield ends and points becomes 0, so the hit still does nothing.
        	// Otherwise health falls by the hit and is floored at 0.
        	int iHealingDisabled = !specialReady? 0 : 1;

            if(iHealingDisabled != 0) {
                showPopup(0);
            }

            iHealingDisabled = !specialReady? 0 : 1;
            if(iHealingDisabled == 0) {
                showPopup(points);
            }

            iHealingDisabled = !specialReady? 0 : 1;
            if(iHealingDisabled != 0 && --specialTimer <= 0) {
                specialReady = false;
                stats[4] = 0;
                points = 0;
            }

            iHealingDisabled = specialReady? 0 : 1;
            if(iHealingDisabled == 1) {
                stats[0] += points;
                if(stats[0] <= 0) {
                    stats[0] = 0;
                }
            }
        }

        if(points > 0) {
            // Healing: base is 60% of Battle.computeHealBase at the hero's level. Each point above
            // 3 adds a fifth of base, and points below 3 take a fifth away. For example, a heal
            // base of 1000 with 4 points gives 600 + 120 = 720 before skill and bonus.
            int base = Battle.computeHealBase(level) * 6 / 10;
            int extraSteps = points - 3;
            extraSteps = extraSteps * base / 5;
            int healRaw = base + extraSteps;
            int skillHealthModifier = getSkillTotal(0) * base / 250;
            healRaw = healRaw + skillHealthModifier;
            int heal = healRaw + getBonusAmount(healRaw);
            // Half the heal goes to pendingReward. Health then gets the heal divided by
            // multiplier, capped at maxHealth.
            pendingReward += Math.abs(heal >> 1);
            showPopup(heal);

            stats[0] += heal / multiplier;
            if(stats[0] >= maxHealth) {
                stats[0] = maxHealth;
            }
        }

    }

    /**
     * Adds half the base, scaled by bonus out of 10. For example, base 200 with bonus 4 gives 100
     * * 40 / 100 = 40, and bonus 10 adds 50%.
     */
    private static int getBonusAmount(int base) {
        return base * 50 / 100 * (bonus * 100 / 10) / 100;
    }

    /**
     * Negative points do nothing. Otherwise the gain is 10% of maxEnergy, plus 5% for each point
     * above 3, plus the energy skill times maxEnergy / 250. With maxEnergy 200, points 5 and skill
     * 10, that is 20 + 20 + 8 = 48 before bonus.
     */
    static void gainEnergy(int points) {
        if(points >= 0) {
            int baseGain = maxEnergy / 10;
            int steps = points - 3;
            steps = maxEnergy * steps / 20;
            int base = baseGain + steps;
            int skillManaModifier = getSkillTotal(1) * maxEnergy / 250;
            base = base + skillManaModifier;
            int energyGain = base + getBonusAmount(base);
            pendingReward += Math.abs(energyGain >> 1);
            stats[1] += energyGain;
            if(stats[1] >= maxEnergy) {
                stats[1] = maxEnergy;
            }
        }
    }

    static void setNodeStatus(int state) {
        nodeStatus = state;
    }

    static boolean isNodeUncleared() {
        return nodeStatus == 99;
    }

    static void setSpecialTimer(int value) {
        specialTimer = value;
    }

    /**
     * Reaching 100 arms a shield that lasts one hit. Unlike gainSpecial, this adds no reward.
     */
    static void addSpecial(int amount) {
        stats[4] += amount;
        if(stats[4] >= 100) {
            stats[4] = 100;
            specialReady = true;
            specialTimer = 1;
        }

    }

    /**
     * The gain is 10, plus 5 for each point above 3, plus 2 for every 5 shield skill points. For
     * example, points 5 and skill 5 give 10 + 10 + 2 = 22. Filling the gauge also adds level * 10
     * to pendingReward.
     */
    static void gainSpecial(int points) {
        if(points >= 0) {
            int base = 10;
            int steps = points - 3;
            int pointsBonus = 100 * steps / 20;
            base = base + pointsBonus;

            int skillSpecialModifier = getSkillTotal(3) * 100 / 250;
            base = base + skillSpecialModifier;
            int specialEffect = base + getBonusAmount(base);
            pendingReward += Math.abs(specialEffect >> 1);
            stats[4] += specialEffect;
            if(stats[4] >= 100) {
                stats[4] = 100;
                specialReady = true;
                specialTimer = 1;
                pendingReward += Math.abs(level * 10);
            }
        }
    }

    /**
     * Gold goes to GameConfig.gold at once, while the matching reward stays pending until
     * commitReward.
     */
    static void awardGold(int base) {
        int gold = base + getBonusAmount(base);
        pendingReward += Math.abs(gold);
        GameConfig.gold += gold;
    }

    /**
     * Energy is spent only when the current energy covers the cost (an exact match counts) and the
     * flag at the same index is set.
     */
    static boolean trySpendEnergy(int index) {
        // Both the cost and the flag come from the same index.
        boolean affordable = stats[1] - energyCosts[index] >= 0;
        if(affordable && flags[index] != 0) {
            spendEnergy(energyCosts[index]);
            return true;
        }
        return false;
    }

    static boolean hasEnergy(int amount) {
        return stats[1] >= amount;
    }

    /**
     * Not floored, so callers check hasEnergy first.
     */
    static void spendEnergy(int amount) {
        stats[1] -= amount;
    }

    static boolean isDead() {
        return stats[0] <= 0;
    }

    static void setHeroType(int type) {
        heroType = type;
    }

    static void setStaffKind(int value) {
        staffKind = value;
    }

    /**
     * Changes the bonus that getSkillTotal adds, but does not recompute maxHealth or maxEnergy.
     * The recalc methods have to run after it.
     */
    static void setStaffIndex(int index) {
    	System.out.println("Nastavujeme palicku -------------> "+index);
        staffIndex = index;
    }

    static int getStaffIndex() {
        return staffIndex;
    }

    static int getStaffKind() {
        return staffKind;
    }

    static int getHeroType() {
        return heroType;
    }

    static int getHealth() {
        return stats[0];
    }

    static String getHealthText() {
        return Integer.toString(stats[0]);
    }

    static String getEnergyText() {
        return Integer.toString(stats[1]);
    }

    /**
     * Raises the skill by one, capped at 100 for rows 0 to 2 and 80 for row 3. It returns false
     * once the skill sits at its cap. An index above 3 changes nothing and returns true. Raising
     * row 0 or 1 refills health and energy through the recalc.
     */
    static boolean upgradeSkill(int index) {
        if(index < 3) {
            ++skillLevels[index][1];
            if(skillLevels[index][1] > 100) {
                skillLevels[index][1] = 100;
            }
        }

        if(index == 3) {
            ++skillLevels[index][1];
            if(skillLevels[index][1] > 80) {
                skillLevels[index][1] = 80;
            }
        }

        if(index == 0) {
            recalcMaxHealth();
        }

        if(index == 1) {
            recalcMaxEnergy();
        }

        if(index == 2) {
            skillLevels[2][2] = skillLevels[2][1];
        }

        if(index == 3) {
            skillLevels[3][2] = skillLevels[3][1];
        }

        return (skillLevels[index][1] != 100 || index >= 3) && (skillLevels[index][1] != 80 || index != 3);
    }

    static int getBaseSkill(int index) {
        return skillLevels[index][1];
    }

    /**
     * Ignores index and clears stage in every case.
     */
    static void clearStage(int index) {
        stage = 0;
    }

    static int getStage() {
        return stage;
    }

    static int getSpecial() {
        return stats[4];
    }

    /**
     * Uses the same formula as gainSpecial but without bonus or side effects. Points equal to 1
     * give 0, and points 2 give 5 plus the skill part.
     */
    static int computeShieldGain(int points) {
        if(points == 1) {
            return 0;
        } else {
            int base = 10;
            int steps = points - 3;
            int pointsBonus = 100 * steps / 20;
            base += pointsBonus;
            int skillSpecialModifier = getSkillTotal(3) * 100 / 250;
            base += skillSpecialModifier;
            return base;
        }
    }

    /**
     * The value is kept until the next projectile resolves, not read when it launches.
     */
    static void setAttackPoints(int points) {
        attackPoints = points;
    }

    static int getSpecialFlag() {
        return flags[4];
    }

    static void markSpellCast() {
        spellCast = true;
    }

    static void clearSpellCast() {
        spellCast = false;
    }

    static boolean hasCastSpell() {
        return spellCast;
    }

    /**
     * The map's difficulty, 0 to 3, from the furthest node reached.
     */
    static int getGameDifficulty() {
        return GameCanvas.difficulty;
    }

    static int getLevel() {
        return level;
    }

    static void clearRewards() {
        rewardTotal = 0;
    }

    static int getReward() {
        return rewardTotal;
    }

    static void setReward(int reward) {
        rewardTotal = reward;
    }

    static void resetTurn() {
        turnCounter = 0;
    }

    static void clearCounter() {
        stats[2] = 0;
    }

    static void resetSpecial() {
        stats[4] = 0;
        specialReady = false;
    }

    static void setSaveSlot(int index) {
        saveSlot = index;
    }

    static int getSaveSlot() {
        return saveSlot;
    }

    /**
     * Capped at 10, with no lower bound, so a negative value lowers the bonus.
     */
    static void addBonus(int val) {
        bonus += val;
        if(bonus >= 10) {
            bonus = 10;
        }

    }

    static int getBonus() {
        return bonus;
    }

    static void clearBonus() {
        bonus = 0;
    }

    /**
     * A positive value gets a "+ " prefix, and zero or a negative value prints as it is. The popup
     * starts from Resources.heroY rather than posY.
     */
    private static void showPopup(int value) {
        if(value <= 0) {
            popupText = Integer.toString(value);
        } else {
            popupText = "+ " + Integer.toString(value);
        }

        popupVisible = true;
        popupY = Resources.heroY + Resources.heroSprite.getHeight() - 15;
    }

    static void hidePopup() {
        popupVisible = false;
    }

    /**
     * Each call doubles the multiplier, and resetMultiplier sets it back to 1.
     */
    static void doubleMultiplier() {
        multiplier <<= 1;
    }

    static void resetMultiplier() {
        multiplier = 1;
    }

    static void setStatusLabel(String label) {
        statusLabel = label;
    }

    static String getStatusLabel() {
        return statusLabel;
    }

    /**
     * Capped at 60. Maxima are not recomputed here.
     */
    static void levelUp() {
        ++level;
        if(level >= 60) {
            level = 60;
        }

    }

    public static void clearInventory() {
        for(int i = 0; i < 5; ++i) {
            inventory[i] = null;
        }

    }

    public static boolean hasFreeSlot() {
        for(int i = 0; i < 5; ++i) {
            if(inventory[i] == null) {
                return true;
            }
        }

        return false;
    }

    public static void setInventoryItem(int index, AnimationInfo item) {
        inventory[index] = item;
    }

    public static AnimationInfo getInventoryItem(int index) {
        return inventory[index];
    }

    public static void removeInventoryItem(int index) {
        inventory[index] = null;
    }

    /**
     * Returns 0 when all slots are full, the same as when slot 0 is free, so check hasFreeSlot
     * first.
     */
    public static int findFreeSlot() {
        for(int i = 0; i < 5; ++i) {
            if(inventory[i] == null) {
                return i;
            }
        }

        return 0;
    }

 /**
  * Unlike getAttackPerSkillPoint, any heroType other than 0 or 1 falls through to the C table.
  */
 static int getAttackPerSkill() {
        if (heroType == 0) {
            return pointScaleA[2];
        } else if (heroType == 1) {
            return pointScaleB[2];
        } else {
            return pointScaleC[2];
        }
    }

	/**
	 * Zeroes the first seven rows, loads the base skills for the type and computes maxima at level
	 * 1, so the level term is 0. It does not set heroType, so setHeroType must match for later
	 * recalcs. The staff bonus in getSkillTotal is included, so for example type B with no bonus
	 * gets 10 * 26 = 260 health and 5 * 40 = 200 energy.
	 */
	static void resetForType(int type) {
        level = 1;

        for(int i = 0; i < 7; ++i) {
            stats[i] = 0;
            counters[i] = 0;
            flags[i] = 0;

            for(int j = 0; j < 3; ++j) {
                skillLevels[i][j] = 0;
            }
        }

        if(type == 0) {
            skillLevels[0][1] = baseSkillsA[0];
            skillLevels[1][1] = baseSkillsA[1];
            skillLevels[2][1] = baseSkillsA[2];
            skillLevels[3][1] = baseSkillsA[3];
            skillLevels[5][0] = 4;
            skillLevels[6][0] = 6;
            maxHealth = getSkillTotal(0) * pointScaleA[0] +
                (level - 1) * levelGrowthA[0];
            maxEnergy = getSkillTotal(1) * pointScaleA[1] +
                (level - 1) * levelGrowthA[1];
        }

        if(type == 1) {
            skillLevels[0][1] = baseSkillsB[0];
            skillLevels[1][1] = baseSkillsB[1];
            skillLevels[2][1] = baseSkillsB[2];
            skillLevels[3][1] = baseSkillsB[3];
            skillLevels[5][0] = 3;
            skillLevels[6][0] = 2;
            maxHealth = getSkillTotal(0) * pointScaleB[0] +
                (level - 1) * levelGrowthB[0];
            maxEnergy = getSkillTotal(1) * pointScaleB[1] +
                (level - 1) * levelGrowthB[1];
        }

        if(type == 2) {
            skillLevels[0][1] = baseSkillsC[0];
            skillLevels[1][1] = baseSkillsC[1];
            skillLevels[2][1] = baseSkillsC[2];
            skillLevels[3][1] = baseSkillsC[3];
            skillLevels[5][0] = 5;
            skillLevels[6][0] = 1;
            maxHealth = getSkillTotal(0) * pointScaleC[0] +
                (level - 1) * levelGrowthC[0];
            maxEnergy = getSkillTotal(1) * pointScaleC[1] +
                (level - 1) * levelGrowthC[1];
        }

        restoreMaxStats();
    }

    /**
     * Any heroType outside 0 to 2 returns 0.
     */
    static int getTypeStat(int index) {
        if(heroType == 0) {
            return baseSkillsA[index];
        } 

        if(heroType == 1) {
            return baseSkillsB[index];
        } 
        
        if(heroType == 2) {
            return baseSkillsC[index];
        }
        
        return 0;

    }

    /**
     * Recomputes the maximum for the current heroType and refills both health and energy to
     * full. Any heroType outside 0 to 2 keeps the old maximum.
     */
    static void recalcMaxHealth() {
        if(heroType == 0) {
            maxHealth = getSkillTotal(0) * pointScaleA[0] + (level - 1) * levelGrowthA[0];
        } 

        if(heroType == 1) {
            maxHealth = getSkillTotal(0) * pointScaleB[0] + (level - 1) * levelGrowthB[0];
        } 

        if(heroType == 2) {
            maxHealth = getSkillTotal(0) * pointScaleC[0] + (level - 1) * levelGrowthC[0];
        }

        restoreMaxStats();

    }

    /**
     * Works the same way as recalcMaxHealth and also refills both health and energy.
     */
    static void recalcMaxEnergy() {
        if(heroType == 0) {
            maxEnergy = getSkillTotal(1) * pointScaleA[1] + (level - 1) * levelGrowthA[1];
        } 
        
        if(heroType == 1) {
            maxEnergy = getSkillTotal(1) * pointScaleB[1] + (level - 1) * levelGrowthB[1];
        } 
        
        if(heroType == 2) {
            maxEnergy = getSkillTotal(1) * pointScaleC[1] + (level - 1) * levelGrowthC[1];
        }

        restoreMaxStats();

    }

    /**
     * Any heroType outside 0 to 2 gives a step of 0, and so no attack from skill.
     */
    private static int getAttackPerSkillPoint() {
        return heroType == 1 ? pointScaleB[2] : (
            heroType == 2 ? pointScaleC[2] : (
            heroType == 0 ? pointScaleA[2] : 0));
    }

    private static int getAttackPerLevel() {
        return heroType == 1 ? levelGrowthB[2] : (
            heroType == 2 ? levelGrowthC[2] : (
            heroType == 0 ? levelGrowthA[2] : 0));
    }

    /**
     * Covers only the skill and level parts, with no attack points, bonus, spirit or multiplier.
     */
    static int getTotalAttack() {
        int step = getAttackPerSkillPoint();
        int perLevel = getAttackPerLevel();
        return getSkillTotal(2) * step + (level - 1) * perLevel;
    }

    static int getReducedDamage(int points) {
        if(points == 1) {
            return 0;
        } else {
        	int step = getAttackPerSkillPoint();
            int perLevel = getAttackPerLevel();
            int skillAttack = getSkillTotal(2) * step;
            int levelAttack = (level - 1) * perLevel;
            // Preview of one hit at the given points. Unlike the live hit, it uses points where
            // the live hit uses attackPoints, and it adds no bonus, multiplier or level gap. Points
            // equal to 1 show 0.
            int totalAttack = skillAttack + levelAttack + (points - 3) * skillAttack / 5;
            int iShieldedDmg = Battle.getSpirit() * totalAttack / 200;
            return totalAttack - iShieldedDmg;
        }
    }

    /**
     * Floors the total at 0, which matters when addPendingReward was given negative amounts, then
     * empties the pending sum.
     */
    public static void commitReward() {
        rewardTotal += pendingReward;
        if(rewardTotal < 0) {
            rewardTotal = 0;
        }

        pendingReward = 0;
    }

    public static void addPendingReward(int amount) {
        pendingReward += amount;
    }

    public static void resetRewardTotal() {
        rewardTotal = 0;
    }

    /**
     * getId() of the item is used as its index into itemFlags, so it must be below 23. The flag
     * stays set after unequipping.
     */
    public static void equipFirstSpell(AnimationInfo spell) {
        equipped[0] = spell;
        if(spell != null) {
            int index = equipped[0].getId();
            itemFlags[index] = 1;
        }
    }

    /**
     * Follows the same id rule as equipFirstSpell, using the second slot.
     */
    public static void equipSecondSpell(AnimationInfo spell) {
        equipped[1] = spell;
        if(spell != null) {
            int index = equipped[1].getId();
            itemFlags[index] = 1;
        }
    }

    public static AnimationInfo getFirstSpell() {
        return equipped[0];
    }

    public static AnimationInfo getSecondSpell() {
        return equipped[1];
    }

    static {
        posX = 0;
        posY = 0;
        clubOffsetX = 0;
        clubOffsetY = 0;
        stage = 0;
        maxHealth = 0;
        maxEnergy = 0;
        level = 1;
        animState = 0;
        animFrame = 0;
        animStep = 1;
        clubShiftX = 0;
        clubShiftY = 0;
        frameCounter = 0;
        sphereShiftX = 0;
        sphereShiftY = 0;
        energyCosts = new int[7];
        stats = new int[7];
        counters = new int[7];
        flags = new int[7];
        skillLevels = new int[7][3];
        unlocks = new int[24];
        bossTable = new int[][]{{67, 0}, {59, 0}};
        bossKillCount = 0;
        turnCounter = 0;
        spellCast = false;
        popupText = "";
        popupVisible = false;
        popupY = 200;
        bonus = 0;
        arcAngle = 0;
        nodeStatus = 0;
        score = 0;
        // 40 thresholds, one for each level from 1 to 40. Level 1 needs 2000.
        expTable = new int[]{2000, 3100, 4750, 6950, 9700, 13000, 16850, 21250, 26200, 31700, 37750, 44350, 51500, 59200, 67450, 76250, 85600, 95500, 105950, 116950, 128500, 140600, 153250, 166450, 180200, 194500, 209350, 224750, 240700, 257200, 274250, 291850, 310000, 328700, 347950, 367750, 388100, 409000, 430450, 452450};
        attackPending = false;
        attackOffset = 0;
        attackPoints = 1;
        heroType = 0;
        staffKind = 0;
        specialReady = false;
        finishing = false;
        pulseStep = 1;
        finishFrame = 0;
        rewardTotal = 0;
        specialTimer = 0;
        // -1 until setSaveSlot picks a slot.
        saveSlot = -1;
        multiplier = 1;
        statusLabel = "EMPTY";
        inventory = new AnimationInfo[5];
        equipped = new AnimationInfo[2];
        // 23 item flags, which matches the 23 entries cleared in resetProgress.
        itemFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        optionToggles = new int[]{0, 0};

        // Indexes 0 to 3 are the starting levels of the health, energy, attack and shield skills.
        baseSkillsC = new int[]{10, 10, 5, 5};
        baseSkillsB = new int[]{10, 5, 10, 5};
        baseSkillsA = new int[]{5, 10, 5, 10};
        levelGrowthC = new int[]{60, 24, 12, 0};
        levelGrowthA = new int[]{70, 30, 10, 0};
        levelGrowthB = new int[]{60, 20, 10, 0};
        pointScaleC = new int[]{24, 22, 22, 0};
        pointScaleA = new int[]{40, 26, 20, 0};
        pointScaleB = new int[]{26, 40, 12, 0};
    }
}
