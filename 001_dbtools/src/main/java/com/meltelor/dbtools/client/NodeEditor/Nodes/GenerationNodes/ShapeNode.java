/*
 * Rasterizes one of nine shapes, filled with the active block, into a new region at the incoming
 * position. The tool panel edits size, shape-specific and rotation settings that are held in
 * one-element arrays the ImGui widgets write into. Any change rebuilds the rotation quaternion and
 * marks this node and its downstream nodes dirty. render polls the active block every frame and
 * does the same when that block changes, because compute reads it afresh on each run. compute
 * returns null without a class_2338 input or without an active block.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.GenerationNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.rasterization.ConeRasterization;
import com.moulberry.axiom.rasterization.CuboidRasterization;
import com.moulberry.axiom.rasterization.CylinderRasterization;
import com.moulberry.axiom.rasterization.DiskRasterization;
import com.moulberry.axiom.rasterization.OctahedronRasterization;
import com.moulberry.axiom.rasterization.PlaneRasterization;
import com.moulberry.axiom.rasterization.PyramidRasterization;
import com.moulberry.axiom.rasterization.SphereRasterization;
import com.moulberry.axiom.rasterization.TorusRasterization;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.Tool;

import imgui.moulberry92.ImGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.joml.Quaternionf;
import org.joml.Vector3i;

@Environment(EnvType.CLIENT)
public class ShapeNode extends GraphNode {

	public static final GraphNodeFactory FACTORY = ShapeNode::new;

	/**
	 * The order of this array must match the constants below, because the combo writes the
	 * selected index straight into shapeType[0] and compute switches on that index.
	 */
	private static final String[] SHAPE_NAMES = {"Sphere", "Cuboid", "Cylinder", "Octahedron", "Cone", "Pyramid", "Torus", "Disk", "Plane"};
	private static final int SPHERE = 0;
	private static final int CUBOID = 1;
	private static final int CYLINDER = 2;
	private static final int OCTAHEDRON = 3;
	private static final int CONE = 4;
	private static final int PYRAMID = 5;
	private static final int TORUS = 6;
	private static final int DISK = 7;
	private static final int PLANE = 8;

	/**
	 * One-element arrays, because the ImGui combo and slider calls write the new value into
	 * element 0.
	 */
	private final int[] shapeType = {SPHERE};
	private boolean separateXYZ = false;
	private final float[] sizeXYZ = {8f};
	private final float[] sizeX = {8f};
	private final float[] sizeY = {8f};
	private final float[] sizeZ = {8f};
	private boolean hollow = false;
	private final float[] coneRounding = {0f};
	private final float[] ringH = {2f};
	private final float[] ringV = {2f};

	private final float[] rotYaw = {0f};
	private final float[] rotPitch = {0f};
	private final float[] rotRoll = {0f};
	/**
	 * Derived from rotYaw, rotPitch and rotRoll only when the panel reports a change. compute
	 * reads this quaternion and never the angles.
	 */
	private final Quaternionf rotation = new Quaternionf();

	/**
	 * Compared by reference in render to notice when the active block changes.
	 */
	private class_2680 lastActiveBlock = null;

	public ShapeNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
		super(nodeId, graph);
		inputPins.add(new Pin("Position", class_2338.class, alloc.next()));
		outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
	}

	@Override
	public Object compute() {
		Object input = GraphUtils.evaluateInput(this, 0, graph);

		if (input instanceof class_2338 pos) {
			class_2680 block = Tool.getActiveBlock();
			if (block == null) return null;

			ChunkedBlockRegion region = new ChunkedBlockRegion();

			// With Separate XYZ off, all three sizes come from sizeXYZ, so a size of 8 passes dX =
			// dY = dZ = 8. The per-axis arrays keep their values and return when the box is ticked
			// again.
			float dX = separateXYZ ? sizeX[0] : sizeXYZ[0];
			float dY = separateXYZ ? sizeY[0] : sizeXYZ[0];
			float dZ = separateXYZ ? sizeZ[0] : sizeXYZ[0];
			boolean centerEven = true;
			// Only the disk and plane rasterizers take this Vector3i; the others take pos
			// directly.
			Vector3i origin = new Vector3i(pos.method_10263(), pos.method_10264(), pos.method_10260());

			switch (shapeType[0]) {
				case CUBOID -> CuboidRasterization.cuboid(region, block, pos, dX, dY, dZ, hollow, centerEven, rotation);
				case SPHERE -> SphereRasterization.sphere(region, block, pos, dX, dY, dZ, hollow, centerEven, Float.NEGATIVE_INFINITY, rotation);
				case CYLINDER -> CylinderRasterization.cylinder(region, block, pos, dX, dY, dZ, hollow, centerEven, rotation);
				case OCTAHEDRON -> OctahedronRasterization.octahedron(region, block, pos, dX, dY, dZ, hollow, centerEven, Float.NEGATIVE_INFINITY, rotation);
				case CONE -> ConeRasterization.cone(region, block, pos, dX, dY, dZ, hollow, centerEven, coneRounding[0], rotation);
				case PYRAMID -> PyramidRasterization.pyramid(region, block, pos, dX, dY, dZ, hollow, centerEven, rotation);
				// Torus, disk and plane receive only dX and dZ, so dY and the Size Y slider have
				// no effect on them.
				case TORUS -> TorusRasterization.torus(region, block, pos, dX, dZ, hollow, centerEven, Float.NEGATIVE_INFINITY, ringH[0], ringV[0], rotation);
				// Disk and plane report each cell through a callback, which adds the active block
				// to the region one position at a time.
				case DISK -> DiskRasterization.disk(origin, dX, dZ, hollow, centerEven, rotation, (x, y, z) -> region.addBlock(x, y, z, block));
				case PLANE -> PlaneRasterization.plane(origin, dX, dZ, hollow, centerEven, rotation, (x, y, z) -> region.addBlock(x, y, z, block));
			}

			return region;
		}

		return null;
	}

	@Override
	public int categoryColor() {
		return GraphUtils.COLOR_CATEGORY_GENERATION;
	}

	@Override
	public String getName() {
		return "Shape";
	}

	@Override
	public void displayNodeImguiOptions() {
		GraphUtils.drawStandardNodeBody(this);
	}

	@Override
	public void displayToolImguiOptions() {
		DBToolsImGuiHelper.setupBorder();

		boolean changed = ImGuiHelper.combo("Shape", shapeType, SHAPE_NAMES);

		// ImGui.checkbox receives a plain boolean and returns true on a click, so the field is
		// flipped here by hand.
		if (ImGui.checkbox("Separate XYZ", separateXYZ)) { separateXYZ = !separateXYZ; changed = true; }

		if (separateXYZ) {
			// Every size slider is limited to 1 through 128 and is shown with no decimals.
			changed |= ImGui.sliderFloat("Size X", sizeX, 1f, 128f, "%.0f");
			changed |= ImGui.sliderFloat("Size Y", sizeY, 1f, 128f, "%.0f");
			changed |= ImGui.sliderFloat("Size Z", sizeZ, 1f, 128f, "%.0f");
		} else {
			changed |= ImGui.sliderFloat("Size", sizeXYZ, 1f, 128f, "%.0f");
		}

		// Shape-specific sliders appear only for their own shape, but their values persist and are
		// copied even while hidden.
		if (shapeType[0] == CONE) {
			changed |= ImGui.sliderFloat("Rounding", coneRounding, 0f, 1f, "%.2f");
		}

		if (shapeType[0] == TORUS) {
			changed |= ImGui.sliderFloat("Ring H", ringH, 1f, 64f, "%.0f");
			changed |= ImGui.sliderFloat("Ring V", ringV, 1f, 64f, "%.0f");
		}

		if (ImGui.checkbox("Hollow", hollow)) { hollow = !hollow; changed = true; }

		ImGuiHelper.separatorWithText("Rotation");
		changed |= ImGui.sliderFloat("Yaw", rotYaw, -180f, 180f, "%.0f");
		changed |= ImGui.sliderFloat("Pitch", rotPitch, -180f, 180f, "%.0f");
		changed |= ImGui.sliderFloat("Roll", rotRoll, -180f, 180f, "%.0f");

		DBToolsImGuiHelper.finishBorder();

		// The quaternion is rebuilt before markDirty so that the recompute sees the new angles.
		// For example, yaw 90, pitch 0 and roll 0 become pi/2 radians about Y, with rotations
		// applied in Y, X, Z order.
		if (changed) {
			rotation.identity();
			rotation.rotateYXZ(
					(float) Math.toRadians(rotYaw[0]),
					(float) Math.toRadians(rotPitch[0]),
					(float) Math.toRadians(rotRoll[0])
			);
			markDirty();
			graph.markDownstreamDirty(this);
		}
	}

	@Override
	public UserAction.ActionResult callAction(UserAction action, Object object) {
		return UserAction.ActionResult.NOT_HANDLED;
	}

	@Override
	public void copyStateInto(GraphNode target) {
		if (target instanceof ShapeNode t) {
			// Copies every setting, including the already derived quaternion, so the target needs
			// no panel change to get the same rotation. Nothing is marked dirty here.
			t.shapeType[0] = this.shapeType[0];
			t.separateXYZ = this.separateXYZ;
			t.sizeXYZ[0] = this.sizeXYZ[0];
			t.sizeX[0] = this.sizeX[0];
			t.sizeY[0] = this.sizeY[0];
			t.sizeZ[0] = this.sizeZ[0];
			t.hollow = this.hollow;
			t.coneRounding[0] = this.coneRounding[0];
			t.ringH[0] = this.ringH[0];
			t.ringV[0] = this.ringV[0];
			t.rotYaw[0] = this.rotYaw[0];
			t.rotPitch[0] = this.rotPitch[0];
			t.rotRoll[0] = this.rotRoll[0];
			t.rotation.set(this.rotation);
		}
	}

	@Override
	public void render(AxiomWorldRenderContext rc) {
		class_2680 now = Tool.getActiveBlock();
		// When the active block becomes null, the node is still marked dirty, and compute then
		// returns null.
		if (now != lastActiveBlock) {
			lastActiveBlock = now;
			markDirty();
			graph.markDownstreamDirty(this);
		}
	}
}
