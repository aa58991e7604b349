/*
 * Represents one square on a page: its identity, image, link target, layout flags and a viewer
 * count, with a tree node as parent that the owning page assigns. A square can be built from a
 * Tile or copied from another square. scaleImages rewrites its image path in place, either to an
 * absolute address or to a name for the screen width. The viewer count arrives asynchronously
 * through fetchTotalNumberOfViews, or is set directly, and is stored as text.
 */
package com.zalsatix.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("serial")
public class Square implements Serializable {
    
	private String _id;
	private String image;
	private String title;
	private String linkTo;
	
	private String linkToId;
	private Boolean showName;
	private Boolean wideSquare;
	private Boolean orderFirst;

	private String linkId;
    
    
	/**
	 * Set when the owning page passes its node to its squares, and left out of equality.
	 */
	private Node parent;

	private String totalNumberOfViewers;
	private boolean markedAsNew;
	
	private static final String TAG = Square.class.getName();
	
	private String dynamicManifestUrl;

	public Square() {
	}
	
	/**
	 * A square built from a tile links to the kind tile, has no link ids, and is neither wide nor
	 * ordered first. So getId and getLinkId both return the tile's id.
	 */
	public Square(Tile tile) {
		this._id = tile.getId();
		this.image = tile.getImageUrl();
		this.title = tile.getTitle();
		this.linkTo = "tile";
		this.showName = tile.showName();
		this.wideSquare = orderFirst = false;
		this.dynamicManifestUrl = null;
	}
	
	/**
	 * Copies the identity, link, layout, parent and manifest fields. In the copy, the viewer count
	 * and the new marker start at their defaults.
	 */
	public Square(Square square) {
		this._id = square._id;
		this.image = square.image;
		this.title = square.title;
		this.linkTo = square.linkTo;
		this.linkToId = square.linkToId;
		this.showName = square.showName;

        this.wideSquare = square.wideSquare;
        this.orderFirst = square.orderFirst;

		this.linkId = square.linkId;
		this.parent = square.parent;
		this.dynamicManifestUrl = square.dynamicManifestUrl;
	}

	/**
	 * Tries the stored id, then the link-to id, then the link id, and returns null only when all
	 * three are null. An empty string counts as present here, unlike in getLinkId.
	 */
	public String getId() {
	    if (_id != null) {
	        return _id;
	    }
	    if (linkToId != null) {
	        return linkToId;
	    }
	    if (linkId != null) {
	        return linkId;
	    }
	    
	    return null;
	}

	public Boolean isWideSquare() {
		return wideSquare == null ? false : wideSquare;
	}

    public Boolean isOrderFirst() {
        return orderFirst == null ? false : orderFirst;
    }

	public String getImageUrl() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getLinkto() {
		return linkTo;
	}

	public String getLinkToId() {
		return linkToId;
	}
	
	public String getTotalNumberOfViewers() {
		return totalNumberOfViewers;
	}
	
	/**
	 * Any non-null manifest URL, even an empty one, makes the square dynamic.
	 */
	public boolean isDynamicSquare() {
		if (dynamicManifestUrl != null)
			return true;
		else
			return false;
	}

	public String getDynamicManifestUrl() {
		return dynamicManifestUrl;
	}

	/**
	 * Prefers the link id over the stored id, the reverse of getId. With _id a and linkId b, this
	 * gives b while getId gives a.
	 */
	public String getLinkId() {
		if ((linkId != null) && !linkId.isEmpty())
			return linkId;
		else
			return _id;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public Boolean showName() {
		return showName;
	}

    @Override
    public String toString() {
        return "Square " + linkId;
    }
    
    @Override
    public boolean equals(Object rhsObject) {
        // Fields are compared null-safely, so two squares that both lack, for example, a viewer
        // count are equal when the rest matches.
        if (rhsObject instanceof Square) {
            try {
                Square square = (Square) rhsObject;

                if (!Objects.equals(square.getId(), this.getId()))
                    return false;
                       
                if (square.isWideSquare() != this.isWideSquare())
                    return false;
                
                if (square.isOrderFirst() != this.isOrderFirst())
                    return false;
                
                if (!Objects.equals(square.getImageUrl(), this.getImageUrl()))
                    return false;
                
                if (!Objects.equals(square.showName(), this.showName()))
                    return false;
                
                if (!Objects.equals(square.getLinkto(), this.getLinkto()))
                    return false;
                
                if (!Objects.equals(square.getLinkToId(), this.getLinkToId()))
                    return false;
                
                if (!Objects.equals(square.getLinkId(), this.getLinkId()))
                    return false;
                
                if (!Objects.equals(square.getTitle(), this.getTitle()))
                    return false;
                
                if (!Objects.equals(square.getTotalNumberOfViewers(), this.getTotalNumberOfViewers()))
                    return false;
                
                if (square.isMarkedAsNew() != this.isMarkedAsNew())
                    return false;
                
                if (square.isDynamicSquare() != this.isDynamicSquare())
                    return false;
            } catch (Exception e) {
                // nothing above throws, each field being compared null-safely
                return false;    
            }

            return true;
        }

        return false;
    }

	/**
	 * Sends the request with the raw link id, without getLinkId's fallback. Only a successful
	 * response updates the count. The error and queue callbacks do nothing, so any earlier value
	 * stays in place.
	 */
	public void fetchTotalNumberOfViews() {
		IliApplication.getInstance().getIliRequester()
				.getLivestreamTotalViews(linkId, new NetworkResponseHandler<Long>() {
				    
					@Override
					public void onSuccess(Long result) {
					    handleFetchTotalNumberOfViews(result);
					}

					@Override
					public void handleCommonErrorBehaviour() {
					}

					@Override
					public void onRequestAddedToQueue(int requestPosition) {
					}
				});
	}
	
	private void handleFetchTotalNumberOfViews(Long result) {
		// String.valueOf renders a null Long as the text null, so that text would be stored.
		totalNumberOfViewers = String.valueOf(result);
	}
	
	public void scaleImages(Context context) {
		DisplayMetrics displayMetrics = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		int pixelWidth = displayMetrics.widthPixels;
		boolean startsWithIli = false;
		// A path beginning with /img/ is made absolute, and the width step below then skips it, so
		// such an image keeps its file name.
		if ( (this.image != null) && (this.image.startsWith("/img/")) ) {
			this.image = "http://www.media-host.example" + this.image;
			startsWithIli = true;
		}
			
		// append the screen width before the file extension
		if ( (this.image != null) && !this.image.isEmpty()
				&& !startsWithIli) {
			// Only the width is inserted and the height after the x stays empty. With widthPixels
			// 720, logo.png becomes logo_720x.png. A name with no dot is unchanged, and a second
			// call adds a second suffix.
			int lastIndex = this.image.lastIndexOf(".");
			if (lastIndex >= 0) {
				this.image = this.image.substring(0, lastIndex) +
					"_" + pixelWidth + "x" +
					this.image.substring(lastIndex);
			}
		}
	}
	public void setTotalNumberOfViewers(long totalNumberOfViewers) {
		this.totalNumberOfViewers = "" + totalNumberOfViewers;
	}
	

	public void setMarkedAsNew(boolean newSquare) {
		this.markedAsNew = newSquare;
	}

	public boolean isMarkedAsNew() {
		return markedAsNew;
	}
}
