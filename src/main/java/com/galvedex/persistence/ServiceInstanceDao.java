package com.galvedex.persistence;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;

import java.util.List;

/**
 * Service instances, looked up per service, by uuid, or by type.
 */
public interface ServiceInstanceDao extends GenericDAO<ServiceInstance> {

	/**
	 * To get the list of service instance UUID for the Service Id given
	 * 
	 * @param serviceID
	 *            service id to search instances by
	 * @return List<String> list of instance UUID
	 */
	List<String> getServiceInstanceUUID(Long serviceID);

	/**
	 * 
	 * To get service instance by service id
	 * 
	 * @param serviceID
	 *            service Id
	 * @return For all search param,list of service instance
	 */
	List<ServiceInstance> getAllServiceInstance(Long serviceID);

	/**
	 * 
	 * To get service instance based on uuid
	 * 
	 * @param uuid
	 *            of service instance
	 * @return Service Instance
	 */
	ServiceInstance getServiceInstance(String uuid);

	/**
	 * 
	 * To get service instance id from uuid
	 * 
	 * @param uuid
	 *            of service instance
	 * @return id of the service instance
	 */
	Long getInstanceId(String uuid);

	/**
	 * 
	 * To get all list of service instance
	 * 
	 * @return List<ServiceInstance>
	 */
	List<ServiceInstance> getAllServiceInstances();

	/**
	 * To get all list of service instance by category and service type
	 * 
	 * @param categoryType
	 * @param type
	 * @return
	 */
	List<ServiceInstance> getAllServiceInstances(String categoryType, String type);

	/**
	 * To get the instance count
	 * 
	 * @param serviceId
	 * @return
	 */
	Long getServiceInstanceCount(Long serviceId);

	/**
	 * To get the list of instances for a give service
	 * 
	 * @param service
	 *            -- service for which the instances needed
	 * @return by order created date
	 */
	public List<ServiceInstance> getAllServiceInstances(Service service);

	/**
	 * The type string filters the instances returned.
	 */
	public List<ServiceInstance> getServiceInstanceByType(String type);

	/**
	 * Returns the same kind of result as getServiceInstance(String).
	 */
	ServiceInstance getInstanceByUUID(String uuid);

}
