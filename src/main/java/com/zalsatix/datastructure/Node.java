/*
 * Represents one entry of the content tree. Each node holds a model, a type chosen from the
 * model's class, an id made of a lowercase type prefix plus the model id, a parent link and
 * children keyed by id. Every id builder here turns "menu" into "page", so lookups by (id, type)
 * rebuild the same key the constructors made. addChild points the child's parent at the adding
 * node, so a node attached under a second parent keeps only the last one as its parent. visit
 * hands the direct children to a Tree.Visitor queue.
 */
package com.zalsatix.datastructure;

import android.util.Log;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Chat;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Node implements Serializable {

	public static final long serialVersionUID = 1;

	/**
	 * Keys are full ids such as "page12"; adding a child whose id is already present replaces the
	 * earlier child.
	 */
	private HashMap<String, Node> children;
	private Model model;
	private NodeType type;

	private String id;

	private Node parent;

	public Node(String id, String linkTo, NodeType nodeType) {
		// Example: id "12" with linkTo "menu" gives "page12"; "Tile" with "7" gives "tile7".
		this.id = (linkTo.equals("menu") ? "page" : linkTo).toLowerCase() + id;
		this.type = nodeType;
		children = new HashMap<String, Node>();
		parent = null;
	}

	public Node(String id, String linkTo, Model model) throws IllegalArgumentException {
		this.id = ("menu".equals(linkTo) ? "page" : linkTo).toLowerCase() + id;
		this.children = new HashMap<String, Node>();
		this.parent = null;
		setModel(model);
	}

	/**
	 * Only this node's parent pointer is set; the home node's children are not changed.
	 */
	public void setDefaultParent() {
		parent = IliApplication.getInstance().getCacheTree().getHomeNode();
	}

	/**
	 * The type is set inside each branch and the model only after them, so an unrecognised model
	 * throws before either field changes. A recognised model is then linked back to this node
	 * through setNode.
	 */
	public void setModel(Model newModel) throws IllegalArgumentException {
		if (newModel instanceof LiveStream) {
			this.type = NodeType.LiveStream;
		} else if (newModel instanceof Tile) {
			this.type = NodeType.Tile;
		} else if (newModel instanceof Page) {
			this.type = NodeType.Page;
		} else if (newModel instanceof Tiles) {
			this.type = NodeType.TileList;
		} else if (newModel instanceof Chat) {
			this.type = NodeType.Chat;
		}
		else {
			throw new IllegalArgumentException("Model is not of a recognizable type");
		}
		this.model = newModel;
		model.setNode(this);
	}

	public Model getModel() {
		return model;
	}

	public Node getParent() {
		return parent;
	}

	/**
	 * @return the nodeType
	 */
	public NodeType getType() {
		return type;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	public int getChildrenCount() {
		return children.size();
	}

	public void addChild(Node node) {
		node.parent = this;
		children.put(node.getId(), node);
	}

	public Node removeChild(String id, String type) {
		String realType = "menu".equals(type) ? "page" : type;
		return removeChild(realType.toLowerCase() + id);
	}
	
	public Node removeChild(String id) {
		return children.remove(id);
	}
	
	public Node removeChild(Node node) {
		if(node == null)
			return null;
		return removeChild(node.getId());
	}

	public void removeChildren() {
		children.clear();
	}

	public boolean hasChild(String id, String type) {
		String realType = "menu".equals(type) ? "page" : type;
		return children.containsKey(realType.toLowerCase() + id);
	}

	/**
	 * Returns a fresh list, so callers may add or remove children while iterating it; its order
	 * follows the HashMap, not insertion order.
	 */
	public List<Node> getChildren() {
		return new ArrayList<Node>(children.values());
	}

	public Node getChild(String id, String type) {
		String realType = "menu".equals(type) ? "page" : type;
		return children.get(realType.toLowerCase() + id);
	}
	
	public Node getChild(String nodeId) {
		return children.get(nodeId);
	}

	public void visit(Tree.Visitor visitor) {
		for (Node node : children.values()) {
			visitor.enqueue(node);
		}
	}

	/**
	 * The root carries no model, so it is recognised by its type and printed as "root".
	 */
	@Override
	public String toString() {
		if (model instanceof LiveStream) {
			return model.toString();
		} else if (model instanceof Tile) {
			return model.toString();
		} else if (model instanceof Page) {
			return model.toString();
		} else if (model instanceof Tiles) {
			return model.toString();
		} else if (type == NodeType.Chat) {
			return ((Chat) model).toString();
		} else {
			if (type != NodeType.Root) {
				Log.e("not type", model.getClass().getName());
				throw new IllegalArgumentException("Model is not of a recognizable type");
			} else {
				return "root";
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof Node)) return false;
		Node node = (Node) o;
		return this.getId().equals(node.getId());
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Example: NodeType.Tile with "7" gives "tile7"; a constant whose name lowercases to "menu"
	 * gets the "page" prefix, matching the constructors.
	 */
	public static String getNodeId(NodeType nodeType, String modelId) {
		String nodeIdPrefix = nodeType.name().toLowerCase();
		nodeIdPrefix = nodeIdPrefix.equals("menu") ? "page" : nodeIdPrefix;
		return nodeIdPrefix + modelId;
	}
}
