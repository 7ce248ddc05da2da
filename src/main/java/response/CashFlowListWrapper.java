/*
 * API result with a list of cash-flow records and a count.
 */
package response;

import java.util.ArrayList;
import model.CashFlowRecord;

public class CashFlowListWrapper extends ApiResponse {
	 public ArrayList<CashFlowRecord> cashFlows=new ArrayList<CashFlowRecord>();
	 public int count=0;
}
