/*
 * Declares no methods beyond the GenericDAO operations for RateCardComponent.
 */
package com.galvedex.persistence;

import com.galvedex.model.RateCardComponent;

public interface RateCardComponentDAO extends GenericDAO<RateCardComponent> {

}
