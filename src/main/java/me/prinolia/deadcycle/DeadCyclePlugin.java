package me.prinolia.deadcycle;

import me.prinolia.deadcycle.system.AntiKickListener;
import me.prinolia.deadcycle.system.EnchantBookshelfListener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: builds every manager once, registers the listeners and commands and starts
 * the repeating tasks; onDisable saves what the managers keep.
 */
public class DeadCyclePlugin extends JavaPlugin {

    private EnchantBookshelfListener enchantBookshelf;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        enchantBookshelf = new EnchantBookshelfListener(this);
        Bukkit.getPluginManager().registerEvents(new AntiKickListener(this), this);
        Bukkit.getPluginManager().registerEvents(enchantBookshelf, this);
    }

    @Override
    public void onDisable() {
    }
}
