/*
 * Holds one combatant's battle state in static fields and runs its side of a fight. setupBattle
 * derives stats from level and type and resets the animation. After that, update is called once
 * per tick and paint once per frame. update moves a bouncing frame counter through three modes: 2
 * idle, 0 the combatant attacking, 1 being hit. At fixed frames it pushes damage into BattleStats
 * through applyAttackDamage. The action methods (applyHeal, restoreMp, chargeShield) change hp, mp
 * or charge and report negative amounts through BattleStats.addPendingReward.
 */
import javax.microedition.lcdui.Graphics;

public final class Battle {
    /**
     * Only setMode assigns this. update checks it branch by branch, so a setMode call inside one
     * branch is already seen by the checks after it in the same tick.
     */
    private static int mode = 2; // 0 = enemy attack mode, 1 = hero attack mode, 2 = idle mode
    /**
     * Forced to 1 on every tick of modes 0 and 1, and cleared in idle once frameTick reaches 10.
     */
    private static int pendingHit = 0;
    /**
     * Read outside this class; setupBattle maps aiType onto it.
     */
    public static int aiStrategy = 0;
    /**
     * Ping-pong counter that direction moves by one per tick; paint uses frameTick >> 2 as the
     * sprite frame.
     */
    private static int frameTick = 0;
    private static int direction = 1;
    /**
     * Overwritten from Resources in setupBattle; it is the base of every drawn position.
     */
    private static int screenX = 140;
    private static int screenY = 7;
    /**
     * Attack displacement set per enemy kind by setMode(0), and zeroed by modes 1 and 2.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Only changed while idle with enemy kind 3.
     */
    private static int sphereShiftX;
    private static int sphereShiftY;
    /**
     * In idle with kind 3 it counts 1..5 and wraps to 0, so paint adds 0..2 to the sphere frame.
     */
    private static int animTimer = 0;
    private static int maxHp = 10;
    private static int hp = 10;
    private static int maxMp = 10;
    private static int mp = 10;
    /**
     * Accumulated by chargeShield and capped at 100, where the shield turns on; a blocked hit or
     * resetCharge zeroes it.
     */
    private static int chargeLevel = 0;
    private static boolean shieldActive = false;
    private static boolean projectileActive = false;
    private static int shieldPulseStep = -1;
    private static int shieldPulse = 15;
    /**
     * 3 is neutral in the attack formulas; each point above or below shifts the skill part by 20%.
     */
    private static int attackPoints = 0;
    private static int level = 1;
    private static int popupY = 200;
    private static String popupText = "";
    private static boolean popupVisible = false;
    /**
     * Start angle of the aura arcs, advanced 10 degrees per tick and kept within 1..360.
     */
    private static int arcAngle = 0;
    private static int projectileX = 0;
    private static int projectileFrame = 0;
    private static int projectileStep = 12;
    private static boolean screenShake = false;
    /**
     * 999 only until setupBattle sets it to 66% of maxMp, so hasEnoughMp fails before the first
     * setup unless mp reaches 999.
     */
    private static int mpThreshold = 999;
    private static int agility = 0;
    private static int strength = 0;
    private static int attackSkill = 0;
    private static int spirit = 0;
    private static int spellCost = 0;
    /**
     * Multiplies attack damage and divides heals; doubleMultiplier doubles it and resetMultiplier
     * returns it to 1.
     */
    private static int damageMultiplier = 1;
    /**
     * Makes sure kind 2's dive deals damage only once per attack.
     */
    private static int hitCount = 0;
    /**
     * 0 or 1 as set by setupBattle; it picks the B or A step tables in the damage formulas.
     */
    private static int battleType = 0;
    /**
     * Base frame of the sphere sprite: 4 at rest, 2 once the projectile is left of 0, 0 during the
     * hero hit reaction.
     */
    private static int frameBase = 4;
    /**
     * addRage caps it at 10; rageBonus scales by it.
     */
    private static int rage = 0;
    private static int shieldX = 0;

