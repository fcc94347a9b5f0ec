package com.galvedex.persistence;

/**
 * Entity storage kept in a directory service rather than through GenericDAO; offers only create,
 * update and delete.
 */
public interface GenericLdapDAO<E> {

	/**
	 * Create given entity
	 * 
	 * @param e
	 */
	void create(E e);

	/**
	 * update given entity.
	 * 
	 * @param e
	 */
	void update(E e);

	/**
	 * delete given entity.
	 * 
	 * @param e
	 */
	void delete(E e);

}
