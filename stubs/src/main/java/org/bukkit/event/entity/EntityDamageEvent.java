// Stand-in of the Bukkit API: an entity, here always a player, takes damage.
package org.bukkit.event.entity;

import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    private final Object entity;

    public EntityDamageEvent(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
