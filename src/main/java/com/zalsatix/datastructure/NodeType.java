package com.zalsatix.datastructure;

/**
 * Kind of a tree node; the name is also used as the link type of a node id.
 */
public enum NodeType {
	Root, Page, Tile, TileList, LiveStream, Chat
}
