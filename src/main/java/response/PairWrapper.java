package response;

public class PairWrapper extends ApiResponse {
	public String  first="";
	public String  second="";
}
