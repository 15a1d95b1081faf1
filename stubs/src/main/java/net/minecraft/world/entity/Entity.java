// Stand-in for Minecraft's entity (not the game): an id and a uuid.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public int getId() {
        return this.id;
    }

    public UUID getUUID() {
        return this.uuid;
    }
}
