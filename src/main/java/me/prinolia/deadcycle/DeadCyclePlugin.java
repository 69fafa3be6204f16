/*
 * Each manager, menu and listener is built once on enable and kept in fields. The other classes
 * reach each other through this plug-in object's accessors. onEnable runs in a fixed sequence:
 * default config, construction, listener registration, eleven command bindings, three repeating
 * tasks, then a visibility sync. onDisable only touches the objects whose fields were set, so it
 * also runs after an enable that failed partway.
 */
package me.prinolia.deadcycle;

import me.prinolia.deadcycle.achievement.AchievementCommand;
import me.prinolia.deadcycle.achievement.AchievementManager;
import me.prinolia.deadcycle.achievement.AchievementMenu;
import me.prinolia.deadcycle.base.BaseBlockManager;
import me.prinolia.deadcycle.base.BaseCommand;
import me.prinolia.deadcycle.base.BaseGateListener;
import me.prinolia.deadcycle.base.BaseGui;
import me.prinolia.deadcycle.base.BaseManager;
import me.prinolia.deadcycle.base.WallUpgradeGui;
import me.prinolia.deadcycle.boss.BossDuelManager;
import me.prinolia.deadcycle.boss.MiniBossManager;
import me.prinolia.deadcycle.cases.CaseCommand;
import me.prinolia.deadcycle.cases.CaseManager;
import me.prinolia.deadcycle.cases.CaseMenu;
import me.prinolia.deadcycle.cosmetic.CosmeticCommand;
import me.prinolia.deadcycle.cosmetic.CosmeticManager;
import me.prinolia.deadcycle.cosmetic.CosmeticMenu;
import me.prinolia.deadcycle.duel.DuelCommand;
import me.prinolia.deadcycle.duel.DuelManager;
import me.prinolia.deadcycle.kit.KitCommand;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.KitMenu;
import me.prinolia.deadcycle.kit.KitUnlockService;
import me.prinolia.deadcycle.kit.SkillManager;
import me.prinolia.deadcycle.kit.cloner.CloneKitManager;
import me.prinolia.deadcycle.kit.summoner.SummonerKitManager;
import me.prinolia.deadcycle.nanorobot.NanorobotArmorListener;
import me.prinolia.deadcycle.nanorobot.NanorobotArmorMenu;
import me.prinolia.deadcycle.nanorobot.NanorobotManager;
import me.prinolia.deadcycle.nanorobot.NanorobotMenu;
import me.prinolia.deadcycle.nanorobot.NanorobotRegenMenu;
import me.prinolia.deadcycle.onlyup.OnlyUpCommand;
import me.prinolia.deadcycle.onlyup.OnlyUpManager;
import me.prinolia.deadcycle.phase.PhaseManager;
import me.prinolia.deadcycle.player.EnchantCostSyncListener;
import me.prinolia.deadcycle.player.ManaManager;
import me.prinolia.deadcycle.player.ProfileManager;
import me.prinolia.deadcycle.player.ProfileStore;
import me.prinolia.deadcycle.player.ProgressManager;
import me.prinolia.deadcycle.quest.QuestCommand;
import me.prinolia.deadcycle.quest.QuestManager;
import me.prinolia.deadcycle.quest.QuestMenu;
import me.prinolia.deadcycle.shop.BaseScrollListener;
import me.prinolia.deadcycle.shop.ShopGui;
import me.prinolia.deadcycle.system.AntiKickListener;
import me.prinolia.deadcycle.system.DcCommand;
import me.prinolia.deadcycle.system.EnchantBookshelfListener;
import me.prinolia.deadcycle.system.LobbyCommand;
import me.prinolia.deadcycle.system.LobbyFlowManager;
import me.prinolia.deadcycle.system.StartCommand;
import me.prinolia.deadcycle.system.WorldIsolationListener;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: builds every manager once, registers the listeners and commands and starts
 * the repeating tasks; onDisable saves what the managers keep.
 */
public class DeadCyclePlugin extends JavaPlugin {

