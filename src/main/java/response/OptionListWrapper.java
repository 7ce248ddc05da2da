/*
 * API result carrying a list of code and label options.
 */
package response;

import java.util.ArrayList;
import model.SimpleOption;

public class OptionListWrapper extends ApiResponse {
   public ArrayList<SimpleOption> options = new ArrayList<SimpleOption>();
}
