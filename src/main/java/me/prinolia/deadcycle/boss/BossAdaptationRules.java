/*
 * Static lookup tables keyed by skill name, with no state. A kit maps to the skill names it
 * tracks. Each name then maps to a recent-use window, a learning interval, use-count thresholds
 * for tiers 1–3, and a counter cooldown and counter chance that vary by tier. Every lookup is a
 * String switch that matches exactly and case-sensitively, and falls back to a caller-supplied
 * default or built-in values for names it does not list. resolveAdaptationTier yields 0–3, the
 * tier range that the cooldown and chance lookups branch on.
 */
package me.prinolia.deadcycle.boss;

import me.prinolia.deadcycle.kit.KitManager;

/**
 * Holds only static lookups; the private constructor below keeps it from being instantiated.
 */
final class BossAdaptationRules {

    private BossAdaptationRules() {
    }

    /**
     * Returns the skill names tracked for a kit. A null kit gives an empty array, so callers must
     * handle zero-length results. Each call builds a new array, so the caller may change it
     * without affecting later calls. This switch expression has no default, so a new Kit constant
     * needs a case here before the class compiles. These names are the keys the other lookups
     * match; a name missing from a table, such as clone_summon in every table below, gets that
     * table's default.
     */
    static String[] getTrackedSkillsForKit(KitManager.Kit kit) {
        if (kit == null) {
            return new String[0];
        }
        return switch (kit) {
            case FIGHTER -> new String[]{"fighter_combo"};
            case ARCHER -> new String[]{"archer_rain", "archer_mark", "archer_trap_arrow", "archer_ricochet"};
            case BERSERK -> new String[]{"berserk", "berserk_blood_dash", "berserk_execution"};
            case GRAVITATOR -> new String[]{"gravity_crush", "levitation_strike"};
            case DUELIST -> new String[]{"ritual_cut", "circle_trance", "duelist_blood_ritual", "duelist_counter_stance", "duelist_feint"};
            case CLONER -> new String[]{"clone_summon"};
            case SUMMONER -> new String[]{"summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex", "summoner_focus", "summoner_regroup", "summoner_sacrifice"};
            case PING -> new String[]{"ping_blink", "ping_pulse", "ping_jitter"};
            case HARPOONER -> new String[]{"harpoon_anchor", "harpoon_pull"};
            case NANOKIBORG -> new String[]{"cyborg_slam"};
            case MEDIC -> new String[]{"medic_wave"};
            case EXORCIST -> new String[]{"exorcist_purge", "exorcist_sanctified_perimeter", "exorcist_heavenly_wrath"};
            case CURSED -> new String[]{"cursed_cut", "cursed_front_kick", "cursed_unbreakable_shield", "cursed_open_limiter"};
            case DIRECTOR -> new String[]{"director_scene_shift", "director_prop_surge", "director_montage", "director_domain"};
            case SPECTRE -> new String[]{"spectre_shadow_step", "spectre_reversal", "spectre_blade_storm", "spectre_abyss_mode"};
            case YINYANG -> new String[]{"yinyang_polarity_shift", "yinyang_yin_cleave", "yinyang_yang_drive", "yinyang_gray_fusion"};
            case BUILDER -> new String[]{"builder_self_repair", "builder_self_upgrade"};
            // MINER tracks no skills and returns an empty array, just as a null kit does.
            case MINER -> new String[0];
        };
    }

    /**
     * Recent-use window in ms for a skill. Several tracked names are not listed here and so
     * receive defaultWindowMs: fighter_combo, archer_rain, levitation_strike, ritual_cut,
     * circle_trance and all four director_ skills. A null skillName throws NullPointerException,
     * as any String switch does.
     */
    static long getRecentSkillWindowMs(String skillName, long defaultWindowMs) {
        return switch (skillName) {
            case "berserk" -> 12_000L;
            case "gravity_crush" -> 20_000L;
            case "archer_mark" -> 8_000L;
            case "archer_trap_arrow", "archer_ricochet" -> 9_000L;
            case "berserk_blood_dash", "berserk_execution" -> 9_000L;
            case "ping_blink", "ping_pulse", "ping_jitter" -> 9_000L;
            case "harpoon_anchor", "harpoon_pull" -> 10_000L;
            case "cyborg_slam" -> 9_000L;
            case "medic_wave" -> 8_000L;
            case "exorcist_purge" -> 9_000L;
            case "exorcist_sanctified_perimeter" -> 10_000L;
            case "exorcist_heavenly_wrath" -> 9_000L;
            case "duelist_counter_stance" -> 9_000L;
            case "duelist_feint" -> 9_000L;
            case "duelist_blood_ritual" -> 10_000L;
            case "summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex" -> 11_000L;
            case "summoner_focus", "summoner_regroup", "summoner_sacrifice" -> 10_000L;
            case "builder_self_repair" -> 9_000L;
            case "builder_self_upgrade" -> 8_500L;
            case "spectre_shadow_step", "spectre_reversal", "spectre_blade_storm", "spectre_abyss_mode" -> 9_500L;
            case "yinyang_polarity_shift", "yinyang_yin_cleave", "yinyang_yang_drive", "yinyang_gray_fusion" -> 9_500L;
            // The default covers every unlisted name, so a misspelled name silently falls back
            // instead of failing.
            default -> defaultWindowMs;
        };
    }