    /**
     * These fields are assigned only in onEnable. If a constructor there throws, every later field
     * stays null, which is why onDisable null-checks the ones it uses.
     */
    private ProfileStore playerData;
    private ProfileManager profiles;
    private KitManager kit;
    private KitUnlockService kitUnlock;
    private ProgressManager progress;
    private ManaManager mana;
    private CloneKitManager cloneKit;
    private SummonerKitManager summonerKit;
    private AchievementManager achievements;
    private AchievementMenu achievementMenu;
    private QuestManager quests;
    private QuestMenu questMenu;
    private CaseManager caseManager;
    private CosmeticManager cosmetics;
    private NanorobotManager nanorobot;
    private NanorobotMenu nanorobotMenu;
    private NanorobotArmorMenu nanorobotArmorMenu;
    private BaseManager base;
    private BaseBlockManager blocks;
    private WallUpgradeGui wallUpgradeGui;
    private BaseGui baseGui;
    private ShopGui shopGui;
    private LobbyFlowManager lobbyFlow;
    private PhaseManager phase;
    private BossDuelManager bossDuel;
    private MiniBossManager miniBoss;
    private SkillManager skills;
    private DuelManager duels;
    private OnlyUpManager onlyUp;
    private WorldIsolationListener worldIsolation;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only when no file exists there yet. The
        // getConfig() reads done inside the constructors below then find the defaults.
        saveDefaultConfig();

        // Order matters: the stores first, then kits, then what bakes kit names in its constructor.
        playerData = new ProfileStore(this);
        // ProfileManager takes the store directly, so the store has to be built before it.
        profiles = new ProfileManager(this, playerData);
        kit = new KitManager(this);
        kitUnlock = new KitUnlockService(this);
        progress = new ProgressManager(this);
        mana = new ManaManager(this);
        cloneKit = new CloneKitManager(this);
        summonerKit = new SummonerKitManager(this);
        achievements = new AchievementManager(this);
        quests = new QuestManager(this);
        achievementMenu = new AchievementMenu(this);
        questMenu = new QuestMenu(this);
        caseManager = new CaseManager(this);
        cosmetics = new CosmeticManager(this);
        nanorobot = new NanorobotManager(this);
        nanorobotMenu = new NanorobotMenu(this);
        nanorobotArmorMenu = new NanorobotArmorMenu(this);
        base = new BaseManager(this);
        blocks = new BaseBlockManager(this);
        wallUpgradeGui = new WallUpgradeGui(this);
        baseGui = new BaseGui(this);
        shopGui = new ShopGui(this);
        // Kept as a local because the same instance is handed to LobbyFlowManager and then
        // registered below as a listener.
        EnchantBookshelfListener enchantBookshelf = new EnchantBookshelfListener(this);
        lobbyFlow = new LobbyFlowManager(this, enchantBookshelf);
        phase = new PhaseManager(this);
        bossDuel = new BossDuelManager(this);
        miniBoss = new MiniBossManager(this);
        // Builds every skill once; the skills register their own listeners.
        skills = new SkillManager(this);
        duels = new DuelManager(this);
        onlyUp = new OnlyUpManager(this);
        worldIsolation = new WorldIsolationListener(this);
        // These three menus have no field or accessor. They live only as registered listeners and
        // inside the commands they are handed to.
        CaseMenu caseMenu = new CaseMenu(this);
        CosmeticMenu cosmeticMenu = new CosmeticMenu(this);
        KitMenu kitMenu = new KitMenu(this);

        // Only the objects in this list get their @EventHandler methods called. BaseBlockManager,
        // for example, is not a listener here and drives itself with a timer started in its own
        // constructor.
        register(quests, questMenu, achievementMenu, caseMenu, cosmetics, cosmeticMenu, kitMenu, duels, onlyUp,
                nanorobot, nanorobotMenu, nanorobotArmorMenu, new NanorobotRegenMenu(this), new NanorobotArmorListener(this),
                new EnchantCostSyncListener(this), enchantBookshelf, new AntiKickListener(this), worldIsolation,
                new BaseGateListener(this), new BaseScrollListener(this), baseGui, lobbyFlow, bossDuel, miniBoss, skills);

