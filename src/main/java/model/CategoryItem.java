package model;

import java.util.ArrayList;

public class CategoryItem {
	public  String code = ""; 
	public String parentCode = "";
	public String fullCode = "";
	public String name = "";
	public String description = "";
	public double lowerBound;
	public double upperBound;
	public CategoryItem() {
		
	}

	// Searches up to three levels of the area tree for the node with this item's code
	public Area findNodeByCode(ArrayList<Area> areas) {
		if (areas != null && code.length() > 0) {
			for (int i = 0; i < areas.size(); i++) {
				Area node = areas.get(i);
				if (node.areaId.equals(code)) {
					return node;
				} else {
					for (int j = 0; j < node.children.size(); j++) {
						Area node2 = node.children.get(j);
						if (node2.areaId.equals(code)) {
							return node2;
						} else {
							for (int k = 0; k < node2.children.size(); k++) {
								Area node3 = node2.children.get(k);
								if (node3.areaId.equals(code)) {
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

	public String getRelativeCode() {
		if (fullCode.startsWith(parentCode)) {
			return fullCode.substring(parentCode.length());
		} else {
			return fullCode;
		}
	}

	public String stripParentCode(ArrayList<Area> areas) {
		for (int i = 0; i < areas.size(); i++) {
			String code2 = areas.get(i).fullName;
			if (parentCode.startsWith(code2) && !parentCode.equals(code2)) {
				return parentCode.substring(code2.length());
			}
		}
		return parentCode;
	}
}
