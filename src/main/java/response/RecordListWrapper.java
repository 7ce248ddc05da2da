/*
 * API result with a count and a list of BankAccount entries.
 */
package response;

import java.util.ArrayList;
import model.BankAccount;

public class RecordListWrapper extends ApiResponse {
   public int count;
   public ArrayList<BankAccount> accounts = new ArrayList<BankAccount>();
}