    /**
     * Learning interval in ms per skill. berserk's 3,500 is the longest; the other listed skills
     * sit between 1,250 and 2,000, and unlisted names get defaultIntervalMs. A null name throws
     * NullPointerException.
     */
    static long getLearningIntervalMs(String skillName, long defaultIntervalMs) {
        return switch (skillName) {
            case "fighter_combo" -> 1_250L;
            case "archer_rain", "archer_mark" -> 1_400L;
            case "archer_trap_arrow", "archer_ricochet" -> 1_500L;
            case "berserk" -> 3_500L;
            case "gravity_crush" -> 2_000L;
            case "levitation_strike" -> 1_800L;
            case "ritual_cut", "circle_trance", "duelist_blood_ritual" -> 1_500L;
            case "berserk_blood_dash" -> 1_700L;
            case "berserk_execution" -> 1_800L;
            case "duelist_counter_stance" -> 1_700L;
            case "duelist_feint" -> 1_600L;
            case "summoner_focus", "summoner_regroup", "summoner_sacrifice" -> 1_600L;
            case "summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex" -> 1_500L;
            case "builder_self_repair" -> 1_700L;
            case "builder_self_upgrade" -> 1_600L;
            case "ping_blink", "ping_pulse", "ping_jitter" -> 1_500L;
            case "harpoon_anchor", "harpoon_pull" -> 1_500L;
            case "cyborg_slam" -> 1_600L;
            case "medic_wave" -> 1_700L;
            case "exorcist_purge" -> 1_500L;
            case "exorcist_heavenly_wrath" -> 1_700L;
            case "exorcist_sanctified_perimeter" -> 1_600L;
            case "director_scene_shift" -> 1_600L;
            case "director_prop_surge" -> 1_700L;
            case "director_montage" -> 1_800L;
            case "director_domain" -> 1_900L;
            case "spectre_shadow_step" -> 1_600L;
            case "spectre_reversal" -> 1_700L;
            case "spectre_blade_storm" -> 1_800L;
            case "spectre_abyss_mode" -> 1_900L;
            case "yinyang_polarity_shift" -> 1_600L;
            case "yinyang_yin_cleave" -> 1_700L;
            case "yinyang_yang_drive" -> 1_700L;
            case "yinyang_gray_fusion" -> 1_900L;
            default -> defaultIntervalMs;
        };
    }

