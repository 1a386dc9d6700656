/*
 * Single-method factory that builds a node subclass from a node id, a source of pin ids and the
 * owning graph; NodeRegistry entries and Graph.createGraphNode use it.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Creates a {@link GraphNode} with the given node id, pin allocator and graph. */
@Environment(value=EnvType.CLIENT)
public interface GraphNodeFactory {
     /**
      * Graph passes a fresh node id and its allocatePinId method, so every pin the node requests
      * gets an id unique within the graph.
      */
     GraphNode create(int id, Graph.PinAllocator pins, Graph graph);
}