    // [strength, agility, attack skill, spirit]
    private static int[] baseStatsA = new int[] {10, 5, 10, 5};
    /**
     * setupBattle pairs baseStatsA with the B growth and scale tables for type 0, and baseStatsB
     * with the A tables for type 1.
     */
    private static int[] baseStatsB = new int[] {5, 10, 5, 10};

    // per-level growth: [hp, mp, attack, unused]
    private static int[] growthA = new int[] {70, 30, 10, 0};
    private static int[] growthB = new int[] {60, 20, 10, 0};
    // per-stat-point factor: [hp per strength, mp per agility, attack per skill, unused]
    private static int[] pointScaleA = new int[] {30, 26, 12, 0};
    private static int[] pointScaleB = new int[] {26, 40, 12, 0};

    /**
     * Advances one tick. It moves frameTick in the current mode's range, fires timed damage, then
     * steps the aura, shield pulse, projectile and popup regardless of mode.
     */
    static void update() {
        frameTick += direction;
        if (Battle.mode == 2) {
            if (frameTick == 10) {
                if (Battle.pendingHit == 1) {
                    Battle.pendingHit = 0;
                }
            }

            // Idle bounce: the counter climbs to 11, flips, falls to 0 and flips again, so the
            // idle sprite frames are 0..2.
            if (frameTick > 10) {
                direction = -direction;
            }

            if (frameTick < 1) {
                direction = -direction;
            }

            if (Resources.enemyKind == 3) {
                // phase is 0..2 here; phase 0 nudges the sphere right, phase 2 nudges it down,
                // phase 1 centres it.
                int phase = frameTick >> 2;
                if (++Battle.animTimer > 5) {
                    Battle.animTimer = 0;
                }

                if (phase == 0) {
                    sphereShiftX = 1;
                    sphereShiftY = 0;
                }

                if (phase == 1) {
                    sphereShiftX = 0;
                    sphereShiftY = 0;
                }

                if (phase == 2) {
                    sphereShiftX = 0;
                    sphereShiftY = 1;
                }
            }
        }

        // setMode(0) starts at 16, so the ticks run 17..23. At 23 the direction has just flipped,
        // so the test at 186 passes on that same tick and the attack ends after 7 ticks.
        if (Battle.mode == 0) {
            Battle.pendingHit = 1;
            if (frameTick > 22) {
                direction = -direction;
            }

            if (frameTick < 1) {
                direction = -direction;
            }

            if (frameTick == 23 && direction < 0) {
                // Kinds 0 and 3 hand their hit to the projectile, which deals damage later; kind 2
                // asks for a screen shake.
                if (Resources.enemyKind == 0 || Resources.enemyKind == 3) {
                    Battle.projectileActive = true;
                }

                if (Resources.enemyKind == 2) {
                    Battle.screenShake = true;
                }
                hitCount = 0;
                Battle.setMode(2);
            }

            // Kinds 1 and 4 hit at a fixed frame, the third tick of the attack.
            if (frameTick == 19) {
                if (Resources.enemyKind == 1 || Resources.enemyKind == 4) {
                    Battle.applyAttackDamage();
                    Battle.startHeroHitReaction();
                }
            }

            // Re-checks the mode because 195 may just have returned to idle. Kind 2 starts at
            // offsetY -15 and gains 4 per tick: -11, -7, -3, then 1 hits at frameTick 20. After
            // the reset to 0, each later tick is at 4 again and replays only the hit reaction,
            // because hitCount blocks more damage.
            if (Battle.mode == 0 && Resources.enemyKind == 2) {
                offsetY += 4;
                if (offsetY >= 0) {
                    if (hitCount == 0) {
                        hitCount++;
                        Battle.applyAttackDamage();
                    }
                    Battle.startHeroHitReaction();
                    offsetY = 0;
                }
            }
        }

        // Starts at 12, rises to 15, flips and falls; at 10 going down it returns to idle, 8 ticks
        // in all.
        if (Battle.mode == 1) {
            Battle.pendingHit = 1;
            if (frameTick > 14) {
                direction = -direction;
            }

            if (frameTick < 1) {
                direction = -direction;
            }

            if (frameTick == 10 && direction < 0) {
                Battle.setMode(2);
            }
        }

        // Kind 4 slides 2 px left per tick from its start offset of -15 for the whole attack.
        if (Battle.mode == 0 && Resources.enemyKind == 4) {
            offsetX -= 2;
        }

        arcAngle += 10;
        if (arcAngle > 360) {
            arcAngle -= 360;
        }

        if (shieldActive) {
            // The shield frame swings between 0 and 16. shieldPulse starts at 15 with step -1, and
            // paint divides by 3, giving frames 0..5.
            shieldPulse += shieldPulseStep;
            // Bounces the pulse between 0 and 16 using the step that setupBattle resets to -1.
            if (shieldPulse > 15) {
                shieldPulseStep = -shieldPulseStep;
            }

            if (shieldPulse == 0) {
                shieldPulseStep = -shieldPulseStep;
            }
        }

        // The projectile sprite slides left by projectileStep each tick. Past -59 it slows to 6 and
        // switches frame; past -70 it resets and deals the delayed hit.
        if (projectileActive) {
            // From 0 at step 12: -12, -24, -36, -48, then -60 slows to step 6. -66 keeps it there,
            // and -72 resets it and deals the damage.
            projectileX -= projectileStep;
            // The reset runs before the later checks, so after a reset projectileX is 0 and they
            // do not fire again this tick.
            if (projectileX < -70) {
                projectileStep = 12;
                projectileFrame = 0;
                projectileX = 0;
                frameBase = 4;
                projectileActive = false;
                Battle.applyAttackDamage();
            }

            // Both -60 and -66 land here, so the hero hit reaction restarts on two ticks in a row.
            if (projectileX < -59) {
                projectileStep = 6;
                projectileFrame = 1;
                startHeroHitReaction();
            }

            if (projectileX < 0) {
                frameBase = 2;
            }
        }

        if (popupVisible) {
            // The popup rises 2 px per tick and hides once above -20.
            popupY -= 2;
            if (popupY < -20) {
                popupVisible = false;
            }
        }
    }