    /**
     * Maps a use count to tier 0–3 by comparing it against three per-skill thresholds. Example for
     * berserk (2, 3, 5): 4 uses reaches 3 but not 5, giving tier 2, and 1 use gives 0. Zero or
     * negative counts give 0. Counts at or past the third threshold stay at 3.
     */
    static int resolveAdaptationTier(String skillName, int useCount) {
        // Every switch branch, including default, assigns all three thresholds, which Java's
        // definite-assignment rule requires before the comparisons below. Keep tier1 <= tier2 <=
        // tier3 so each tier is reachable.
        int tier1;
        int tier2;
        int tier3;

        // Several skills share identical thresholds but keep separate cases, so editing one entry
        // changes only that skill.
        switch (skillName) {
            case "levitation_strike" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "gravity_crush" -> {
                tier1 = 4;
                tier2 = 8;
                tier3 = 12;
            }
            case "fighter_combo" -> {
                tier1 = 6;
                tier2 = 12;
                tier3 = 18;
            }
            case "archer_rain" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "archer_mark" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "archer_trap_arrow" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "archer_ricochet" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "berserk" -> {
                tier1 = 2;
                tier2 = 3;
                tier3 = 5;
            }
            case "berserk_blood_dash", "berserk_execution" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "ritual_cut", "circle_trance", "duelist_blood_ritual" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "duelist_counter_stance" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "duelist_feint" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "summoner_focus" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "summoner_regroup", "summoner_sacrifice" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "builder_self_repair" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "builder_self_upgrade" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "ping_blink", "ping_pulse" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "ping_jitter" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "harpoon_anchor", "harpoon_pull" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "cyborg_slam" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "medic_wave" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "exorcist_purge" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "exorcist_sanctified_perimeter" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "exorcist_heavenly_wrath" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 9;
            }
            case "director_scene_shift" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 10;
            }
            case "director_prop_surge" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "director_montage" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "director_domain" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "spectre_shadow_step" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 10;
            }
            case "spectre_reversal" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "spectre_blade_storm" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "spectre_abyss_mode" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            case "yinyang_polarity_shift" -> {
                tier1 = 3;
                tier2 = 6;
                tier3 = 10;
            }
            case "yinyang_yin_cleave" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "yinyang_yang_drive" -> {
                tier1 = 3;
                tier2 = 5;
                tier3 = 8;
            }
            case "yinyang_gray_fusion" -> {
                tier1 = 2;
                tier2 = 4;
                tier3 = 7;
            }
            // Unlisted names, including clone_summon, need 4, 8 and 12 uses.
            default -> {
                tier1 = 4;
                tier2 = 8;
                tier3 = 12;
            }
        }

        // The checks run highest first; testing tier1 first would return 1 for every count that
        // reaches it.
        if (useCount >= tier3) {
            return 3;
        }
        if (useCount >= tier2) {
            return 2;
        }
        if (useCount >= tier1) {
            return 1;
        }
        return 0;
    }

    /**
     * Counter cooldown in ms, made of a per-skill base (or defaultBaseMs) reduced by tier. Tier 0,
     * tier 1 and negative tiers keep the full base because the offset is clamped at zero.
     */
    static long getCounterCooldownMs(String skillName, int tier, long defaultBaseMs) {
        // Listed bases range from 2,400 ms (fighter_combo, director_montage and others) up to
        // berserk's 4,200 ms.
        long base = switch (skillName) {
            case "fighter_combo" -> 2_400L;
            case "archer_rain" -> 2_800L;
            case "archer_trap_arrow" -> 2_700L;
            case "archer_mark" -> 2_600L;
            case "archer_ricochet" -> 2_600L;
            case "berserk" -> 4_200L;
            case "berserk_blood_dash" -> 2_600L;
            case "berserk_execution" -> 2_600L;
            case "gravity_crush" -> 3_200L;
            case "levitation_strike" -> 3_400L;
            case "ritual_cut" -> 3_000L;
            case "circle_trance" -> 3_400L;
            case "duelist_blood_ritual" -> 3_200L;
            case "duelist_counter_stance" -> 2_800L;
            case "duelist_feint" -> 2_600L;
            case "summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex" -> 2_600L;
            case "summoner_focus" -> 2_500L;
            case "summoner_regroup", "summoner_sacrifice" -> 2_500L;
            case "builder_self_repair" -> 2_600L;
            case "builder_self_upgrade" -> 2_500L;
            case "ping_blink", "ping_pulse" -> 2_500L;
            case "ping_jitter" -> 2_500L;
            case "harpoon_anchor", "harpoon_pull" -> 2_500L;
            case "cyborg_slam" -> 2_500L;
            case "medic_wave" -> 3_000L;
            case "exorcist_purge" -> 2_600L;
            case "exorcist_sanctified_perimeter" -> 2_700L;
            case "exorcist_heavenly_wrath" -> 2_500L;
            case "director_scene_shift" -> 2_500L;
            case "director_prop_surge" -> 2_500L;
            case "director_montage" -> 2_400L;
            case "director_domain" -> 2_800L;
            case "spectre_shadow_step" -> 2_500L;
            case "spectre_reversal" -> 2_600L;
            case "spectre_blade_storm" -> 2_400L;
            case "spectre_abyss_mode" -> 2_800L;
            case "yinyang_polarity_shift" -> 2_500L;
            case "yinyang_yin_cleave" -> 2_400L;
            case "yinyang_yang_drive" -> 2_400L;
            case "yinyang_gray_fusion" -> 2_800L;
            // Unlisted names start from defaultBaseMs, and the tier reduction and 1,000 ms floor
            // then apply to it too.
            default -> defaultBaseMs;
        };
        // every tier above the first shortens the cooldown by 500 ms, never below 1 s
        int tierOffset = Math.max(0, tier - 1);
        // Example: berserk at tier 3 gives 4,200 - 2 × 500 = 3,200 ms. A 1,200 ms default base at
        // tier 3 would drop to 200 and is raised to 1,000. The product is computed in long, so a
        // large tier cannot overflow int.
        return Math.max(1_000L, base - (tierOffset * 500L));
    }

    /**
     * Returns a fraction per skill and tier; all listed values lie between 0.08 and 0.72. Each
     * branch gives the first value for tier 1, the second for tier 2 and the third for any other
     * tier, so tier 3, tier 0 and out-of-range tiers all get the third value. Example: archer_rain
     * at tier 2 gives 0.40.
     */
    static double getCounterChance(String skillName, int tier) {
        return switch (skillName) {
            // The ternaries test tier == 1, then tier == 2. fighter_combo starts lowest, at 0.08
            // for tier 1.
            case "fighter_combo" -> tier == 1 ? 0.08D : tier == 2 ? 0.22D : 0.42D;
            case "archer_rain" -> tier == 1 ? 0.18D : tier == 2 ? 0.40D : 0.68D;
            case "archer_trap_arrow" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.62D;
            case "archer_mark" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.62D;
            case "archer_ricochet" -> tier == 1 ? 0.17D : tier == 2 ? 0.38D : 0.64D;
            case "berserk" -> tier == 1 ? 0.12D : tier == 2 ? 0.26D : 0.48D;
            case "berserk_blood_dash" -> tier == 1 ? 0.14D : tier == 2 ? 0.34D : 0.60D;
            case "berserk_execution" -> tier == 1 ? 0.14D : tier == 2 ? 0.34D : 0.60D;
            case "gravity_crush" -> tier == 1 ? 0.16D : tier == 2 ? 0.38D : 0.65D;
            case "levitation_strike" -> tier == 1 ? 0.12D : tier == 2 ? 0.30D : 0.55D;
            case "ritual_cut" -> tier == 1 ? 0.14D : tier == 2 ? 0.32D : 0.56D;
            case "circle_trance" -> tier == 1 ? 0.10D : tier == 2 ? 0.28D : 0.50D;
            case "duelist_blood_ritual" -> tier == 1 ? 0.12D : tier == 2 ? 0.30D : 0.54D;
            case "duelist_counter_stance" -> tier == 1 ? 0.16D : tier == 2 ? 0.38D : 0.64D;
            case "duelist_feint" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.62D;
            case "summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex" -> tier == 1 ? 0.20D : tier == 2 ? 0.45D : 0.72D;
            case "summoner_focus" -> tier == 1 ? 0.18D : tier == 2 ? 0.42D : 0.68D;
            case "summoner_regroup", "summoner_sacrifice" -> tier == 1 ? 0.18D : tier == 2 ? 0.40D : 0.66D;
            case "builder_self_repair" -> tier == 1 ? 0.14D : tier == 2 ? 0.32D : 0.56D;
            case "builder_self_upgrade" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.62D;
            case "ping_blink", "ping_pulse" -> tier == 1 ? 0.14D : tier == 2 ? 0.33D : 0.60D;
            case "ping_jitter" -> tier == 1 ? 0.14D : tier == 2 ? 0.33D : 0.60D;
            case "harpoon_anchor", "harpoon_pull" -> tier == 1 ? 0.15D : tier == 2 ? 0.34D : 0.62D;
            case "cyborg_slam" -> tier == 1 ? 0.15D : tier == 2 ? 0.35D : 0.62D;
            case "medic_wave" -> tier == 1 ? 0.10D : tier == 2 ? 0.26D : 0.48D;
            case "exorcist_purge" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.63D;
            case "exorcist_sanctified_perimeter" -> tier == 1 ? 0.17D : tier == 2 ? 0.38D : 0.65D;
            case "exorcist_heavenly_wrath" -> tier == 1 ? 0.14D : tier == 2 ? 0.34D : 0.60D;
            case "director_scene_shift" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.62D;
            case "director_prop_surge" -> tier == 1 ? 0.17D : tier == 2 ? 0.38D : 0.64D;
            case "director_montage" -> tier == 1 ? 0.16D : tier == 2 ? 0.35D : 0.62D;
            case "director_domain" -> tier == 1 ? 0.14D : tier == 2 ? 0.32D : 0.58D;
            case "spectre_shadow_step" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.63D;
            case "spectre_reversal" -> tier == 1 ? 0.17D : tier == 2 ? 0.39D : 0.66D;
            case "spectre_blade_storm" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.64D;
            case "spectre_abyss_mode" -> tier == 1 ? 0.14D : tier == 2 ? 0.33D : 0.60D;
            case "yinyang_polarity_shift" -> tier == 1 ? 0.16D : tier == 2 ? 0.36D : 0.63D;
            case "yinyang_yin_cleave" -> tier == 1 ? 0.17D : tier == 2 ? 0.38D : 0.65D;
            case "yinyang_yang_drive" -> tier == 1 ? 0.17D : tier == 2 ? 0.38D : 0.65D;
            case "yinyang_gray_fusion" -> tier == 1 ? 0.15D : tier == 2 ? 0.34D : 0.61D;
            // Unlisted names use 0.12, 0.26 and 0.45.
            default -> tier == 1 ? 0.12D : tier == 2 ? 0.26D : 0.45D;
        };
    }
}
