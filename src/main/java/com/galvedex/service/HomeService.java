package com.galvedex.service;

import com.galvedex.model.HomeObject;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The order of the steps in getUserHomeObjectList matters, because the first step that matches
 * decides the result.
 */
public interface HomeService {

	/**
	 * 	 1. If the user has a HomeObject1 associated with it, then show only HomeObject1
  	 * 
  	 * 2. Else if any HomeObject2 is associated with tenant, then show only HomeObject2
  	 * 
  	 * 3. Else if any HomeObject3 is associated with user then show all the HomeObject3's associated with user
  	 * 
  	 * 4. Else if any HomeObject4 is applicable when account is Enterprise Account where all Home Objects must have an entitlement
  	 * 
  	 * 5. Else HomeObject5 is to be used
	 * @param tenant
	 * @param user
	 */
	public List<HashMap<String, String>> getUserHomeObjectList(Tenant tenant, User user);
	
	/**
	 * Use getUserHomeObjectList instead of this deprecated method.
	 */
	@Deprecated
	public HomeObject getHomeObject(Tenant tenant, User user, Date date);
}
