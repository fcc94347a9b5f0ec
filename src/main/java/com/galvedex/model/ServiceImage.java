package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An image (logo, icon) of a registered service: its path and the type of image it is.
 */
@Entity
@Table(name = "service_images")
public class ServiceImage extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String imagepath;

	private String imagetype;

	/**
	 * This image owns Service.images. service_id is written only from this field, not from adding
	 * the image to the service's set.
	 */
	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public String getImagetype() {
		return imagetype;
	}

	public void setImagetype(String imagetype) {
		this.imagetype = imagetype;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}
}
