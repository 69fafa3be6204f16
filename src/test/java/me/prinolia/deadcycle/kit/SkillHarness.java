package me.prinolia.deadcycle.kit;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;

/** A player with a kit at x 64 0.5 looking along +X, zombies beside him, and skill use from a hotbar slot. */
abstract class SkillHarness extends ServerHarness {

    /** Restarts the server with these config values (skills read them when they are built). */
    static void restartWith(Object... keyValues) throws Exception {
        for (int i = 0; i < keyValues.length; i += 2) plugin.getConfig().set((String) keyValues[i], keyValues[i + 1]);
        plugin.saveConfig();
        server.shutdown();
        boot();
    }

    static Player kit(String name, Kit kit, int level, int xp, double x) {
        run(name + " join", name + " move " + x + " 64 0.5", name + " look -90 0", name + " xp " + xp);
        Player p = server.getPlayerExact(name);
        synchronized (server) {
            plugin.progress().setKitLevel(p.getUniqueId(), kit, level);
            plugin.kit().giveKit(p, kit);
        }
        return p;
    }

    static Zombie zombie(double x, double z) {
        String out = run("spawn zombie " + x + " 64 " + z);
        return (Zombie) server.getEntity(Integer.parseInt(out.substring(out.lastIndexOf('#') + 1).trim()));
    }

    static String use(String name, int slot) {
        return run(name + " hold " + slot, name + " use");
    }

    static double hp(LivingEntity e) {
        synchronized (server) {
            return e.getHealth();
        }
    }

    static int level(Player p) {
        synchronized (server) {
            return p.getLevel();
        }
    }
}
