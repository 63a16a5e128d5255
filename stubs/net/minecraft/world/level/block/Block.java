// Stand-in for Minecraft's Block: a named block with its properties, every state it can take, and the
// two traits the heightmaps read (blocks motion, holds fluid).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {

    /** Every state of every block, numbered as the blocks are made. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final String name;
    private final boolean solid;
    private final boolean fluid;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(String name, boolean solid, boolean fluid, Property<?>... properties) {
        this.name = name;
        this.solid = solid;
        this.fluid = fluid;
        List<Map<Property<?>, Comparable<?>>> combinations = List.of(Map.of());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> with = new HashMap<>(combination);
                    with.put(property, value);
                    next.add(Map.copyOf(with));
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            BlockState state = new BlockState(this, combination);
            states.put(combination, state);
            BLOCK_STATE_REGISTRY.add(state);
        }
        // The first combination takes each property's first value.
        this.defaultState = states.get(combinations.get(0));
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The state of this block with exactly these property values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public boolean blocksMotion() {
        return solid;
    }

    public boolean hasFluid() {
        return fluid;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
