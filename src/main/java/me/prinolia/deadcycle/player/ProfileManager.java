/*
 * Gives typed per-player access to a ProfileStore, covering crystals, case keys, unlocked kits,
 * quests, daily quests, stats, achievements and cosmetics. Each kind of value sits under its own
 * dotted key, such as "keys." plus a case type or "quests." plus an id plus ".progress". Most
 * mutators write and then save at once. The progress setters and addStat only write, and their
 * values are persisted by whatever save call comes next. Counters are clamped at zero, and the
 * list-backed collections skip duplicates.
 */
package me.prinolia.deadcycle.player;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;

public class ProfileManager {

    private final DeadCyclePlugin plugin;
    private final ProfileStore store;

    public ProfileManager(DeadCyclePlugin plugin, ProfileStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    public ProfileStore store() {
        return store;
    }

    // --- Lifecycle ---
    public void save() {
        store.save();
    }

    // --- Crystals ---
    public long getCrystals(UUID uuid) {
        return store.getLong(uuid, "crystals", 0L);
    }

    public void addCrystals(UUID uuid, long amount) {
        // A negative amount subtracts with a floor of zero, so 5 crystals plus -8 stores 0 rather
        // than -3.
        long now = Math.max(0L, getCrystals(uuid) + amount);
        store.setLong(uuid, "crystals", now);
        store.save();
    }

    public boolean trySpendCrystals(UUID uuid, long amount) {
        // Zero or negative amounts succeed without touching the balance. Otherwise the whole
        // amount must be available, so a cost of 12 against 10 crystals returns false and leaves
        // 10.
        if (amount <= 0L) return true;
        long now = getCrystals(uuid);
        if (now < amount) return false;
        store.setLong(uuid, "crystals", now - amount);
        store.save();
        return true;
    }

    // --- Keys ---
    public int getKeys(UUID uuid, String caseType) {
        // Each case type string gets its own counter, so keys for different case types never mix.
        return store.getInt(uuid, "keys." + caseType, 0);
    }

    public void addKeys(UUID uuid, String caseType, int amount) {
        int now = Math.max(0, getKeys(uuid, caseType) + amount);
        store.setInt(uuid, "keys." + caseType, now);
        store.save();
    }

    public boolean tryUseKey(UUID uuid, String caseType) {
        int now = getKeys(uuid, caseType);
        // Consumes exactly one key. A count of zero or below returns false and writes nothing.
        if (now <= 0) return false;
        store.setInt(uuid, "keys." + caseType, now - 1);
        store.save();
        return true;
    }

    // --- Kits ---
    public boolean isKitUnlocked(UUID uuid, KitManager.Kit kit) {
        if (kit == null) return false;
        // Kits are matched by name(), the same string that unlockKit and lockKit write and remove.
        return store.getStringList(uuid, "unlocked_kits").contains(kit.name());
    }

    public boolean unlockKit(UUID uuid, KitManager.Kit kit) {
        if (kit == null) return false;
        List<String> list = store.getStringList(uuid, "unlocked_kits");
        // Returning false for a repeat lets callers tell a fresh unlock apart from one that
        // already existed.
        if (list.contains(kit.name())) return false;
        list.add(kit.name());
        store.setStringList(uuid, "unlocked_kits", list);
        store.save();
        return true;
    }

    public List<String> getUnlockedKits(UUID uuid) {
        return store.getStringList(uuid, "unlocked_kits");
    }

    public boolean lockKit(UUID uuid, KitManager.Kit kit) {
        if (kit == null) return false;
        List<String> list = store.getStringList(uuid, "unlocked_kits");
        // List.remove(Object) returns false when the name is absent, which ends the call without
        // writing or saving.
        if (!list.remove(kit.name())) return false;
        store.setStringList(uuid, "unlocked_kits", list);
        store.save();
        return true;
    }

    public void clearUnlockedKits(UUID uuid) {
        store.setStringList(uuid, "unlocked_kits", new ArrayList<>());
        store.save();
    }

    // --- Quests ---
    public int getQuestProgress(UUID uuid, String questId) {
        return store.getInt(uuid, "quests." + questId + ".progress", 0);
    }

    public void setQuestProgress(UUID uuid, String questId, int value) {
        // Not saved here. The value is persisted only when something later calls save.
        store.setInt(uuid, "quests." + questId + ".progress", Math.max(0, value));
    }

    public void addQuestProgress(UUID uuid, String questId, int delta) {
        // Negative deltas lower progress but never below zero, so 3 plus -5 stores 0.
        setQuestProgress(uuid, questId, getQuestProgress(uuid, questId) + delta);
    }

    public boolean isQuestDone(UUID uuid, String questId) {
        return store.getBoolean(uuid, "quests." + questId + ".done", false);
    }

    public void setQuestDone(UUID uuid, String questId, boolean done) {
        store.setBoolean(uuid, "quests." + questId + ".done", done);
        store.save();
    }

    // --- Daily quests ---
    public String getDailyDate(UUID uuid) {
        return store.getString(uuid, "dailies.date", "");
    }

    public void setDailyDate(UUID uuid, String date) {
        store.setString(uuid, "dailies.date", date == null ? "" : date);
        store.save();
    }

    public String today() {
        // Produces the ISO yyyy-MM-dd form of the date in the JVM's default time zone.
        return LocalDate.now().toString();
    }

    public void resetDaily(UUID uuid, String dailyId) {
        // Progress and the done flag are reset together and then saved once, so a daily starts
        // over as a whole.
        store.setInt(uuid, "dailies." + dailyId + ".progress", 0);
        store.setBoolean(uuid, "dailies." + dailyId + ".done", false);
        store.save();
    }

    public int getDailyProgress(UUID uuid, String dailyId) {
        return store.getInt(uuid, "dailies." + dailyId + ".progress", 0);
    }

    public void setDailyProgress(UUID uuid, String dailyId, int value) {
        store.setInt(uuid, "dailies." + dailyId + ".progress", Math.max(0, value));
    }

    public void addDailyProgress(UUID uuid, String dailyId, int delta) {
        setDailyProgress(uuid, dailyId, getDailyProgress(uuid, dailyId) + delta);
    }

    public boolean isDailyDone(UUID uuid, String dailyId) {
        return store.getBoolean(uuid, "dailies." + dailyId + ".done", false);
    }

    public void setDailyDone(UUID uuid, String dailyId, boolean done) {
        store.setBoolean(uuid, "dailies." + dailyId + ".done", done);
        store.save();
    }

    // --- Stats ---
    public long getStat(UUID uuid, String key) {
        return store.getLong(uuid, "stats." + key, 0L);
    }

    public void addStat(UUID uuid, String key, long amount) {
        // Zero or negative amounts are ignored, so this method only increases a stat. Like the
        // progress setters, it does not save.
        if (amount <= 0) return;
        store.setLong(uuid, "stats." + key, getStat(uuid, key) + amount);
    }

    // --- Achievements (one-time) ---
    public boolean hasAchievement(UUID uuid, String achId) {
        return store.getBoolean(uuid, "achievements." + achId, false);
    }

    public boolean grantAchievement(UUID uuid, String achId) {
        // Returns true only on the first grant, which lets callers reward an achievement exactly
        // once.
        if (hasAchievement(uuid, achId)) return false;
        store.setBoolean(uuid, "achievements." + achId, true);
        store.save();
        return true;
    }

    // --- Cosmetics ---
    public boolean ownsCosmetic(UUID uuid, String cosmeticId) {
        return store.getStringList(uuid, "cosmetics.owned").contains(cosmeticId);
    }

    public boolean addCosmetic(UUID uuid, String cosmeticId) {
        List<String> list = store.getStringList(uuid, "cosmetics.owned");
        // Uses the same duplicate rule as unlockKit: returns false if the cosmetic is already
        // owned, otherwise appends it and saves.
        if (list.contains(cosmeticId)) return false;
        list.add(cosmeticId);
        store.setStringList(uuid, "cosmetics.owned", list);
        store.save();
        return true;
    }

    public String getActiveTitle(UUID uuid) {
        return store.getString(uuid, "cosmetics.title", "");
    }

    public void setActiveTitle(UUID uuid, String cosmeticId) {
        // Null is stored as an empty string, which is also what getActiveTitle returns when no
        // title was ever set.
        store.setString(uuid, "cosmetics.title", cosmeticId == null ? "" : cosmeticId);
        store.save();
    }

    public String getActiveNameColor(UUID uuid) {
        return store.getString(uuid, "cosmetics.color", "");
    }

    public void setActiveNameColor(UUID uuid, String colorId) {
        store.setString(uuid, "cosmetics.color", colorId == null ? "" : colorId);
        store.save();
    }
}
