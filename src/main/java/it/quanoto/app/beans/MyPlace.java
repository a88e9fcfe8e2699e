package it.quanoto.app.beans;

import java.util.HashMap;
import java.util.Map;

public class MyPlace {
	private String id;
	private String name;
	private String category;
	
	/*get and set are not defined for additional attributes*/
	private Map<String, Object> map;
	/**
	 * map is created here, so it is never null on an instance built with this constructor.
	 */
	public MyPlace(){
		map = new HashMap<String, Object>();
	}
	
	
	
}
