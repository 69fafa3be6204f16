/*
 * Builds two kinds of lookup data for kit skill items: the key maps that tie a skill id to the
 * persistent-data key stored on its item, and the per-skill item definitions (material, display
 * name, lore lines). populateSkillMappings fills two maps the caller supplies, a forward map from
 * skill id to key and a reverse map from key back to skill id, so items can be tagged with a key
 * and read back as a skill id later. Legacy keys go only into the reverse map, so older tagged
 * items still resolve. buildSkillItemDefinitions returns a fresh insertion-ordered map each call
 * and keeps no state.
 */
package me.prinolia.deadcycle.kit;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Static-only holder with package visibility. Other classes in the kit package call its two entry
 * points; neither depends on the other having run first, and neither keeps state between calls.
 */
final class KitSkillRegistry {

    /**
     * The private constructor and final class stop instances and subclasses, so the class is only
     * used through its static methods.
     */
    private KitSkillRegistry() {
    }

    /**
     * Fills both caller-owned maps in place with Map.put, so entries already in the maps are kept
     * unless a key here collides with them. For example, after this runs,
     * skillIdToKey.get("archer_rain") gives the key built from "skill_archer_rain", and
     * keyToSkillId.get of that key gives "archer_rain" again. A null plugin turns every call into
     * a no-op and leaves both maps unchanged. The ids given forward keys here are the same set as
     * the ids defined in buildSkillItemDefinitions.
     */
    static void populateSkillMappings(DeadCyclePlugin plugin, Map<String, NamespacedKey> skillIdToKey,
                                      Map<NamespacedKey, String> keyToSkillId) {
        // Each forward registration puts one entry in each map. If the same skill id were
        // registered twice with different keys, the forward map would keep only the later key,
        // while the reverse map would keep both and send each to that id.
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "builder_self_repair", "skill_builder_self_repair");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "builder_self_upgrade", "skill_builder_self_upgrade");

        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "archer_rain", "skill_archer_rain");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "archer_mark", "skill_archer_mark");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "archer_trap_arrow", "skill_archer_trap_arrow");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "archer_ricochet", "skill_archer_ricochet");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "berserk_blood_dash", "skill_berserk_blood_dash");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "berserk_execution", "skill_berserk_execution");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "gravity_crush", "skill_gravity_crush");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "levitation_strike", "skill_levitation_strike");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "ritual_cut", "skill_ritual_cut");
        // Adds a second key for "ritual_cut" to the reverse map only. Items carrying either
        // skill_ritual_cut or skill_duelist_breach read back as "ritual_cut", but
        // skillIdToKey.get("ritual_cut") still gives only the skill_ritual_cut key, so new items
        // get the primary key. The legacy call comes after the primary one but writes only to the
        // reverse map under a different key, so order does not change either result.
        registerLegacySkillKey(plugin, keyToSkillId, "ritual_cut", "skill_duelist_breach");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "circle_trance", "skill_circle_trance");
        // Same pattern as ritual_cut: both skill_circle_trance and skill_duelist_aegis map back to
        // "circle_trance", and the forward map holds only skill_circle_trance.
        registerLegacySkillKey(plugin, keyToSkillId, "circle_trance", "skill_duelist_aegis");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "duelist_blood_ritual", "skill_duelist_blood_ritual");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "duelist_counter_stance", "skill_duelist_counter_stance");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "duelist_feint", "skill_duelist_feint");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "clone_summon", "skill_clone_summon");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "clone_mode", "skill_clone_mode");

        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "summoner_wolves", "skill_summoner_wolves");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "summoner_phantom", "skill_summoner_phantom");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "summoner_golem", "skill_summoner_golem");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "summoner_vex", "skill_summoner_vex");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "summoner_focus", "skill_summoner_focus");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "summoner_regroup", "skill_summoner_regroup");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "summoner_sacrifice", "skill_summoner_sacrifice");

        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "ping_blink", "skill_ping_blink");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "ping_pulse", "skill_ping_pulse");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "ping_jitter", "skill_ping_jitter");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "harpoon_anchor", "skill_harpoon_anchor");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "harpoon_pull", "skill_harpoon_pull");
        // "cyborg_slam" gets only a reverse entry. Reading skill_cyborg_slam from an item gives
        // "cyborg_slam", but skillIdToKey has no entry for that id, and buildSkillItemDefinitions
        // has no definition for it.
        registerLegacySkillKey(plugin, keyToSkillId, "cyborg_slam", "skill_cyborg_slam");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "nanokiborg_replicate", "skill_nanokiborg_replicate");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "nanokiborg_telekinesis", "skill_nanokiborg_telekinesis");
        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "blue_laser", "skill_blue_laser");

        registerSkillKey(plugin, skillIdToKey, keyToSkillId, "medic_wave", "skill_medic_wave");

                // The calls from here on follow the same pattern as above. The deeper indentation
                // does not change scope or order, so these keys go into the same two maps, in the
                // order written.
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "exorcist_purge", "skill_exorcist_purge");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "exorcist_sanctified_perimeter", "skill_exorcist_sanctified_perimeter");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "exorcist_heavenly_wrath", "skill_exorcist_heavenly_wrath");

                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "cursed_cut", "skill_cursed_cut");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "cursed_front_kick", "skill_cursed_front_kick");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "cursed_unbreakable_shield", "skill_cursed_unbreakable_shield");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "cursed_time_lock", "skill_cursed_time_lock");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "cursed_open_limiter", "skill_cursed_open_limiter");

                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "director_scene_shift", "skill_director_scene_shift");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "director_prop_surge", "skill_director_prop_surge");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "director_montage", "skill_director_montage");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "director_domain", "skill_director_domain");

                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "spectre_shadow_step", "skill_spectre_shadow_step");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "spectre_reversal", "skill_spectre_reversal");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "spectre_blade_storm", "skill_spectre_blade_storm");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "spectre_abyss_mode", "skill_spectre_abyss_mode");

                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "yinyang_polarity_shift", "skill_yinyang_polarity_shift");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "yinyang_yin_cleave", "skill_yinyang_yin_cleave");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "yinyang_yang_drive", "skill_yinyang_yang_drive");
                registerSkillKey(plugin, skillIdToKey, keyToSkillId, "yinyang_gray_fusion", "skill_yinyang_gray_fusion");
        }

        /**
         * Builds a new LinkedHashMap on each call, so callers get their own copy and iterating it
         * follows the order of the calls below. Each entry keys a SkillItemDefData by skill id.
         * Its display name and lore lines are stored exactly as the escaped string literals give
         * them. Several materials are reused across skills, so code that identifies a skill item
         * must use the persistent-data key from populateSkillMappings, not the material.
         */
        static Map<String, SkillItemDefData> buildSkillItemDefinitions() {
        // Insertion order is kept so that anything iterating the definitions, such as a menu or a
        // give-all routine, sees the skills grouped in the same order as the key registrations
        // above.
        Map<String, SkillItemDefData> defs = new LinkedHashMap<>();

        // Each call passes the skill id, the item material, one display-name string, then any
        // number of lore strings through varargs. Here there are two lore lines, so the stored
        // lore list has size 2.
        registerSkillItemDef(defs, "builder_self_repair", Material.IRON_NUGGET,
            "\u00A7a\u0421\u0430\u043C\u043E\u0441\u0442\u043E\u044F\u0442\u0435\u043B\u044C\u043D\u044B\u0439 \u0440\u0435\u043C\u043E\u043D\u0442",
            "\u00A77\u041F\u041A\u041C: \u043F\u043E\u0447\u0438\u043D\u0438\u0442\u044C \u0431\u043B\u043E\u043A \u043F\u043E \u0432\u0437\u0433\u043B\u044F\u0434\u0443",
            "\u00A77\u0427\u0435\u043C \u0432\u044B\u0448\u0435 \u0443\u0440\u043E\u0432\u0435\u043D\u044C \u0431\u0438\u043B\u0434\u0435\u0440\u0430, \u0442\u0435\u043C \u0441\u0438\u043B\u044C\u043D\u0435\u0435 \u0440\u0435\u043C\u043E\u043D\u0442");
        registerSkillItemDef(defs, "builder_self_upgrade", Material.STICK,
            "\u00A7b\u0421\u0430\u043C\u043E\u0441\u0442\u043E\u044F\u0442\u0435\u043B\u044C\u043D\u0430\u044F \u043F\u0440\u043E\u043A\u0430\u0447\u043A\u0430",
            "\u00A77\u041F\u041A\u041C: \u0443\u043B\u0443\u0447\u0448\u0438\u0442\u044C \u0441\u0442\u0435\u043D\u0443/\u0432\u043E\u0440\u043E\u0442\u0430 \u043F\u043E \u0432\u0437\u0433\u043B\u044F\u0434\u0443",
            "\u00A77\u0412\u044B\u0441\u043E\u043A\u0438\u0439 \u0443\u0440\u043E\u0432\u0435\u043D\u044C \u0431\u0438\u043B\u0434\u0435\u0440\u0430 \u043F\u043E\u0432\u044B\u0448\u0430\u0435\u0442 \u0448\u0430\u0433 \u0430\u043F\u0433\u0440\u0435\u0439\u0434\u0430");

        registerSkillItemDef(defs, "archer_rain", Material.ARROW,
            "\u00A76\u0421\u0442\u0440\u0435\u043B\u044C\u043D\u044B\u0439 \u0440\u0430\u0437\u0440\u044F\u0434",
            "\u00A77\u0417\u0430\u0436\u043C\u0438 \u041F\u041A\u041C \u0434\u043B\u044F \u0430\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u0438",
            "\u00A77\u0421\u0442\u0440\u0435\u043B\u044B \u0443\u043F\u0430\u0434\u0443\u0442 \u043A\u0443\u0434\u0430 \u0442\u044B \u0441\u043C\u043E\u0442\u0440\u0438\u0448\u044C");
        registerSkillItemDef(defs, "archer_mark", Material.SPECTRAL_ARROW,
            "\u00A7e\u041C\u0435\u0442\u043A\u0430 \u043E\u0445\u043E\u0442\u043D\u0438\u043A\u0430",
            "\u00A77\u041F\u041A\u041C: \u043E\u0442\u043C\u0435\u0442\u0438\u0442\u044C \u0446\u0435\u043B\u044C \u043F\u0435\u0440\u0435\u0434 \u0441\u043E\u0431\u043E\u0439",
            "\u00A77\u0421\u043B\u0435\u0434\u0443\u044E\u0449\u0438\u0439 \u0442\u0432\u043E\u0439 \u0443\u0434\u0430\u0440 \u0441\u0438\u043B\u044C\u043D\u0435\u0435");
        registerSkillItemDef(defs, "archer_trap_arrow", Material.TIPPED_ARROW,
            "\u00A76\u041A\u0430\u043F\u043A\u0430\u043D-\u0441\u0442\u0440\u0435\u043B\u0430",
            "\u00A77\u041F\u041A\u041C: \u0437\u0430\u0440\u044F\u0434\u0438\u0442\u044C \u043A\u0430\u043F\u043A\u0430\u043D-\u0441\u0442\u0440\u0435\u043B\u0443",
            "\u00A77\u041F\u043E\u043F\u0430\u0434\u0430\u043D\u0438\u0435 \u0441\u0442\u0430\u0432\u0438\u0442 \u0437\u043E\u043D\u0443 \u0437\u0430\u043C\u0435\u0434\u043B\u0435\u043D\u0438\u044F");
        registerSkillItemDef(defs, "archer_ricochet", Material.FIREWORK_STAR,
            "\u00A7e\u0420\u0438\u043A\u043E\u0448\u0435\u0442",
            "\u00A77\u041F\u041A\u041C: \u0437\u0430\u0440\u044F\u0434\u0438\u0442\u044C \u0440\u0438\u043A\u043E\u0448\u0435\u0442",
            "\u00A77\u0421\u043B\u0435\u0434\u0443\u044E\u0449\u0430\u044F \u0441\u0442\u0440\u0435\u043B\u0430 \u043F\u0440\u044B\u0433\u0430\u0435\u0442 \u0432 2-\u044E \u0446\u0435\u043B\u044C");

        registerSkillItemDef(defs, "berserk_blood_dash", Material.RABBIT_FOOT,
            "\u00A74\u041A\u0440\u043E\u0432\u0430\u0432\u044B\u0439 \u0440\u044B\u0432\u043E\u043A",
            "\u00A77\u041F\u041A\u041C: \u0440\u044B\u0432\u043E\u043A \u0441 \u0443\u0440\u043E\u043D\u043E\u043C \u043F\u043E \u043B\u0438\u043D\u0438\u0438",
            "\u00A77\u041F\u043E\u043F\u0430\u0434\u0430\u043D\u0438\u0435 \u043F\u043E 2+ \u0446\u0435\u043B\u044F\u043C \u0443\u0441\u043A\u043E\u0440\u044F\u0435\u0442 \u0440\u0451\u0432");
        registerSkillItemDef(defs, "berserk_execution", Material.NETHERITE_AXE,
            "\u00A74\u041A\u0430\u0437\u043D\u044C",
            "\u00A77\u041F\u041A\u041C: \u0440\u044B\u0432\u043E\u043A \u0432 \u0446\u0435\u043B\u044C",
            "\u00A77\u041F\u043E \u0440\u0430\u043D\u0435\u043D\u044B\u043C \u0446\u0435\u043B\u044F\u043C \u043D\u0430\u043D\u043E\u0441\u0438\u0442 \u0431\u043E\u043B\u044C\u0448\u0435");
        // AMETHYST_SHARD is also used for circle_trance and nanokiborg_telekinesis below, so these
        // three items share a material and differ only by their key, name and lore.
        registerSkillItemDef(defs, "gravity_crush", Material.AMETHYST_SHARD,
            "\u00A75\u0413\u0440\u0430\u0432\u0438\u0442\u0430\u0446\u0438\u043E\u043D\u043D\u044B\u0439 \u043F\u0440\u0435\u0441\u0441",
            "\u00A77\u0417\u0430\u0436\u043C\u0438 \u041F\u041A\u041C \u0434\u043B\u044F \u0430\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u0438",
            "\u00A77\u041F\u0440\u0438\u0436\u0438\u043C\u0430\u0435\u0442 \u0437\u043E\u043C\u0431\u0438 \u043A \u0437\u0435\u043C\u043B\u0435");

        registerSkillItemDef(defs, "levitation_strike", Material.CHORUS_FRUIT,
            "\u00A7d\u0410\u043D\u0442\u0438\u0433\u0440\u0430\u0432\u0438\u0442\u0430\u0446\u0438\u044F",
            "\u00A77\u0417\u0430\u0436\u043C\u0438 \u041F\u041A\u041C \u0434\u043B\u044F \u0430\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u0438",
            "\u00A77\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u044F\u0435\u0442 \u0437\u043E\u043C\u0431\u0438 \u0432\u0432\u0435\u0440\u0445");
        registerSkillItemDef(defs, "ritual_cut", Material.NETHER_STAR,
            "\u00A75\u0420\u0438\u0442\u0443\u0430\u043B\u044C\u043D\u044B\u0439 \u0420\u0430\u0437\u0440\u0435\u0437",
            "\u00A77\u041F\u041A\u041C: \u0441\u0438\u043B\u044C\u043D\u044B\u0439 \u0440\u0430\u0437\u0440\u0435\u0437 \u043F\u043E \u0433\u043B\u0430\u0432\u043D\u043E\u0439 \u0446\u0435\u043B\u0438",
            "\u00A77\u043B\u0443\u0447\u0448\u0435 \u0432 \u0447\u0435\u0441\u0442\u043D\u043E\u0439 1v1 \u0441\u0445\u0432\u0430\u0442\u043A\u0435");

        // Same material as gravity_crush. A lookup that went by material alone could not tell
        // these skills apart, which is why items carry a key from populateSkillMappings.
        registerSkillItemDef(defs, "circle_trance", Material.AMETHYST_SHARD,
            "\u00A7d\u0422\u0440\u0430\u043D\u0441 \u041A\u0440\u0443\u0433\u0430",
            "\u00A77\u041F\u041A\u041C: \u0440\u0438\u0442\u0443\u0430\u043B\u044C\u043D\u0430\u044F \u0441\u0442\u043E\u0439\u043A\u0430",
            "\u00A77\u0443\u0441\u0438\u043B\u0438\u0432\u0430\u0435\u0442 \u0442\u0435\u0431\u044F \u043F\u0440\u043E\u0442\u0438\u0432 \u0444\u043E\u043A\u0443\u0441-\u0446\u0435\u043B\u0438");
        // SHIELD is shared with spectre_reversal further down, another case where the material
        // alone does not identify the skill.
        registerSkillItemDef(defs, "duelist_counter_stance", Material.SHIELD,
            "\u00A7d\u041A\u043E\u043D\u0442\u0440\u0441\u0442\u043E\u0439\u043A\u0430",
            "\u00A77\u041F\u041A\u041C: \u043E\u043A\u043D\u043E \u043F\u0430\u0440\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F 0.8\u0441",
            "\u00A77\u0421\u0440\u0435\u0437\u0430\u0435\u0442 \u0443\u0440\u043E\u043D \u0438 \u043E\u0441\u043B\u0430\u0431\u043B\u044F\u0435\u0442 \u0430\u0442\u0430\u043A\u0443\u044E\u0449\u0435\u0433\u043E");
        // This entry passes three lore strings, so its lore list has size 3. Lore length is not
        // fixed across definitions: most entries here have two lines, and a few, such as this one,
        // clone_summon, nanokiborg_replicate, blue_laser and nanokiborg_telekinesis, have three.
        registerSkillItemDef(defs, "duelist_blood_ritual", Material.ROTTEN_FLESH,
            "\u00A75\u041A\u0440\u043E\u0432\u0430\u0432\u044B\u0439 \u0420\u0438\u0442\u0443\u0430\u043B",
            "\u00A77\u041F\u041A\u041C: \u043D\u0430\u0447\u0435\u0440\u0442\u0438\u0442\u044C \u043A\u0440\u0443\u0433 \u0438 \u043F\u0435\u043D\u0442\u0430\u0433\u0440\u0430\u043C\u043C\u0443",
            "\u00A77\u041A\u0430\u0436\u0434\u044B\u0435 0.5\u0441 \u0436\u0435\u0440\u0442\u0432\u0443\u0435\u0442 \u043F\u043B\u043E\u0442\u044C \u0438 \u0434\u0430\u0451\u0442 \u043C\u0430\u043D\u0443",
            "\u00A77\u0415\u0441\u043B\u0438 \u043F\u043B\u043E\u0442\u044C \u043A\u043E\u043D\u0447\u0438\u0442\u0441\u044F — \u0440\u0438\u0442\u0443\u0430\u043B \u043D\u0430\u043A\u0430\u0436\u0435\u0442 \u0442\u0435\u0431\u044F");
        registerSkillItemDef(defs, "duelist_feint", Material.FEATHER,
            "\u00A7d\u0424\u0438\u043D\u0442",
            "\u00A77\u041F\u041A\u041C: \u0431\u044B\u0441\u0442\u0440\u044B\u0439 \u0448\u0430\u0433 \u0432 \u0441\u0442\u043E\u0440\u043E\u043D\u0443",
            "\u00A77\u0421\u043B\u0435\u0434\u0443\u044E\u0449\u0438\u0439 \u0443\u0434\u0430\u0440 \u0443\u0441\u0438\u043B\u0438\u0432\u0430\u0435\u0442\u0441\u044F");
        // ENDER_EYE is reused by spectre_shadow_step, so both items share a material.
        registerSkillItemDef(defs, "clone_summon", Material.ENDER_EYE,
            "\u00A7b\u041F\u0440\u0438\u0437\u044B\u0432 \u041A\u043B\u043E\u043D\u0430",
            "\u00A77\u041F\u041A\u041C: \u043F\u0440\u0438\u0437\u0432\u0430\u0442\u044C \u043A\u043B\u043E\u043D\u0430-\u0440\u0430\u0437\u0431\u043E\u0439\u043D\u0438\u043A\u0430",
            "\u00A77\u0421\u0442\u043E\u0438\u043C\u043E\u0441\u0442\u044C: \u00A7b50 \u043C\u0430\u043D\u044B",
            "\u00A77\u041B\u0438\u043C\u0438\u0442 \u043A\u043B\u043E\u043D\u043E\u0432 \u0440\u0430\u0441\u0442\u0451\u0442 \u0441 \u0443\u0440\u043E\u0432\u043D\u0435\u043C");
        registerSkillItemDef(defs, "clone_mode", Material.COMPASS,
            "\u00A7d\u0420\u0435\u0436\u0438\u043C \u041A\u043B\u043E\u043D\u043E\u0432",
            "\u00A77\u041F\u041A\u041C: \u043F\u0435\u0440\u0435\u043A\u043B\u044E\u0447\u0438\u0442\u044C \u0440\u0435\u0436\u0438\u043C \u0418\u0418",
            "\u00A77\u0417\u0430\u0449\u0438\u0442\u0430 \u0431\u0430\u0437\u044B \u2192 \u0417\u0430\u0449\u0438\u0442\u0430 \u043C\u0435\u043D\u044F \u2192 \u0410\u0442\u0430\u043A\u0430");

        registerSkillItemDef(defs, "summoner_wolves", Material.BONE,
            "\u00A7a\u041F\u0440\u0438\u0437\u044B\u0432 \u0412\u043E\u043B\u043A\u043E\u0432",
            "\u00A77\u041F\u041A\u041C: \u043F\u0440\u0438\u0437\u0432\u0430\u0442\u044C \u0431\u043E\u0435\u0432\u044B\u0445 \u0432\u043E\u043B\u043A\u043E\u0432",
            "\u00A77\u041B\u0438\u043C\u0438\u0442 \u0438 \u043A\u043E\u043B\u0438\u0447\u0435\u0441\u0442\u0432\u043E \u0440\u0430\u0441\u0442\u0443\u0442 \u0441 \u0443\u0440\u043E\u0432\u043D\u0435\u043C");
        registerSkillItemDef(defs, "summoner_phantom", Material.PHANTOM_MEMBRANE,
            "\u00A75\u041F\u0440\u0438\u0437\u044B\u0432 \u0424\u0430\u043D\u0442\u043E\u043C\u0430",
            "\u00A77\u041F\u041A\u041C: \u043F\u0440\u0438\u0437\u0432\u0430\u0442\u044C \u0444\u0430\u043D\u0442\u043E\u043C\u0430",
            "\u00A77\u041E\u0442\u043A\u0440\u044B\u0432\u0430\u0435\u0442\u0441\u044F \u0441 3 \u0443\u0440\u043E\u0432\u043D\u044F");
        registerSkillItemDef(defs, "summoner_golem", Material.IRON_BLOCK,
            "\u00A7f\u041F\u0440\u0438\u0437\u044B\u0432 \u0413\u043E\u043B\u0435\u043C\u0430",
            "\u00A77\u041F\u041A\u041C: \u043F\u0440\u0438\u0437\u0432\u0430\u0442\u044C \u0436\u0435\u043B\u0435\u0437\u043D\u043E\u0433\u043E \u0433\u043E\u043B\u0435\u043C\u0430",
            "\u00A77\u041E\u0442\u043A\u0440\u044B\u0432\u0430\u0435\u0442\u0441\u044F \u0441 4 \u0443\u0440\u043E\u0432\u043D\u044F");
        registerSkillItemDef(defs, "summoner_vex", Material.ECHO_SHARD,
            "\u00A7d\u041F\u0440\u0438\u0437\u044B\u0432 \u0414\u0443\u0445\u043E\u0432",
            "\u00A77\u041F\u041A\u041C: \u043F\u0440\u0438\u0437\u0432\u0430\u0442\u044C \u0434\u0443\u0445\u043E\u0432-\u0432\u0435\u043A\u0441\u043E\u0432",
            "\u00A77\u041E\u0442\u043A\u0440\u044B\u0432\u0430\u0435\u0442\u0441\u044F \u0441 7 \u0443\u0440\u043E\u0432\u043D\u044F");
        // RECOVERY_COMPASS is reused by director_scene_shift.
        registerSkillItemDef(defs, "summoner_focus", Material.RECOVERY_COMPASS,
            "\u00A76\u0424\u043E\u043A\u0443\u0441-\u043A\u043E\u043C\u0430\u043D\u0434\u0430",
            "\u00A77\u041F\u041A\u041C: \u0432\u0441\u0435 \u043F\u0440\u0438\u0437\u044B\u0432\u044B \u0444\u043E\u043A\u0443\u0441\u044F\u0442 \u0446\u0435\u043B\u044C",
            "\u00A77\u0423\u0441\u043A\u043E\u0440\u044F\u0435\u0442 \u0434\u043E\u0431\u0438\u0432\u0430\u043D\u0438\u0435 \u043F\u0440\u0438\u043E\u0440\u0438\u0442\u0435\u0442\u043D\u043E\u0433\u043E \u0432\u0440\u0430\u0433\u0430");
        registerSkillItemDef(defs, "summoner_regroup", Material.AMETHYST_CLUSTER,
            "\u00A7b\u041F\u0435\u0440\u0435\u0433\u0440\u0443\u043F\u043F\u0438\u0440\u043E\u0432\u043A\u0430",
            "\u00A77\u041F\u041A\u041C: \u043F\u0440\u0438\u0437\u044B\u0432\u044B \u0441\u0442\u044F\u0433\u0438\u0432\u0430\u044E\u0442\u0441\u044F \u043A \u0442\u0435\u0431\u0435",
            "\u00A77\u0418 \u043F\u043E\u043B\u0443\u0447\u0430\u044E\u0442 \u0437\u0430\u0449\u0438\u0442\u043D\u044B\u0439 \u0449\u0438\u0442");
        registerSkillItemDef(defs, "summoner_sacrifice", Material.REDSTONE,
            "\u00A7c\u0416\u0435\u0440\u0442\u0432\u0435\u043D\u043D\u044B\u0439 \u0438\u043C\u043F\u0443\u043B\u044C\u0441",
            "\u00A77\u041F\u041A\u041C: \u0436\u0435\u0440\u0442\u0432\u0443\u0435\u0442 \u043E\u0434\u043D\u0438\u043C \u043F\u0440\u0438\u0437\u044B\u0432\u043E\u043C",
            "\u00A77\u041E\u0441\u0442\u0430\u043B\u044C\u043D\u044B\u0435 \u043F\u043E\u043B\u0443\u0447\u0430\u044E\u0442 \u044F\u0440\u043E\u0441\u0442\u043D\u044B\u0439 \u0431\u0430\u0444");

        registerSkillItemDef(defs, "ping_blink", Material.ENDER_PEARL,
            "\u00A7b\u041F\u0438\u043D\u0433-\u0420\u044B\u0432\u043E\u043A",
            "\u00A77\u041F\u041A\u041C: \u043A\u043E\u0440\u043E\u0442\u043A\u0438\u0439 \u0440\u044B\u0432\u043E\u043A \u0432\u043F\u0435\u0440\u0435\u0434",
            "\u00A77\u0414\u0430\u0451\u0442 \u0443\u0441\u043A\u043E\u0440\u0435\u043D\u0438\u0435 \u043F\u043E\u0441\u043B\u0435 \u0442\u0435\u043B\u0435\u043F\u043E\u0440\u0442\u0430");
        registerSkillItemDef(defs, "ping_pulse", Material.LIGHTNING_ROD,
            "\u00A79\u041F\u0438\u043D\u0433-\u0418\u043C\u043F\u0443\u043B\u044C\u0441",
            "\u00A77\u041F\u041A\u041C: \u0443\u0434\u0430\u0440\u043D\u0430\u044F \u0432\u043E\u043B\u043D\u0430 \u0432\u043E\u043A\u0440\u0443\u0433 \u0442\u0435\u0431\u044F",
            "\u00A77\u041E\u0442\u0442\u0430\u043B\u043A\u0438\u0432\u0430\u0435\u0442 \u0438 \u0440\u0430\u043D\u0438\u0442 \u0431\u043B\u0438\u0436\u0430\u0439\u0448\u0438\u0445 \u0432\u0440\u0430\u0433\u043E\u0432");
        // CLOCK appears three times among the definitions: here, in cursed_time_lock and in
        // yinyang_polarity_shift.
        registerSkillItemDef(defs, "ping_jitter", Material.CLOCK,
            "\u00A79\u0414\u0436\u0438\u0442\u0442\u0435\u0440",
            "\u00A77\u041F\u041A\u041C: \u0437\u0430\u043F\u0443\u0441\u043A\u0430\u0435\u0442 \u043B\u043E\u0436\u043D\u044B\u0435 \u0441\u043B\u0435\u0434\u044B",
            "\u00A77\u0412\u0440\u0430\u0433\u0438 \u043F\u0435\u0440\u0438\u043E\u0434\u0438\u0447\u0435\u0441\u043A\u0438 \u0442\u0435\u0440\u044F\u044E\u0442 \u0444\u043E\u043A\u0443\u0441");
        registerSkillItemDef(defs, "harpoon_anchor", Material.TRIDENT,
            "\u00A73\u042F\u043A\u043E\u0440\u043D\u044B\u0439 \u0413\u0430\u0440\u043F\u0443\u043D",
            "\u00A77\u041F\u041A\u041C: \u0437\u0430\u044F\u043A\u043E\u0440\u0438\u0442\u044C \u0446\u0435\u043B\u044C \u043F\u0435\u0440\u0435\u0434 \u0441\u043E\u0431\u043E\u0439",
            "\u00A77\u041D\u0430\u043A\u0430\u0437\u044B\u0432\u0430\u0435\u0442 \u0440\u0435\u0437\u043A\u0438\u0435 \u0440\u044B\u0432\u043A\u0438 \u0438 \u0442\u0435\u043B\u0435\u043F\u043E\u0440\u0442\u044B");
        registerSkillItemDef(defs, "harpoon_pull", Material.LEAD,
            "\u00A7b\u041F\u043E\u0434\u0442\u044F\u0436\u043A\u0430",
            "\u00A77\u041F\u041A\u041C: \u043F\u043E\u0434\u0442\u044F\u043D\u0443\u0442\u044C \u0446\u0435\u043B\u044C \u0438\u043B\u0438 \u043F\u043E\u0434\u0442\u044F\u043D\u0443\u0442\u044C\u0441\u044F \u043A \u043D\u0435\u0439",
            "\u00A77\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044F \u0430\u043A\u0442\u0438\u0432\u043D\u0430\u044F \u0446\u0435\u043F\u044C \u043E\u0442 \u0433\u0430\u0440\u043F\u0443\u043D\u0430");
        registerSkillItemDef(defs, "nanokiborg_replicate", Material.NETHER_WART,
            "\u00A7b\u0420\u0430\u0437\u043C\u043D\u043E\u0436\u0435\u043D\u0438\u0435 \u043D\u0430\u043D\u043E\u0440\u043E\u0431\u043E\u0442\u043E\u0432",
            "\u00A77\u0417\u0430\u0436\u043C\u0438 \u041F\u041A\u041C: \u0438\u0434\u0451\u0442 \u0440\u0435\u043F\u043B\u0438\u043A\u0430\u0446\u0438\u044F",
            "\u00A77\u041A\u0430\u0436\u0434\u044B\u0439 \u0442\u0438\u043A \u0443\u0434\u0435\u0440\u0436\u0430\u043D\u0438\u044F \u0442\u0440\u0430\u0442\u0438\u0442 \u043C\u0430\u043D\u0443",
            "\u00A77\u0418 \u0443\u0432\u0435\u043B\u0438\u0447\u0438\u0432\u0430\u0435\u0442 \u0447\u0438\u0441\u043B\u043E \u043D\u0430\u043D\u043E\u0440\u043E\u0431\u043E\u0442\u043E\u0432");
        // Three lore lines again, so the stored list has size 3 and ends with the third string.
        registerSkillItemDef(defs, "blue_laser", Material.LIGHT_BLUE_DYE,
            "\u00A79\u0413\u043E\u043B\u0443\u0431\u043E\u0439 \u041B\u0430\u0437\u0435\u0440",
            "\u00A77\u0417\u0430\u0436\u043C\u0438 \u041F\u041A\u041C: \u0441\u0443\u0437\u0438\u0442\u044C \u043B\u0443\u0447 \u043F\u0435\u0440\u0435\u0434 \u0432\u044B\u0441\u0442\u0440\u0435\u043B\u043E\u043C",
            "\u00A77\u041C\u0435\u043D\u044C\u0448\u0438\u0439 \u0440\u0430\u0437\u043C\u0435\u0440 \u2192 \u0431\u043E\u043B\u044C\u0448\u0435 \u0443\u0440\u043E\u043D \u0438 \u043F\u0440\u043E\u0431\u0438\u0432\u0430\u0435\u043C\u043E\u0441\u0442\u044C",
            "\u00A77\u0414\u043B\u0438\u043D\u0430 20 \u0431\u043B\u043E\u043A\u043E\u0432, \u0421\u0442\u043E\u0438\u043C\u043E\u0441\u0442\u044C: \u00A7b20 \u043C\u0430\u043D\u044B");

        registerSkillItemDef(defs, "nanokiborg_telekinesis", Material.AMETHYST_SHARD,
            "\u00A7b\u0422\u0435\u043B\u0435\u043A\u0438\u043D\u0435\u0437",
            "\u00A77\u041F\u041A\u041C \u043F\u043E \u043C\u043E\u0431\u0443: \u0442\u0435\u043B\u0435\u043A\u0438\u043D\u0435\u0437 - \u0437\u0430\u0445\u0432\u0430\u0442 \u0446\u0435\u043B\u0438",
            "\u00A77\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439: \u0446\u0435\u043B\u044C \u043F\u043E\u043B\u0443\u0447\u0430\u0435\u0442 \u0443\u0440\u043E\u043D \u0438 \u043E\u0441\u043B\u0430\u0431\u043B\u0435\u043D\u0438\u0435",
            "\u00A77\u0414\u043E\u0440\u043E\u0433\u043E \u043F\u043E \u043C\u0430\u043D\u0435 \u0432 \u043D\u0430\u0447\u0430\u043B\u0435, \u0434\u0435\u0440\u0436\u0438 \u0447\u0442\u043E\u0431\u044B \u0442\u044F\u043D\u0443\u0442\u044C \u0446\u0435\u043B\u044C");
        // medic_wave is the only skill defined between the nanokiborg and exorcist groups, which
        // matches where its key sits in populateSkillMappings.
        registerSkillItemDef(defs, "medic_wave", Material.GOLDEN_APPLE,
            "\u00A7a\u041F\u043E\u043B\u0435\u0432\u0430\u044F \u0442\u0435\u0440\u0430\u043F\u0438\u044F",
            "\u00A77\u041F\u041A\u041C: \u0438\u0441\u0446\u0435\u043B\u0438\u0442\u044C \u0441\u0435\u0431\u044F \u0438 \u0441\u043E\u044E\u0437\u043D\u0438\u043A\u043E\u0432 \u0440\u044F\u0434\u043E\u043C",
            "\u00A77\u0421\u043D\u0438\u043C\u0430\u0435\u0442 \u043E\u0441\u043D\u043E\u0432\u043D\u044B\u0435 \u043D\u0435\u0433\u0430\u0442\u0438\u0432\u043D\u044B\u0435 \u044D\u0444\u0444\u0435\u043A\u0442\u044B");

                // As in populateSkillMappings, the deeper indentation from here on does not change
                // behavior. These entries are added to the same map after medic_wave, in the order
                // written.
                registerSkillItemDef(defs, "exorcist_purge", Material.SOUL_LANTERN,
                    "\u00A7b\u0421\u0432\u044F\u0449\u0435\u043D\u043D\u044B\u0439 \u0438\u0437\u0433\u0438\u0431",
                    "\u00A77\u041F\u041A\u041C: \u043E\u0447\u0438\u0449\u0430\u044E\u0449\u0430\u044F \u0432\u043E\u043B\u043D\u0430 \u043F\u0440\u043E\u0442\u0438\u0432 \u043D\u0435\u0436\u0438\u0442\u0438",
                    "\u00A77\u041E\u0441\u043B\u0430\u0431\u043B\u044F\u0435\u0442 \u043F\u043E\u043F\u0430\u0432\u0448\u0438\u0445 \u0432\u0440\u0430\u0433\u043E\u0432");
                registerSkillItemDef(defs, "exorcist_sanctified_perimeter", Material.PRISMARINE_CRYSTALS,
                    "\u00A7b\u041E\u0441\u0432\u044F\u0449\u0435\u043D\u043D\u044B\u0439 \u043F\u0435\u0440\u0438\u043C\u0435\u0442\u0440",
                    "\u00A77\u041F\u041A\u041C: \u043D\u0430\u0447\u0435\u0440\u0442\u0438\u0442\u044C \u0440\u0438\u0442\u0443\u0430\u043B\u044C\u043D\u044B\u0439 \u043A\u0440\u0443\u0433 \u0441\u0432\u0435\u0442\u0430",
                    "\u00A77\u0420\u0430\u0434\u0438\u0443\u0441 \u0438 \u0443\u0440\u043E\u043D \u0440\u0430\u0441\u0442\u0443\u0442 \u0441 \u0443\u0440\u043E\u0432\u043D\u0435\u043C \u042D\u043A\u0437\u043E\u0440\u0446\u0438\u0441\u0442\u0430");
                // BLAZE_POWDER is shared with cursed_open_limiter below.
                registerSkillItemDef(defs, "exorcist_heavenly_wrath", Material.BLAZE_POWDER,
                    "\u00A7e\u041D\u0435\u0431\u0435\u0441\u043D\u0430\u044F \u043A\u0430\u0440\u0430",
                    "\u00A77\u041F\u041A\u041C: \u0431\u043B\u0430\u0433\u043E\u0441\u043B\u043E\u0432\u0438\u0442\u044C \u043C\u0435\u0447 (Smite X \u043D\u0430 10 \u0441\u0435\u043A)",
                    "\u00A77\u0416\u0451\u043B\u0442\u044B\u0439 \u043B\u0443\u0447 \u0441\u0432\u0435\u0440\u0445\u0443 \u0438 \u043E\u0442\u0441\u0447\u0451\u0442 \u0431\u0430\u0444\u0444\u0430");

                registerSkillItemDef(defs, "cursed_cut", Material.FLINT,
                    "\u00A7c\u0420\u0430\u0437\u0440\u0435\u0437",
                    "\u00A77\u041F\u041A\u041C: \u043A\u0440\u043E\u0432\u0430\u0432\u044B\u0439 \u0440\u0430\u0437\u0440\u0435\u0437 \u043F\u0435\u0440\u0435\u0434 \u0441\u043E\u0431\u043E\u0439",
                    "\u00A77Shift+\u041F\u041A\u041C: \u0441\u0435\u0440\u0438\u044F \u043E\u0441\u043B\u0430\u0431\u043B\u0435\u043D\u043D\u044B\u0445 \u0440\u0430\u0437\u0440\u0435\u0437\u043E\u0432");
                // RABBIT_FOOT is also berserk_blood_dash's material.
                registerSkillItemDef(defs, "cursed_front_kick", Material.RABBIT_FOOT,
                    "\u00A76\u0424\u0440\u043E\u043D\u0442 \u043A\u0438\u043A",
                    "\u00A77\u041F\u041A\u041C: \u043C\u043E\u0449\u043D\u044B\u0439 \u0443\u0434\u0430\u0440 \u043D\u043E\u0433\u043E\u0439 \u043F\u043E \u043B\u0438\u043D\u0438\u0438",
                    "\u00A77\u041E\u0442\u0431\u0440\u0430\u0441\u044B\u0432\u0430\u0435\u0442 \u0438 \u0434\u0430\u043C\u0430\u0436\u0438\u0442 \u0442\u043E\u043B\u043F\u0443");
                registerSkillItemDef(defs, "cursed_unbreakable_shield", Material.PRISMARINE_SHARD,
                    "\u00A7b\u041D\u0435 \u0441\u043E\u043A\u0440\u0443\u0448\u0438\u043C\u044B\u0439 \u0449\u0438\u0442",
                    "\u00A77\u041F\u041A\u041C: \u0430\u043A\u0442\u0438\u0432\u0438\u0440\u043E\u0432\u0430\u0442\u044C \u043D\u0435\u0443\u044F\u0437\u0432\u0438\u043C\u043E\u0441\u0442\u044C",
                    "\u00A77\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439 Shift \u0434\u043B\u044F \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0438 \u0449\u0438\u0442\u0430");
                registerSkillItemDef(defs, "cursed_time_lock", Material.CLOCK,
                    "\u00A75\u041F\u043E\u0433\u043B\u043E\u0449\u0435\u043D\u0438\u0435 \u0432\u0440\u0435\u043C\u0435\u043D\u0438",
                    "\u00A77\u041F\u041A\u041C: \u043C\u0435\u0447 \u0432\u0431\u0438\u0440\u0430\u0435\u0442 \u0432\u043E\u0437\u0434\u0443\u0445 \u0438 \u0432\u0440\u0435\u043C\u044F \u0437\u0430\u043C\u0435\u0434\u043B\u044F\u0435\u0442\u0441\u044F",
                    "\u00A77\u041D\u0430 10\u0441: \u0441\u043A\u043E\u0440\u043E\u0441\u0442\u044C II \u0438 \u0420\u0430\u0437\u0440\u0435\u0437 \u0431\u0435\u0437 \u043B\u0438\u043C\u0438\u0442\u0430");
                registerSkillItemDef(defs, "cursed_open_limiter", Material.BLAZE_POWDER,
                    "\u00A75\u041E\u0442\u043A\u0440\u044B\u0442\u044C \u043E\u0433\u0440\u0430\u043D\u0438\u0447\u0438\u0442\u0435\u043B\u044C",
                    "\u00A77\u041F\u041A\u041C: \u043E\u0442\u043A\u0440\u044B\u0442\u044C \u0441\u043B\u0435\u0434\u0443\u044E\u0449\u0438\u0439 \u043E\u0433\u0440\u0430\u043D\u0438\u0447\u0438\u0442\u0435\u043B\u044C \u0441\u0438\u043B\u044B",
                    "\u00A77\u0414\u043E\u0441\u0442\u0443\u043F\u043D\u043E \u0441 4 \u0443\u0440\u043E\u0432\u043D\u044F \u043A\u0438\u0442\u0430");

                registerSkillItemDef(defs, "director_scene_shift", Material.RECOVERY_COMPASS,
                    "\u00A7d\u0421\u043C\u0435\u043D\u0430 \u0421\u0446\u0435\u043D\u044B",
                    "\u00A77\u041F\u041A\u041C: \u043F\u043E\u043C\u0435\u043D\u044F\u0442\u044C\u0441\u044F \u043C\u0435\u0441\u0442\u0430\u043C\u0438 \u0441 \u0446\u0435\u043B\u044C\u044E",
                    "\u00A77\u0412\u043E\u043A\u0440\u0443\u0433 \u043E\u0431\u0435\u0438\u0445 \u0442\u043E\u0447\u0435\u043A \u043F\u043E\u044F\u0432\u043B\u044F\u0435\u0442\u0441\u044F \u0441\u0442\u0435\u043A\u043B\u044F\u043D\u043D\u0430\u044F \u0441\u0446\u0435\u043D\u0430");
                registerSkillItemDef(defs, "director_prop_surge", Material.BRUSH,
                    "\u00A76\u0428\u0442\u043E\u0440\u043C \u0420\u0435\u043A\u0432\u0438\u0437\u0438\u0442\u0430",
                    "\u00A77\u041F\u041A\u041C: \u0432\u044B\u043F\u0443\u0441\u0442\u0438\u0442\u044C \u0432\u0440\u0430\u0449\u0430\u044E\u0449\u0438\u0435\u0441\u044F \u0441\u0446\u0435\u043D\u0438\u0447\u0435\u0441\u043A\u0438\u0435 \u0431\u043B\u043E\u043A\u0438",
                    "\u00A77\u0411\u043B\u043E\u043A\u0438 \u043B\u0435\u0442\u044F\u0442 \u0432 \u0446\u0435\u043B\u0438 \u0438 \u043E\u0433\u043B\u0443\u0448\u0430\u044E\u0442 \u0438\u0445");
                // NETHERITE_SCRAP is shared with spectre_blade_storm below.
                registerSkillItemDef(defs, "director_montage", Material.NETHERITE_SCRAP,
                    "\u00A7c\u041C\u043E\u043D\u0442\u0430\u0436 \u0423\u0434\u0430\u0440\u0430",
                    "\u00A77\u041F\u041A\u041C: \u0441\u0435\u0440\u0438\u044F \u043A\u0438\u043D\u0435\u043C\u0430\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0447\u043D\u044B\u0445 \u0440\u044B\u0432\u043A\u043E\u0432",
                    "\u00A77\u0420\u0443\u0431\u0438\u0442 \u043D\u0435\u0441\u043A\u043E\u043B\u044C\u043A\u043E \u0446\u0435\u043B\u0435\u0439 \u043F\u043E\u0434\u0440\u044F\u0434");
                registerSkillItemDef(defs, "director_domain", Material.TINTED_GLASS,
                    "\u00A75\u041A\u0443\u043F\u043E\u043B \u041F\u043E\u0441\u0442\u0430\u043D\u043E\u0432\u043A\u0438",
                    "\u00A77\u041F\u041A\u041C: \u0441\u043E\u0437\u0434\u0430\u0451\u0442 \u0441\u0446\u0435\u043D\u0443-\u043A\u043B\u0435\u0442\u043A\u0443 \u0438\u0437 \u0431\u043B\u043E\u043A\u043E\u0432",
                    "\u00A77\u0412\u043D\u0443\u0442\u0440\u0438 \u0432\u0440\u0430\u0433\u0438 \u0437\u0430\u043C\u0435\u0434\u043B\u044F\u044E\u0442\u0441\u044F \u0438 \u0441\u043B\u0430\u0431\u0435\u044E\u0442");

                registerSkillItemDef(defs, "spectre_shadow_step", Material.ENDER_EYE,
                    "\u00A75\u0422\u0435\u043D\u0435\u0432\u043E\u0439 \u0428\u0430\u0433",
                    "\u00A77\u041F\u041A\u041C: \u0442\u0435\u043B\u0435\u043F\u043E\u0440\u0442 \u0432 \u0441\u043F\u0438\u043D\u0443 \u043F\u0440\u0438\u0446\u0435\u043B\u044C\u043D\u043E\u0439 \u0446\u0435\u043B\u0438",
                    "\u00A77\u0415\u0441\u043B\u0438 \u0446\u0435\u043B\u0438 \u043D\u0435\u0442 — \u0440\u0435\u0437\u043A\u0438\u0439 \u0431\u043E\u0435\u0432\u043E\u0439 \u0440\u044B\u0432\u043E\u043A \u0432\u043F\u0435\u0440\u0435\u0434");
                registerSkillItemDef(defs, "spectre_reversal", Material.SHIELD,
                    "\u00A7d\u0420\u0435\u0432\u0435\u0440\u0441 \u041A\u043B\u0438\u043D\u043A\u0430",
                    "\u00A77\u041F\u041A\u041C: \u043A\u043E\u0440\u043E\u0442\u043A\u043E\u0435 \u043E\u043A\u043D\u043E \u043F\u0430\u0440\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F",
                    "\u00A77\u041F\u043E\u0439\u043C\u0430\u043D\u043D\u044B\u0439 \u0443\u0434\u0430\u0440 \u043F\u0440\u0435\u0432\u0440\u0430\u0449\u0430\u0435\u0442\u0441\u044F \u0432 \u043A\u043E\u043D\u0442\u0440-\u043A\u0430\u0437\u043D\u044C");
                registerSkillItemDef(defs, "spectre_blade_storm", Material.NETHERITE_SCRAP,
                    "\u00A7c\u0428\u043A\u0432\u0430\u043B \u041A\u043B\u0438\u043D\u043A\u043E\u0432",
                    "\u00A77\u041F\u041A\u041C: \u043C\u043D\u043E\u0433\u043E\u0441\u0435\u043A\u0443\u043D\u0434\u043D\u044B\u0439 \u0432\u0438\u0445\u0440\u044C \u0440\u0443\u0431\u044F\u0449\u0438\u0445 \u0438\u043C\u043F\u0443\u043B\u044C\u0441\u043E\u0432",
                    "\u00A77\u0421\u0442\u044F\u0433\u0438\u0432\u0430\u0435\u0442 \u0438 \u043A\u0440\u043E\u043C\u0441\u0430\u0435\u0442 \u0446\u0435\u043B\u0438 \u0440\u044F\u0434\u043E\u043C");
                registerSkillItemDef(defs, "spectre_abyss_mode", Material.WITHER_ROSE,
                    "\u00A74\u0420\u0435\u0436\u0438\u043C \u0411\u0435\u0437\u0434\u043D\u044B",
                    "\u00A77\u041F\u041A\u041C: \u0432\u0445\u043E\u0434 \u0432 \u0440\u0435\u0436\u0438\u043C \u0431\u043E\u0435\u0432\u043E\u0433\u043E \u0431\u0435\u0437\u0443\u043C\u0438\u044F",
                    "\u00A77\u0418\u043C\u043F\u0443\u043B\u044C\u0441\u044B \u0442\u044C\u043C\u044B, \u0431\u043E\u043D\u0443\u0441 \u043A \u0443\u0440\u043E\u043D\u0443 \u0438 \u0432\u0430\u043C\u043F\u0438\u0440\u0438\u0437\u043C");

                registerSkillItemDef(defs, "yinyang_polarity_shift", Material.CLOCK,
                    "\u00A77\u041C\u0435\u0434\u0438\u0442\u0430\u0446\u0438\u044F \u0418\u043D\u044C-\u042F\u043D",
                    "\u00A77\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439 Shift: \u0437\u0430\u0440\u044F\u0436\u0430\u0435\u0448\u044C \u0418\u043D\u044C \u0438 \u042F\u043D",
                    "\u00A77\u041F\u0430\u0441\u0441\u0438\u0432\u043D\u043E: 20% \u0418\u043D\u044C-\u0443\u0434\u0430\u0440 \u0438 20% \u042F\u043D-\u043F\u0430\u0440\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u0435");
                registerSkillItemDef(defs, "yinyang_yin_cleave", Material.BLACK_DYE,
                    "\u00A78\u0412\u044B\u0441\u0432\u043E\u0431\u043E\u0436\u0434\u0435\u043D\u0438\u0435 \u0418\u043D\u044C",
                    "\u00A77\u041F\u041A\u041C: \u0432\u044B\u0441\u0432\u043E\u0431\u043E\u0434\u0438\u0442\u044C \u043D\u0430\u043A\u043E\u043F\u043B\u0435\u043D\u043D\u0443\u044E \u0418\u043D\u044C-\u044D\u043D\u0435\u0440\u0433\u0438\u044E",
                    "\u00A77\u0422\u0440\u0435\u0431\u0443\u0435\u0442 \u0437\u0430\u0440\u044F\u0434 \u0418\u043D\u044C");
                registerSkillItemDef(defs, "yinyang_yang_drive", Material.QUARTZ,
                    "\u00A7f\u0412\u044B\u0441\u0432\u043E\u0431\u043E\u0436\u0434\u0435\u043D\u0438\u0435 \u042F\u043D",
                    "\u00A77\u041F\u041A\u041C: \u0440\u044B\u0432\u043E\u043A \u0438 \u0431\u0435\u043B\u044B\u0439 \u043A\u043E\u043D\u0442\u0440\u0443\u0434\u0430\u0440",
                    "\u00A77\u0422\u0440\u0435\u0431\u0443\u0435\u0442 \u0437\u0430\u0440\u044F\u0434 \u042F\u043D");
                registerSkillItemDef(defs, "yinyang_gray_fusion", Material.GRAY_DYE,
                    "\u00A77\u0421\u0435\u0440\u043E\u0435 \u0421\u043B\u0438\u044F\u043D\u0438\u0435",
                    "\u00A77\u041F\u041A\u041C: \u0441\u043B\u0438\u0442\u044C \u0418\u043D\u044C \u0438 \u042F\u043D \u0432 \u0435\u0434\u0438\u043D\u0443\u044E \u0444\u043E\u0440\u043C\u0443",
                    "\u00A77\u0422\u0440\u0435\u0431\u0443\u0435\u0442 \u0437\u0430\u0440\u044F\u0436\u0435\u043D\u043D\u0443\u044E \u044D\u043D\u0435\u0440\u0433\u0438\u044E \u043E\u0431\u0435\u0438\u0445 \u0441\u0442\u043E\u0440\u043E\u043D");

        // The caller gets the map itself, not an unmodifiable view, so changes it makes to the
        // returned map are visible to anything else holding that same map.
        return defs;
    }

    /**
     * Wraps the varargs array with Arrays.asList, which gives a fixed-size list backed by that
     * array. Replacing an element with set works, but add or remove on a stored lore list throws
     * UnsupportedOperationException. Calling with no lore strings stores an empty list, not null.
     */
    private static void registerSkillItemDef(Map<String, SkillItemDefData> defs, String skillId, Material material,
                                             String displayName, String... lore) {
        // Map.put replaces any earlier definition for the same skill id, so a repeated id keeps
        // the later material, name and lore, and its position in the LinkedHashMap stays where the
        // id was first inserted.
        defs.put(skillId, new SkillItemDefData(material, displayName, Arrays.asList(lore)));
    }

    /**
     * Builds one key from the plugin and pdcKey, then records it in both directions, so the
     * forward and reverse maps stay consistent for every id registered this way.
     */
    private static void registerSkillKey(DeadCyclePlugin plugin, Map<String, NamespacedKey> skillIdToKey,
                                         Map<NamespacedKey, String> keyToSkillId, String skillId, String pdcKey) {
        // Null plugin, id or key returns before anything is written, so a partial registration
        // that fills only one map cannot happen here. The method does not report that it skipped.
        if (plugin == null || skillId == null || pdcKey == null) {
            return;
        }
        // Bukkit's NamespacedKey derives the namespace from the plugin and rejects keys with
        // characters outside its allowed set by throwing IllegalArgumentException. The keys passed
        // above are lowercase letters and underscores, so they are accepted.
        NamespacedKey key = new NamespacedKey(plugin, pdcKey);
        // Forward direction, used when tagging a new item for a skill. A later call with the same
        // skill id overwrites this entry.
        skillIdToKey.put(skillId, key);
        // Reverse direction, used when reading the key off an existing item. NamespacedKey
        // compares by namespace and key, so a key built again later with the same plugin and
        // string finds this entry.
        keyToSkillId.put(key, skillId);
    }

    // Old item keys only resolve to a skill id; new items are never tagged with them.
    private static void registerLegacySkillKey(DeadCyclePlugin plugin, Map<NamespacedKey, String> keyToSkillId,
                                               String skillId, String pdcKey) {
        // Same null guard as registerSkillKey: nothing is written when any argument is null.
        if (plugin == null || skillId == null || pdcKey == null) {
            return;
        }
        // Writes only the reverse entry and leaves skillIdToKey untouched, so the primary key
        // registered for the same id stays the one used for tagging.
        keyToSkillId.put(new NamespacedKey(plugin, pdcKey), skillId);
    }

    /**
     * Immutable holder for one skill item's look: the material to create, the display name and the
     * lore lines in display order. It has no compact constructor, so the values are kept exactly
     * as passed in, including the fixed-size lore list from registerSkillItemDef.
     */
    record SkillItemDefData(Material material, String displayName, List<String> lore) {
    }
}
