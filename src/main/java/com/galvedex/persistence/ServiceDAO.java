package com.galvedex.persistence;

import com.galvedex.model.Service;

import java.util.List;

/**
 * Services, looked up by name, uuid, type, adapter reference or category.
 */
public interface ServiceDAO extends GenericDAO<Service> {
	public List<String> getServiceUuids();

	/**
	 * Returns only the numeric id, not the entity.
	 */
	public Long getServiceId(String serviceUuid);

	public Service getServiceByUuid(String uuid);

	public List<Service> getAllServices();

	/**
	 * getService returns the one service with the given uuid, while getServiceByServiceName returns
	 * a list of services by name.
	 */
	public Service getService(String serviceUuid);

	public List<Service> getServiceByType(String serviceType);

	public List<Service> getServiceByAdapterReference(String adapterReference);

	public List<Service> getAllServicesByCategory(String serviceCategory);

    public List<Service> getServiceByServiceName(String serviceName);
    
    /**
     * Method to get all the categories of all enabled services.
     * @param type the service type to limit to, or null for all
     * @return list of categories
     */
    public List<String> getAllCategories(String type);
    
    /** Method to get all the enabled services which are not belonging to the
     * category passed during the method call
     *
     * @param excludeCategory -- service category which needs to be excluded from the service list
     * @return -- list of service belonging to all other categories except for the service category passed
     */
	public List<Service> getAllEnabledServices(String excludeCategory);
}
