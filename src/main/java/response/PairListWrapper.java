/*
 * API result carrying a list of key and value pairs.
 */
package response;

import java.util.ArrayList;
import model.KeyValuePair;

public class PairListWrapper extends ApiResponse {
   public ArrayList<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
}
