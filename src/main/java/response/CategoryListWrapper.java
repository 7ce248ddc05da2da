/*
 * API result carrying a list of Area nodes, empty by default.
 */
package response;

import java.util.ArrayList;
import model.Area;

public class CategoryListWrapper extends ApiResponse {
	public ArrayList<Area> areas = new ArrayList<Area>();
}
