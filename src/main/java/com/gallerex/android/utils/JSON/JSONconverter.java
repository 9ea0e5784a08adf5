package com.gallerex.android.utils.JSON;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Basic json class for convert object to json string and for fill object from json string
 * 
 *
 */
public abstract class JSONconverter {

	public JSONconverter(){
		
	}
	
	/**
	 * get json string from current object
	 * @param clz
	 * @return
	 */
	public String buildJSONobject(Class clz){
        // Gson writes the fields of clz, so pass the concrete class; a superclass leaves subclass
        // fields out. Null fields are omitted.
        final Gson gson = new GsonBuilder().create();
        
        return gson.toJson(this, clz);
	}
	
	/**
	 * A null json gives null; malformed json throws Gson's JsonSyntaxException.
	 */
	public static <T> T fromJSON(String json, Class<T> clz){
		Gson g = new GsonBuilder().create();
		
		T obj = g.fromJson(json, clz);
		return obj;
	}
}
