/*
 * Static catalogue of the node kinds the editor offers. Each Entry pairs a display label and node
 * class with the factory that builds it, the value types it declares for inputs and outputs, and a
 * singleton flag. The three class aliases name the types carried along links: block regions,
 * positions and noise samplers. Start kinds declare no inputs and Output declares no outputs. The
 * rest turn a position, region or noise into a region or a position. Each factory is of the type
 * that Graph.createGraphNode accepts.
 */
package com.meltelor.dbtools.client.NodeEditor;

import com.meltelor.dbtools.client.NodeEditor.Nodes.EndNodes.OutputNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GenerationNodes.BlueprintNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GenerationNodes.ShapeNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GenerationNodes.TreeNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.StartNodes.BlockPosNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.StartNodes.NoiseNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.ColorizeNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.CombineNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.DisplaceNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.MaskNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.OffsetNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.PositionOffsetNode;
import com.meltelor.dbtools.client.NodeEditor.Noise.NoiseSampler;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

@Environment(value= EnvType.CLIENT)
public final class NodeRegistry {

    /**
     * inputs and outputs hold one class per slot, with repeated slots listed again, as Combine
     * Region's two REGION entries show. The singleton flag is true only for Block Position and
     * Output.
     */
    @Environment(value= EnvType.CLIENT)
    public record Entry(
            String label,
            Class<? extends GraphNode> type,
            GraphNodeFactory factory,
            List<Class<?>> inputs,
            List<Class<?>> outputs,
            boolean singleton) {}

    /**
     * Short aliases keep the entry table readable; class_2338 serves as the position type.
     */
    private static final Class<?> REGION = ChunkedBlockRegion.class;
    private static final Class<?> POS    = class_2338.class;
    private static final Class<?> NOISE  = NoiseSampler.class;

    /**
     * List.of gives an immutable list, so entries cannot be added or removed at runtime. With
     * these types, a Shape's REGION output fits an Offset Region's REGION input, since the same
     * class is always assignable to itself in Graph.canConnect.
     */
    public static final List<Entry> ENTRIES = List.of(
            new Entry("Block Position", BlockPosNode.class,       BlockPosNode.FACTORY,
                    List.of(), List.of(POS), true),
            new Entry("Noise",          NoiseNode.class,          NoiseNode.FACTORY,
                    List.of(), List.of(NOISE), false),
            new Entry("Shape",          ShapeNode.class,          ShapeNode.FACTORY,
                    List.of(POS), List.of(REGION), false),
            new Entry("Tree",           TreeNode.class,           TreeNode.FACTORY,
                    List.of(POS), List.of(REGION), false),
            new Entry("Blueprint",      BlueprintNode.class,      BlueprintNode.FACTORY,
                    List.of(POS), List.of(REGION), false),
            new Entry("Offset Region",  OffsetNode.class,         OffsetNode.FACTORY,
                    List.of(REGION), List.of(REGION), false),
            new Entry("Displace",       DisplaceNode.class,       DisplaceNode.FACTORY,
                    List.of(REGION, NOISE), List.of(REGION), false),
            new Entry("Offset Position",PositionOffsetNode.class, PositionOffsetNode.FACTORY,
                    List.of(POS), List.of(POS), false),
            new Entry("Combine Region", CombineNode.class,        CombineNode.FACTORY,
                    List.of(REGION, REGION), List.of(REGION), false),
            new Entry("Colorize",       ColorizeNode.class,       ColorizeNode.FACTORY,
                    List.of(REGION), List.of(REGION), false),
            new Entry("Mask",           MaskNode.class,           MaskNode.FACTORY,
                    List.of(REGION), List.of(REGION), false),
            new Entry("Output",         OutputNode.class,          OutputNode.FACTORY,
                    List.of(REGION), List.of(), true)
    );

    /**
     * The private constructor means the class only holds the static table and is never
     * instantiated.
     */
    private NodeRegistry() {}
}
