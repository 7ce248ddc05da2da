/*
 * Holds a location with contact details and coordinates, and resolves its areaId or areaName
 * against a tree of Area nodes.
 */
package model;

import java.util.ArrayList;

public class CategoryItem {
	public  String areaId = "";
	public String areaName = "";
	public String address = "";
	public String contactName = "";
	public String contactPhone = "";
	public double latitude;
	public double longitude;
	public CategoryItem() {
		
	}

	// Searches up to three levels of the area tree for the node with this item's areaId
	public Area findAreaNode(ArrayList<Area> areas) {
		// A null list or an empty areaId returns null without searching; otherwise the first match
		// in depth-first order wins.
		if (areas != null && areaId.length() > 0) {
			for (int i = 0; i < areas.size(); i++) {
				Area node = areas.get(i);
				if (node.areaId.equals(areaId)) {
					return node;
				} else {
					for (int j = 0; j < node.children.size(); j++) {
						Area node2 = node.children.get(j);
						if (node2.areaId.equals(areaId)) {
							return node2;
						} else {
							for (int k = 0; k < node2.children.size(); k++) {
								Area node3 = node2.children.get(k);
								if (node3.areaId.equals(areaId)) {
									return node3;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	public String getStreetAddress() {
		// An address that begins with areaName yields only the rest; an empty areaName matches
		// every address, so the whole address is returned.
		if (address.startsWith(areaName)) {
			return address.substring(areaName.length());
		} else {
			return address;
		}
	}

	public String stripProvince(ArrayList<Area> areas) {
		// Strips the first top-level fullName that is a strict prefix of areaName, while an exact
		// match is kept whole; areas must not be null.
		for (int i = 0; i < areas.size(); i++) {
			String code2 = areas.get(i).fullName;
			if (areaName.startsWith(code2) && !areaName.equals(code2)) {
				return areaName.substring(code2.length());
			}
		}
		return areaName;
	}
}
