// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private float duration;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public EntityCombustEvent(Entity entity, float duration) {
        super(entity);
        this.duration = duration;
    }
}