    /**
     * Values other than 0, 1 and 2 leave everything unchanged.
     */
    static void setMode(int mode) {
        if (mode == 2) {
            offsetX = 0;
            offsetY = 0;
            direction = 1;
            frameTick = 0;
            Battle.mode = mode;
        } else if (mode == 1) {
            offsetX = 0;
            offsetY = 0;
            direction = 1;
            // Starting at 12 puts the hit sprite on frames 3 and 2.
            frameTick = 12;
            Battle.mode = mode;
            // Hit particles are spawned at the moment mode 1 begins.
            spawnEffects();
        } else if (mode == 0) {
            // Kind 3 overrides this below; kinds without a case keep offsets from the previous
            // mode.
            projectileX = 0;
            projectileStep = 12;
            // Each enemy kind has its own start offset for its attack animation; kind 3 also
            // starts the slide from projectileX 22 at a faster step.
            if (Resources.enemyKind == 0) {
                offsetX = -9;
                offsetY = -1;
            }

            if (Resources.enemyKind == 3) {
                projectileX = 22;
                projectileStep = 15;
                offsetX = -7;
                offsetY = 2;
            }

            if (Resources.enemyKind == 1) {
                offsetX = -56;
                offsetY = -4;
            }

            if (Resources.enemyKind == 2) {
                offsetX = -2;
                offsetY = -15;
            }

            if (Resources.enemyKind == 4) {
                offsetX = -15;
                offsetY = -12;
            }

            // Mode 0 plays frames 4..5 (16..23 >> 2).
            frameTick = 16;
            direction = 1;
            Battle.mode = mode;
        }
    }

    static boolean isDefeated() {
        if (hp <= 0) {
            return true;
        }
        return false;
    }

    private static int rageBonus(int base) {
        // Integer math scales the base by half times rage/10. For example, base 200 with rage
        // 10 gives 100, and with rage 3 gives 30.
        return base * 50 / 100 * (rage * 100 / 10) / 100;
    }

