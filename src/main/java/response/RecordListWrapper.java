package response;

import java.util.ArrayList;
import model.BankAccount;

public class RecordListWrapper extends ApiResponse {
   public int status;
   public ArrayList<BankAccount> records = new ArrayList<BankAccount>();
}
