// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A flat world: grass at y=63, dirt below down to bedrock at the bottom, air above unless a block was set.
 * Particles and sounds are not drawn or played (no client).
 */
public class World {
    private final String name;
    private final UUID uid;
    private final File folder;
    private final Map<Long, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private Location spawn;
    private long fullTime;
    private boolean pvp = true;
    private boolean storm;

    public World(String name, File folder) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.folder = folder;
        this.spawn = new Location(this, 0.5, 64, 0.5);
        folder.mkdirs();
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public File getWorldFolder() { return folder; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    // --- Blocks ---
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
    public Material getTypeAt(int x, int y, int z) {
        Material set = blocks.get(key(x, y, z));
        if (set != null) return set;
        if (y < getMinHeight() || y >= 64) return Material.AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        return y == 63 ? Material.GRASS_BLOCK : Material.DIRT;
    }
    public void setTypeAt(int x, int y, int z, Material type) { blocks.put(key(x, y, z), type); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getTypeAt(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }
    public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }

    // --- Entities ---
    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        return getNearbyEntities(l, x, y, z, null);
    }
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z, Predicate<? super Entity> filter) {
        BoundingBox box = new BoundingBox(l.getX() - x, l.getY() - y, l.getZ() - z, l.getX() + x, l.getY() + y, l.getZ() + z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }
    /** The closest entity whose box, grown by raySize, the ray meets within maxDistance. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
                                           Predicate<? super Entity> filter) {
        RayTraceResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : entities) {
            if (filter != null && !filter.test(e)) continue;
            RayTraceResult r = e.getBoundingBox().expand(raySize).rayTrace(start.toVector(), direction, maxDistance);
            if (r == null) continue;
            double d = r.getHitPosition().distanceSquared(start.toVector());
            if (d < bestDist) {
                bestDist = d;
                best = new RayTraceResult(r.getHitPosition(), e, null);
            }
        }
        return best;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) { return spawn(location, type, null); }
    /** The callback runs before the entity enters the world, as on Paper. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Location at = location.clone();
        at.setWorld(this);
        Entity e;
        // The first class assignable from the requested type wins, so asking for Entity or any
        // other supertype of Zombie gives a Zombie here, where Paper throws for a type it cannot
        // spawn.
        if (type.isAssignableFrom(Zombie.class)) e = new Zombie(at);
        else if (type.isAssignableFrom(BlockDisplay.class)) e = new BlockDisplay(at);
        else if (type.isAssignableFrom(Arrow.class)) e = new Arrow(at);
        else throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName());
        T t = type.cast(e);
        if (function != null) function.accept(t);
        // No spawn event such as CreatureSpawnEvent goes to plug-ins here, so listeners neither
        // see nor can cancel the spawn.
        if (!e.isDead()) addEntity(e);
        return t;
    }
    public Entity spawnEntity(Location location, EntityType type) {
        return switch (type) {
            case ZOMBIE -> spawn(location, Zombie.class);
            case ARROW -> spawn(location, Arrow.class);
            case BLOCK_DISPLAY -> spawn(location, BlockDisplay.class);
            default -> throw new IllegalArgumentException("The stand-in cannot spawn " + type);
        };
    }
    public Item dropItem(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        Item drop = new Item(at, item);
        addEntity(drop);
        return drop;
    }
    public Arrow spawnArrow(Location location, Vector direction, float speed, float spread) {
        Arrow a = spawn(location, Arrow.class);
        // The spread argument is ignored, so the arrow flies exactly along direction at speed,
        // without Bukkit's random deviation.
        a.setVelocity(direction.clone().normalize().multiply(speed));
        return a;
    }
    /** Used by the server and by moves between worlds. */
    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }
    public void removeEntity(Entity e) { entities.remove(e); }

    // --- Effects without a client ---
    public void spawnParticle(Particle particle, Location location, int count) {
    }
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) {
    }
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, T data) {
    }
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {
    }
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra,
                                  T data) {
    }
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
    }
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz,
                              double extra) {
    }
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }
    /**
     * Every chunk counts as loaded here.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    // --- Time, weather, rules ---
    public long getTime() { return fullTime % 24000; }
    /**
     * Keeps the day count and sets the time of day, so the clock can move backwards: from full
     * time 30000 (time 6000), setTime(1000) gives 25000, whereas Bukkit only moves forward, to
     * 49000.
     */
    public void setTime(long time) { fullTime = fullTime - getTime() + Math.floorMod(time, 24000L); }
    public boolean getPVP() { return pvp; }
    public void setPVP(boolean pvp) { this.pvp = pvp; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        // Always reports success, even for a null value, which is stored and then reads back as
        // the default; Bukkit returns false for a null value.
        return true;
    }
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object v = gameRules.get(rule);
        return v != null ? (T) v : rule.getType() == Boolean.class ? (T) Boolean.valueOf(rule != GameRule.KEEP_INVENTORY) : null;
    }
    public Location getSpawnLocation() { return spawn.clone(); }

    /** One server tick: the clock (while the daylight cycle runs) and every entity. */
    public void tick() {
        if (Boolean.TRUE.equals(getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) fullTime++;
        for (Entity e : getEntities()) {
            if (e.getWorld() == this) e.tick();
        }
    }
    @Override
    public String toString() { return name; }
}
