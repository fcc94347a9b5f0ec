/*
 * Resolves a single Sequence by its name through the inherited single-result criteria finder,
 * registered as the Spring bean sequenceDao.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Sequence;
import com.galvedex.persistence.SequenceDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("sequenceDao")
public class SequenceDAOImpl extends GenericHibernateDAO<Sequence> implements SequenceDAO {

    @Override
    public Sequence findBySequenceName(String name) {
        Map<String, Object> conditions = getConditionsTemplate();
        // The key is the property name followed by an _ilike suffix, which the inherited criteria
        // builder reads.
        conditions.put("name_ilike", name);
        return findDistinctByCriteria(conditions);
    }

}
