// Stand-in for Minecraft's ServerLevelData: a server level's data, whose spawn can be set.
package net.minecraft.world.level.storage;

public final class ServerLevelData implements LevelData {

    private RespawnData respawn;

    public ServerLevelData(RespawnData respawn) {
        this.respawn = respawn;
    }

    @Override
    public RespawnData getRespawnData() {
        return respawn;
    }

    public void setSpawn(RespawnData respawn) {
        this.respawn = respawn;
    }
}
