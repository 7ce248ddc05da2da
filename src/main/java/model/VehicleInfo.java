/*
 * Message fields: id, title, content, creation time and an integer status.
 */
package model;

public class VehicleInfo {
	public String  messageId = "";
	public String title = "";
	public String content = ""; 
	public String createTime = "";
	public int status;
}
