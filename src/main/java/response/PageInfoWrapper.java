package response;

public class PageInfoWrapper extends ApiResponse {
   public int pageNo=0;
   public int pageSize=0;
   public int pageCount=0;
}
