/*
 * Builds and stores the app's content tree from a JSON server response. The constructor parses the
 * member profile and then each main-menu page, turning its squares into tile, live stream, chat
 * and tile-list nodes. Page-to-page links are recorded in a set that attachPages resolves once all
 * pages exist. A linked page is then a child of both the root and the linking page, which is why
 * the searches keep a visited set. The tree is saved to and read from one per-app file through
 * Java serialization, and Visitor walks it from the root.
 */
package com.zalsatix.datastructure;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Chat;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Settings;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class Tree implements Serializable {

	public static final long serialVersionUID = 1;
	private static final String TAG = "AllMenuDataTree";
	private Node root;
	private Profile profile;
	private Settings settings;
	private String timeStamp;
	/**
	 * Only pages that arrived wrapped in a "page" object are added here, in parse order; pages
	 * parsed from a bare object are left out.
	 */
	private ArrayList<Node> pagesNodes;

	/**
	 * enqueue pushes onto the front and start polls from the front, so the queue acts as a stack
	 * and the most recently queued node is handled next. There is no visited set, so a page linked
	 * from several parents is visited once for each path that reaches it.
	 */
	public static abstract class Visitor implements Serializable {

		public static final long serialVersionUID = 1;
		private LinkedList<Node> queue;

		public Visitor() {
			queue = new LinkedList<Node>();
		}

		public final void enqueue(Node node) {
			queue.push(node);
		}

		/**
		 * Each node's children are queued before visit(node) runs on that node.
		 */
		protected final void start() {
			while (!queue.isEmpty()) {
				Node node = queue.poll();
				node.visit(this);
				visit(node);
			}
		}

		public abstract void visit(Node node);

		public final void reset() {
			queue.clear();
		}
	}

	public Tree() {
		root = null;
		timeStamp = null;
		pagesNodes = new ArrayList<Node>();
	}

	public Tree(String jsonResponse) {

		// An empty "emoticons" string is turned into an empty array so it can be parsed.
		if (jsonResponse.contains("\"emoticons\":\"\"")) {
			jsonResponse = jsonResponse.replace("\"emoticons\":\"\"", "\"emoticons\":[]");
		}

		JsonParser jsonParser = new JsonParser();
		// The cast requires the response to be a JSON object; its "serverUTCtime",
		// "member_details" and "main_menu" members are read below.
		JsonObject rootObj = (JsonObject) jsonParser.parse(jsonResponse);

		root = new Node("", "", NodeType.Root);
		pagesNodes = new ArrayList<Node>();
		/* Set Time Stamp */
		timeStamp = rootObj.getAsJsonPrimitive("serverUTCtime").getAsString();

		// Each entry is {linking page Node, linked page id}. Arrays compare by identity, so the
		// set keeps repeated links as separate entries.
		HashSet<Object[]> pageLinks = new HashSet<Object[]>();
		Gson gson = IliApplication.gson();

		parseProfile(rootObj, gson);
		/* 1. Parse All Pages, Collecting Links Between Pages */
		for (JsonElement pageJson : rootObj.getAsJsonArray("main_menu")) {
			if (pageJson.isJsonObject()) {
				parsePage(root, pageJson.getAsJsonObject(), pageLinks, gson);
			}
		}

		// The last home page found wins, because the loop does not stop early. Without a home page
		// the first child is used, and child order comes from a HashMap, not from "main_menu".
		// Every root child at this point was made by parsePage, so the Page casts hold.
		List<Node> mainMenuNodesList = root.getChildren();

		String bannerColor = null;
		IliPreferencesManager prefManager = IliApplication.getInstance().getPreferencesManager();
		if (mainMenuNodesList != null) {
			for (Node node : mainMenuNodesList) {
				Page pageModel = (Page) node.getModel();
				if (pageModel != null && pageModel.isHome()) {
					bannerColor = pageModel.getBannerColor();
				}
			}
			if (bannerColor == null && !mainMenuNodesList.isEmpty()) {
				bannerColor = ((Page) (mainMenuNodesList.get(0)).getModel()).getBannerColor();
			}
			if (bannerColor != null) {
				prefManager.setBannerColor(bannerColor);
			}
		}
		/* 2. Attach Linked Pages */
		attachPages(pageLinks);

	}

	/**
	 * Linked ids are looked up only among the root's direct children, the main-menu pages; for
	 * example {page3 node, "9"} looks for "page9". A found page is added under the linking page as
	 * well, and its parent pointer moves there. Otherwise the square is dropped from the linking
	 * page's model under both the "page" and "menu" types.
	 */
	public void attachPages(HashSet<Object[]> pageLinks) {
		for (Object[] link : pageLinks) {
			Node parent = (Node) link[0];
			String id = (String) link[1];
			Node child = root.getChild(id, "page");

			if (child != null) {
				parent.addChild(child);
			} else {
				Page pageModel = (Page) parent.getModel();
				pageModel.removeSquare(id, "page");
				pageModel.removeSquare(id, "menu");
			}
		}
	}

	/**
	 * A wrapped {"page": {...}} object is parsed as a full Page and listed in pagesNodes; a bare
	 * object is parsed only as PageData. Squares are matched in order: tile first, so a tile
	 * square that carries data still becomes a plain tile. Next come squares with data. Then come
	 * page or menu links, which are only recorded. Anything else is logged and skipped.
	 */
	public void parsePage(Node parent, JsonObject pageJson, HashSet<Object[]> pageLinks, Gson gson) {
		Page page;

		int pageNodeType = 0;

		/* Page data is either wrapped in a "page" object or given directly */
		if (pageJson.has("page")) {
			page = gson.fromJson(pageJson, Page.class);
			pageNodeType = 0;
		} else {
			page = new Page();
			page.setPage(gson.fromJson(pageJson, Page.PageData.class));
			pageNodeType = 1;
		}
		page.scaleImages();
		/* Create Page Node And Add It To Its Parent Node */
		Node pageNode = new Node(page.getId(), "page", page);
		parent.addChild(pageNode);
		if (pageNodeType == 0) {
			pagesNodes.add(pageNode);
		}

		JsonObject pageObject = pageJson.has("page") ? pageJson.getAsJsonObject("page") : pageJson;
		// Both page shapes must carry a "squares" array, which is read from the inner object when
		// the page is wrapped.
		JsonArray squareList = pageObject.getAsJsonArray("squares");

		/* Parse Squares */

		for (JsonElement squareJson : squareList) {
			/* If link is a tile, parse it */
			JsonObject sqObject = (JsonObject) squareJson;
			if ("tile".equalsIgnoreCase(sqObject.getAsJsonPrimitive("linkTo").getAsString())) {
				Tile tile = gson.fromJson(squareJson, Tile.class);

				/* set its id and its linkTo from the square's link attributes */
				tile.setId(sqObject.getAsJsonPrimitive("linkId").getAsString());
				tile.setLinkTo(sqObject.getAsJsonPrimitive("linkToId").getAsString());

				tile.scaleImages();
				// The node id is "tile" plus the square's linkId set above.
				Node node = new Node(tile.getId(), "tile", tile);
				pageNode.addChild(node);
				continue;
			}

			/* If square includes data, then it is Live Chat or Tile List or Live Stream */
			if (sqObject.get("data") != null) {
				// linkTo keeps its case here, but parseSquareData compares it case-sensitively
				// with "livestream" and "chat". Any other value, including other casings of those
				// two, is parsed as a tile list.
				String linkTo = sqObject.getAsJsonPrimitive("linkTo").getAsString();
				parseSquareData(sqObject.getAsJsonObject("data"), linkTo, pageNode, gson, sqObject.get("title").getAsString(), pageLinks);
				continue;
			}

			/* If Page links to a page or menu, record the link so the two pages are attached later */
			if ("page".equalsIgnoreCase(sqObject.getAsJsonPrimitive("linkTo").getAsString()) || "menu".equalsIgnoreCase(sqObject.getAsJsonPrimitive("linkTo").getAsString())) {
				pageLinks.add(new Object[] { pageNode, sqObject.getAsJsonPrimitive("linkId").getAsString() });
				continue;
			}

			Log.e("UNKNOWN PARSING", squareJson.toString());
		}


	}

	/**
	 * Only the first entry of "member_details" is used. A missing or empty array throws inside the
	 * try, which only prints the error and leaves profile unchanged.
	 */
	public void parseProfile(JsonObject rootObj, Gson gson) {
		JsonArray profileJSONArray = rootObj.getAsJsonArray("member_details");
		try {
			boolean isObject = profileJSONArray.get(0).isJsonObject();
			if (isObject) {
				profile = gson.fromJson(profileJSONArray.get(0).getAsJsonObject(), Profile.class);
				Log.e("----Tree: Parse profile", "fn: " + profile.getFirstName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages found inside a live stream are parsed under the stream node and may add links to the
	 * same pageLinks set, so attachPages resolves those links too.
	 */
	public void parseSquareData(JsonObject dataJson, String linkTo, Node parent, Gson gson, String title, HashSet<Object[]> pageLinks) {

		/* Data Missing Cancel Parsing */
		if (dataJson == null) {
			return;
		}

		/* Create Model Object Whether It Is A Live Stream, Tile List, or Chat */
		if ("livestream".equals(linkTo)) {
			LiveStream liveStream = gson.fromJson(dataJson, LiveStream.class);
			Node node = new Node(liveStream.getId(), linkTo, liveStream);
			parent.addChild(node);

			/* Add All Squares In Inside Live Stream */
			Square[] streamSquares = liveStream.getStreamSquares();

			if (streamSquares != null) {
				// streamSquares[i] is matched to the raw "streamSquare" JSON array by index, so
				// both must list squares in the same order.
				for (int i = 0; i < streamSquares.length; i++) {
					if (streamSquares[i] == null) {
						continue;
					}

					/* Add A Tile */
					if ("tile".equals(streamSquares[i].getLinkto())) {
						Tile tile = new Tile();
						tile.setId(streamSquares[i].getLinkId());
						tile.setLinkTo(streamSquares[i].getLinkToId());
						tile.scaleImages();
						tile.setTitle(streamSquares[i].getTitle());
						Node innerSquareNode = new Node(tile.getId(), "tile", tile);
						node.addChild(innerSquareNode);
					}
					/* Add A Page */
					else if ("menu".equalsIgnoreCase(streamSquares[i].getLinkto()) || "page".equalsIgnoreCase(streamSquares[i].getLinkto())) {
						JsonObject innerSquareDataJson = dataJson.getAsJsonArray("streamSquare").get(i).getAsJsonObject().getAsJsonObject("data");
						parsePage(node, innerSquareDataJson, pageLinks, gson);
					}
					/* Parse As A Trivial Square */
					else {
						JsonObject innerSquareDataJson = dataJson.getAsJsonArray("streamSquare").get(i).getAsJsonObject().getAsJsonObject("data");
						parseSquareData(innerSquareDataJson, streamSquares[i].getLinkto(), node, gson, streamSquares[i].getTitle(), pageLinks);
					}
				}
			}
		} else if ("chat".equals(linkTo)) {
			Chat chat = gson.fromJson(dataJson, Chat.class);
			Node node = new Node(chat.get_id(), linkTo, chat);
			parent.addChild(node);
		} else {
			// Any linkTo other than "livestream" or "chat" lands here. The tile list takes its
			// title from the enclosing square, and each tile gets a child node with the id "tile"
			// plus its own id.
			Tiles tileList = gson.fromJson(dataJson, Tiles.class);
			tileList.scaleImages();

			tileList.setTitle(title);

			Node node = new Node(tileList.getId(), linkTo, tileList);
			parent.addChild(node);

			for (Tile tile : tileList.getTilesList()) {
				Node tileNode = new Node(tile.getId(), "tile", tile);
				node.addChild(tileNode);

				tile.scaleImages();
			}
		}

	}

	/**
	 * @return the profile
	 */
	public Profile getProfile() {
		return profile;
	}

	/**
	 * Reports whether the image URL changed, comparing trimmed values: " a.png" against "a.png"
	 * counts as unchanged, and null against any URL counts as changed. The current profile must be
	 * non-null, because its URL is read before it is replaced.
	 */
	public boolean setProfile(Profile profile) {
		boolean isImageUpdated = false;
		if (profile.getImageURL() != null && this.profile.getImageURL() != null) {
			isImageUpdated = !this.profile.getImageURL().trim().equals(profile.getImageURL().trim());
		} else if (profile.getImageURL() == null && this.profile.getImageURL() != null) {
			isImageUpdated = true;
		} else if (profile.getImageURL() == null && this.profile.getImageURL() == null) {
			isImageUpdated = false;
		} else if (profile.getImageURL() != null && this.profile.getImageURL() == null) {
			isImageUpdated = true;
		}
		this.profile = profile;
		return isImageUpdated;
	}

	/**
	 * @return the settings
	 */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * @param settings
	 *            the settings to set
	 */
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	/**
	 * @return the timeStamp
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp
	 *            the timeStamp to set
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void saveTree() {
		Context applicationContext = IliApplication.getInstance().getApplicationContext();
		File pathOfDirectory = applicationContext.getFilesDir();
		saveTree(pathOfDirectory);
	}

	/**
	 * The old file is deleted and the whole tree is written by Java serialization, so every
	 * reachable Node, model, Profile and Settings must be serializable. An IOException, including
	 * a non-serializable object, is only logged, and the file may be left empty or partial.
	 */
	public void saveTree(File pathOfDirectory) {
		Log.d(TAG, "Saving tree...");
		// The same "ILI" + app id + ".data" name is built in deleteTree, checkExists, deleteFile
		// and readTree, so those must change together.
		String nameOfFile = "ILI" + IliApplication.getInstance().getPreferencesManager().getAppId() + ".data";

		try {
			File file = new File(pathOfDirectory, nameOfFile);

			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(file);
					ObjectOutputStream out = new ObjectOutputStream(fos)) {
				out.writeObject(this);
			}

		} catch (IOException i) {
			Log.e("IOEXCEPTION", i.toString(), i);
		}
	}

	public void deleteTree() {
		String nameOfFile = "ILI" + IliApplication.getInstance().getPreferencesManager().getAppId() + ".data";
		Context appContext = IliApplication.getInstance().getApplicationContext();
		File pathOfDirectory = appContext.getFilesDir();

		File file = new File(pathOfDirectory, nameOfFile);
		Log.i("Login", "entered delete tree");

		if (file.exists()) {
			Log.i("Login", "deleted tree object from files");
			file.delete();
		}

	}

	public static boolean checkExists(File pathOfDirectory) {
		String nameOfFile = "ILI" + IliApplication.getInstance().getPreferencesManager().getAppId() + ".data";
		File file = new File(pathOfDirectory, nameOfFile);
		return file.exists();
	}

	public static void deleteFile(File pathOfDirectory) {
		String nameOfFile = "ILI" + IliApplication.getInstance().getPreferencesManager().getAppId() + ".data";
		File file = new File(pathOfDirectory, nameOfFile);
		file.delete();
	}

	/**
	 * Returns null when the file is absent. On any read or class error, including a
	 * serialVersionUID mismatch, the file is deleted and null is returned.
	 */
	public static Tree readTree(File pathOfDirectory) {

		Tree tree = null;
		String nameOfFile = "ILI" + IliApplication.getInstance().getPreferencesManager().getAppId() + ".data";
		File file = new File(pathOfDirectory, nameOfFile);
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			tree = (Tree) ois.readObject();
		} catch (IOException e) {
			file.delete();
		} catch (ClassNotFoundException e) {
			file.delete();
		}
		return tree;
	}

	/**
	 * Adds under the first node found with the given id, searching depth-first.
	 */
	public boolean add(String id, Node node) {
		// Maintain a visited set, since linked pages can link back to each other
		HashSet<Node> visited = new HashSet<Node>();
		LinkedList<Node> current = new LinkedList<Node>();
		visited.add(root);
		current.push(root);
		Node currNode;

		while (!current.isEmpty()) {
			currNode = current.poll();
			if (currNode.getId().equals(id)) {
				currNode.addChild(node);
				return true;
			}

			for (Node child : currNode.getChildren()) {
				if (visited.add(child)) {
					current.push(child);
				}
			}
		}
		return false;
	}

	/**
	 * Unlike Node.getChild, this does not turn "menu" into "page", so ("5", "menu") searches for
	 * "menu5".
	 */
	public Node getNode(String id, String type) {
		return getNode((type.toLowerCase() + id));
	}

	public Node getNode(String nodeId) {
		return getNodeBFS(nodeId);
	}

	/**
	 * Breadth-first, so the match nearest the root is returned.
	 */
	public Node getNodeBFS(String nodeId) {
		// Maintain a visited set, since a page node can be linked from several parents
		HashSet<Node> visited = new HashSet<Node>();
		LinkedList<Node> list = new LinkedList<Node>();
		visited.add(root);
		list.addLast(root);

		while (!list.isEmpty()) {
			Node node = list.removeFirst();
			if (node.getId().equals(nodeId)) return node;
			for (Node neighbor : node.getChildren()) {
				if (!visited.contains(neighbor)) {
					visited.add(neighbor);
					list.addLast(neighbor);
				}
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when no node matches.
	 */
	public List<Node> getNodeListBFS(String nodeId) {
		// Maintain a visited set, since a page node can be linked from several parents
		HashSet<Node> visited = new HashSet<Node>();
		LinkedList<Node> list = new LinkedList<Node>();
		visited.add(root);
		list.addLast(root);
		List<Node> nodeList = new ArrayList<Node>();
		while (!list.isEmpty()) {
			Node node = list.removeFirst();
			if (node.getId().equals(nodeId)) nodeList.add(node);
			for (Node neighbor : node.getChildren()) {
				if (!visited.contains(neighbor)) {
					visited.add(neighbor);
					list.addLast(neighbor);
				}
			}
		}
		return nodeList.size() > 0 ? nodeList : null;
	}

	/**
	 * @return the pagesNodes
	 */
	public ArrayList<Node> getPagesNodes() {
		return pagesNodes;
	}

	/**
	 * @return the visiblePagesNodes
	 */
	public ArrayList<Node> getVisiblePagesNodes() {
		// Builds a new list on each call: hidden pages are dropped, and for right-to-left layouts
		// the order is reversed without changing pagesNodes.
		ArrayList<Node> visiblePagesNodes = new ArrayList<Node>();
		for (int i = 0; i < pagesNodes.size(); i++) {
			if (!((Page) (pagesNodes.get(i).getModel())).isHidden()) {
				visiblePagesNodes.add(pagesNodes.get(i));
			}
		}
		if (IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
			Collections.reverse(visiblePagesNodes);
		}
		return visiblePagesNodes;
	}

	/**
	 * @return the homeNode
	 */
	public Node getHomeNode() {
		// Main-menu pages are scanned in HashMap order. The first page flagged as home wins;
		// otherwise the first child is returned, or null when there are no pages.
		for (Node pageNode : root.getChildren()) {
			if (((Page) pageNode.getModel()).isHome()) {
				return pageNode;
			}
		}
		if (root.getChildren().size() > 0) {
			return root.getChildren().get(0);
		} else {
			return null;
		}

	}

	/**
	 * The path is rebuilt from parent pointers, so when a node has several holders, only the one
	 * it was last added to is updated.
	 */
	public void updateNode(Node oldChild, Node newChild) {
		// get the parent of the old child
		// remove the old child from the parent's children
		// add the new child
		// add the children of the old child to the new child

		newChild.removeChildren();

		Stack<String> stack = new Stack<String>();
		Node nodePointer = oldChild;

		// bottom of the stack is the node itself, top of the stack is its
		// ancestor directly below the root

		while (nodePointer != null && nodePointer.getType() != NodeType.Root) {
			stack.add(nodePointer.getId());
			nodePointer = nodePointer.getParent();
		}

		// traverse the stack to get to the parent, remove the old child from
		// the parent then add the new child

		Node parent = this.root;
		int stackSize = stack.size();

		// Example: oldChild tile7 under page3 gives the stack [tile7, page3]. page3 is popped to
		// reach it from the root, which leaves tile7 to be replaced inside page3.
		while (stackSize > 1) {
			parent = parent.getChild(stack.pop());
			stackSize = stack.size();
		}

		// A null or root oldChild leaves the stack empty, and nothing changes. newChild was
		// emptied first, so it ends with exactly the old children, and addChild moves their parent
		// pointers to newChild.
		if (stackSize == 1) {
			String nodeId = stack.pop();

			Node removed = parent.removeChild(nodeId);
			parent.addChild(newChild);

			for (Node child : removed.getChildren()) {
				newChild.addChild(child);
			}
		}
	}

	/**
	 * visit is called for the root too, after its children are queued.
	 */
	public void startVisitor(Visitor visitor) {
		visitor.enqueue(root);
		visitor.start();
	}

}
