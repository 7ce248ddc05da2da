/*
 * API result carrying dictionary entries, an empty list by default.
 */
package response;

import java.util.ArrayList;
import model.DictEntry;

public class DictEntryListWrapper extends ApiResponse {
   public ArrayList<DictEntry> entries = new ArrayList<DictEntry>();
}
