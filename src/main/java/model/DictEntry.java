/*
 * Dictionary entry with a code, name, type and two values, converted to and from a JSONObject.
 */
package model;

import org.json.JSONObject;

public class DictEntry {
	public String code="";
	public String name="";
	public String type="";
	public String value="";
	public String secondaryValue="";
	public DictEntry() {
		
	}
	public DictEntry(JSONObject jo) {
		fromJsonObject(jo);
	}
	
	private void fromJsonObject(JSONObject jo) {
		// getString throws on a missing key, which ends parsing there, so later fields keep their
		// empty defaults.
		try {
			code=jo.getString("code");
			name = jo.getString("name");
			type = jo.getString("type");
			value = jo.getString("value");
			secondaryValue = jo.getString("value2");
		}catch(Exception e) {}
	}
	
    public JSONObject toJsonObject() {
    	JSONObject jo = new JSONObject();
    	try {
    		jo.put("code", this.code);
    		jo.put("name", this.name);
    		jo.put("type", this.type);
    		jo.put("value", this.value);
    		// Writes secondaryValue under value2, the same key fromJsonObject reads.
    		jo.put("value2", this.secondaryValue);
    	}catch(Exception e) {}
    	return jo;
    }
}
