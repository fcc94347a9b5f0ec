package citrix.cpbm.access;

/**
 * The view of a tenant that CustomProxy builds: calls go to the wrapped entity where it has the
 * method, and any other getter or setter reads or writes one of its custom fields.
 */
public interface Tenant {

	/**
	 * The wrapped entity.
	 */
	com.galvedex.model.Tenant getObject();
}