    /**
     * Lowers hp, floored at 0, and shows the loss as a negative popup. An active shield is used up
     * instead, and it returns before any popup.
     */
    static void applyDamage(int damage) {
        // an active shield absorbs the hit entirely
        if (shieldActive) {
            chargeLevel = 0;
            shieldActive = false;
            return;
        } else if (!shieldActive) {
            hp -= damage;
            if (hp <= 0) {
                hp = 0;
            }
        }
        // Negated so that showDamageText prints a minus sign and not the "+ " prefix.
        showDamageText(-damage);
    }

    /**
     * Zero and negative values print as plain numbers; positive values get a "+ " prefix. The
     * popup starts 15 px above the sprite's bottom edge.
     */
    private static void showDamageText(int damage) {
        if (damage <= 0) {
            popupText = Integer.toString(damage);
        }

        if (damage > 0) {
            popupText = "+ " + Integer.toString(damage);
        }

        popupVisible = true;
        popupY = Battle.screenY + Battle.offsetY + Resources.enemySprite.getHeight() - 15;
    }

    static void applyHeal(int points) {
        // The heal is based on computeHealBase, not on maxHp. 3 points add nothing; each point
        // above or below shifts it by 5%.
        int baseHeal = (computeHealBase(level) * 6) / 10;
        // At level 1 the base is 120 and baseHeal 72. With 5 points 7 is added (79); strength 10
        // adds 72*10/250 = 2, giving 81 with rage 0.
        int healAmount = baseHeal;
        healAmount += (baseHeal * (points - 3)) / 20;
        healAmount += (strength * baseHeal) / 250;
        healAmount += rageBonus(healAmount);
        // The popup and hp use the amount divided by damageMultiplier, but the reward uses the
        // undivided amount halved.
        showDamageText(healAmount / damageMultiplier);
        BattleStats.addPendingReward(-(healAmount >> 1));

        hp += healAmount / damageMultiplier;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    static void restoreMp(int points) {
        int restored = maxMp / 10;
        restored += (maxMp * (points - 3)) / 20;
        restored += (agility * maxMp) / 250;
        int boosted = restored + rageBonus(restored);
        // The reward is based on the amount before the rage bonus.
        BattleStats.addPendingReward(-(restored >> 1));
        // Only half of the rage-boosted amount is restored. For example, maxMp 200 with 3 points
        // and agility 0 gives 20, so mp rises by 10.
        Battle.mp += boosted >> 1;
        if (Battle.mp >= Battle.maxMp) {
            Battle.mp = Battle.maxMp;
        }
    }

    static int getHpBarEmpty() {
        // Pixel height of the empty part of the bar. For example hp 5 of 10 with height 40 gives
        // 50%, filled 20, empty 20.
        return Resources.hitPointHeight - Resources.hitPointHeight * (Battle.hp * 100 / Battle.maxHp) / 100;// hp bar
    }

    static int getMpPercent() {//MP percent
        return mp * 100 / maxMp;
    }

    static int getSpellCost() {
        return spellCost;
    }

    static String getMpText() {//MP text
        return Integer.toString(mp);
    }

    static int getMp() {
        return mp;
    }

    static void resetCharge() {
        shieldActive = false;
        chargeLevel = 0;
    }

    static int drainHp(int percent) {
        // Truncates; 30% of hp 25 drains 7. The amount removed is returned.
        int drained = percent * hp / 100;
        hp -= drained;
        return drained;
    }

    /**
     * Always drains half of current mp; the percent argument is ignored.
     */
    static int drainMp(int percent) {
        int drained = 50 * mp / 100;
        mp -= drained;
        return drained;
    }

    static int getMpBarEmpty() {
        // Unlike the hp bar there is no whole-percent step here, so rounding can differ by a
        // pixel.
        return Resources.hitPointHeight - Resources.hitPointHeight * mp / maxMp;// mp bar
    }

    static String getHpText() {
        return Integer.toString(hp);
    }

    static int getHp() {
        return hp;
    }

    /**
     * The aura arcs are drawn before the enemy-sprite null check, so they depend on
     * Resources.heroSprite and Resources.enemySprite being set either way.
     */
    static void paint(Graphics graphics, boolean auraEnabled) {
        // Draw order is aura arcs, projectile, enemy, popup, sphere, shield, then effects; later
        // layers cover earlier ones.
        int sphereX;
        int sphereY;
        if (auraEnabled) {
            graphics.setColor(16711680);
            // Two rings 1 px apart, each sweeping 330 degrees from arcAngle, so the gap rotates as
            // update advances it.
            graphics.drawArc(Battle.screenX + Resources.enemyWidth
                    - Resources.heroSprite.getWidth() - 6 - Resources.enemyShieldOffsetX, BattleStats.posY
                    + Resources.enemySprite.getHeight() - 6, Resources.heroSprite.getWidth(), 11, arcAngle, 330);
            graphics.drawArc(Battle.screenX + Resources.enemyWidth
                    - Resources.heroSprite.getWidth() - 5 - Resources.enemyShieldOffsetX, BattleStats.posY
                    + Resources.enemySprite.getHeight() - 6, Resources.heroSprite.getWidth(), 11, arcAngle, 330);
        }
        if (Resources.enemySprite == null) {
            return;
        }

        // The projectile is drawn before the enemy, so the enemy sprite covers it where they
        // overlap.
        if (Battle.projectileActive && Resources.enemyAttackSprite != null) {
            Resources.enemyAttackSprite.setFrame(projectileFrame);
            Resources.enemyAttackSprite.setPosition(Battle.screenX + Battle.offsetX + projectileX, Resources.enemyBaseY);
            Resources.enemyAttackSprite.paint(graphics);//paint projectile
          }
        // Frames 0..2 idle, 2..3 while hit, 4..5 while attacking.
        Resources.enemySprite.setFrame(frameTick >> 2);
        Resources.enemySprite.setPosition(Battle.screenX + Battle.offsetX, Battle.screenY + Battle.offsetY);
        Resources.enemySprite.paint(graphics);//paint enemy
        if (Battle.popupVisible) {
            graphics.setColor(16777215);
            graphics.drawString(Battle.popupText, Battle.screenX + Battle.offsetX + 20, Battle.popupY, 0);//paint damage text
        }
        // Adding projectileX makes the sphere travel with the projectile.
        sphereX = Battle.screenX + Battle.offsetX + 25 + sphereShiftX
                + projectileX;
        sphereY = Battle.screenY + Battle.offsetY + 16 + sphereShiftY;
        if (Resources.enemySphereSprite != null) {
            Resources.enemySphereSprite.setFrame(Battle.frameBase + (animTimer >> 1));
            Resources.enemySphereSprite.setPosition(sphereX, sphereY);
            Resources.enemySphereSprite.paint(graphics);//paint enemy sphere
        }
        if (Battle.shieldActive) {
            // Resets the clip to the full screen before the shield; the clip stays that way for
            // the effects.
            graphics.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
            // Right-aligns the shield to the enemy sprite, leaving room for the hero sprite's
            // width and the configured offset.
            shieldX = Battle.screenX + Battle.offsetX
                    + Resources.enemySprite.getWidth()
                    - Resources.heroSprite.getWidth()
                    - Resources.enemyShieldSprite.getWidth() - Resources.enemyShieldOffsetX;
            Resources.enemyShieldSprite.setFrame(shieldPulse / 3);
            Resources.enemyShieldSprite.setPosition(shieldX, Battle.screenY + Battle.offsetY);
            Resources.enemyShieldSprite.paint(graphics);//paint enemy shield
        }
        // Effects advance here, so particles move once per paint, not per update tick.
        Effects.update();
        Effects.paint(graphics);//paint effect
    }

    /**
     * Queues 20 particles starting 20 px right of and 30 px below the enemy's corner, ending 50 px
     * below it, with random spread, speed 1..3 and size 1..2.
     */
    static void spawnEffects() {
        for (int i = 0; i < 20; i++) {
            int spreadX = RandomSource.nextInt(10);
            int spreadY = RandomSource.nextInt(3);
            int sign = spreadX < 0 ? -1 : 1;
            int speed = 1 + RandomSource.nextInt(3);
            int size = 1 + RandomSource.nextInt(2);
            int color = 16711680;
            int startX = Battle.screenX + Battle.offsetX + 20;
            int startY = Battle.screenY + Battle.offsetY + 30;
            int endY = Battle.screenY + Battle.offsetY + 50;
            Effects.addEffect(startX, startY, endY, spreadX, spreadY, sign, speed, size, color);
        }
    }

    /**
     * Switches the sphere to frame base 0 and puts BattleStats into animation state 2.
     */
    private static void startHeroHitReaction() {
        frameBase = 0;
        BattleStats.setAnimState(2);
    }

    /**
     * Example: skill 10 at level 1 gives 120. 5 attack points add 48 (168). A shield total of 50
     * removes 42 (126). A level gap of -2 removes 50, dealing 76.
     */
    private static void applyAttackDamage() {
        System.out.println("---------------------------------------");
        int step = pointScaleA[2];
        int damage;
        if (battleType == 0) {
            step = pointScaleB[2];
        }
 
         int perLevel = growthA[2];
        if (battleType == 0) {
            perLevel = growthB[2];
        }
        System.out.println("iAttackSkill : " + attackSkill);
        System.out.println("step: " + step);
        System.out.println("perLevel: " + perLevel);
        
        // This skill part is also what attackPoints scales; the level part is left out of that
        // scaling.
        int skillAttack = attackSkill * step;
        
        damage = skillAttack + ((level - 1) * perLevel);
        
        // Attack points of 3 are neutral; each step adds or removes 20% of the skill-based part.
        damage += ((attackPoints - 3) * skillAttack) / 5;
        damage += rageBonus(damage);
        
        //Shield defend
        int iShieldedDmg = (damage * BattleStats.getSkillTotal(3)) / 200;
        damage -= iShieldedDmg;
        
        damage *= damageMultiplier;
        System.out.println("iShieldedDmg: " + iShieldedDmg);
        
        int iLevelsBenefit;
        // A gap of 5 or more levels below cancels all damage; smaller gaps move it by 20% per
        // level either way.
        if((level - BattleStats.getLevel()) <= -5){
             iLevelsBenefit = -damage;
        } else {
        iLevelsBenefit = damage * (level - BattleStats.getLevel()) / 5;
        }
        System.out.println("iLevelsBenefit: " + iLevelsBenefit);
        damage += iLevelsBenefit;
    
        
        System.out.println("final attack: " + damage);
        
        // Clamped so that a large shield or a big level gap never heals.
        if (damage <= 0) {
                damage = 0;
        }

        // The reward and the hit both receive the damage as a negative value.
        BattleStats.addPendingReward(-damage);
        
        if (damage <= 0) {
                BattleStats.applyHit(0);
        } else {
                BattleStats.applyHit(-damage);
        }
        
        System.out.println("decrease life - out()");
    }

    /**
     * Same base and attack-point formula as applyAttackDamage, without rage, shield, multiplier or
     * level gap. 0 points give 0.
     */
    static int computeAttackDamage(int points) {        
        if (points == 0) {
            return 0;
        }
        int step = pointScaleA[2];
        if (battleType == 0) {
            step = pointScaleB[2];
        }

        int perLevel = growthA[2];
        if (battleType == 0) {
            perLevel = growthB[2];
        }
        
        int skillAttack = attackSkill * step;
        int attack = skillAttack + (level - 1) * perLevel;
        return attack + (((points - 3) * skillAttack) / 5);
    }

    /**
     * Only the upper bound is enforced.
     */
    static void addRage(int rageIncrease) {
        rage += rageIncrease;
        if (rage > 10) {
            rage = 10;
        }

    }

    static int getRage() {
        return rage;
    }

    static void clearRage() {
        rage = 0;
    }

    /**
     * 1 point yields no charge. At 3 points, the charge is 10 before the spirit bonus, for example
     * spirit 25 adds 10.
     */
    static int computeCharge(int points) {
        if (points == 1) {
            return 0;
        }
        // 3 points give 10, and each point shifts that by 5; 1 point would give 0 here too.
        int charge = 10 + 100 * (points - 3) / 20;
        charge += (spirit * 100) / 250;
        return charge;
    }

    static int getScreenX() {
        return screenX;
    }

    static int getMaxHp() {
        return maxHp;
    }

    /**
     * Example: 3 points with spirit 0 and rage 0 add 10 per call, so 10 calls turn the shield on
     * and report -level as an extra reward.
     */
    static void chargeShield(int points) {
        if (points < 0) {
            return;
        }
        int charge = 10 + 100 * (points - 3) / 20;
        charge += (spirit * 100) / 250;
        charge += rageBonus(charge);
        BattleStats.addPendingReward(-(charge >> 1));
        chargeLevel += charge;
        if (chargeLevel >= 100) {
            BattleStats.addPendingReward(-level);
            shieldActive = true;
            chargeLevel = 100;
        }
    }

    static int getHpPercent() {
        return hp * 100 / maxHp;
    }

    static int getChargeLevel() {
        return chargeLevel;
    }

    static void setPendingHit(int val) {
        pendingHit = val;
    }

    static int getPendingHit() {
        return pendingHit;
    }

    static void setAttackPoints(int points) {
        attackPoints = points;
    }

    static int getLevel() {
        return level;
    }

    static boolean isScreenShaking() {
        return screenShake;
    }

    static void clearScreenShake() {
        screenShake = false;
    }

    public static boolean hasEnoughMp() {
        // True once mp is at or above 66% of maxMp.
        if (mpThreshold <= mp) {
            return true;
        }
        return false;
    }

    public static void spendMp() {
        // Subtracts the full threshold, floored at 0.
        mp -= mpThreshold;
        if (mp <= 0) {
            mp = 0;
        }
    }

    /**
     * aiType values not listed keep aiStrategy 0. Stats grow with level, with full growth for the
     * main stats and half growth for the others.
     */
    static void setupBattle(int enemyLevel, int type, int aiType) {
        popupVisible = false;
        Effects.clearEffects();
        aiStrategy = 0;
        if (aiType == 0) {
            aiStrategy = 0;
        }
        if (aiType == 1) {
            aiStrategy = 2;
        }
        if (aiType == 2) {
            aiStrategy = 5;
        }
        if (aiType == 3) {
            aiStrategy = 3;
        }
        if (aiType == 6) {
            aiStrategy = 6;
        }
        
        
        // Example at level 1: type 0 has strength 10 and agility 5, so maxHp 260 and maxMp 200.
        // Type 1 has strength 5 and agility 10, so maxHp 150 and maxMp 260.
        if (type == 0) {
            strength = baseStatsA[0] + (enemyLevel - 1) + getStatBonus(0, type, enemyLevel);
            attackSkill = baseStatsA[2] + (enemyLevel - 1) + getStatBonus(2, type, enemyLevel);
            System.out.println("iAttackSkill - setting: " + attackSkill);
            agility = baseStatsA[1] + (enemyLevel - 1) / 2 + getStatBonus(1, type, enemyLevel);
            spirit = baseStatsA[3] + (enemyLevel - 1) / 2 + getStatBonus(3, type, enemyLevel);
            maxHp = strength * pointScaleB[0] + (enemyLevel - 1) * growthB[0];
            maxMp = agility * pointScaleB[1] + (enemyLevel - 1) * growthB[1];
        } else if (type == 1) {
            spirit = baseStatsB[3] + (enemyLevel - 1) + getStatBonus(3, type, enemyLevel);
            attackSkill = baseStatsB[2] + (enemyLevel - 1) + getStatBonus(2, type, enemyLevel);
            System.out.println("iAttackSkill - setting: " + attackSkill);
            agility = baseStatsB[1] + (enemyLevel - 1) / 2 + getStatBonus(1, type, enemyLevel);
            strength = baseStatsB[0] + (enemyLevel - 1) / 2 + getStatBonus(0, type, enemyLevel);
            
            System.out.println("iMagicanStats[2]: " + baseStatsB[2]);
            System.out.println("getEnemySkillBonus(2, type, level): " + getStatBonus(2, type, enemyLevel));
            
            maxHp = strength * pointScaleA[0] + (enemyLevel - 1) * growthA[0];
            maxMp = agility * pointScaleA[1] + (enemyLevel - 1) * growthA[1];
        }
        battleType = type;
        // hp and mp start full; the shield, charge and pulse are reset so that nothing carries
        // over from the previous fight.
        hp = maxHp;
        mp = maxMp;
        frameTick = 0;
        direction = 1;
        level = enemyLevel;
        chargeLevel = 0;
        shieldPulseStep = -1;
        shieldPulse = 15;
        shieldActive = false;
        screenX = Resources.enemyX;
        screenY = Resources.enemyY;
        // For example maxMp 200 gives a threshold of 132.
        mpThreshold = 66 * maxMp / 100; // 66% of max MP
        // Level 1 gives 30 + (15 + 5)/2 = 40, halved to 20; level 2 gives 55, halved to 27.
        spellCost = (30 + ((5 * 3 * enemyLevel) + (5 * enemyLevel) * enemyLevel) / 2);
        
        spellCost = spellCost * 50 / 100; // 50% of the level formula

        // Puts the animation into idle from frameTick 0.
        setMode(2);
    }


    public static int getSpirit() {
        return spirit;
    }

    /**
     * Adds 4, 4, 8, 4, 5, 9, 8 at levels 7, 14, 22, 29, 36, 43, 50, totalling 42. Type 0 gets it
     * for strength and attack skill, type 1 for attack skill and spirit; every other pair gets 0.
     */
    private static int getStatBonus(int stat, int type, int level) {
        int statBonus = 0;
        if (type == 0) {
            if (stat == 0) {
                if (level >= 7) {
                    statBonus += 4;
                }
                if (level >= 14) {
                    statBonus += 4;
                }

                if (level >= 22) {
                    statBonus += 8;
                }

                if (level >= 29) {
                    statBonus += 4;
                }

                if (level >= 36) {
                    statBonus += 5;
                }

                if (level >= 43) {
                    statBonus += 9;
                }

                if (level >= 50) {
                    statBonus += 8;
                }
            } else if (stat == 1) {

            } else if (stat == 2) {
                if (level >= 7) {
                    statBonus += 4;
                }

                if (level >= 14) {
                    statBonus += 4;
                }

                if (level >= 22) {
                    statBonus += 8;
                }

                if (level >= 29) {
                    statBonus += 4;
                }

                if (level >= 36) {
                    statBonus += 5;
                }

                if (level >= 43) {
                    statBonus += 9;
                }

                if (level >= 50) {
                    statBonus += 8;
                }
            } else if (stat == 3) {

            }
        } else if (type == 1) {

            if (stat == 0) {
            } else if (stat == 1) {

            } else if (stat == 2) {
                if (level >= 7) {
                    statBonus += 4;
                }

                if (level >= 14) {
                    statBonus += 4;
                }

                if (level >= 22) {
                    statBonus += 8;
                }

                if (level >= 29) {
                    statBonus += 4;
                }

                if (level >= 36) {
                    statBonus += 5;
                }

                if (level >= 43) {
                    statBonus += 9;
                }

                if (level >= 50) {
                    statBonus += 8;
                }
            } else if (stat == 3) {
                if (level >= 7) {
                    statBonus += 4;
                }

                if (level >= 14) {
                    statBonus += 4;
                }

                if (level >= 22) {
                    statBonus += 8;
                }

                if (level >= 29) {
                    statBonus += 4;
                }

                if (level >= 36) {
                    statBonus += 5;
                }

                if (level >= 43) {
                    statBonus += 9;
                }

                if (level >= 50) {
                    statBonus += 8;
                }
            }
        }

        return statBonus;
    }
    
    /**
     * The type-0 attack formula without the level bonus: level 1 gives 120, level 5 gives 14*12 +
     * 40 = 208.
     */
    public static int computeHealBase(int atLevel) {
         int attackStat = baseStatsA[2] + (atLevel - 1);
        
         return attackStat * pointScaleB[2] + (atLevel - 1) * growthB[2];
    }

    static void doubleMultiplier() {
        // Each call doubles it: 1, 2, 4, and so on.
        damageMultiplier <<= 1;
    }

    static void resetMultiplier() {
        damageMultiplier = 1;
    }

    static int getBattleType() {
        return battleType;
    }
}