        command("base", new BaseCommand(this));
        command("lobby", new LobbyCommand(this));
        command("start", new StartCommand(this));
        command("quests", new QuestCommand(this));
        command("achievements", new AchievementCommand(this));
        command("duels", new DuelCommand(this));
        command("dc", new DcCommand(this));
        // These four commands receive their manager or menu directly instead of looking it up
        // through the plug-in.
        command("onlyup", new OnlyUpCommand(onlyUp));
        command("cases", new CaseCommand(caseMenu));
        command("cosmetics", new CosmeticCommand(cosmeticMenu));
        command("kits", new KitCommand(this, kitMenu));

        // Periods are in ticks at 20 per second. Profiles are saved every 60 seconds, starting one
        // minute in; kit-title buffs tick every 5 seconds and OnlyUp every half second.
        Bukkit.getScheduler().runTaskTimer(this, playerData::save, 1200L, 1200L);
        Bukkit.getScheduler().runTaskTimer(this, cosmetics::tickKitTitleBuffs, 100L, 100L);
        Bukkit.getScheduler().runTaskTimer(this, onlyUp::tick, 10L, 10L);
        // Runs once, after all listeners are registered; onDisable undoes it with
        // restoreAllVisibility.
        worldIsolation.syncAllVisibility();
    }

    @Override
    public void onDisable() {
        // Each call is guarded because onEnable may have stopped before the field was set. The
        // profile save comes last, after the other shutdown steps.
        if (skills != null) skills.reset();
        if (nanorobot != null) nanorobot.shutdown();
        if (worldIsolation != null) worldIsolation.restoreAllVisibility();
        if (playerData != null) playerData.save();
    }

    private void register(Listener... listeners) {
        // Registers each listener against this plug-in, so its handlers belong to this plug-in.
        for (Listener l : listeners) Bukkit.getPluginManager().registerEvents(l, this);
    }

    private void command(String name, CommandExecutor executor) {
        // Each name must be a command declared in plugin.yml; getCommand returns null for an
        // undeclared name.
        getCommand(name).setExecutor(executor);
    }

    /**
     * The accessors return the instances made in onEnable and are null before it runs. skills,
     * onlyUp and worldIsolation are kept in fields but have no accessor.
     */
    public ProfileStore playerData() { return playerData; }
    public ProfileManager profiles() { return profiles; }
    public KitManager kit() { return kit; }
    public KitUnlockService kitUnlock() { return kitUnlock; }
    public ProgressManager progress() { return progress; }
    public ManaManager mana() { return mana; }
    public CloneKitManager cloneKit() { return cloneKit; }
    public SummonerKitManager summonerKit() { return summonerKit; }
    public AchievementManager achievements() { return achievements; }
    public AchievementMenu achievementMenu() { return achievementMenu; }
    public QuestManager quests() { return quests; }
    public QuestMenu questMenu() { return questMenu; }
    public CaseManager caseManager() { return caseManager; }
    public CosmeticManager cosmetics() { return cosmetics; }
    public NanorobotManager nanorobot() { return nanorobot; }
    public NanorobotMenu nanorobotMenu() { return nanorobotMenu; }
    public NanorobotArmorMenu nanorobotArmorMenu() { return nanorobotArmorMenu; }
    public BaseManager base() { return base; }
    public BaseBlockManager blocks() { return blocks; }
    public WallUpgradeGui wallUpgradeGui() { return wallUpgradeGui; }
    public BaseGui baseGui() { return baseGui; }
    public ShopGui shopGui() { return shopGui; }
    public LobbyFlowManager lobbyFlow() { return lobbyFlow; }
    public PhaseManager phase() { return phase; }
    public BossDuelManager bossDuel() { return bossDuel; }
    public MiniBossManager miniBoss() { return miniBoss; }
    public DuelManager duels() { return duels; }
}
