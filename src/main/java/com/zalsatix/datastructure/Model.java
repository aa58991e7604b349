package com.zalsatix.datastructure;

import java.io.Serializable;

/**
 * Content held by a tree Node (Page, Tile, Tiles, LiveStream, Chat); saved with the tree.
 */
public interface Model extends Serializable {

	void setNode(Node node);

	Node getNode();

	void scaleImages();
}
